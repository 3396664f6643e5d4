/*
 * Holds the shared constants for the OS deployment agent and its server side. They cover installer
 * and tool file names, string keys for request and status data, and integer status, task and error
 * codes, all public static final. The class has no methods, so nothing needs to be called in any
 * order. The only value built at run time is the EXES map, which the static block fills once when
 * the class is initialized, before any code can read it. Most key strings equal their constant's
 * name, but a few differ in case or spelling, so callers should use the constants rather than
 * retyped literals.
 */
package com.me.osd.server.constants;

import java.util.HashMap;

/**
 * The class has only static members and no constructor logic. The int, long and String fields are
 * compile-time constants, so Java copies their values into every class compiled against them. If
 * one of those values changes, the classes that use it must be recompiled or they keep the old
 * value. The arrays and the map are not inlined this way.
 */
public class OSDAgentConstants {
	//Agent constants
	public static final String AGENT = "agent";
	/**
	 * Plain display strings for the product and manufacturer. The separate keys PRODUCTNAME and
	 * MANUFACTURER further down are the names these values are stored under.
	 */
	public static final String AGENT_PRODUCT_NAME = "Example OSDeployer - Image creator";
	public static final String AGENT_MANUFACTURER_NAME = "ExampleCorp";
	/**
	 * One MSI package name followed by several transform (.mst) names. The transform names share
	 * the same base and differ only in their suffix, one per install flavour: default, offline,
	 * DC, USMT, USMT offline and ZTD offline.
	 */
	public static final String AGENT_MSI_NAME = "OSDAgentSetup.msi";
	public static final String AGENT_MST_NAME = "OSDAgentSetup.mst";
	public static final String AGENT_MST_NAME_OFFLINE = "OSDAgentSetup_offline.mst";
	public static final String AGENT_MST_NAME_DC = "OSDAgentSetup_DC.mst";
	public static final String AGENT_MST_NAME_USMT = "OSDAgentSetup_usmt.mst";
	public static final String AGENT_MST_NAME_USMT_OFFLINE = "OSDAgentSetup_usmtOffline.mst";
	public static final String AGENT_MST_NAME_ZTD_OFFLINE = "OSDAgentSetup_ztdoffline.mst";
	/**
	 * Executable and library names in the agent's tool set. These are bare file names with no
	 * folder part, so any path has to be joined to them.
	 */
	public static final String AGENT_INSTALLER_SETUP_EXE_NAME = "OSManagerInstallerSetup.exe";
	public static final String AGENT_IMAGE_REPLICATION_EXE_NAME = "ImageReplicator.exe";
	public static final String AGENT_STANDALONE_DEPLOYMENT_DOWNLOADER_EXE_NAME = "OSDStandaloneDownloader.exe";
	public static final String AGENT_STANDALONE_DEPLOYMENT_LAUNCHER_EXE_NAME = "OSDStandaloneLauncher.exe";
	public static final String AGENT_MEDIA_DOWNLOADER_EXE_NAME = "OSDMediaDownloader.exe";
	public static final String AGENT_MEDIA_LAUNCHER_EXE_NAME = "OSDMediaDownloaderLauncher.exe";
	public static final String OS_MANAGER_DEPENDS_DLL_NAME = "OSManagerDepends.dll";
	public static final String SEVEN_ZIP_EXE_NAME = "7za.exe";
	/**
	 * Unlike the file names around it, this value is an upper-case token with no extension.
	 */
	public static final String PAEXEC = "PAEXEC";
	/**
	 * Only these two architecture labels are defined. Each is the bit width followed by the
	 * lower-case word "bit".
	 */
	public static final String AGENT_32_BIT = "32bit";
	public static final String AGENT_64_BIT = "64bit";
	/**
	 * File name of the agent's JSON error report. Its mixed case is kept as written.
	 */
	public static final String AGENT_ERROR_FILE_NAME = "Report.json";
	/**
	 * Carries no file extension, unlike the other file-name constants in this group.
	 */
	public static final String IMAGE_CREATOR_ZIP_FILE_NAME = "OSDImageCreator";
	public static final String AGNT_EXE_NAME = "Manage.exe";
	//Network error codes
	public static final Integer[] NETWORK_ERROR_CODES = {53, 67, 1203, 60005, 60007, 64, 1231};
	//Credential error codes
	public static final Integer[] CREDENTIAL_ERROR_CODES = {5, 86, 1326, 1330, 60009};
	//Retry not allowed error codes
	public static final Integer[] RETRY_NOT_ALLOWED_ERROR_CODES = {21, 1117};
	//Paexec error codes
	public static final Integer[] PAXEXEC_ERROR_CODES = {-1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11};
	/**
	 * A single code that is kept apart from the grouped arrays above. A check for membership in
	 * NETWORK_ERROR_CODES, CREDENTIAL_ERROR_CODES, RETRY_NOT_ALLOWED_ERROR_CODES or
	 * PAXEXEC_ERROR_CODES does not match 32, so it has to be tested on its own. The arrays hold
	 * Integer objects, so compare their elements with equals: == on boxed values above 127, such
	 * as 1203 or 60005, compares references and not values.
	 */
	public static final int PROCESS_ALREADY_USED_ERROR_CODE = 32;
	//Target disk error codes
	public static final int TARGET_DISK_ERROR_CODES = 153;
	/**
	 * Upper-case keys whose string values repeat their constant names exactly. Misspelling the
	 * constant name is a compile error, while misspelling a literal would silently miss the key.
	 */
	public static final String SERVERNAME = "SERVERNAME";
	public static final String SERVERIPADDRESS = "SERVERIPADDRESS";
	public static final String SERVERSECIPADDRESS = "SERVERSECIPADDRESS";
	public static final String SERVERPORT = "SERVERPORT";
	public static final String SERVERFLATNAME = "SERVERFLATNAME";
	public static final String SERVERSECUREPORT = "SERVERSECUREPORT";
	public static final String WSPORT = "WSPORT";
	public static final String WSSPORT = "WSSPORT";
	public static final String SERVERINSTALLTIME = "SERVERINSTALLTIME";
	public static final String SERVERPROTOCOL = "SERVERPROTOCOL";
	public static final String AGENTVERSION = "AGENTVERSION";
	/**
	 * These three keys are mixed case ("ProductName", "Manufacturer", "ProductVersion"), unlike
	 * the keys around them. String keys match case-sensitively, so "ProductName" and "PRODUCTNAME"
	 * are different keys.
	 */
	public static final String PRODUCTNAME = "ProductName";
	public static final String MANUFACTURER = "Manufacturer";
	public static final String PRODUCTVERSION = "ProductVersion";
	public static final String ENABLEREMOTEOFFICEMGMT = "ENABLEREMOTEOFFICEMGMT";
	public static final String REMOTEOFFICEID = "REMOTEOFFICEID";
	public static final String REMOTEOFFICENAME = "REMOTEOFFICENAME";
	public static final String ENABLEPROXY = "ENABLEPROXY";
	public static final String PROXYSERVERNAME = "PROXYSERVERNAME";
	public static final String PROXYUSERNAME = "PROXYUSERNAME";
	public static final String PROXYPASSWORD = "PROXYPASSWORD";
	public static final String PROXYPORT = "PROXYPORT";
	public static final String PROXYENCTYPE = "PROXYENCTYPE";
	public static final String ALLUSERS = "ALLUSERS";
	public static final String ENABLESILENT = "ENABLESILENT";
	public static final String MSPNAME = "MSPNAME";
	public static final String CUSTOMERNAME = "CUSTOMERNAME";
	public static final String CUSTOMERID = "CUSTOMERID";
	public static final String MSIRESTARTMANAGERCONTROL = "MSIRESTARTMANAGERCONTROL";
	public static final String ISWSCLIENTCONNECTED = "ISWSCLIENTCONNECTED";
	public static final String WSPOLLTIME = "WSPOLLTIME";
	public static final String WSTIMEOUT = "WSTIMEOUT";

