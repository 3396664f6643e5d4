/*
 * Defines string keys whose text labels actions and events for imaging, USMT backup, repositories,
 * media, deployment tasks, templates, settings, licensing, replication, demo requests and zero
 * touch deployment. The class holds only public static final String fields, with no methods and no
 * mutable state, so there is no call order to respect. Most values repeat their field name
 * exactly, but IMAGING_SELECT_A_NEW_COMPUTER and OSD_ACTION_LOGS do not, and two values are built
 * by concatenation. Related keys sit under section comments and often form suffix families such as
 * _MSG and _HOME, _ENABLED and _DISABLED, or FROM_ variants.
 */
package com.me.osd.server.constants;

/**
 * Every field is a compile-time constant, so javac copies the string into each class that
 * references it; after a value is edited, dependent classes must be recompiled or they keep the
 * old text. Two keys are equal when their string values are equal, whatever the field is called,
 * so renaming a field leaves matching unchanged while changing a value alters which stored or
 * incoming keys match. OSD_ACTION_LOGS, in the log section, holds "OSD_ACTION_LOG_VIEWER", so a
 * search for the literal "OSD_ACTION_LOGS" finds no value here.
 */
public class OSDEvaluatorConstants {
	
	/**
	 * Sits outside every section comment. Its value equals its name, so it is told apart from the
	 * grouped keys only by its text.
	 */
	public static final String OS_DEPLOYMENT = "OS_DEPLOYMENT";
	
	
	// - -   I M A G I N G    --
	
	public static final String CREATE_IMAGE = "CREATE_IMAGE";
	/**
	 * Shares the CREATE_IMAGE prefix but is a separate literal, so an entry through the RO path
	 * yields a key distinct from plain CREATE_IMAGE.
	 */
	public static final String CREATE_IMAGE_FROM_RO = "CREATE_IMAGE_FROM_RO";
	
	/**
	 * Built as CREATE_IMAGE + "_MSG", which evaluates to "CREATE_IMAGE_MSG" and stays a constant
	 * expression, so it can still serve as a switch case label; editing CREATE_IMAGE changes this
	 * value too.
	 */
	public static final String CREATE_IMAGE_MSG = CREATE_IMAGE+"_MSG";
	/**
	 * Derived the same way as "CREATE_IMAGE_HOME". The media, deployment and template _MSG and
	 * _HOME keys are spelled out as literals instead, so they do not follow their base key if it
	 * is edited.
	 */
	public static final String CREATE_IMAGE_HOME = CREATE_IMAGE+"_HOME";
	
	public static final String GET_COMPUTER_DETAILS = "GET_COMPUTER_DETAILS";
	/**
	 * Differs from GET_COMPUTER_DETAILS only by its FROM_PREVIOUS_IMAGE_COMPUTER_LIST suffix,
	 * keeping the two sources of the same action separable.
	 */
	public static final String GET_COMPUTER_DETAILS_FROM_PREVIOUS_IMAGE_COMPUTER_LIST = "GET_COMPUTER_DETAILS_FROM_PREVIOUS_IMAGE_COMPUTER_LIST";
	/**
	 * The value drops the IMAGING_ prefix, so the text "SELECT_A_NEW_COMPUTER" matches this field,
	 * and a search for "IMAGING_SELECT_A_NEW_COMPUTER" among values finds nothing.
	 */
	public static final String IMAGING_SELECT_A_NEW_COMPUTER = "SELECT_A_NEW_COMPUTER";
	
	/**
	 * One cancel key per point in the imaging flow, alongside CANCEL_SELECT_PARTITION and
	 * CANCEL_SHRINK, so each point where a cancel happens gets its own value.
	 */
	public static final String CANCEL_CREATE_IMAGE = "CANCEL_CREATE_IMAGE";
	public static final String CANCEL_SELECT_PARTITION = "CANCEL_SELECT_PARTITION";
	public static final String CANCEL_SHRINK = "CANCEL_SHRINK";
	
	public static final String IMAGE_ONLY_NOT_SHRINK = "IMAGE_ONLY_NOT_SHRINK";	
	public static final String CONTINUE_FROM_DISK_PARTITION = "CONTINUE_FROM_DISK_PARTITION";
	
	public static final String PAUSE_IMAGE = "PAUSE_IMAGE";
	public static final String STOP_IMAGE = "STOP_IMAGE";
	public static final String RESUME_IMAGE = "RESUME_IMAGE";
	public static final String RETRY_IMAGE = "RETRY_IMAGE";
	
