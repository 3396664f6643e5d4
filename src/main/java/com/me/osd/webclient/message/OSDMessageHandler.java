/*
 * Fills in and filters product messages for the OS deployment screens. modifyMsgProperty reads a
 * message's MSG_NAME, picks a branch and replaces the {0}/{1}/{2} tokens in title and content with
 * port numbers, the product display name, license wording or counts, then writes them back into
 * the same Properties. modifyMessageContent instead decides whether a message applies right now:
 * it returns null when the name is unhandled or its condition fails, and otherwise returns the
 * i18n map refilled through getMessageMap. The "what's next" helpers chain image, template, boot
 * media and task status, so each step's message is offered after the previous step exists and
 * before its own does.
 */
package com.me.osd.webclient.message;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;
import com.me.osd.common.api.v1.service.MediaService;
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.customizedeployment.api.v1.service.DeploymentTemplateService;
import com.me.osd.deployment.api.v1.service.DeploymentTaskService;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.imaging.api.v1.service.USMTBackupService;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Holds no state besides the logger and the placeholder tokens, so one instance can serve calls
 * for any message name.
 */
public class OSDMessageHandler implements MsgHandler
{	
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * Literal placeholder tokens; String.replace substitutes every occurrence in the text, not
	 * just the first.
	 */
	private static final String DELIMETER_0 = "{0}";
	private static final String DELIMETER_1 = "{1}";
	private static final String DELIMETER_2 = "{2}";
	
	/**
	 * MSG_NAME must be present, because it is dereferenced before any branch. Names matching no
	 * branch pass through with title and content put back unchanged. Any exception is logged and
	 * rethrown, so the caller still sees the failure.
	 */
	@Override
	public Properties modifyMsgProperty(Properties msgProperties, Properties userDefined,
			HttpServletRequest httpServletRequest) throws Exception
	{
		try 
		{
			osdLogger.log(Level.INFO, "Inside modify message property...");
			
			String messageName = (String) msgProperties.get("MSG_NAME");
			String messageContent = (String) msgProperties.get("MSG_CONTENT");
			String messageTitle = (String) msgProperties.get("MSG_TITLE");
			
			String productDisplayName = ProductUrlLoader.getInstance().getValue("displayname");
			
			// Names are compared case-insensitively here. {0} and {1} receive the ws.port and
			// wss.port web server settings, and {2} receives the product display name.
			if(messageName.equalsIgnoreCase("WS_PORT_BLOCKED_WRITE") || messageName.equalsIgnoreCase("WS_PORT_BLOCKED_READ")) {
				Properties webSettingsProps = OSDApiFactoryProvider.getOSDAPI().getWebServerSettings();
				messageContent = messageContent.replace(DELIMETER_0, webSettingsProps.getProperty("ws.port"));
				messageContent = messageContent.replace(DELIMETER_1, webSettingsProps.getProperty("wss.port"));
				messageContent = messageContent.replace(DELIMETER_2, productDisplayName);
			}
			else if(messageName.equalsIgnoreCase("OSD_SERVER_LICENSE_REACHED_WRITE") || messageName.equalsIgnoreCase("OSD_SERVER_LICENSE_REACHED_READ")) {
				
				// Server wording needs three things: the OSD server property on, a licensed server
				// count other than "0", and that limit reached. The workstation test below uses
				// the same count and limit checks without the property flag.
				Boolean server = OSDLicenseUtil.getInstance().isOSDServerProp() && !LicenseProvider.getInstance().getOSDLicenseAPI().getLicensedMachineCount(OSDConstants.SERVER_OS_STATUS).equalsIgnoreCase("0")
						&& LicenseProvider.getInstance().getOSDLicenseAPI().isLicenseLimitReachedOrExceeded(OSDConstants.SERVER_OS_STATUS);
						
				Boolean workstation = !LicenseProvider.getInstance().getOSDLicenseAPI().getLicensedMachineCount(OSDConstants.DESKTOP_OS_STATUS).equalsIgnoreCase("0")
						&& LicenseProvider.getInstance().getOSDLicenseAPI().isLicenseLimitReachedOrExceeded(OSDConstants.DESKTOP_OS_STATUS);

				// Both reached gives the combined wording and server alone gives server wording.
				// Every other case, including neither limit reached, falls to workstation wording.
				if(server && workstation) {
					messageContent = messageContent.replace(DELIMETER_0, I18N.getMsg("osd.license.SERVER_WORKSTATION"));
				}
				else if(server){
					messageContent = messageContent.replace(DELIMETER_0, I18N.getMsg("osd.license.SERVER"));
				}
				else {
					messageContent = messageContent.replace(DELIMETER_0, I18N.getMsg("osd.license.WORKSTATION"));
				}
			}
			else if(messageName.equalsIgnoreCase("OSD_LICENSE_TRIAL_WRITE") || messageName.equalsIgnoreCase("OSD_LICENSE_TRIAL_READ"))
			{
				// Integer division already floors, so a managed count of "25" gives a limit of 12,
				// and Math.floor plus the cast leave that unchanged. A non-numeric count throws
				// NumberFormatException, which the catch logs and rethrows.
				String workStationLimit = String.valueOf((int)Math.floor(Integer.parseInt(LicenseProvider.getInstance().getNoOfComutersManaged())/2));
				messageContent = messageContent.replace(DELIMETER_0, workStationLimit);
				messageContent = messageContent.replace(DELIMETER_1, LicenseProvider.getInstance().getPrimaryContact());
			}
			else if(messageName.equalsIgnoreCase("APACHE_SERVER_RESTART_REQUIRED_FOR_IMAGE_REPLICATION_WRITE")) {
				messageTitle = messageTitle.replace(DELIMETER_0, productDisplayName);
				messageContent = messageContent.replace(DELIMETER_0, productDisplayName);
				messageContent = messageContent.replace(DELIMETER_1, OSDRemoteOfficeUtil.getInstance().getServerRestartRequiredImages());
			}
			else if(messageName.equalsIgnoreCase("APACHE_SERVER_RESTART_REQUIRED_FOR_IMAGE_REPLICATION_READ")) {
				messageTitle = messageTitle.replace(DELIMETER_0, productDisplayName);
				messageContent = messageContent.replace(DELIMETER_0, productDisplayName);
			}
			
			// The same Properties object is returned, so the caller's instance is modified as
			// well.
			msgProperties.put("MSG_CONTENT",messageContent); 
			msgProperties.put("MSG_TITLE", messageTitle);
			return msgProperties;
		}
		catch (Exception e) 
		{
			osdLogger.log(Level.WARNING, "Exception in OSDMessageHandler...", e);
			throw e;
		}
	}
	
