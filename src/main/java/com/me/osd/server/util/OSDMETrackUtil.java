/*
 * Records usage and outcome counts for OS deployment features. Many small wrapper methods each put
 * one event into a fresh Properties object, usually a STATUS key plus detail keys such as error
 * codes, OS names or office IDs. They pass it, with an operation code from 1 to 17, to
 * invokeOSDMETrackListeners, which starts a new thread per event and routes the Properties to one
 * shared OSDMETrackListenerImpl handler, so the caller does not wait for the handling. A second
 * group keeps counters in database tables: getCombinedAndCriteria turns a column-to-value map into
 * an AND of equality tests, and the increment, decrement and add-or-update methods use it to find
 * the row, then insert or update its COUNT column through SyMUtil persistence. Most methods catch
 * and log their exceptions on the OSDLogger, so a failed event is dropped and not reported to the
 * caller.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.listeners.OSDMETrackListenerImpl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds no per-event state of its own; the only mutable fields are the singleton reference and the
 * lazily built listener, so any number of callers can share the instance returned by getInstance.
 */
public class OSDMETrackUtil {

	/**
	 * Filled on the first getInstance call and then reused; the wrapper methods also reach the
	 * dispatcher through getInstance(), so all events go through this one object.
	 */
	private static OSDMETrackUtil osdMETrackUtil = null;
	/**
	 * Shared by every dispatch thread started by invokeOSDMETrackListeners; it is created inside
	 * the first such thread, not in the constructor, so building the singleton does not build the
	 * listener.
	 */
	private OSDMETrackListenerImpl osdMETrackListener = null;
	/**
	 * Every catch block below writes here at WARNING level, which is the only trace left when an
	 * event is dropped.
	 */
	private Logger osdLogger = Logger.getLogger("OSDLogger"); 

	/**
	 * The synchronized modifier makes the null check and the creation one step, so two threads
	 * calling this at the same time for the first time get the same instance.
	 */
	public static synchronized OSDMETrackUtil getInstance() {
		if(osdMETrackUtil == null) {
			osdMETrackUtil = new OSDMETrackUtil();
		}
		return osdMETrackUtil;
	}

	/**
	 * Returns as soon as the thread is started; the handler runs later on that thread, so the
	 * throws clause is never exercised by the handler's own work. The Properties object is handed
	 * over by reference, so a caller that changed it after this call would change what the handler
	 * sees; the wrappers in this class build a new Properties for each call and do not touch it
	 * afterwards.
	 */
	public void invokeOSDMETrackListeners(final Properties listenerProperties, final int operation) throws Exception{
		// It's meant for ME_Track data count
		new Thread(){
			public void run(){
				try{
					// Created on the first dispatch and reused by later ones, so any state the
					// listener keeps between calls lives as long as this singleton does.
					if(osdMETrackListener == null){
						osdMETrackListener = new OSDMETrackListenerImpl();
					}

					// Operation codes used in this class: 1 agent installation, 2 imaging, 3
					// template, 4 deployment, 5 deployment task, 6 WinPE media, 7 driver
					// repository, 8 remote office, 9 remote office driver replication, 10 share
					// repository, 11 USMT, 12 standalone deployment task, 13 page clicks, 14
					// driver status, 15 zero touch, 16 license details, 17 communication. A code
					// outside 1 to 17 matches no case, so the thread ends without doing anything
					// and without logging.
					switch(operation){
					case 1: osdMETrackListener.processAgentInstallationStatus(listenerProperties);
					break;
					case 2: osdMETrackListener.processImagingStatus(listenerProperties);
					break;
					case 3: osdMETrackListener.processTemplateStatus(listenerProperties);
					break;
					case 4: osdMETrackListener.processDeploymentStatus(listenerProperties);
					break;
					case 5:osdMETrackListener.processDeploymentTaskStatus(listenerProperties);
					break;
					case 6: osdMETrackListener.processWinPEMediaStatus(listenerProperties);
					break;
					case 7:osdMETrackListener.processDriverRepositoryStatus(listenerProperties);
					break;
					case 8:osdMETrackListener.processRemoteOfficeStatus(listenerProperties);
					break;
					case 9:osdMETrackListener.processRemoteOfficeDriverReplStatus(listenerProperties);
					break;
					case 10:osdMETrackListener.processShareRepositoryStatus(listenerProperties);
					break;
					case 11:osdMETrackListener.processUsmtStatus(listenerProperties);
					break;
					case 12:osdMETrackListener.processStandaloneDeploymentTaskStatus(listenerProperties);
					break;
					case 13:osdMETrackListener.processPageClicks(listenerProperties);
					break;
					case 14:osdMETrackListener.processDriverStatus(listenerProperties);       
					break;
					case 15:osdMETrackListener.processZeroTouchStatus(listenerProperties);
					break;
					case 16:osdMETrackListener.processLicenseDetailsStatus(listenerProperties);
					break;
					case 17:osdMETrackListener.processCommunicationStatus(listenerProperties);
					break;
					}
				}
				catch(Exception e) {
					osdLogger.log(Level.WARNING, "Exception occurred in invokeOSDMETrackListeners : ", e);
				}
			}
		}.start();
	}

	/**
	 * Upserts a counter row in the given table. The keys of criteriaHash are column names and the
	 * values are what those columns must equal. Example: with {MODULE_ID=4, STATUS=X} and no
	 * matching row, a row MODULE_ID=4, STATUS=X, COUNT=1 is inserted; if a matching row already
	 * has COUNT 5, it becomes 6.
	 */
	public void incrementDataCount(String tableName, Hashtable<String, Object> criteriaHash) throws Exception {
		try {
			// All pairs of the hash are ANDed, so a row counts as a match only if every given
			// column equals its value; an empty hash yields a null criteria.
			Criteria criteria = getCombinedAndCriteria(tableName, criteriaHash);

			DataObject meTrackDataDO = SyMUtil.getPersistence().get(tableName, criteria);
			// No match, so a new row is built from the same column/value pairs; the next call with
			// the same hash then finds this row and takes the update branch instead of inserting
			// again.
			if(meTrackDataDO.isEmpty()) {
				Row meTrackData = new Row(tableName);
				Enumeration key = criteriaHash.keys();
				while(key.hasMoreElements()) {
					String columnName = key.nextElement().toString();
					meTrackData.set(columnName, criteriaHash.get(columnName));
				}
				// A new key starts at 1 because this call is its first occurrence.
				meTrackData.set("COUNT", 1);
				meTrackDataDO.addRow(meTrackData);
				SyMUtil.getPersistence().add(meTrackDataDO);
			}
			else {
				// Only the first matching row is read and updated; if several rows match the same
				// criteria, the others keep their counts.
				Row meTrackData = meTrackDataDO.getFirstRow(tableName);
				// Reading COUNT through toString and parseInt accepts whatever numeric wrapper the
				// persistence layer returns for the column; a non-numeric value throws
				// NumberFormatException, which is logged and leaves the row unchanged.
				int count = Integer.parseInt(meTrackData.get("COUNT").toString());
				meTrackData.set("COUNT", (count+1));
				// The changed Row must be registered with updateRow before update() is called,
				// otherwise the DataObject would carry no change to write.
				meTrackDataDO.updateRow(meTrackData);
				SyMUtil.getPersistence().update(meTrackDataDO);
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in incrementDataCount : ", e);
		}
	}

	/**
	 * Like incrementDataCount, but the amount is given. A missing row is inserted with COUNT =
	 * data whichever way isIncrement is set. For an existing row with COUNT 10 and data 3,
	 * isIncrement true stores 13 and false stores 3.
	 */
	public void addOrUpdateDataCount(String tableName, Hashtable<String, Object> criteriaHash,int data, boolean isIncrement) throws Exception {
		try {
			Criteria criteria = getCombinedAndCriteria(tableName, criteriaHash);

			DataObject meTrackDataDO = SyMUtil.getPersistence().get(tableName, criteria);
			// The insert path ignores isIncrement, so the first call for a key always stores data
			// as the count.
			if(meTrackDataDO.isEmpty()) {
				Row meTrackData = new Row(tableName);
				Enumeration key = criteriaHash.keys();
				while(key.hasMoreElements()) {
					String columnName = key.nextElement().toString();
					meTrackData.set(columnName, criteriaHash.get(columnName));
				}
				meTrackData.set("COUNT", data);
				meTrackDataDO.addRow(meTrackData);
				SyMUtil.getPersistence().add(meTrackDataDO);
			}
			else {
				Row meTrackData = meTrackDataDO.getFirstRow(tableName);
				// Overwrite mode: the stored count is replaced by data, so a caller can store an
				// absolute total instead of a delta.
				if(!isIncrement){
					meTrackData.set("COUNT", data);
				}
				else{
					// Unlike incrementDataCount, this reads COUNT with getFirstValue and casts the
					// Object to int, which needs an Integer value; a value of another wrapper type
					// throws ClassCastException, which the catch below logs.
					int count = (int) meTrackDataDO.getFirstValue(tableName, "COUNT");
					meTrackData.set("COUNT", (count+data));
				}

				meTrackDataDO.updateRow(meTrackData);
				SyMUtil.getPersistence().update(meTrackDataDO);
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in addOrUpdateDataCount : ", e);
		}
	}

	/**
	 * Lowers the counter of the row matching criteriaHash by one. If no row matches, nothing is
	 * inserted and nothing changes. There is no floor: a stored count of 0 becomes -1.
	 */
	public void decrementDataCount(String tableName, Hashtable<String, Object> criteriaHash) throws Exception {
		try {
			Criteria criteria = getCombinedAndCriteria(tableName, criteriaHash);

			DataObject meTrackDataDO = SyMUtil.getPersistence().get(tableName, criteria);

			// Only an existing row is changed; unlike the increment methods there is no insert
			// branch.
			if(!meTrackDataDO.isEmpty()) {
				Row meTrackData = meTrackDataDO.getFirstRow(tableName);
				// Same parse as in incrementDataCount; a non-numeric COUNT throws and is logged,
				// leaving the row as it was.
				int count = Integer.parseInt(meTrackData.get("COUNT").toString());
				meTrackData.set("COUNT", (count-1));
				meTrackDataDO.updateRow(meTrackData);
				SyMUtil.getPersistence().update(meTrackDataDO);
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in decrementDataCount : ", e);
		}
	}

	/**
	 * Turns each column/value pair of the hash into an equality test on tableName.column and joins
	 * them with AND, in the order the Hashtable enumerates its keys; since AND is commutative the
	 * order does not change which rows match. Example: {A=1, B=2} gives A = 1 AND B = 2. An empty
	 * hash returns null.
	 */
	public Criteria getCombinedAndCriteria(String tableName,Hashtable<String, Object> criteriaHash) {
		Criteria criteria = null;
		try {
			Enumeration key = criteriaHash.keys();
			while(key.hasMoreElements()) {
				String columnName = key.nextElement().toString();
				
				// The first pair seeds the chain; each later pair is added with and(), which
				// returns the combined criteria that replaces the variable.
				if(criteria == null) {
					criteria = new Criteria(Column.getColumn(tableName, columnName), criteriaHash.get(columnName), QueryConstants.EQUAL);
				}
				else {
					criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnName), criteriaHash.get(columnName), QueryConstants.EQUAL));
				}
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in getCombinedAndCriteria : ", e);
		}
		// Callers pass the result straight to the persistence get, so a null here means the lookup
		// runs with no filter on the table.
		return criteria;
	}

	/**
	 * To invoke the METrack Listener for agent installation in case of success
	 * @param osName
	 * @param agentInstalledStatus
	 * @param remoteOfficeID
	 */
	public void invokeAgentInstallationSuccessMETrackListener(String osName, String agentInstalledStatus, Long remoteOfficeID) {
		try {
			// Properties is a Hashtable, so putting a null value throws NullPointerException; if
			// osName or agentInstalledStatus is null the event is dropped and logged by the catch
			// below.
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "SUCCESS");
			listenerProperties.put("OS_NAME", osName);
			listenerProperties.put("AGENT_INSTALLATION_STATUS", agentInstalledStatus);
			// The office ID is passed as a Long object, so the listener receives a Long under
			// BRANCH_OFFICE_ID.
			listenerProperties.put("BRANCH_OFFICE_ID", remoteOfficeID);
			// equals is called on remoteOfficeID, so a null ID throws before dispatch. Only an
			// office ID other than LOCAL_OFFICE adds the extra REMOTE_OFFICE_AGENT key, so the
			// listener can count remote office installs apart from the rest.
			if(!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
				listenerProperties.put("REMOTE_OFFICE_AGENT", "REMOTE_OFFICE_AGENT_SUCCESS");
			}

			// Code 1 routes this event to processAgentInstallationStatus.
			getInstance().invokeOSDMETrackListeners(listenerProperties,1);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeAgentInstallationSuccessMETrackListener : ", e);
		}
	}