	/**
	 * Availability and in-progress flags named by key. Each value equals its constant name.
	 */
	public static final String AGENT_AVAILABLE = "AGENT_AVAILABLE";
	public static final String IMAGE_NAME_AVAILABLE = "IMAGE_NAME_AVAILABLE";
	public static final String IMAGE_INPROGRESS = "IMAGE_INPROGRESS";
	public static final String USMT_BACKUP_INPROGRESS = "USMT_BACKUP_INPROGRESS"; 
	
	/**
	 * Install result keys that come as a status, a code and remarks, plus a marker for a received
	 * JSON. The other STATUS/CODE/REMARKS groups below follow the same three-part layout.
	 */
	public static final String AGENT_INSTALLATION_STATUS      = "AGENT_INSTALLATION_STATUS";
	public static final String AGENT_INSTALLATION_CODE        = "AGENT_INSTALLATION_CODE";
	public static final String AGENT_INSTALLATION_REMARKS     = "AGENT_INSTALLATION_REMARKS";
	public static final String AGENT_INSTALLATION_JSON_RECEIVED   = "AGENT_INSTALLATION_JSON_RECEIVED";

	/**
	 * Keys for each agent step: validate, copy, download, install, disk request and uninstall.
	 * Each step has its own "received", "success" or "message" variant.
	 */
	public static final String VALIDATE_AGENT_JSON_RECEIVED   = "VALIDATE_AGENT_JSON_RECEIVED";
	public static final String COPY_AGENT_JSON_RECEIVED       = "COPY_AGENT_JSON_RECEIVED";
	public static final String DOWNLOAD_AGENT_JSON_RECEIVED       = "DOWNLOAD_AGENT_JSON_RECEIVED";
	public static final String VALIDATE_AGENT_SUCCESS         = "VALIDATE_AGENT_SUCCESS";
	public static final String INSTALL_AGENT         = "INSTALL_AGENT";
	public static final String SEND_DISK_REQUEST = "SEND_DISK_REQUEST";
	public static final String VALIDATE_AGENT_MESSAGE         = "VALIDATE_AGENT_MESSAGE";
	public static final String UNINSTALL_AGENT_JSON_RECEIVED  = "UNINSTALL_AGENT_JSON_RECEIVED";
	public static final String UNINSTALL_AGENT_SUCCESS        = "UNINSTALL_AGENT_SUCCESS";
	public static final String UNINSTALL_AGENT_MESSAGE        = "UNINSTALL_AGENT_MESSAGE";

