/*
 * Serves the OSD server side as one shared helper. It gathers host, port and version facts into
 * the single-row OSDServerInfo table, turns that row into a per-customer OSDConfig.json, and packs
 * that JSON with agent installers, MST files and certificate details into zip or EXE bytes for
 * download. Around that it offers lookups and inserts or updates for resources, boot resources,
 * deployed machines, credentials, manufacturers, models and the name/value rows of OSDParams and
 * OSDCustomerParams. Path-checked helpers such as createDir, readFile, writeJSONToFile and
 * deleteFile go through whiteListPath, which throws for any canonical path outside the allowed
 * root. Callers reach everything through the lazily created instance from getInstance; a cache
 * flag set by getServerInfoServerObject and read by updateServerInstallTime ties JSON regeneration
 * to the install-time value.
 */
package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.api.EvaluatorAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.winaccess.WinAccessProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.server.admin.MacDeploymentSettings;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods for OSD server information, the OSD configuration JSON,
 * file access helpers and agent type combination.
 */
public class OSDUtil{
	
	/**
	 * The single shared instance; getInstance creates it on the first call and returns the same
	 * object afterwards, so instance-level synchronized methods such as addOSDResource all lock on
	 * this one object.
	 */
	private static OSDUtil osdUtil = null;
	
	/**
	 * osdLogger takes the general messages of this class; mediaLogger is used only by
	 * processAgentBootInfoJSON for its failure log.
	 */
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
	
	/**
	 * Creation is guarded by the class lock, so two threads calling at the same moment still end
	 * up with one instance.
	 */
	public static synchronized OSDUtil getInstance() {
		if (osdUtil == null) {
			osdUtil = new OSDUtil();
		}
		return osdUtil;
	}
	
	/**
	 * Refreshes the stored server facts: fetchServerInfo builds the column map and
	 * addOrUpdateServerInfo writes it into the named table, which callers pass as OSDServerInfo. A
	 * null map from fetchServerInfo stops the method before any write, and any exception is
	 * logged, so in both cases the caller gets null rather than an exception.
	 * getServerDetailsHash, dcServerInfoModified and createDynamicImageCreatorZip feed the
	 * returned DataObject straight into JSON and MST generation.
	 */
	public DataObject updateServerInfo(String serverTableName){
		try{
			osdLogger.log(Level.INFO, "Going to update Server Info in table : "+serverTableName);
			Hashtable<String, Object> serverInfoHash = fetchServerInfo();
			if(serverInfoHash == null){
				return null;
			}
			// In isSAS mode three component refresh steps (checksum, download URL, media and tool
			// versions) run before the row is written.
			if(CustomerInfoUtil.isSAS()){
				OSDComponentUpgradeUtil.getInstance().updateComponentChecksum();
				OSDComponentUpgradeUtil.getInstance().updateComponentCDNURL();
				OSDComponentUpgradeUtil.getInstance().updateMediaAndToolVersion();
			}
			return addOrUpdateServerInfo(serverTableName, serverInfoHash);
		}catch(Exception e){
			osdLogger.log(Level.WARNING,"Exception while updating server info : ",e);
		}
		return null;
	}
	
	/**
	 * Builds the column map for the server-info row. The JVM's host name and its resolved address
	 * are the starting point, but when DCServerInfo has a row its primary address, secondary
	 * address, name and FQDN replace them, so the stored values follow that table rather than the
	 * local lookup. Versions come from the component upgrade helper and ports from the util API.
	 * Any exception, including a failed host-name resolution, is logged and yields null.
	 */
	public Hashtable<String, Object> fetchServerInfo(){
		try{
			Hashtable<String, Object> serverInfoHash = new Hashtable<String, Object>();
			String serverName = InetAddress.getLocalHost().getHostName();
			String hostAddress = InetAddress.getByName(serverName).getHostAddress();
			String serverFQDN = InetAddress.getLocalHost().getCanonicalHostName();
			// "--" marks a missing secondary address; it is swapped for the primary address when
			// the map is filled, so SERVER_SEC_IPADDR never ends up stored as "--".
			String secAddress = "--";
			DataObject dcServerInfo = SyMUtil.getDCServerInfoDO();
			if(!dcServerInfo.isEmpty()){
				// toString on these values assumes non-null columns; a null value throws, and the
				// whole method then returns null through the catch.
				String dcPrimaryAddress = dcServerInfo.getFirstValue("DCServerInfo", "SERVER_MAC_IPADDR").toString();
				if(!hostAddress.equalsIgnoreCase(dcPrimaryAddress)){
					hostAddress = dcPrimaryAddress;
				}
				secAddress = dcServerInfo.getFirstValue("DCServerInfo", "SERVER_SEC_IPADDR").toString();
				serverName = dcServerInfo.getFirstValue("DCServerInfo", "SERVER_MAC_NAME").toString();
				serverFQDN = dcServerInfo.getFirstValue("DCServerInfo", "SERVER_FQDN").toString();
			}
			if(hostAddress.equals("127.0.0.1") || hostAddress.startsWith("169.254.") || hostAddress.equals("0.0.0.0")) {
				serverInfoHash.put("IS_LOOPBACK_IP", Boolean.TRUE);//No I18N
			}
			
			serverInfoHash.put("SERVER_MAC_NAME", serverName);//No I18N
			serverInfoHash.put("SERVER_PORT", ApiFactoryProvider.getUtilAccessAPI().getHttpServerPort());//No I18N
			serverInfoHash.put("SERVER_FQDN", serverFQDN);//No I18N
			serverInfoHash.put("AGENT_VERSION", OSDComponentUpgradeUtil.getInstance().getComponentVersion("osdagentversion"));//No I18N
			serverInfoHash.put("DS_VERSION", OSDComponentUpgradeUtil.getInstance().getComponentVersion("osddsversion"));//No I18N
			serverInfoHash.put("PXE_JAR_VERSION", OSDComponentUpgradeUtil.getInstance().getComponentVersion("osdpxejarversion"));//No I18N
			serverInfoHash.put("PXE_COMPONENT_VERSION", OSDComponentUpgradeUtil.getInstance().getComponentVersion("osdpxecomponentversion"));//No I18N
			serverInfoHash.put("HTTPS_PORT", ApiFactoryProvider.getUtilAccessAPI().getSSLPort());//No I18N
			serverInfoHash.put("OS_NAME", OSDApiFactoryProvider.getOSDAPI().getServerOS());//No I18N
			// SERVER_INSTANCE_ID is the current epoch time in whole seconds, so each refresh
			// stamps a new value; 123456789 ms becomes 123456.
			serverInfoHash.put("SERVER_INSTANCE_ID", (System.currentTimeMillis()/1000));//No I18N
			serverInfoHash.put("SERVER_SEC_IPADDR", secAddress.equalsIgnoreCase("--") ? hostAddress : secAddress);//No I18N
			serverInfoHash.put("SERVER_MAC_IPADDR", hostAddress);//No I18N
			return serverInfoHash;
		}catch(Exception e){
			osdLogger.log(Level.WARNING,"Exception while fetching server info : ",e);
		}
		return null;
	}
	
	/**
	 * Treats the table as holding at most one row: all rows are read, and if any exist the first
	 * is overwritten with every key of the map, otherwise a new row is inserted. Keys must be
	 * column names of the table because setAll copies them as they are. Only DataAccessException
	 * is turned into a logged null; other runtime exceptions reach the caller.
	 */
	public DataObject addOrUpdateServerInfo(String serverInfoTableName, Hashtable<String, Object> serverInfoHash){
		try{
			osdLogger.log(Level.INFO,"Going to Update the addOrUpdateServerInfo");
			DataObject serverInfoObject = SyMUtil.getPersistence().get(serverInfoTableName, (Row)null);
			Row serverInfoRow = null;
			if(!serverInfoObject.isEmpty()){
				serverInfoRow = serverInfoObject.getRow(serverInfoTableName);
				serverInfoRow.setAll(serverInfoHash);
				serverInfoObject.updateRow(serverInfoRow);
				SyMUtil.getPersistence().update(serverInfoObject);
			}else{
				serverInfoRow = new Row(serverInfoTableName);
				serverInfoRow.setAll(serverInfoHash);
				serverInfoObject.addRow(serverInfoRow);
				SyMUtil.getPersistence().add(serverInfoObject);
			}
			return serverInfoObject;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception in addOrUpdateServerInfo : ", e);
		}
		return null;
	}
	
	/**
	 * Formats an epoch-milliseconds time for display: later than the start of today gives the
	 * today label plus hh:mm a, later than the start of yesterday gives the yesterday label plus
	 * the time, and anything earlier uses Utils.getEventTime. The comparisons are strict, so a
	 * time exactly at midnight today falls into the yesterday branch. Any exception, including a
	 * null argument failing on unboxing, leaves "--".
	 */
	public String getTimeForTransformer(Long initiatedTime){
		String timeStr = "--";//No I18N
		try{
			Long todayStart = (Long) Utils.getStartAndEndDates("today").get("startDate");//No I18N
			Long yesterdayStart = (Long) Utils.getStartAndEndDates("yesterday").get("startDate");//No I18N
			if(initiatedTime > todayStart){
				timeStr = I18N.getMsg("osd.common.TODAY", new Object[0])+", "+ Utils.getTime(initiatedTime, "hh:mm a");//No I18N
			} else if(initiatedTime > yesterdayStart){
				timeStr = I18N.getMsg("osd.common.YESTERDAY", new Object[0])+", "+ Utils.getTime(initiatedTime, "hh:mm a");//No I18N
			} else {
				timeStr = Utils.getEventTime(initiatedTime);
			}
		}catch(Exception ex){
			osdLogger.log(Level.WARNING,"Caught exception in getTimeForTransformer()",ex);//No I18N
		}
		return timeStr;
	}
	