	public static final String SHRINK_INITIATE = "SHRINK_INITIATE";
	
	/**
	 * Paired with the WITH_SHRINK key below; only the final word differs, so a prefix check on
	 * CONTINUE_FROM_SHRINK_PARTITION alone would match both.
	 */
	public static final String CONTINUE_FROM_SHRINK_PARTITION_WITHOUT_SHRINK = "CONTINUE_FROM_SHRINK_PARTITION_WITHOUT_SHRINK";
	public static final String CONTINUE_FROM_SHRINK_PARTITION_WITH_SHRINK = "CONTINUE_FROM_SHRINK_PARTITION_WITH_SHRINK";
	
	/**
	 * Paired with SHRINK_AND_START_IMAGING further down, giving separate values for starting with
	 * and without a shrink.
	 */
	public static final String SKIP_SHRINK_PARTITION_AND_START_IMAGING = "SKIP_SHRINK_PARTITION_AND_START_IMAGING";
	public static final String START_IMAGING = "START_IMAGING";
	
	public static final String DOWNLOAD_IMAGE_CREATOR = "DOWNLOAD_IMAGE_CREATOR";
	public static final String SHOW_SHRINK_IMAGE = "SHOW_SHRINK_IMAGE";
	
	public static final String SHRINK_AND_START_IMAGING="SHRINK_AND_START_IMAGING";	
	
	// - -  U S M T  -
	
	public static final String CREATE_PROFILE_BACKUP = "CREATE_PROFILE_BACKUP";
	/**
	 * USMT counterpart of GET_COMPUTER_DETAILS, with a separate value so backup events stay apart
	 * from imaging events.
	 */
	public static final String GET_COMPUTER_DETAILS_USMT = "GET_COMPUTER_DETAILS_USMT"; 
	public static final String CUSTOMIZE_SETTINGS_USMT = "CUSTOMIZE_SETTINGS_USMT";
	/**
	 * Distinct from ADK_INSTALL in the media section; the _USMT suffix is the only difference.
	 */
	public static final String ADK_INSTALL_USMT = "ADK_INSTALL_USMT";
	public static final String DOWNLOAD_BACKUP_CREATOR = "DOWNLOAD_BACKUP_CREATOR";
	
	// Managing Computer Image Wizard
	
	
	public static final String ADD_REPOSITORY = "ADD_REPOSITORY";
	
	
	/**
	 * The three driver repository cancel keys differ only in their qualifier: from image, manual
	 * or automatic.
	 */
	public static final String CANCEL_IMAGE_FROM_DRIVER_REPOSITORY = "CANCEL_IMAGE_FROM_DRIVER_REPOSITORY";
	public static final String CANCEL_MANUAL_DRIVER_REPOSITORY = "CANCEL_MANUAL_DRIVER_REPOSITORY";
	public static final String CANCEL_AUTOMATIC_DRIVER_REPOSITORY = "CANCEL_AUTOMATIC_DRIVER_REPOSITORY";
	
	public static final String CANCEL_IMAGE_REPOSITORY = "CANCEL_IMAGE_REPOSITORY";
	public static final String ADD_IMAGE_REPO = "ADD_IMAGE_REPO";
	/**
	 * The ADD_IMAGE_REPO family adds FROM_RO, FOR_IMAGE and FOR_BACKUP variants, each a separate
	 * literal rather than one derived from ADD_IMAGE_REPO.
	 */
	public static final String ADD_IMAGE_REPO_FROM_RO = "ADD_IMAGE_REPO_FROM_RO";
	public static final String ADD_IMAGE_REPO_FOR_IMAGE = "ADD_IMAGE_REPO_FOR_IMAGE";
	public static final String ADD_IMAGE_REPO_FOR_BACKUP = "ADD_IMAGE_REPO_FOR_BACKUP";
	
	public static final String MODIFY_IMAGE_REPO = "MODIFY_IMAGE_REPO";
	public static final String CREATE_SHARE = "CREATE_SHARE";
	
	public static final String SCAN_RO_REPOSITORIES = "SCAN_RO_REPOSITORIES";
	
	
	public static final String ADD_DRIVER_REPO = "ADD_DRIVER_REPO";
	public static final String MODIFY_DRIVER_REPO = "MODIFY_DRIVER_REPO";

	public static final String RE_SCAN_REPOSITORY = "RE_SCAN_REPOSITORY";
	
	
	// - -   M  E   D  I   A    -- 
	