	//error code status for all HTTP requests with agent
	public static final String OSD_ERROR_CODE                 = "OSD_ERROR_CODE"; 
	/**
	 * Error detail keys. The SYSTEM_ and INTERNAL_ pairs each carry a module and a line number
	 * alongside their error code.
	 */
	public static final String SYSTEM_ERROR_CODE              = "SYSTEM_ERROR_CODE";
	public static final String INTERNAL_ERROR_CODE            = "INTERNAL_ERROR_CODE";

	public static final String SYSTEM_MODULE                  = "SYSTEM_MODULE";
	public static final String SYSTEM_LINE_NUM                = "SYSTEM_LINE_NUM";
	public static final String INTERNAL_MODULE                = "INTERNAL_MODULE";
	public static final String INTERNAL_LINE_NUM              = "INTERNAL_LINE_NUM";
	public static final String FILE_ACCESS_TYPE               = "FILE_ACCESS_TYPE";
	public static final String REQ_TYPE                = "REQ_TYPE";
	public static final String OSD_TASK_ID              ="OSD_TASK_ID";
	/**
	 * OSD_ERROR_MESSAGE and OSD_ERROR_MSG are distinct strings, so data stored under one is not
	 * found under the other.
	 */
	public static final String OSD_ERROR_MESSAGE              = "OSD_ERROR_MESSAGE";
	public static final String OSD_ERROR_MSG               ="OSD_ERROR_MSG";	   
	public static final String ERROR_MSG             = "ERROR_MSG";
	public static final String REMARKS            ="REMARKS";
	/**
	 * Download progress keys. The strings do not fix whether COMPLETED_PERCENT is sent as a number
	 * or as text.
	 */
	public static final String DOWNLOAD_STATUS     ="DOWNLOAD_STATUS";
	public static final String COMPLETED_PERCENT ="COMPLETED_PERCENT";
	public static final String RESPONSE_MSG ="RESPONSE_MSG";
	public static final String OSD_ERROR_IMG                  = "OSD_ERROR_IMG";
	public static final String AGENT_ERROR_JSON_WRITTEN       = "AGENT_ERROR_JSON_WRITTEN";
	public static final String AGENT_ERROR_JSON_MESSAGE       = "AGENT_ERROR_JSON_MESSAGE";
	public static final String IS_NO_IMAGE_CREATED_EVALUATOR  = "IS_NO_IMAGE_CREATED_EVALUATOR";
	public static final String IS_ENABLE_HTTP_STATUS          = "IS_ENABLE_HTTP_STATUS";

