/*
 * Manages standalone deployment tasks, each tying one deployment template, one PE media and a set
 * of target machines to a bandwidth limit and an auth code. Request methods check their input,
 * store or update the task rows and machine mappings, and turn APIException into a
 * WebApplicationException that carries the error response. For media, a per-task copy of the base
 * PE media is written at "<temporary media path>_SD_<taskID>", filled by a native call with JSON
 * built from computer settings, image, credential and template data, and then zipped. The tool
 * download, image hosting over HTTP and the agent's request for the same JSON sections complete
 * the flow. Media building runs on background threads that report progress through the task's
 * MEDIA_STATUS and the shared OSD parameter MEDIA_CURRENT_STATUS.
 */
package com.me.osd.deployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.MediaService;
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.common.api.v1.service.RepositoryServiceConstants;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.customizedeployment.api.v1.service.ComputerSettingsService;
import com.me.osd.customizedeployment.api.v1.service.DeploymentTemplateService;
import com.me.osd.customizedeployment.core.ComputerSettingsUtil;
import com.me.osd.customizedeployment.core.DeploymentTemplateUtil;
import com.me.osd.deployment.core.SDTaskUtil;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.DynamicMachineNameUtil;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-request state; the fields are loggers and helper services created with each
 * instance and shared by all calls on it.
 */
public class SDTaskService {

	/**
	 * osdLogger takes task, template and credential messages; mediaLogger takes messages about
	 * media building, zipping and downloading.
	 */
	Logger osdLogger = Logger.getLogger("OSDLogger");
	Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
	/**
	 * Two separate OSDCommonService instances exist: commonService is used for default names and
	 * trimming, osdCommonService for license checks, tool config files and file downloads.
	 */
	OSDCommonService commonService = new OSDCommonService();
	DeploymentTemplateService templateService = new DeploymentTemplateService();
	ComputerSettingsService computerSettingsService = new ComputerSettingsService();
	OSDCommonService osdCommonService = new OSDCommonService();
	MediaService mediaService = new MediaService();
	ImagingService imagingService = new ImagingService();
	DeploymentTaskService deploymentTaskService = new DeploymentTaskService();

	/**
	 * Returns two flags: whether any task row exists, and whether standalone deployment is enabled
	 * in OSD settings.
	 */
	public Map isSDTaskCreated() {
		Map sdTaskStatusMap = new HashMap();
		Boolean isSDTaskCreated = Boolean.FALSE;
		// Passes a null criteria. The task counts as created as soon as this lookup returns a
		// non-empty object.
		DataObject sdTaskDO = SDTaskUtil.getInstance().getSDTaskDO(null);
		if (sdTaskDO != null && !sdTaskDO.isEmpty()) {
			isSDTaskCreated = Boolean.TRUE;
		}
		sdTaskStatusMap.put("isSDTaskCreated", isSDTaskCreated);
		sdTaskStatusMap.put("isSDTaskEnabled", OSDUtil.getInstance().isStandaloneDeploymentEnabled());
		return sdTaskStatusMap;
	}

	/**
	 * Asks the common service for the next free default name built from the "StandaloneTask" base
	 * and the "sd-task-suffix" key, returned under defaultSDTaskName.
	 */
	public Map getNextSDTaskName() {
		Map taskNameMap = new HashMap();
		taskNameMap.put("defaultSDTaskName", commonService.getNextDefaultName("StandaloneTask", "sd-task-suffix"));
		return taskNameMap;
	}