	public static final String BLOCK_DRIVERS = "BLOCK_DRIVERS" ;
	/**
	 * Paired with BLOCK_DRIVERS above; the two values differ only by the UN prefix.
	 */
	public static final String UNBLOCK_DRIVERS = "UNBLOCK_DRIVERS" ; 
	public static final String VIEW_INF_DRIVERS = "VIEW_INF_DRIVERS" ;
	
	
	public static final String CREATE_MEDIA = "CREATE_MEDIA";
	/**
	 * Spelled as a literal, unlike CREATE_IMAGE_MSG, although it follows the same name-plus-suffix
	 * pattern.
	 */
	public static final String CREATE_MEDIA_MSG ="CREATE_MEDIA_MSG"; 
	public static final String CREATE_MEDIA_HOME = "CREATE_MEDIA_HOME";
	public static final String MODIFY_MEDIA = "MODIFY_MEDIA";
	
	
	public static final String ADK_INSTALL = "ADK_INSTALL";
	/**
	 * Follows ADK_INSTALL with an _INITIATED suffix, giving a second value for the same install.
	 */
	public static final String ADK_INSTALL_INITIATED = "ADK_INSTALL_INITIATED";
	
	public static final String PUBLISH_MEDIA = "PUBLISH_MEDIA";
	
	public static final String DOWNLOAD_USB_MEDIA = "DOWNLOAD_USB_MEDIA";
	
	public static final String DOWNLOAD_ISO_MEDIA = "DOWNLOAD_ISO_MEDIA";
	
	public static final String COPY_MEDIA = "COPY_MEDIA";
	

	// - - D E P L O Y M E N T  T A S K --
	
	public static final String CREATE_DEPLOYMENT = "CREATE_DEPLOYMENT";
	public static final String CREATE_DEPLOYMENT_MSG = "CREATE_DEPLOYMENT_MSG";
	public static final String CREATE_DEPLOYMENT_HOME = "CREATE_DEPLOYMENT_HOME";
	public static final String MODIFY_DEPLOYMENT = "MODIFY_DEPLOYMENT";
	public static final String MODIFY_BULK_TEMPLATE= "MODIFY_BULK_TEMPLATE";
	public static final String ADD_TASK_TARGETS = "ADD_TASK_TARGETS";
	public static final String IMPORT_TASK_TARGETS = "IMPORT_TASK_TARGETS";
	/**
	 * One CANCELLATION_COUNT key exists for each task type: deployment, instant, standalone and
	 * ZTD, each with its own prefix.
	 */
	public static final String DEPLOYMENT_TASK_CREATION_CANCELLATION_COUNT= "DEPLOYMENT_TASK_CREATION_CANCELLATION_COUNT";
	public static final String DEPLOYMENT_TASK_CREATE_TEMPLATE_FROM_TASK = "DEPLOYMENT_TASK_CREATE_TEMPLATE_FROM_TASK";
	/**
	 * Paired with the FROM_ACTIONS key below; ZTD keeps a parallel set that adds
	 * FROM_CREATION_PAGE.
	 */
	public static final String DEPLOYMENT_TASK_START_DEPLOY_FROM_DETAILS_PAGE = "DEPLOYMENT_TASK_START_DEPLOY_FROM_DETAILS_PAGE";
	public static final String DEPLOYMENT_TASK_START_DEPLOY_FROM_ACTIONS = "DEPLOYMENT_TASK_START_DEPLOY_FROM_ACTIONS";
	
	
	// - - I N S T A N T  T A S K --
	
	public static final String CREATE_INSTANT_DEPLOYMENT = "CREATE_INSTANT_DEPLOYMENT";
	/**
	 * Listed under instant tasks, but its name carries no INSTANT prefix.
	 */
	public static final String CLONE_DEPLOYMENT = "CLONE_DEPLOYMENT";
	public static final String CREATE_INSTANT_DEPLOYMENT_MSG = "CREATE_INSTANT_DEPLOYMENT_MSG";
	public static final String CREATE_INSTANT_DEPLOYMENT_HOME = "CREATE_INSTANT_DEPLOYMENT_HOME";
	public static final String MODIFY_INSTANT_DEPLOYMENT = "MODIFY_INSTANT_DEPLOYMENT";
	
	public static final String INSTANT_TASK_CREATION_CANCELLATION_COUNT = "INSTANT_TASK_CREATION_CANCELLATION_COUNT";
	