	// HTTP computer details from agent status constants
	public static final String COMPUTER_DETAILS_FROM_AGENT_STATUS      = "COMPUTER_DETAILS_FROM_AGENT_STATUS";
	/**
	 * Computer-detail keys follow the same STATUS, FAILED, REMARKS and JSON pattern as the USMT
	 * group below. They differ only by the "USMT_" infix.
	 */
	public static final String COMPUTER_DETAILS_FROM_AGENT_FAILED      = "COMPUTER_DETAILS_FROM_AGENT_FAILED";
	public static final String COMPUTER_DETAILS_FROM_AGENT_REMARKS     = "COMPUTER_DETAILS_FROM_AGENT_REMARKS";
	public static final String COMPUTER_DETAILS_FROM_AGENT_JSON        = "COMPUTER_DETAILS_FROM_AGENT_JSON";
	
	//HTTP computer USMT details from agent status constants
		public static final String COMPUTER_USMT_DETAILS_FROM_AGENT_STATUS      = "COMPUTER_USMT_DETAILS_FROM_AGENT_STATUS";
		public static final String COMPUTER_USMT_DETAILS_FROM_AGENT_FAILED      = "COMPUTER_USMT_DETAILS_FROM_AGENT_FAILED";
		public static final String COMPUTER_USMT_DETAILS_FROM_AGENT_REMARKS     = "COMPUTER_USMT_DETAILS_FROM_AGENT_REMARKS";
		public static final String COMPUTER_USMT_DETAILS_FROM_AGENT_JSON        = "COMPUTER_USMT_DETAILS_FROM_AGENT_JSON";
		
 		/**
 		 * SHARE_REPOSITORY_ID through DRIVER_SCAN_TYPE are upper-case keys. AGENT_RESOURCE_STATE
 		 * is camel-case ("AgentResourceState") and AGENT_STATE is the short word "STATE", so
 		 * neither matches its own constant name.
 		 */
 		public static final String SHARE_REPOSITORY_ID = "SHARE_REPOSITORY_ID";
		public static final String LAST_SERVER_DB_TIMESTAMP = "LAST_SERVER_DB_TIMESTAMP";
		public static final String DRIVER_SCAN_TYPE = "DRIVER_SCAN_TYPE";
		public static final String AGENT_RESOURCE_STATE = "AgentResourceState";
		
		//OSD Agent State 
		public static final String AGENT_STATE = "STATE";

	/**
	 * 11 is kept apart from the task ids below, which run from 1 to 6 with no gaps. None of those
	 * task ids equals 11.
	 */
	public static final int OSD_AGENT_INSTALLATION             = 11;
	public static final int AGENT_INSTALLATION_TASK            = 1;
	public static final int AGENT_UNINSTALLATION_TASK          = 2;
	public static final int AGENT_VALIDATION_TASK              = 3;
	public static final int AGENT_CONNECTION_TASK              = 4;
	public static final int DC_AGENT_TASK                      = 5;
	public static final int MANUAL_IMAGE_CREATOR_BROWSER_INVOKE_SUCCESS = 6;

	/**
	 * Codes for how a computer was reached: -1 for not resolved, 1 for by name, 2 for by FQDN.
	 * Each code has a matching display text in the *_TEXT constants that follow. The ints and the
	 * texts are not linked in code, so changing one requires updating its partner by hand.
	 */
	public static final int OSD_COMPUTER_NOT_RESOLVED          = -1;
	public static final int OSD_COMPUTER_RESOLVED_BY_NAME      =  1;
	public static final int OSD_COMPUTER_RESOLVED_BY_FQDN	   =  2;

	public static final String OSD_COMPUTER_NOT_RESOLVED_TEXT      = "Not reachable by Name and DNS";
	public static final String OSD_COMPUTER_RESOLVED_BY_NAME_TEXT  = "Resolved by Name";
	public static final String OSD_COMPUTER_RESOLVED_BY_FQDN_TEXT  = "Resolved by FQDN";

	/**
	 * Install, validate and copy each get STATUS, CODE and REMARKS keys. Only the copy group adds
	 * READ_KB, the key for the amount read.
	 */
	public static final String OSD_AGENT_INSTALL_STATUS  = "OSD_AGENT_INSTALL_STATUS";
	public static final String OSD_AGENT_INSTALL_CODE    = "OSD_AGENT_INSTALL_CODE";
	public static final String OSD_AGENT_INSTALL_REMARKS = "OSD_AGENT_INSTALL_REMARKS";