	/**
	 * Writes the configuration JSON for every customer id stored in the database, one
	 * addOrUpdateServerInfoJSONForCustomer call each. That method catches its own exceptions, so
	 * one customer's failure does not stop the loop; a null id array only logs a warning.
	 */
	public void addOrUpdateServerInfoJSON(DataObject serverInfoDO){
		try {
			Long[] customerIDArray = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
			if (customerIDArray != null) {
				for (Long customerID : customerIDArray) {
					addOrUpdateServerInfoJSONForCustomer(serverInfoDO, customerID);
				}
			} else {
				osdLogger.log(Level.WARNING,"Could not execute addOrUpdateServerInfoJSON as customer list is empty");//No i18N
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception in Server Info JSON Update : ",e);
		}
	}

	/**
	 * Assembles {"OSD": {Server, Agent, MSP, RO, Checksum}} from the server-info row and customer
	 * data and writes it as OSDConfig.json into the customer's OSD client-data folder, replacing
	 * any earlier file. updateDefaultCustomerIsLogoEnable runs first so the CustomerInfo row holds
	 * a non-null logo flag. After the file is written, imaging-dependent files are generated only
	 * outside MSP and isSAS, while remote-office MST generation runs in every mode. Any failure is
	 * logged and the method returns normally, possibly with the JSON written and the later steps
	 * skipped.
	 */
	public void addOrUpdateServerInfoJSONForCustomer(DataObject serverInfoDO, Long customerID) {
		try {
			JSONObject osdObj = new JSONObject();
			JSONObject osdServerInfoObj = new JSONObject();
			updateDefaultCustomerIsLogoEnable(customerID);
			osdServerInfoObj.put("Server", getServerInfoServerObject(customerID, serverInfoDO));//NO I18N
			osdServerInfoObj.put("Agent", getServerInfoAgentObject(serverInfoDO));//NO I18N
			osdServerInfoObj.put("MSP", getServerInfoMSPObject(customerID));//NO I18N
			osdServerInfoObj.put("RO", getServerInfoROObject(customerID, serverInfoDO));//NO I18N
			osdServerInfoObj.put("Checksum", OSDApiFactoryProvider.getOSDUtilAPI().getComponentChecksum());
			osdObj.put("OSD",osdServerInfoObj);//NO I18N
			// writeJSONToFile throws when this folder is outside the server installation path,
			// which ends this method through the catch below.
			String osdClientDataDir = OSDImagingUtil.getInstance().getOSDClientDataDir(customerID);
			writeJSONToFile(osdClientDataDir, "OSDConfig.json", osdObj.toString());//NO I18N
			if (!CustomerInfoUtil.getInstance().isMSP() && !CustomerInfoUtil.isSAS()) {
				OSDRemoteOfficeUtil.getInstance().generateImagingDependentFiles(customerID);
			}
			OSDRemoteOfficeUtil.getInstance().generateMSTforROs(customerID);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception in Server Info JSON Update : ",e);
		}
	}
	
	/**
	 * Creates dirPath through the file access API only when it does not exist yet and lies under
	 * the server installation path. serverInstallationPath never returns false; it throws for an
	 * outside path, and that exception is logged and rethrown here. An existing path
	 * short-circuits the condition, so it yields false without being checked or touched; otherwise
	 * the API's own result is returned.
	 */
	public boolean createDir(String dirPath) throws Exception {
		try{
			FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
			File osdDirectory = new File(dirPath);
			if(!fileAccessAPI.isFileExists(dirPath) && serverInstallationPath(osdDirectory)){
				return fileAccessAPI.createDirectory(dirPath);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in createDir() : ",e);
			throw e;
		}
		return false;
	}
	
	/**
	 * Opens a file for reading after a location check that depends on the path. Paths containing
	 * the Assessment and Deployment Kit User State Migration Tool folder must lie under the WinPE
	 * 10 tool path from the cache; all others must lie under the server installation path. Both
	 * checks throw rather than return false, which is why the result of serverInstallationPath can
	 * be ignored below. The caller owns the returned stream and closes it, as addFilesToZip does
	 * in its finally block.
	 */
	public InputStream readFile(String fileDir) throws Exception{
		if(fileDir.contains("Assessment and Deployment Kit"+File.separator+"User State Migration Tool")){
			String adk10ToolPath = OSDPEMediaUtil.getInstance().getWinPE10ToolPathFromCache();
			whiteListPath(new File(fileDir), adk10ToolPath);
			return ApiFactoryProvider.getFileAccessAPI().readFile(fileDir);
		}
		else{	
			serverInstallationPath(new File(fileDir));
			String fileName = ApiFactoryProvider.getFileAccessAPI().getFileName(fileDir);
			// The test is contains, not endsWith, so a name such as a.json.bak also takes the
			// FileAccessAPI branch.
			if(!fileName.contains(".json")){ // Non-JSON files are read through the server file access util
				return FileAccessUtil.readFileFromServer(fileDir);
			}
			return ApiFactoryProvider.getFileAccessAPI().readFile(fileDir);
		}
	}
	
	/**
	 * Never fails toward the caller: a missing file, null or empty content, or text that is not a
	 * JSON object all end in an empty JSONObject, with any exception logged.
	 * createDynamicImageCreatorEXE relies on this, so a missing file becomes {} in the packed JSON
	 * instead of an error.
	 */
	public JSONObject getJSONFromFile(String fileDir) throws Exception{
		JSONObject jsonObject = new JSONObject();
		try{
			String jsonString = ApiFactoryProvider.getFileAccessAPI().readFileIntoString(fileDir);
			jsonObject = jsonString != null && !jsonString.isEmpty() ? new JSONObject(jsonString) : jsonObject;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getJSONFromFile() : ",e);
		}
		return jsonObject;
	}


	/**
	 * Writes jsonAsString to dir/fileName, or to dir itself when fileName is null or empty. The
	 * target must lie under the server installation path; otherwise whiteListPath throws, and that
	 * exception, like any other here, is logged and rethrown. An existing file is deleted before
	 * the write; for a new file the parent folder is created when missing and an empty file is
	 * created first. getBytes() encodes with the platform default charset.
	 */
	public void writeJSONToFile(String dir, String fileName, String jsonAsString) throws Exception{
		try{
			String fileNameWithDir = "";
			if(fileName != null && !fileName.isEmpty()){
				fileNameWithDir = dir+File.separator+fileName;
			}else{
				fileNameWithDir = dir;
			}
			File jsonFile = new File(fileNameWithDir);
			FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
			if(serverInstallationPath(jsonFile)) {// No I18N
				if(fileAccessAPI.isFileExists(fileNameWithDir)){
					fileAccessAPI.deleteFile(fileNameWithDir);
				} else {
					if(!fileAccessAPI.isFileExists(dir)){
						fileAccessAPI.createDirectory(dir);
					}
					fileAccessAPI.createNewFile(fileNameWithDir);
				}				
				fileAccessAPI.writeFile(fileNameWithDir, jsonAsString.getBytes());
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in writeJSONToFile() : ", e);
			throw e;
		}
	}
	
	/**
	 * Reads the IS_SERVER_RESTART_REQUIRED value of OSDParams; a missing row, a read failure
	 * (getOSDParameter returns null for both) or any text other than "true" in any letter case
	 * gives false.
	 */
	public Boolean isServerRestartRequired(){
		Object isServerRestartRequired = this.getOSDParameter("IS_SERVER_RESTART_REQUIRED");
		return (isServerRestartRequired != null) && Boolean.parseBoolean(isServerRestartRequired.toString()); 
	}
	
	/**
	 * Builds the Server block of OSDConfig.json from the OSDServerInfo row, the web-server
	 * settings and DCServerInfo. Port columns of the row are written as strings via toString, so a
	 * missing port column throws; WSPort and WSSPort fall back to the HTTP and SSL ports when
	 * ws.port or wss.port are absent from the settings. Any exception is logged and rethrown,
	 * which aborts addOrUpdateServerInfoJSONForCustomer for that customer.
	 */
	public JSONObject getServerInfoServerObject(Long customerID, DataObject serverInfoDO) throws Exception{
		try{
			Properties webSettingsProps = OSDApiFactoryProvider.getOSDAPI().getWebServerSettings();
			Properties dcServerInfoProps = SyMUtil.getDCServerInfo();
			Properties authProps = getAuthProperties();
			JSONObject serverObj = new JSONObject();
			
			serverObj.put("IsWSClientConnected", "0");
			serverObj.put("Name", serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_FQDN"));
			serverObj.put("WebUrl", ApiFactoryProvider.getUtilAccessAPI().getServerURL());
			serverObj.put("FlatName", serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_MAC_NAME"));
			serverObj.put("IPAddress", serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_MAC_IPADDR"));
			serverObj.put("SecIPAddress", serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_SEC_IPADDR"));
			serverObj.put("Port", serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_PORT").toString()); //no i18N
			serverObj.put("SecurePort", serverInfoDO.getFirstValue("OSDServerInfo", "HTTPS_PORT").toString()); //no i18N
			serverObj.put("WSPort", webSettingsProps.getProperty("ws.port", String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getHttpServerPort())));
			serverObj.put("WSSPort", webSettingsProps.getProperty("wss.port", String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getSSLPort())));
			serverObj.put("WSTimeout", "18000000");
			serverObj.put("WSPollTime", "15000");
			// ServerOffset is the default time zone's offset in minutes from getServerOffsetTime,
			// for example "330" or "-300".
			serverObj.put("ServerOffset", this.getServerOffsetTime());
			// Without SERVER_HASH_ID the current epoch seconds are written as ServerInstallTime
			// and the cache flag is set to false; updateServerInstallTime later sees that false,
			// rewrites every customer's JSON and sets the flag back to true.
			if (dcServerInfoProps.get("SERVER_HASH_ID") != null) {
				serverObj.put("ServerInstallTime", dcServerInfoProps.get("SERVER_HASH_ID").toString());
			} else {
				serverObj.put("ServerInstallTime", "" + System.currentTimeMillis() / 1000);
				updateServerTimeBool(false);
			}
			// getSecureCommunicationStatus throws when OSDSettings has no row or the flag is null,
			// which ends this method through the catch.
			if (this.getSecureCommunicationStatus()) {
				serverObj.put("Protocol", "https");//No I18N
			} else {
				serverObj.put("Protocol", "http");//No I18N
			}
			// VALUE1 and VALUE2 come from getAuthProperties and are empty strings when the
			// matching security parameters are missing.
			serverObj.put("VALUE1", authProps.get("VALUE1"));
			serverObj.put("VALUE2", authProps.get("VALUE2"));
			serverObj.put("ACCOUNTS_OAUTH_URL", OSDApiFactoryProvider.getOSDUtilAPI().getAccountsOauthUrl());
			// IsThirdPartyCertEnabled is "1" or "0" from getSCValue, which returns false on any
			// exception; CertLastModifiedTime is the SecureCommDetails.json modification time as
			// reported by the certificate manager.
			serverObj.put("IsThirdPartyCertEnabled",this.getSCValue()?"1":"0");
			serverObj.put("CertLastModifiedTime",OSDUtil.getInstance().getSecureCommDetailsJSONLastModTime(customerID));
			return serverObj;
		}catch(Exception e){
			osdLogger.log(Level.WARNING,"Caught Exception in getServerInfoServerObject : ", e);
			throw e;
		}
	}
		
	/**
	 * The Agent block has fixed values, IsEnableRO "yes" and IsEnableDP "no"; only Version comes
	 * from the AGENT_VERSION column of the server-info row.
	 */
	public JSONObject getServerInfoAgentObject(DataObject serverInfoDO) throws Exception{
		try{
			JSONObject agentObj = new JSONObject();
			agentObj.put("IsEnableRO", "yes");//NO i18N
			agentObj.put("IsEnableDP", "no");//NO i18N
			agentObj.put("Version", serverInfoDO.getFirstValue("OSDServerInfo", "AGENT_VERSION"));
			return agentObj;
		}catch(Exception e){
			osdLogger.log(Level.WARNING,"Caught Exception in getServerInfoAgentObject : ", e);
			throw e;
		}
	}
	
	/**
	 * CustomerId is written as a string; CUSTOMER_NAME and MSP_NAME are copied from the customer
	 * properties unchanged, and org.json's put removes a key whose value is null, so a missing
	 * name leaves its key out.
	 */
	public JSONObject getServerInfoMSPObject(Long customerID) throws Exception{
		try{
			Properties customerInfoProps = CustomerInfoUtil.getInstance().getCustomerInfo(customerID);
			JSONObject mspObj = new JSONObject();
			mspObj.put("CustomerId", customerID.toString());//No I18N
			mspObj.put("CustomerName", customerInfoProps.get("CUSTOMER_NAME"));
			mspObj.put("MSPName", customerInfoProps.get("MSP_NAME"));
			return mspObj;
		}catch(Exception e){
			osdLogger.log(Level.WARNING,"Caught Exception in getServerInfoMSPObject : ", e);
			throw e;
		}
	}
	
	/**
	 * The RO block carries the DS and PXE versions from the row, the fixed PXE zip path, the media
	 * version from the util API and the relative replication-policy path for this customer, such
	 * as client-data/7/replication-policies/ for customer 7.
	 */
	public JSONObject getServerInfoROObject(Long customerID, DataObject serverInfoDO) throws Exception{
		try{
			JSONObject roObj = new JSONObject();
			roObj.put("DSVersion", serverInfoDO.getFirstValue("OSDServerInfo", "DS_VERSION"));
			roObj.put("PXEJarVersion", serverInfoDO.getFirstValue("OSDServerInfo", "PXE_JAR_VERSION"));
			roObj.put("PXEComponentVersion", serverInfoDO.getFirstValue("OSDServerInfo", "PXE_COMPONENT_VERSION"));
			roObj.put("PXEZipPath", this.getPXEServerZipPath());//No I18N
			roObj.put("MEDIA_VERSION", OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty());//No I18N
			roObj.put("ReplicationPolicyPath", this.getReplicationPolicyPath(customerID));//No I18N
			return roObj;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Caught Exception in getServerInfoROObject : ", e);
			throw e;
		}
	}
	
	// Returns the agent type code that covers both the existing and the new agent type;
	// unknown existing types give 0.
	public int getCombinedAgentType(int existingAgentType,int newAgentType){
		// Works as a lookup table rather than arithmetic. 1, 2 and 4 combine into 3, 5, 6 and 7 as
		// a bitwise OR would, and 8 with 1, 2 or 4 gives 9, 10 or 11; but the three-member codes
		// with 8 follow their own numbering: 3 with 8 gives 12, as do 9 with 2 and 10 with 1,
		// while 5 with 8 gives 13 and 6 with 8 gives 14. Once 1, 2, 4 and 8 are all present the
		// result is 15. A new type the existing code already holds, or any unlisted new value,
		// returns the existing code unchanged.
		try
		{
			int combinedAgentType = 0;
			switch(existingAgentType)
			{
			// Existing 0 takes the new type as it is, whatever its value, so 0 combined with 5
			// gives 5.
			case 0:
				combinedAgentType = newAgentType;
				break;

			case 1:
				switch(newAgentType)
				{
				case 2:
					combinedAgentType = 3;
					break;

				case 4:
					combinedAgentType = 5;
					break;

				case 8:
					combinedAgentType = 9;
					break;

				default:
					combinedAgentType = 1;
					break;
				}
				break;

			case 2:
				switch(newAgentType)
				{
				case 1:
					combinedAgentType = 3;
					break;

				case 4:
					combinedAgentType = 6;
					break;

				case 8:
					combinedAgentType = 10;
					break;

				default:
					combinedAgentType = 2;
					break;
				}
				break;

			// 3 already holds 1 and 2, so adding either keeps 3; only 4 and 8 change it.
			case 3:
				switch(newAgentType)
				{
				case 4:
					combinedAgentType = 7;
					break;

				case 8:
					combinedAgentType = 12;
					break;

				default:
					combinedAgentType = 3;
					break;
				}
				break;

			case 4:

				switch(newAgentType)
				{
				case 1:
					combinedAgentType = 5;
					break;

				case 2:
					combinedAgentType = 6;
					break;

				case 8:
					combinedAgentType = 11;
					break;

				default:
					combinedAgentType = 4;
					break;
				}
				break;

			case 5:

				switch(newAgentType)
				{
				case 2:
					combinedAgentType = 7;
					break;

				case 8:
					combinedAgentType = 13;
					break;

				default:
					combinedAgentType = 5;
					break;
				}
				break;

			case 6:

				switch(newAgentType)
				{
				case 1:
					combinedAgentType = 7;
					break;

				case 8:
					combinedAgentType = 14;
					break;

				default:
					combinedAgentType = 6;
					break;
				}

				break;

			// 7 holds 1, 2 and 4, so only 8 extends it, giving 15.
			case 7:
				switch(newAgentType)
				{
					case 8:
						combinedAgentType = 15;
						break;
	
					default:
						combinedAgentType = 7;
						break;
				}
				break;

			// 8 combines with 1, 2 or 4 into 9, 10 or 11; adding 8 again or an unlisted value
			// keeps 8.
			case 8:
				switch (newAgentType)
				{
					case 1:
						combinedAgentType = 9;
						break;
	
					case 2:
						combinedAgentType = 10;
						break;
	
					case 4:
						combinedAgentType = 11;
						break;
	
					default:
						combinedAgentType = 8;
						break;
					}
						break;

			case 9:

				switch(newAgentType)
				{
				case 2:
					combinedAgentType = 12;
					break;

				case 4:
					combinedAgentType = 13;
					break;

				default:
					combinedAgentType = 9;
					break;
				}

				break;

			case 10:

				switch(newAgentType)
				{
				case 1:
					combinedAgentType = 12;
					break;

				case 4:
					combinedAgentType = 14;
					break;

				default:
					combinedAgentType = 10;
					break;
				}
				break;

			case 11:

				switch(newAgentType)
				{
				case 1:
					combinedAgentType = 13;
					break;

				case 2:
					combinedAgentType = 14;
					break;

				default:
					combinedAgentType = 11;
					break;
				}
				break;

			// 12, 13 and 14 each lack exactly one of 1, 2, 4 and 8 in the table's numbering (12
			// lacks 4, 13 lacks 2, 14 lacks 1), so each has one case leading to 15.
			case 12:

				switch(newAgentType)
				{
				case 4:
					combinedAgentType = 15;
					break;

				default:
					combinedAgentType = 12;
					break;
				}
				break;

			case 13:

				switch(newAgentType)
				{
				case 2:
					combinedAgentType = 15;
					break;

				default:
					combinedAgentType = 13;
					break;
				}
				break;

			case 14:

				switch(newAgentType)
				{
				case 1:
					combinedAgentType = 15;
					break;

				default:
					combinedAgentType = 14;
					break;
				}
				break;

			// 15 absorbs every new type.
			case 15:
				combinedAgentType = 15;
				break;
			}
			return combinedAgentType;
		}
		catch(Exception err)
		{
			osdLogger.log(Level.WARNING,"Caught Exception in getCombinedAgentType : ",err);
		}
		return 0;
	}

    
    /**
     * Removes one type from an existing code using the same numbering as getCombinedAgentType: 15
     * minus 8 gives 7, 15 minus 4 gives 12, and 7 minus 1 gives 6. Removing a type the code does
     * not hold returns the code unchanged. Existing 0 returns removeAgentType itself, and existing
     * 12, 13, 14 or any value outside 0..15 reaches the final return of 0.
     */
    public int getRemovedAgentType(int existingAgentType, int removeAgentType) {
        try {
            switch (existingAgentType) {
                case 0:
                    return removeAgentType;
                case 1:
                    switch (removeAgentType) {
                        case 1:
                            return 0;
                        default:
                            return 1;
                    }
                case 2:
                    switch (removeAgentType) {
                        case 2:
                            return 0;
                        default:
                            return 2;
                    }
                // 3 splits into 1 and 2: removing one leaves the other.
                case 3:
                    switch (removeAgentType) {
                        case 1:
                            return 2;
                        case 2:
                            return 1;
                        default:
                            return 3;
                    }
                case 4:
                    switch (removeAgentType) {
                        case 4:
                            return 0;
                        default:
                            return 4;
                    }
                case 5:
                    switch (removeAgentType) {
                        case 1:
                            return 4;
                        case 4:
                            return 1;
                        default:
                            return 5;
                    }
                case 6:
                    switch (removeAgentType) {
                        case 2:
                            return 4;
                        case 4:
                            return 2;
                        default:
                            return 6;
                    }
                // 7 loses one of 1, 2 or 4 and keeps the other two, giving 6, 5 or 3.
                case 7:
                    switch (removeAgentType) {
                        case 1:
                            return 6;
                        case 2:
                            return 5;
                        case 4:
                            return 3;
                        default:
                            return 7;
                    }
                case 8:
                    switch (removeAgentType) {
                        case 8:
                            return 0;
                        default:
                            return 8;
                    }
                case 9:
                    switch (removeAgentType) {
                        case 1:
                            return 8;
                        case 8:
                            return 1;
                        default:
                            return 9;
                    }
                case 10:
                    switch (removeAgentType) {
                        case 2:
                            return 8;
                        case 8:
                            return 2;
                        default:
                            return 10;
                    }
                case 11:
                    switch (removeAgentType) {
                        case 4:
                            return 8;
                        case 8:
                            return 4;
                        default:
                            return 11;
                    }
                // For 15 the results mirror the combining table: 14, 13 and 12 are its
                // three-member codes containing 8, and removing 8 leaves 7.
                case 15:
                    switch (removeAgentType) {
                        case 1:
                            return 14;
                        case 2:
                            return 13;
                        case 4:
                            return 12;
                        case 8:
                            return 7;
                        default:
                            return 15;
                    }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in getRemovedAgentType : ", e);
        }
        return 0;
    }

    /**
     * Registers a computer as an OSD resource or updates the stored one. The lookup by name,
     * domain and customer goes through getOSDResourceDO, whose inner join to
     * OSDResourceBranchOfficeRel means a resource is found only together with its branch-office
     * row. A new resource is inserted with its relation row in one add; an existing one has its
     * agent type widened through getCombinedAgentType and, unless remoteOfficeID is -1, its branch
     * office replaced. Synchronization on the shared instance keeps two calls through this method
     * from both seeing an empty lookup and inserting. Returns OSD_RESOURCE_ID.
     */
    public synchronized Long addOSDResource(String resName, String domainName, Long remoteOfficeID, int newAgentType, Long customerId) throws Exception {
        DataObject resDO = getInstance().getOSDResourceDO(resName, domainName, customerId);
        int existingAgentType;
        int combinedAgentType;
        Row resRow;
        Row resourceRelRow;
        if(resDO.isEmpty()) {
            resRow = new Row("OSDResource");
            resRow.set("COMPUTER_NAME", resName);
            resRow.set("COMPUTER_FULL_NAME", resName);
            resRow.set("COMPUTER_DOMAIN_NAME", domainName);
            resRow.set("AGENT_TYPE", newAgentType);
            resRow.set("CUSTOMER_ID", customerId);
            
            resourceRelRow = new Row("OSDResourceBranchOfficeRel");
            // The relation row copies the resource id from resRow before anything is persisted,
            // and both rows go to the database in the same add call.
            resourceRelRow.set("OSD_RESOURCE_ID", resRow.get("OSD_RESOURCE_ID"));
            resourceRelRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
            
            resDO.addRow(resRow);
            resDO.addRow(resourceRelRow);
            SyMUtil.getPersistence().add(resDO);
            osdLogger.log(Level.INFO, "New Resource : "+resName+" added to OSDResource table");
            return (Long) resRow.get("OSD_RESOURCE_ID");
        } 
        
        resRow = resDO.getFirstRow("OSDResource");
        // AGENT_TYPE is cast to Integer, so the column must hold a non-null integer; stored 1 with
        // newAgentType 4 becomes 5.
        existingAgentType = (Integer) resRow.get("AGENT_TYPE");
        combinedAgentType = getCombinedAgentType(existingAgentType, newAgentType);
        resRow.set("AGENT_TYPE", combinedAgentType);
        resDO.updateRow(resRow);
        
        // -1 means keep the current branch office; any other id overwrites it on the first
        // relation row.
        if(remoteOfficeID != -1) {
            resourceRelRow = resDO.getFirstRow("OSDResourceBranchOfficeRel");
            resourceRelRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
            resDO.updateRow(resourceRelRow);
        }
        
        SyMUtil.getPersistence().update(resDO);
        
        osdLogger.log(Level.INFO, "Resource : "+resName+" agent type updated");
        return (Long) resRow.get("OSD_RESOURCE_ID");
    }
    
    /**
     * Registers a network-booted machine seen at a given timestamp. addDeployedMachines runs first
     * to get a machine id for the MAC, with the not-deployed and desktop statuses, and the boot
     * resource is then looked up by that machine id, timestamp and customer. A new combination is
     * inserted with its branch-office relation row in one add; a known one only has its branch
     * office replaced, unless remoteOfficeID is -1. Unlike addOSDResource, no agent type is
     * stored. Returns OSD_BOOT_RESOURCE_ID.
     */
    public Long addOSDBootResource(String macAddress,Long timestamp, Long remoteOfficeID,Long customerID) throws Exception{
    	Long machineId = OSDDeploymentUtil.getInstance().addDeployedMachines(macAddress,null,null,
    			OSDConstants.TARGET_NOT_DEPLOYED_STATUS,OSDConstants.DESKTOP_OS_STATUS);
    	DataObject resDO = getInstance().getOSDBootResourceDO(machineId,timestamp,customerID);
        if(resDO.isEmpty()) {
        	Row resRow = new Row("OSDBootResource");
            resRow.set("MACHINE_ID", machineId);
            resRow.set("TIMESTAMP", timestamp);
            resRow.set("CUSTOMER_ID", customerID);
            
            Row resourceRelRow = new Row("OSDBootResourceBranchOfficeRel");
            resourceRelRow.set("OSD_BOOT_RESOURCE_ID", resRow.get("OSD_BOOT_RESOURCE_ID"));
            resourceRelRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
            
            resDO.addRow(resRow);
            resDO.addRow(resourceRelRow);
            SyMUtil.getPersistence().add(resDO);
            osdLogger.log(Level.INFO, "New Boot Resource : "+macAddress+" added to OSDBootResource table");
            return (Long) resRow.get("OSD_BOOT_RESOURCE_ID");
        } 
        // On the update path resRow is read only so its id can be returned.
        Row resRow = resDO.getFirstRow("OSDBootResource");
        
        if(remoteOfficeID != -1) {
            Row resourceRelRow = resDO.getFirstRow("OSDBootResourceBranchOfficeRel");
            resourceRelRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
            resDO.updateRow(resourceRelRow);
        }
        
        SyMUtil.getPersistence().update(resDO);
        
        osdLogger.log(Level.INFO, "Boot Resource : "+macAddress+" updated");
        return (Long) resRow.get("OSD_BOOT_RESOURCE_ID");
    }

    /**
     * A null id adds no criteria, so the query returns every resource that has a branch-office
     * row.
     */
    public DataObject getOSDResourceDO(Long resourceID) throws Exception {
        try {
            Criteria resourceCriteria = null;
            if (resourceID != null) {
                resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            }

            return getOSDResourceDO(resourceCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting resource DO for resource ID : " + resourceID + " : ", e);
            throw e;
        }
    }

    /**
     * Returns -1 when no resource matches; with several matches the first row's id is returned.
     * Null name and domain leave only the customer filter, so the first resource of that customer
     * comes back.
     */
    public Long getOSDResourceID(String resourceName, String domainName, Long customerID) throws Exception {
        try {
            DataObject osdResourceDO = getOSDResourceDO(resourceName, domainName, customerID);
            if (osdResourceDO != null && !osdResourceDO.isEmpty()) {
                return Long.parseLong(osdResourceDO.getFirstRow("OSDResource").get("OSD_RESOURCE_ID").toString());
            }
            return -1L;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting resource ID for resource name : " + resourceName + " domain name : " + domainName + " : ", e);
            throw e;
        }
    }

    /**
     * Builds an AND of the non-null filters among name, domain and customer and passes it to the
     * criteria overload. Each null argument drops its filter, so all three null means no criteria
     * and every resource with a branch-office row is returned.
     */
    public DataObject getOSDResourceDO(String resourceName, String domainName, Long customerID) throws Exception {
        try {
            Criteria resourceNameCriteria = null;
            Criteria domainNameCriteria = null;
            
            if (resourceName != null) {
                resourceNameCriteria = new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), resourceName, QueryConstants.EQUAL, false);
            }
            if (domainName != null) {
                domainNameCriteria = new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
            }

            // With only the name set, resourceNameCriteria already holds it and needs no change;
            // the else-if covers the domain-only case.
            if (resourceNameCriteria != null && domainNameCriteria != null) {
                resourceNameCriteria = resourceNameCriteria.and(domainNameCriteria);
            } else if (domainNameCriteria != null) {
                resourceNameCriteria = domainNameCriteria;
            }
            if (customerID != null) {
                Criteria customerIDCriteria = new Criteria(Column.getColumn("OSDResource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                if (resourceNameCriteria != null) {
                    resourceNameCriteria = customerIDCriteria.and(resourceNameCriteria);
                } else {
                    resourceNameCriteria = customerIDCriteria;
                }
            }
            return getOSDResourceDO(resourceNameCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting resource DO for resource name : " + resourceName + " domain name : " + domainName + " : ", e);
            throw e;
        }
    }

    /**
     * Every resource lookup above ends here. The inner join to OSDResourceBranchOfficeRel drops
     * resources without a branch-office row, while the left join to ResourceCredentialMapping
     * keeps resources that have no credential. Selecting * brings rows of all three tables into
     * the DataObject, which is why callers can read the relation and mapping rows from it.
     */
    public DataObject getOSDResourceDO(Criteria resourceCriteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDResource"));
            query.addJoin(new Join("OSDResource", "OSDResourceBranchOfficeRel", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("OSDResource", "ResourceCredentialMapping", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            if (resourceCriteria != null) {
                query.setCriteria(resourceCriteria);
            }
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting resource DO  : ", ex);
            throw ex;
        }
    }
    
    /**
     * machineId and timestamp are always part of the filter; customerID is added only when not
     * null.
     */
    public DataObject getOSDBootResourceDO(Long machineId, Long timestamp, Long customerID) throws Exception {
        try {
            Criteria bootResourceCriteria = new Criteria(Column.getColumn("OSDBootResource", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
            bootResourceCriteria = bootResourceCriteria.and(new Criteria(Column.getColumn("OSDBootResource", "TIMESTAMP"), timestamp, QueryConstants.EQUAL));
            if(customerID != null) {
            	bootResourceCriteria = bootResourceCriteria.and(new Criteria(Column.getColumn("OSDBootResource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }

            return getOSDBootResourceDO(bootResourceCriteria);
            
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting boot resource DO for machineId : " + machineId + " timestamp : " + timestamp + " : ", e);
            throw e;
        }
    }
    
    /**
     * The three inner joins return a boot resource only if it has a branch-office row, a
     * DeployedMachines row and that machine's DeployedMACAddresses row.
     */
    public DataObject getOSDBootResourceDO(Criteria bootResourceCriteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDBootResource"));
            query.addJoin(new Join("OSDBootResource", "OSDBootResourceBranchOfficeRel", new String[]{"OSD_BOOT_RESOURCE_ID"}, new String[]{"OSD_BOOT_RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("OSDBootResource", "DeployedMachines", new String[]{"MACHINE_ID"}, new String[]{"MACHINE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            if (bootResourceCriteria != null) {
                query.setCriteria(bootResourceCriteria);
            }
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting boot resource DO  : ", ex);
            throw ex;
        }
    }
    
    /**
     * Returns a five-element array in the order username, password, encryption type, domain
     * NETBIOS name and IS_AD_DOMAIN, each as a string. The inner joins require the credential to
     * be linked to a managed domain and that domain's Resource row; otherwise the DataObject is
     * empty and all five elements stay null. A null value in any of the read columns throws
     * NullPointerException, which is not caught here.
     */
    public String[] getCredentialDetails(Long credentialID) throws Exception {
        try {
            String[] credentialDetails = new String[5];
            SelectQuery query = new SelectQueryImpl(Table.getTable("Credential"));
            query.addJoin(new Join("Credential", "ManagedDomainCredentialRel", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ManagedDomainCredentialRel", "ManagedDomain", new String[]{"DOMAINRESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            Criteria credentialCriteria = new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            query.setCriteria(credentialCriteria);
            DataObject credentialDO = SyMUtil.getPersistence().get(query);
            if (!credentialDO.isEmpty()) {
                Row credentialRow = credentialDO.getFirstRow("Credential");
                Row domainRow = credentialDO.getFirstRow("ManagedDomain");
                Row resourceRow = credentialDO.getFirstRow("Resource");
                credentialDetails[0] = credentialRow.get("CRD_USERNAME").toString();
                credentialDetails[1] = credentialRow.get("CRD_PASSWORD").toString();
                credentialDetails[2] = credentialRow.get("CRD_ENC_TYPE").toString();
                credentialDetails[3] = resourceRow.get("DOMAIN_NETBIOS_NAME").toString();
                credentialDetails[4] = domainRow.get("IS_AD_DOMAIN").toString();
            }
            return credentialDetails;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Credential details for ID : " + credentialID, e);
            throw e;
        }
    }

    /**
     * Gives "name / username", for example "Lab admin / admin", and an empty string when the id is
     * unknown.
     */
    public String getCredentialinDisplayFormat(Long credentialID) throws Exception {
        try {
            String credentialDetails = "";
            SelectQuery query = new SelectQueryImpl(Table.getTable("Credential"));
            Criteria credentialCriteria = new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            query.setCriteria(credentialCriteria);
            query.addSelectColumn(new Column(null, "*"));
            DataObject credentialDO = SyMUtil.getPersistence().get(query);

            if (!credentialDO.isEmpty()) {
                Row credentialRow = credentialDO.getFirstRow("Credential");
                credentialDetails = credentialRow.get("CREDENTIAL_NAME").toString() + " / " + credentialRow.get("CRD_USERNAME").toString();
            }
            return credentialDetails;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Credential details for ID : " + credentialID, e);
            throw e;
        }
    }

    /**
     * The filter is on ResourceCredentialMapping.OSD_RESOURCE_ID, not on OSDResource, so a
     * resource without a mapping row yields an empty DataObject despite the left join.
     */
    public DataObject getOSDResourceCredentialDO(Long resourceID) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDResource"));
            query.addJoin(new Join("OSDResource", "ResourceCredentialMapping", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("ResourceCredentialMapping", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting resource DO  : ", ex);
            throw ex;
        }
    }

    /**
     * Inserts a mapping row when none exists for the resource, and otherwise points the first
     * existing mapping row at the new credential. Because getOSDResourceCredentialDO returns
     * nothing when no mapping exists, the insert branch adds the row to an empty DataObject. Data
     * access failures are logged and rethrown.
     */
    public void updateResourceToCredentialMapping(Long resourceID, Long credentialID) throws Exception {
        try {
            DataObject resourceToCredentialDO = OSDUtil.getInstance().getOSDResourceCredentialDO(resourceID);
            Row resourceToCredentialRow;
            if (resourceToCredentialDO.isEmpty() || (resourceToCredentialDO.getRow("ResourceCredentialMapping") == null)) {
                resourceToCredentialRow = new Row("ResourceCredentialMapping");
                resourceToCredentialRow.set("OSD_RESOURCE_ID", resourceID);
                resourceToCredentialRow.set("CREDENTIAL_ID", credentialID);
                resourceToCredentialDO.addRow(resourceToCredentialRow);
                SyMUtil.getPersistence().add(resourceToCredentialDO);
            } else {
                resourceToCredentialRow = resourceToCredentialDO.getRow("ResourceCredentialMapping");
                resourceToCredentialRow.set("CREDENTIAL_ID", credentialID);
                resourceToCredentialDO.updateRow(resourceToCredentialRow);
                SyMUtil.getPersistence().update(resourceToCredentialDO);
            }
            osdLogger.log(Level.INFO, "Resource : "+resourceID+" mapped to Credential : "+credentialID);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while mapping Resource {0} to Credential {1} : {2}", new Object[] {resourceID, credentialID, e});
            throw e;
        }
    }

    /**
     * Writes AGENT_INSTALLATION_STATUS 1 when installAgent is true and -1 when false, with the
     * agent's remarks in both cases, on the OSDResource row with resID. It is a direct update
     * query, so no row is read first and an unknown id changes nothing. Only DataAccessException
     * is caught, and it is logged without being thrown.
     */
    public void updateAgentInstallUninstallSuccess(boolean installAgent, Long resID, String installationRemarksFromAgent) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("OSDResource");
            if (installAgent) {
                updateQuery.setUpdateColumn("AGENT_INSTALLATION_STATUS", 1);
                updateQuery.setUpdateColumn("REMARKS", installationRemarksFromAgent);
            } else {
                updateQuery.setUpdateColumn("AGENT_INSTALLATION_STATUS", -1);
                updateQuery.setUpdateColumn("REMARKS", installationRemarksFromAgent);
            }
            Criteria resCri = new Criteria(new Column("OSDResource", "OSD_RESOURCE_ID"), resID, QueryConstants.EQUAL);
            updateQuery.setCriteria(resCri);            
            SyMUtil.getPersistence().update(updateQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while updating resource status  : ", e);
        }
    }
    
    
    /**
     * Classifies text by trying to parse it: 2 for a JSON array, 1 for a JSON object, 0 for
     * anything else. The array parse runs first, so "[{}]" gives 2, "{}" gives 1 and "abc" gives
     * 0.
     */
    public int getJSONType(String jsonString) {
    	try{
    		new JSONArray(jsonString);
    		return 2;
    	}catch(JSONException ex){
            try{
            	new JSONObject(jsonString);
            	return 1;
            }catch(JSONException ex1){
            	return 0;
            	
            }
    	}
    }
    
    /**
     * This will return whether the web server ports are blocked in firewall or not
     * @return firewallBlockStatus -Allow us to identify available firewall blocking scenario
     * @throws Exception 
     */
    public int getWebSocketFirewallSettings() throws Exception{
    	// Returns -3 when both the WS and WSS ports are blocked, -2 when only the WS port is, -1
    	// when only the WSS port is and 0 when neither is; isWebSocketPortBlocked treats any
    	// negative value as blocked. Ports come from ws.port and wss.port in the web-server
    	// settings, falling back to the HTTP and SSL ports, and Integer.valueOf throws
    	// NumberFormatException on a non-numeric setting, which is logged and rethrown.
    	int firewallBlockStatus = 0;
		try {
			Properties webSettingsProps = OSDApiFactoryProvider.getOSDAPI().getWebServerSettings();
        	boolean httpPortBlocked;
        	int httpPort = Integer.valueOf(webSettingsProps.getProperty("ws.port", String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getHttpServerPort())));
        	
        	httpPortBlocked = isFirewallBlocked(httpPort);
        	
        	boolean httpsPortBlocked;
        	int httpsPort = Integer.valueOf(webSettingsProps.getProperty("wss.port", String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getSSLPort())));
        	
        	httpsPortBlocked= isFirewallBlocked(httpsPort);
        	
        	osdLogger.log(Level.INFO,"Http Port Blocked : {0} and Https port Blocked : {1}", new Object[]{httpPortBlocked,httpsPortBlocked});
        	if(httpPortBlocked && httpsPortBlocked){
        		firewallBlockStatus = -3;
        	}else if(httpPortBlocked && !httpsPortBlocked){
        		firewallBlockStatus = -2;
        	}else if(!httpPortBlocked && httpsPortBlocked){
        		firewallBlockStatus = -1;
        	}else if(httpPortBlocked || httpsPortBlocked){
        		firewallBlockStatus = 1;
        	}else{
        		firewallBlockStatus = 0;
        	}
        	
        } catch (Exception ex) {
        	osdLogger.log(Level.WARNING, "Exception in getWebSocketFirewallSettings : ", ex);
            throw ex;
        }
        return firewallBlockStatus;
	}

    /**
     * This will check whether the server port is blocked in firewall or not.
     * @throws Exception
     */
	public boolean isFirewallBlocked(int portNo) throws Exception{
		// The platform check's result is returned as it is; a SyMException is logged and rethrown,
		// while other exceptions pass through unlogged.
		try {
			return WinAccessProvider.getInstance().isFirewallEnabledInDCServer(portNo);
    	} catch (SyMException ex) {
        	osdLogger.log(Level.WARNING, "Exception in isFirewallBlocked : ", ex);
            throw ex;
        }
	}
	
	/**
	 * Open Firewall for the Http and Https web socket ports; the Https port is tried only if the Http port opened
	 * @throws Exception
	 */
	public boolean openWebSocketPort() throws Exception{
		
        // Ports are resolved the same way as in getWebSocketFirewallSettings, so opening and
        // checking act on the same pair; a port that fails to open shows as false, while
        // exceptions are logged and rethrown.
        try {
        	
        	Properties webSettingsProps = OSDApiFactoryProvider.getOSDAPI().getWebServerSettings();
        	int httpPort = Integer.valueOf(webSettingsProps.getProperty("ws.port", String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getHttpServerPort())));
        	int httpsPort = Integer.valueOf(webSettingsProps.getProperty("wss.port", String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getSSLPort())));
        	boolean httpStatus = openFirewallPort(httpPort);
        	boolean httpsStatus = httpStatus && openFirewallPort(httpsPort);
        	
        	return httpStatus && httpsStatus;
        	
		} catch (Exception ex) {
        	osdLogger.log(Level.WARNING, "Exception in openWebSocketPort : ", ex);
            throw ex;
        }
    }


    /**
     * Opens the given port in the Windows firewall.
     */
    public boolean openFirewallPort(int portNo) throws Exception {
        // Only SyMException is logged before it is rethrown; other exceptions pass through
        // unlogged.
        try {
            return WinAccessProvider.getInstance().openFirewallPort(portNo);
        } catch (SyMException e) {
            osdLogger.log(Level.WARNING, "Exception in openFirewallPort : ", e);
            throw e;
        }
    }

    /**
     * This method is to add the Parameter values in the OSDParams table.
     *
     * @param paramName
     * @param paramValue
     */
    public void setOSDParams(String paramName, String paramValue) {
        // Always inserts and never looks for an existing row, so it is meant for names not yet
        // stored; any failure of the insert is caught and logged at INFO, and the caller is not
        // told. updateOSDParameter is the method that updates or inserts.
        try {
            Row row = new Row("OSDParams");
            row.set("PARAM_NAME", paramName);
            row.set("PARAM_VALUE", paramValue);

            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
            osdLogger.log(Level.INFO, "Param Set : " + paramName + " : " + paramValue);
        } catch (Exception e) {
            osdLogger.log(Level.INFO, "exception in setting osd parama value", e);
        }
    }

    /**
     * Inserts a row with the name, value and customer id; like setOSDParams it does not check for
     * an existing row and only logs a failure.
     */
    public void setOSDCustomerParams(String paramName, String paramValue, Long customerID) {
        try {
            Row row = new Row("OSDCustomerParams");
            row.set("PARAM_NAME", paramName);
            row.set("PARAM_VALUE", paramValue);
            row.set("CUSTOMER_ID", customerID);

            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
            osdLogger.log(Level.INFO, "Param Set : {0} : {1}", new Object[]{paramName, paramValue});
        } catch (Exception e) {
            osdLogger.log(Level.INFO, "exception in setting osd parama value", e);
        }
    }

    /**
     * This method will update the OSDParams Table with the given details.
     *
     * @param paramName
     * @param paramValue
     */
    public void updateOSDParameter(String paramName, String paramValue) {
        // Looks the name up and inserts through setOSDParams when absent, otherwise overwrites
        // PARAM_VALUE on the first matching row. Failures are logged at SEVERE and not thrown, so
        // callers such as getPostDeploymentTimeout cannot tell whether the value was stored.
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL, false);
            DataObject osdParamDO = SyMUtil.getPersistence().get("OSDParams", criteria);
            if (osdParamDO.isEmpty()) {
                setOSDParams(paramName, paramValue);
            } else {
                Row invParamRow = osdParamDO.getRow("OSDParams");
                invParamRow.set("PARAM_VALUE", paramValue);
                osdParamDO.updateRow(invParamRow);
                SyMUtil.getPersistence().update(osdParamDO);
                osdLogger.log(Level.INFO, "Parameter updated : " + paramName + " : " + paramValue);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception while updating Parameter : " + paramName + " from DB.", ex);
        }
    }

    /**
     * The same update-or-insert for OSDCustomerParams. The lookup filters on PARAM_NAME alone, so
     * customerID takes part only when a new row is inserted; when rows exist, the first row with
     * that name is the one updated.
     */
    public void updateOSDCustomerParameter(String paramName, String paramValue, Long customerID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDCustomerParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL, false);
            DataObject osdCustomerParamsDO = SyMUtil.getPersistence().get("OSDCustomerParams", criteria);
            if (osdCustomerParamsDO.isEmpty()) {
                setOSDCustomerParams(paramName, paramValue, customerID);
            } else {
                Row invParamRow = osdCustomerParamsDO.getRow("OSDCustomerParams");
                invParamRow.set("PARAM_VALUE", paramValue);
                osdCustomerParamsDO.updateRow(invParamRow);
                SyMUtil.getPersistence().update(osdCustomerParamsDO);
                osdLogger.log(Level.INFO, "Param updated : {0} : {1}", new Object[]{paramName, paramValue});
            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception while updating Parameter : " + paramName + " from DB.", ex);
        }
    }

    /**
     * This method will return the param value for the corresponding param name from
     * the DB.
     *
     * @param paramKey
     */
    public String getOSDParameter(String paramKey) {

        // Returns the first matching row's value as a string and null when no row exists; any
        // failure is also logged and turned into null, so a null result does not tell a missing
        // row from a read error. A null PARAM_VALUE fails on toString and therefore also gives
        // null.
        try {
            Column col = Column.getColumn("OSDParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL, false);
            DataObject dataObject = SyMUtil.getPersistence().get("OSDParams", criteria);
            if (dataObject.isEmpty()) {
                return null;
            }
            String paramValue = dataObject.getRow("OSDParams").get("PARAM_VALUE").toString();
            return paramValue;
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception while retrieving Parameter : " + paramKey + " from DB.", ex);
            return null;
        }
    }

    /**
     * The same lookup against OSDCustomerParams; the query sets no customer filter of its own, so
     * the first row with the name is read.
     */
    public String getOSDCustomerParameter(String paramKey) {

        try {
            Column col = Column.getColumn("OSDCustomerParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL, false);
            DataObject dataObject = SyMUtil.getPersistence().get("OSDCustomerParams", criteria);
            if (dataObject.isEmpty()) {
                return null;
            }
            String paramValue = dataObject.getRow("OSDCustomerParams").get("PARAM_VALUE").toString();

            return paramValue;
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception while retrieving Parameter : " + paramKey + " from DB", ex);
            return null;
        }
    }

    /**
     * This method will delete the paramkey
     *
     * @param paramKey
     */
    public void deleteOSDParameter(String paramKey) {
        // Deletes the OSDParams rows whose PARAM_NAME matches without reading them first; an
        // unknown name deletes nothing. Failures are logged, not thrown.
        try {
            Column col = Column.getColumn("OSDParams", "PARAM_NAME");
            Criteria crit = new Criteria(col, paramKey, QueryConstants.EQUAL, false);
            SyMUtil.getPersistence().delete(crit);
        } catch (NullPointerException ex) {
            osdLogger.log(Level.SEVERE, "NullPointerException while retrieving Parameter : " + paramKey + " from DB.", ex);
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception while retrieving Parameter : " + paramKey + " from DB.", ex);
        }
    }

    /**
     * This method is to get the DO for the Error Code
     */
    public DataObject getErrorCodeDO(int errorCode, String module) throws Exception {
        // An error code can be stored under more than one module. The module filter applies only
        // when the code matches more than one row, a module is given, and one of those rows has
        // that module; the DataObject is then fetched again with both conditions. Otherwise all
        // rows for the code are returned, and callers reading the first row may get any module's
        // row.
        try {
            Criteria errorCriteria = new Criteria(Column.getColumn("OSDErrorCode", "ERROR_CODE"), Integer.valueOf(errorCode), QueryConstants.EQUAL);
            DataObject errorDO = SyMUtil.getPersistence().get("OSDErrorCode", errorCriteria);
            if ((errorDO.size("OSDErrorCode") > 1) && (module != null && !module.isEmpty())) {
                Criteria errorModuleCriteria = new Criteria(Column.getColumn("OSDErrorCode", "MODULE"), module, QueryConstants.EQUAL);
                if (errorDO.getRow("OSDErrorCode", errorModuleCriteria) != null) {
                    errorDO = SyMUtil.getPersistence().get("OSDErrorCode", errorCriteria.and(errorModuleCriteria));
                }
            }
            return errorDO;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getErrorCodeDO : ", e);
            throw e;
        }
    }

    /**
     * Adds the product tracking code to KB_URL of the first matching error row. The stored value
     * "--" is returned unchanged, and an error code without rows gives an empty string.
     */
    public String getReadKBURLForErrorCode(int errorCode, String module) throws Exception {
        DataObject errorDO = getErrorCodeDO(errorCode, module);
        String kbURL = "";
        if (!errorDO.isEmpty()) {
            Row errorCodeRow = errorDO.getFirstRow("OSDErrorCode");
            kbURL = (String) errorCodeRow.get("KB_URL");
            if (!kbURL.equals("--")) {
                // A URL with text after its '?' becomes the part up to and including '?', the
                // tracking code, '&' and the rest, so base?id=5 turns into base?<code>&id=5; a URL
                // ending in '?' just gets the code appended.
                if (kbURL.indexOf('?') != (kbURL.length() - 1)) {
                    kbURL = kbURL.substring(0, kbURL.indexOf('?') + 1) + ProductUrlLoader.getInstance().getValue("trackingcode") + "&" + kbURL.substring(kbURL.indexOf('?') + 1);
                } else {
                    kbURL += ProductUrlLoader.getInstance().getValue("trackingcode");
                }
            }
        }
        return kbURL;
    }

    /**
     * Tries to bind a TCP and a UDP socket on the given port.
     * Returns true if both could be bound, false on an IO error.
     */
    public boolean isPortInUse(int portNo) throws Exception {
        // Both sockets are closed in the finally block before the result reaches the caller, so
        // true means the port could be bound by both protocols at that moment, not that anything
        // keeps it. isTftpPortInUse passes this value on unchanged.
        ServerSocket serverSocket = null;
        DatagramSocket datagramSocket = null;
        try {
            serverSocket = new ServerSocket(portNo);
            serverSocket.setReuseAddress(true);
            datagramSocket = new DatagramSocket(portNo);
            datagramSocket.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            osdLogger.log(Level.INFO, "IO Exception in port in use check");
            return false;
        } finally {
            if (datagramSocket != null) {
                datagramSocket.close();
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
        }
    }

    /**
     * Runs osd-tftp.bat with option appended directly, so option must carry its own leading space:
     * " start" gives cmd /c osd-tftp.bat start. The call waits for the batch file to exit; a
     * non-zero exit code gives FALSE, while a zero exit or a command that could not be started
     * (null process) gives TRUE.
     */
    public Boolean tftpBatCmd(String option) {
        String runCmd = "cmd /c osd-tftp.bat";
        runCmd = runCmd.concat(option);
        Process process = executeRuntimeCmd(runCmd);
        if (process != null && process.exitValue() != 0) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Starts cmd with Runtime.exec, which splits the string on whitespace, and blocks until the
     * process ends. The finished Process is returned so callers can read its exit value and output
     * afterwards, as checkWindowsServiceState and killWindowsProcess do; an IOException or an
     * interruption gives null.
     */
    public Process executeRuntimeCmd(String cmd) {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
            return process;
        } catch (IOException e) {
            osdLogger.log(Level.SEVERE, "Exception in running command :" + cmd + " :", e);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs sc query on the service and scans its output line by line for a STATE line containing
     * both 4 and RUNNING, returning true at the first such line. Any other output, a process that
     * could not be started or a read error gives false.
     */
    public boolean checkWindowsServiceState(String windowsServiceName) {
        try {
            Process process = getInstance().executeRuntimeCmd("sc query \"" + windowsServiceName + "\"");
            if (process != null) {
                BufferedReader commandInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String cmdDisplay = null;
                while ((cmdDisplay = commandInput.readLine()) != null) {
                    if ((cmdDisplay.trim().startsWith("STATE")) && (cmdDisplay.contains("4")) && (cmdDisplay.contains("RUNNING"))) {
                        osdLogger.log(Level.INFO, "Service already running: {0}", windowsServiceName);
                        return true;
                    } else {
                        osdLogger.log(Level.INFO, "Service is not running: {0}", windowsServiceName);
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (IOException e) {
            osdLogger.log(Level.INFO, "Exception in checking windows Service State :", e);
            return false;
        }
    }

    /**
     * The single-table readers getMACAddrToIPAddr, getDeployedDiskDriveSerialNumberDO,
     * getDeployedMacAddressDO and getDeployedServiceTagDO pass the caller's criteria straight to
     * Persistence.get and log then rethrow failures; getDeployedMachinesDO is the joined form.
     */
    public DataObject getMACAddrToIPAddr(Criteria criteria) throws Exception {
        try {
            return SyMUtil.getPersistence().get("MACAddressToIPAddress", criteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting MACADDRESSTOIPADDRESS DO  : ", ex);
            throw ex;
        }
    }

    public DataObject getDeployedDiskDriveSerialNumberDO(Criteria criteria) throws Exception {
        try {
            return SyMUtil.getPersistence().get("DiskDriveSerialNumber", criteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DISKDRIVESERIALNUMBER DO : ", ex);
            throw ex;
        }
    }

    public DataObject getDeployedMacAddressDO(Criteria criteria) throws Exception {
        try {
            return SyMUtil.getPersistence().get("DeployedMACAddresses", criteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DEPLOYEDMACADDRESS DO  : ", ex);
            throw ex;
        }
    }

    /**
     * Central query for machine lookups: DeployedMachines left-joined to its MAC, service-tag and
     * disk-serial rows, so a machine missing any of them still appears. Callers may filter on
     * columns of any joined table, and the FromMachineId getters below read the joined values out
     * of the same DataObject.
     */
    public DataObject getDeployedMachinesDO(Criteria criteria) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeployedMachines"));
            selectQuery.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("DeployedMachines", "ServiceTag", new String[]{"SERIVCE_TAG_ID"}, new String[]{"SERIVCE_TAG_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("DeployedMachines", "DiskDriveSerialNumber", new String[]{"DISK_DRIVE_SERIAL_NUMBER_ID"}, new String[]{"DISK_DRIVE_SERIAL_NUMBER_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.setCriteria(criteria);
            return SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DEPLOYEDMACHINES DO  : ", ex);
            throw ex;
        }
    }

    public DataObject getDeployedServiceTagDO(Criteria criteria) throws Exception {
        try {
            return SyMUtil.getPersistence().get("ServiceTag", criteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DEPLOYEDSERVICETAG DO  : ", ex);
            throw ex;
        }
    }

    /**
     * Finds machines with this MAC whose LIVE_STATUS is the deployed status; an empty DataObject
     * means the MAC is unknown or its machine is in another status.
     */
    public DataObject checkMACAddressDeployed(String macAddress) throws Exception {
        try {
            Criteria macAddrCrit = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, QueryConstants.EQUAL, false);

            Criteria statusCriteria = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);

            macAddrCrit = macAddrCrit.and(statusCriteria);

            return getDeployedMachinesDO(macAddrCrit);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DEPLOYEDMACADDRESSES DO  : ", ex);
            throw ex;
        }
    }

    /**
     * The same deployed check keyed by MAC_ADDRESS_ID instead of the address text.
     */
    public DataObject checkMACAddressDeployed(Long macAddressId) throws Exception {
        try {
            Criteria macAddrCrit = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);

            Criteria statusCriteria = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);

            macAddrCrit = macAddrCrit.and(statusCriteria);

            return getDeployedMachinesDO(macAddrCrit);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DEPLOYEDMACADDRESSES DO  : ", ex);
            throw ex;
        }
    }

    /**
     * Returns the machine's rows only when its LIVE_STATUS is the deployed status.
     */
    public DataObject checkMachineDeployed(Long machineId) throws Exception {
        try {
            Criteria machineCrit = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
            machineCrit = machineCrit.and(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);
            return getDeployedMachinesDO(machineCrit);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while checking machine deployed  : ", ex);
            throw ex;
        }
    }

    /**
     * Resolves the id through getMachineId, which gives -1 when nothing matches or the MAC is
     * malformed; the deployed check is then run with that -1.
     */
    public DataObject checkMachineDeployed(String macAddress, String serviceTag, String diskDriveSerialNumber) throws Exception {
        try {
            Long machineId = getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
            return checkMachineDeployed(machineId);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DEPLOYEDMACADDRESSES DO  : ", ex);
            throw ex;
        }
    }

    /**
     * These reverse lookups return the single value as a string and turn every exception into a
     * logged null; a missing row also ends as null, through either an empty value or the failing
     * toString.
     */
    public String getMACAddressFromId(Long macAddressId) {
        try {
            return getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL)).getFirstValue("DeployedMACAddresses", "MAC_ADDRESS").toString();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in getMACAddressFromId : ", ex);
        }
        return null;
    }

    public String getServiceTagFromId(Long serviceTagId) {
        try {
            return getDeployedServiceTagDO(new Criteria(Column.getColumn("ServiceTag", "SERIVCE_TAG_ID"), serviceTagId, QueryConstants.EQUAL)).getFirstValue("ServiceTag", "SERVICE_TAG").toString();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in getServiceTagFromId : ", ex);
        }
        return null;
    }

    public String getDiskDriveSerialNumberFromId(Long diskDriveSerialNumberId) {
        try {
            return getDeployedDiskDriveSerialNumberDO(new Criteria(Column.getColumn("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER_ID"), diskDriveSerialNumberId, QueryConstants.EQUAL)).getFirstValue("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER").toString();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in getDiskDriveSerialNumberFromId : ", ex);
        }
        return null;
    }

    /**
     * Reads the MAC from the DeployedMACAddresses row joined in by getDeployedMachinesDO; a
     * machine without a MAC row gives null.
     */
    public String getMACAddressFromMachineId(Long machineId) {
        try {
            return getDeployedMachinesDO(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineId, QueryConstants.EQUAL)).getFirstValue("DeployedMACAddresses", "MAC_ADDRESS").toString();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception getMACAddressFromMachineId : ", ex);
        }
        return null;
    }

    public String getServiceTagFromMachineId(Long machineId) {
        try {
            return getDeployedMachinesDO(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineId, QueryConstants.EQUAL)).getFirstValue("ServiceTag", "SERVICE_TAG").toString();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception getServiceTagFromMachineId : ", ex);
        }
        return null;
    }

    public String getDiskDriveSerialNumberFromMachineId(Long machineId) {
        try {
            return getDeployedMachinesDO(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineId, QueryConstants.EQUAL)).getFirstValue("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER").toString();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception getdiskDriveSerialNumberFromMachineId : ", ex);
        }
        return null;
    }

    /**
     * Parses the id of the first MAC row matching the address; no matching row or a parse failure
     * gives null.
     */
    public Long getMACAddressID(String macAddress) {
        try {
            return Long.parseLong(getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, QueryConstants.EQUAL, false)).getFirstValue("DeployedMACAddresses", "MAC_ADDRESS_ID").toString());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception getMACAddressID : ", ex);
        }
        return null;
    }

    public Long getServiceTagId(String serviceTag) {
        try {
            return Long.parseLong(getDeployedServiceTagDO(new Criteria(Column.getColumn("ServiceTag", "SERVICE_TAG"), serviceTag, QueryConstants.EQUAL, false)).getFirstValue("ServiceTag", "SERIVCE_TAG_ID").toString());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception getServiceTagId : ", ex);
        }
        return null;
    }

    public Long getDiskDriveSerialNumberID(String diskDriveSerialNumber) {
        try {
            return Long.parseLong(getDeployedDiskDriveSerialNumberDO(new Criteria(Column.getColumn("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER"), diskDriveSerialNumber, QueryConstants.EQUAL, false)).getFirstValue("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER_ID").toString());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception DiskDriveSerialNumberID : ", ex);
        }
        return null;
    }

    /**
     * Resolves a machine id through its MAC address: the MAC must pass isValidMacAddress, its id
     * is read from DeployedMACAddresses, and the first DeployedMachines row with that id gives the
     * result. A malformed, null or empty MAC makes isValidMacAddress throw, which is caught, so -1
     * is returned; -1 is also the result when no machine row matches.
     */
    public Long getMachineId(String macAddress, String serviceTag, String diskDriveSerialNumber) throws Exception {
        Long machineId = -1L;
        try {
            boolean isMacValid = getInstance().isValidMacAddress(macAddress);
            isValidServiceTag(serviceTag);
            isValidDiskDriveSerialNumber(diskDriveSerialNumber);
            Long macAddressId = null;
            if (isMacValid) {
                Criteria macAddrCriteria = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, QueryConstants.EQUAL, false);
                DataObject macAddressDataObject = getInstance().getDeployedMacAddressDO(macAddrCriteria);
                if (!macAddressDataObject.isEmpty()) {
                    macAddressId = getMACAddressID(macAddress);
                }
            }
            // When the MAC is valid but not stored, macAddressId stays null and the query runs
            // with a null id value.
            Criteria machineCrit = new Criteria(Column.getColumn("DeployedMachines", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
            DataObject machineDataObject = getDeployedMachinesDO(machineCrit);
            if (!machineDataObject.isEmpty()) {
                Row machineRow = machineDataObject.getFirstRow("DeployedMachines");
                machineId = Long.parseLong(machineRow.get("MACHINE_ID").toString());
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception getMachineID : ", ex);
        }
        return machineId;
    }

	/**
	 * Accepts six two-digit hex groups separated by ':' or '-', in either letter case; each
	 * separator is matched on its own, so "00:1a-2B:3c-4D:5e" passes too. It never returns false:
	 * a non-matching string throws APIException OSDCOMMON0006, and null or empty throws
	 * OSDCOMMON0007.
	 */
	public boolean isValidMacAddress(String macAddress) throws APIException {
		if(macAddress!=null && !macAddress.isEmpty()) {
			if (!macAddress.matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$")) {
				throw new APIException("OSDCOMMON0006");
			}
		}else{
			throw new APIException("OSDCOMMON0007");
		}
		return true;
	}

	/**
	 * Any non-null string, including an empty one, counts as valid.
	 */
	public boolean isValidServiceTag(String serviceTag) {

		if(serviceTag!=null)
			return true;
		return false;
	}
	
	/**
	 * Unlike the service-tag check, an empty string is rejected here as well as null.
	 */
	public boolean isValidDiskDriveSerialNumber(String diskDriveSerialNumber) {

		if(diskDriveSerialNumber!=null &&!diskDriveSerialNumber.equals(""))
			return true;
		return false;
	}

    /**
     * Accepted pairs are wait type 1 with group 0, 1 or 2; type 2 with group 0; type 3 with group
     * 2; and type 4 with group 1, 2 or 3, so (4, 0) is false. A null argument fails on unboxing,
     * is caught and gives false.
     */
    public Boolean isValidateWaitType(Integer waitType, Integer groupId) // for wait task type and action of task group task validate.
    {
        Boolean isValidWaitType = false;
        try {
            if ((waitType == 1 && (groupId >= 0 && groupId <= 2)) || (waitType == 2 && groupId == 0) || ((waitType == 3 && groupId == 2)) || (waitType == 4 && (groupId >= 1 && groupId <= 3))) {
                isValidWaitType = true;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in isValidateWaitType : ", ex);
        }
        return isValidWaitType;
    }

    /**
     * Appends one JSON object per ShareRepository row whose id is in driverRepositoryIDs to the
     * array the caller passes in; nothing is returned. Each object joins the repository id and
     * storage location with the share user and domain from OSDShareRepository and values from
     * getCredentialDetails. STORAGE_TYPE and MEDIA_DRIVERS_TYPE are always 1. Any failure is
     * logged and rethrown, possibly after some objects were already appended to the caller's
     * array.
     */
    public void getDriverRepositoryDetails(String[] driverRepositoryIDs, JSONArray driverRepositoryDetailsJSON) throws Exception
    {
        try {
            SelectQuery driverRepositoryQuery = new SelectQueryImpl(Table.getTable("ShareRepository"));
            driverRepositoryQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
            driverRepositoryQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_CREDENTIAL_ID"));
            driverRepositoryQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
            Criteria resultCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), driverRepositoryIDs, QueryConstants.IN);
            driverRepositoryQuery.setCriteria(resultCriteria);
            DataObject shareRepositoryDO = SyMUtil.getPersistence().get(driverRepositoryQuery);
            Iterator<Row> shareRepositoryRows = shareRepositoryDO.getRows("ShareRepository");
            while (shareRepositoryRows.hasNext()) {
                Row shareRow = shareRepositoryRows.next();
                ArrayList<String> credentialDetails = new ArrayList<>(Arrays.asList(getInstance().getCredentialDetails(Long.valueOf(shareRow.get("SHARE_CREDENTIAL_ID").toString()))));
                Hashtable<String, String> userDomainNameHash = OSDShareRepository.getInstance().getShareUserAndDomainName(Long.valueOf(shareRow.get("SHARE_CREDENTIAL_ID").toString()), shareRow.get("STORAGE_LOCATION").toString(), credentialDetails.get(0), true);
                JSONObject storageDetails = new JSONObject();
                storageDetails.put("SHARE_REPOSITORY_ID", shareRow.get("SHARE_REPOSITORY_ID"));
                storageDetails.put("SAVE_LOCATION", shareRow.get("STORAGE_LOCATION"));
                storageDetails.put("STORAGE_TYPE", 1);
                storageDetails.put("IP_ADDRESS", shareRow.get("IP_ADDRESS"));
                storageDetails.put("FQDN", shareRow.get("FQDN"));
                storageDetails.put("LAST_ACCESS", shareRow.get("LAST_ACCESS"));
                storageDetails.put("ID", shareRow.get("SHARE_CREDENTIAL_ID"));
                storageDetails.put("DOMAIN_NAME", userDomainNameHash.get("DOMAIN_NAME"));
                storageDetails.put("COMPUTER_NAME", userDomainNameHash.get("COMPUTER_NAME"));
                storageDetails.put("NAME", credentialDetails.get(0));
                storageDetails.put("DESCRIPTION", credentialDetails.get(1));
                storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails.get(2)));
                storageDetails.put("MEDIA_DRIVERS_TYPE", 1);
                driverRepositoryDetailsJSON.put(storageDetails);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in gerDriverRepositoryDetails : ", e);
            throw e;
        }
    }

    /**
     * Acts only when the install-time cache flag is explicitly false, as getServerInfoServerObject
     * sets it when DCServerInfo had no SERVER_HASH_ID; a null flag, never set, does nothing. It
     * then rewrites every customer's OSDConfig.json from the stored row and sets the flag to true.
     * If SERVER_HASH_ID is still missing, that rewrite sets the flag to false again before this
     * method sets it to true.
     */
    public void updateServerInstallTime() throws Exception {
        Boolean isServerInstallTimeUptodate = getServerInstallTimeBool();
        if (isServerInstallTimeUptodate != null && !isServerInstallTimeUptodate) {
            osdLogger.log(Level.INFO, "Updating Server Installation Time...");
            DataObject serverInfoDO = SyMUtil.getPersistence().get("OSDServerInfo", (Row) null);
            addOrUpdateServerInfoJSON(serverInfoDO);
            updateServerTimeBool(true);
        }
    }

    /**
     * The flag lives in the cache under OSD_SERVER_INSTALL_TIME_CACHE with scope argument 1; this
     * getter and updateServerTimeBool must keep the same key and scope to see each other's value.
     */
    public Boolean getServerInstallTimeBool() throws Exception{
        String cacheKey = "OSD_SERVER_INSTALL_TIME_CACHE";
        Boolean serverInstallTimeUpdated = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(cacheKey, 1);
        return serverInstallTimeUpdated;
    }

    public void updateServerTimeBool(Boolean isServerTimeUpToDate) throws Exception{
        String cacheKey = "OSD_SERVER_INSTALL_TIME_CACHE";
        ApiFactoryProvider.getCacheAccessAPI().putCache(cacheKey, isServerTimeUpToDate, 1);
    }

    /**
     * Same formatting as getTimeForTransformer: the today or yesterday label with hh:mm a,
     * otherwise the event-time format, and "--" when anything throws.
     */
    public String getDateString(Long milliseconds) throws Exception {
        String timeStr = "--";
        try {
            Long todayStart = (Long) Utils.getStartAndEndDates("today").get("startDate");
            Long yesterdayStart = (Long) Utils.getStartAndEndDates("yesterday").get("startDate");
            if (milliseconds > todayStart) {
                timeStr = I18N.getMsg("osd.common.TODAY", new Object[0]) + ", " + Utils.getTime(milliseconds, "hh:mm a");
            } else if (milliseconds > yesterdayStart) {
                timeStr = I18N.getMsg("osd.common.YESTERDAY", new Object[0]) + ", " + Utils.getTime(milliseconds, "hh:mm a");
            } else {
                timeStr = Utils.getEventTime(milliseconds);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in parsing Date ", ex);
        }
        return timeStr;
    }

    /**
     * Turns milliseconds into localized minute and second parts, among others, separated by
     * spaces, leaving out parts that are zero: 125000 ms gives 2 with the minutes label and 5 with
     * the seconds label. Exactly one minute uses the singular label, while seconds always use the
     * plural one. Zero or anything under one second gives "--"; a null duration throws inside the
     * try, is logged, and an empty string is returned.
     */
    public String getDurationString(Long duration) {
        String durationStr = "";
        try {
            long days = duration / (24 * 60 * 60 * 1000);
            long hours = (duration / (60 * 60 * 1000));
            long mins = (duration / (60 * 1000)) % 60;
            long secs = duration / 1000 % 60;
            if (days > 1) {
                durationStr = durationStr + days + " " + I18N.getMsg("osd.common.DAYS", new Object[0]) + " ";
            } else if (days == 1) {
                durationStr = durationStr + days + " " + I18N.getMsg("osd.common.DAY", new Object[0]) + " ";
            }
            if (hours > 0) {
                if (hours == 1) {
                    durationStr = hours + " " + I18N.getMsg("osd.common.HOUR", new Object[0]) + " ";
                } else {
                    durationStr = hours + " " + I18N.getMsg("osd.common.HOURS", new Object[0]) + " ";
                }

            }
            if (mins > 1) {
                durationStr = durationStr + mins + " " + I18N.getMsg("osd.common.MINUTES", new Object[0]) + " ";
            } else if (mins == 1) {
                durationStr = durationStr + mins + " " + I18N.getMsg("osd.common.MINUTE", new Object[0]) + " ";
            }
            if (secs > 0) {
                durationStr = durationStr + secs + " " + I18N.getMsg("osd.common.SECONDS", new Object[0]) + " ";
            }
            if(durationStr.isEmpty()){
                durationStr = "--";
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getDurationString : ", ex);
        }
        return durationStr;
    }

    /**
     * Returns the firewall check for the TFTP port and logs it; exceptions are logged and
     * rethrown.
     */
    public boolean isTftpPortBlocked(int portNo) throws Exception {
        try {
            boolean blockStatus = getInstance().isFirewallBlocked(portNo);
            osdLogger.log(Level.INFO, "TFTP Firewall Status : {0}", new Object[]{blockStatus});
            return blockStatus;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in checkPortBlock : ", e);
            throw e;
        }
    }

    /**
     * Passes on isPortInUse, so true here means both a TCP and a UDP socket could be bound on the
     * port.
     */
    public boolean isTftpPortInUse(int portNo) throws Exception {
        try {
            boolean useStatus = getInstance().isPortInUse(portNo);
            osdLogger.log(Level.INFO, "TFTP Use Status Status : {0}", new Object[]{useStatus});
            return useStatus;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in checkPortBlock : ", e);
            throw e;
        }
    }

    /**
     * True when either or both web-socket ports are blocked, since getWebSocketFirewallSettings
     * returns -1, -2 or -3 for those cases and 0 otherwise.
     */
    public boolean isWebSocketPortBlocked() throws Exception {
        try {
            int firewallStatus = getInstance().getWebSocketFirewallSettings();
            osdLogger.log(Level.INFO, "Firewall Status : {0}", new Object[]{firewallStatus});
            return firewallStatus < 0;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in checkPortBlock : ", e);
            throw e;
        }
    }

    /**
     * Scales a byte count to the largest binary unit it reaches, with two decimals: 1536 gives
     * 1.50 and the KB label, 3221225472 gives 3.00 and the GB label. showInSec switches to the
     * per-second labels for KB and above; counts below 1024 always use the bytes label, and
     * negative counts give "--". String.format uses the default locale, so the decimal separator
     * may be a comma. A null count or a failed message lookup leaves an empty string.
     */
    public String getSizeString(Long bytes, boolean showInSec) {
        String value = "";
        try {
            long kbsize = 1024;
            long mbsize = 1024 * kbsize;
            long gbsize = 1024 * mbsize;
            long tbsize = 1024 * gbsize;
            if (bytes <= -1) {
                value = "--";
            } else if (bytes >= kbsize) {

                if (bytes >= tbsize) {
                    value = String.format("%.2f", (float) bytes / tbsize) + " " + (showInSec ? I18N.getMsg("osd.common.TB_PER_SEC", new Object[0]) : I18N.getMsg("osd.common.TB", new Object[0]));
                } else if (bytes >= gbsize && bytes < tbsize) {
                    value = String.format("%.2f", (float) bytes / gbsize) + " " + (showInSec ? I18N.getMsg("osd.common.GB_PER_SEC", new Object[0]) : I18N.getMsg("osd.common.GB", new Object[0]));
                } else if (bytes >= mbsize && bytes < gbsize) {
                    value = String.format("%.2f", (float) bytes / mbsize) + " " + (showInSec ? I18N.getMsg("osd.common.MB_PER_SEC", new Object[0]) : I18N.getMsg("osd.common.MB", new Object[0]));
                } else if (bytes >= kbsize && bytes < mbsize) {
                    value = String.format("%.2f", (float) bytes / kbsize) + " " + (showInSec ? I18N.getMsg("osd.common.KB_PER_SEC", new Object[0]) : I18N.getMsg("osd.common.KB", new Object[0]));
                }

            } else {
                value = bytes + " " + I18N.getMsg("osd.common.BYTES", new Object[0]);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception");
        }
        return value;
    }



    /**
     * Runs taskkill /IM name /F, waits for it, and returns TRUE only when an output line starts
     * with SUCCESS and mentions both the process name and terminated. A process that could not be
     * started, a read error or any other output gives FALSE.
     */
    public Boolean killWindowsProcess(String processName) {
        //expected to call only from windows
        try {
            Process process = executeRuntimeCmd("taskkill /IM " + processName + " /F");
            if (process != null) {
                BufferedReader commandInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String cmdDisplay = null;
                while ((cmdDisplay = commandInput.readLine()) != null) {
                    if (cmdDisplay.trim().startsWith("SUCCESS") && cmdDisplay.contains(processName) && cmdDisplay.contains("terminated")) {
                        return Boolean.TRUE;
                    }
                }
            }
        } catch (IOException e) {
            osdLogger.log(Level.INFO, "Exception in killing windows process :", e);
        }
        return Boolean.FALSE;
    }

    /**
     * Returns the server home as the util API reports it, without resolving it; the whitelist
     * helpers use SyMUtil.getInstallationDir made canonical instead.
     */
    public String getServerInstallationPath() {
        return ApiFactoryProvider.getUtilAccessAPI().getServerHome();
    }

    /**
     * Returns a numeric role level from checks taken in order: write on both deployment and
     * imaging gives 9, deployment write alone 7, imaging write alone 8, any of the two read roles
     * 5, and no OSD role 2. Write roles win over read roles, so deployment write plus imaging read
     * gives 7.
     */
    public int isUserInWriteRole(Long loginId) {
        int role = 2;
        boolean deploymentWrite = DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write");
        boolean deploymentRead = DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Read");
        boolean imagingWrite = DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write");
        boolean imagingRead = DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read");
        if (deploymentWrite && imagingWrite) {
            role = 9;
        } else if (deploymentWrite) {
            role = 7;
        } else if (imagingWrite) {
            role = 8;
        } else if (deploymentRead || imagingRead) {
            role = 5;
        }
        return role;
    }

    /**
     * Get-or-create: an existing Manufacturer row's id is returned, otherwise addManufacturer
     * inserts one and its id is returned. Exceptions are logged at SEVERE and rethrown.
     */
    public Long getManufacturerID(String manufacturerName) throws Exception {
        try {
            osdLogger.log(Level.INFO, "getting Manufaturer details");
            DataObject manufacturerDO = SyMUtil.getPersistence().get("Manufacturer", new Criteria(Column.getColumn("Manufacturer", "MANUFACTURER_NAME"), manufacturerName, QueryConstants.EQUAL, false));
            if (manufacturerDO.isEmpty()) {
                osdLogger.log(Level.INFO, "MANUFACTURER not exists");
                return Long.parseLong(addManufacturer(manufacturerName).toString());
            } else {
                return Long.parseLong(manufacturerDO.getFirstValue("Manufacturer", "MANUFACTURER_ID").toString());
            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception in getManufacturerID MANUFACTURER : " + manufacturerName, ex);
            throw ex;
        }
    }

    /**
     * The same get-or-create pattern for Model rows, inserting through addModel.
     */
    public Long getModelID(String modelName) throws Exception {
        try {
            osdLogger.log(Level.INFO, "getting model details");
            DataObject manufacturerDO = SyMUtil.getPersistence().get("Model", new Criteria(Column.getColumn("Model", "MODEL_NAME"), modelName, QueryConstants.EQUAL, false));
            if (manufacturerDO.isEmpty()) {
                osdLogger.log(Level.INFO, "MODEL not exists");
                return Long.parseLong(addModel(modelName).toString());
            } else {
                return Long.parseLong(manufacturerDO.getFirstValue("Model", "MODEL_ID").toString());
            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception in getModelID MODEL : " + modelName, ex);
            throw ex;
        }
    }

    /**
     * Inserts one Model row and returns MODEL_ID as read from the row after persistence.add;
     * callers convert it with Long.parseLong(toString()).
     */
    private Object addModel(String modelName) throws Exception {
        try {
            Row modelRow = new Row("Model");
            modelRow.set("MODEL_NAME", modelName);
            Persistence persistence = SyMUtil.getPersistence();
            DataObject modelDO = persistence.constructDataObject();
            modelDO.addRow(modelRow);
            persistence.add(modelDO);
            return modelRow.get("MODEL_ID");
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception in addModel :", ex);
            throw ex;
        }
    }

    /**
     * Inserts one Manufacturer row and returns MANUFACTURER_ID read from the row after the add, in
     * the same way as addModel.
     */
    private Object addManufacturer(String manufacturerName) throws Exception {
        try {
            Row manufacturerRow = new Row("Manufacturer");
            manufacturerRow.set("MANUFACTURER_NAME", manufacturerName);
            Persistence persistence = SyMUtil.getPersistence();
            DataObject modelDO = persistence.constructDataObject();
            modelDO.addRow(manufacturerRow);
            persistence.add(modelDO);
            return manufacturerRow.get("MANUFACTURER_ID");
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception in addManufacturer :", ex);
            throw ex;
        }
    }

    public DataObject getDiskDriveType(Integer diskDriveType) throws Exception {
        try {
            Criteria diskDriveTypeCriteria = new Criteria(Column.getColumn("DiskDriveType", "DISK_DRIVE_TYPE_ID"), diskDriveType, QueryConstants.EQUAL);
            return SyMUtil.getPersistence().get("DiskDriveType", diskDriveTypeCriteria);
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception in getDiskDriveType() : ", ex);
            throw ex;
        }
    }

    /**
     * "--" when no row has that type id, null when the query throws.
     */
    public String getDiskDriveTypeName(Integer diskDriveType) {
        try {
            DataObject diskDriveTypeDO = getDiskDriveType(diskDriveType);
            String diskDriveTypeName = "--";
            if (diskDriveTypeDO != null && !diskDriveTypeDO.isEmpty()) {
                diskDriveTypeName = diskDriveTypeDO.getFirstValue("DiskDriveType", "DISK_DRIVE_NAME").toString();
            }
            return diskDriveTypeName;
        } catch (Exception e) {
            osdLogger.log(Level.INFO, "Exception in getDiskDriveTypeName() : ", e);
            return null;
        }
    }

    /**
     * Maps the numeric architecture code to a localized label for the five codes listed; any other
     * code gives "--".
     */
    public String getProcessorArchitecture(int architecture) throws Exception {
        String processorArchitecture = "";
        switch (architecture) {
            case 0:
                processorArchitecture = I18N.getMsg("osd.media.common.X_86", new Object[0]);
                break;
            case 5:
                processorArchitecture = I18N.getMsg("osd.common.ARM", new Object[0]);
                break;
            case 6:
                processorArchitecture = I18N.getMsg("osd.common.INTEL_ITANIUM", new Object[0]);
                break;
            case 9:
                processorArchitecture = I18N.getMsg("osd.media.common.AMD_64", new Object[0]);
                break;
            case 65535:
                processorArchitecture = I18N.getMsg("osd.common.UNKNOWN", new Object[0]);
                break;
            default:
                processorArchitecture = "--";
        }
        return processorArchitecture;
    }

    /**
     * Resolves the domain's resource id for the customer, then defers to the id overload.
     */
    public Long getRootCredentialIDForDomain(String domainName, Long customerID) throws Exception {
        try {
            Long domainID = SoMADUtil.getInstance().getResourceIDForDomain(domainName, customerID);
            return getRootCredentialIDForDomain(domainID);
        } catch (Exception e) {
            osdLogger.log(Level.INFO, "Exception in getRootCredentialDetailsForDomain() : ", e);
            throw e;
        }
    }

    /**
     * Returns -1 when the domain has no root credential row; exceptions are logged and rethrown.
     */
    public Long getRootCredentialIDForDomain(Long domainID) throws Exception {
        try {

            Long credentialID = -1L;
            DataObject credentialDO = SoMADUtil.getInstance().getDomainRootCredentialDO(domainID);
            if (credentialDO != null && !credentialDO.isEmpty()) {
                credentialID = Long.parseLong(credentialDO.getFirstValue("Credential", "CREDENTIAL_ID").toString());
            }
            return credentialID;
        } catch (Exception e) {
            osdLogger.log(Level.INFO, "Exception in getRootCredentialDetailsForDomain() : ", e);
            throw e;
        }
    }

    /**
     * Sets IS_ENABLED on the DMModule row named OSDeployer; without that row nothing changes. Data
     * access failures are logged, not thrown.
     */
    public void updateOSDModuleState(boolean moduleState) throws Exception {
        try {
            DataObject moduleDO = SyMUtil.getPersistence().get("DMModule", new Criteria(Column.getColumn("DMModule", "MODULE_NAME"), "OSDeployer", QueryConstants.EQUAL));
            if (!moduleDO.isEmpty()) {
                Row moduleRow = moduleDO.getRow("DMModule");
                moduleRow.set("IS_ENABLED", moduleState);
                moduleDO.updateRow(moduleRow);
                SyMUtil.getPersistence().update(moduleDO);
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.INFO, "Exception in updating OSDeployer module state: ", e);
        }
    }

    /**
     * Records a page click in two places: the evaluator API's trial-user counter, skipped when no
     * evaluator API is provided, and the page-click listener for the feature. Failures are logged
     * only.
     */
    public void addOrUpdatePageClickCount(String module, String feature) {
        try {
            EvaluatorAPI evaluatorApi = ApiFactoryProvider.getEvaluatorAPI();
            if(null != evaluatorApi) {
                evaluatorApi.addOrIncrementClickCountForTrialUsers(module, feature);
            }
            OSDMETrackUtil.getInstance().invokePageClicksMETrackListener(feature);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in addOrUpdatePageClickCount() " + ex);
        }
    }

    /**
     * Runs deleteMST for every customer id, and each call catches its own errors. Since deleteMST
     * also clears the remote-office MST files, that part is repeated once per customer.
     */
    public void deleteMSTForAllCustomers() {
        try {
            Long[] customerIdArray = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            if (customerIdArray != null) {
                for (Long customerID : customerIdArray) {
                    deleteMST(customerID);
                }
            } else {
                osdLogger.log(Level.WARNING, "deleteMST did not execute as there are no customers");
            }
        } catch (SyMException e) {
            osdLogger.log(Level.WARNING, "Exception while getCustomerIdsFromDB");
        }
    }

    /**
     * Removes the generated agent MST variants (plain, offline, usmt, usmtOffline and DC) from the
     * 32bit and 64bit folders of the shared agent directory, the customer's
     * remoteOffice/MSTInfo.json, and then every branch office's MST files through
     * deleteRemoteOfficeMST. Each delete is checked against its own root by deleteFile, and a
     * missing file is only logged, so running it twice is harmless.
     */
    public void deleteMST(Long customerID)
    {
        try
        {
            String agentDir = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
            String remoteOfficeDirectory = OSDImagingUtil.getInstance().getOSDClientDataDir(customerID) + File.separator + "remoteOffice";
            String osdAgentMSTPath32 = agentDir + File.separator + "32bit" + File.separator + "OSDAgentSetup.mst";
            String osdAgentMSTPath64 = agentDir + File.separator + "64bit" + File.separator + "OSDAgentSetup.mst";
            String osdAgentMSTPath32_offline = agentDir + File.separator + "32bit" + File.separator + "OSDAgentSetup_offline.mst";
            String osdAgentMSTPath64_offline = agentDir + File.separator + "64bit" + File.separator + "OSDAgentSetup_offline.mst";
            String osdAgentMSTPath32_usmt = agentDir + File.separator + "32bit" + File.separator + "OSDAgentSetup_usmt.mst";
            String osdAgentMSTPath64_usmt = agentDir + File.separator + "64bit" + File.separator + "OSDAgentSetup_usmt.mst";
            String osdAgentMSTPath32_usmtOffline = agentDir + File.separator + "32bit" + File.separator + "OSDAgentSetup_usmtOffline.mst";
            String osdAgentMSTPath64_usmtOffline = agentDir + File.separator + "64bit" + File.separator + "OSDAgentSetup_usmtOffline.mst";
            String osdAgentMSTPath32_dc = agentDir + File.separator + "32bit" + File.separator + "OSDAgentSetup_DC.mst";
            String osdAgentMSTpath64_dc = agentDir + File.separator + "64bit" + File.separator + "OSDAgentSetup_DC.mst";
            String osdMSTInfoJSON = remoteOfficeDirectory + File.separator + "MSTInfo.json";
            deleteFile(osdAgentMSTPath32, agentDir);
            deleteFile(osdAgentMSTPath32_offline, agentDir);
            deleteFile(osdAgentMSTPath32_usmt, agentDir);
            deleteFile(osdAgentMSTPath32_usmtOffline, agentDir);
            deleteFile(osdAgentMSTPath32_dc, agentDir);
            deleteFile(osdAgentMSTPath64, agentDir);
            deleteFile(osdAgentMSTPath64_offline, agentDir);
            deleteFile(osdAgentMSTPath64_usmt, agentDir);
            deleteFile(osdAgentMSTPath64_usmtOffline, agentDir);
            deleteFile(osdAgentMSTpath64_dc, agentDir);
            deleteFile(osdMSTInfoJSON, remoteOfficeDirectory);
            deleteRemoteOfficeMST();
            osdLogger.log(Level.WARNING, "OSD mst file deleted sucessfully  : ");
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in deleting MST related files...", e);
        }
    }

    /**
     * For each OSDDSDetails row from getOSDRemoteOfficeDO(null), deletes the 32bit and 64bit
     * OSDAgentSetup.mst and MSTInfo.json under remoteOffice/<BRANCH_OFFICE_ID> in the OSD
     * client-data directory. It uses the getOSDClientDataDir overload without a customer, so it
     * works on one directory whichever customer deleteMST was called for.
     */
    public void deleteRemoteOfficeMST()
    {
        Row remoteOffice;
        Iterator remoteOffices;
        DataObject osdRemoteOfficeDO;
        remoteOffice = null;
        remoteOffices = null;
        osdRemoteOfficeDO = null;
        try
        {
            osdRemoteOfficeDO = DCOSDUtil.getInstance().getOSDRemoteOfficeDO(null);
            if(!osdRemoteOfficeDO.isEmpty())
            {
                remoteOffices = osdRemoteOfficeDO.getRows("OSDDSDetails");
                String remoteOfficeDirectory = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice";
                String remoteOfficePath;
                String ro32_directory;
                String ro64_directory;
                String osdAgentMSTJSONPath;
                // The loop's update clause deletes MSTInfo.json of the office just handled, so
                // that file goes after the office's two MST files.
                for(; remoteOffices.hasNext(); deleteFile(osdAgentMSTJSONPath, remoteOfficeDirectory))
                {
                    remoteOffice = (Row)remoteOffices.next();
                    remoteOfficePath = remoteOfficeDirectory + File.separator + remoteOffice.get("BRANCH_OFFICE_ID").toString();
                    ro32_directory = remoteOfficePath + File.separator + "32bit" + File.separator + "OSDAgentSetup.mst";
                    ro64_directory = remoteOfficePath + File.separator + "64bit" + File.separator + "OSDAgentSetup.mst";
                    osdAgentMSTJSONPath = remoteOfficePath + File.separator + "MSTInfo.json";
                    deleteFile(ro32_directory, remoteOfficeDirectory);
                    deleteFile(ro64_directory, remoteOfficeDirectory);
                }

            }
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in deleting Remote office MST Files...", e);
        }
        finally
        {
            remoteOffice = null;
            remoteOffices = null;
            osdRemoteOfficeDO = null;
        }
    }

    /**
     * Deletes filePath only when it exists and its canonical form lies under pathToValidate.
     * whiteListPath throws for an outside path; that exception is caught and logged here, so the
     * file stays and the rejection does not reach the caller. The first condition short-circuits,
     * so a missing file is never checked against the whitelist and only the missing-file message
     * is logged.
     */
    public void deleteFile(String filePath, String pathToValidate)
    {
        try
        {
            if(ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath) && whiteListPath(new File(filePath), pathToValidate).booleanValue())
                ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
            else
                osdLogger.log(Level.INFO, (new StringBuilder()).append("File does not exists in : ").append(filePath).toString());
        }
        catch(Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception in deleteFile() : ", ex);
        }
    }

    /**
     * Reads ENABLE_SECURE_COMM from the first OSDSettings row; an empty table or a null value
     * throws, and the exception is logged and rethrown. getServerInfoServerObject picks https or
     * http from this result.
     */
    public boolean getSecureCommunicationStatus()
        throws Exception
    {
        try
        {
            return ((Boolean)SyMUtil.getPersistence().get("OSDSettings", (Criteria)null).getFirstValue("OSDSettings", "ENABLE_SECURE_COMM")).booleanValue();
        }
        catch(Exception ex)
        {
            osdLogger.log(Level.WARNING, (new StringBuilder()).append("Exception in getSecureCommunicationStatus() ").append(ex).toString());
            throw ex;
        }
    }

    /**
     * The same single-row read for USMT_EXPIRE_PASSWORD, throwing in the same cases.
     */
    public boolean getUSMTExpirePasswordStatus()
        throws Exception
    {
        try
        {
            return ((Boolean)SyMUtil.getPersistence().get("OSDSettings", (Criteria)null).getFirstValue("OSDSettings", "USMT_EXPIRE_PASSWORD")).booleanValue();
        }
        catch(Exception ex)
        {
            osdLogger.log(Level.WARNING, (new StringBuilder()).append("Exception in getUSMTExpirePasswordStatus() ").append(ex).toString());
            throw ex;
        }
    }

    /**
     * Returns the stored USMT user password, or an empty string when the row or value is missing;
     * unlike the two status getters above it never throws.
     */
    public String getUSMTDefaultUserPassword()
    {
        try
        {
            return SyMUtil.getPersistence().get("OSDSettings", (Criteria)null).getFirstValue("OSDSettings", "USMT_USER_PASSWORD").toString();
        }
        catch(Exception ex)
        {
            osdLogger.log(Level.WARNING, (new StringBuilder()).append("UsmtUserPassword not configured Exception ").append(ex).toString());
        }
        return "";
    }

    /**
     * Writes one column of the single OSDSettings row, using settingType directly as the column
     * name. USMT_USER_PASSWORD is stored as the given string; every other setting is parsed with
     * Boolean.valueOf, so "TRUE" or "true" store true and any other text, including "yes" or null,
     * stores false. Without a settings row the set call fails, and the exception is logged and
     * rethrown.
     */
    public void changeOSDSetting(String settingType, String settingValue)
        throws Exception
    {
        try
        {
            DataObject osdSettingDo = SyMUtil.getPersistence().get("OSDSettings", (Criteria)null);
            Row osdSettingRow = osdSettingDo.getRow("OSDSettings");
            // A null settingType makes this string switch throw NullPointerException.
            switch(settingType)
            {
            case "USMT_USER_PASSWORD": 
                osdSettingRow.set(settingType, settingValue);
                break;

            case "USMT_EXPIRE_PASSWORD": 
                osdSettingRow.set(settingType, Boolean.valueOf(settingValue).booleanValue());
                break;

            default:
                osdSettingRow.set(settingType, Boolean.valueOf(settingValue));
                break;
            }
            osdSettingDo.updateRow(osdSettingRow);
            SyMUtil.getPersistence().update(osdSettingDo);
        }
        catch(Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception in changeOSDSetting() ", ex);
            throw ex;
        }
    }

    /**
     * Copies the OSDServerInfo row into a map of column name to value, which
     * createDynamicImageCreatorZip hands to MST generation. The read goes through the cached
     * persistence, and only when it returns no row is the row regenerated with updateServerInfo.
     * The finally block clears local references only; the map is already the return value by then,
     * so the caller's reference is unaffected.
     */
    public HashMap<String, Object> getServerDetailsHash()
        throws Exception
    {
        HashMap<String, Object> serverDetailsHash;
        DataObject osdServerDetails;
        Row serverDetailsRow;
        List columns;
        serverDetailsHash = null;
        osdServerDetails = null;
        serverDetailsRow = null;
        columns = null;
        try
        {
            serverDetailsHash = new HashMap<>();
            osdServerDetails = SyMUtil.getCachedPersistence().get("OSDServerInfo", (Criteria)null);
            if(osdServerDetails.isEmpty())
                osdServerDetails = getInstance().updateServerInfo("OSDServerInfo");
            serverDetailsRow = osdServerDetails.getFirstRow("OSDServerInfo");
            columns = serverDetailsRow.getColumns();
            for(Iterator columnIterator = columns.iterator(); columnIterator.hasNext();)
            {
                Object column = columnIterator.next();
                String columnName = String.valueOf(column);
                // String.valueOf gives the column name, used both as the map key and to read the
                // value.
                serverDetailsHash.put(columnName, serverDetailsRow.get(columnName));
            }

            return serverDetailsHash;
        }
        catch(DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while setting server details : ", e);
            throw e;
        }
        finally
        {
            serverDetailsHash = null;
            osdServerDetails = null;
            serverDetailsRow = null;
            columns = null;
        }
    }

    /**
     * EXE packaging is used only when downloadAsEXE is TRUE; false or null produce the zip. Both
     * builders return null on failure instead of throwing.
     */
    public byte[] createDynamicImageCreator(Long remoteOfficeID, String agentInstallType, Boolean downloadAsEXE)
    {
        if(downloadAsEXE != null && downloadAsEXE.booleanValue())
            return createDynamicImageCreatorEXE(remoteOfficeID, agentInstallType);
        else
            return createDynamicImageCreatorZip(remoteOfficeID, agentInstallType);
    }

    /**
     * Builds the installer as an EXE: it regenerates MSTInfo.json for the office and install type,
     * reads OSDConfig.json, MSTInfo.json and SecureCommDetails.json, puts each under its file name
     * without .json, giving {"OSDConfig": ..., "MSTInfo": ..., "SecureCommDetails": ...}, and
     * hands that text with the 32-bit OSDAgentSetup.msi path to writeCustomDataToExe, returning
     * its bytes. A missing or broken file becomes {} through getJSONFromFile. The customer comes
     * from the current customer context, not a parameter. Any exception gives null.
     */
    public byte[] createDynamicImageCreatorEXE(Long remoteOfficeID, String agentInstallType)
    {
        Long customerID;
        String osdClientDataPath;
        String osdAgentPath;
        String osdAgentMSIPath32;
        String osdConfigFilePath;
        String osdAgentMSTJSONPath;
        String secureCommDetailsPath;
        customerID = null;
        osdClientDataPath = null;
        osdAgentPath = null;
        osdAgentMSIPath32 = null;
        osdConfigFilePath = null;
        osdAgentMSTJSONPath = null;
        secureCommDetailsPath = null;
        try
        {
            customerID = CustomerInfoUtil.getInstance().getCustomerId();
            osdClientDataPath = OSDImagingUtil.getInstance().getOSDClientDataDir(customerID);
            osdAgentPath = OSDApiFactoryProvider.getOSDUtilAPI().getOSDAgentDownloadURL();
            osdAgentMSIPath32 = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("32bit").append(File.separator).append("OSDAgentSetup.msi").toString();
            osdConfigFilePath = (new StringBuilder()).append(osdClientDataPath).append(File.separator).append("OSDConfig.json").toString();
            osdAgentMSTJSONPath = (new StringBuilder()).append(osdClientDataPath).append(File.separator).append("MSTInfo.json").toString();
            // checkAndGetSecureCommDetailsJSONPath creates SecureCommDetails.json first when it is
            // missing.
            secureCommDetailsPath = checkAndGetSecureCommDetailsJSONPath(customerID);
            // Offices with an id above LOCAL_OFFICE read their own remoteOffice/<id>/MSTInfo.json,
            // and the install type becomes ro_download whatever was passed.
            if(remoteOfficeID > OSDConstants.LOCAL_OFFICE)
            {
                String remoteOfficePath = (new StringBuilder()).append(osdClientDataPath).append(File.separator).append("remoteOffice").append(File.separator).append(remoteOfficeID).toString();
                osdAgentMSTJSONPath = (new StringBuilder()).append(remoteOfficePath).append(File.separator).append("MSTInfo.json").toString();
                agentInstallType = "ro_download";
            }
            // MSTInfo.json is regenerated on every call, before the reads below.
            OSDRemoteOfficeUtil.getInstance().generateMSTInfoJSON(remoteOfficeID, agentInstallType, CustomerInfoUtil.getInstance().getCustomerId());
            JSONObject mstConfigJSON = new JSONObject();
            mstConfigJSON.put("OSDConfig.json".replace(".json", ""), getJSONFromFile(osdConfigFilePath));
            mstConfigJSON.put("MSTInfo.json".replace(".json", ""), getJSONFromFile(osdAgentMSTJSONPath));
            mstConfigJSON.put("SecureCommDetails.json".replace(".json", ""), getJSONFromFile(secureCommDetailsPath));
            return OSDApiFactoryProvider.getOSDAPI().writeCustomDataToExe(mstConfigJSON.toString(), osdAgentMSIPath32);
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in createDynamicImageCreatorEXE", e);
        }
        return null;
    }

    /**
     * Builds the downloadable installer zip in memory and returns its bytes, or null on failure.
     * agentInstallType picks the MST: usmtDownload and usmt_ro_download use the usmtOffline MST
     * and add USMT extras, zeroTouchDownload and zeroTouchRoDownload use the ztdoffline MST and
     * update zero-touch counters, anything else uses the offline MST. For a remote office the MST
     * paths and MSTInfo.json move under remoteOffice/<id> and the install type becomes the RO
     * form. The root gets setup.exe, OSDConfig.json, 7za.exe, MSTInfo.json and
     * SecureCommDetails.json; 32bit and 64bit get OSDAgentSetup.msi and, when generated,
     * OSDAgentSetup.mst.
     */
    public byte[] createDynamicImageCreatorZip(Long remoteOfficeID, String agentInstallType)
    {
        String agentMSTName;
        boolean isInstalTypeUsmt;
        boolean isInstallTypeZeroTouch;
        Long customerID;
        String osdClientDataPath;
        String osdAgentPath;
        String serverBinPath;
        String osdConfigPath;
        String osdAgentMSTPath32_offline;
        String osdAgentMSTPath64_offline;
        String osdAgentMSIPath32;
        String osdAgentMSIPath64;
        String osdAgentMSTJSONPath;
        String usmtComponentsZip32;
        String usmtComponentsZip64;
        String osdUsmtUserSettingsIni;
        String osdUsmtMigrationScripts;
        String secureCommDetailsPath;
        customerID = null;
        osdClientDataPath = null;
        osdAgentPath = null;
        serverBinPath = null;
        osdConfigPath = null;
        osdAgentMSTPath32_offline = null;
        osdAgentMSTPath64_offline = null;
        osdAgentMSIPath32 = null;
        osdAgentMSIPath64 = null;
        osdAgentMSTJSONPath = null;
        usmtComponentsZip32 = null;
        usmtComponentsZip64 = null;
        osdUsmtUserSettingsIni = null;
        osdUsmtMigrationScripts = null;
        secureCommDetailsPath = null;
        isInstalTypeUsmt = false;
        isInstallTypeZeroTouch = false;
        try
        {
            agentMSTName = "OSDAgentSetup_offline.mst";
            // A null agentInstallType makes this string switch throw NullPointerException, which
            // the catch below turns into a null result.
            switch(agentInstallType)
            {
            case "usmtDownload": 
            case "usmt_ro_download": 
                agentMSTName = "OSDAgentSetup_usmtOffline.mst";
                isInstalTypeUsmt = true;
                break;

            case "zeroTouchDownload": 
            case "zeroTouchRoDownload": 
                agentMSTName = "OSDAgentSetup_ztdoffline.mst";
                isInstallTypeZeroTouch = true;
                break;

            default:
                break;
            }
            customerID = CustomerInfoUtil.getInstance().getCustomerId();
            osdClientDataPath = OSDImagingUtil.getInstance().getOSDClientDataDir(customerID);
            osdAgentPath = OSDApiFactoryProvider.getOSDUtilAPI().getOSDAgentDownloadURL();
            serverBinPath = (new StringBuilder()).append(SyMUtil.getInstallationDir()).append(File.separator).append("bin").toString();
            osdConfigPath = (new StringBuilder()).append(osdClientDataPath).append(File.separator).append("OSDConfig.json").toString();
            osdAgentMSTPath32_offline = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("32bit").append(File.separator).append(agentMSTName).toString();
            osdAgentMSTPath64_offline = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("64bit").append(File.separator).append(agentMSTName).toString();
            osdAgentMSIPath32 = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("32bit").append(File.separator).append("OSDAgentSetup.msi").toString();
            osdAgentMSIPath64 = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("64bit").append(File.separator).append("OSDAgentSetup.msi").toString();
            osdAgentMSTJSONPath = (new StringBuilder()).append(osdClientDataPath).append(File.separator).append("MSTInfo.json").toString();
            usmtComponentsZip32 = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("32bit").append(File.separator).append("USMTComponents.zip").toString();
            usmtComponentsZip64 = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("64bit").append(File.separator).append("USMTComponents.zip").toString();
            osdUsmtUserSettingsIni = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("osdusmtusersettings.ini").toString();
            osdUsmtMigrationScripts = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("OsdUsmtMigrationScripts.zip").toString();
            secureCommDetailsPath = checkAndGetSecureCommDetailsJSONPath(customerID);
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            // Any id other than LOCAL_OFFICE counts as a remote office here. createDir makes the
            // office's 32bit and 64bit folders when needed and throws for a path outside the
            // installation, which ends the method with null.
            if(!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE))
            {
                String remoteOfficePath = (new StringBuilder()).append(osdClientDataPath).append(File.separator).append("remoteOffice").append(File.separator).append(remoteOfficeID).toString();
                String ro32_directory = (new StringBuilder()).append(remoteOfficePath).append(File.separator).append("32bit").toString();
                String ro64_directory = (new StringBuilder()).append(remoteOfficePath).append(File.separator).append("64bit").toString();
                createDir(ro32_directory);
                createDir(ro64_directory);
                if(isInstalTypeUsmt)
                {
                    osdAgentMSTPath32_offline = (new StringBuilder()).append(ro32_directory).append(File.separator).append("OSDAgentSetup_usmtOffline.mst").toString();
                    osdAgentMSTPath64_offline = (new StringBuilder()).append(ro64_directory).append(File.separator).append("OSDAgentSetup_usmtOffline.mst").toString();
                    agentInstallType = "usmt_ro_download";
                } else
                if(isInstallTypeZeroTouch)
                {
                    // Zero-touch and plain remote-office downloads both write OSDAgentSetup.mst
                    // inside the office folders; only USMT keeps a separate file name there.
                    osdAgentMSTPath32_offline = (new StringBuilder()).append(ro32_directory).append(File.separator).append("OSDAgentSetup.mst").toString();
                    osdAgentMSTPath64_offline = (new StringBuilder()).append(ro64_directory).append(File.separator).append("OSDAgentSetup.mst").toString();
                    agentInstallType = "zeroTouchRoDownload";
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_MANUAL_DOWNLOAD_RO_COUNT");
                } else
                {
                    osdAgentMSTPath32_offline = (new StringBuilder()).append(ro32_directory).append(File.separator).append("OSDAgentSetup.mst").toString();
                    osdAgentMSTPath64_offline = (new StringBuilder()).append(ro64_directory).append(File.separator).append("OSDAgentSetup.mst").toString();
                    agentInstallType = "ro_download";
                }
                osdAgentMSTJSONPath = (new StringBuilder()).append(remoteOfficePath).append(File.separator).append("MSTInfo.json").toString();
            }
            if(isInstallTypeZeroTouch && remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE))
                OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_MANUAL_DOWNLOAD_LO_COUNT");
            OSDRemoteOfficeUtil.getInstance().generateMSTInfoJSON(remoteOfficeID, agentInstallType, customerID);
            // If OSDConfig.json has not been written yet, the server-info row is refreshed and the
            // JSON written for all customers before it is packed.
            if(!fileAccessAPI.isFileExists(osdConfigPath))
                addOrUpdateServerInfoJSON(updateServerInfo("OSDServerInfo"));
            // -1 marks an MST that was not generated; both stay -1 when JSON-based installation is
            // enabled, and then no MST files go into the zip.
            Long creationStatus32_offline = Long.valueOf(-1L);
            Long creationStatus64_offline = Long.valueOf(-1L);
            if(!isInstallationThroughJSONEnabled())
            {
                HashMap<String, Object> serverDetailsHash = getServerDetailsHash();
                creationStatus32_offline = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serverDetailsHash, osdAgentMSIPath32, osdAgentMSTPath32_offline, agentInstallType, remoteOfficeID);
                creationStatus64_offline = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serverDetailsHash, osdAgentMSIPath64, osdAgentMSTPath64_offline, agentInstallType, remoteOfficeID);
            }
            ArrayList<Hashtable<String, String>> filesToZip = new ArrayList<>();
            addFilesToZipList(filesToZip, osdAgentPath + File.separator + "OSManagerInstallerSetup.exe", "", "setup.exe");
            addFilesToZipList(filesToZip, osdConfigPath, "", "");
            addFilesToZipList(filesToZip, serverBinPath + File.separator + "7za.exe", "", "");
            addFilesToZipList(filesToZip, osdAgentMSIPath32, "32bit", "");
            addFilesToZipList(filesToZip, osdAgentMSIPath64, "64bit", "");
            addFilesToZipList(filesToZip, osdAgentMSTJSONPath, "", "");
            addFilesToZipList(filesToZip, secureCommDetailsPath, "", "");
            // Both architectures must report an MST, otherwise neither is added; each is stored as
            // OSDAgentSetup.mst in the zip whatever its name on disk.
            if(creationStatus32_offline.longValue() != -1L && creationStatus64_offline.longValue() != -1L)
            {
                addFilesToZipList(filesToZip, osdAgentMSTPath32_offline, "32bit", "OSDAgentSetup.mst");
                addFilesToZipList(filesToZip, osdAgentMSTPath64_offline, "64bit", "OSDAgentSetup.mst");
            }
            // USMT extras are added only when they exist on disk, so a missing component is left
            // out of the zip rather than failing the build.
            if(isInstalTypeUsmt)
            {
                if(fileAccessAPI.isFileExists(usmtComponentsZip32))
                    addFilesToZipList(filesToZip, usmtComponentsZip32, "32bit", "");
                if(fileAccessAPI.isFileExists(usmtComponentsZip64))
                    addFilesToZipList(filesToZip, usmtComponentsZip64, "64bit", "");
                if(fileAccessAPI.isFileExists(osdUsmtUserSettingsIni))
                    addFilesToZipList(filesToZip, osdUsmtUserSettingsIni, "", "");
                if(fileAccessAPI.isFileExists(osdUsmtMigrationScripts))
                    addFilesToZipList(filesToZip, osdUsmtMigrationScripts, "", "");
            }
            // createFolderZip closes the ZipOutputStream, which also closes this
            // ByteArrayOutputStream; closing a ByteArrayOutputStream keeps its contents, so
            // toByteArray still returns the finished zip.
            ByteArrayOutputStream streamToWriteZip = new ByteArrayOutputStream();
            createFolderZip("", filesToZip, streamToWriteZip);
            if(isInstallTypeZeroTouch)
                OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_ZIP_CREATION_SUCCESS");
            else
            if(isInstalTypeUsmt)
                OSDMETrackUtil.getInstance().invokeUSMTZipCreationCountMETrackListener("USMT_COMPONENT_ZIP_CREATION_SUCCESS");
            return streamToWriteZip.toByteArray();
        }
        catch(Exception e)
        {
            // Failure counters mirror the success counters: zero-touch takes precedence over USMT,
            // and plain downloads record nothing.
            if(isInstallTypeZeroTouch)
                OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_ZIP_CREATION_FAILURE");
            else
            if(isInstalTypeUsmt)
                OSDMETrackUtil.getInstance().invokeUSMTZipCreationCountMETrackListener("USMT_COMPONENT_ZIP_CREATION_FAILURE");
            osdLogger.log(Level.WARNING, "Exception in createDynamicImageCreatorZip", e);
        }
        return null;
    }

    /**
     * Records one zip item as a map with three keys: ZIP_FILE_PATH is the source, ZIP_FOLDER_NAME
     * the folder inside the zip (empty for the root) and ZIP_RENAME_FILE the entry name (empty
     * keeps the source's name). Nothing is read or checked yet; a missing file shows up only when
     * createFolderZip processes the list. Hashtable refuses null values, so a null path or name
     * throws here.
     */
    public void addFilesToZipList(ArrayList<Hashtable<String, String>> filesToZip, String filePath, String folderName, String renameFile)
        throws Exception
    {
        try
        {
            Hashtable<String, String> fileToZip = new Hashtable<>();
            fileToZip.put("ZIP_FILE_PATH", filePath);
            fileToZip.put("ZIP_FOLDER_NAME", folderName);
            fileToZip.put("ZIP_RENAME_FILE", renameFile);
            filesToZip.add(fileToZip);
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in addFilesToZipList", e);
            throw e;
        }
    }

    /**
     * Writes every listed item into one zip on zipStream, in list order, and always closes the zip
     * stream afterwards, which also closes zipStream. Each item's folder is folderName joined with
     * its ZIP_FOLDER_NAME; with folderName "" and inner folder 32bit the item goes into 32bit.
     * Errors inside addFilesToZip are logged per item and do not stop the loop.
     */
    public void createFolderZip(String folderName, ArrayList<Hashtable<String, String>> filesToZip, OutputStream zipStream) {
        ZipOutputStream streamToWriteZip = new ZipOutputStream(zipStream);
        try {
            Iterator<Hashtable<String, String>> fileNameIter = filesToZip.iterator();
            osdLogger.log(Level.INFO, "Writing the following files to " + folderName + "\n " + filesToZip);

            while (fileNameIter.hasNext()) {

                Hashtable<String, String> fileToZip = fileNameIter.next();
                String filePath = fileToZip.get("ZIP_FILE_PATH");
                String innerFolderName = fileToZip.get("ZIP_FOLDER_NAME");
                String fileNameToBeWritten = fileToZip.get("ZIP_RENAME_FILE");
                String fullFolderPath = "";

                if (!innerFolderName.equalsIgnoreCase("")) {
                    if (folderName.equalsIgnoreCase("")) {
                        fullFolderPath = innerFolderName;
                    } else {
                        fullFolderPath = folderName + File.separator + innerFolderName;
                    }
                } else {
                    fullFolderPath = folderName;
                }

                addFilesToZip(fullFolderPath, filePath, fileNameToBeWritten, streamToWriteZip);
            }

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in createFolderZip.....", e);
        } finally {
            // close the Zip file
            try {
                if (streamToWriteZip != null) {
                    streamToWriteZip.close();
                }
            } catch (Exception e) {
                osdLogger.log(Level.WARNING, "Exception while closing the zip output stream", e);
            }
        }
    }

    /**
     * Adds one file, or a folder's contents recursively, to the open zip stream. A regular file is
     * stored as folderName/fileNameToWrite, or as fileNameToWrite alone at the root. A folder
     * becomes a sub-folder named fileNameToWrite with each child added under it. Failures are
     * logged per item, and the current entry and input stream are closed in finally.
     */
    public void addFilesToZip(String folderName, String filePathToRead, String fileNameToWrite, ZipOutputStream streamToWriteZip) {
        byte[] readBuffer = new byte[1024]; /* 1kb */
        int bytesIn = 0;
        // A null or empty name makes the entry keep the source's file name, so
        // .../64bit/OSDAgentSetup.msi becomes OSDAgentSetup.msi.
        if ((fileNameToWrite == null) || (fileNameToWrite.equalsIgnoreCase(""))) {
            fileNameToWrite = ApiFactoryProvider.getFileAccessAPI().getFileName(filePathToRead);
        }
        InputStream streamToReadFile = null;
        try {
            // Under isSAS the agent's 32bit/osd/images folder is matched on its whole path string,
            // ignoring case, and its file names come from the comma-separated OSDImagefiles
            // product property instead of a directory listing.
            Boolean isImageFolder = CustomerInfoUtil.isSAS() && (OSDApiFactoryProvider.getOSDUtilAPI().getOSDAgentDownloadURL()+File.separator+"32bit"+File.separator+"osd"+File.separator+"images").equalsIgnoreCase(filePathToRead);
            if (!isImageFolder && !(new java.io.File(filePathToRead).isDirectory())) {
                // CDN paths are fetched through the OSD API with backslashes turned into forward
                // slashes; other paths go through readFile and its location check.
                if (OSDApiFactoryProvider.getOSDUtilAPI().isCDNFilePath(filePathToRead)) {
                    streamToReadFile = OSDApiFactoryProvider.getOSDAPI().sendRequestToReadStream(filePathToRead.replace("\\", "/"));
                } else {
                    streamToReadFile = readFile(filePathToRead);
                }
                String zipEntryName = "";
                if (folderName.equals("")) {
                    zipEntryName = fileNameToWrite;
                } else {
                    zipEntryName = folderName + "/" + fileNameToWrite;
                }
                ZipEntry anEntry = new ZipEntry(zipEntryName);
                streamToWriteZip.putNextEntry(anEntry);
                while ((bytesIn = streamToReadFile.read(readBuffer)) > 0) {
                    streamToWriteZip.write(readBuffer, 0, bytesIn);
                }
            } 
            else {
                String[] fileList; 
                if(isImageFolder) {
                    fileList = OSDUtil.getInstance().getOSDProductProperty("OSDImagefiles").split(",");
                } else {
                    fileList = new java.io.File(filePathToRead).list();
                }
                // File.list returns null when the path cannot be listed, which leaves the folder
                // out of the zip.
                if (fileList != null) {
                    for (String fileInDir : fileList) {
                        String fileNameInDir = ApiFactoryProvider.getFileAccessAPI().getFileName(fileInDir);

                        String fullFolderName = "";
                        if (folderName.equals("")) {
                            fullFolderName = fileNameToWrite;
                        } else {
                            fullFolderName = folderName + File.separator + fileNameToWrite;
                        }
                        // Children are passed a null name, so each keeps its own file name inside
                        // the sub-folder.
                        addFilesToZip(fullFolderName, filePathToRead + File.separator + fileNameInDir, null, streamToWriteZip);
                    }
                }
            }

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while adding file " + filePathToRead + " to zip....", e);
        } finally {
            try {
                streamToWriteZip.closeEntry();
            } catch (Exception e) {
                osdLogger.log(Level.WARNING, "Exception while closing the zip output stream entry");
            }
            try {
                if (streamToReadFile != null) {
                    streamToReadFile.close();
                }
            } catch (IOException ie) {
                osdLogger.log(Level.WARNING, "Exception while closing the input stream");
            }
        }
    }
    
    /**
     * Writes false to IS_CUSTOM_LOGO_ENABLE only when that column is null; an existing true or
     * false is left as is, and a missing customer row changes nothing.
     */
    public void updateDefaultCustomerIsLogoEnable(Long customerID) {
        try {
            Criteria customerInfoCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            DataObject customerInfoDO = SyMUtil.getPersistence().get("CustomerInfo", customerInfoCriteria);
            if(!customerInfoDO.isEmpty()) {
                Row customerInfoRow = customerInfoDO.getFirstRow("CustomerInfo");
                if(customerInfoRow.get("IS_CUSTOM_LOGO_ENABLE") == null) {
                    osdLogger.log(Level.INFO, "is logo is null for defaultCustomer updating it...");
                    customerInfoRow.set("IS_CUSTOM_LOGO_ENABLE",false);
                    customerInfoDO.updateRow(customerInfoRow);
                    SyMUtil.getPersistence().update(customerInfoDO);
                }
                
            }
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception in updateDefaultCustomerIsLogoEnable() : ", ex);
        }
    }
    
    /**
     * Handles a boot report from a target that started OSD boot media. It reads PE_TOOL_INFO from
     * the request, records counters for media type, static IP and boot environment, logs an event
     * naming the MAC address, media and office, and adds one to BOOTED_COUNT of the booted media
     * row. Event arguments are joined with @@@ as separator. A missing key or non-numeric value
     * throws, is logged to the media log and rethrown, and later steps do not run.
     */
    public void processAgentBootInfoJSON(Hashtable agentBootInfoReqHash, Long clientId) throws Exception {

        boolean isLatestMediaVersion =true;
        try {
            Hashtable mediaBootInfoHash = (Hashtable) agentBootInfoReqHash.get("PE_TOOL_INFO");

            String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(Long.valueOf(mediaBootInfoHash.get("BRANCH_OFFICE_ID").toString()));
            String i18nKey = "osd.media.common.TARGET_MEDIA_BOOTED_EVENT";
            Object i18nArgs = agentBootInfoReqHash.get("MAC_ADDRESS") + "@@@" + mediaBootInfoHash.get("PE_MEDIA_NAME") + "@@@" + remoteOfficeName;

            // When IS_STATIC_IP_CONFIGURED is 1, the event switches to the static-IP message and
            // its arguments add the configured IP; the media name then comes from the
            // StaticIpSettings map rather than PE_TOOL_INFO.
            if (agentBootInfoReqHash.containsKey("StaticIpSettings")) {
                Hashtable staticIPSettingsHash = (Hashtable) agentBootInfoReqHash.get("StaticIpSettings");
                boolean isStaticIPConfigured = Integer.parseInt(staticIPSettingsHash.get("IS_STATIC_IP_CONFIGURED").toString()) == 1;
                if (isStaticIPConfigured) {
                    OSDMETrackUtil.getInstance().invokeMediaBootWithStaticIPMETrackListener(OSDPEMediaUtil.getInstance().getMediaType(Long.valueOf(mediaBootInfoHash.get("PE_MEDIA_TYPE").toString())) + "_" + "STATIC_IP_CONFIGURED");
                    i18nKey = "osd.media.common.TARGET_BOOT_WITH_STATIC_IP_EVENT";
                    i18nArgs = agentBootInfoReqHash.get("MAC_ADDRESS") + "@@@" + staticIPSettingsHash.get("PE_MEDIA_NAME") + "@@@" + remoteOfficeName + "@@@" + staticIPSettingsHash.get("IP_ADDRESS");
                }
            }
            OSDMETrackUtil.getInstance().invokePeMediaBootedMETrackListener(mediaBootInfoHash.get("PE_MEDIA_TYPE").toString(), mediaBootInfoHash.get("MEDIA_VERSION").toString());
            // Boot environments 3 and 4 send the counter keys named in the calls below; for
            // environment 4 only media types 1, 2 and 3 record anything.
            if (mediaBootInfoHash.containsKey("BOOT_ENVIRONMENT")) {
                Integer bootEnvironment = Integer.parseInt(mediaBootInfoHash.get("BOOT_ENVIRONMENT").toString());
                Integer peMediaType = Integer.parseInt(mediaBootInfoHash.get("PE_MEDIA_TYPE").toString());
                if (bootEnvironment == 3) {
                    OSDMETrackUtil.getInstance().invokePeMediaSDBootMETrackListener("BOOT_ENVIRONMENT_SD");
                } else if (bootEnvironment == 4) {
                    if (peMediaType == 1) {
                        OSDMETrackUtil.getInstance().invokePeMediaBootZeroTouchMETrackListener("BOOT_ENVIRONMENT_ZTD_UNICAST_PXE");
                    } else if (peMediaType == 2) {
                        OSDMETrackUtil.getInstance().invokePeMediaBootZeroTouchMETrackListener("BOOT_ENVIRONMENT_ZTD_UNICAST_USB");
                    } else if (peMediaType == 3) {
                        OSDMETrackUtil.getInstance().invokePeMediaBootZeroTouchMETrackListener("BOOT_ENVIRONMENT_ZTD_UNICAST_ISO");
                    }
                }
            }

            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // With no login name in context the system user name is used for the event.
            loginName = loginName==null?ApiFactoryProvider.getAuthUtilAccessAPI().getSystemUserName():loginName;
            DCEventLogUtil.getInstance().addEvent(10029,
                    loginName, null,
                    i18nKey, i18nArgs,
                    false, CustomerInfoUtil.getInstance().getCustomerId());

            SelectQuery peMediaDetailsSelectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            peMediaDetailsSelectQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"));
            peMediaDetailsSelectQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "MEDIA_IN_USE"));
            peMediaDetailsSelectQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "BOOTED_COUNT"));
            peMediaDetailsSelectQuery.setCriteria(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), Long.parseLong(mediaBootInfoHash.get("PE_MEDIA_ID").toString()), 0));

            DataObject peMediaDetailsDO = SyMUtil.getPersistence().get(peMediaDetailsSelectQuery);

            if (!peMediaDetailsDO.isEmpty()) {
                Row peMediaDetailsRow = peMediaDetailsDO.getRow("PEMediaDetails");
                Long bootedCount;
                // The current BOOTED_COUNT is parsed, increased by one and written back, so 4
                // becomes 5; a null count throws.
                peMediaDetailsRow.set("BOOTED_COUNT", bootedCount = (Long.parseLong(peMediaDetailsRow.get("BOOTED_COUNT").toString())+1));
                peMediaDetailsDO.updateRow(peMediaDetailsRow);
                SyMUtil.getPersistence().update(peMediaDetailsDO);
            }


            isLatestMediaVersion = OSDPEMediaUtil.getInstance().isPeMediaVersionChanged();
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception processAgentBootInfoJSON : ", ex);
            throw ex;
        }
    }

    /**
     * Sets LIVE_STATUS to NON_COMMITTED_TARGETS through DataObject.set on the DeployedMachines
     * rows fetched in the retired or deployed status and writes them back with one update. Errors
     * are logged only.
     */
    public void resetOSDLicenses() {
        try {
            osdLogger.log(Level.INFO, "starting resetOSDLicenses");
            Criteria retiredMachines = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_RETIRED_STATUS, QueryConstants.EQUAL);
            Criteria activeMachines = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);
            Criteria bothRetiredOrActive = retiredMachines.or(activeMachines);

            DataObject existingLicensesDO = SyMUtil.getPersistence().get("DeployedMachines", bothRetiredOrActive);

            if (!existingLicensesDO.isEmpty()) {
                existingLicensesDO.set("DeployedMachines", "LIVE_STATUS", OSDConstants.NON_COMMITTED_TARGETS);
                SyMUtil.getPersistence().update(existingLicensesDO);
                osdLogger.log(Level.INFO, "flushed OSD Licenses successfully");
            }

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in resetOSDLicenses :", e);
        }
    }
    /**
     * Returns the stored POST_DEPLOYMENT_TIMEOUT, creating it on first use with 4 × 60 × 60 × 1000
     * = 14400000 ms. The return type varies: a stored value comes back as a String, while the
     * first call returns the Long default, so callers go through toString. updateOSDParameter
     * swallows write errors, so a failed store makes the next call return the default again.
     */
    public Object getPostDeploymentTimeout() {
        Object postDeploymentTimeOut = null;
        try {
            postDeploymentTimeOut = getInstance().getOSDParameter("POST_DEPLOYMENT_TIMEOUT");
            if (postDeploymentTimeOut == null) {
                Long defaultPostDeploymentTimeOut = 4*60*60*1000L;                      //Set the time-out as 4 hours.
                updateOSDParameter("POST_DEPLOYMENT_TIMEOUT",String.valueOf(defaultPostDeploymentTimeOut));
                postDeploymentTimeOut = defaultPostDeploymentTimeOut;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getPostDeploymentTimeout() : ", ex);
        }
        return postDeploymentTimeOut;
    }

    /**
     * Force-deletes scannedDrivers under the OSD client-data directory with its contents; a
     * failure is logged at INFO only.
     */
    public void deleteScannedDriversFolder() {
        try {
            String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "scannedDrivers";
            ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(folderPath);
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Caught exception while removing ScannedDrivers folder : ", ex);
        }
    }

    /**
     * Adds an OSDImageComputerMapping row for the resource only when none exists; an existing
     * mapping is never changed. modelDetails must hold the manufacturer name at index 0 and the
     * model name at index 1, each resolved to an id or inserted by the get-or-create helpers. Any
     * failure, including a list shorter than two, is logged at INFO and not thrown.
     */
    public void populateManufacturerDetails(Long osdResourceID, ArrayList<String> modelDetails) throws Exception {
        try {
            Criteria osdResourceCriteria = new Criteria(Column.getColumn("OSDImageComputerMapping", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("OSDImageComputerMapping", osdResourceCriteria);
            if(dataObject.isEmpty()){
                Long manufacturerID = getInstance().getManufacturerID(modelDetails.get(0));
                Long modelID = getInstance().getModelID(modelDetails.get(1));
                Row computerMappingRow = new Row("OSDImageComputerMapping");
                computerMappingRow.set("MANUFACTURER_ID", manufacturerID);
                computerMappingRow.set("MODEL_ID", modelID);
                computerMappingRow.set("OSD_RESOURCE_ID", osdResourceID);
                dataObject.addRow(computerMappingRow);
                SyMUtil.getPersistence().add(dataObject);
            }

        } catch (Exception e) {
            osdLogger.log(Level.INFO, "Caught exception in populateManufacturerDetails : ", e);
        }

    }

    /**
     * Gives the default time zone's UTC offset in minutes for the current instant, daylight saving
     * included, as a string: a zone 5 h 30 min ahead yields 19800000 ms, then 19800 s, then "330";
     * a zone 5 h behind yields "-300".
     */
    public String getServerOffsetTime() throws Exception {

        Calendar calendar=new GregorianCalendar();
        TimeZone timezone = calendar.getTimeZone();
        Date date=new Date();
        int offSet =timezone.getOffset(date.getTime());
        int offSetSec = (offSet/1000);
        int offSetMin = (offSetSec/60);
        return String.valueOf(offSetMin);
    }
    
    /**
     * Builds a relative path with forward slashes, for example
     * client-data/12/replication-policies/ for customer 12.
     */
    public String getReplicationPolicyPath(Long customerID){
        return "client-data" + "/" + customerID  + "/" + "replication-policies" + "/";
    }
    
    /**
     * Relative path of a media's boot zip, for example osdPEMedia/Lab/MEDIA_BOOT.zip for media
     * Lab.
     */
    public String getOSDPEMediaPath(String peMediaName) {
        return  "osdPEMedia" + "/" +peMediaName + "/" + "MEDIA_BOOT.zip";
    }
    /**
     * Returns the path with the literal <arch> token; no substitution happens here.
     */
    public String getPXEServerZipPath() {
        return  "agent/<arch>/PXE-Server.zip";
    }
    
    public String getServerURL() throws Exception {
        return ApiFactoryProvider.getUtilAccessAPI().getServerURL();
    }
    
    /**
     * Loads a properties file from a plain path; a missing file gives an empty Properties, and a
     * read error is logged while the Properties object is still returned. The stream is closed in
     * the try and again in finally; closing an already closed FileInputStream has no effect.
     */
    public Properties getProperties(String confFileName) {
     Properties properties = new Properties();
     FileInputStream fileInputStream = null;
     try {

         if (new File(confFileName).exists()) {
             fileInputStream = new FileInputStream(confFileName);
             properties.load(fileInputStream);
             fileInputStream.close();
         }
     }
     catch (Exception ex) {
         osdLogger.log(Level.SEVERE, "Caught exception: " + ex);
     }
     finally {
         try {
             if (fileInputStream != null) {
                 fileInputStream.close();
             }
         }
         catch (Exception ex) {
             osdLogger.log(Level.SEVERE, "Exception while closing Stream : " + ex);
         }
     }
     return properties;
 }
    
    /**
     * Reads PXE_SERVER_RUNNING_STATE from the first OSDSettings row and returns it as stored, so a
     * null column comes back as null. A DataAccessException yields true, not false.
     */
    public Boolean isPXEServerInRunningState() {
        try {        	
            return (Boolean) SyMUtil.getPersistence().get("OSDSettings", (Criteria) null).getFirstValue("OSDSettings", "PXE_SERVER_RUNNING_STATE");
        } catch (DataAccessException e) {
        	osdLogger.log(Level.WARNING, "Exception while getting PXE server running state...", e);
            return true;
        }
    }

    /**
     * Averages DATA_TRANSFER_RATE over the office's replication rows with REPLICATION_STATUS 0
     * when isSuccess is true and 1 otherwise. -2 means no rows matched or the query failed;
     * otherwise the sum is divided by the row count with integer division, so rates 100 and 251
     * give 175. An exception while summing returns the partial sum reached.
     */
    public long getRemoteOfficeConsolidatedBandwidth(long remoteOfficeID, boolean isSuccess) {
        long dataTransferRate = -2;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            selectQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ImageReplicationDetails", "DATA_TRANSFER_RATE"));
            Criteria criteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
            if (isSuccess) {
                criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 0, QueryConstants.EQUAL));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, QueryConstants.EQUAL));
            }
            selectQuery.setCriteria(criteria);
            DataObject replicationDO = SyMUtil.getPersistence().get(selectQuery);
            if (!replicationDO.isEmpty()) {
                dataTransferRate = 0;
                int index = 0;
                Iterator<Row> rowItr = replicationDO.getRows("ImageReplicationDetails");
                while (rowItr.hasNext()) {
                    Row row = rowItr.next();
                    index++;
                    dataTransferRate += (Long) row.get("DATA_TRANSFER_RATE");
                }
                dataTransferRate /= (long) index;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception in calculating remote office bandwidth", ex);
        }
        return dataTransferRate;
    }


    /**
     * Totals IMAGE_SIZE and counts ImageDetails rows with IMAGE_STATUS 1 linked to the office; no
     * images gives {"IMAGE_SIZE":0,"COUNT":0}, while a failure before the puts returns an empty
     * object.
     */
    @SuppressWarnings("unchecked")
    public JSONObject getImageDetailsForMETrack(long remoteOfficeId) {
        JSONObject meTrackDetailsJSON = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), 1, QueryConstants.EQUAL));
            DataObject imageDetailsDO = OSDImagingUtil.getInstance().getImageDO(criteria);
            long imageCount = 0;
            long imageSize = 0;
            if (!imageDetailsDO.isEmpty()) {
                Iterator<Row> rows = imageDetailsDO.getRows("ImageDetails");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    imageSize += (Long) row.get("IMAGE_SIZE");
                    imageCount++;
                }
            }
            meTrackDetailsJSON.put("IMAGE_SIZE", imageSize);
            meTrackDetailsJSON.put("COUNT", imageCount);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting imageSize : ", ex);
        }
        return meTrackDetailsJSON;
    }

    /**
     * The local office reads images with IMAGE_STATUS 1 from the image DO; any other office reads
     * replication rows with REPLICATION_STATUS 1 for that office. Both branches then sum
     * ImageDetails rows, so the replication DataObject must carry ImageDetails rows for the totals
     * to be non-zero.
     */
    @SuppressWarnings("unchecked")
    public JSONObject getReplicatedImageDetailsForMETrack(final Long remoteOfficeID) {
        final JSONObject meTrackDetailsJSON = new JSONObject();
        try {
            DataObject imageDetailsDO;
            Criteria criteria = null;
            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                criteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, QueryConstants.EQUAL));
                imageDetailsDO = OSDRemoteOfficeUtil.getInstance().getImageReplicationDO(criteria);
            } else {
                criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), 1, QueryConstants.EQUAL);
                imageDetailsDO = OSDImagingUtil.getInstance().getImageDO(criteria);
            }
            long imageCount = 0;
            long imageSize = 0;
            if (!imageDetailsDO.isEmpty()) {
                Iterator<Row> rows = imageDetailsDO.getRows("ImageDetails");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    imageSize += (Long) row.get("IMAGE_SIZE");
                    imageCount++;
                }
            }
            meTrackDetailsJSON.put("IMAGE_SIZE", imageSize);
            meTrackDetailsJSON.put("COUNT", imageCount);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting imageSize : " , ex);
        }
        return meTrackDetailsJSON;
    }

    /**
     * Detaches a domain from OSD configuration in four passes: Mac deployment settings tied to the
     * domain are removed; templates with STATUS 1 whose target domain and image computer domain
     * are both this domain lose their TargetComputerDetails rows and are deleted; remaining STATUS
     * 1 templates targeting the domain are re-pointed at their image computer's domain by
     * mapImageDomainToTemplate or deleted when no credential is found; share repositories using
     * the domain are deleted with their branch-office link. Returns FALSE when any step throws.
     */
    public Boolean removeDomainFromOSD(final String domainName, final Long customerID) {
        try {
            osdLogger.log(Level.INFO, "Removing domain mappings from OSDeployment for domain : " + domainName);
            
            DataObject macSettingsDomainDO = OSDDeploymentUtil.getInstance().getMacSettingsDomainDO(domainName);
            if(!macSettingsDomainDO.isEmpty()) {
            	osdLogger.log(Level.INFO, "Removing MacSettings domain mapping for domain : " + domainName);
            	Iterator<Row> macSettingsDomainIte = macSettingsDomainDO.getRows("MacSettingsDomains");
            	while(macSettingsDomainIte.hasNext()) {
            		MacDeploymentSettings.getInstance().removeMacSettings((Long)macSettingsDomainIte.next().get("MAC_SETTINGS_ID"));
            	}
            }
            
            final Long domainID = SoMADUtil.getInstance().getResourceIDForDomain(domainName, customerID);
            
            Criteria templateDomainCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL);
            templateDomainCriteria = templateDomainCriteria.and(new Criteria(Column.getColumn("TargetComputerDetails","SET_DOMAIN_ID"),domainID,QueryConstants.EQUAL));
            templateDomainCriteria = templateDomainCriteria.and(new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
            DataObject templateDomainDO = OSDDeploymentUtil.getInstance().getTemplateDomainCredentialDO(templateDomainCriteria);
            
            if (templateDomainDO != null && !templateDomainDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Removing template domain mapping for domain (template & image mapped to same domain): " + domainName);
                templateDomainDO.deleteRows("TargetComputerDetails", (Criteria)null);
                SyMUtil.getPersistence().update(templateDomainDO);
                final List templateIDList = DBUtil.getColumnValuesAsList(templateDomainDO.getRows("DeploymentTemplate"), "TEMPLATE_ID");
                OSDDeploymentUtil.getInstance().deleteTemplates(templateIDList);
            }
            
            Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL);
            templateCriteria = templateCriteria.and(new Criteria(Column.getColumn("TargetComputerDetails", "SET_DOMAIN_ID"), domainID, QueryConstants.EQUAL));
            final DataObject templateDetailsDO = OSDDeploymentUtil.getInstance().getTemplateDomainCredentialDO(templateCriteria);
            if (templateDetailsDO != null && !templateDetailsDO.isEmpty()) {
                final List templateIDs = DBUtil.getColumnValuesAsList(templateDetailsDO.getRows("DeploymentTemplate"), "TEMPLATE_ID");
                final List templateToDeleteList = mapImageDomainToTemplate(templateIDs);
                if (!templateToDeleteList.isEmpty()) {
                    OSDDeploymentUtil.getInstance().deleteTemplates(templateToDeleteList);
                }
            }
            final DataObject shareRepoDomainDO = OSDShareRepository.getInstance().getShareRepoDomainDO(domainID);
            if (!shareRepoDomainDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Removing share repository domain mapping for domain : " + domainName);
                final List shareRepoIDList = DBUtil.getColumnValuesAsList(shareRepoDomainDO.getRows("ShareRepository"), "SHARE_REPOSITORY_ID");
                for (final Object shareRepoID : shareRepoIDList) {
                    final Long roID = (Long)shareRepoDomainDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), shareRepoID, QueryConstants.EQUAL)).get("BRANCH_OFFICE_ID");
                    OSDShareRepository.getInstance().deleteShareRepository((Long)shareRepoID, roID, false);
                }
            }
            return Boolean.TRUE;
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while removing domain mapping in OSDeployment for domain : " + domainName);
            return Boolean.FALSE;
        }
    }

    /**
     * Reads conf/OSDeployer/osd-product.conf under the installation directory. An absent key gives
     * an empty string; a read failure gives null, so callers that split the value, such as
     * addFilesToZip, need the file to be readable.
     */
    public String getOSDProductProperty(final String key) {
        String value = null;

        try {
            String confname = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "osd-product.conf";
            osdLogger.log(Level.FINE, "***********getOSDProductProperty***********confname: " + confname);
            Properties props = FileAccessUtil.readProperties(confname);
            value = props.getProperty(key);
            if (value == null) {
                value = "";
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting OSD product property: " + key, ex);
        }

        return value;
    }


    /**
     * Reacts to changed server information: the server-info row is refreshed first, then for one
     * customer, or for all customers when customerID is null, the old MST files are deleted and
     * OSDConfig.json is rewritten from the refreshed row. Failures are logged only.
     */
    public void dcServerInfoModified(final Long customerID) {
        try {
            final DataObject serverInfoDO = this.updateServerInfo("OSDServerInfo");
            if (customerID != null) {
                this.deleteMST(customerID);
                this.addOrUpdateServerInfoJSONForCustomer(serverInfoDO, customerID);
            }
            else {
                this.deleteMSTForAllCustomers();
                this.addOrUpdateServerInfoJSON(serverInfoDO);
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while updating Server info from DC...", e);
        }
    }

    public boolean validateIP(final String ipAddress) {
        boolean isValidIP = false;
        if (!ipAddress.isEmpty()) {
            final Pattern pattern = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
            final Matcher matcher = pattern.matcher(ipAddress);
            isValidIP = matcher.matches();
        }
        return isValidIP;
    }

    /**
     * Removes the id from the cached OSD_MANUAL_COMPUTER_NAME_ASSIGNED set and stores the set
     * back; a missing set or absent id leaves the cache alone. The scope argument 2 must match the
     * one used wherever the set is written.
     */
    public void removeDeploymentIdFromCache(final Long deploymentID) {
        final HashSet<Long> manualComputerNameDeploymentIds = (HashSet<Long>)ApiFactoryProvider.getCacheAccessAPI().getCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED", 2);
        if (manualComputerNameDeploymentIds != null && manualComputerNameDeploymentIds.contains(deploymentID)) {
            manualComputerNameDeploymentIds.remove(deploymentID);
            ApiFactoryProvider.getCacheAccessAPI().putCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED", manualComputerNameDeploymentIds, 2);
        }
    }

    /**
     * Returns IS_SKIP_ALLOWED from the customer parameters; when the row is missing it inserts
     * "true" for the current customer and reads again through a recursive call.
     */
    public String getCompIndexSkipValue() {
        String isIndexSkip = getInstance().getOSDCustomerParameter("IS_SKIP_ALLOWED");
        if (isIndexSkip == null) {
            getInstance().setOSDCustomerParams("IS_SKIP_ALLOWED", "true", CustomerInfoUtil.getInstance().getCustomerId());
            isIndexSkip = getCompIndexSkipValue();
        }
        return isIndexSkip;
    }

    /**
     * Copies the auth_token and dynamic_key security parameters into VALUE1 and VALUE2, using
     * empty strings for missing ones because Properties refuses null values.
     */
    public java.util.Properties getAuthProperties() {
        java.util.Properties authProperties = new java.util.Properties();
        String authToken = SecurityUtil.getSecurityParameter("auth_token");
        String dynamicKey = SecurityUtil.getSecurityParameter("dynamic_key");
        authProperties.put("VALUE1", authToken != null ? authToken : "");
        authProperties.put("VALUE2", dynamicKey != null ? dynamicKey : "");
        return authProperties;
    }


    /**
     * Defaults to enabled: only a stored value equal to false in any letter case returns "false";
     * a missing row or any other text returns "true".
     */
    public String getAutomaticDriverCollection() {
        String isAutoDriverCollectionEnabled = getInstance().getOSDCustomerParameter("AUTOMATIC_DRIVER_COLLECTION");
        if (isAutoDriverCollectionEnabled != null && isAutoDriverCollectionEnabled.equalsIgnoreCase("false")) {
            isAutoDriverCollectionEnabled = "false";
        } else {
            isAutoDriverCollectionEnabled = "true";
        }
        return isAutoDriverCollectionEnabled;
    }



    /**
     * Tries to install the image creator through an existing agent and reports whether that was
     * started. Checks run in order and each returns false: a remote office, a product that is not
     * isDC, and a computer without that agent. Only a true result from installImageCreator gives
     * true.
     */
    public boolean pushOSDAgentThroughDCAgent(final String computerName, final String domainName, final Long remoteOfficeID, final Long customerID) {
        if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
            osdLogger.log(Level.INFO, "Push install via DC Agent is not supported for Remote offices");
            return false;
        }
        if (!CustomerInfoUtil.isDC()) {
            osdLogger.log(Level.INFO, "Push install via DC Agent not possible for OSD Standalone customers");
            return false;
        }
        if (!DCOSDUtil.getInstance().isDCAgentInstalled(computerName, domainName, customerID)) {
            osdLogger.log(Level.INFO, "DC Agent not installed on " + domainName + "\\" + computerName);
            return false;
        }
        final boolean isDCAgentAvailable = DCOSDUtil.getInstance().installImageCreator(computerName, domainName, remoteOfficeID, customerID);
        if (!isDCAgentAvailable) {
            osdLogger.log(Level.INFO, "Image creator installation through DC Agent could not be initiated");
        }
        return isDCAgentAvailable;
    }


    /**
     * Compares the resource's OSD_AGENT_VERSION with AGENT_VERSION of the server-info row as
     * trimmed strings, ignoring case; any difference counts as old, so a newer agent also gives
     * true. "--", an empty version, an unknown resource or any exception give false.
     */
    public boolean isOldVersionAgentInstalled(final Long resourceID) {
        boolean isOldOsdAgentVersionInstalled = false;
        try {
            final DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(resourceID);
            final DataObject osdServerInfoDO = OSDUtil.getInstance().getOSDServerInfoDO();
            if (!osdResourceDO.isEmpty()) {
                final String osdAgentInstalledVersion = osdResourceDO.getFirstValue("OSDResource", "OSD_AGENT_VERSION").toString().trim();
                final String currentAgentVersion = osdServerInfoDO.getFirstRow("OSDServerInfo").get("AGENT_VERSION").toString().trim();
                if (!osdAgentInstalledVersion.equalsIgnoreCase("--") && !osdAgentInstalledVersion.isEmpty()) {
                    isOldOsdAgentVersionInstalled = !osdAgentInstalledVersion.equalsIgnoreCase(currentAgentVersion);
                }
                else {
                    isOldOsdAgentVersionInstalled = false;
                }
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in isOldVersionAgentInstalled() : ", e);
        }
        return isOldOsdAgentVersionInstalled;
    }


    /**
     * Compares dotted numeric versions part by part and returns 1, -1 or 0: "10.1.5" against
     * "10.2" gives -1 at the second part (1 < 2), and "1.0" against "1.0.0" gives 0 because a
     * missing part counts as 0. A null or empty version1 returns -1 at once, whatever version2 is.
     * Parts are expected to hold digits only, since each character is converted by subtracting
     * '0'.
     */
    public int versionCompare(final String version1, final String version2) {
        if (version1 == null || version1.isEmpty() || version1.equals("")) {
            return -1;
        }
        int versionNum1 = 0;
        int versionNum2 = 0;
        int j = 0;
        for (int i = 0; i < version1.length() || j < version2.length(); ++i, ++j) {
            while (i < version1.length() && version1.charAt(i) != '.') {
                versionNum1 = versionNum1 * 10 + (version1.charAt(i) - '0');
                ++i;
            }
            while (j < version2.length() && version2.charAt(j) != '.') {
                versionNum2 = versionNum2 * 10 + (version2.charAt(j) - '0');
                ++j;
            }
            if (versionNum1 > versionNum2) {
                return 1;
            }
            if (versionNum2 > versionNum1) {
                return -1;
            }
            // Both accumulators are reset so the next part starts from zero; the loop header's
            // increments step over the dots.
            versionNum2 = (versionNum1 = 0);
        }
        return 0;
    }
    
    /**
     * Returns the DataObject of machines in the id list that have the deployed status; counting
     * the rows is left to the caller.
     */
    public DataObject getMachineDeployedCount(final List machineIdList) throws Exception {
        try {
            Criteria machineCrit = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineIdList.toArray(), QueryConstants.IN, false);
            machineCrit = machineCrit.and(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);
            return this.getDeployedMachinesDO(machineCrit);
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception while getting MacAddress DeployedCount : ", ex);
            throw ex;
        }
    }

    /**
     * For each template id, loads the template with STATUS 1 and reads the domain of its image
     * computer from OSDResource.COMPUTER_DOMAIN_NAME. The credential is the domain's root
     * credential, or else its first managed credential; when one is found the template's target
     * domain and credential are rewritten to it, otherwise the id is collected for deletion. An
     * exception stops the loop and returns the ids gathered so far.
     */
    private List mapImageDomainToTemplate(final List templateIDs) {
        final List templateToDelete = new ArrayList();
        try {
            for (final Object templateID : templateIDs) {
                Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL);
                templateCriteria = templateCriteria.and(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID.toString(), QueryConstants.EQUAL));
                final DataObject templateDetailsDO = OSDDeploymentUtil.getInstance().getTemplateDomainCredentialDO(templateCriteria);
                if (templateDetailsDO != null && !templateDetailsDO.isEmpty()) {
                    final String domainName = templateDetailsDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
                    final Long imageDomainID = SoMADUtil.getInstance().getResourceIDForDomain(domainName, CustomerInfoUtil.getInstance().getCustomerId());
                    Long credentialID = Long.valueOf(-1L);
                    final DataObject credentialDO = SoMADUtil.getInstance().getDomainRootCredentialDO(imageDomainID);
                    final List credentialIDList = SoMADUtil.getInstance().getmanagedDomainCredentialIDs(domainName);
                    if (credentialDO != null && !credentialDO.isEmpty()) {
                        credentialID = Long.valueOf(credentialDO.getFirstValue("Credential", "CREDENTIAL_ID").toString());
                    }
                    else if (credentialIDList != null && !credentialIDList.isEmpty()) {
                        credentialID = Long.valueOf(credentialIDList.get(0).toString());
                    }
                    if (!credentialID.equals(-1L)) {
                        templateDetailsDO.set("TargetComputerDetails", "SET_DOMAIN_ID", imageDomainID);
                        templateDetailsDO.set("TargetComputerDetails", "SET_CREDENTIAL_ID", credentialID);
                        SyMUtil.getPersistence().update(templateDetailsDO);
                        this.osdLogger.log(Level.INFO, "Mapping template : {0} domain to {1} & credential ID : {2}: ", new Object[]{templateID, domainName, credentialID });
                    }
                    else {
                        templateToDelete.add(templateID);
                    }
                }
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in mapImageDomainToTemplate", e);
        }
        return templateToDelete;
    }

    // to get the server info JSON for selected remote office
    public JSONObject getServerInfoJSON(final Long remoteOfficeID) throws Exception {

        JSONObject serverInfoJSON = new JSONObject();

        try {
            if (remoteOfficeID != null && !remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                DataObject serverInfoDO = DCOSDUtil.getInstance().getDSServerDetailsDO(remoteOfficeID);
                Row dsRow = serverInfoDO.getFirstRow("DisServerDetails");

                String[] dsIpAddresses = dsRow.get("DS_IPADDRESS").toString().split(",");
                serverInfoJSON.put("SERVER_IP", dsIpAddresses[0]);
                serverInfoJSON.put("ALTERNATE_IP", new JSONArray(Arrays.asList(dsIpAddresses)));
                serverInfoJSON.put("FQDN", dsRow.get("DS_DNS_NAME"));
                serverInfoJSON.put("SERVER_NAME", DCOSDUtil.getInstance().getResourceDO((Long) dsRow.get("RESOURCE_ID")).getFirstValue("Resource", "NAME"));
                serverInfoJSON.put("PORT", Integer.parseInt(dsRow.get("DS_PORT").toString()));
                serverInfoJSON.put("SECURE_PORT", Integer.parseInt(dsRow.get("DS_HTTPS_PORT").toString()));
            } else {
                DataObject serverInfoDO = SyMUtil.getPersistence().get("OSDServerInfo", (Criteria) null);
                serverInfoJSON.put("SERVER_IP", serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_MAC_IPADDR"));
                serverInfoJSON.put("ALTERNATE_IP", new JSONArray().put(serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_SEC_IPADDR")));
                serverInfoJSON.put("FQDN", serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_FQDN"));
                serverInfoJSON.put("SERVER_NAME", serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_MAC_NAME"));
                serverInfoJSON.put("PORT", Integer.parseInt(serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_PORT").toString()));
                serverInfoJSON.put("SECURE_PORT", Integer.parseInt(serverInfoDO.getFirstValue("OSDServerInfo", "HTTPS_PORT").toString()));
            }

            return serverInfoJSON;

        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getting server info details...", e);
            throw e;
        }
    }

    /**
     * These check methods return true or throw, because whiteListPath never returns false; their
     * roots are osdDriverVendor and osdPEMedia under the installation directory, and the canonical
     * OSD client-data directory.
     */
    public Boolean checkDriverVendorDir(String path) throws Exception {
        return whiteListPath(new File(path), getInstance().getCanonicalServerInstallation() + File.separator + "osdDriverVendor");
    }

    public Boolean checkClientDir(String path) throws Exception {
        return whiteListPath(new File(path), getInstance().getCanonicalClientDataDir());
    }

    public Boolean checkMediaDir(String path) throws Exception {
        return  whiteListPath(new File(path), getInstance().getCanonicalServerInstallation() + File.separator + "osdPEMedia");
    }

    /**
     * The allowed root is the canonical installation directory, or its parent under isSAS, so in
     * that mode sibling folders of the installation also pass. Like the other checks it returns
     * true or throws.
     */
    public Boolean serverInstallationPath(File path) throws Exception {
        String serverPath = (CustomerInfoUtil.isSAS()) ? new File(getInstance().getCanonicalServerInstallation()).getParent() : getInstance().getCanonicalServerInstallation();
        return whiteListPath(path, serverPath);
    }

    public String getCanonicalServerInstallation() throws Exception {
        return new File(SyMUtil.getInstallationDir()).getCanonicalPath();
    }

    public String getCanonicalClientDataDir() throws Exception {
        return new File(OSDImagingUtil.getInstance().getOSDClientDataDir()).getCanonicalPath();
    }

    /**
     * Accepts a file only when its canonical path equals the canonical root or lies below it: with
     * root C:\Srv\App, C:\Srv\App\conf\a.json passes and C:\Srv\App2\a.json fails. A trailing
     * backslash on the root is dropped before it is resolved. Canonical resolution removes ..
     * segments, so C:\Srv\App\..\x is judged as C:\Srv\x. A rejected path or a resolution error is
     * logged at SEVERE and thrown.
     */
    public Boolean whiteListPath(File fileToCheck, String whiteListDirectory) throws Exception {
        try {
            whiteListDirectory = (whiteListDirectory.endsWith("\\")) ? whiteListDirectory.substring(0, whiteListDirectory.length()-1) : whiteListDirectory;
            whiteListDirectory = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(whiteListDirectory);
            String fileToCheckPath = fileToCheck.getCanonicalPath();
            // the path must be the directory itself or lie below it, not merely share its prefix
            String whiteListPrefix = whiteListDirectory.endsWith(File.separator) ? whiteListDirectory : whiteListDirectory + File.separator;
            if (!fileToCheckPath.equals(whiteListDirectory) && !fileToCheckPath.startsWith(whiteListPrefix)) {
                osdLogger.log(Level.SEVERE, "Exception in checkCanonicalPath path : " + fileToCheckPath + ", Whitelist path : " + whiteListDirectory);
                throw new Exception("Exception validating directory");
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in whiteListPath:", e);
            throw e;
        }
        return true;
    }

    /**
     * Unlike writeJSONToFile, it neither creates folders nor deletes an existing file first;
     * content is encoded with the platform default charset.
     */
    public void writeStringToFile(String filePath, String content) throws Exception {
        try {
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            fileAccessAPI.writeFile(filePath, content.getBytes());
        } catch (Exception exception) {
            osdLogger.log(Level.WARNING, "Exception in writing content to file : " + filePath, exception);
            throw exception;
        }
    }

    // To get the file under a particular folder
    // Need to do recursion to get the path of file if it is placed inside the folder
    public String getFileInFolder(String fileName, String path) throws Exception {

        // Depth-first search: entries are taken in list order, a folder is searched before its
        // later siblings, and the first name matching ignoring case wins, so with a/x.txt listed
        // before b/X.TXT, a/x.txt is returned. null means no match anywhere below path.
        FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
        List fileList = fileAccessAPI.getAllFilesList(path, null, null);

        for (Object fileObj : fileList) {
            String filePath = fileObj.toString();
            if (fileAccessAPI.isDirectory(filePath)) {
                String file = getFileInFolder(fileName, filePath);
                if (file != null) {
                    return file;
                }
            } else if (fileAccessAPI.getFileName(filePath).equalsIgnoreCase(fileName)) {
                return filePath;
            }
        }
        return null;
    }

    /**
     * Sums file sizes from getAllFilesList under directory; with a non-empty fileNames only files
     * whose bare name is in the list count, compared with exact case. An exception returns the sum
     * reached so far, so the result is never null.
     */
    public Long getFolderSize(final String directory, final List<String> fileNames) {
        long length = 0;
        try {
            List<String> filesListWithPath = ApiFactoryProvider.getFileAccessAPI().getAllFilesList(directory, null, null);
            for (String fileNameWithPath : filesListWithPath) {
                if (fileNames != null && !fileNames.isEmpty()) {
                    String fileName = ApiFactoryProvider.getFileAccessAPI().getFileName(fileNameWithPath);
                    if (fileNames.contains(fileName)) {
                        length += ApiFactoryProvider.getFileAccessAPI().getFileSize(fileNameWithPath);
                    }
                } else {
                    length += ApiFactoryProvider.getFileAccessAPI().getFileSize(fileNameWithPath);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting folder size...", e);
        }
        return length;
    }

    /**
     * True when at least one PEMediaDetails row has one of the listed MEDIA_STATUS values and
     * MEDIA_VERSION 10.1.2138.WS; a data access error gives false.
     */
    public Boolean getWSAuthMessageStatus() {
        try {
            osdLogger.log(Level.INFO, "Scheduler created");
            Criteria expiredMedia = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new int[]{-2, -6, 8, -5, 6}, 8);
            expiredMedia = expiredMedia.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_VERSION"), "10.1.2138.WS", 0));
            DataObject mediaDO = MediaUtil.getInstance().getMediaDO(expiredMedia);
            return mediaDO != null && !mediaDO.isEmpty() ? true : false;
        }
        catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getting WS AuthMessageStatus");
            return false;
        }
    }

    /**
     * All rows of OSDServerInfo; callers read the first row.
     */
    public DataObject getOSDServerInfoDO() throws Exception {
        try {
            return SyMUtil.getPersistence().get("OSDServerInfo", (Criteria) null);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in Settings DO " + ex);
            throw ex;
        }
    }

    /**
     * These feature switches each read one key from the general product properties and are false
     * when the key is missing or not "true" in any letter case. This one decides whether
     * createDynamicImageCreatorZip generates MST files.
     */
    public boolean isInstallationThroughJSONEnabled() {
        String enableOSDJSONInstallation = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("enableOSDJSONInstallation");
        return enableOSDJSONInstallation == null ? false : Boolean.parseBoolean(enableOSDJSONInstallation);
    }

    public boolean isNSCommunicationEnabled() {
        String enableOSDNSCommunication = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("enableOSDNSCommunication");
        return enableOSDNSCommunication == null ? false : Boolean.parseBoolean(enableOSDNSCommunication);
    }

    public boolean isDSMediaCreationEnabled() {
        String enableOSDDSMediaCreation = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("enableOSDDSMediaCreation");
        return enableOSDDSMediaCreation == null ? false : Boolean.parseBoolean(enableOSDDSMediaCreation);
    }

    public boolean isProfileBackupEnabled() {
        String isProfileBackupEnabled = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("enableProfileBackup");
        return isProfileBackupEnabled == null ? false : Boolean.parseBoolean(isProfileBackupEnabled);
    }

    public boolean isStandaloneDeploymentEnabled() {
        String isStandaloneDeploymentEnabled = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("enabledStandaloneDeployment");
        return isStandaloneDeploymentEnabled == null ? false : Boolean.parseBoolean(isStandaloneDeploymentEnabled);
    }

    public boolean isMulticastEnabled() {
        String isMulticastEnabled = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("enableMulticastDeployment");
        return isMulticastEnabled == null ? false : Boolean.parseBoolean(isMulticastEnabled);
    }

    public boolean isWOLEnabled() {
        String isWOLEnabled = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("enableWakeOnLan");
        return isWOLEnabled == null ? false : Boolean.parseBoolean(isWOLEnabled);
    }

    /**
     * Boolean.parseBoolean already returns false for null, so this switch behaves like the others
     * without an explicit null check.
     */
    public boolean isSingleDriverRepositoryEnabled() {
        final String enableOSDSingleDriverRepository = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("enableOSDSingleDriverRepository");
        return Boolean.parseBoolean(enableOSDSingleDriverRepository);
    }

    /**
     * Schedules OSDEventTimeoutTask to run once after a delay chosen by action: 8 waits the
     * passcode lockout period in minutes, 11 the status sync frequency in minutes, and any other
     * action 900000 ms, which is 15 minutes. A 30-minute lockout gives 30 × 60 × 1000 = 1800000
     * ms. The ids travel as {"id":[...]} in the task property, and the task name carries the
     * action and start time. Failures are logged only.
     */
    public void invokeEventTimeoutScheduler(List<Long> ids, int action) {
        try {
            osdLogger.log(Level.INFO, "Scheduler created");
            Long currentTime = System.currentTimeMillis();
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "OSDEventTimeoutTask_" + action + "_" + currentTime);
            if (action == 8) {
                int lockoutPeriod = OSDPasscodePolicyUtil.getInstance().getPasscodeLockoutPeriod();
                taskInfoMap.put("schedulerTime", currentTime + (lockoutPeriod * 60L * 1000L));
                }
            else if (action == 11) {
                    Long sgsStatusSyncFrequency = OSDApiFactoryProvider.getOSDUtilAPI().getSGSStatusSyncFrequency();
                    taskInfoMap.put("schedulerTime", currentTime + (sgsStatusSyncFrequency*60 * 1000L));
                    }
            else {
                    taskInfoMap.put("schedulerTime", currentTime + 900000L);
                 }
            Properties taskProp = new Properties();
            JSONObject taskIDJSON = new JSONObject();
            taskIDJSON.put("id", ids);
            taskProp.setProperty("task", taskIDJSON.toString());
            taskProp.setProperty("action", String.valueOf(action));
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay("com.me.osd.server.scheduler.OSDEventTimeoutTask", taskInfoMap, taskProp);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in invokeEventTimeoutScheduler {0}", e);
        }
    }

    /**
     * Null-safe close; an SQLException from close reaches the caller.
     */
    public void closeDataSet(DataSet dataSet) throws SQLException {
        if (dataSet != null) {
            dataSet.close();
        }
    }

    /**
     * Sets the current thread's customer context, and only when isMSP is true; otherwise it does
     * nothing. In that mode a null or blank id throws. "all" in any letter case turns on the
     * summary-page flag; the value is passed on as the customer id together with the client-call
     * and customer-filter flags, and later code on the same thread sees them.
     */
    public void setCustomerIdInLocalThread(String customerIDStr) throws Exception {
        try {
            if (CustomerInfoUtil.getInstance().isMSP()) {
                if (customerIDStr == null || customerIDStr.trim().isEmpty()) {
                    osdLogger.log(Level.WARNING, "Exception caught while Setting CustomerId in LocalThread...");
                    throw new Exception("Exception caught while Setting CustomerId in LocalThread...");
                }
                CustomerInfoThreadLocal.setIsClientCall("true");
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
                String isSummaryPage = (customerIDStr.equalsIgnoreCase("all")) ? "true" : "false";
                CustomerInfoThreadLocal.setSummaryPage(isSummaryPage);
                CustomerInfoThreadLocal.setCustomerId(customerIDStr);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while Setting CustomerId in LocalThread...{0}", e);
            throw e;
        }
    }

    /**
     * Null-safe close; an SQLException from close reaches the caller.
     */
    public void closeConnection(Connection conn) throws SQLException {
        if (conn != null) {
            conn.close();
        }
    }

    /**
     * Returns the ids of machines in the given live statuses whose MAC the license API reports as
     * managed for the current customer. One query loads the machines with their MAC rows, the
     * license API is asked about each MAC, and the DeployedMachines rows with those MAC ids are
     * then picked from the same DataObject without a second query. Errors are logged and the set
     * built so far, possibly empty, is returned.
     */
    public HashSet<Long> getManagedMachinesSet(Integer[] liveStatuses) {

        SelectQuery selectDeployedOrRetiredMachines = new SelectQueryImpl(Table.getTable("DeployedMachines"));
        Criteria deployedOrRetiredCrit = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), Arrays.stream(liveStatuses).toArray(), QueryConstants.IN);

        selectDeployedOrRetiredMachines.addSelectColumn(Column.getColumn("DeployedMachines", "MACHINE_ID"));
        selectDeployedOrRetiredMachines.addSelectColumn(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"));
        selectDeployedOrRetiredMachines.addSelectColumn(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"));
        selectDeployedOrRetiredMachines.addSelectColumn(Column.getColumn("DeployedMachines", "MAC_ADDRESS_ID"));
        selectDeployedOrRetiredMachines.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.INNER_JOIN));
        selectDeployedOrRetiredMachines.setCriteria(deployedOrRetiredCrit);

        HashSet<Long> managedMachineIDList = new HashSet<Long>();
        try {
            DataObject managedMachinesDO = SyMUtil.getPersistence().get(selectDeployedOrRetiredMachines);
            ArrayList<Long> managedMacIDs = new ArrayList<Long>();

            Iterator iterator = managedMachinesDO.getRows("DeployedMACAddresses");
            while (iterator.hasNext()) {
                Row deployedMACAddress = (Row) iterator.next();
                String macAddress = deployedMACAddress.get("MAC_ADDRESS").toString();
                if (LicenseProvider.getInstance().getDCLicenseAPI().isManagedMacAddress(macAddress, CustomerInfoUtil.getInstance().getCustomerId())) {
                    managedMacIDs.add(Long.valueOf(deployedMACAddress.get("MAC_ADDRESS_ID").toString()));
                }
            }

            Criteria managedMachinesCrit = new Criteria(Column.getColumn("DeployedMachines", "MAC_ADDRESS_ID"), managedMacIDs.toArray(), QueryConstants.IN);
            iterator = managedMachinesDO.getRows("DeployedMachines", managedMachinesCrit);
            while (iterator.hasNext()) {
                Row deployedMachinesRow = (Row) iterator.next();
                Long machineID = Long.valueOf(deployedMachinesRow.get("MACHINE_ID").toString());
                managedMachineIDList.add(machineID);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "exception while getManagedMachinesList", e);
        }
        return managedMachineIDList;
    }

    /**
     * Builds a code of codeLength characters: while it is shorter than codeLength / 2, characters
     * from allowedCharacters are appended; after that, digits are inserted at random positions
     * below the current length, so the last character always comes from the first phase. For
     * codeLength 6 and letters A to Z, three letters are appended and three digits inserted,
     * giving something like 4Q7X1L; for odd lengths the digits are the larger share.
     */
    public String generateRandomCode(String allowedCharacters, int codeLength) {
        final StringBuilder codeBuilder = new StringBuilder();
        SecureRandom randomGenerator = new SecureRandom();
        while (codeBuilder.length() < codeLength) {
            int index;
            if (codeBuilder.length() >= codeLength / 2) {
                allowedCharacters = "1234567890";
                index = (int) (randomGenerator.nextFloat() * allowedCharacters.length());
                int randomPosition = new SecureRandom().nextInt(codeBuilder.length());
                codeBuilder.insert(randomPosition, allowedCharacters.charAt(index));
            } else {
                index = (int) (randomGenerator.nextFloat() * allowedCharacters.length());
                codeBuilder.append(allowedCharacters.charAt(index));
            }
        }

        return codeBuilder.toString();
    }

    /**
     * A null customerID is turned into a NullPointerException before the lookup, logged at SEVERE
     * and thrown, so the secure-comm path helpers fail the same way for a null customer.
     */
    public String getClientDataDir(Long customerID) throws Exception {
        try {
            if(customerID == null) {
                throw new NullPointerException();
            }
            return DCMetaDataUtil.getInstance().getClientDataDir(customerID);
        }
        catch(Exception e) {
            osdLogger.log(Level.SEVERE, "There are no customers to create client folder", e);
            throw e;
        }
    }

    /**
     * Returns server-certificates/SecureCommDetails.json under the customer's client data
     * directory, asking SecurityUtil to create the file first when it does not exist. Both zip and
     * EXE packaging call it before packing the file.
     */
    public String checkAndGetSecureCommDetailsJSONPath(Long customerID) throws Exception{
        try {
            String secureCommJSONPath = getInstance().getClientDataDir(customerID) +
                    File.separator + "server-certificates" + File.separator + "SecureCommDetails.json";
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            if(!fileAccessAPI.isFileExists(secureCommJSONPath)) {
                SecurityUtil.createSecureCommJson(customerID);
            }
            return secureCommJSONPath;
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occured while creating certificate JSON", e);
            throw e;
        }
    }

    /**
     * The same path without the existence check or creation.
     */
    public String getSecureCommDetailsJSONPath(Long customerID) throws Exception{
        return getInstance().getClientDataDir(customerID) + File.separator + "server-certificates"
                + File.separator + "SecureCommDetails.json";
    }

    /**
     * The time comes from the certificate manager, not the file system; getServerInfoServerObject
     * writes it as CertLastModifiedTime.
     */
    public Long getSecureCommDetailsJSONLastModTime(Long customerID) throws Exception {
        try {
            return ApiFactoryProvider.getCertificateManagerAPI().getSecureCommDetailsJsonModifiedTime(customerID);
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception occured while getting SecureCommDetailsJSON last modified time", e);
            throw e;
        }
    }
    
    /**
     * Handles only OSD communication errors: isOSD false throws at once. For OSD, moduleID must be
     * a key of OSDAgentConstants.EXES; an unknown id throws inside the try and is only logged, so
     * the caller sees no error. The counter is recorded with 0 as its second argument and the
     * given error code.
     */
    public void updateCommunicationMETrack(boolean isOSD, int moduleID, int internalErrorCode, long osdResourceID, long branchOfficeID, long customerID) throws Exception {
    	osdLogger.log(Level.INFO, "Communication ME Track - isOSD : {0}, Module ID : {1}, Error Code : {2}, OSDResource ID : {3}, Branch Office ID : {4}, Customer ID : {5}", new Object[] { isOSD, moduleID, internalErrorCode, osdResourceID, branchOfficeID, customerID });
    	if (isOSD) {
			try {
				String exe = OSDAgentConstants.EXES.getOrDefault(moduleID, null);
				if (exe == null) {
					throw new Exception("OSD - Invalid Module ID");
				}
				OSDMETrackUtil.getInstance().invokeCommunicationMETrackListener(exe, 0L, internalErrorCode);
			} catch (Exception e) {
				osdLogger.log(Level.WARNING, "Exception occured while updating Communication METrack", e);
			}
		} else {
			throw new Exception("This method does not handle SSL errors unrelated to OSD");
		}
    }
    
    /**
     * Turns on the isShowTCMsgBanner parameter by storing "true"; updateOSDParameter inserts or
     * updates the row and logs its own failures.
     */
    public void updateTCEnabledOrEnforcedStatus() {
        try {
            osdLogger.log(Level.INFO, "Going to enable TC Message banner");
            updateOSDParameter("isShowTCMsgBanner", "true");
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occured while updating TC status", e);
        }
    }
    
    /**
     * Reads the trusted communication status from SecurityUtil; an exception gives false, which
     * getServerInfoServerObject writes as IsThirdPartyCertEnabled "0".
     */
    public Boolean getSCValue() {
        boolean tcStatus = false;
        try {
            tcStatus = SecurityUtil.getTrustedCommunicationStatus();
            osdLogger.log(Level.INFO, "SC Value : {0}", tcStatus);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occured while getting SC Value", e);
        }
        return tcStatus;
    }
}