	/**
	 * Same FROM_TASK pattern as the deployment, standalone and ZTD template keys, each with its
	 * own prefix.
	 */
	public static final String INSTANT_TASK_CREATE_TEMPLATE_FROM_TASK = "INSTANT_TASK_CREATE_TEMPLATE_FROM_TASK";
	
	// - - S T A N D A L O N E  T A S K --
	
	public static final String CREATE_STANDALONE_TASK = "CREATE_STANDALONE_TASK"; 
	public static final String MODIFY_STANDALONE_TASK = "MODIFY_STANDALONE_TASK";
	/**
	 * DOWNLOAD_STANDALONE_TOOL and DOWNLOAD_STANDALONE_MEDIA differ only in the final word.
	 */
	public static final String DOWNLOAD_STANDALONE_TOOL= "DOWNLOAD_STANDALONE_TOOL";
	public static final String DOWNLOAD_STANDALONE_MEDIA = "DOWNLOAD_STANDALONE_MEDIA";
	
	public static final String STANDALONE_TASK_CREATION_CANCELLATION_COUNT= "STANDALONE_TASK_CREATION_CANCELLATION_COUNT";
	
	public static final String STANDALONE_TASK_CREATE_TEMPLATE_FROM_TASK = "STANDALONE_TASK_CREATE_TEMPLATE_FROM_TASK";

	
	//- -  D E P L O Y M E N T    T E M P L A T E    --
	
	public static final String CREATE_TEMPLATE = "CREATE_TEMPLATE";
	/**
	 * Adds a source qualifier to CREATE_TEMPLATE, separating a start from the USMT message box
	 * from the _MSG and _HOME starts.
	 */
	public static final String CREATE_TEMPLATE_FROM_USMT_MSG_BOX = "CREATE_TEMPLATE_FROM_USMT_MSG_BOX";
	public static final String CREATE_TEMPLATE_MSG = "CREATE_TEMPLATE_MSG";
	public static final String CREATE_TEMPLATE_HOME = "CREATE_TEMPLATE_HOME";
	public static final String MODIFY_TEMPLATE = "MODIFY_TEMPLATE";
	
	
	// - -  A P P L I C A T I O N S
	
	public static final String ADD_APPLICATIONS = "ADD_APPLICATIONS";
	public static final String MODIFY_APPLICATIONS = "MODIFY_APPLICATIONS";
	public static final String CREATE_PACKAGES = "CREATE_PACKAGES";
	
	// - -  C O M P U T E R    S E T T I N G S   
	
	public static final String ADD_COMPUTER_SETTINGS = "ADD_COMPUTER_SETTINGS";
	public static final String IMPORT_COMPUTER_SETTINGS = "IMPORT_COMPUTER_SETTINGS";
	public static final String MODIFY_COMPUTER_SETTINGS = "MODIFY_COMPUTER_SETTINGS";
	/**
	 * The BULK_ variant is a separate value from MODIFY_COMPUTER_SETTINGS, not a suffix of it.
	 */
	public static final String BULK_MODIFY_COMPUTER_SETTINGS = "BULK_MODIFY_COMPUTER_SETTINGS";
	
	
	//- -   O S D   L O G

	public static final String OSD_ACTION_LOGS = "OSD_ACTION_LOG_VIEWER";

	// - -  L I C E N S E  R E Q U I R E D
	
	public static final String OSD_LICENSE_DETAILS = "OSD_LICENSE_DETAILS";
	public static final String OSD_LICENSE_LEARN_MORE = "OSD_LICENSE_LEARN_MORE";
	/**
	 * RETIRE_LICENSE and RETRIEVE_LICENSE differ by a few letters; take care when matching these
	 * by prefix.
	 */
	public static final String RETIRE_LICENSE = "RETIRE_LICENSE";
	public static final String RETRIEVE_LICENSE = "RETRIEVE_LICENSE";
	
	//  -- P R E  -  C O N F I G U R E D    S E T T I N G S  --
	
	public static final String DISABLE_AUTOMATIC_DRIVER_COLLECTION = "DISABLE_AUTOMATIC_DRIVER_COLLECTION";
	/**
	 * Each on/off setting here has a pair of values with matching prefixes, so the setting and its
	 * new state are read from one string.
	 */
	public static final String ENABLE_AUTOMATIC_DRIVER_COLLECTION = "ENABLE_AUTOMATIC_DRIVER_COLLECTION";
	/**
	 * The PXE service pair uses START and STOP rather than ENABLED and DISABLED.
	 */
	public static final String LOCAL_PXE_SERVICE_START = "LOCAL_PXE_SERVICE_START";
	public static final String LOCAL_PXE_SERVICE_STOP = "LOCAL_PXE_SERVICE_STOP";
	