	/**
	 * To invoke the METrack Listener for agent installation in case of failure
	 * @param status
	 * @param errorCode
	 * @param remoteOfficeID
	 * @param agentInstallType
	 */
	public void invokeAgentInstallationFailedMETrackListener(String status, int errorCode, Long remoteOfficeID, String agentInstallType) {
		try {
			Properties listenerProperties = new Properties();
			// Unlike the success variant, the status comes from the caller and is put as given.
			listenerProperties.put("STATUS", status);
			listenerProperties.put("SYSTEM_ERROR_CODE", errorCode);
			// The internal error code is fixed at 0 for agent installation failures; only the
			// system error code carries the caller's value.
			listenerProperties.put("INTERNAL_ERROR_CODE", 0);
			listenerProperties.put("BRANCH_OFFICE_ID", remoteOfficeID);
			// A null agentInstallType throws on put, which drops the whole event through the catch
			// below.
			listenerProperties.put("AGENT_INSTALL_TYPE", agentInstallType);
			// Same local or remote office split as the success case, with a FAILED value instead
			// of SUCCESS.
			if(!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
				listenerProperties.put("REMOTE_OFFICE_AGENT", "REMOTE_OFFICE_AGENT_FAILED");
			}

			getInstance().invokeOSDMETrackListeners(listenerProperties,1);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeAgentInstallationFailedMETrackListener : ", e);
		}
	}

	/**
	 * MAC and serial number matching types are grouped using integers
	 * This API returns corresponding METrack status accoringly 
	 * @param status
	 * @param isSuccess
	 * @return
	 */
	public String getComputerMatchTypeString(int status, boolean isSuccess) {
		// Builds the status from a prefix chosen by status and a suffix chosen by isSuccess.
		// Example: status 1 with isSuccess true gives MAC_MATCHED_SUCCESS; status 0 with false
		// gives MAC_SERIAL_NUMBER_NOT_MATCHED_FAILED.
		String statusCount = isSuccess?"SUCCESS":"FAILED";
		String computerMatchTypeString = null;
		switch(status) {
		case 0: computerMatchTypeString = "MAC_SERIAL_NUMBER_NOT_MATCHED_"; break;
		case 1: computerMatchTypeString = "MAC_MATCHED_"; break;
		case 2: computerMatchTypeString = "SERIAL_NUMBER_MATCHED_"; break;
		}

		// A status other than 0, 1 or 2 leaves the prefix null, so null is returned instead of a
		// string ending in only SUCCESS or FAILED.
		return (computerMatchTypeString == null) ? null : computerMatchTypeString+statusCount;
	}

	/**
	 * Direct deployment status are grouped using integers
	 * This API returns corresponding METrack status accoringly
	 * @param status
	 * @param isSuccess
	 * @return
	 */
	public String getOSDDirectDeployString(int status, boolean isSuccess) {
		// Same pattern as getComputerMatchTypeString, with codes 0 to 5. Example: status 2 with
		// isSuccess false gives OSD_DIRECT_DEPLOY_VIEW_DOC_AND_SELECTED_FAILED.
		String statusCount = isSuccess?"SUCCESS":"FAILED";
		String osdDirectDeployString = null;
		switch(status) {
		case 0: osdDirectDeployString = "OSD_DIRECT_DEPLOY_NOT_SELECTED_"; break;
		case 1: osdDirectDeployString = "OSD_DIRECT_DEPLOY_SELECTED_"; break;
		case 2: osdDirectDeployString = "OSD_DIRECT_DEPLOY_VIEW_DOC_AND_SELECTED_"; break;
		case 3: osdDirectDeployString = "OSD_DIRECT_DEPLOY_VIEW_DOC_"; break;
		case 4: osdDirectDeployString = "OSD_DIRECT_DEPLOY_NO_ACCESS_"; break;
		case 5: osdDirectDeployString = "OSD_DIRECT_DEPLOY_VIEW_DOC_AND_NO_ACCESS_"; break;
		}

		// A code outside 0 to 5 returns null; the deployment methods put this result into
		// Properties, where a null throws NullPointerException and drops that deployment event.
		return (osdDirectDeployString == null) ? null : osdDirectDeployString+statusCount;
	}

	/**
	 * Adds a suffix to status that depends on agentInstallType. Example: status FAILED with type
	 * ro_download gives FAILED_RO, with usmtAutomatic gives FAILED_USMT, with usmt_ro_download
	 * gives FAILED_USMT_RO; automatic, download and any other type return status unchanged.
	 */
	public String getAgentInstallStatusString(String status, String agentInstallType) {
		try {
			// A switch on a null String throws NullPointerException; it is caught and logged
			// below, and status comes back unchanged.
			switch(agentInstallType) {
			case "remoteOffice" :
			case "ro_download" : status = status + "_RO"; break;
			case "automatic":
			case "download" : break;
			case "usmtAutomatic":
			case "usmtDownload" : status = status + "_USMT"; break;
			case "usmtRemoteOffice" : 
			case "usmt_ro_download":  status = status + "_USMT_RO";break;
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in getAgentInstallStatusString : ", e);
		}

		return status;
	}

	/**
	 * Generic API to invoke the METrack for all Media Creation, Updation operation failures 
	 * @param listenerProperties
	 * @param message
	 * @param mediaArchitecture
	 * @param driversCount - added only when not negative
	 * @param systemErrorCode
	 * @param internalErrorCode
	 */
	private void invokeMediaMETrackListener(Properties listenerProperties, String message, String mediaArchitecture, int driversCount, int systemErrorCode, int internalErrorCode) {
		// Shared by the media failure methods: they set STATUS and then pass the remaining details
		// here, and this method adds them and sends the event with operation code 6.
		try {
			// A null architecture is skipped, so callers that have no media, such as the PXE zip,
			// ISO file and USB copy failures, can pass null without triggering the Hashtable null
			// check.
			if(mediaArchitecture != null) {
				listenerProperties.put("PE_MEDIA_ARCHITECTURE", mediaArchitecture);
			}
			// -1 is the marker for no driver count; any value of 0 or more, including 0, is
			// stored. The key, with its trailing underscore, matches the one used by the success
			// method, so both paths feed the same listener field.
			if(driversCount > -1) {
				listenerProperties.put("WINPE_DRIVERS_COUNT_",driversCount);
			}  
			// MESSAGE carries the caller's failure label, for example FAILED_ followed by the
			// media type, alongside the shorter STATUS.
			listenerProperties.put("MESSAGE", message);
			listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
			listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
			getInstance().invokeOSDMETrackListeners(listenerProperties,6);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeMediaMETrackListener : ", e);
		}
	}

	/**
	 * Invokes the METrack listener for a successful media creation
	 * @param mediaType
	 * @param mediaArchitecture
	 * @param driversCount
	 */
	public void invokeMediaCreationSuccessMETrackListener(String mediaType, String mediaArchitecture, int driversCount) {
		try {
			// The success path does not go through invokeMediaMETrackListener: it puts the
			// architecture unconditionally, so a null architecture drops this event, while the
			// failure helper would just skip it.
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "SUCCESS");
			listenerProperties.put("PE_MEDIA_TYPE", mediaType);
			listenerProperties.put("PE_MEDIA_ARCHITECTURE", mediaArchitecture);
			// The driver count is always stored here, even when negative, since the -1 check
			// exists only in the failure helper.
			listenerProperties.put("WINPE_DRIVERS_COUNT_",driversCount);
			getInstance().invokeOSDMETrackListeners(listenerProperties,6);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeMediaCreationSuccessMETrackListener : ", e);
		}
	}

