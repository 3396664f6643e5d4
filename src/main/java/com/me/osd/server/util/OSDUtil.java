package com.me.osd.server.util;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Utility methods for OSD server information, the OSD configuration JSON,
 * file access helpers and agent type combination.
 */
public class OSDUtil{
	
	private static OSDUtil osdUtil = null;
	
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
	
	/**
	 * The instance is created lazily, and the method is synchronized so concurrent first calls
	 * still share one OSDUtil.
	 */
	public static synchronized OSDUtil getInstance() {
		if (osdUtil == null) {
			osdUtil = new OSDUtil();
		}
		return osdUtil;
	}
	
	public DataObject updateServerInfo(String serverTableName){
		try{
			osdLogger.log(Level.INFO, "Going to update Server Info in table : "+serverTableName);
			Hashtable<String, Object> serverInfoHash = fetchServerInfo();
			// A failed host lookup or read returns null from fetchServerInfo, and in that case
			// nothing is written.
			if(serverInfoHash == null){
				return null;
			}
			// Component checksum, CDN URL and version data are refreshed before the row is saved,
			// and only on SAS.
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
	
	public Hashtable<String, Object> fetchServerInfo(){
		try{
			Hashtable<String, Object> serverInfoHash = new Hashtable<String, Object>();
			String serverName = InetAddress.getLocalHost().getHostName();
			String hostAddress = InetAddress.getByName(serverName).getHostAddress();
			String serverFQDN = InetAddress.getLocalHost().getCanonicalHostName();
			String secAddress = "--";
			DataObject dcServerInfo = SyMUtil.getDCServerInfoDO();
			// When DCServerInfo has a row, its name, FQDN and addresses replace the local lookups.
			// The primary address is always taken from it, even when it differs from the resolved
			// one.
			if(!dcServerInfo.isEmpty()){
				String dcPrimaryAddress = dcServerInfo.getFirstValue("DCServerInfo", "SERVER_MAC_IPADDR").toString();
				if(!hostAddress.equalsIgnoreCase(dcPrimaryAddress)){
					hostAddress = dcPrimaryAddress;
				}
				secAddress = dcServerInfo.getFirstValue("DCServerInfo", "SERVER_SEC_IPADDR").toString();
				serverName = dcServerInfo.getFirstValue("DCServerInfo", "SERVER_MAC_NAME").toString();
				serverFQDN = dcServerInfo.getFirstValue("DCServerInfo", "SERVER_FQDN").toString();
			}
			// This check runs after the DCServerInfo override, so it flags the address that will
			// be stored. Loopback, link-local and the unspecified address are flagged, and the row
			// is still written.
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
			// This is stored in epoch seconds, so 1700000000123 ms is stored as 1700000000. It
			// changes on every fetch.
			serverInfoHash.put("SERVER_INSTANCE_ID", (System.currentTimeMillis()/1000));//No I18N
			// A secondary address is kept only when DCServerInfo supplied one. Otherwise the
			// primary address is repeated here, so this value is never "--".
			serverInfoHash.put("SERVER_SEC_IPADDR", secAddress.equalsIgnoreCase("--") ? hostAddress : secAddress);//No I18N
			serverInfoHash.put("SERVER_MAC_IPADDR", hostAddress);//No I18N
			return serverInfoHash;
		}catch(Exception e){
			osdLogger.log(Level.WARNING,"Exception while fetching server info : ",e);
		}
		return null;
	}
	
	public DataObject addOrUpdateServerInfo(String serverInfoTableName, Hashtable<String, Object> serverInfoHash){
		try{
			osdLogger.log(Level.INFO,"Going to Update the addOrUpdateServerInfo");
			// The whole table is read and only its first row is updated, so the table is treated
			// as holding at most one row. Only DataAccessException is caught here, so any other
			// failure reaches the caller.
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
	
	public String getTimeForTransformer(Long initiatedTime){
		String timeStr = "--";//No I18N
		try{
			Long todayStart = (Long) Utils.getStartAndEndDates("today").get("startDate");//No I18N
			Long yesterdayStart = (Long) Utils.getStartAndEndDates("yesterday").get("startDate");//No I18N
			// The comparisons are strict, so a time exactly at the start of today is labelled as
			// yesterday. A null time fails on unboxing, and the method then returns "--".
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
	
	public void addOrUpdateServerInfoJSON(DataObject serverInfoDO){
		try {
			Long[] customerIDArray = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
			// A null customer list is logged. An empty array writes nothing and logs nothing.
			if (customerIDArray != null) {
				for (Long customerID : customerIDArray) {
					// Each customer catches its own failure, so an error for one customer does not
					// stop the files for the others.
					addOrUpdateServerInfoJSONForCustomer(serverInfoDO, customerID);
				}
			} else {
				osdLogger.log(Level.WARNING,"Could not execute addOrUpdateServerInfoJSON as customer list is empty");//No i18N
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception in Server Info JSON Update : ",e);
		}
	}

	public void addOrUpdateServerInfoJSONForCustomer(DataObject serverInfoDO, Long customerID) {
		try {
			JSONObject osdObj = new JSONObject();
			JSONObject osdServerInfoObj = new JSONObject();
			// This runs before the Server object is built, which is read from the same customer's
			// data.
			updateDefaultCustomerIsLogoEnable(customerID);
			osdServerInfoObj.put("Server", getServerInfoServerObject(customerID, serverInfoDO));//NO I18N
			osdServerInfoObj.put("Agent", getServerInfoAgentObject(serverInfoDO));//NO I18N
			osdServerInfoObj.put("MSP", getServerInfoMSPObject(customerID));//NO I18N
			osdServerInfoObj.put("RO", getServerInfoROObject(customerID, serverInfoDO));//NO I18N
			osdServerInfoObj.put("Checksum", OSDApiFactoryProvider.getOSDUtilAPI().getComponentChecksum());
			osdObj.put("OSD",osdServerInfoObj);//NO I18N
			String osdClientDataDir = OSDImagingUtil.getInstance().getOSDClientDataDir(customerID);
			// The config file is written before the dependent files below are generated.
			writeJSONToFile(osdClientDataDir, "OSDConfig.json", osdObj.toString());//NO I18N
			// Imaging dependent files are generated only for a non-MSP, non-SAS setup. MST files
			// are generated for every customer.
			if (!CustomerInfoUtil.getInstance().isMSP() && !CustomerInfoUtil.isSAS()) {
				OSDRemoteOfficeUtil.getInstance().generateImagingDependentFiles(customerID);
			}
			OSDRemoteOfficeUtil.getInstance().generateMSTforROs(customerID);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception in Server Info JSON Update : ",e);
		}
	}
	
	public boolean createDir(String dirPath) throws Exception {
		try{
			FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
			File osdDirectory = new File(dirPath);
			// This returns false, without an error, when the directory already exists or
			// serverInstallationPath rejects the path.
			if(!fileAccessAPI.isFileExists(dirPath) && serverInstallationPath(osdDirectory)){
				return fileAccessAPI.createDirectory(dirPath);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in createDir() : ",e);
			throw e;
		}
		return false;
	}
	
	public InputStream readFile(String fileDir) throws Exception{
		// Paths under the User State Migration Tool folder are checked with whiteListPath against
		// the WinPE 10 tool path held in cache, instead of the installation path check.
		if(fileDir.contains("Assessment and Deployment Kit"+File.separator+"User State Migration Tool")){
			String adk10ToolPath = OSDPEMediaUtil.getInstance().getWinPE10ToolPathFromCache();
			whiteListPath(new File(fileDir), adk10ToolPath);
			return ApiFactoryProvider.getFileAccessAPI().readFile(fileDir);
		}
		else{	
			// The result of this check is not used here, so this branch depends on
			// serverInstallationPath throwing for a path it rejects.
			serverInstallationPath(new File(fileDir));
			String fileName = ApiFactoryProvider.getFileAccessAPI().getFileName(fileDir);
			// Any name that contains ".json" anywhere is read through the file access API instead
			// of the server util.
			if(!fileName.contains(".json")){ // Non-JSON files are read through the server file access util
				return FileAccessUtil.readFileFromServer(fileDir);
			}
			return ApiFactoryProvider.getFileAccessAPI().readFile(fileDir);
		}
	}
	
	public JSONObject getJSONFromFile(String fileDir) throws Exception{
		JSONObject jsonObject = new JSONObject();
		try{
			String jsonString = ApiFactoryProvider.getFileAccessAPI().readFileIntoString(fileDir);
			// A missing, empty or malformed file yields an empty JSONObject instead of an error.
			jsonObject = jsonString != null && !jsonString.isEmpty() ? new JSONObject(jsonString) : jsonObject;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getJSONFromFile() : ",e);
		}
		return jsonObject;
	}


	public void writeJSONToFile(String dir, String fileName, String jsonAsString) throws Exception{
		try{
			// A null or empty fileName treats dir itself as the full file path.
			String fileNameWithDir = "";
			if(fileName != null && !fileName.isEmpty()){
				fileNameWithDir = dir+File.separator+fileName;
			}else{
				fileNameWithDir = dir;
			}
			File jsonFile = new File(fileNameWithDir);
			FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
			// When serverInstallationPath returns false, nothing is written and no error is
			// raised.
			if(serverInstallationPath(jsonFile)) {// No I18N
				// An existing file is deleted and then rewritten, which replaces its content. A
				// new file has its directory created first when needed.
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
	
	public Boolean isServerRestartRequired(){
		Object isServerRestartRequired = this.getOSDParameter("IS_SERVER_RESTART_REQUIRED");
		// A missing parameter counts as false, and only a value that parses as "true", ignoring
		// case, counts as true.
		return (isServerRestartRequired != null) && Boolean.parseBoolean(isServerRestartRequired.toString()); 
	}
	
	public JSONObject getServerInfoServerObject(Long customerID, DataObject serverInfoDO) throws Exception{
		try{
			Properties webSettingsProps = OSDApiFactoryProvider.getOSDAPI().getWebServerSettings();
			Properties dcServerInfoProps = SyMUtil.getDCServerInfo();
			Properties authProps = getAuthProperties();
			JSONObject serverObj = new JSONObject();
			
			serverObj.put("IsWSClientConnected", "0");
			// These values are always read from the OSDServerInfo table, whatever table name
			// updateServerInfo was given. Port and HTTPS_PORT must be present, or toString() fails
			// and the exception propagates.
			serverObj.put("Name", serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_FQDN"));
			serverObj.put("WebUrl", ApiFactoryProvider.getUtilAccessAPI().getServerURL());
			serverObj.put("FlatName", serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_MAC_NAME"));
			serverObj.put("IPAddress", serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_MAC_IPADDR"));
			serverObj.put("SecIPAddress", serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_SEC_IPADDR"));
			serverObj.put("Port", serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_PORT").toString()); //no i18N
			serverObj.put("SecurePort", serverInfoDO.getFirstValue("OSDServerInfo", "HTTPS_PORT").toString()); //no i18N
			// The web server settings override these ports. Without them, the HTTP and SSL ports
			// are used.
			serverObj.put("WSPort", webSettingsProps.getProperty("ws.port", String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getHttpServerPort())));
			serverObj.put("WSSPort", webSettingsProps.getProperty("wss.port", String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getSSLPort())));
			serverObj.put("WSTimeout", "18000000");
			serverObj.put("WSPollTime", "15000");
			serverObj.put("ServerOffset", this.getServerOffsetTime());
			// When SERVER_HASH_ID is absent, the current time in epoch seconds is sent instead and
			// the server time flag is set to false.
			if (dcServerInfoProps.get("SERVER_HASH_ID") != null) {
				serverObj.put("ServerInstallTime", dcServerInfoProps.get("SERVER_HASH_ID").toString());
			} else {
				serverObj.put("ServerInstallTime", "" + System.currentTimeMillis() / 1000);
				updateServerTimeBool(false);
			}
			if (this.getSecureCommunicationStatus()) {
				serverObj.put("Protocol", "https");//No I18N
			} else {
				serverObj.put("Protocol", "http");//No I18N
			}
			serverObj.put("VALUE1", authProps.get("VALUE1"));
			serverObj.put("VALUE2", authProps.get("VALUE2"));
			serverObj.put("ACCOUNTS_OAUTH_URL", OSDApiFactoryProvider.getOSDUtilAPI().getAccountsOauthUrl());
			serverObj.put("IsThirdPartyCertEnabled",this.getSCValue()?"1":"0");
			// This goes through the singleton instead of this, which is the same object once
			// getInstance has run.
			serverObj.put("CertLastModifiedTime",OSDUtil.getInstance().getSecureCommDetailsJSONLastModTime(customerID));
			return serverObj;
		}catch(Exception e){
			osdLogger.log(Level.WARNING,"Caught Exception in getServerInfoServerObject : ", e);
			throw e;
		}
	}
		
	public JSONObject getServerInfoAgentObject(DataObject serverInfoDO) throws Exception{
		try{
			JSONObject agentObj = new JSONObject();
			// These flags are fixed values and are not read from any setting.
			agentObj.put("IsEnableRO", "yes");//NO i18N
			agentObj.put("IsEnableDP", "no");//NO i18N
			agentObj.put("Version", serverInfoDO.getFirstValue("OSDServerInfo", "AGENT_VERSION"));
			return agentObj;
		}catch(Exception e){
			osdLogger.log(Level.WARNING,"Caught Exception in getServerInfoAgentObject : ", e);
			throw e;
		}
	}
	
	public JSONObject getServerInfoMSPObject(Long customerID) throws Exception{
		try{
			Properties customerInfoProps = CustomerInfoUtil.getInstance().getCustomerInfo(customerID);
			JSONObject mspObj = new JSONObject();
			// CustomerId is sent as a string, while the names are sent as stored in the customer
			// properties.
			mspObj.put("CustomerId", customerID.toString());//No I18N
			mspObj.put("CustomerName", customerInfoProps.get("CUSTOMER_NAME"));
			mspObj.put("MSPName", customerInfoProps.get("MSP_NAME"));
			return mspObj;
		}catch(Exception e){
			osdLogger.log(Level.WARNING,"Caught Exception in getServerInfoMSPObject : ", e);
			throw e;
		}
	}
	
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
		try
		{
			int combinedAgentType = 0;
			// Every new case below must keep its break. Without it, control would fall into the
			// next case and overwrite the result.
			switch(existingAgentType)
			{
			// With no existing type, the new type is taken unchecked, so values outside the table
			// pass through unchanged.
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
}