	public static final String AD_COMPUTER_NAME_ENABLED = "AD_COMPUTER_NAME_ENABLED";
	public static final String AD_COMPUTER_NAME_DISABLED = "AD_COMPUTER_NAME_DISABLED";
	
	public static final String DRIVER_INSTALLATION_ENABLED="DRIVER_INSTALLATION_ENABLED";
	public static final String DRIVER_INSTALLATION_DISABLED="DRIVER_INSTALLATION_DISABLED";
	
	public static final String PD_STATUS_UI_ENABLED="PD_STATUS_UI_ENABLED";
	public static final String PD_STATUS_UI_DISABLED="PD_STATUS_UI_DISABLED";
	
	public static final String DOWNLOAD_BRANCH_OFFICE="DOWNLOAD_BRANCH_OFFICE";
	
	// Credential Manager	
	
	public static final String ADD_DOMAIN="ADD_DOMAIN";
	/**
	 * ADD_DOMAIN and ADD_CREDENTIAL pair with CANCEL_DOMAIN and CANCEL_CREDENTIALS below; the
	 * plural differs between the add and cancel keys.
	 */
	public static final String ADD_CREDENTIAL="ADD_CREDENTIAL";
	
	public static final String MODIFY_CREDENTIALS ="MODIFY_CREDENTIALS";
	
	public static final String CANCEL_DOMAIN ="CANCEL_DOMAIN";
	public static final String CANCEL_CREDENTIALS ="CANCEL_CREDENTIALS";
	
	
	// Passcode Policy Configuration
	
	public static final String PASSCODE_POLICY_CONFIG_MODIFY="PASSCODE_POLICY_CONFIG_MODIFY";
	
	// Replicate View
	public static final String REPLICATE_APPLICATION_APPLICATIONS_HOME="REPLICATE_APPLICATION_APPLICATIONS_HOME";
	/**
	 * The replication keys separate the home and details views from deletion and start.
	 */
	public static final String REPLICATE_APPLICATION_APPLICATION_DETAILS="REPLICATE_APPLICATION_APPLICATION_DETAILS";
	public static final String DELETE_REPLICATION="DELETE_REPLICATION";
	public static final String APPLICATION_REPLICATION_INITIATED="APPLICATION_REPLICATION_INITIATED";
	
	// Request Demo Events
	public static final String REQUEST_DEMO_OSD_HOME = "REQUEST_DEMO_OSD_HOME";
	
	/**
	 * Each REQUEST_DEMO key carries the screen or link it comes from after the prefix, so the
	 * suffix gives its origin.
	 */
	public static final String REQUEST_DEMO_LEFT_PANE_HELP = "REQUEST_DEMO_LEFT_PANE_HELP";
		
	public static final String REQUEST_DEMO_ONLINE_IMAGING = "REQUEST_DEMO_ONLINE_IMAGING";
	public static final String REQUEST_DEMO_OFFLINE_IMAGING = "REQUEST_DEMO_OFFLINE_IMAGING";
	public static final String REQUEST_DEMO_BACKUP_HOME = "REQUEST_DEMO_BACKUP_HOME";
	public static final String REQUEST_DEMO_DEPLOYMENT_TEMPLATE = "REQUEST_DEMO_DEPLOYMENT_TEMPLATE";	
	public static final String REQUEST_DEMO_BOOTABLE_MEDIA = "REQUEST_DEMO_BOOTABLE_MEDIA";
	public static final String REQUEST_DEMO_DEPLOYMENT_TASK = "REQUEST_DEMO_DEPLOYMENT_TASK";
	public static final String REQUEST_DEMO_INSTANT_TASK = "REQUEST_DEMO_INSTANT_TASK";
	public static final String REQUEST_DEMO_STANDALONE_TASK = "REQUEST_DEMO_STANDALONE_TASK";	
	
	public static final String REQUEST_DEMO_SUPPORT_PAGE = "REQUEST_DEMO_SUPPORT_PAGE";
	public static final String REQUEST_DEMO_HELP_LINK_MENU = "REQUEST_DEMO_HELP_LINK_MENU";
	public static final String REQUEST_DEMO_TRIAL_LICENSE_STATUS = "REQUEST_DEMO_TRIAL_LICENSE_STATUS";
		