	public static final String OSD_AGENT_VALIDATE_STATUS = "OSD_AGENT_VALIDATE_STATUS";
	public static final String OSD_AGENT_VALIDATE_CODE   = "OSD_AGENT_VALIDATE_CODE";
	public static final String OSD_AGENT_VALIDATE_REMARKS= "OSD_AGENT_VALIDATE_REMARKS";

	public static final String OSD_AGENT_COPY_STATUS     = "OSD_AGENT_COPY_STATUS";
	public static final String OSD_AGENT_COPY_CODE       = "OSD_AGENT_COPY_CODE";
	public static final String OSD_AGENT_COPY_REMARKS    = "OSD_AGENT_COPY_REMARKS";
	public static final String OSD_AGENT_COPY_READ_KB    = "OSD_AGENT_COPY_READ_KB";

	public static final String OSD_AGENT_TYPE			 = "OSD_AGENT_TYPE";
	
	public static final String SHOW_DOWNLOAD_IMAGE_CREATOR    = "SHOW_DOWNLOAD_IMAGE_CREATOR";
	public static final String DOWNLOAD_IMAGE_CREATOR_MSG     = "DOWNLOAD_IMAGE_CREATOR_MSG";

	//Agent install methods
	public static final int AGENT_INSTALL_NAME                = 1;
	/**
	 * Install methods 1 to 6 come in pairs: each odd value is a plain name or IP route, and the
	 * next even value is the same route with FQDN. For example, 3 is PRIMARY_IP and 4 is
	 * PRIMARY_IP_FQDN. The values 7 (web socket) and 8 (through DC) have no FQDN partner.
	 */
	public static final int AGENT_INSTALL_NAME_FQDN           = 2;
	public static final int AGENT_INSTALL_PRIMARY_IP          = 3;
	public static final int AGENT_INSTALL_PRIMARY_IP_FQDN     = 4;
	public static final int AGENT_INSTALL_SECONDARY_IP        = 5;
	public static final int AGENT_INSTALL_SECONDARY_IP_FQDN   = 6;
	public static final int AGENT_INSTALL_WEB_SOCKET          = 7;
	public static final int AGENT_INSTALL_THROUGH_DC          = 8;

	//Agent status
	public static final int OSD_AGENT_INSTALLED               = 1;
	/**
	 * Agent status values are not ordered by progress: 0 is uninstalled, 1 installed, -1
	 * unavailable, and 2 and 3 are in-progress states. Test them with equality rather than with
	 * range checks.
	 */
	public static final int OSD_AGENT_UNINSTALLED             = 0;
	public static final int OSD_AGENT_UNAVAILABLE             = -1;
	public static final int OSD_AGENT_INSTALLATION_IN_PROGRESS= 2;
	public static final int OSD_AGENT_COPY_IN_PROGRESS        = 3;

	/**
	 * A single connection error code in the 61000 range. It lies outside the 80000-range agent
	 * codes that follow.
	 */
	public static final int CONNECTION_NOT_ESTABLISHED_ERROR_CODE = 61001;

	/**
	 * Agent result codes in the 80000 range, numbered upward from 80001. Some of them are
	 * WEBSOCKET_RETRY_CODE, TASK_INPROGRESS_CODE and AGENT_SERVER_COMMUNICATION_CODE.
	 */
	public static final int NO_AGENT_FOUND_CODE = 80001;
    public static final int AGENT_UPDATE_SUCCESS_CODE =80002;
	public static final int SAME_AGENT_INSTALLED_CODE =80003;
	public static final int AGENT_UPGRADE_REQUIRED_CODE =80004;
	public static final int WEBSOCKET_RETRY_CODE =80005;
	public static final int WEBSOCKET_FAILED_CODE =80006;
	public static final int TASK_INPROGRESS_CODE =80007;
	public static final int PENDING_OS_UPDATE_IN_SERVER_MACHINE = 80009;
	public static final int AGENT_SERVER_COMMUNICATION_CODE = 80010;
	