	public void invokeMediaCreationFailedMETrackListener(String mediaType, String mediaArchitecture, int driversCount, int systemErrorCode, int internalErrorCode) {
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "FAILED");
			// The message repeats the status and adds the media type; for example media type ISO
			// gives FAILED_ISO. A null mediaType gives the text FAILED_null, because string
			// concatenation turns null into that text.
			invokeMediaMETrackListener(listenerProperties, "FAILED_"+mediaType, mediaArchitecture, driversCount, systemErrorCode, internalErrorCode);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeMediaCreationSuccessMETrackListener : ", e);
		}
	}

	public void invokeMediaModificationFailedMETrackListener(String mediaType, String mediaArchitecture, int driversCount, int systemErrorCode, int internalErrorCode) {
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "MEDIA_MODIFY_FAILED");
			// Same as the creation failure, but both STATUS and the message prefix are
			// MEDIA_MODIFY_FAILED, so the listener can count modifications apart from first
			// creations.
			invokeMediaMETrackListener(listenerProperties, "MEDIA_MODIFY_FAILED_"+mediaType, mediaArchitecture, driversCount, systemErrorCode, internalErrorCode);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeMediaModificationFailedMETrackListener : ", e);
		}
	}

	public void invokeMediaUpdateFailedMETrackListener(String mediaType, String mediaArchitecture, int systemErrorCode, int internalErrorCode) {
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "MEDIA_UPDATE_FAILED");
			// There is no driver count parameter; -1 makes the helper leave WINPE_DRIVERS_COUNT_
			// out of the event.
			invokeMediaMETrackListener(listenerProperties, "MEDIA_UPDATE_FAILED_"+mediaType, mediaArchitecture, -1, systemErrorCode, internalErrorCode);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeMediaUpdateFailedMETrackListener : ", e);
		}
	}

	public void invokePxeMediaZipCreationFailureMETrackListener(int systemErrorCode, int internalErrorCode) {
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "PXE_ZIP_CREATION_FAILED");
			// No architecture and no driver count apply to a PXE zip, so null and -1 make the
			// helper omit both keys; the message equals the status.
			invokeMediaMETrackListener(listenerProperties, "PXE_ZIP_CREATION_FAILED", null, -1, systemErrorCode, internalErrorCode);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokePxeMediaZipCreationFailureMETrackListener : ", e);
		}
	}

	public void invokeISOFileCreationFailureMETrackListener(int systemErrorCode, int internalErrorCode) {
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "ISO_FILE_CREATION_FAILED");
			// Same shape as the PXE zip failure: only the error codes and the fixed label are
			// sent.
			invokeMediaMETrackListener(listenerProperties, "ISO_FILE_CREATION_FAILED", null, -1, systemErrorCode, internalErrorCode);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeISOFileCreationFailureMETrackListener : ", e);
		}
	}

	public void invokeCopyToUsbFileCreationFailureMETrackListener(int systemErrorCode, int internalErrorCode) {
		try { 
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "COPY_TO_USB_FAILED");
			// Same shape again, with the USB copy label for both STATUS and the message.
			invokeMediaMETrackListener(listenerProperties, "COPY_TO_USB_FAILED", null, -1, systemErrorCode, internalErrorCode);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeCopyToUsbFileCreationFailureMETrackListener : ", e);
		}
	}

	public void invokePEToolSuccessMETrackListener(String status, int winPEToolVersion) {
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", status);
			// The WinPE tool version goes under TOOL_ as a boxed Integer; the status is whatever
			// the caller passes, so success labels are chosen by the caller.
			listenerProperties.put("TOOL_", winPEToolVersion);
			getInstance().invokeOSDMETrackListeners(listenerProperties,6);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeMediaCreationSuccessMETrackListener : ", e);
		}
	}

	public void invokePEToolFailedMETrackListener(String status, int winPEToolVersion, boolean isDownloadFailed, long systemErrorCode, int internalErrorCode) {
		try {
			// Splits tool failures into a download stage and an install stage; the chosen prefix
			// goes under the FAILED key so the listener can combine it with the tool version.
			String failedCase = isDownloadFailed?"DOWNLOAD_":"INSTALL_";
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", status);
			listenerProperties.put("FAILED", failedCase);
			listenerProperties.put("TOOL_", winPEToolVersion);
			// systemErrorCode is a long here, so the listener receives a Long under
			// SYSTEM_ERROR_CODE, while most other methods in this class box an int into an
			// Integer.
			listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
			listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
			getInstance().invokeOSDMETrackListeners(listenerProperties,6);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeMediaCreationSuccessMETrackListener : ", e);
		}
	}

	/**
	 * Tracks a success case; the given case prefix is appended with SUCCESS
	 * @param successCase
	 */

	public void invokePDSuccessMETrackListener(String successCase) {
		try {
			Properties listenerProperties = new Properties();
			// The suffix is appended with no separator, so a caller wanting IMPORT_SUCCESS passes
			// IMPORT_ with its own underscore. The event uses deployment code 4.
			listenerProperties.put("STATUS", successCase+"SUCCESS");
			getInstance().invokeOSDMETrackListeners(listenerProperties,4);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokePDSuccessMETrackListener : ", e);
		}
	}

	/**
	 * Tracks a failed case; the given case prefix is appended with FAILED
	 * @param failedCase
	 */
	public void invokePDFailedMETrackListener(String failedCase, long systemErrorCode, int internalErrorCode) {
		try {
			Properties listenerProperties = new Properties();
			// Same concatenation rule as the success case: the prefix plus FAILED, with both error
			// codes added; systemErrorCode arrives as a Long here.
			listenerProperties.put("STATUS", failedCase+"FAILED");
			listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
			listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
			getInstance().invokeOSDMETrackListeners(listenerProperties,4);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokePDSuccessMETrackListener : ", e);
		}
	}

	/**
	 * To track Image creation success cases
	 * @param osType
	 * @param architecture
	 * @param repositoryID
	 * @param osName
	 * @param biosMode
	 * @param diskDriveType
	 * @param secureBoot
	 * @param hardDiskSize
	 * @param remoteOfficeID
	 * @param agentInstallType - added only when not empty or "--"
	 * @param shrunkImage
	 */
	public void invokeImageCreationSuccessMETrackListener(String osType, String architecture, Long repositoryID, String osName, String biosMode, String diskDriveType, String secureBoot, Long hardDiskSize, Long remoteOfficeID, String agentInstallType, boolean shrunkImage) {
		try {
			// Every value is put without a null check, so a null in any of the object parameters
			// (OS type, names, disk details, sizes) drops the event through the catch below.
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "SUCCESS");
			listenerProperties.put("OS_TYPE", osType);
			listenerProperties.put("ARCHITECTURE", architecture);
			// The repository ID is turned into a tagged string, so ID 3 gives REPOSITORY_3; a null
			// ID gives REPOSITORY_null, because concatenation does not throw on null.
			listenerProperties.put("REPOSITORY_","REPOSITORY_"+repositoryID);
			listenerProperties.put("OS_NAME", osName);
			listenerProperties.put("BIOS_MODE", biosMode);
			listenerProperties.put("DISK_DRIVE_TYPE", diskDriveType);
			listenerProperties.put("SECURE_BOOT", secureBoot);
			listenerProperties.put("HARD_DISK_SIZE", hardDiskSize);
			listenerProperties.put("BRANCH_OFFICE_ID", remoteOfficeID);
			// equals on remoteOfficeID means a null office ID throws before dispatch; a non-local
			// office adds the REMOTE_OFFICE_IMAGE marker.
			if(!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)){
				listenerProperties.put("REMOTE_OFFICE_IMAGE", "REMOTE_OFFICE_IMAGE_SUCCESS");
			}
			// Empty text and the placeholder -- both count as having no install type, so the key
			// is left out; a null agentInstallType throws on equalsIgnoreCase and drops the event.
			if(!(agentInstallType.equalsIgnoreCase("")) && !(agentInstallType.equalsIgnoreCase("--"))){
				listenerProperties.put("AGENT_INSTALL_TYPE",agentInstallType);
			}
			// The SHRUNK_IMAGE marker is added only for shrunk images; with false the key is
			// absent, not set to a false value.
			if(shrunkImage){
				listenerProperties.put("SHRUNK_IMAGE", "SUCCESS");
			}
			
			// Looks up the current image size and count for this office on the calling thread
			// before dispatch, so this call waits for that lookup.
			JSONObject imageDetailsJSON = OSDUtil.getInstance().getImageDetailsForMETrack(remoteOfficeID);
			// An empty JSON object leaves both keys out; if the object has other keys but lacks
			// IMAGE_SIZE or COUNT, JSONObject.get throws and the whole event is dropped.
			if(imageDetailsJSON.length() > 0){
				listenerProperties.put("IMAGE_SIZE", imageDetailsJSON.get("IMAGE_SIZE"));
				listenerProperties.put("IMAGE_COUNT", imageDetailsJSON.get("COUNT"));
			}
			
			getInstance().invokeOSDMETrackListeners(listenerProperties,2);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeImageCreationSuccessMETrackListener : ", e);
		}
	}

	/**
	 * To track Image creation failure cases
	 * @param osType
	 * @param architecture
	 * @param repositoryID
	 * @param osName
	 * @param systemErrorCode
	 * @param internalErrorCode
	 * @param biosMode
	 * @param diskDriveType
	 * @param secureBoot
	 * @param hardDiskSize
	 * @param remoteOfficeID
	 * @param shrunkImage
	 */
	public void invokeImageCreationFailedMETrackListener(String osType, String architecture, Long repositoryID, String osName, int systemErrorCode, int internalErrorCode, String biosMode, String diskDriveType, String secureBoot, Long hardDiskSize, Long remoteOfficeID,boolean shrunkImage) {
		try {
			Properties listenerProperties = new Properties();
			// Carries the same fields as the success case plus both error codes; it has no agent
			// install type and no image details lookup.
			listenerProperties.put("STATUS", "FAILED");
			listenerProperties.put("OS_TYPE", osType);
			listenerProperties.put("ARCHITECTURE", architecture);
			listenerProperties.put("REPOSITORY_","REPOSITORY_"+repositoryID);
			listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
			listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
			listenerProperties.put("OS_NAME", osName);
			listenerProperties.put("BIOS_MODE", biosMode);
			listenerProperties.put("DISK_DRIVE_TYPE", diskDriveType);
			listenerProperties.put("SECURE_BOOT", secureBoot);
			listenerProperties.put("HARD_DISK_SIZE", hardDiskSize);
			listenerProperties.put("BRANCH_OFFICE_ID", remoteOfficeID);
			// Same local or remote office rule as the success case, with the FAILED value.
			if(!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)){
				listenerProperties.put("REMOTE_OFFICE_IMAGE", "REMOTE_OFFICE_IMAGE_FAILED");
			}
			if(shrunkImage){
				// The shrunk marker has the value FAILED here, so success and failure of shrunk
				// images can be counted under one key.
				listenerProperties.put("SHRUNK_IMAGE", "FAILED");
			}
			getInstance().invokeOSDMETrackListeners(listenerProperties, 2);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeImageCreationFailedMETrackListener : ", e);
		}
	}
	
	public void invokeShrinkPartitionSuccessMETrackListener(){
		try{
			Properties listenerProperties = new Properties();
			// A status-only event on the imaging code 2; the listener has no other detail for a
			// shrink success.
			listenerProperties.put("STATUS", "SHRINK_SUCCESS");
			getInstance().invokeOSDMETrackListeners(listenerProperties, 2);
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception occurred in invokeShrinkPartitionSuccessMETrackListener : ", e);
		}
	}
	
	public void invokeShrinkPartitionFailedMETrackListener(int systemErrorCode, int internalErrorCode){
		try{
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "SHRINK_FAILED");
			// Failure events of the shrink step carry both error codes next to the status, the
			// same layout as the other failure methods.
			listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
			listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 2);
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception occurred in invokeShrinkPartitionFailedMETrackListener : ", e);
		}
	}
	
	public void invokeAgentInstallTypeMETrackListener(String agentInstallType){
		try{
			Properties listenerProperties = new Properties();
			// STATUS is a fixed label and the type itself goes in a separate key, so the listener
			// can count each install type under one status.
			listenerProperties.put("STATUS", "AGENT_INSTALL_TYPE");
			listenerProperties.put("AGENT_INSTALL_TYPE", agentInstallType);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 2);
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception occurred in invokeAgentInstallTypeMETrackListener : ", e);
		}
	}
	
	public void invokeShrinkPartitionRevertSuccessMETrackListener(){
		try{
			Properties listenerProperties = new Properties();
			// Status-only imaging event for a shrink that was reverted successfully.
			listenerProperties.put("STATUS", "SHRINK_REVERT_SUCCESS");
			getInstance().invokeOSDMETrackListeners(listenerProperties, 2);
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception occurred in invokeShrinkPartitionRevertSuccessMETrackListener : ", e);
		}
	}
	
	public void invokeShrinkPartitionRevertFailedMETrackListener(int systemErrorCode, int internalErrorCode){
		try{
			Properties listenerProperties = new Properties();
			// Same layout as the shrink failure, with the revert label.
			listenerProperties.put("STATUS", "SHRINK_REVERT_FAILED");
			listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
			listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 2);
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception occurred in invokeShrinkPartitionRevertFailedMETrackListener : ", e);
		}
	}

	/**
	 * To track USMT_BACKUP success case
	 * @param osType
	 * @param architecture
	 * @param repositoryID
	 * @param osName
	 * @param domainUserCount - domain users count in usmt-backup computer
	 * @param localUserCount - local users count in usmn-backup computer
	 * @param remoteOfficeID
	 * @param usmtUserSettings
	 * @param addToCmpSettings
	 * @param usmtBackupFileSize
	 * @param usmtEncryptionType
	 */
	public void invokeUsmtBackupSuccessMETrackListener(String osType, String architecture, Long repositoryID, String osName, int domainUserCount, int localUserCount, Long remoteOfficeID, int usmtUserSettings, boolean addToCmpSettings, Long usmtBackupFileSize, int usmtEncryptionType) {
		try {
			Properties listenerProperties = new Properties();
			// USMT events use code 11. The two booleans and the counts are boxed, so the listener
			// receives Boolean and Integer values; a null backup file size, repository ID or
			// office ID drops the event, except that a null repository ID still gives the text
			// REPOSITORY_null.
			listenerProperties.put("STATUS", "USMT_BACKUP_SUCCESS");
			listenerProperties.put("OS_TYPE", osType);
			listenerProperties.put("ARCHITECTURE", architecture);
			listenerProperties.put("REPOSITORY_","REPOSITORY_"+repositoryID);
			listenerProperties.put("OS_NAME", osName);
			listenerProperties.put("DOMAIN_USER_COUNT", domainUserCount);
			listenerProperties.put("LOCAL_USER_COUNT", localUserCount);
			// This USMT event puts the office ID under REMOTE_OFFICE_ID, while the image and agent
			// events use BRANCH_OFFICE_ID.
			listenerProperties.put("REMOTE_OFFICE_ID", remoteOfficeID);
			listenerProperties.put("USMT_USER_SETTINGS", usmtUserSettings);
			listenerProperties.put("ADD_TO_COMPUTER_SETTINGS", addToCmpSettings);
			listenerProperties.put("USMT_BACKUP_FILE_SIZE", usmtBackupFileSize);
			listenerProperties.put("USMT_ENCRYPTION_TYPE", usmtEncryptionType);
			getInstance().invokeOSDMETrackListeners(listenerProperties,11);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeUsmtBackupSuccessMETrackListener : ", e);
		}
	}

	public void invokeUsmtAgentInstallationFailedMETrackListener(String status, int errorCode) {
		try {
			Properties listenerProperties = new Properties();
			// STATUS is fixed, and the caller's status text goes into USMT_AGENT_INSTALL_STATUS
			// instead.
			listenerProperties.put("STATUS", "USMT_AGENT_INSTALL_FAILED");
			listenerProperties.put("USMT_AGENT_INSTALL_STATUS", status);
			listenerProperties.put("SYSTEM_ERROR_CODE", errorCode);
			// As with the other agent installation failures, the internal error code is fixed at
			// 0.
			listenerProperties.put("INTERNAL_ERROR_CODE", 0);
			getInstance().invokeOSDMETrackListeners(listenerProperties,11);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeUsmtAgentInstallationFailedMETrackListener : ", e);
		}
	}
	/**
	 * To track USMT_BACKUP failure cases
	 * @param osType
	 * @param architecture
	 * @param repositoryID
	 * @param osName
	 * @param systemErrorCode
	 * @param internalErrorCode
	 * @param domainUserCount
	 * @param localUserCount
	 * @param remoteOfficeID
	 * @param usmtEncryptionType
	 */
	public void invokeUsmtBackupFailedMETrackListener(String osType, String architecture, Long repositoryID, String osName, int systemErrorCode, int internalErrorCode, int domainUserCount, int localUserCount, Long remoteOfficeID, int usmtEncryptionType) {
		try { 	
			Properties listenerProperties = new Properties();
			// Same fields as the backup success except user settings, computer settings flag and
			// backup size, plus both error codes.
			listenerProperties.put("STATUS", "USMT_BACKUP_FAILED");
			listenerProperties.put("OS_TYPE", osType);
			listenerProperties.put("ARCHITECTURE", architecture);
			listenerProperties.put("REPOSITORY_","REPOSITORY_"+repositoryID);
			listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
			listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
			listenerProperties.put("OS_NAME", osName);
			listenerProperties.put("DOMAIN_USER_COUNT", domainUserCount);
			listenerProperties.put("LOCAL_USER_COUNT", localUserCount);
			listenerProperties.put("REMOTE_OFFICE_ID", remoteOfficeID);
			listenerProperties.put("USMT_ENCRYPTION_TYPE", usmtEncryptionType);
			getInstance().invokeOSDMETrackListeners(listenerProperties,11);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeUsmtBackupFailedMETrackListener : ", e);
		}
	}

	/**
	 * To track USMT_RESTORE success cases
	 * @param osType
	 * @param architecture
	 * @param backupOSName
	 * @param restoreOSName
	 * @param domainUserCount
	 * @param localUserCount
	 * @param remoteOfficeID
	 * @param usmtEncryptionType
	 */
	public void invokeUsmtRestoreSuccessMETrackListener(String osType, String architecture, String backupOSName, String restoreOSName, int domainUserCount, int localUserCount, Long remoteOfficeID, int usmtEncryptionType) {
		try {
			Properties listenerProperties = new Properties();
			// A restore carries the OS names of both the backup source and the restore target
			// instead of a repository tag.
			listenerProperties.put("STATUS", "USMT_RESTORE_SUCCESS");
			listenerProperties.put("OS_TYPE", osType);
			listenerProperties.put("ARCHITECTURE", architecture);
			listenerProperties.put("USMT_BACKUP_OS", backupOSName);
			listenerProperties.put("USMT_RESTORE_OS", restoreOSName);
			listenerProperties.put("DOMAIN_USER_COUNT", domainUserCount);
			listenerProperties.put("LOCAL_USER_COUNT", localUserCount);
			listenerProperties.put("REMOTE_OFFICE_ID", remoteOfficeID);
			listenerProperties.put("USMT_ENCRYPTION_TYPE", usmtEncryptionType);
			getInstance().invokeOSDMETrackListeners(listenerProperties,11);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeUsmtBackupSuccessMETrackListener : ", e);
		}
	}

	/**
	 * To track USMT_RESTORE failure cases
	 * @param osType
	 * @param architecture
	 * @param backupOSName
	 * @param restoreOSName
	 * @param systemErrorCode
	 * @param internalErrorCode
	 * @param domainUserCount
	 * @param localUserCount
	 * @param remoteOfficeID
	 * @param usmtEncryptionType
	 */
	public void invokeUsmtRestoreFailedMETrackListener(String osType, String architecture, String backupOSName, String restoreOSName, int systemErrorCode, int internalErrorCode, int domainUserCount, int localUserCount, Long remoteOfficeID, int usmtEncryptionType) {
		try {
			Properties listenerProperties = new Properties();
			// Same fields as the restore success, plus both error codes.
			listenerProperties.put("STATUS", "USMT_RESTORE_FAILED");
			listenerProperties.put("OS_TYPE", osType);
			listenerProperties.put("ARCHITECTURE", architecture);
			listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
			listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
			listenerProperties.put("USMT_BACKUP_OS", backupOSName);
			listenerProperties.put("USMT_RESTORE_OS", restoreOSName);
			listenerProperties.put("DOMAIN_USER_COUNT", domainUserCount);
			listenerProperties.put("LOCAL_USER_COUNT", localUserCount);
			listenerProperties.put("REMOTE_OFFICE_ID", remoteOfficeID);
			listenerProperties.put("USMT_ENCRYPTION_TYPE", usmtEncryptionType);
			getInstance().invokeOSDMETrackListeners(listenerProperties,11);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeUsmtRestoreFailedMETrackListener : ", e);
		}
	}

	/**
	 * To track deployment failed cases
	 * @param imageHash
	 * @param diskProperty
	 * @param deploymentStatusHash
	 * @param systemErrorCode
	 * @param internalErrorCode
	 * @param isShrinkDeployment
	 * @param remoteOfficeID
	 * @param isStandaloneDeployment
	 */
	public void invokeDeploymentFailedMETrackListener(Hashtable<String,Object> imageHash,Hashtable<String,Object> diskProperty, Hashtable<String,Object> deploymentStatusHash,int systemErrorCode, int internalErrorCode, boolean isShrinkDeployment, long remoteOfficeID, boolean isStandaloneDeployment) {
		try {
			// Each value is read from the hashtables with get(...).toString(), so a missing key
			// (OS_TYPE, OS_ARCHITECTURE, IMAGE_LOCATION_ID, OS_NAME, BIOS_MODE, DISK_DRIVE_TYPE,
			// SECURE_BOOT or HARD_DISK_SIZE) throws NullPointerException and the whole event is
			// dropped.
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "FAILED");
			listenerProperties.put("OS_TYPE", imageHash.get("OS_TYPE").toString());
			listenerProperties.put("ARCHITECTURE", imageHash.get("OS_ARCHITECTURE").toString());
			// Unlike the imaging methods, the repository tag comes from the image's
			// IMAGE_LOCATION_ID entry, so a missing entry throws instead of giving
			// REPOSITORY_null.
			listenerProperties.put("REPOSITORY_", "REPOSITORY_"+imageHash.get("IMAGE_LOCATION_ID").toString());
			listenerProperties.put("OS_NAME", imageHash.get("OS_NAME").toString());
			listenerProperties.put("BIOS_MODE", diskProperty.get("BIOS_MODE").toString());
			// The direct deploy code is optional: it is added only if present, parsed from text
			// and turned into a FAILED label; a code outside 0 to 5 gives null, which throws on
			// put.
			if(deploymentStatusHash.containsKey("DIRECT_DEPLOYMENT")){
				listenerProperties.put("DIRECT_DEPLOYMENT",getOSDDirectDeployString(Integer.parseInt(deploymentStatusHash.get("DIRECT_DEPLOYMENT").toString()), false));
			}
			// The computer match code is also optional; a code outside 0 to 2 gives null and
			// likewise drops the event.
			if(deploymentStatusHash.containsKey("COMPUTER_MATCH_TYPE")){
				listenerProperties.put("COMPUTER_MATCH_TYPE",getComputerMatchTypeString(Integer.parseInt(deploymentStatusHash.get("COMPUTER_MATCH_TYPE").toString()),false));
			}
			// The stored disk type is an integer code: it is parsed, looked up through OSDUtil,
			// and the first DISK_DRIVE_NAME of the DiskDriveType result is sent as the name. An
			// empty result makes getFirstValue yield nothing usable and the event is dropped.
			listenerProperties.put("DISK_DRIVE_TYPE", OSDUtil.getInstance().getDiskDriveType(Integer.valueOf(diskProperty.get("DISK_DRIVE_TYPE").toString())).getFirstValue("DiskDriveType","DISK_DRIVE_NAME").toString());
			listenerProperties.put("SECURE_BOOT", diskProperty.get("SECURE_BOOT").toString());
			// The size is parsed back to a Long, so a non-numeric value throws
			// NumberFormatException here.
			listenerProperties.put("HARD_DISK_SIZE", Long.valueOf(diskProperty.get("HARD_DISK_SIZE").toString()));
			listenerProperties.put("SYSTEM_ERROR_CODE",systemErrorCode);
			listenerProperties.put("INTERNAL_ERROR_CODE",internalErrorCode);
			listenerProperties.put("SHRINK_DEPLOYMENT",isShrinkDeployment);
			// remoteOfficeID is a primitive long in this method, so it is autoboxed to a Long and
			// cannot be null.
			listenerProperties.put("REMOTE_OFFICE_ID", remoteOfficeID);
			listenerProperties.put("STANDALONE_DEPLOYMENT", isStandaloneDeployment);
			getInstance().invokeOSDMETrackListeners(listenerProperties,4);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeDeploymentFailedMETrackListener : ", e);
		}
	}

	/**
	 * To track deployment success cases
	 * @param imageHash
	 * @param diskProperty
	 * @param deploymentStatusHash
	 * @param isShrinkDeployment
	 * @param remoteOfficeID
	 * @param isStandaloneDeployment
	 */
	public void invokeDeploymentSuccessMETrackListener(Hashtable<String,Object> imageHash,Hashtable<String,Object> diskProperty, Hashtable<String,Object> deploymentStatusHash, boolean isShrinkDeployment, long remoteOfficeID, boolean isStandaloneDeployment) {
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "SUCCESS");
			// Reads the same required keys as the failure method; a missing one drops the event.
			listenerProperties.put("OS_TYPE", imageHash.get("OS_TYPE").toString());
			listenerProperties.put("ARCHITECTURE", imageHash.get("OS_ARCHITECTURE").toString());
			listenerProperties.put("REPOSITORY_", "REPOSITORY_"+imageHash.get("IMAGE_LOCATION_ID").toString());
			listenerProperties.put("OS_NAME", imageHash.get("OS_NAME").toString());
			listenerProperties.put("BIOS_MODE", diskProperty.get("BIOS_MODE").toString());
			// Optional codes are turned into SUCCESS labels here, with the same null result for
			// unknown codes.
			if(deploymentStatusHash.containsKey("DIRECT_DEPLOYMENT")){
				listenerProperties.put("DIRECT_DEPLOYMENT",getOSDDirectDeployString(Integer.parseInt(deploymentStatusHash.get("DIRECT_DEPLOYMENT").toString()), true));     					
			}
			if(deploymentStatusHash.containsKey("COMPUTER_MATCH_TYPE")){
				listenerProperties.put("COMPUTER_MATCH_TYPE", getComputerMatchTypeString(Integer.parseInt(deploymentStatusHash.get("COMPUTER_MATCH_TYPE").toString()), true)); 
			}
			listenerProperties.put("DISK_DRIVE_TYPE", OSDUtil.getInstance().getDiskDriveType(Integer.valueOf(diskProperty.get("DISK_DRIVE_TYPE").toString())).getFirstValue("DiskDriveType","DISK_DRIVE_NAME").toString());
			listenerProperties.put("SECURE_BOOT", diskProperty.get("SECURE_BOOT").toString());
			listenerProperties.put("HARD_DISK_SIZE", Long.valueOf(diskProperty.get("HARD_DISK_SIZE").toString()));
			// Only the success event carries the transfer mode; DEPLOYMENT_METHOD must be present
			// in deploymentStatusHash and numeric, or the event is dropped.
			listenerProperties.put("TRANSFER_MODE",  Integer.parseInt(deploymentStatusHash.get("DEPLOYMENT_METHOD").toString()));
			listenerProperties.put("SHRINK_DEPLOYMENT",isShrinkDeployment);
			listenerProperties.put("REMOTE_OFFICE_ID", remoteOfficeID);
			listenerProperties.put("STANDALONE_DEPLOYMENT", isStandaloneDeployment);
			getInstance().invokeOSDMETrackListeners(listenerProperties,4);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeDeploymentSuccessMETrackListener : ", e);
		}
	}

	/**
	 * Increment multicast count for every multicast deployment
	 */
	public void invokeDeploymentStartMETrackListener(int transferMode) {
		try {
			Properties listenerProperties = new Properties();
			// Only transfer mode 2 sends anything; for any other mode the Properties object is
			// built but no thread is started.
			if(transferMode == 2){
				listenerProperties.put("STATUS", "MUTLICAST_DEPLOYMENT_START");
				getInstance().invokeOSDMETrackListeners(listenerProperties,4);
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeDeploymentSuccessMETrackListener : ", e);
		}
	}

	/**
	 * Decrement multicast count only when session stopped
	 * @param stopType
	 */
	public void invokeDeploymentStopMETrackListener(String stopType) {
		try {
			Properties listenerProperties = new Properties();
			// The stop type is used directly as STATUS, so the caller decides which label the
			// listener receives.
			listenerProperties.put("STATUS", stopType);
			getInstance().invokeOSDMETrackListeners(listenerProperties,4);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeDeploymentSuccessMETrackListener : ", e);
		}
	}

	public void invokeUsmtDeploymentStartMETrackListener() {
		try {
			Properties listenerProperties = new Properties();
			// Each call sends one status-only event on the deployment code.
			listenerProperties.put("STATUS", "USMT_DEPLOYMENT_COUNT");
			getInstance().invokeOSDMETrackListeners(listenerProperties,4);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeUsmtDeploymentStartMETrackListener : ", e);
		}
	}

	/**
	 * To inform post deployment success cases, status will be set as POST_DEPLOYMENT_SUCCESS
	 * @param osType
	 * @param architecture
	 * @param repositoryID
	 * @param osName
	 */
	public void invokePostDeploymentSuccessMETrackListener(String osType, String architecture, Long repositoryID, String osName, boolean isStandaloneDeployment) {
		try {
			Properties listenerProperties = new Properties();
			// Same OS and repository fields as the imaging events, with a fixed post-deployment
			// status and the standalone flag.
			listenerProperties.put("STATUS", "POST_DEPLOYMENT_SUCCESS");
			listenerProperties.put("OS_TYPE", osType);
			listenerProperties.put("ARCHITECTURE", architecture);
			listenerProperties.put("REPOSITORY_","REPOSITORY_"+repositoryID);
			listenerProperties.put("OS_NAME", osName);
			listenerProperties.put("STANDALONE_DEPLOYMENT", isStandaloneDeployment);
			getInstance().invokeOSDMETrackListeners(listenerProperties,4);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokePostDeploymentSuccessMETrackListener : ", e);
		}
	}

	/**
	 * Used to specifically track the post deployment initiation
	 */
	public void invokePostDeploymentStartedMETrackListener() {
		try {
			Properties listenerProperties = new Properties();
			// Status-only event sent when a standalone post deployment starts, separate from the
			// success event above.
			listenerProperties.put("STATUS", "SD_POST_DEPLOYMENT_STARTED");
			getInstance().invokeOSDMETrackListeners(listenerProperties,4);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokePostDeploymentSuccessMETrackListener : ", e);
		}
	}

	public void invokeDeploymentTaskMETrackListener(Boolean isWOLTask, Boolean isScheduled, Boolean isUnicast) {
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "DEPLOYMENT_TASK_CREATED");
			// The three flags are Boolean objects, so a null flag throws on put and drops the
			// event; the listener receives Boolean values under count-named keys.
			listenerProperties.put("WOL_ENABLED_TASK_CREATED_COUNT", isWOLTask);
			listenerProperties.put("UNICAST_TASK_COUNT", isUnicast);
			listenerProperties.put("SCHEDULED_TASK_CREATED_COUNT", isScheduled);
			getInstance().invokeOSDMETrackListeners(listenerProperties,5);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeDeploymentTaskMETrackListener : ", e);
		}
	}

	/**
	 * Tracks that the extended trial license was applied
	 */
	public void invokeExtendedTrialLicenseListener() {
		try {
			Properties listenerProperties = new Properties();
			// Uses the deployment task code 5 although it records a license event; only the STATUS
			// label tells it apart.
			listenerProperties.put("STATUS", "EXTENDED_TRIAL_LICENSE_APPLIED");
			getInstance().invokeOSDMETrackListeners(listenerProperties,5);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeDeploymentTaskMETrackListener : ", e);
		}
	}

	public void invokeWOLEnabledTargetMETrackListener(int targetCount) {
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "WOL_ENABLED_TARGET");
			// The number of WOL-enabled targets goes as an Integer next to a fixed status.
			listenerProperties.put("WOL_ENABLED_TARGET_COUNT", targetCount);
			getInstance().invokeOSDMETrackListeners(listenerProperties,5);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeWOLEnabledTargetMETrackListener : ", e);
		}
	}

	public void invokeDuplicateRepoMETrackListener() {
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "DUPLICATE_REPOSITORY_COUNT");
			// Share repository code 10; a status-only event for a duplicate repository.
			getInstance().invokeOSDMETrackListeners(listenerProperties,10);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeDuplicateRepoMETrackListener : ", e);
		}
	}

	public void invokeInstantTaskListener(String propertyValue) {
		try {
			Properties listenerProperties = new Properties();
			// The caller's value becomes STATUS as given; a null value drops the event.
			listenerProperties.put("STATUS", propertyValue);
			getInstance().invokeOSDMETrackListeners(listenerProperties,5);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeDeploymentTaskMETrackListener : ", e);
		}
	}

	/**
	 * Maps operation 1, 2 and 3 to added, deployment started and deployment successful. Any other
	 * operation sets no STATUS, but the empty Properties is still dispatched on code 5.
	 */
	public void invokeMachineSettingsListener(int operation, Integer usmtMigrationState) {
		//1-machine setting added, 2-machine setting deployment started, 3 deployment successful
		try {
			Properties listenerProperties = new Properties();
			if(operation == 1){
				listenerProperties.put("STATUS", "MACHINE_SETTING_ADDED");
				// usmtMigrationState is unboxed only in operation 1, so a null value throws only
				// there; the key is added only when the state is 1.
				if(usmtMigrationState.intValue() == 1){
					listenerProperties.put("USER_MIGRATION_STATE", usmtMigrationState);
				}
			}
			else if(operation == 2){
				listenerProperties.put("STATUS", "MACHINE_SETTING_DEPLOYMENT_STARTED");
			}
			else if(operation == 3){
				listenerProperties.put("STATUS", "MACHINE_SETTING_DEPLOYMENT_SUCCESSFUL");
			}

			getInstance().invokeOSDMETrackListeners(listenerProperties,5);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeDeploymentTaskMETrackListener : ", e);
		}
	}

	/**
	 * Maps request type and numeric status to one label on the deployment code. Example:
	 * TASK_AUTH_CODE with status 6 gives PASSCODE_SUCCESS; MANUAL_DEPLOYMENT with status 6 gives
	 * DIRECT_DEPLOYMENT_FAILED, because that type needs status 1.
	 */
	public void invokeDeploymentRequestListener(String requestType, int status) {
		try {
			Properties listenerProperties = new Properties();
			// equals is called on requestType, so a null request type throws and the event is
			// dropped.
			if(requestType.equals("TASK_AUTH_CODE")){
				// For auth code requests only status 6 counts as success; any other value,
				// including 1, is a failure.
				if(status == 6){ 
					listenerProperties.put("STATUS", "PASSCODE_SUCCESS");
				}
				else{
					listenerProperties.put("STATUS", "PASSCODE_FAILED");
				}
			}
			else if(requestType.equals("MANUAL_DEPLOYMENT")){
				// Manual deployment and shrink deployment both treat status 1 as success.
				if(status == 1){
					listenerProperties.put("STATUS", "DIRECT_DEPLOYMENT_SUCCESS");
				}
				else{
					listenerProperties.put("STATUS", "DIRECT_DEPLOYMENT_FAILED");
				}
			}
			else if(requestType.equals("SHRINK_DEPLOYMENT")){
				if(status == 1){
					listenerProperties.put("STATUS", "SHRINK_DEPLOYMENT_SUCCESS");
				}
				else{
					listenerProperties.put("STATUS", "SHRINK_DEPLOYMENT_FAILED");
				}
			}
			else{
				// Every request type other than the three named ones falls here and is recorded as
				// a user credential result, with status 6 as success.
				if(status == 6){
					listenerProperties.put("STATUS", "USER_CRED_SUCCESS");
				}
				else{
					listenerProperties.put("STATUS", "USER_CRED_FAILED");
				}
			}

			getInstance().invokeOSDMETrackListeners(listenerProperties,4);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeDeploymentRequestListener : ", e);
		}
	}

	/**
	 * Invokes Template creation or modification success case based on status
	 * @param modify
	 * @param sidChange
	 * @param isPartitionDep
	 */
	public void invokeTemplateCreationMETrackListener(boolean modify, int sidChange, boolean isPartitionDep, int usmtMigrationState, int diskStyleAction) {
		// Template code 3. The modify flag picks MODIFIED or SUCCESS, so creation and modification
		// share every other field.
		try {
			Properties listenerProperties = new Properties();
			String status = modify ? "MODIFIED" : "SUCCESS";
			String sidChangeStr = "";
			// A sidChange value other than 0, 1 or 2 keeps the empty string, so SID_CHANGE_ is
			// still sent, but with an empty value.
			switch(sidChange){
			//0-retain sid, 1-generate unique sid or 2-user input sid enabled
			case 0: sidChangeStr = "RETAIN_SID"; break;
			case 1: sidChangeStr = "GENERATE_UNIQUE_SID"; break;
			case 2: sidChangeStr = "USER_INPUT_SID"; break;
			}
			
			// MBR_TO_GPT_ is set to true only for diskStyleAction 1; for any other value the key
			// is absent.
			if(diskStyleAction == 1){
				listenerProperties.put("MBR_TO_GPT_", true);
			}
			
			listenerProperties.put("STATUS", status);
			listenerProperties.put("SID_CHANGE_", sidChangeStr);
			listenerProperties.put("PARTITION_DEPLOYMENT", isPartitionDep);

			// The migration state is stored only when it is 1, the same rule as
			// invokeMachineSettingsListener.
			if(usmtMigrationState == 1){
				listenerProperties.put("USER_MIGRATION_STATE", usmtMigrationState);
			}
			getInstance().invokeOSDMETrackListeners(listenerProperties,3);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeTemplateCreationMETrackListener : ", e);
		}
	}

	/**
	 * Classifies a computer name template by which placeholders it contains. The event has no
	 * STATUS key, only COMPUTER_NAME_PATTERN, and uses the template code 3.
	 */
	public void invokeComputerNamePatternMETrackListener(String computerName, int isFrom) {
		try {
			Properties listenerProperties = new Properties();
			String computerNamePatternStr = "WITHOUT_PATTERN_COUNT";
			// The tests go from three placeholders down to one, so a name with several
			// placeholders is caught by its combined label first. Example: PC-<SERIALNO>-<ROCODE>
			// skips the first two tests and matches SERIAL_RO_CODE_PATTERN_COUNT. A null
			// computerName throws here.
			if(computerName.contains("<SERIALNO>") && computerName.contains("<DEVICETYPE>") && computerName.contains("<ROCODE>")){
				computerNamePatternStr = "SERIAL_DEVICE_RO_PATTERN_COUNT";
			}
			else if(computerName.contains("<SERIALNO>") && computerName.contains("<DEVICETYPE>")){
				computerNamePatternStr = "SERIAL_DEVICE_PATTERN_COUNT";
			}
			else if(computerName.contains("<SERIALNO>") && computerName.contains("<ROCODE>")){
				computerNamePatternStr = "SERIAL_RO_CODE_PATTERN_COUNT";
			}
			else if(computerName.contains("<DEVICETYPE>") && computerName.contains("<ROCODE>")){
				computerNamePatternStr = "DEVICE_RO_CODE_PATTERN_COUNT";
			}
			else if(computerName.contains("<SERIALNO>")){
				computerNamePatternStr = "SERIAL_NUMBER_PATTERN_COUNT";
			}
			else if(computerName.contains("<DEVICETYPE>")){
				computerNamePatternStr = "DEVICE_TYPE_PATTERN_COUNT";
			}
			else if(computerName.contains("<ROCODE>")){
				computerNamePatternStr = "RO_CODE_PATTERN_COUNT";
			}
			
			// isFrom 2 adds a REQUEST_ prefix; with the example above the label becomes
			// REQUEST_SERIAL_RO_CODE_PATTERN_COUNT. Any other isFrom keeps the plain label.
			if(isFrom == 2){
				computerNamePatternStr = "REQUEST_" + computerNamePatternStr;
			}
			
			listenerProperties.put("COMPUTER_NAME_PATTERN", computerNamePatternStr);
			getInstance().invokeOSDMETrackListeners(listenerProperties,3);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeComputerNamePatternMETrackListener : ", e);
		}
	}

	/**
	 * Driver repository code 7. The repository type string is used both as the value of
	 * REPOSITORY_ and as a key of its own: a manual repository with ID 7 puts REPOSITORY_=MANUAL_
	 * and MANUAL_=MANUAL_7.
	 */
	public void invokeDriverRepositoryMETrackListener(boolean isManualRepository, boolean isUpdate, Long repositoryID, int driverCount) {
		try {
			Properties listenerProperties = new Properties();
			String repositoryType = isManualRepository?"MANUAL_":"AUTOMATED_";
			String status = isUpdate?"MODIFIED":"SUCCESS";
			listenerProperties.put("STATUS", status);
			listenerProperties.put("REPOSITORY_", repositoryType);
			listenerProperties.put("DRIVER_COUNT", driverCount);
			// The key changes with the repository type, so the listener finds either MANUAL_ or
			// AUTOMATED_, never both; a null ID gives the text MANUAL_null or AUTOMATED_null.
			listenerProperties.put(repositoryType, repositoryType+repositoryID);
			getInstance().invokeOSDMETrackListeners(listenerProperties,7);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeDriverRepositoryMETrackListener : ", e);
		}
	}

	public void invokeDriverRepositoryAddFailure(int errorCode, String status){
		try{
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", status);
			// The internal error code is fixed at 200 for repository add failures; only the system
			// code comes from the caller.
			listenerProperties.put("INTERNAL_ERROR_CODE",200);
			listenerProperties.put("SYSTEM_ERROR_CODE", errorCode);
			getInstance().invokeOSDMETrackListeners(listenerProperties,7);

		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception occurred in invokeShareRepositoryAddFailure : ", e);
		}
	}

	/**
	 * The model-based overload: STATUS is always COMPUTER_COUNT, and the model name itself is put
	 * under MODEL_COUNT. isLocalOffice is a Boolean that is unboxed, so null throws and drops the
	 * event.
	 */
	public void invokeDriverCollectionMETrackListener(String modelName, int driverCount, Boolean isLocalOffice) {
		try {
			Properties listenerProperties = new Properties();
			String status = "COMPUTER_COUNT";
			listenerProperties.put("STATUS", status);
			// The _LO or _RO suffix splits driver collection successes between the local office
			// and remote offices.
			if(isLocalOffice){
				listenerProperties.put("DRIVER_COLLECTION_SUCCEED", "DRIVER_COLLECTION_SUCCEED".concat("_LO"));
			}
			else{
				listenerProperties.put("DRIVER_COLLECTION_SUCCEED", "DRIVER_COLLECTION_SUCCEED".concat("_RO"));
			}
			listenerProperties.put("MODEL_COUNT", modelName);
			listenerProperties.put("DRIVER_COUNT", driverCount);
			getInstance().invokeOSDMETrackListeners(listenerProperties,7);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in Model based invokeDriverRepositoryMETrackListener : ", e);
		}
	}

	/**
	 * The agent-based overload, told apart from the one above only by its parameter types; the
	 * caller's collection status gets the _LO or _RO suffix.
	 */
	public void invokeDriverCollectionMETrackListener(String driverCollectionStatus, Boolean isLocalOffice) {
		// DRIVER_COLLECTION_DC_AGENT
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "DRIVER_COLLECTION_DC_AGENT");
			if(isLocalOffice){
				// concat on a null driverCollectionStatus throws NullPointerException, dropping
				// the event.
				listenerProperties.put("DRIVER_COLLECTION_STATUS", driverCollectionStatus.concat("_LO"));
			}
			else{
				listenerProperties.put("DRIVER_COLLECTION_STATUS", driverCollectionStatus.concat("_RO"));
			}

			getInstance().invokeOSDMETrackListeners(listenerProperties,7);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeDriverRepositoryMETrackListener : ", e);
		}
	}

	public void invokeDriverBlacklistMETrackListener(String driverClass) {
		try {
			Properties listenerProperties = new Properties();
			String status = "BLOCKED_DRIVER_COUNT";
			listenerProperties.put("STATUS", status);
			// The driver class is appended to the key name, so class X gives
			// BLOCKED_DRIVER_CLASS_X; a null class throws in concat.
			listenerProperties.put("BLOCKED_DRIVER_CLASS_", "BLOCKED_DRIVER_CLASS_".concat(driverClass));
			getInstance().invokeOSDMETrackListeners(listenerProperties,7);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeDriverBlacklistMETrackListener : ", e);
		}
	}

	/**
	 * Tracks the actual boot of a PE media
	 * Media can be type of PXE, ISO or USB
	 * @param peMediaType
	 * @param peMediaVersion
	 */
	public void invokePeMediaBootedMETrackListener(String peMediaType, String peMediaVersion) {
		try {
			Properties listenerProperties = new Properties();
			// Records a real boot of a media; type and version are both required, since a null in
			// either throws on put.
			listenerProperties.put("STATUS", "PE_MEDIA_BOOTED");
			listenerProperties.put("PE_MEDIA_TYPE", peMediaType);
			listenerProperties.put("MEDIA_VERSION", peMediaVersion);
			getInstance().invokeOSDMETrackListeners(listenerProperties,6);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeMediaCreationSuccessMETrackListener : ", e);
		}
	}

	public void invokePeMediaSDBootMETrackListener(String status){
		try {
			Properties listenerProperties = new Properties();
			// The caller's status is sent as given on the media code 6.
			listenerProperties.put("STATUS",status);
			getInstance().invokeOSDMETrackListeners(listenerProperties,6);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokePeMediaSDBootMETrackListener : ", e);
		}
	}

	public void invokePeMediaBootZeroTouchMETrackListener(String status){
		try {
			Properties listenerProperties = new Properties();
			// Same shape as invokePeMediaSDBootMETrackListener; only the caller's status tells the
			// two events apart.
			listenerProperties.put("STATUS", status);
			getInstance().invokeOSDMETrackListeners(listenerProperties,6);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokePeMediaBootZeroTouchMETrackListener : ", e);
		}
	}
	
	public void invokeMediaBootWithStaticIPMETrackListener(String peMediaType) {
		try {
			Properties listenerProperties = new Properties();
			// Fixed status with the media type, counting boots that used a static IP
			// configuration.
			listenerProperties.put("STATUS", "STATIC_IP_CONFIGURED");
			listenerProperties.put("PE_MEDIA_TYPE", peMediaType);
			getInstance().invokeOSDMETrackListeners(listenerProperties,6);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeMediaBootWithStaticIPMETrackListener : ", e);
		}
	}

	public void invokeOSDROEnabledMETrackListener(Long roID, int repoSize) {
		try {
			Properties listenerProperties = new Properties();
			// Remote office code 8. The repository size goes under the mixed-case key
			// ShareRepository, which the listener must look up with exactly that case.
			listenerProperties.put("STATUS", "OSD_RO_ENABLED");
			listenerProperties.put("BRANCH_OFFICE_ID",roID);
			listenerProperties.put("ShareRepository",repoSize);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 8);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeOSDROEnabledMETrackListener : ", e);
		}
	}

	public void invokeOSDRODisabledMETrackListener() {
		try {
			Properties listenerProperties = new Properties();
			// Status-only event for disabling the remote office feature.
			listenerProperties.put("STATUS", "OSD_RO_DISABLED");
			getInstance().invokeOSDMETrackListeners(listenerProperties, 8);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeOSDRODisabledMETrackListener : ", e);
		}
	}

	public void invokeImageRepoForROMETrackListener(Long roID) {
		try {
			Properties listenerProperties = new Properties();
			// The office ID is sent with the status so the listener can tell which office got an
			// image repository.
			listenerProperties.put("STATUS", "IMAGE_REPO_ADDED");
			listenerProperties.put("BRANCH_OFFICE_ID",roID);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 8);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeImageRepoForROMETrackListener : ", e);
		}
	}

	public void invokeDSSuccessMETrackListener(boolean isInstall) {
		try {
			Properties listenerProperties = new Properties();
			// One flag picks the install or uninstall label, so both directions share this method.
			String status = isInstall?"DS_INSTALL_SUCCESS":"DS_UNINSTALL_SUCCESS";
			listenerProperties.put("STATUS", status);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 8);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeDSSuccessMETrackListener : ", e);
		}
	}

	public void invokeDSFailedMETrackListener(boolean isInstall, int systemErrorCode, int internalErrorCode) {
		try {
			Properties listenerProperties = new Properties();
			// Same flag logic as the success method, plus both error codes.
			String status = isInstall?"DS_INSTALL_FAILED":"DS_UNINSTALL_FAILED";
			listenerProperties.put("STATUS", status);
			listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
			listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 8);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeDSFailedMETrackListener : ", e);
		}
	}

	public void invokeImageReplicationSuccessMETrackListener(Long roID, Long repositoryID, String replicationType) {
		try {
			Properties listenerProperties = new Properties();
			// The replication type is used as STATUS. The office and repository IDs are appended
			// with no separator: office 5 gives IMAGE_COUNT_BY_RO5.
			listenerProperties.put("STATUS", replicationType);
			listenerProperties.put("IMAGE_COUNT_BY_RO", "IMAGE_COUNT_BY_RO"+roID);
			listenerProperties.put("IMAGE_COUNT_BY_REPO", "IMAGE_COUNT_BY_REPO"+repositoryID);
			listenerProperties.put("BRANCH_OFFICE_ID", roID);
			
			// The replicated image size and count for the office are looked up before dispatch; an
			// empty result leaves them out, and a result without IMAGE_SIZE or COUNT makes get
			// throw and drops the event.
			JSONObject imageDetailsJSON = OSDUtil.getInstance().getReplicatedImageDetailsForMETrack(roID);
			if(imageDetailsJSON.length() > 0){
				listenerProperties.put("IMAGE_SIZE", imageDetailsJSON.get("IMAGE_SIZE"));
				listenerProperties.put("IMAGE_COUNT", imageDetailsJSON.get("COUNT"));
			}
			
			getInstance().invokeOSDMETrackListeners(listenerProperties, 8);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeImageReplicationSuccessMETrackListener : ", e);
		}
	}

	public void invokeImageReplicationFailedMETrackListener(Long roID, Long repositoryID, int systemErrorCode, int internalErrorCode) {
		try {
			Properties listenerProperties = new Properties();
			// Same tags as the success case with a fixed failure status and both error codes, but
			// no image details lookup.
			listenerProperties.put("STATUS", "IMAGE_REPLICATION_FAILED");
			listenerProperties.put("IMAGE_COUNT_BY_RO", "IMAGE_COUNT_BY_RO"+roID);
			listenerProperties.put("IMAGE_COUNT_BY_REPO", "IMAGE_COUNT_BY_REPO"+repositoryID);
			listenerProperties.put("BRANCH_OFFICE_ID", roID);
			listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
			listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 8);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeImageReplicationFailedMETrackListener : ", e);
		}
	}

	/**
	 * Handles driver replication success and failed cases, failed cases assumed to come based on error/internal_error constants
	 * @param roID
	 * @param status
	 * @param systemErrorCode
	 * @param internalErrorCode
	 */
	public void invokeDriverReplicationStatusListener(Long roID, String status, Long systemErrorCode, Long internalErrorCode) {
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", status);
			// Driver replication code 9; the office tag keeps its trailing underscore, so office 5
			// gives DRIVER_REPL_COUNT_BY_RO_5.
			listenerProperties.put("DRIVER_REPL_COUNT_BY_RO_", "DRIVER_REPL_COUNT_BY_RO_"+roID);
			// Error codes are added only when both are given; if either is null, neither is sent,
			// which is how success events are told apart from failures.
			if(systemErrorCode != null && internalErrorCode != null) {
				listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
				listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
			}
			getInstance().invokeOSDMETrackListeners(listenerProperties, 9);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in invokeDriverReplicationStatusListener : ", e);
		}
	}

	public void invokeShareRepositoryAddFailure(int errorCode, String status){
		try{
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", status);
			// Same fixed internal code 200 as the driver repository failure, but sent on the share
			// repository code 10.
			listenerProperties.put("INTERNAL_ERROR_CODE",200);
			listenerProperties.put("SYSTEM_ERROR_CODE", errorCode);
			getInstance().invokeOSDMETrackListeners(listenerProperties,10);

		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception occurred in invokeShareRepositoryAddFailure : ", e);
		}
	}	

	public void invokeShareRepositoryMeTrackCount(String status){
		try{
			Properties listenerProperties = new Properties();
			// The caller's status is sent as given on code 10.
			listenerProperties.put("STATUS", status);
			getInstance().invokeOSDMETrackListeners(listenerProperties,10);

		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception occurred in invokeShareRepositoryIpFQDNCount : ", e);
		}
	}

	public void invokePackageReplicationSuccessMETrackListener(Long remoteOfficeId){
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "PACKAGE_REPLICATION_SUCCESS");
			// Package replication uses the remote office code 8; the tag adds the office ID with
			// no separator, like the image tags.
			listenerProperties.put("PACKAGE_COUNT_BY_RO", "PACKAGE_COUNT_BY_RO"+remoteOfficeId);
			listenerProperties.put("REMOTE_OFFICE_ID", remoteOfficeId);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 8);
		}
		catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in invokePackageReplicationSuccessMETrackListener : ", ex);
		}
	}

	public void invokePackageReplicationFailedMETrackListener(Long remoteOfficeId,int systemErrorCode, int internalErrorCode){
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "PACKAGE_REPLICATION_FAILED");
			// The failure event carries the office ID and both error codes but no count tag.
			listenerProperties.put("REMOTE_OFFICE_ID", remoteOfficeId);
			listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
			listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 8);
		}
		catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in invokePackageReplicationFailedMETrackListener : ", ex);
		}
	}

	/**
	 * Unlike the event methods, this one does not catch: a persistence error reaches the caller.
	 * The result holds the counter rows whose MODULE_ID and STATUS equal the arguments.
	 */
	public DataObject getMETrackDo(int moduleId, String status) throws Exception{
		SelectQuery query = (new SelectQueryImpl(Table.getTable("OSDMETrackDataCount")));
		Criteria criteria = new Criteria(Column.getColumn("OSDMETrackDataCount", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("OSDMETrackDataCount", "STATUS"), status, QueryConstants.EQUAL));
		// A column with no table and the name * selects every column of the table.
		query.addSelectColumn(new Column(null, "*"));
		// The criteria is built just above and is not null, so the filter is always applied.
		if(criteria != null) {
			query.setCriteria(criteria);
		}
		return SyMUtil.getPersistence().get(query);
	}

	/**
	 * To post standalone task creation success properties to the listener
	 * to do the required operation on ME_TRACK tables
	 * @param machineCount
	 * @param macSettingsCount
	 */
	public void invokeSDTaskCreationSuccessMETrackListener(int machineCount, int macSettingsCount) {
		// Standalone task code 12; the machine count and the settings count are sent as Integers.
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "SD_TASK_CREATION_SUCCESS");
			listenerProperties.put("SD_TASK_MAC_ADDRESS", machineCount);
			listenerProperties.put("SD_TASK_MAC_SETTINGS", macSettingsCount);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 12);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeSDTaskCreationSuccessMETrackListener : ", e);
		}
	}

	/**
	 * To post standalone task creation failed event to the listener
	 * to do the required operation on ME_TRACK tables
	 */
	public void invokeSDTaskCreationFailedMETrackListener() {
		try {
			Properties listenerProperties = new Properties();
			// Status-only failure event on the standalone code.
			listenerProperties.put("STATUS", "SD_TASK_CREATION_FAILED");
			getInstance().invokeOSDMETrackListeners(listenerProperties, 12);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeSDTaskCreationFailedMETrackListener : ", e);
		}
	}

	public void invokeSDToolCreationSuccessMETrackListener() {
		try {
			Properties listenerProperties = new Properties();
			// Records a successful creation of the standalone task tool.
			listenerProperties.put("STATUS", "SD_TASK_TOOL_CREATION_SUCCESS");
			getInstance().invokeOSDMETrackListeners(listenerProperties, 12);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeSDTaskCreationFailedMETrackListener : ", e);
		}
	}

	public void invokeSDToolCreationFailedMETrackListener() {
		try {
			Properties listenerProperties = new Properties();
			// Failure counterpart of the tool creation event.
			listenerProperties.put("STATUS", "SD_TASK_TOOL_CREATION_FAILED");
			getInstance().invokeOSDMETrackListeners(listenerProperties, 12);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeSDTaskCreationFailedMETrackListener : ", e);
		}
	}

	/**
	 * Tracks a successful standalone task media modification
	 */
	public void invokeSDTaskMediaModifySuccessMETrackListener() {
		try {
			Properties listenerProperties = new Properties();
			// Status-only event on code 12.
			listenerProperties.put("STATUS", "SD_TASK_MEDIA_MODIFY_SUCCESS");
			getInstance().invokeOSDMETrackListeners(listenerProperties, 12);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeSDTaskCreationFailedMETrackListener : ", e);
		}
	}

	/**
	 * Tracks a failed standalone task media modification
	 */
	public void invokeSDTaskMediaModifyFailedMETrackListener() {
		try {
			Properties listenerProperties = new Properties();
			// Failure counterpart of the media modification event.
			listenerProperties.put("STATUS", "SD_TASK_MEDIA_MODIFY_FAILED");
			getInstance().invokeOSDMETrackListeners(listenerProperties, 12);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeSDTaskCreationFailedMETrackListener : ", e);
		}
	}

	/**
	 * Tracks a successful standalone task media download
	 */
	public void invokeSDTaskMediaDownloadSuccessMETrackListener() {
		try {
			Properties listenerProperties = new Properties();
			// Status-only event on code 12.
			listenerProperties.put("STATUS", "SD_TASK_MEDIA_DOWNLOAD_SUCCESS");
			getInstance().invokeOSDMETrackListeners(listenerProperties, 12);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeSDTaskCreationFailedMETrackListener : ", e);
		}
	}

	/**
	 * Tracks a failed standalone task media download
	 */
	public void invokeSDTaskMediaDownloadFailedMETrackListener() {
		try {
			Properties listenerProperties = new Properties();
			// Failure counterpart of the media download event.
			listenerProperties.put("STATUS", "SD_TASK_MEDIA_DOWNLOAD_FAILED");
			getInstance().invokeOSDMETrackListeners(listenerProperties, 12);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeSDTaskCreationFailedMETrackListener : ", e);
		}
	}

	/**
	 * Common API for invoking driver status cases to the osdListeners through this listener
	 * @param status
	 */
	public void invokeDriverStatusMETrackListener(String status) {
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", status);
			// Driver status code 14; every driver status event goes through here with the caller's
			// label as STATUS.
			getInstance().invokeOSDMETrackListeners(listenerProperties, 14);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeDriverStatusMETrackListener : ", e);
		}
	}

	public void invokeDeployedImageLocationMETrackListener(Integer storageType) {
		try {
			Properties listenerProperties = new Properties();
			String status = "SD_DEPLOYED_IMAGE_LOCAL";
			// storageType is an Integer that is unboxed for the comparison, so null throws; 1
			// means network, and any other value keeps the local label.
			if(storageType == 1) {
				status = "SD_DEPLOYED_IMAGE_NETWORK";
			}
			listenerProperties.put("STATUS", status);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 12);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeDeployedImageLocationMETrackListener : ", e);
		}
	}

	public void invokeDeployedDriverLocationMETrackListener(Integer storageType) {
		try {
			Properties listenerProperties = new Properties();
			String status = "SD_DEPLOYED_DRIVER_LOCAL";
			// Same rule as the image location: 1 gives the network label, any other value the
			// local label, null throws.
			if(storageType == 1) {
				status = "SD_DEPLOYED_DRIVER_NETWORK";
			}
			listenerProperties.put("STATUS", status);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 12);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeDeployedImageLocationMETrackListener : ", e);
		}
	}

	/**
	 * Common API to invoke the page click listener for all pages
	 * @param pageName
	 */
	public void invokePageClicksMETrackListener(String pageName) {
		try {
			Properties listenerProperties = new Properties();
			// The page name itself becomes STATUS on the page click code 13, so each page is
			// counted under its own label.
			listenerProperties.put("STATUS", pageName);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 13);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeSDTaskCreationSuccessMETrackListener : ", e);
		}
	}

	public void invokeBulkModifySuccessMETrackListener() {
		try {
			Properties listenerProperties = new Properties();
			// Template code 3, status-only, counting bulk template modifications that succeeded.
			listenerProperties.put("STATUS", "BULK_TEMPLATE_MODIFIED_SUCCESS_COUNT");
			getInstance().invokeOSDMETrackListeners(listenerProperties, 3);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeBulkModifySuccessMETrackListener : ", e);
		}
	}

	public void invokeBulkModifyFailMETrackListener() {
		try {
			Properties listenerProperties = new Properties();
			// Failure counterpart on the same code.
			listenerProperties.put("STATUS", "BULK_TEMPLATE_MODIFICATION_FAILED_COUNT");
			getInstance().invokeOSDMETrackListeners(listenerProperties, 3);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeBulkModifyFailMETrackListener : ", e);
		}
	}
	/**
	 * Passes request from the property, invokes listener and tracks event
	 * @param isFrom
	 */
	public void invokeZeroTouchCountMETrackListener(String isFrom) {
		try {
			Properties listenerProperties = new Properties();
			// Zero touch code 15; the caller's value is used as STATUS.
			listenerProperties.put("STATUS", isFrom);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 15);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeZeroTouchCountMETrackListener: ", e);
		}
	}

	/**
	 * Passed request from the property, invokes listener and tracks properties handled for ZERO Touch deployment
	 * @param isFrom
	 */
	public void invokeZeroTouchTaskTargetCountMETrackListener(String isFrom, int count) {
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", isFrom);
			// Adds the number of task targets as an Integer under ZTD_TASK_TARGET_COUNT.
			listenerProperties.put("ZTD_TASK_TARGET_COUNT", count);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 15);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeZeroTouchTaskTargetCountMETrackListener: ", e);
		}
	}

	/*
	 * Invokes the METrack listener for a passcode policy status
	 */
	public void invokePasscodePolicyMETrackListener(String status){
		try{
			Properties listenerProperties = new Properties();
			// Sent on the deployment task code 5 with the caller's status.
			listenerProperties.put("STATUS", status);
			getInstance().invokeOSDMETrackListeners(listenerProperties,5);

		}catch(Exception e){
			// This log call passes the exception as a message parameter, so only its string form
			// fills {0} and no stack trace is attached.
			osdLogger.log(Level.WARNING, "Exception in invokePasscodePolicyMETrackListener : {0}", new Object[]{e});
		}
	}

	/**
	 * PXE boot, stored data
	 * @param storedData
	 */
	public void invokePXEBootMETrackListener(Properties storedData) {
		try {
			Properties listenerProperties = new Properties();
			// STATUS is set first and putAll runs after it, so a STATUS entry in storedData
			// replaces PXE_BOOT_DATA; a null storedData throws and drops the event.
			listenerProperties.put("STATUS", "PXE_BOOT_DATA");
			listenerProperties.putAll(storedData);
			getInstance().invokeOSDMETrackListeners(listenerProperties,6);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokePXEBootMETrackListener : ", e);
		}
	}

	/**
	 * Tracks zero touch task failures with their error codes
	 */
	public void invokeZeroTouchTaskFailures(int systemErrorCode, int internalErrorCode,String isFrom) {
		try {
			Properties listenerProperties = new Properties();
			// The caller's value is the status and both error codes are added; the event goes to
			// the zero touch code 15.
			listenerProperties.put("STATUS", isFrom);
			listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
			listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 15);
		}
		catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in  invokeZeroTouchTaskFailures", ex);
		}
	}

	public void invokePxeServerStatus(String status) {
		try {
			Properties listenerProperties = new Properties();
			// PXE server status events use the media code 6.
			listenerProperties.put("STATUS", status);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 6);
		}
		catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in  invokeZeroTouchMediaDownloadFailed", ex);
		}
	}

	public void invokePxeServerFailedStatus(int systemErrorCode, int internalErrorCode,String status) {
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", status);
			listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
			listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
			// Failure events of the PXE server are sent on the zero touch code 15, while
			// invokePxeServerStatus uses code 6.
			getInstance().invokeOSDMETrackListeners(listenerProperties, 15);
		}
		catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in  invokePxeServerFailedStatus", ex);
		}
	}

	/**
	 * Overload of invokeDeploymentTaskMETrackListener taking one primitive boolean; it records a
	 * modified task and reuses the scheduled count key for the schedule flag.
	 */
	public void invokeDeploymentTaskMETrackListener(boolean isScheduleModify) {		
		try {
			Properties listenerProperties = new Properties();
			listenerProperties.put("STATUS", "DEPLOYMENT_TASK_MODIFIED");
			listenerProperties.put("SCHEDULED_TASK_CREATED_COUNT", isScheduleModify);
			getInstance().invokeOSDMETrackListeners(listenerProperties,5);
		}
		catch (Exception e) {
			// Only a fixed message is logged here; the exception itself is not passed to the
			// logger.
			osdLogger.log(Level.WARNING, "Exception occured in invokeZeroTouchMETrackListeners");
		}		
	}

	public void invokeUSMTZipCreationCountMETrackListener(String isFrom) {
		try {
			Properties listenerProperties = new Properties();
			// The caller's label is sent as STATUS on the USMT code 11.
			listenerProperties.put("STATUS", isFrom);
			getInstance().invokeOSDMETrackListeners(listenerProperties, 11);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeUSMTZipCreationCountMETrackListener: ", e);
		}
	}
	
	/**
	 * Post device driver installation status in deployment
	 * @param deviceDriverHash
	 */
	public void invokeDeploymentDriverInstallationStatusCountMETrackListener(Map<String, Object> deviceDriverHash) {
		try {
			// Only the three count keys that are present are copied, so absent counts are left out
			// instead of being sent as zero; a key that is present with a null value throws on
			// put.
			Properties deviceDriverStatusListenerProperties = new Properties();
			deviceDriverStatusListenerProperties.put("STATUS", "DEPLOYMENT_DRIVER_INSTALLATION");
			if(deviceDriverHash.containsKey("INSTALLED_DEVICE_STATUS_COUNT")){
				deviceDriverStatusListenerProperties.put("INSTALLED_DEVICE_STATUS_COUNT", deviceDriverHash.get("INSTALLED_DEVICE_STATUS_COUNT"));
			}
			if(deviceDriverHash.containsKey("INSTALLED_DRIVER_STATUS_COUNT")){
				deviceDriverStatusListenerProperties.put("INSTALLED_DRIVER_STATUS_COUNT", deviceDriverHash.get("INSTALLED_DRIVER_STATUS_COUNT"));
			}
			if(deviceDriverHash.containsKey("INSTALLED_DRIVER_ERROR_COUNT")){
				deviceDriverStatusListenerProperties.put("INSTALLED_DRIVER_ERROR_COUNT", deviceDriverHash.get("INSTALLED_DRIVER_ERROR_COUNT"));
			}
			// Sent on the driver repository code 7 with the fixed DEPLOYMENT_DRIVER_INSTALLATION
			// status.
			getInstance().invokeOSDMETrackListeners(deviceDriverStatusListenerProperties,7);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in invokeDeploymentDriverInstallationStatusCountMETrackListener: ", e);
		}		
	}

	/**
	 * Communication code 17; the system error code is a long, so it reaches the listener as a Long
	 * while the internal code is an Integer.
	 */
	public void invokeCommunicationMETrackListener(String status, long systemErrorCode, int internalErrorCode) {          
	    try {
	        Properties listenerProperties = new Properties();
	        listenerProperties.put("STATUS", status);
	        listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
	        listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
	        getInstance().invokeOSDMETrackListeners(listenerProperties, 17);
	    } catch (Exception e) {
	        osdLogger.log(Level.WARNING, "Exception occured while invoking Communication METrack Listener", e);
	    }
	}

}