	/**
	 * Returns the MessageProvider i18n map for the row, with title, content and attributes set,
	 * when the message applies. Returns null for unhandled names or unmet conditions.
	 */
	@Override
	public Map modifyMessageContent(Row msgContentRow, Long userID, ArrayList<Long> customerIDList, MultivaluedMap<String, String> userDefinedAttributes) throws Exception {
		Map messageMap = MessageProvider.getInstance().getI18NMessageMap(msgContentRow);

		String messageName = (String) msgContentRow.get("MSG_NAME");
		String messageTitle = (String) messageMap.get("title");
		String messageContent = (String) messageMap.get("content");
		Map messageAttributes = (Map) messageMap.get("messageAttributes");

		// Guarantees a map for the size() call and the link helper used further down.
		if(messageAttributes == null){
			messageAttributes = new HashMap();
		}
		
		// A String switch matches names case-sensitively, unlike the equalsIgnoreCase checks in
		// modifyMsgProperty, and a null name would throw NullPointerException.
		switch(messageName) {
		case "SUCCESSFUL_IMAGE_READ":
		case "SUCCESSFUL_IMAGE_WRITE"	:
			return getImagingWhatsNextMsg(messageMap, messageName, messageTitle, messageContent, messageAttributes);
		case "CREATE_TEMPLATE_WRITE"	: 
		case "CREATE_TEMPLATE_READ"	:
			return getCreateTemplateMsg(messageMap, messageName, messageTitle, messageContent, messageAttributes);
		case "ADD_USMT_BACKUP_IN_TEMPLATE_WRITE"	: 
		case "ADD_USMT_BACKUP_IN_TEMPLATE_READ"	:
			return getAddBackupInTemplateMsg(messageMap, messageName, messageTitle, messageContent, messageAttributes);
		case "CREATE_MEDIA_WRITE"	: 
		case "CREATE_MEDIA_READ"	:
		case "OSD_MEDIA_CREATION_WRITE"	:
		case "OSD_MEDIA_CREATION_READ"	:
			return getCreateMediaMsg(messageMap, messageName, messageTitle, messageContent, messageAttributes);
		case "CREATE_TASK_WRITE"	: 
		case "CREATE_TASK_READ"	:
		case "CREATE_TASK_FROM_MEDIA_WRITE"	: 
		case "CREATE_TASK_FROM_MEDIA_READ"	:
			return getCreateTaskMsg(messageMap, messageName, messageTitle, messageContent, messageAttributes);
		case "WS_PORT_BLOCKED_WRITE"	: 
		case "WS_PORT_BLOCKED_READ"	:
			// Port-blocked messages keep their row text unchanged. When the check is false, break
			// leads to the final null.
			if(OSDUtil.getInstance().isWebSocketPortBlocked()){
				return getMessageMap(messageMap, messageTitle, messageContent, messageAttributes);
			}
			break;
		case "TFTP_PORT_BLOCKED_WRITE"	: 
		case "TFTP_PORT_BLOCKED_READ"	:
			if(OSDUtil.getInstance().isTftpPortBlocked(69)){
				return getMessageMap(messageMap, messageTitle, messageContent, messageAttributes);
			}				
			break;
			
		case "TFTP_PORT_IN_USE_WRITE"	: 
		case "TFTP_PORT_IN_USE_READ"	:			
			if(OSDUtil.getInstance().isTftpPortInUse(69)){
				String docLink = "https://www.vendor.example/products/desktop-central/os-imaging-deployment/pxe-port-already-in-use.html?"+ProductUrlLoader.getInstance().getValue("trackingcode");
				// The placeholder index is the attribute count before the link is added, so with
				// no prior attributes the content gains " #{LINK_0} ". The link attribute then
				// carries the localized "learn how" text and a "_blank" target.
				messageContent = messageContent+" #{LINK_"+messageAttributes.size()+"} ";
				messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("osd.common.LEARN_HOW"), "link", docLink, "_blank");
				
				return getMessageMap(messageMap, messageTitle, messageContent, messageAttributes);
			}				
			break;
			
		case "OSD_MEDIA_VERSION_CHANGE_READ"	: 
		case "OSD_MEDIA_VERSION_CHANGE_WRITE"	:
			MediaService mediaServiceObj = new MediaService();
			Map mediaVersionMap = mediaServiceObj.getLatestMediaVersionDetails();
			// The cast unboxes the flag, so a missing key throws an exception that is not caught
			// here and reaches the caller. The media version must have changed and bootable media
			// must already exist.
			if((Boolean) mediaVersionMap.get("isMediaVersionChanged") && OSDPEMediaUtil.getInstance().isBootableMediaCreated()){
				// Outside SAS, when the WebSocket auth message status is set, the title and
				// content are replaced wholesale by the WebSocket-auth text, discarding the row's
				// own text.
				if(!CustomerInfoUtil.isSAS() && OSDUtil.getInstance().getWSAuthMessageStatus()){
					messageTitle = I18N.getMsg("osd.media.WS_AUTH_MSG_TITLE");
					messageContent = OSDApiFactoryProvider.getOSDUtilAPI().getWebSocketAuthEnabledMsgText();
				}
				return getMessageMap(messageMap, messageTitle, messageContent, messageAttributes);
			}
			break;
		case "OSD_SERVER_LICENSE_REACHED_READ"	: 
		case "OSD_SERVER_LICENSE_REACHED_WRITE"	:
			// Same server-limit test as in modifyMsgProperty, but here {0} always receives the
			// server wording, because workstation limits have their own message names below.
			if(OSDLicenseUtil.getInstance().isOSDServerProp() && !LicenseProvider.getInstance().getOSDLicenseAPI().getLicensedMachineCount(OSDConstants.SERVER_OS_STATUS).equalsIgnoreCase("0")
					&& LicenseProvider.getInstance().getOSDLicenseAPI().isLicenseLimitReachedOrExceeded(OSDConstants.SERVER_OS_STATUS))
			{
				messageContent = messageContent.replace("{0}",I18N.getMsg("osd.license.SERVER") );
				return getMessageMap(messageMap, messageTitle, messageContent, messageAttributes);
			}
			break;
		case "OSD_WORKSTATION_LICENSE_REACHED_READ"	: 
		case "OSD_WORKSTATION_LICENSE_REACHED_WRITE"	:
			if(!LicenseProvider.getInstance().getOSDLicenseAPI().getLicensedMachineCount(OSDConstants.DESKTOP_OS_STATUS).equalsIgnoreCase("0")
							&& LicenseProvider.getInstance().getOSDLicenseAPI().isLicenseLimitReachedOrExceeded(OSDConstants.DESKTOP_OS_STATUS)) {
				return getMessageMap(messageMap, messageTitle, messageContent, messageAttributes);
			}
			break;
		// Only the WRITE variant is listed, so a READ name of this kind reaches default and
		// returns null.
		case "64_BIT_MEDIA_NOT_SUPPORTED_WRITE"	: 
			return getMediaArchitectureMessage(messageMap, messageTitle, messageContent, messageAttributes);
		default : break;

		}
		return null;
	}

	/**
	 * Offers the backup-in-template message when a USMT backup exists and the profile-to-template
	 * relation lookup, called with null, comes back empty. On an exception the warning is logged
	 * and the map is returned as received.
	 */
	private Map getAddBackupInTemplateMsg(Map messageMap, String messageName, String messageTitle,
			String messageContent, Map messageAttributes) {
		try
		{
			if(!isUSMTBackupCreated() || !OSDUsmtBackupUtil.getInstance().getUserProfileToTemplateRelDO(null).isEmpty()){
				return null;
			}
			if(messageName.equals("ADD_USMT_BACKUP_IN_TEMPLATE_WRITE")) {
				messageMap = getMessageMap(messageMap, messageTitle, messageContent, messageAttributes);
			}
			messageMap = getMessageMap(messageMap, messageTitle, messageContent, messageAttributes);
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception in getting imaging what's next msg...", e);
		}
		return messageMap;
	}

	/**
	 * Overwrites three keys in the passed map and returns that same object, so callers assigning
	 * the result keep working on one map.
	 */
	private Map getMessageMap(Map messageMap, String messageTitle, String messageContent, Map messageAttributes) {
		messageMap.put("title", messageTitle);
		messageMap.put("content", messageContent);
		messageMap.put("messageAttributes",messageAttributes);
		return messageMap;
	}

	/**
	 * Returns null when the server's osArchitecture equals "64-bit", ignoring case. Any other
	 * string yields the message. A missing key makes toString throw NullPointerException, which is
	 * not caught here.
	 */
	private Map getMediaArchitectureMessage(Map messageMap, String messageTitle, String messageContent, Map messageAttributes) {
		OSDCommonService osdCommonService = new OSDCommonService();
		Map serverInfoMap = osdCommonService.getServerInfo();
		
		String serverArchitecture = serverInfoMap.get("osArchitecture").toString();
		if(serverArchitecture.equalsIgnoreCase("64-bit")){
			return null;
		}
		
		return getMessageMap(messageMap, messageTitle, messageContent, messageAttributes);
	}

	/**
	 * First link of the chain: the message is offered while no successful image exists.
	 */
	private Map getImagingWhatsNextMsg(Map messageMap, String messageName, String messageTitle, String messageContent,
			Map messageAttributes) {
		try
		{
			if(isImageCreated()){
				return null;
			}
			messageMap = getMessageMap(messageMap, messageTitle, messageContent, messageAttributes);
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception in getting imaging what's next msg...", e);
		}
		return messageMap;
	}

	/**
	 * Second link: an image exists but no deployment template does yet.
	 */
	private Map getCreateTemplateMsg(Map messageMap, String messageName, String messageTitle, String messageContent,
			Map messageAttributes) {
		try
		{
			if(!isImageCreated() || isDeploymentTemplateCreated()){
				return null;
			}
			messageMap = getMessageMap(messageMap, messageTitle, messageContent, messageAttributes);
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception in getting create deployment template what's next msg...", e);
		}
		return messageMap;
	}
	
	/**
	 * Third link: a template exists but no bootable media has been created.
	 */
	private Map getCreateMediaMsg(Map messageMap, String messageName, String messageTitle, String messageContent,
			Map messageAttributes) 
	{
		try
		{
			if(!isDeploymentTemplateCreated() || OSDPEMediaUtil.getInstance().isBootableMediaCreated()){
				return null;
			}
			messageMap = getMessageMap(messageMap, messageTitle, messageContent, messageAttributes);
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception in getting create media what's next msg...", e);
		}
		return messageMap;
	}
	
	/**
	 * Last link: a template and bootable media both exist but no deployment task has been created.
	 */
	private Map getCreateTaskMsg(Map messageMap, String messageName, String messageTitle, String messageContent,
			Map messageAttributes) 
	{
		try
		{
			if(!isDeploymentTemplateCreated() || !OSDPEMediaUtil.getInstance().isBootableMediaCreated() || isDeploymentTaskCreated()){
				return null;
			}
			messageMap = getMessageMap(messageMap, messageTitle, messageContent, messageAttributes);
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception in getting create media what's next msg...", e);
		}
		return messageMap;
	}
	
	/**
	 * True only when both the creation-tried flag and the created-successfully flag are true. A
	 * missing flag unboxes null and throws, and the catch turns that, like any other failure, into
	 * false, meaning "not created".
	 */
	private boolean isImageCreated(){
		try {
			ImagingService imagingServiceObj = new ImagingService();
			Map imageCreatedStatus = imagingServiceObj.getImageCreationStatus(null);
	    	return (((Boolean) imageCreatedStatus.get("isImageCreationTried")) && ((Boolean) imageCreatedStatus.get("isImageCreatedSuccessfully")));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getting image created status...", e);
			return false;
		}
	}
	
	/**
	 * Same two-flag pattern for the USMT backup status, with any failure read as no backup.
	 */
	private boolean isUSMTBackupCreated() {
		try {
			USMTBackupService usmtBackupServiceObj = new USMTBackupService();
			Map isUSMTBackupCreatedStatus = usmtBackupServiceObj.getBackupCreationStatus();
	    	return (((Boolean) isUSMTBackupCreatedStatus.get("isBackupCreationTried")) && ((Boolean) isUSMTBackupCreatedStatus.get("isBackupCreatedSuccessfully")));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getting USMT Backup created status...", e);
			return false;
		}
	}
	
	/**
	 * Reads the single isTemplateCreated flag from the returned Hashtable. Failures read as false,
	 * which hides the media and task messages but lets the template message through.
	 */
	private boolean isDeploymentTemplateCreated(){
		try {
			DeploymentTemplateService deploymentTemplateService = new DeploymentTemplateService();
			Hashtable deploymentTemplateStatus = deploymentTemplateService.isDeploymentTemplateCreated();
	    	return (((Boolean) deploymentTemplateStatus.get("isTemplateCreated")));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getting deployment template created status...", e);
			return false;
		}
	}
	
	/**
	 * Reads isTaskCreated for a null argument. A failure reads as false, so getCreateTaskMsg
	 * treats the task as not yet created.
	 */
	private boolean isDeploymentTaskCreated() {
		try {
			DeploymentTaskService deploymentTaskService = new DeploymentTaskService();
			Map deploymentTaskStatus = deploymentTaskService.isDeploymentTaskCreated(null);
	    	return (((Boolean) deploymentTaskStatus.get("isTaskCreated")));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getting deployment task created status...", e);
			return false;
		}
	
	}
	

}