	/**
	 * Media and repository failure codes run from 80101 to 80108. This keeps them in their own
	 * hundred, separate from the 80000-80010 agent codes above.
	 */
	public static final int REPOSITORY_DRIVER_FAILED_TO_ADDED_TO_MEDIA = 80101;
	public static final int PXE_MEDIA_ZIP_CREATION_FAILED = 80102;
	public static final int MEDIA_CREATION_FAILURE_METRACK_ERROR_CODE = 80103; 
	public static final int MEDIA_MODIFICATION_FAILURE_METRACK_ERROR_CODE = 80104; 
	public static final int MEDIA_UPDATE_FAILURE_METRACK_ERROR_CODE = 80105;
	public static final int USB_MEDIA_COPY_FAILED = 80106;
	public static final int ISO_MEDIA_COPY_FAILED = 80107;
	public static final int SHARE_REPOSITORY_NOT_ENOUGH_SPACE = 80108;
	
	/**
	 * A mixed-case JSON key, "ClientID", matched exactly as written.
	 */
	public static final String JSON_CLIENT_ID_STRING = "ClientID";
	
	//Agent Status Constants
	public static final String AGENTINSTALLATIONTYPE          = "AGENTINSTALLSTATUS";
	/**
	 * Camel-case key, unlike the upper-case status keys. The constant just above uses the value
	 * "AGENTINSTALLSTATUS", which is spelled differently from its own name.
	 */
	public static final String TOOL_AVAILABLE                 = "toolAvailable";
	
	//Install agent json constants
	public static final String AGENT_INSTALL_TYPE_ONLINE      = "automatic";
	/**
	 * The install-type values mix camelCase ("usmtAutomatic") and underscores ("ro_download",
	 * "usmt_ro_download"). Any matching against these must use the exact spelling and case.
	 */
	public static final String AGENT_INSTALL_TYPE_USMT_ONLINE= "usmtAutomatic";
	public static final String AGENT_INSTALL_TYPE_OFFLINE     = "download";
	public static final String AGENT_INSTALL_TYPE_USMT_OFFLINE= "usmtDownload";
	public static final String AGENT_INSTALL_TYPE_DC          = "dcAgent";
	public static final String AGENT_INSTALL_TYPE_REMOTEOFFICE= "remoteOffice";
	public static final String AGENT_INSTALL_TYPE_USMT_REMOTEOFFICE = "usmtRemoteOffice";
	public static final String AGENT_INSTALL_TYPE_RO_OFFLINE= "ro_download";
	public static final String AGENT_INSTALL_TYPE_USMT_RO_OFFLINE= "usmt_ro_download";
	public static final String AGENT_INSTALL_TYPE_ZTD_ONLINE    = "zeroTouchAutomatic";
    public static final String AGENT_INSTALL_TYPE_ZTD_OFFLINE    = "zeroTouchDownload";
    public static final String AGENT_INSTALL_TYPE_ZTD_REMOTEOFFICE  = "zeroTouchRemoteOffice";
    public static final String AGENT_INSTALL_TYPE_ZTD_RO_OFFLINE  = "zeroTouchRoDownload";
    /**
     * The value is the generic word "STATUS", so it does not carry its constant's ZTD prefix.
     */
    public static final String AGENT_ZTD_STATUS        = "STATUS";


	/**
	 * Agent type codes run from 0 (unknown) to 15 with no gaps, and each name lists the features
	 * that type covers. A type is one int value, so compare it against these constants by
	 * equality.
	 */
	public static final int AGENT_TYPE_UNKNOWN                = 0;
	public static final int AGENT_TYPE_IMAGE_CREATOR          = 1;
	public static final int AGENT_TYPE_DRIVER_COLLECTOR       = 2;
	public static final int AGENT_TYPE_IMAGE_AND_DRIVER       = 3;
	public static final int AGENT_TYPE_USMT_BACKUP            = 4;
	public static final int AGENT_TYPE_IMAGE_AND_USMT         = 5;
	public static final int AGENT_TYPE_DRIVER_AND_USMT        = 6;
	public static final int AGENT_TYPE_IMAGE_DRIVER_AND_USMT  = 7;
	public static final int AGENT_TYPE_ZTD                    = 8;
	public static final int AGENT_TYPE_IMAGE_ZTD              = 9;
	public static final int AGENT_TYPE_DRIVER_ZTD             = 10;
	public static final int AGENT_TYPE_USMT_ZTD               = 11;
	public static final int AGENT_TYPE_IMAGE_DRIVER_ZTD       = 12;
	public static final int AGENT_TYPE_IMAGE_USMT_ZTD         = 13;
	public static final int AGENT_TYPE_DRIVER_USMT_ZTD        = 14;
	public static final int AGENT_TYPE_IMAGE_DRIVER_USMT_ZTD        = 15;