	public static final String REQUEST_DEMO_DEPLOYMENT_STATUS = "REQUEST_DEMO_DEPLOYMENT_STATUS";
	
	/**
	 * Four pop-up outcome values (success, failure, skip and suppressed) share the
	 * REQUEST_DEMO_POP_UP prefix and differ only in the last word.
	 */
	public static final String REQUEST_DEMO_POP_UP_SUCCESS = "REQUEST_DEMO_POP_UP_SUCCESS";
	public static final String REQUEST_DEMO_POP_UP_FAILURE = "REQUEST_DEMO_POP_UP_FAILURE";
	public static final String REQUEST_DEMO_POP_UP_SKIP = "REQUEST_DEMO_POP_UP_SKIP";
	public static final String REQUEST_DEMO_POP_UP_SUPPRESSED = "REQUEST_DEMO_POP_UP_SUPPRESSED";
	
	// Zero Touch Deployment Task
	public static final String REQUEST_DEMO_ZERO_TOUCH_DEPLOYMENT_TASK = "REQUEST_DEMO_ZERO_TOUCH_DEPLOYMENT_TASK";	
	/**
	 * The three ZTD empty-state keys share the EMPTY_STATE suffix and differ by what is to be
	 * created.
	 */
	public static final String ZTD_CREATE_BOOTABLE_MEDIA_EMPTY_STATE = "ZTD_CREATE_BOOTABLE_MEDIA_EMPTY_STATE";
	public static final String ZTD_CREATE_TEMPLATE_EMPTY_STATE = "ZTD_CREATE_TEMPLATE_EMPTY_STATE";
	public static final String ZTD_CREATE_ZERO_TOUCH_EMPTY_STATE = "ZTD_CREATE_ZERO_TOUCH_EMPTY_STATE";
	public static final String ZTD_CREATE_TEMPLATE_FROM_TASK = "ZTD_CREATE_TEMPLATE_FROM_TASK";
	
	public static final String ZTD_CREATE_ZERO_TOUCH = "ZTD_CREATE_ZERO_TOUCH";
	public static final String ZTD_CREATE_ZERO_TOUCH_HOME = "ZTD_CREATE_ZERO_TOUCH_HOME";
	
	/**
	 * Availability pair, differing only by the UN prefix.
	 */
	public static final String ZTD_TOOL_AVAILABLE = "ZTD_TOOL_AVAILABLE";
	public static final String ZTD_TOOL_UNAVAILABLE = "ZTD_TOOL_UNAVAILABLE";
	
	/**
	 * The two ways ZTD targets are added, manually or by CSV import, get separate values.
	 */
	public static final String ZTD_ADD_COMPUTERS_MANUALLY = "ZTD_ADD_COMPUTERS_MANUALLY";
	public static final String ZTD_IMPORT_FROM_CSV = "ZTD_IMPORT_FROM_CSV";
	
	public static final String ZTD_HOW_IT_WORKS = "ZTD_HOW_IT_WORKS";
	public static final String ZTD_LEARN_MORE = "ZTD_LEARN_MORE";
	
	/**
	 * The task-creation origin is kept in the suffix, FROM_MSG or FROM_HOME.
	 */
	public static final String ZTD_CREATE_TASK_FROM_MSG = "ZTD_CREATE_TASK_FROM_MSG";
	public static final String ZTD_CREATE_TASK_FROM_HOME = "ZTD_CREATE_TASK_FROM_HOME";
	
	
	/**
	 * The only ZTD key for a retry; it is separate from RETRY_IMAGE in the imaging section.
	 */
	public static final String ZTD_COMPONENT_INSTALLATION_RETRY = "ZTD_COMPONENT_INSTALLATION_RETRY";
	
	public static final String ZTD_TASK_CREATION_CANCELLATION_COUNT = "ZTD_TASK_CREATION_CANCELLATION_COUNT";
	/**
	 * Three start-deploy origins for ZTD, one more than the deployment task section defines.
	 */
	public static final String ZTD_START_DEPLOY_FROM_CREATION_PAGE = "ZTD_START_DEPLOY_FROM_CREATION_PAGE";
	public static final String ZTD_START_DEPLOY_FROM_ACTIONS = "ZTD_START_DEPLOY_FROM_ACTIONS";
	public static final String ZTD_START_DEPLOY_FROM_DETAILS_PAGE = "ZTD_START_DEPLOY_FROM_DETAILS_PAGE";
	
}