	/**
	 * Answers isSDTaskNameAvailable for a proposed name. The name is trimmed before the lookup, so
	 * "  Lab1 " is checked as "Lab1". A whitespace-only name is not empty here, so it is checked
	 * as "".
	 */
	public Map checkSDTaskNameAvailability(String taskName) {

		try {
			// A null or empty name is reported as a missing sdTaskName parameter, and the catch
			// below turns it into an error response.
			if (taskName == null || taskName.isEmpty()) {
				throw new APIException("GENERIC0003", null, new String[] {"sdTaskName"});
			}
			Map responseMap = new HashMap();
			responseMap.put("isSDTaskNameAvailable", isSDTaskNameAvailable(taskName.trim()));
			return responseMap;
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

	/**
	 * Creates a task from the request map. The order of steps is: required keys, name, auth code,
	 * bandwidth range, template, media, MAC-to-machine resolution, license count, machine
	 * validity, then storage through the private overload. APIExceptions become structured error
	 * responses. Any other failure, such as a non-numeric bandwidth, is logged and rethrown as a
	 * bare WebApplicationException.
	 */
	public Map addSDTask(Map taskMap, User user, Long customerID) {
		try {
			// Finds the first missing key in the fixed order sdTaskName, templateID, mediaId,
			// authCode, macAddressIDs, bandwidth. For example, a map lacking both templateID and
			// bandwidth reports templateID.
			String missingParam = !taskMap.containsKey("sdTaskName") ? "sdTaskName"
					: !taskMap.containsKey("templateID") ? "templateID"
							: !taskMap.containsKey("mediaId") ? "mediaId" : null;
			// Each later line fills missingParam only while it is still null, so the earliest gap
			// found is the one reported.
			missingParam = (missingParam == null) && !taskMap.containsKey("authCode") ? "authCode" : missingParam;
			missingParam = (missingParam == null) && !taskMap.containsKey("macAddressIDs") ? "macAddressIDs"
					: missingParam;
			missingParam = (missingParam == null) && !taskMap.containsKey("bandwidth") ? "bandwidth" : missingParam;
			if (missingParam != null) {
				throw new APIException("GENERIC0003", null, new String[] {missingParam});
			}
			// The name is trimmed in the map and again locally. A key that is present but holds
			// null fails at toString and ends up in the generic handler.
			commonService.trimValues(taskMap, new String[] {"sdTaskName"});
			String sdTaskName = taskMap.get("sdTaskName").toString().trim();
			// A name that is only whitespace trims to "" and is rejected as a missing sdTaskName.
			if (sdTaskName == null || sdTaskName.isEmpty()) {
				throw new APIException("GENERIC0003", null, new String[] {"sdTaskName"});
			}
			if (!isSDTaskNameAvailable(sdTaskName)) {
				throw new APIException("OSDSDTASK0001");
			}
			String authCode = taskMap.get("authCode").toString();
			// The code must pass the deployment task format check and must not be held by any
			// other task. Passing -1 makes isAuthCodeAvailable compare against every task.
			if (!deploymentTaskService.validateAuthCode(authCode) || isAuthCodeAvailable(-1L, authCode)) {
				throw new APIException("OSDTASK0014");
			}
			// Bandwidth must parse as a long and lie in 0..3072 inclusive. 3072 is accepted, while
			// 3073 and -1 give OSDTASK0021.
			Long bandwidth = Long.parseLong(taskMap.get("bandwidth").toString());
			if (bandwidth < 0 || bandwidth > 3072) {
				throw new APIException("OSDTASK0021");
			}

			// Template and media IDs are parsed and checked by their own services, which throw
			// APIException when the ID is not valid.
			Long templateID = Long.valueOf(taskMap.get("templateID").toString());
			templateService.validateTemplateID(templateID);

			Long mediaID = Long.valueOf(taskMap.get("mediaId").toString());
			mediaService.validateMediaID(mediaID);

			// Every task created through this endpoint is stored with TARGET_TYPE 1.
			int targetType = 1;
			String description = taskMap.containsKey("sdDescription") ? taskMap.get("sdDescription").toString() : "";
			// macAddressIDs must hold an ArrayList. Any other type fails the cast and lands in the
			// generic handler.
			ArrayList macAddressIdList = (ArrayList) taskMap.get("macAddressIDs");
			ArrayList machineIdList = new ArrayList();
			// Each MAC address ID is turned into its MAC string and then into a machine ID.
			// Duplicate IDs are kept, so the same machine can appear twice in the list.
			for (Object macAddressId : macAddressIdList) {
				Long machineId = OSDUtil.getInstance().getMachineId(OSDUtil.getInstance().getMACAddressFromId(Long.parseLong(macAddressId.toString())), null, null);
				machineIdList.add(machineId);
			}
			// On creation the license count is checked before machine validity, so an empty list
			// first goes through the license check and is then rejected by validateMachine.
			validateLicenseCount(machineIdList);
			validateMachine(machineIdList);
			return addSDTask(sdTaskName, templateID, mediaID, machineIdList, description, authCode, user, customerID, bandwidth, targetType);
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while adding standalone deployment task...", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Updates an existing task. An unknown ID fails with OSDSDTASK0003 before any parameter is
	 * checked. sdTaskName is neither required nor changed. The other checks match addSDTask,
	 * except that machine validity is checked before the license count.
	 */
	public Map modifySDTask(Long sdTaskID, Map taskMap, User user, Long customerID) {
		try {
			Criteria sdTaskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL);
			DataObject sdTaskDO = SDTaskUtil.getInstance().getCompleteSDTaskDetails(sdTaskCriteria);
			if (sdTaskDO == null || sdTaskDO.isEmpty()) {
				throw new APIException("OSDSDTASK0003");
			}
			// Uses the same first-missing-key chain as addSDTask, without sdTaskName: templateID,
			// mediaId, authCode, macAddressIDs, bandwidth.
			String missingParam = !taskMap.containsKey("templateID") ? "templateID"
					: !taskMap.containsKey("mediaId") ? "mediaId" : null;
			missingParam = (missingParam == null) && !taskMap.containsKey("authCode") ? "authCode" : missingParam;
			missingParam = (missingParam == null) && !taskMap.containsKey("macAddressIDs") ? "macAddressIDs"
					: missingParam;
			missingParam = (missingParam == null) && !taskMap.containsKey("bandwidth") ? "bandwidth" : missingParam;
			if (missingParam != null) {
				throw new APIException("GENERIC0003", null, new String[] {missingParam});
			}
			String authCode = taskMap.get("authCode").toString();
			// The task's own ID is excluded from the auth code clash check, so sending the task's
			// current code back unchanged passes.
			if (!deploymentTaskService.validateAuthCode(authCode) || isAuthCodeAvailable(sdTaskID, authCode)) {
				throw new APIException("OSDTASK0014");
			}
			Long bandwidth = Long.parseLong(taskMap.get("bandwidth").toString());
			if (bandwidth < 0 || bandwidth > 3072) {
				throw new APIException("OSDTASK0021");
			}
			Long templateID = Long.valueOf(taskMap.get("templateID").toString());
			templateService.validateTemplateID(templateID);

			Long mediaID = Long.valueOf(taskMap.get("mediaId").toString());
			mediaService.validateMediaID(mediaID);

			// A description that is absent or whitespace-only becomes "". The private overload
			// then leaves the stored DESCRIPTION as it is.
			String description = "";
			if (taskMap.containsKey("sdDescription")) {
				description = taskMap.get("sdDescription").toString().trim().isEmpty() ? "" : taskMap.get("sdDescription").toString();
			}

			ArrayList macAddressIdList = (ArrayList) taskMap.get("macAddressIDs");
			ArrayList<Long> machineIdList = new ArrayList<Long>();
			for (Object macAddressID : macAddressIdList) {
				Long machineId = OSDUtil.getInstance().getMachineId(OSDUtil.getInstance().getMACAddressFromId(Long.valueOf(macAddressID.toString())), null, null);
				machineIdList.add(machineId);
			}
			// Here machine validity comes before the license count, the reverse of the order in
			// addSDTask.
			validateMachine(machineIdList);
			validateLicenseCount(machineIdList);
			// The DataObject loaded at the start is passed on, so the update works on the same
			// rows that were checked for existence.
			return modifySDTask(sdTaskDO, sdTaskID, templateID, mediaID, machineIdList, description, authCode, user, customerID, bandwidth);
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while modifying standalone deployment task...", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Wraps getTaskDetails. Unknown IDs and wrapped persistence errors are logged and returned as
	 * error responses.
	 */
	public Map getSDTaskDetails(Long sdTaskID) {
		try {
			return getTaskDetails(sdTaskID);
		} catch (APIException e) {
			osdLogger.log(Level.WARNING, "Exception occurred in getSDTaskDetails", e);
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

	/**
	 * Puts the single ID into a one-element list and uses the bulk delete path.
	 */
	public Map deleteSDTask(Long sdTaskID, User user) {
		try {
			List sdTaskIDList = new ArrayList();
			sdTaskIDList.add(sdTaskID);
			return deleteSDTask(sdTaskIDList, user);
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

	/**
	 * Bulk delete. The body must contain sdTaskIDs as an ArrayList, otherwise a missing-parameter
	 * error is returned.
	 */
	public Map deleteSDTask(Map sdTaskMap, User user) {
		try {
			if (!sdTaskMap.containsKey("sdTaskIDs")) {
				throw new APIException("GENERIC0003", null, new String[] {"sdTaskIDs"});
			}
			List sdTaskIDs = (ArrayList) sdTaskMap.get("sdTaskIDs");
			return deleteSDTask(sdTaskIDs, user);
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

	/**
	 * Without a task ID, a fresh code is generated for the "sdTask" kind and not stored. With an
	 * ID, the task's stored code is returned, or OSDSDTASK0003 if the task does not exist.
	 */
	public Map getAuthCodeForSDTask(Long sdTaskID) {
		try {
			Map authCodeMap = new HashMap();
			// The generated code is only returned. It becomes binding once addSDTask or
			// modifySDTask stores it after checking it.
			authCodeMap.put("authCode", (sdTaskID == null) ? OSDDeploymentUtil.getInstance().generateAuthCode("sdTask") : getAuthCode(sdTaskID));
			return authCodeMap;
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

	/**
	 * Builds and returns the downloader tool zip for a task. Each call adds a tool-download
	 * history row, whose generated ID goes into the tool's config file. sendSDTaskDetailsToAgent
	 * later uses that ID to find the task again.
	 */
	public Response downloadSDTool(Long sdTaskID, User user, HttpServletRequest servletRequest) {
		try {
			DataObject sdTaskDO = SDTaskUtil.getInstance().getSDTaskDO(new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL));
			if (sdTaskDO == null || sdTaskDO.isEmpty()) {
				throw new APIException("OSDSDTASK0003");
			}
			// Task name, media ID and template ID come from the first SDTaskDetails row. The name
			// is used for the "<name>_Tool.zip" download file name.
			String sdTaskName = sdTaskDO.getFirstValue("SDTaskDetails", "SD_TASK_NAME").toString();
			Long mediaID = Long.valueOf(sdTaskDO.getFirstValue("SDTaskDetails", "PE_MEDIA_ID").toString());
			Long templateID = Long.valueOf(sdTaskDO.getFirstValue("SDTaskDetails", "TEMPLATE_ID").toString());
			Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
			DataObject mediaDO = MediaUtil.getInstance().getMediaDOWithBranchOffice(mediaCriteria);
			// Asks for a zip of the base PE media, not of the per-task copy. It is requested only
			// when "<media path>.zip" does not already exist, and errors there are only logged.
			createUSBMediaZipForSD(OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(mediaDO.getFirstRow("PEMediaDetails")), mediaDO.getFirstValue("PEMediaDetails", "PE_MEDIA_NAME").toString(), false);
			// History type 1 is the same type that sendSDTaskDetailsToAgent passes to
			// getSDToolDetails, so both sides refer to the same record kind.
			Long toolID = SDTaskUtil.getInstance().addHistoryForToolDownload(1, sdTaskID, user.getName());
			String sdToolConfigDir = getSDToolConfigDir(sdTaskID);
			// The config file is written into "<client data dir>/SDToolConfig/<taskID>". The same
			// directory is zipped for the response below.
			osdCommonService.createDownloaderToolConfFile(sdToolConfigDir, toolID, 1);
			// Image hosting starts on its own thread, so the download does not wait for it and its
			// failures never reach this response.
			hostImagesForStandaloneDeployment(templateID);
			OSDMETrackUtil.getInstance().invokeSDToolCreationSuccessMETrackListener();
			return osdCommonService.downloadFile("osdeployer", servletRequest, sdTaskName + "_Tool" + ".zip", osdCommonService.createDownloaderToolDownloadZip(sdToolConfigDir, 1));
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in downloading SD tool...", e);
			OSDMETrackUtil.getInstance().invokeSDToolCreationFailedMETrackListener();
			throw new WebApplicationException();
		}
	}

	/**
	 * Starts the per-task media build and returns at once. isZipCreationInitiated is true only
	 * when the build thread has been started, and every failure path throws instead of returning
	 * the map.
	 */
	public Map createSDMedia(Long sdTaskID, User user) {
		Map responseMap = new HashMap();
		responseMap.put("isZipCreationInitiated", false);
		try {
			// Any non-zero value from isMediaCreationInProgress blocks this call with
			// OSDMEDIA0016, so only one build runs at a time.
			if (mediaService.isMediaCreationInProgress() != 0) {
				throw new APIException("OSDMEDIA0016");
			}
			DataObject sdTaskDO = SDTaskUtil.getInstance().getSDTaskDO(new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL));
			if (sdTaskDO == null || sdTaskDO.isEmpty()) {
				throw new APIException("OSDSDTASK0003");
			}
			Long mediaID = Long.valueOf(sdTaskDO.getFirstValue("SDTaskDetails", "PE_MEDIA_ID").toString());
			Long templateID = Long.valueOf(sdTaskDO.getFirstValue("SDTaskDetails", "TEMPLATE_ID").toString());
			Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
			// The media must also have PE_MEDIA_TYPE 2. Media of any other type gives
			// OSDMEDIA0010.
			mediaCriteria = mediaCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), 2, QueryConstants.EQUAL));
			DataObject mediaDetailsDO = SyMUtil.getPersistence().get("PEMediaDetails", mediaCriteria);
			if (mediaDetailsDO == null || mediaDetailsDO.isEmpty()) {
				throw new APIException("OSDMEDIA0010");
			}
			// The rest of the work runs on a new thread. Its progress is visible only through the
			// task's MEDIA_STATUS.
			modifyMediaForSD(sdTaskID, mediaID, templateID);
			responseMap.put("isZipCreationInitiated", true);
			return responseMap;
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			mediaLogger.log(Level.WARNING, "Exception in creating media for SD ...", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Runs modifyMedia on a new thread and returns before it finishes. The thread first marks the
	 * task with status 15 and sets the shared MEDIA_CURRENT_STATUS parameter to "15". It then sets
	 * the final task status to 12 after a successful modifyMedia or to 6 after a failed one, and
	 * resets the parameter to "0".
	 */
	public void modifyMediaForSD(final Long sdTaskID, final Long mediaID, final Long templateID) throws Exception {

		new Thread() {

			@Override
			public void run() {
				try {
					SDTaskUtil.getInstance().updateSDMediaStatus(sdTaskID, 15);
					OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(15));
					// modifyMedia catches its own exceptions and returns false, so a failed build
					// ends here as status 6, not in the catch below.
					boolean mediaModificationStatus = modifyMedia(sdTaskID, mediaID, templateID);

					if (mediaModificationStatus) {
						SDTaskUtil.getInstance().updateSDMediaStatus(sdTaskID, 12);
					} else {
						SDTaskUtil.getInstance().updateSDMediaStatus(sdTaskID, 6);
					}
					OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
				} catch (Exception e) {
					mediaLogger.log(Level.WARNING, "Exception while modifying the media for SD", e);
				}
			}
		}.start();

	}

	/**
	 * Builds the per-task media copy. Any earlier copy and zip are removed, the base media is
	 * copied, and four JSON payloads are gathered and handed to the native modifyPEMedia call. The
	 * call's status then decides success or failure. Returns true only when the native response
	 * STATUS is 1. An empty media or task lookup, a status other than 1, or any exception gives
	 * false.
	 */
	public boolean modifyMedia(Long sdTaskID, Long mediaID, Long templateID) throws Exception {

		String mediaName = "";
		String sdTaskName = "";
		try {
			mediaLogger.log(Level.INFO, "Going to modify media Id - {0} for SD Task Id - {1}", new Object[] {mediaID, sdTaskID});
			Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
			Criteria sdTaskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL);
			DataObject mediaDetailsDO = MediaUtil.getInstance().getMediaDO(mediaCriteria);
			DataObject sdTaskDetailsDO = SDTaskUtil.getInstance().getSDTaskDO(sdTaskCriteria);
			// A missing media or task returns false at once, leaving files and statuses as they
			// are.
			if (mediaDetailsDO.isEmpty() || sdTaskDetailsDO.isEmpty()) {
				return false;
			}

			Row mediaDetailsRow = mediaDetailsDO.getFirstRow("PEMediaDetails");
			String mediaStoredPath = OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(mediaDetailsRow);
			// The per-task copy sits next to the base media. For a temporary media path
			// "C:\media\PE1" and task 42, it is "C:\media\PE1_SD_42", and its zip is
			// "C:\media\PE1_SD_42.zip".
			String mediaForSDFilePath = mediaStoredPath + "_SD_" + sdTaskID;
			sdTaskName = sdTaskDetailsDO.getFirstValue("SDTaskDetails", "SD_TASK_NAME").toString();
			mediaName = mediaDetailsRow.get("PE_MEDIA_NAME").toString();
			mediaLogger.log(Level.INFO, "Going to modify media {0} for SD Task {1}", new Object[] {mediaName, sdTaskName});

			// Removing the old zip and folder first means a rebuild never mixes files from a
			// previous template or machine list.
			deleteStandaloneMediaFiles(mediaForSDFilePath);
			// The base media is copied only when checkMediaDir accepts the target path.
			if (OSDUtil.getInstance().checkMediaDir(mediaForSDFilePath)) {
				ApiFactoryProvider.getFileAccessAPI().copyDirectory(mediaStoredPath, mediaForSDFilePath);
			}
			JSONObject computerSettingsInfoJSON = new JSONObject();
			JSONObject sdImageDetails = new JSONObject();
			JSONObject sdCredentialsDetails = new JSONObject();
			JSONObject templateDetails = new JSONObject();
			// getComputerSettingsInfoJSON, createImageDetails and getSDCredentialDetails log and
			// swallow their own errors. A failing helper leaves its JSON object empty ("{}"), and
			// the build still continues. getDeploymentTemplateDetails rethrows, which ends in the
			// catch below.
			getComputerSettingsInfoJSON(sdTaskID, templateID, computerSettingsInfoJSON);
			ArrayList templateIDs = new ArrayList();
			templateIDs.add(templateID);
			getDeploymentTemplateDetails(templateIDs, templateDetails);
			Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
			DataObject templateImageDO = DeploymentTemplateUtil.getInstance().getTemplateImageDO(templateCriteria);
			// The image comes from the template's IMAGE_ID. A template with no image row fails
			// here and goes to the catch.
			Long imageID = Long.valueOf(templateImageDO.getFirstValue("DeploymentTemplate", "IMAGE_ID").toString());
			createImageDetails(sdImageDetails, imageID);
			getSDCredentialDetails(sdTaskID, sdCredentialsDetails);
			JSONObject mediaModificationRequest = OSDPEMediaUtil.getInstance().constructMediaModificationRequest(mediaDetailsRow, false, null, 3);
			// The server's SERVER_HASH_ID is passed as the last argument of the native call.
			String serverInstalledTime = SyMUtil.getDCServerInfo().get("SERVER_HASH_ID").toString();
			// The native layer edits the files under mediaForSDFilePath and answers with a JSON
			// string. Its OSDROResponse.STATUS field is read below.
			String mediaModifyNativeResponseString = OSDWinAccessProvider.getInstance().modifyPEMedia(mediaForSDFilePath, mediaModificationRequest.toString(), computerSettingsInfoJSON.toString(), sdImageDetails.toString(),
					sdCredentialsDetails.toString(), templateDetails.toString(), 1, serverInstalledTime);
			mediaLogger.log(Level.INFO, "MEDIA RESPONSE FOR MODIFY SD ==> ", mediaModifyNativeResponseString);
			OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
			OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
			// A response that is not valid JSON, or that lacks OSDROResponse or STATUS, throws and
			// is handled as a failure in the catch.
			JSONObject mediaModifyMessageJSON = (JSONObject) JSONCreator.getInstance().getJson(mediaModifyNativeResponseString);
			JSONObject jsonResponse = mediaModifyMessageJSON.getJSONObject("OSDROResponse");
			int mediaModificationJSONStatus = Integer.parseInt(jsonResponse.get("STATUS").toString());
			// STATUS 1 is success and 0 is failure. Any other value matches neither branch and
			// reaches the final return false without changing the task status here.
			if (mediaModificationJSONStatus == 1) {
				mediaLogger.log(Level.INFO, "Media Modification for SD is successfully done.");
				// The modify event names both the media and the task, joined by "@@@", and records
				// the current login name.
				OSDPEMediaUtil.getInstance().updateModifyEvent(mediaName + "@@@" + sdTaskName, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), true, true);
				// Status 15 is set again before zipping. The calling thread sets 12 only after
				// this method returns true.
				SDTaskUtil.getInstance().updateSDMediaStatus(sdTaskID, 15);
				// The zip is named "<media name>_SD_<taskID>". With media "PE1" and task 42 that
				// is "PE1_SD_42".
				mediaService.createUSBMediaZip(mediaForSDFilePath, mediaName + "_SD_" + sdTaskID, true);
				OSDMETrackUtil.getInstance().invokeSDTaskMediaModifySuccessMETrackListener();
				return true;
			} else if (mediaModificationJSONStatus == 0) {
				mediaLogger.log(Level.INFO, "Media Modification failed for SD");
				mediaLogger.log(Level.INFO, "Media Modification failed for SD");
				SDTaskUtil.getInstance().updateSDMediaStatus(sdTaskID, 6);
				OSDPEMediaUtil.getInstance().updateModifyEvent(mediaName + "@@@" + sdTaskName, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), false, true);
				OSDMETrackUtil.getInstance().invokeSDTaskMediaModifyFailedMETrackListener();
				return false;
			}
		} catch (Exception e) {
			mediaLogger.log(Level.WARNING, "Exception occurred in while populating SDImageDetails : {0} ", new Object[] {e});
			SDTaskUtil.getInstance().updateSDMediaStatus(sdTaskID, 6);
			OSDMETrackUtil.getInstance().invokeSDTaskMediaModifyFailedMETrackListener();
			OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
		}
		return false;
	}

	/**
	 * Streams the task's media zip, logs a download event, sets task MEDIA_STATUS to 2 and adds
	 * download headers. The client sees the file as "<task name>_Media.zip".
	 */
	public Response downloadSDMedia(Long sdTaskID, User user, HttpServletRequest servletRequest) {
		Response.ResponseBuilder response = Response.ok();
		try {
			mediaLogger.log(Level.INFO, "Going to download media for SD Task : ", sdTaskID);
			DataObject sdTaskDO = SDTaskUtil.getInstance().getSDTaskDO(new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL));
			if (sdTaskDO == null || sdTaskDO.isEmpty()) {
				throw new APIException("OSDSDTASK0003");
			}
			Long mediaID = Long.valueOf(sdTaskDO.getFirstValue("SDTaskDetails", "PE_MEDIA_ID").toString());
			String fileName = sdTaskDO.getFirstValue("SDTaskDetails", "SD_TASK_NAME").toString() + "_Media";
			DataObject mediaDo = MediaUtil.getInstance().getMediaDO(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL));
			String mediaName = mediaDo.getFirstValue("PEMediaDetails", "PE_MEDIA_NAME").toString();
			String modifiedMediaName = mediaName + "_SD_" + sdTaskID;
			// The zip is read from "<install dir>/osdPEMedia/<media name>_SD_<taskID>.zip". For
			// media "PE1" and task 7 that is "<install dir>/osdPEMedia/PE1_SD_7.zip".
			String mediaPath = SyMUtil.getInstallationDir() + File.separator + "osdPEMedia" + File.separator + modifiedMediaName + ".zip";
			// The StreamingOutput runs only when JAX-RS writes the body, which is after this
			// method has returned. File errors therefore never reach the catch blocks here.
			StreamingOutput mediaFiles = getSDMediaFile(mediaPath);
			response.entity(mediaFiles);
			String i18nKey = "osd.media.common.DOWNLOAD_MEDIA_EVENT";
			// The event argument is the localized task label and the media name joined by "@@@".
			// It is logged under event ID 10020.
			Object i18nArgs = I18N.getMsg("osd.standalone.task.SD_Task", new Object[0]) + "@@@" + mediaName;
			DCEventLogUtil.getInstance().addEvent(10020, user.getName(), null, i18nKey, i18nArgs, false);
			// The status is set before the body is streamed, so it does not depend on whether the
			// transfer completes.
			SDTaskUtil.getInstance().updateSDMediaStatus(sdTaskID, 2);
			setHeader(response, servletRequest, fileName, "usb");
			OSDMETrackUtil.getInstance().invokeSDTaskMediaDownloadSuccessMETrackListener();
			return response.build();
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			OSDMETrackUtil.getInstance().invokeSDTaskMediaDownloadFailedMETrackListener();
			mediaLogger.log(Level.WARNING, "Exception in downloading SD Media...", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * On a new thread, picks the template's repositories that can be hosted over HTTP and hosts
	 * them all together. Only repositories with HTTP_STATUS 0 are considered. A repository is
	 * skipped when its storage path contains "$", its name is in the disallowed list, it belongs
	 * to a remote office, or its image file cannot be reached with its credential.
	 */
	public void hostImagesForStandaloneDeployment(final long templateID) {

		new Thread() {

			@Override
			public void run() {

				try {
					Hashtable httpShareRepositories = new Hashtable();
					Criteria templatesCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), Long.valueOf(templateID), QueryConstants.EQUAL);
					DataObject imageLocationDO = DeploymentTemplateUtil.getInstance().getTemplateImageDO(templatesCriteria);
					Iterator<Row> imageLocationRows = imageLocationDO.getRows("ShareRepository");
					while (imageLocationRows.hasNext()) {
						Row repositoryRow = imageLocationRows.next();
						int repoHTTPStatus = Integer.parseInt(repositoryRow.get("HTTP_STATUS").toString());
						String repoName = repositoryRow.get("SHARE_REPOSITORY_NAME").toString();
						String sharePath = repositoryRow.get("STORAGE_LOCATION").toString();
						// Only repositories with HTTP_STATUS 0 are examined. All others are left
						// unchanged.
						if (repoHTTPStatus == 0) {
							if (sharePath.contains("$")) {
								osdLogger.log(Level.WARNING, "Cannot host repository as it contains $ symbol or its hidden share templateId=[{0}], sharePath=[{1}]", new Object[] {Long.valueOf(templateID), sharePath});
							} else if (Arrays.asList(RepositoryServiceConstants.DISALLOWED_SHARE_NAMES).contains(repoName.toLowerCase())) {
								osdLogger.log(Level.WARNING, "Cannot host repository as it name contains disallowed share names templateId=[{0}], shareName=[{1}]", new Object[] {Long.valueOf(templateID), repoName});
							} else {
								Long shareRepoID = Long.parseLong(repositoryRow.get("SHARE_REPOSITORY_ID").toString());
								Row shareRepoToBranchOffRelRow = imageLocationDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), shareRepoID, QueryConstants.EQUAL));
								Long remoteOfficeID = Long.parseLong(shareRepoToBranchOffRelRow.get("BRANCH_OFFICE_ID").toString());
								// Only repositories related to the local office are hosted. A
								// missing relation row throws and ends the whole pass.
								if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
									osdLogger.log(Level.WARNING, "Cannot host repository as it is remote office repository templateId=[{0}], sharePath=[{1}], remoteOfficeID=[{2}]", new Object[] {Long.valueOf(templateID), sharePath, remoteOfficeID});
								} else {
									Row imageDetailsRow = imageLocationDO.getRow("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), shareRepoID, QueryConstants.EQUAL));
									// A backslash is added only when the path does not already end
									// with one. "\\srv\images" with image "win10" gives
									// "\\srv\images\win10.osdi", and "\\srv\images\" gives the
									// same result.
									String imagePath = (sharePath.lastIndexOf("\\") == sharePath.length() - 1 ? sharePath : sharePath + "\\") + imageDetailsRow.get("IMAGE_NAME").toString() + ".osdi";
									Long credentialID = Long.parseLong(repositoryRow.get("SHARE_CREDENTIAL_ID").toString());
									Boolean isImageAvailable = imagingService.validateImageFilePath(imagePath, credentialID);
									if (!isImageAvailable) {
										osdLogger.log(Level.WARNING, "Cannot host repository as image is not accessible templateId=[{0}], shareName=[{1}]", new Object[] {Long.valueOf(templateID), repoName});
									} else {
										// Collected as repository name to storage location.
										// Hashtable does not accept null keys or values, so a null
										// name or location throws.
										httpShareRepositories.put(repositoryRow.get("SHARE_REPOSITORY_NAME"), repositoryRow.get("STORAGE_LOCATION"));
									}
								}
							}
						}
					}
					// Hosting happens once, after the loop. All hosted repositories get the same
					// host timestamp.
					if(!httpShareRepositories.isEmpty()) {
						OSDApiFactoryProvider.getOSDUtilAPI().makeServerChangesForHTTPRepositoriesAddition(httpShareRepositories);
						OSDShareRepository.getInstance().updateHTTPHostTimeOfShareRepositories(httpShareRepositories.keySet().toArray(), System.currentTimeMillis());
					}
				}catch (Exception ex) {
					osdLogger.log(Level.WARNING, "Exception in hosting images for standalone deployment...", ex);
				}

			}

		}.start();

	}

	/**
	 * Fills sdImageDetails with {"SDImageDetails":{"Images":[...]}}. Each entry holds the image's
	 * name, size, captured OS, partition start offsets and domain data. Errors are logged and
	 * leave sdImageDetails without the key, which callers that read the key have to handle.
	 */
	private void createImageDetails(JSONObject sdImageDetails, Long imageID) {
		try {
			SelectQuery imageQuery = new SelectQueryImpl(Table.getTable("ImageDetails"));
			// Both joins are inner joins, so an image with no partition rows or no OSD resource
			// gives an empty Images array.
			imageQuery.addJoin(new Join("ImageDetails", "ImagePartitions", new String[] {"IMAGE_ID"}, new String[] {"IMAGE_ID"}, Join.INNER_JOIN));
			imageQuery.addJoin(new Join("ImageDetails", "OSDResource", new String[] {"OSD_RESOURCE_ID"}, new String[] {"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
			imageQuery.setCriteria(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
			imageQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject imageDetailsDataObject = SyMUtil.getPersistence().get(imageQuery);
			Iterator<Row> imageDetailsRowIterator = imageDetailsDataObject.getRows("ImageDetails");
			JSONArray imageDetailsArray = new JSONArray();
			JSONObject images = new JSONObject();
			while (imageDetailsRowIterator.hasNext()) {
				JSONObject imageDetailsMap = new JSONObject();
				Row imageDetailsRow = imageDetailsRowIterator.next();
				// IMAGE_ID is taken from the parameter, not the row. Every row matches it through
				// the query criteria anyway.
				imageDetailsMap.put("IMAGE_ID", imageID);
				imageDetailsMap.put("IMAGE_NAME", imageDetailsRow.get("IMAGE_NAME"));
				imageDetailsMap.put("IMAGE_SIZE", imageDetailsRow.get("IMAGE_SIZE"));
				imageDetailsMap.put("OS_NAME", imageDetailsRow.get("CAPTURED_OS"));
				Criteria imagePartionsCriteria = new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
				Iterator<Row> imagePartitions = imageDetailsDataObject.getRows("ImagePartitions", imagePartionsCriteria);
				JSONArray partitionStartOffsetList = new JSONArray();
				while (imagePartitions.hasNext()) {
					Row imagePartitionRow = imagePartitions.next();
					partitionStartOffsetList.put(imagePartitionRow.get("PARTITION_START_OFFSET"));
				}
				// PARTITION_COUNT is the number of offsets found. An image with three partitions
				// gives 3 and a three-element PARTITION_START_OFFSETS array.
				imageDetailsMap.put("PARTITION_COUNT", partitionStartOffsetList.length());
				imageDetailsMap.put("PARTITION_START_OFFSETS", partitionStartOffsetList);
				Criteria osdResourcesCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), imageDetailsRow.get("OSD_RESOURCE_ID"), QueryConstants.EQUAL);
				Row osdResourceRow = imageDetailsDataObject.getRow("OSDResource", osdResourcesCriteria);
				String imageDomainName = osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString();
				// The domain of the captured OS is looked up by name. An unknown domain sets
				// DOMAIN_ID to "" and adds no CREDENTIAL_ID.
				Properties domainProps = DomainHandler.getInstance().getDomainInfo(imageDomainName);
				if (domainProps != null) {
					Long domainID = Long.valueOf(domainProps.get("RESOURCE_ID").toString());
					imageDetailsMap.put("DOMAIN_ID", domainID);
					// The credential comes from the domain's own CREDENTIAL_ID if it has one.
					// Otherwise it is the domain's IS_ROOT row in ManagedDomainCredentialRel, and
					// -1 when there is no such row.
					if (domainProps.get("CREDENTIAL_ID") != null) {
						imageDetailsMap.put("CREDENTIAL_ID", domainProps.get("CREDENTIAL_ID"));
					} else {
						Criteria credentialIDCreteria = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID"), domainID, QueryConstants.EQUAL);
						credentialIDCreteria = credentialIDCreteria.and(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "IS_ROOT"), Boolean.TRUE, QueryConstants.EQUAL));
						DataObject credentialDataObject = SyMUtil.getPersistence().get("ManagedDomainCredentialRel", credentialIDCreteria);
						if (credentialDataObject != null) {
							Row credentialTableRow = credentialDataObject.getRow("ManagedDomainCredentialRel");
							if (credentialTableRow != null) {
								imageDetailsMap.put("CREDENTIAL_ID", credentialTableRow.get("CREDENTIAL_ID"));
							} else {
								imageDetailsMap.put("CREDENTIAL_ID", -1);
							}
						}
					}
				} else {
					imageDetailsMap.put("DOMAIN_ID", "");
				}
				imageDetailsArray.put(imageDetailsMap);
			}
			images.put("Images", imageDetailsArray);
			sdImageDetails.put("SDImageDetails", images);
			osdLogger.log(Level.INFO, "SDImageDetails {0}", sdImageDetails.toString());
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in while populating SDImageDetails : " + e);
		}
	}

	/**
	 * Fills sdCredentialsDetails with
	 * {"SDCredentialDetails":{"Domains":[...],"Credentials":[...]}} from the task's
	 * MacSettingsDomains rows. Domains are kept unique by their resolved resource ID and
	 * credentials by credential ID. For example, two rows in domain "corp" using credentials 5 and
	 * 6 give one domain entry and two credential entries. A third row reusing credential 5 adds
	 * nothing.
	 */
	public void getSDCredentialDetails(Long sdTaskID, JSONObject sdCredentialsDetails) {

		try {
			DataObject resourceDataObject = SDTaskUtil.getInstance().getSDCredentialsDO(sdTaskID);
			Iterator<Row> macSettingsDomainsIterator = resourceDataObject.getRows("MacSettingsDomains");
			JSONArray domainsDetailsArray = new JSONArray();
			JSONObject domainAndCredDetailsMap = new JSONObject();
			JSONArray credentialDetailsArray = new JSONArray();
			// Keeps the IDs already written, so a domain or credential shared by several machines
			// appears only once.
			List<Long> alreadyAddedDomain = new ArrayList<Long>();
			List<Long> alreadyAddedCredential = new ArrayList<Long>();
			while (macSettingsDomainsIterator.hasNext()) {
				JSONObject domainDetailsMap = new JSONObject();
				Row macSettingsDomainRow = macSettingsDomainsIterator.next();
				Long domainID = -1L;
				if (macSettingsDomainRow != null && !macSettingsDomainRow.getValues().isEmpty()) {
					String domainName = macSettingsDomainRow.get("DOMAIN_NAME").toString();
					Properties domainProps = DomainHandler.getInstance().getDomainInfo(domainName);
					if (domainProps != null) {
						domainID = Long.valueOf(domainProps.get("RESOURCE_ID").toString());
						if (!alreadyAddedDomain.contains(domainID)) {
							domainDetailsMap.put("DOMAIN_NAME", domainName);
							domainDetailsMap.put("DOMAIN_ID", domainID);
							// The domain's CREDENTIAL_ID from the domain properties, or -1 when it
							// has none.
							Long credentialID = domainProps.get("CREDENTIAL_ID") != null ? Long.valueOf(domainProps.get("CREDENTIAL_ID").toString()) : -1L;
							domainDetailsMap.put("CREDENTIAL_ID", credentialID);
							domainDetailsMap.put("DOMAIN_NETBIOS_NAME", domainProps.get("DOMAIN_NETBIOS_NAME"));
							domainDetailsMap.put("DC_NAME", domainProps.get("DC_NAME"));
							// IS_AD_DOMAIN is written as 1 for a "true" value and 0 for false or
							// absent.
							domainDetailsMap.put("IS_AD_DOMAIN", domainProps.get("IS_AD_DOMAIN") != null ? (Boolean.valueOf(domainProps.get("IS_AD_DOMAIN").toString()).booleanValue() ? 1 : 0) : 0);
							domainDetailsMap.put("DNS_SERVER_IP", domainProps.get("DNS_SERVER_IP"));
							domainsDetailsArray.put(domainDetailsMap);
							alreadyAddedDomain.add(domainID);
						}
					}
				}

				// The credential is read for every row, including rows whose domain is unknown.
				// Such a credential keeps DOMAIN_ID -1.
				Long credentialID = Long.valueOf(macSettingsDomainRow.get("SET_CREDENTIAL_ID").toString());
				Row credentialRow = resourceDataObject.getRow("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
				JSONObject credentialDetailsMap = new JSONObject();
				if (credentialRow != null && !credentialRow.getValues().isEmpty()) {
					if (!alreadyAddedCredential.contains(credentialID)) {
						credentialDetailsMap.put("CREDENTIAL_ID", credentialRow.get("CREDENTIAL_ID"));
						// A credential carries the domain of the first row that brought it in.
						// Later rows with a different domain do not change it.
						credentialDetailsMap.put("DOMAIN_ID", domainID);
						credentialDetailsMap.put("CREDENTIAL_NAME", credentialRow.get("CREDENTIAL_NAME"));
						credentialDetailsMap.put("USER_NAME", credentialRow.get("CRD_USERNAME"));
						// The stored password value is passed through as it is, with "" for null.
						// ENC_TYPE is copied from the row so the receiver gets the encoding along
						// with it.
						credentialDetailsMap.put("PASSWORD",
								credentialRow.get("CRD_PASSWORD") != null ? credentialRow.get("CRD_PASSWORD").toString() : "");
						credentialDetailsMap.put("ENC_TYPE", credentialRow.get("CRD_ENC_TYPE"));
						credentialDetailsArray.put(credentialDetailsMap);
						alreadyAddedCredential.add(credentialID);
					}
				}
			}
			domainAndCredDetailsMap.put("Domains", domainsDetailsArray);
			domainAndCredDetailsMap.put("Credentials", credentialDetailsArray);
			sdCredentialsDetails.put("SDCredentialDetails", domainAndCredDetailsMap);
			// credential details carry passwords, so only counts are logged
			osdLogger.log(Level.INFO, "SDCredentialDetails populated, domains: {0}, credentials: {1}", new Object[] {domainsDetailsArray.length(), credentialDetailsArray.length()});
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in while populating SDImageDetails : ", e);
		}
	}

	/**
	 * Fills peComputerSettingsInfoJSON with
	 * {"SDComputerSettings":{"Computers","LocalUserAccounts","DomainUserAccounts"}} for every
	 * machine of the task. A machine with its own computer settings gets its stored name, domain,
	 * credential, OU and user ID lists. Any other machine gets a name derived from the template's
	 * naming rule. User accounts are listed once, and each computer refers to them by ID. Errors
	 * are logged and leave the JSON without the key.
	 */
	public void getComputerSettingsInfoJSON(Long sdTaskID, Long templateID, JSONObject peComputerSettingsInfoJSON) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDTaskDetails"));
		try {
			// The task-to-machine and machine joins are inner joins, so only machines present in
			// DeployedMachines are included. All other joins are left joins and may contribute no
			// rows.
			query.addJoin(new Join("SDTaskDetails", "SDTaskToMacAddress", new String[] {"SD_TASK_ID"}, new String[] {"SD_TASK_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("SDTaskToMacAddress", "DeployedMachines", new String[] {"MACHINE_ID"}, new String[] {"MACHINE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[] {"MAC_ADDRESS_ID"}, new String[] {"MAC_ADDRESS_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeployedMachines", "MACToComputerSettings", new String[] {"MACHINE_ID"}, new String[] {"MACHINE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeployedMachines", "ServiceTag", new String[] {"SERIVCE_TAG_ID"}, new String[] {"SERIVCE_TAG_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("MACToComputerSettings", "MacSettingsDomains", new String[] {"MAC_SETTINGS_ID"}, new String[] {"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("MacSettingsDomains", "Resource", new String[] {"DOMAIN_NAME"}, new String[] {"NAME"}, Join.LEFT_JOIN));
			query.addJoin(new Join("Resource", "ManagedDomain", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("MacSettingsDomains", "Credential", new String[] {"SET_CREDENTIAL_ID"}, new String[] {"CREDENTIAL_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("MACToComputerSettings", "MacToDomainOUMapping", new String[] {"MAC_SETTINGS_ID"}, new String[] {"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("MacToDomainOUMapping", "DomainOU", new String[] {"DOMAIN_OU_ID"}, new String[] {"DOMAIN_OU_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("MACToComputerSettings", "MacToDomainUserMapping", new String[] {"MAC_SETTINGS_ID"}, new String[] {"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("MacToDomainUserMapping", "DomainUserAccounts", new String[] {"DOMAIN_USER_ACCOUNT_ID"}, new String[] {"DOMAIN_USER_ACCOUNT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("MACToComputerSettings", "MacToUserMapping", new String[] {"MAC_SETTINGS_ID"}, new String[] {"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("MacToUserMapping", "DeploymentUsers", new String[] {"DEPLOYMENT_USER_ID"}, new String[] {"DEPLOYMENT_USER_ID"}, Join.LEFT_JOIN));

			Criteria criteria = new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject computerSettingsInfoDO = SyMUtil.getPersistence().get(query);
			Iterator<Row> sdTaskToMacAddressRows = computerSettingsInfoDO.getRows("SDTaskToMacAddress");
			JSONObject computerSettingsMap = new JSONObject();
			JSONArray computersList = new JSONArray();
			JSONArray localUserAccountsList = new JSONArray();
			JSONArray domainUserAccountsList = new JSONArray();
			List<Long> alreadyAddedLocalUserList = new ArrayList<Long>();
			List<Long> alreadyAddedDomainUserList = new ArrayList<Long>();

			// template details to get computer name details
			DataObject templateDO = DeploymentTemplateUtil.getInstance().getCompleteDeploymentTemplateDO(templateID);
			// The template's post-deployment actions decide names for machines without settings.
			// They provide the manual-name flag, the name pattern and the template's domain name.
			Map postDeploymentAction = templateService.getPostDeploymentActions(templateDO, null);
			Boolean isManualComputerName = Boolean.parseBoolean(postDeploymentAction.get("assignComputerNameManually").toString());
			Boolean isPatternComputerName = false, isSerialComputerName = false;
			osdLogger.log(Level.INFO, postDeploymentAction.toString());
			String patternName = postDeploymentAction.get("computerName").toString();
			Map templateDomainInfo = (Map) postDeploymentAction.get("domainInfo");
			String templateDomainName = templateDomainInfo.get("domainName").toString();
			// Pattern and serial naming are detected only when manual naming is off. "{" with "}"
			// marks a pattern, for example "LAB-{X}", and "<" with ">" marks a serial name, for
			// example "PC<001>". If both appear, the pattern branch wins below.
			if (!isManualComputerName) {
				isPatternComputerName = patternName.contains("}") && patternName.contains("{");
				isSerialComputerName = patternName.contains(">") && patternName.contains("<");
			}
			while (sdTaskToMacAddressRows.hasNext()) {
				JSONObject computerUserMap = new JSONObject();
				Row standalonePeMediaRow = sdTaskToMacAddressRows.next();
				Long machineId = Long.valueOf(standalonePeMediaRow.get("MACHINE_ID").toString());
				Criteria deployedMacAddressCriteria = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
				// Every machine must have a MAC address row. If it is missing, the method throws
				// and the whole settings JSON is dropped.
				Row deployedMacAddressRow = computerSettingsInfoDO.getRow("DeployedMACAddresses", deployedMacAddressCriteria);
				String macAddress = deployedMacAddressRow.get("MAC_ADDRESS").toString();
				computerUserMap.put("MAC_ADDRESS", macAddress);
				String serviceTag = null;
				// SERIAL_NUMBER is added only when a service tag row exists for the machine.
				Row serviceTagRow = computerSettingsInfoDO.getRow("ServiceTag", deployedMacAddressCriteria);
				if (serviceTagRow != null && !serviceTagRow.getValues().isEmpty()) {
					serviceTag = serviceTagRow.get("SERVICE_TAG").toString();
					computerUserMap.put("SERIAL_NUMBER", serviceTag);
				}

				Criteria macSettingCriteria = new Criteria(Column.getColumn("MACToComputerSettings", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
				Row macToSettingsRow = computerSettingsInfoDO.getRow("MACToComputerSettings", macSettingCriteria);
				// A machine with its own settings must also have a MacSettingsDomains row and a
				// matching Resource and ManagedDomain row. A missing row throws and drops the
				// whole JSON.
				if (macToSettingsRow != null && !macToSettingsRow.getValues().isEmpty()) {
					String computerName = macToSettingsRow.get("COMPUTER_NAME").toString();
					Long macSettingID = Long.valueOf(macToSettingsRow.get("MAC_SETTINGS_ID").toString());
					computerUserMap.put("COMPUTER_NAME", computerName);
					Criteria macSettingDomainCriteria = new Criteria(Column.getColumn("MacSettingsDomains", "MAC_SETTINGS_ID"), macSettingID, QueryConstants.EQUAL);
					Row macSettingDomainRow = computerSettingsInfoDO.getRow("MacSettingsDomains", macSettingDomainCriteria);
					String domainName = macSettingDomainRow.get("DOMAIN_NAME").toString();
					Long credentialID = Long.valueOf(macSettingDomainRow.get("SET_CREDENTIAL_ID").toString());
					computerUserMap.put("CREDENTIAL_ID", credentialID);
					Criteria resourceCriteria = new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL);
					Row resourceRow = computerSettingsInfoDO.getRow("Resource", resourceCriteria);
					Long resourceID = Long.valueOf(resourceRow.get("RESOURCE_ID").toString());
					computerUserMap.put("DOMAIN_ID", resourceID);
					Criteria manageDomainCriteria = new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
					Row manageDomainRow = computerSettingsInfoDO.getRow("ManagedDomain", manageDomainCriteria);
					// The OU is added only for AD domains, and only when the machine has an OU
					// mapping.
					Boolean isADDomain = Boolean.valueOf(manageDomainRow.get("IS_AD_DOMAIN").toString());
					if (isADDomain) {
						Criteria domainOUMappingCriteria = new Criteria(Column.getColumn("MacToDomainOUMapping", "MAC_SETTINGS_ID"), macSettingID, QueryConstants.EQUAL);
						Row domainOUMappingRow = computerSettingsInfoDO.getRow("MacToDomainOUMapping", domainOUMappingCriteria);
						if (domainOUMappingRow != null && !domainOUMappingRow.getValues().isEmpty()) {
							Long domainOUID = Long.valueOf(domainOUMappingRow.get("DOMAIN_OU_ID").toString());
							Criteria domainOUCriteria = new Criteria(Column.getColumn("DomainOU", "DOMAIN_OU_ID"), domainOUID, QueryConstants.EQUAL);
							Row domainOURow = computerSettingsInfoDO.getRow("DomainOU", domainOUCriteria);
							String domainOUName = domainOURow.get("OU_DISTINGUISHED_NAME").toString();
							computerUserMap.put("DOMAIN_OU_INFO", domainOUName);
						}
					}
					Criteria macToDomainUserMappingCriteria = new Criteria(Column.getColumn("MacToDomainUserMapping", "MAC_SETTINGS_ID"), macSettingID, QueryConstants.EQUAL);
					Iterator<Row> macToDomainUserRows = computerSettingsInfoDO.getRows("MacToDomainUserMapping", macToDomainUserMappingCriteria);
					JSONArray domainUserIDList = new JSONArray();
					while (macToDomainUserRows.hasNext()) {
						Row macToDomainUser = macToDomainUserRows.next();
						Long domainUserID = Long.valueOf(macToDomainUser.get("DOMAIN_USER_ACCOUNT_ID").toString());
						domainUserIDList.put(domainUserID);
						// Each domain user is described once, even when several computers list it.
						// Every computer still lists the ID in DOMAIN_USER_IDS.
						if (!alreadyAddedDomainUserList.contains(domainUserID)) {
							JSONObject domainUserDetails = new JSONObject();
							domainUserDetails.put("USER_ID", domainUserID);
							Criteria domainUserCriteria = new Criteria(Column.getColumn("DomainUserAccounts", "DOMAIN_USER_ACCOUNT_ID"), domainUserID, QueryConstants.EQUAL);
							Row domainUserRow = computerSettingsInfoDO.getRow("DomainUserAccounts", domainUserCriteria);
							domainUserDetails.put("USER_NAME", domainUserRow.get("USER_ACCOUNT_NAME"));
							domainUserDetails.put("GROUP_NAME", domainUserRow.get("USER_ACCOUNT_GROUP_NAME"));
							Criteria getDomainIDCriteria = new Criteria(Column.getColumn("Resource", "NAME"), domainUserRow.get("DOMAIN_NAME"), QueryConstants.EQUAL);
							// Resolves the user's domain to a resource ID with a separate query by
							// domain name, outside the joined result.
							DataObject domainDataObject = SyMUtil.getPersistence().get("Resource", getDomainIDCriteria);
							Row domainResourceRow = domainDataObject.getRow("Resource");
							domainUserDetails.put("DOMAIN_ID", domainResourceRow.get("RESOURCE_ID"));
							domainUserAccountsList.put(domainUserDetails);
							alreadyAddedDomainUserList.add(domainUserID);
						}
					}
					computerUserMap.put("DOMAIN_USER_IDS", domainUserIDList);
					Criteria macToLocalUserMappingCriteria = new Criteria(Column.getColumn("MacToUserMapping", "MAC_SETTINGS_ID"), macSettingID, QueryConstants.EQUAL);
					Iterator<Row> macToLocalUserRows = computerSettingsInfoDO.getRows("MacToUserMapping", macToLocalUserMappingCriteria);
					JSONArray localUserID = new JSONArray();
					while (macToLocalUserRows.hasNext()) {
						Row macToLocalUser = macToLocalUserRows.next();
						Long deploymentUserID = Long.valueOf(macToLocalUser.get("DEPLOYMENT_USER_ID").toString());
						localUserID.put(deploymentUserID);
						if (!alreadyAddedLocalUserList.contains(deploymentUserID)) {
							JSONObject deploymentUserDetails = new JSONObject();
							Criteria deploymentUserCriteria = new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_ID"), deploymentUserID, QueryConstants.EQUAL);
							Row deploymentUserRow = computerSettingsInfoDO.getRow("DeploymentUsers", deploymentUserCriteria);
							deploymentUserDetails.put("USER_ID", deploymentUserID);
							deploymentUserDetails.put("USER_NAME", deploymentUserRow.get("USER_NAME"));
							// The stored password is encrypted again with type 9 through the
							// crypto API, and ENC_TYPE records the same 9.
							deploymentUserDetails.put("PASSWORD", ApiFactoryProvider.getCryptoAPI().encrypt(deploymentUserRow.get("PASSWORD").toString(), 9));
							deploymentUserDetails.put("GROUP_NAME", deploymentUserRow.get("GROUP_NAME"));
							deploymentUserDetails.put("ENC_TYPE", 9);
							localUserAccountsList.put(deploymentUserDetails);
							alreadyAddedLocalUserList.add(deploymentUserID);
						}
					}
					computerUserMap.put("LOCAL_USER_IDS", localUserID);
				} else {
					String patternComputerName = "";
					// A pattern name is expanded per machine from its MAC address and the
					// template, using the template's domain name.
					if (isPatternComputerName) {
						patternComputerName = DynamicMachineNameUtil.getInstance().getMachineName(macAddress, templateID, -1L, "", "-1", "", 0, templateDomainName,-1);
					} else if (isSerialComputerName) {
						patternComputerName = patternName;
					} else {
						// A plain name is used as it is, unless it contains "--", in which case it
						// becomes "". "PC--01" gives "" and "PC01" gives "PC01".
						patternComputerName = patternName.contains("--") ? "" : patternName;
					}
					computerUserMap.put("COMPUTER_NAME", patternComputerName);
				}
				computersList.put(computerUserMap);
			}
			computerSettingsMap.put("Computers", computersList);
			computerSettingsMap.put("LocalUserAccounts", localUserAccountsList);
			computerSettingsMap.put("DomainUserAccounts", domainUserAccountsList);
			peComputerSettingsInfoJSON.put("SDComputerSettings", computerSettingsMap);
			// settings carry user passwords, so only the computer count is logged
			osdLogger.log(Level.INFO, "SDComputerSettings to inject in media, computers: {0}", computersList.length());
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in while populating SDComputerSettings : {0}", e);
		}
	}

	/**
	 * Collects deployment details for each template ID into one shared array. Each template with a
	 * branch-office relation row is passed to getTemplates twice, once with true and once with
	 * false. Only the "Deployment" object of the first array element is copied into
	 * templatesObject. A failing template is logged and skipped. Other errors are logged and
	 * rethrown.
	 */
	public void getDeploymentTemplateDetails(ArrayList templateIDs, JSONObject templatesObject) throws Exception {
		try {
			JSONArray templateDetailsJSON = new JSONArray();
			Hashtable templateHash = new Hashtable();
			templateIDs.forEach(templateID -> {
				try {
					Criteria criteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), Long.valueOf(templateID.toString()), QueryConstants.EQUAL);
					DataObject templateDetailsDO = DeploymentTemplateUtil.getInstance().getTemplateImageDO(criteria);
					if (!templateDetailsDO.isEmpty()) {
						Row shareRepoRow = templateDetailsDO.getFirstRow("ShareRepoToBranchOfficeRel");
						if (shareRepoRow != null) {
							// The cast requires BRANCH_OFFICE_ID to be stored as a Long. Any other
							// type throws, and that template is skipped.
							Long remoteOfficeID = (Long) shareRepoRow.get("BRANCH_OFFICE_ID");
							OSDDeploymentUtil.getInstance().getTemplates(criteria, true, remoteOfficeID, templateDetailsJSON, templateHash);
							OSDDeploymentUtil.getInstance().getTemplates(criteria, false, remoteOfficeID, templateDetailsJSON, templateHash);
						}
					}
				} catch (Exception e) {
					osdLogger.log(Level.WARNING, "Exception occurred in getting template details DO : ", e);
				}
			});
			// If nothing was collected, or the first element has no "Deployment" object,
			// templatesObject is left unchanged. Callers that read "Deployment" must cope with
			// that.
			if (templateDetailsJSON.length() > 0 && templateDetailsJSON.getJSONObject(0) != null && templateDetailsJSON.getJSONObject(0).optJSONObject("Deployment") != null) {
				templatesObject.put("Deployment", templateDetailsJSON.getJSONObject(0).get("Deployment"));
			}
			osdLogger.log(Level.INFO, "SDTemplateDetails {0}", templatesObject.toString());
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred in getting standalone media details : ", ex);
			throw ex;
		}
	}

	/**
	 * Asks mediaService to zip directoryPath only when "<directoryPath>.zip" does not exist yet.
	 * An existing zip is reused as it is, and errors are only logged.
	 */
	public void createUSBMediaZipForSD(String directoryPath, String fileName, Boolean deleteSourceFolder) {
		try {
			if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(directoryPath + ".zip")) {
				mediaService.createUSBMediaZipUsingThread(directoryPath, fileName, deleteSourceFolder);
			}
		} catch (Exception e) {
			mediaLogger.log(Level.WARNING, "Exception occurred in create USB Media zip for SD: ", e);
		}
	}

	/**
	 * Reads a task back into a map that uses the keys addSDTask and modifySDTask accept, plus
	 * sdTaskCreatedBy, mediaStatus and, when machine MACs were loaded, computers. An unknown ID
	 * gives OSDSDTASK0003. Other failures are logged and wrapped as GENERIC0005 with the original
	 * message.
	 */
	private Map getTaskDetails(final Long sdTaskID) throws APIException {
		try {
			Criteria sdTaskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL);
			DataObject sdTaskDO = SDTaskUtil.getInstance().getCompleteSDTaskDetails(sdTaskCriteria);
			if (sdTaskDO == null || sdTaskDO.isEmpty()) {
				throw new APIException("OSDSDTASK0003");
			}
			Map sdTaskMap = new HashMap();
			sdTaskMap.put("sdTaskName", sdTaskDO.getFirstValue("SDTaskDetails", "SD_TASK_NAME"));
			sdTaskMap.put("sdDescription", sdTaskDO.getFirstValue("SDTaskDetails", "DESCRIPTION"));
			sdTaskMap.put("templateID", sdTaskDO.getFirstValue("SDTaskDetails", "TEMPLATE_ID"));
			sdTaskMap.put("mediaId", sdTaskDO.getFirstValue("SDTaskDetails", "PE_MEDIA_ID"));
			sdTaskMap.put("authCode", sdTaskDO.getFirstValue("SDTaskDetails", "AUTH_CODE"));
			sdTaskMap.put("bandwidth", sdTaskDO.getFirstValue("SDTaskDetails", "DATA_TRANSFER_RATE"));
			sdTaskMap.put("sdTaskCreatedBy", sdTaskDO.getFirstValue("SDTaskDetails", "CREATED_BY"));
			sdTaskMap.put("mediaStatus", sdTaskDO.getFirstValue("SDTaskDetails", "MEDIA_STATUS"));
			// computers is added only when the loaded details contain DeployedMACAddresses rows.
			if (sdTaskDO.containsTable("DeployedMACAddresses")) {
				List computerDetailsList = getMacAddressWithCSDetails(sdTaskDO);
				sdTaskMap.put("computers", computerDetailsList);
			}
			return sdTaskMap;
		} catch (APIException e) {
			throw e;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting sd task details..", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
		}
	}

	/**
	 * Returns the basic computer settings of the task's machines. An empty list is returned when
	 * there are no MAC rows or when the settings lookup fails.
	 */
	private List getMacAddressWithCSDetails(DataObject sdTaskDO) {
		List computerDetailsList = new ArrayList();
		try {
			if (sdTaskDO != null && !sdTaskDO.isEmpty() && sdTaskDO.containsTable("DeployedMACAddresses")) {
				computerDetailsList = computerSettingsService.getAvailableComputerSettingsBasicDetails(sdTaskDO);
			}
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred in getMacAddressWithCSDetails", e);
		}
		return computerDetailsList;
	}

	/**
	 * True when no task row matches the name. The criteria is built with a fourth argument of
	 * false.
	 */
	private Boolean isSDTaskNameAvailable(String sdTaskName) {
		Criteria taskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_NAME"), sdTaskName, QueryConstants.EQUAL, false);
		DataObject sdTasksDO = SDTaskUtil.getInstance().getSDTaskDO(taskCriteria);
		return (sdTasksDO == null || sdTasksDO.isEmpty());
	}

	/**
	 * Inserts the task row and its machine mappings, then reports creation metrics. Any failure
	 * fires the creation-failure listener and is wrapped as GENERIC0005 with the original message.
	 */
	private Map addSDTask(String sdTaskName, Long templateID, Long mediaID, ArrayList machineIdList, String description, String authcode, User user, Long customerID, Long bandwidth, int targetType)
			throws APIException {
		Map responseMap = new HashMap();
		try {
			DataObject sdTaskDO = new WritableDataObject();
			Row sdTaskRow = new Row("SDTaskDetails");
			sdTaskRow.set("SD_TASK_NAME", sdTaskName);
			sdTaskRow.set("TEMPLATE_ID", templateID);
			sdTaskRow.set("PE_MEDIA_ID", mediaID);
			sdTaskRow.set("DESCRIPTION", description);
			sdTaskRow.set("AUTH_CODE", authcode);
			sdTaskRow.set("CUSTOMER_ID", customerID);
			sdTaskRow.set("CREATED_BY", user.getName());
			// Creation and update times come from two separate clock reads, so they can differ by
			// a few milliseconds.
			sdTaskRow.set("CREATED_TIME", System.currentTimeMillis());
			sdTaskRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
			sdTaskRow.set("DATA_TRANSFER_RATE", bandwidth);
			sdTaskRow.set("TARGET_TYPE", targetType);
			sdTaskDO.addRow(sdTaskRow);
			// SD_TASK_ID is read from the object returned by the insert, so the machine mappings
			// can only be added after it.
			Long sdTaskID = Long.valueOf(SyMUtil.getPersistence().add(sdTaskDO).getFirstValue("SDTaskDetails", "SD_TASK_ID").toString());
			SDTaskUtil.getInstance().addMachinesToSDTask(sdTaskID, machineIdList);
			responseMap.put("isSDTaskCreated", Boolean.TRUE);
			responseMap.put("sdTaskID", sdTaskID);
			// Counts how many of the chosen machines already have computer settings. For example,
			// 5 machines of which 2 have settings report (5, 2) to the success listener.
			DataObject macSettingsDO = ComputerSettingsUtil.getInstance().getComputerSettingsDOForMachine(machineIdList);
			int macSettingsCount = 0;
			if (macSettingsDO != null && !macSettingsDO.isEmpty()) {
				Iterator macSettingsIterator = macSettingsDO.getRows("MACToComputerSettings");
				while (macSettingsIterator.hasNext()) {
					macSettingsCount++;
					macSettingsIterator.next();
				}
			}
			OSDMETrackUtil.getInstance().invokeSDTaskCreationSuccessMETrackListener(machineIdList.size(), macSettingsCount);
			return responseMap;
		} catch (Exception e) {
			OSDMETrackUtil.getInstance().invokeSDTaskCreationFailedMETrackListener();
			osdLogger.log(Level.WARNING, "Exception occurred while adding standalone deployment task...", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
		}
	}

	/**
	 * Updates the stored task row: template, media, auth code, customer, bandwidth and, when not
	 * blank, the description. CREATED_BY is overwritten with the modifying user. The machine
	 * mappings are replaced as a whole, the task's built media is deleted and MEDIA_STATUS is
	 * reset to 2. DataAccessException is wrapped as GENERIC0005.
	 */
	private Map modifySDTask(DataObject sdTaskDO, Long sdTaskID, Long templateID, Long mediaID, ArrayList machineIdList, String description, String authCode, User user, Long customerID, Long bandwidth)
			throws APIException {
		Map responseMap = new HashMap();
		try {
			Row sdTaskRow = sdTaskDO.getRow("SDTaskDetails");
			sdTaskRow.set("TEMPLATE_ID", templateID);
			sdTaskRow.set("PE_MEDIA_ID", mediaID);
			sdTaskRow.set("AUTH_CODE", authCode);
			sdTaskRow.set("CREATED_BY", user.getName());
			sdTaskRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
			sdTaskRow.set("CUSTOMER_ID", customerID);
			sdTaskRow.set("DATA_TRANSFER_RATE", bandwidth);
			// A blank description keeps the stored one, so a modify request cannot clear it.
			if (!(description.trim().equals("") || description.isEmpty())) {
				sdTaskRow.set("DESCRIPTION", description);
			}
			// All existing mappings are deleted before the new list is added. Going from machines
			// {1,2} to {2,3} removes both rows and then inserts 2 and 3.
			if (sdTaskDO.containsTable("SDTaskToMacAddress")) {
				SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SDTaskToMacAddress", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL));
			}
			SDTaskUtil.getInstance().addMachinesToSDTask(sdTaskID, machineIdList);
			sdTaskDO.updateRow(sdTaskRow);
			SyMUtil.getPersistence().update(sdTaskDO);
			responseMap.put("isSDTaskUpdated", Boolean.TRUE);
			responseMap.put("sdTaskID", sdTaskID);
			// The per-task media copy and zip no longer match the new settings, so they are
			// deleted. A download needs a fresh createSDMedia run.
			deleteModifiedSDMedia(sdTaskID);
			SDTaskUtil.getInstance().updateSDMediaStatus(sdTaskID, 2);
			return responseMap;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred in modifySDTask", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
		} catch (APIException e) {
			throw e;
		}
	}

	/**
	 * Deletes tasks by ID. The SD media zips of the listed tasks are removed first, and then the
	 * task rows. A failure during zip cleanup stops the method before the rows are deleted and is
	 * wrapped as GENERIC0005.
	 */
	public Map deleteSDTask(List sdTaskIDs, User user) throws APIException {
		Map responseMap = new HashMap();
		try {
			Criteria sdTaskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskIDs.toArray(), QueryConstants.IN);
			DataObject sdTaskDo = SDTaskUtil.getInstance().getSDTaskDO(sdTaskCriteria);
			// The distinct media IDs are collected from the rows that are about to be deleted.
			// This has to happen while the rows still exist.
			List<Long> mediaIDList = getMediaIDForSDTasks(sdTaskDo);
			// Passing sdTaskCriteria limits zip cleanup to the tasks being deleted. Other tasks
			// that use the same media keep their zips.
			deleteUnusedMediaZip(mediaIDList, sdTaskCriteria);
			SyMUtil.getPersistence().delete(sdTaskCriteria);
			responseMap.put("isSDTaskDeleted", Boolean.TRUE);
			return responseMap;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while deleting sd task..", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
		}
	}

	/**
	 * Requires at least one machine ID, else a missing "machineIds" error. Checks the IDs in order
	 * and stops with OSDCOMMON0031 at the first one the deployment util rejects.
	 */
	private void validateMachine(ArrayList machineIdList) throws APIException {
		if (machineIdList == null || machineIdList.size() == 0) {
			throw new APIException("GENERIC0003", null, new String[] {"machineIds"});
		} else {
			for (Object id : machineIdList) {
				Long machineId = Long.valueOf(id.toString());
				if (!OSDDeploymentUtil.getInstance().isValidMachineID(machineId)) {
					throw new APIException("OSDCOMMON0031");
				}
			}
		}
	}

	/**
	 * Fails with OSDSDTASK0002 when the given machines would go past the license limit.
	 */
	private void validateLicenseCount(ArrayList machineIdList) throws APIException {
		if (osdCommonService.isLicenseLimitExceed(machineIdList)) {
			throw new APIException("OSDSDTASK0002");
		}
	}

	/**
	 * Returns the stored auth code of one task. An unknown ID gives OSDSDTASK0003 and a
	 * persistence error gives GENERIC0005.
	 */
	private String getAuthCode(Long sdTaskID) throws APIException {
		try {
			Criteria sdTaskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL);
			DataObject sdTaskDO = SDTaskUtil.getInstance().getSDTaskDO(sdTaskCriteria);
			if (sdTaskDO == null || sdTaskDO.isEmpty()) {
				throw new APIException("OSDSDTASK0003");
			}
			return sdTaskDO.getFirstValue("SDTaskDetails", "AUTH_CODE").toString();
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Auth Code for SD task..", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
		}
	}

	/**
	 * Returns true when the code is already held by a task. With a null or -1 ID every task is
	 * checked. Otherwise the given task is excluded. If task 5 holds "ABC", (5, "ABC") gives false
	 * and (-1, "ABC") gives true.
	 */
	public Boolean isAuthCodeAvailable(final Long sdTaskID, final String authCode) {
		Criteria taskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "AUTH_CODE"), authCode, QueryConstants.EQUAL);
		if (sdTaskID != null && !sdTaskID.equals(-1L)) {
			taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.NOT_EQUAL));
		}
		DataObject tasksDO = SDTaskUtil.getInstance().getSDTaskDO(taskCriteria);
		return (tasksDO != null && !tasksDO.isEmpty());
	}

	/**
	 * Adds one entry per ImageDetails row with the image's data, a relative download URL and the
	 * remote office of its repository. An empty object, or any failure, is logged and rethrown as
	 * a bare WebApplicationException.
	 */
	private void getImageDownloadDetails(DataObject mediaDetailsDO, JSONArray imageDownloadDetailsJSONArray) {
		try {
			if (mediaDetailsDO.isEmpty()) {
				throw new APIException("OSDIMAGE0001");
			}
			Iterator<Row> rowItr = mediaDetailsDO.getRows("ImageDetails");
			while (rowItr.hasNext()) {
				Row row = rowItr.next();
				// Both lookups use the image's IMAGE_LOCATION_ID as the share repository ID. A
				// missing repository row throws on access.
				Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), row.get("IMAGE_LOCATION_ID"), QueryConstants.EQUAL);
				Criteria imageLocationCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), row.get("IMAGE_LOCATION_ID"), QueryConstants.EQUAL);
				Row shareRepoBranchOfficeRelRow = mediaDetailsDO.getRow("ShareRepoToBranchOfficeRel", remoteOfficeCriteria);
				Row shareRepoRow = mediaDetailsDO.getRow("ShareRepository", imageLocationCriteria);
				JSONObject imageDetails = new JSONObject();
				imageDetails.put("IMAGE_ID", row.get("IMAGE_ID"));
				imageDetails.put("IMAGE_NAME", row.get("IMAGE_NAME"));
				imageDetails.put("IMAGE_SIZE", row.get("IMAGE_SIZE"));
				imageDetails.put("IMAGE_OS_NAME", row.get("CAPTURED_OS"));
				// The URL is the repository name, "/", and the image name with ".osdi". Repository
				// "Images" and image "win10" give "Images/win10.osdi".
				imageDetails.put("IMAGE_URL", shareRepoRow.get("SHARE_REPOSITORY_NAME") + "/" + row.get("IMAGE_NAME") + ".osdi");
				imageDetails.put("REMOTE_OFFICE_ID", shareRepoBranchOfficeRelRow.get("BRANCH_OFFICE_ID"));
				imageDownloadDetailsJSONArray.put(imageDetails);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in setting image download details : ", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Returns a writer that streams the zip at directoryPath in 1 KB chunks when JAX-RS writes the
	 * response. The file is read only if checkMediaDir accepts the path. After reading, the zip is
	 * deleted whether the copy succeeded or not, so each built zip can be downloaded once. Errors,
	 * including the WebApplicationExceptions thrown inside, end in the outer catch and are only
	 * logged.
	 */
	private StreamingOutput getSDMediaFile(final String directoryPath) {
		return (final OutputStream outputStream) -> {
			try {
				if (OSDUtil.getInstance().checkMediaDir(directoryPath)) {
					FileInputStream fileInputStream = new FileInputStream(directoryPath);
					try {
						mediaLogger.log(Level.INFO, "downloading SD Media as zip file : {0}", directoryPath);
						final byte[] buffer = new byte[1024];
						int i;
						// read returns -1 only at end of file, which ends the loop. Each chunk
						// writes only the i bytes actually read.
						while ((i = fileInputStream.read(buffer)) >= 0) {
							outputStream.write(buffer, 0, i);
						}
						outputStream.flush();
						outputStream.close();
					} catch (FileNotFoundException e) {
						mediaLogger.log(Level.WARNING, "SD Media File not found : ", e);
						throw new WebApplicationException();
					} catch (Exception e) {
						mediaLogger.log(Level.WARNING, "Exception in streaming SD media as Zip file  : ", e);
						throw new WebApplicationException();
					} finally {
						if (fileInputStream != null) {
							try {
								fileInputStream.close();
							} catch (final IOException ioe) {
								mediaLogger.log(Level.WARNING, "Exception in closing SD media download File stream : ", ioe);
							}
						}
						// Deleting the zip here means a second download of the same task finds
						// nothing until the media is built again.
						ApiFactoryProvider.getFileAccessAPI().deleteDirectory(directoryPath);
					}
				}
			} catch (final Exception e) {
				mediaLogger.log(Level.WARNING, "Exception in downloading SD media as zip file: ", e);
			}
		};
	}

	/**
	 * Gives "<OSD client data dir>/SDToolConfig/<taskID>", one directory per task, reused by every
	 * tool download of that task.
	 */
	private String getSDToolConfigDir(Long sdTaskID) throws Exception {
		return OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "SDToolConfig" + File.separator + sdTaskID;
	}

	/**
	 * Adds headers that mark the response as a binary attachment and a cookie named "osdeployer".
	 * The download name gets ".zip" appended, while X-FileName carries the bare name. "Lab_Media"
	 * gives "attachment; filename=Lab_Media.zip" and X-FileName "Lab_Media".
	 */
	private void setHeader(Response.ResponseBuilder responseBuilder, HttpServletRequest servletRequest, String fileName, String mediaType) {
		responseBuilder.header("Pragma", "public");
		responseBuilder.header("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
		responseBuilder.header("Expires", "0");
		// header() adds values, so the response carries both Cache-Control values.
		responseBuilder.header("Cache-Control", "public");
		responseBuilder.header("Content-Description", "File Transfer");
		responseBuilder.header("Content-Transfer-Encoding", "binary");
		responseBuilder.header("Content-Disposition", "attachment; filename=" + fileName + ".zip");
		responseBuilder.header("X-FileName", fileName);
		// The cookie lasts 600 seconds, and its secure flag follows whether the request came over
		// a secure connection.
		NewCookie cookie = new NewCookie("osdeployer", "osdeployer", null, null, null, 600, servletRequest.isSecure());
		responseBuilder.cookie(new NewCookie[] {cookie});
	}

	/**
	 * Removes the task's built media folder and zip, using the same "_SD_<taskID>" path as
	 * modifyMedia. A missing task does nothing, and errors are only logged.
	 */
	private void deleteModifiedSDMedia(Long sdTaskID) {
		try {
			Criteria sdTaskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL);
			DataObject sdTaskDO = SDTaskUtil.getInstance().getSDTaskDO(sdTaskCriteria);
			if (sdTaskDO != null && !sdTaskDO.isEmpty()) {
				Row sdTaskRow = sdTaskDO.getRow("SDTaskDetails");
				Long mediaID = Long.valueOf(sdTaskRow.get("PE_MEDIA_ID").toString());
				DataObject mediaDo = MediaUtil.getInstance().getMediaDO(mediaID.longValue());
				Row mediaDetailsRow = mediaDo.getRow("PEMediaDetails");
				mediaLogger.log(Level.INFO, "going to delete media {0} for SD Task {1}", new Object[] {mediaDetailsRow.get("PE_MEDIA_NAME"), sdTaskRow.get("SD_TASK_NAME")});
				String sdMediaFilePath = OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(mediaDetailsRow) + "_SD_" + sdTaskID;
				deleteStandaloneMediaFiles(sdMediaFilePath);
			}
		} catch (Exception e) {
			mediaLogger.log(Level.WARNING, "Exception in deleteModifiedSDMedia" + e);
		}
	}

	/**
	 * For each media ID, removes the SD zip of every task that uses that media, or only of those
	 * that also match sdTasksToDelete when it is given, and logs a delete event for each one.
	 */
	public void deleteUnusedMediaZip(List mediaIDList, Criteria sdTasksToDelete) throws Exception {
		try {
			mediaLogger.log(Level.INFO, "Starting media deleting, Sd Task delete invoked..");
			for (int i = 0; i < mediaIDList.size(); i++) {
				Long peMediaID = Long.valueOf(mediaIDList.get(i).toString());
				Criteria sdTaskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "PE_MEDIA_ID"), peMediaID, QueryConstants.EQUAL);
				// With sdTasksToDelete null, the criteria matches every task that uses the media,
				// so all of their zips are removed.
				if (sdTasksToDelete != null) {
					sdTaskCriteria = sdTaskCriteria.and(sdTasksToDelete);
				}
				DataObject sdTaskDO = SDTaskUtil.getInstance().getSDTaskDO(sdTaskCriteria);
				// A zip is removed only when both the matching tasks and the media row are found.
				// Otherwise that media ID is skipped without notice.
				DataObject mediaDo = MediaUtil.getInstance().getMediaDO(peMediaID.longValue());
				if (sdTaskDO != null && !sdTaskDO.isEmpty()) {
					if (mediaDo != null && !mediaDo.isEmpty()) {
						Row mediaDetailsRow = mediaDo.getRow("PEMediaDetails");
						String mediaStoredPath = OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(mediaDetailsRow);
						Iterator<Row> sdTaskDetailsRows = sdTaskDO.getRows("SDTaskDetails");
						while (sdTaskDetailsRows.hasNext()) {
							Row sdTaskRow = sdTaskDetailsRows.next();
							// Each task gets its own zip path. Media path "C:\media\PE1" and task
							// 9 give "C:\media\PE1_SD_9.zip".
							String mediaForSDFilePath = mediaStoredPath + "_SD_" + sdTaskRow.get("SD_TASK_ID");
							mediaLogger.log(Level.INFO, "Going to delete SD media : " + mediaForSDFilePath);
							deleteStandaloneMediaZip(mediaForSDFilePath);
							// One delete event is logged per task zip, named "<media
							// name>(<localized SD task label>)".
							OSDPEMediaUtil.getInstance().updateDeleteMediaEvent(mediaDetailsRow.get("PE_MEDIA_NAME").toString() + "(" + I18N.getMsg("osd.standalone.task.SD_Task", new Object[0]) + ")",
									ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), true);
						}
					}
				}
			}
		} catch (Exception e) {
			// The first failure is logged and rethrown, so the remaining media IDs are not
			// processed.
			osdLogger.log(Level.WARNING, "Exception in deleteUnusedMediaZip" + e);
			throw e;
		}
	}

	/**
	 * Returns the distinct PE_MEDIA_ID values of the given task rows, in no fixed order. Null,
	 * empty or failing input gives an empty list.
	 */
	private List<Long> getMediaIDForSDTasks(DataObject sdTaskDO) {
		Set<Long> mediaIDs = new HashSet<Long>();
		List<Long> mediaIDList = new ArrayList<Long>();
		try {
			mediaIDList = new ArrayList<Long>();
			if (sdTaskDO != null && !sdTaskDO.isEmpty()) {
				Iterator sdTaskRows = sdTaskDO.getRows("SDTaskDetails");
				while (sdTaskRows.hasNext()) {
					Row sdTaskRow = (Row) sdTaskRows.next();
					Long mediaID = Long.valueOf(sdTaskRow.get("PE_MEDIA_ID").toString());
					mediaIDs.add(mediaID);
				}
				mediaIDList.addAll(mediaIDs);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getMediaIDForSDTasks" + e);
		}
		return mediaIDList;
	}

	/**
	 * Answers a tool's request with everything it needs for the task, as
	 * {"RESPONSE_MSG":{"SDTaskDetails":{...}}}. The sections are ServerDetails for the local
	 * office, MediaDownloadDetails, ImageDownloadDetails, the PE media info, SDTaskSettings,
	 * SDImageDetails, Deployment, SDComputerSettings and SDCredentialDetails. An unknown tool or
	 * task gives a localized ERROR_MSG. Any exception gives a generic ERROR_MSG instead of a
	 * partial result.
	 */
	public JSONObject sendSDTaskDetailsToAgent(Long sdToolID) throws Exception {
		JSONObject agentResult = new JSONObject();
		JSONObject responseMsg = new JSONObject();
		try {
			JSONObject sdTaskDetails = new JSONObject();
			// Type 1 matches the history rows written by downloadSDTool, so only IDs from its tool
			// config files are found.
			DataObject sdToolDO = SDTaskUtil.getInstance().getSDToolDetails(sdToolID, 1);
			if (sdToolDO != null && !sdToolDO.isEmpty()) {
				Long sdTaskID = Long.valueOf(sdToolDO.getRow("ToolDownloadToSDTaskMapping").get("SD_TASK_ID").toString());
				Criteria sdTaskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL);
				DataObject sdTaskDO = SDTaskUtil.getInstance().getSDTaskDO(sdTaskCriteria);
				if (sdTaskDO != null && !sdTaskDO.isEmpty()) {
					Long mediaID = SDTaskUtil.getInstance().getMediaIDAssociatedWithSDTask(sdTaskID);
					Long templateID = SDTaskUtil.getInstance().getTemplateIDAssociatedWithSDTask(sdTaskID);
					Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
					DataObject mediaDO = MediaUtil.getInstance().getMediaDOWithBranchOffice(mediaCriteria);
					Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
					DataObject templateImageDO = DeploymentTemplateUtil.getInstance().getTemplateImageDO(templateCriteria);
					// The image ID comes from the deployment util's template lookup. modifyMedia
					// reads it from the template DataObject.
					Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
					JSONArray serverDetailsJSONArray = new JSONArray();
					// Only the local office server is listed, tagged with REMOTE_OFFICE_ID equal
					// to LOCAL_OFFICE.
					JSONObject serverInfoJSON = OSDUtil.getInstance().getServerInfoJSON(OSDConstants.LOCAL_OFFICE);
					serverInfoJSON.put("REMOTE_OFFICE_ID", OSDConstants.LOCAL_OFFICE);
					serverDetailsJSONArray.put(serverInfoJSON);
					sdTaskDetails.put("ServerDetails", serverDetailsJSONArray);
					JSONObject mediaDownloadDetailsJSON = new JSONObject();
					mediaService.getMediaDownloadDetails(mediaDO, mediaDownloadDetailsJSON);
					sdTaskDetails.put("MediaDownloadDetails", mediaDownloadDetailsJSON);
					JSONArray imageDownloadDetailsJSONArray = new JSONArray();
					getImageDownloadDetails(templateImageDO, imageDownloadDetailsJSONArray);
					sdTaskDetails.put("ImageDownloadDetails", imageDownloadDetailsJSONArray);
					Row mediaRow = mediaDO.getFirstRow("PEMediaDetails");
					long customerID = Long.parseLong(mediaRow.get("CUSTOMER_ID").toString());
					long remoteOfficeId = Long.parseLong(mediaRow.get("BRANCH_OFFICE_ID").toString());
					// getPeMediaInfoJSON writes its fields straight into sdTaskDetails, using the
					// media's customer and branch office.
					OSDPEMediaUtil.getInstance().getPeMediaInfoJSON(sdTaskDetails, mediaRow, remoteOfficeId, DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId), customerID, 3);
					JSONObject sdTaskSettings = new JSONObject();
					createSDTaskSettings(sdTaskSettings, sdTaskDO);
					sdTaskDetails.put("SDTaskSettings", sdTaskSettings);
					JSONObject sdImageDetails = new JSONObject();
					createImageDetails(sdImageDetails, imageID);
					// JSONObject.get throws when the helper left out its key after a swallowed
					// error. The same holds for Deployment, SDComputerSettings and
					// SDCredentialDetails below. Such a failure gives the generic ERROR_MSG.
					sdTaskDetails.put("SDImageDetails", sdImageDetails.get("SDImageDetails"));
					JSONObject templateDetails = new JSONObject();
					ArrayList templateIDs = new ArrayList();
					templateIDs.add(templateID);
					getDeploymentTemplateDetails(templateIDs, templateDetails);
					sdTaskDetails.put("Deployment", templateDetails.get("Deployment"));
					JSONObject computerSettingsInfoJSON = new JSONObject();
					getComputerSettingsInfoJSON(sdTaskID, templateID, computerSettingsInfoJSON);
					sdTaskDetails.put("SDComputerSettings", computerSettingsInfoJSON.get("SDComputerSettings"));
					JSONObject sdCredentialsDetails = new JSONObject();
					getSDCredentialDetails(sdTaskID, sdCredentialsDetails);
					sdTaskDetails.put("SDCredentialDetails", sdCredentialsDetails.get("SDCredentialDetails"));
					responseMsg.put("SDTaskDetails", sdTaskDetails);
					agentResult.put("RESPONSE_MSG", responseMsg);
				} else {
					agentResult.put("ERROR_MSG", I18N.getMsg("osd.standalone.task.NOT_AVAILABLE_TOOL", new Object[0]));
				}
			} else {
				agentResult.put("ERROR_MSG", I18N.getMsg("osd.standalone.task.NOT_AVAILABLE_TOOL", new Object[0]));
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in sendSDTaskDetailsToAgent" + e);
			agentResult.put("ERROR_MSG", "Something went wrong...  ");
		}
		return agentResult;
	}

	/**
	 * Writes the task's DATA_TRANSFER_RATE as NetworkPreference.BANDWIDTH.
	 */
	private void createSDTaskSettings(JSONObject sdTaskSettings, DataObject sdTaskDO) throws Exception {
		JSONObject networkPreferenceObj = new JSONObject();
		Long bandwidth = Long.parseLong(sdTaskDO.getFirstValue("SDTaskDetails", "DATA_TRANSFER_RATE").toString());
		networkPreferenceObj.put("BANDWIDTH", bandwidth);
		sdTaskSettings.put("NetworkPreference", networkPreferenceObj);
	}

	/**
	 * Reports whether the task's template image lives in a remote office repository. An unknown
	 * task gives an error response. Any other failure is logged and returns isROImage false.
	 */
	public Map getSDImageDetails(Long sdTaskID) {
		Map responseMap = new HashMap();
		responseMap.put("isROImage", false);
		try {
			Criteria sdTaskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL);
			DataObject sdTaskDo = SDTaskUtil.getInstance().getSDTaskDO(sdTaskCriteria);
			if (sdTaskDo.isEmpty()) {
				throw new APIException("OSDSDTASK0003");
			}
			Long templateID = Long.parseLong(sdTaskDo.getFirstRow("SDTaskDetails").get("TEMPLATE_ID").toString());
			Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
			DataObject templateImageDO = DeploymentTemplateUtil.getInstance().getTemplateImageDO(templateCriteria);
			// Only the first branch-office relation row of the template is checked.
			Long remoteOfficeId = Long.parseLong(templateImageDO.getFirstRow("ShareRepoToBranchOfficeRel").get("BRANCH_OFFICE_ID").toString());
			responseMap.put("isROImage", !remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE));

		} catch (APIException e) {
			osdLogger.log(Level.WARNING, "Exception occurred in getSDImageDetail", e);
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in getSDImageDetail", e);
		}
		return responseMap;
	}

	/**
	 * Tells the caller whether a media file may be deleted. With media "PE1", task 3 at status 12,
	 * task 4 at status 6 and mediaStatus 0: "PE1_SD_3.zip" gives false, "PE1_SD_4.zip" true and
	 * "PE1.zip" false. With mediaStatus -2, every case gives true. Errors also give true.
	 */
	public boolean deleteSDMedia(String fileName, String mediaName, long mediaId, int mediaStatus) {
		try {
			Criteria mediaCriteria = new Criteria(Column.getColumn("SDTaskDetails", "PE_MEDIA_ID"), Long.valueOf(mediaId), QueryConstants.EQUAL);
			DataObject sdTaskDo = SDTaskUtil.getInstance().getSDTaskDO(mediaCriteria);
			// When no task uses the media, there is nothing to protect and deletion is allowed.
			if (sdTaskDo.isEmpty()) {
				return true;
			} else if (!(fileName.equalsIgnoreCase(mediaName + ".zip")) || fileName.contains("_SD_")) {
				Iterator<Row> sdTaskDetailsRows = sdTaskDo.getRows("SDTaskDetails");
				while (sdTaskDetailsRows.hasNext()) {
					Row sdTaskDetailRow = sdTaskDetailsRows.next();
					String sdID = sdTaskDetailRow.get("SD_TASK_ID").toString();
					if (fileName.equalsIgnoreCase(mediaName + "_SD_" + sdID + ".zip")) {
						int sdMediaStatus = Integer.parseInt(sdTaskDetailRow.get("MEDIA_STATUS").toString());
						// A matched task's zip is kept while that task's status is 12 or 15,
						// unless mediaStatus is -2.
						return mediaStatus == -2 ? true : (sdMediaStatus == 12 || sdMediaStatus == 15) ? false : true;
					}
				}
			} else {
				return (mediaStatus == -2) ? true : false;
			}
		} catch (Exception e) {
			mediaLogger.log(Level.WARNING, "Exception occurred in getSDTaskIDsForMedia", e);
			return true;
		}
		// Reached when no task's zip name matches the file, so deletion is allowed.
		return true;
	}
	
	/**
	 * Deletes "<path>.zip" first and then the folder at path itself, each only when it exists and
	 * checkMediaDir accepts it. Errors are logged and rethrown to the caller.
	 */
	public void deleteStandaloneMediaFiles(String standaloneMediaPath) throws Exception {
		try {
			final FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
			deleteStandaloneMediaZip(standaloneMediaPath);
			mediaLogger.log(Level.INFO, "Going to SD Media Folder : " + standaloneMediaPath);
			if (fileAccessAPI.isFileExists(standaloneMediaPath) && OSDUtil.getInstance().checkMediaDir(standaloneMediaPath)) {
				fileAccessAPI.deleteFile(standaloneMediaPath);
				mediaLogger.log(Level.INFO, "Deleted SD Media Folder : " + standaloneMediaPath);
			}
		} catch (Exception exception) {
			mediaLogger.log(Level.INFO, "Exception in deleting SD Media Files...", exception);
			throw exception;
		}
	}
	
	/**
	 * Deletes "<path>.zip" when it exists and checkMediaDir accepts it. The logged path is the
	 * folder path without ".zip", and errors are rethrown.
	 */
	public void deleteStandaloneMediaZip(String standaloneMediaPath) throws Exception {
		try {
			final FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
			final String sdMediaZipFilePath = standaloneMediaPath + ".zip";
			mediaLogger.log(Level.INFO, "Going to delete SD Media Zip File : " + standaloneMediaPath);
			if (fileAccessAPI.isFileExists(sdMediaZipFilePath) && OSDUtil.getInstance().checkMediaDir(sdMediaZipFilePath)) {
				fileAccessAPI.deleteFile(sdMediaZipFilePath);
				mediaLogger.log(Level.INFO, "Deleted SD Media Zip File : " + standaloneMediaPath);
			}
		} catch (Exception exception) {
			mediaLogger.log(Level.INFO, "Exception in deleting SD Media Zip...", exception);
			throw exception;
		}
	}
}