	//Image Agent Install Constants
	public static final String SERVER_JSON_MEDIA_NAME         = "MEDIA_NAME";
	/**
	 * Media keys for name, id, type, sizes and URL. The JSON ones carry a SERVER_JSON_ constant
	 * prefix that does not appear in their values.
	 */
	public static final String SERVER_JSON_MEDIA_ID           = "MEDIA_ID";
	public static final String SERVER_JSON_MEDIA_TYPE         = "MEDIA_TYPE";
	public static final String SERVER_JSON_MEDIA_SIZE         = "MEDIA_SIZE";
	public static final String SERVER_JSON_MEDIA_ZIP_SIZE     = "MEDIA_ZIP_SIZE";
	public static final String SERVER_JSON_MEDIA_URL          = "MEDIA_URL";
	public static final String SERVER_JSON_REMOTE_OFFICE_NAME = "REMOTE_OFFICE_NAME";
	/**
	 * DIRECT_DEPLOYMENT and COMPUTER_MATCH_TYPE have no SERVER_JSON_ prefix, but they sit with the
	 * media keys above.
	 */
	public static final String DIRECT_DEPLOYMENT              = "DIRECT_DEPLOYMENT";
	public static final String COMPUTER_MATCH_TYPE            = "COMPUTER_MATCH_TYPE";

	//Http request constants
	public static final String[] OSD_AGENT_VALIDATION_REQUEST_ALLOWED_KEYS = {"ENC_TYPE", "OSD_VALIDATION_KEY"};

	//Package constants
	public static final String PACKAGE_ID                     = "PACKAGE_ID";
	/**
	 * Package keys for identity, install command, return-code handling, file list, ordering,
	 * timeout and timing.
	 */
	public static final String PACKAGE_NAME                   = "PACKAGE_NAME";
	public static final String PACKAGE_TYPE                   = "PACKAGE_TYPE";
	public static final String INSTALL_COMMAND                = "INSTALL_COMMAND";
	public static final String RETURN_CODE_TYPE               = "RETURN_CODE_TYPE";
	public static final String RETURN_CODE                    = "RETURN_CODE";
	public static final String BASE_URL                       = "BASE_URL";
	public static final String INSTALL_ORDER                  = "INSTALL_ORDER";
	public static final String INSTALL_FILES                  = "INSTALL_FILES";
	public static final String PKG_TIMEOUT                    = "PKG_TIMEOUT";
	public static final String START_TIME                     = "START_TIME";
	public static final String END_TIME                       = "END_TIME";
	/**
	 * "GROUP_ID" is also the value of DRIVER_INSTALLATION_GROUP_ID. Both constants therefore
	 * address the same key in any map that holds package and driver data together.
	 */
	public static final String GROUP_ID                       = "GROUP_ID";
	public static final String WAIT_TYPE                      = "WAIT_TYPE";
	public static final String TIME_TAKEN                     = "TIME_TAKEN";

	/**
	 * A flag value: 1 means a return code is present and 0 means it is absent.
	 */
	public static final int RETURN_CODE_AVAILABLE             = 1;
	public static final int RETURN_CODE_NOT_AVAILABLE         = 0;
	
	/**
	 * Package status codes run from -1 to 7, but their numbers do not follow the order of the
	 * states their names describe. For example, PACKAGE_DOWNLOAD_SUCCESS is 5 while
	 * PACKAGE_INSTALLATION_SUCCESS is 1. A < or > comparison between these codes says nothing
	 * about progress.
	 */
	public static final int PACKAGE_DOWNLOAD_YET_TO_START     = -1;
	public static final int PACKAGE_INSTALLATION_SUCCESS      = 1;
	public static final int PACKAGE_INSTALLATION_FAILED       = 0;
	public static final int PACKAGE_INSTALLATION_IN_PROGRESS  = 2;
	public static final int PACKAGE_DOWNLOAD_IN_PROGRESS      = 3;
	public static final int PACKAGE_DOWNLOAD_FAILED           = 4;
	public static final int PACKAGE_DOWNLOAD_SUCCESS          = 5;
	public static final int PACKAGE_STATUS_INSTALL_TIMEDOUT   = 6;
	public static final int PACKAGE_STATUS_DOWNLOAD_TIMEDOUT   = 7;
	
	//Driver constants
	public static final String DEVICE_NAME                    = "DEVICE_NAME";	
	/**
	 * Device and driver keys. Several of them use short values that differ from their constant
	 * names.
	 */
	public static final String DEVICE_LIST                    = "DEVICE_LIST";
	public static final String DRIVER_INSTALLATION_GROUP_ID   = "GROUP_ID";
	public static final String PRE_INSTALLED_DEVICE_LIST      = "PRE_INSTALLED_DEVICE_LIST";
	public static final String DRIVER_INSTALLATION_MODE       = "DRIVER_INSTALLATION_MODE";
	public static final String DEVICE_DESCRIPTION             = "DEVICE_DESCRIPTION";
	/**
	 * The value is just "CLASS". Likewise DEVICE_MANUFACTURER below is "MANUFACTURER", which
	 * differs in case from the MANUFACTURER key "Manufacturer", so the two never collide.
	 */
	public static final String DEVICE_CLASS                   = "CLASS";
	public static final String DEVICE_INSTANCE_PATH           = "DEVICE_INSTANCE_PATH";
	public static final String DEVICE_SPECIFIC_ID             = "DEVICE_SPECIFIC_ID";
	public static final String DEVICE_SPECIFIC_ID_LIST        = "DEVICE_SPECIFIC_ID_LIST";
	public static final String DEVICE_MANUFACTURER            = "MANUFACTURER";
	public static final String INF_PATH                       = "INF_PATH";
	public static final String INF_NAME                       = "INF_NAME";
	public static final String INF_ID                         = "INF_ID";
	public static final String DEVICE_STATUS_LIST             = "DEVICE_STATUS_LIST";
	public static final String NO_OF_INF_TRIED                = "NO_OF_INF_TRIED";
	/**
	 * Driver error codes run from 351 to 357, one value for each failure named.
	 */
	public static final int DRIVER_INF_FILE_UNAVAILABLE       = 351;
	public static final int DRIVER_INSTALL_API_OR_ADD_CMD_FAILURE_ERROR   = 352;
	public static final int DRIVER_DOWNLOAD_FAILED            = 353;
	public static final int DRIVER_REPO_INACCESSIBLE          = 354;
	public static final int DRIVER_INSTALLED_BUT_DEVICE_NOT_WORKING = 355;
	public static final int DRIVER_ADDED_BUT_DEVICE_NOT_WORKING = 356;
	public static final int DRIVER_REPO_INACCESSIBLE_AFTER_NETWORK_INTERRUPTION   = 357;
	/**
	 * Declared as long, so it is 2L. Comparing it with an int widens the int first, and passing it
	 * where an int is required needs an explicit cast.
	 */
	public static final long DRIVER_SUPPORTING_FILES_MISSING  = 2;
	//SSL error keys indexed by agent executable
	public static final HashMap<Integer, String> EXES = new HashMap<Integer, String>(12);
	static {
		// Keys 0 to 11 are filled in order, so each of the 12 executables has one entry. Under
		// HashMap's default load factor of 0.75, an initial capacity of 12 rounds up to a 16-slot
		// table with a resize threshold of 12. Twelve entries therefore fit without a resize. A
		// get with any key outside 0 to 11 returns null.
		EXES.put(0, "INSTALLER_SETUP_SSL_ERROR");
		EXES.put(1, "IMAGE_CREATOR_SSL_ERROR");
		EXES.put(2, "OSDA_SSL_ERROR");
		EXES.put(3, "PATCHER_SSL_ERROR");
		EXES.put(4, "IMAGE_REPLICATOR_SSL_ERROR");
		EXES.put(5, "IMAGE_CREATOR_MONITOR_SSL_ERROR");
		EXES.put(6, "OSDA_MONITOR_SSL_ERROR");
		EXES.put(7, "PATCHER_MONITOR_SSL_ERROR");
		EXES.put(8, "STANDALONE_DOWNLOADER_TOOL_SSL_ERROR");
		EXES.put(9, "APPLICATION_AGENT_SSL_ERROR");
		EXES.put(10, "APPLICATION_DS_SSL_ERROR");
		EXES.put(11, "MEDIA_DOWNLOADER_TOOL_SSL_ERROR");
	}
}
