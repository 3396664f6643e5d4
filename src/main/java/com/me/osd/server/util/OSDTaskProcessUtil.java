/*
 * Server-side helpers for OS deployment tasks: they answer agents that connect from target
 * machines, create and update deployment records in the persistence layer, run multicast image
 * transfers, and manage pause timeouts and zero-touch media tasks. An agent request enters through
 * processAgentforTask, which caches two customer parameters. validateAuthCode then routes it
 * either to auth replies built by serverAuthRequest or serverSDAuthResponse, or to
 * validateConnectingTargets, which builds the template request through
 * createTargetTemplateRunning. Deployment rows are created by addDeploymentTargets and moved
 * between statuses by updateDeploymentStatus, updateDeploymentStatusAndRemarks and
 * updateFailedToConnectTargets, which also mirror each changed DeploymentDetails row through
 * addOrUpdateOSDCurrentDeploymentTargets. Multicast work pairs getMulticastIP,
 * startMulticastTransfer and resetMulticastIPUsage around a pool of addresses kept in
 * OSDMulticastIPUsage.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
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
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.customizedeployment.api.v1.service.DeploymentTemplateService;
import com.me.osd.deployment.api.v1.service.DeploymentTaskService;
import com.me.osd.deployment.api.v1.service.SDTaskService;
import com.me.osd.deployment.core.DeploymentTaskUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.admin.OSDDeploymentActionTasks;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.multicast.MulticastConstants;
import com.me.osd.server.multicast.MulticastUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class keeps no per-call fields; its instance fields are two loggers and a
 * DeploymentTemplateService, and callers reach it through getInstance.
 */
public class OSDTaskProcessUtil {

    /**
     * Key names for a target's MAC address and serial number; MAC_ADDR matches the key
     * processAgentforTask reads from the agent details.
     */
    public static final String MAC_ADDR = "MAC_ADDRESS";
    public static final String SERIAL_NO = "SERIAL_NUMBER";
    /**
     * Lazily created shared instance, set once by getInstance.
     */
    private static OSDTaskProcessUtil osdTaskProcessUtil=null;
    /**
     * Used by isRemoteOfficeApplicable to read a template's image details.
     */
    DeploymentTemplateService deploymentTemplateService=new DeploymentTemplateService();
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * Separate logger for the start and end of multicast transfers; errors raised during a
     * transfer are still logged to osdLogger.
     */
    private Logger osdMulticastLogger = Logger.getLogger("OSDMulticastLogger");

    /**
     * Synchronized so two first callers cannot both build an instance; every later call returns
     * the same object.
     */
    public static synchronized OSDTaskProcessUtil getInstance() {
        if (osdTaskProcessUtil == null) {
            osdTaskProcessUtil = new OSDTaskProcessUtil();
        }
        return osdTaskProcessUtil;
    }

    /**
     * Checks whether the target is already used by a running deployment
     * @param machineId
     * @return true if target already used by a running deployment
     * @throws Exception
     */

    public boolean isTargetDeploymentConflicted(Long machineId) throws Exception {  //No I18n
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
            // A null machine ID swaps the EQUAL match for a criteria built with comparator code 2,
            // so the lookup still runs.
            if (machineId == null) {
                criteria = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "MACHINE_ID"), machineId, 2);
            }
            DataObject runningDeployments = SyMUtil.getPersistence().get("OSDCurrentDeploymentTargets", criteria); //No I18n
            // Any row in OSDCurrentDeploymentTargets for the machine counts as a conflict;
            // addDeploymentTargets uses this to mark a new deployment as conflicted instead of
            // scheduled.
            return !runningDeployments.isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception while isTargetDeploymentConflicted for task"); //No  I18n
            throw ex;
        }
    }

    /**
     * Gets TaskStatusID for the deployment ID
     * @param deploymentID
     * @return Task Status ID if found or null
     * @throws Exception
     */

    public Long getTaskStatusIDForDeploymentID(Long deploymentID) throws Exception { //No I18n
        Long taskStatusID = null;
        try {
            Criteria deploymentCriteria = new Criteria(Column.getColumn("OSDTaskToAuditMapping", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL); //No I18n
            DataObject taskToAuditDO = SyMUtil.getPersistence().get("OSDTaskToAuditMapping", deploymentCriteria);
            // Only the first mapping row is used; if a deployment ID had several rows, the others
            // are ignored.
            if (!taskToAuditDO.isEmpty()) {
                taskStatusID = (Long) taskToAuditDO.getFirstValue("OSDTaskToAuditMapping", "TASK_STATUS_ID");
            }
        } catch (DataAccessException e) {
            // Database errors are logged and yield null rather than being rethrown, although the
            // signature allows Exception.
            osdLogger.log(Level.WARNING, "Exception in getting Task Status ID for Deployment ID : " + e); //No I18n
        }
        return taskStatusID;
    }

    /**
     * Returns every DEPLOYMENT_ID mapped to the task status in OSDTaskToAuditMapping, or an empty
     * list when none exist; failures are logged and rethrown.
     * checkAndUpdateUnProcessedZeroTouchTasks gathers these IDs for running zero-touch tasks.
     */
    public List<Long> getDeploymentIdsForTask(Long taskStatusID) throws Exception {
        List<Long> deploymentIds = new ArrayList();
        try {
            Criteria taskStatusIdCrit = new Criteria(Column.getColumn("OSDTaskToAuditMapping", "TASK_STATUS_ID"), taskStatusID, QueryConstants.EQUAL);
            DataObject osdDeploymentTaskDO = SyMUtil.getPersistence().get("OSDTaskToAuditMapping", taskStatusIdCrit);
            if (!osdDeploymentTaskDO.isEmpty()) {
                Iterator<Row> iterator = osdDeploymentTaskDO.getRows("OSDTaskToAuditMapping");
                while (iterator.hasNext()) {
                    // Values go through toString and parseLong, so the column may come back as any
                    // numeric type; a null DEPLOYMENT_ID throws here.
                    deploymentIds.add(Long.parseLong(iterator.next().get("DEPLOYMENT_ID").toString()));
                }
            }
            return deploymentIds;
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in fetching the deployment ids for task:" + taskStatusID, e);
            throw e;
        }
    }

    /**
     * Validate the the Targets with data obtained in Configuration Tasks
     *
     * @param macAddr - mac address sent from the Agent
     * @param serviceTag
     * @param diskDriveSerialNumber
     * @param clientID - Client ID of the Agent
     * @param isRetiredTarget
     * @param roID
     * @param bootEnvironment
     * @return true if validation success
     * @throws Exception
     */
    public boolean validateConnectingTargets(String macAddr, String serviceTag, String diskDriveSerialNumber, Long clientID, Boolean isRetiredTarget, Long roID, Integer bootEnvironment) throws Exception {
        try {
            JSONObject responseObj = new JSONObject();
            // The returned table signals its outcome through marker keys, and the branches below
            // test them in a fixed order, so a table holding both TASK_AUTH_MANDATORY and
            // TASK_WAIT_TIME is handled by the first branch.
            Hashtable templateTaskHash = OSDTaskConfigUtil.getInstance().getValidTemplateId(macAddr, serviceTag, diskDriveSerialNumber, roID, bootEnvironment);
            if (templateTaskHash != null && templateTaskHash.size() > 0) {
                if (templateTaskHash.containsKey("TASK_AUTH_MANDATORY")) {
                    //Send to Agent that a Task Authentication is required before sending Targets
                    responseObj = serverAuthRequest(1, 1);
                    OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseObj.toString(), "OSDA", false);
                    //Check if it can be authenticated based on results.
                    Thread.sleep(10L);
                    responseObj = serverAuthRequest(1, 6);
                    OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseObj.toString(), "OSDA", false);
                } else if (templateTaskHash.containsKey("TASK_WAIT_TIME")) {
                    // Tells the agent that a task is upcoming, passing on the wait time and task
                    // name taken from the table.
                    JSONObject taskPending = new JSONObject();
                    taskPending.put("TASK_WAIT_TIME", templateTaskHash.get("TASK_WAIT_TIME"));
                    taskPending.put("TASK_NAME", templateTaskHash.get("TASK_NAME"));
                    taskPending.put("ACTIVE_APPLICATION", 5);
                    taskPending.put("REQUEST_TYPE", OSDConstants.TASK_UPCOMING);
                    responseObj.put("OSDRequest", taskPending);

                } else if (templateTaskHash.containsKey("LICENSE_LIMIT_EXCEEDED")) {
                    // LICENSE_LIMIT_EXCEEDED and GET_AUTH_CODE both reply with request type 1 and
                    // validity 1, the same request the auth-mandatory branch sends first.
                    responseObj = serverAuthRequest(1, 1);

                } else if (templateTaskHash.containsKey("GET_AUTH_CODE")) {
                    responseObj = serverAuthRequest(1, 1);

                } else {
                    // MAC_ADDRESS_ID and, below, BRANCH_OFFICE_ID are added to the table because
                    // createTargetTemplateRunning reads both from it.
                    templateTaskHash.put("MAC_ADDRESS_ID", OSDUtil.getInstance().getMACAddressID(macAddr));
                    // isRetiredTarget is a Boolean that is unboxed here, so a null value throws.
                    if (isRetiredTarget) {
                        sendRetiredResponse(clientID);
                    } else {
                        templateTaskHash.put("BRANCH_OFFICE_ID", roID);
                        responseObj = createTargetTemplateRunning(templateTaskHash, macAddr, serviceTag, diskDriveSerialNumber);
                    }
                }
            } else {
                //Send to Agent that it needs to authenticate the DM before executing task on the given Target.
                responseObj = serverAuthRequest(2, 1);
            }
            // Each branch that assigned responseObj sends it here, including the pending-task
            // reply and the template request.
            if (responseObj != null) {
                OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseObj.toString(), "OSDA", false);
            }
            return true;
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception while validating Targets for task"); //No  I18n
            throw ex;
        }
    }

    /**
     * Shorthand for the three-argument form without a user name.
     */
    public JSONObject serverAuthRequest(int requestType, int responseValidity) {
        return serverAuthRequest(requestType, responseValidity, null);
    }

    /**
     * Wraps the values under a ServerRequest key; for example (2, 1, null) gives ServerRequest
     * with REQUEST_TYPE 2 and RESPONSE_VALIDITY 1 and no USER_NAME, because a null or empty name
     * is left out. JSON errors are logged and the partly filled object is returned.
     */
    public JSONObject serverAuthRequest(int requestType, int responseValidity, String userName) {
        JSONObject responseObj = new JSONObject();
        JSONObject serverRequest = new JSONObject();
        try {
            serverRequest.put("REQUEST_TYPE", requestType);
            serverRequest.put("RESPONSE_VALIDITY", responseValidity);
            if ((userName != null) && (!userName.isEmpty())) {
                serverRequest.put("USER_NAME", userName);
            }
            responseObj.put("ServerRequest", serverRequest);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "server AuthRequest", e); //No  I18n
        }
        return responseObj;
    }

    /**
     * Same shape as serverAuthRequest but under the SDTaskAuthRequest key. The first argument goes
     * to RESPONSE_VALIDITY and the second to REQUEST_TYPE, so validateAuthCode's call with
     * (credValidity, 2) sends REQUEST_TYPE 2.
     */
    public JSONObject serverSDAuthResponse(int responseValidity, int responseType) {
        JSONObject responseObj = new JSONObject();
        JSONObject sdResponse = new JSONObject();
        try {
            sdResponse.put("RESPONSE_VALIDITY", responseValidity);
            sdResponse.put("REQUEST_TYPE", responseType);
            responseObj.put("SDTaskAuthRequest", sdResponse);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "server AuthRequest", e); //No  I18n
        }
        return responseObj;
    }

    /**
     * Builds the template request for a connected target and marks its deployment as connected
     *
     * @param templateTaskHash
     * @param macaddress
     * @param serviceTag
     * @param diskDriveSerialNumber
     * @return request to send to the Agent
     */
    public JSONObject createTargetTemplateRunning(Hashtable templateTaskHash, String macaddress, String serviceTag, String diskDriveSerialNumber) {
        JSONObject responseObj = new JSONObject();
        try {
            // DEPLOYMENT_TASK_ID, BRANCH_OFFICE_ID, TEMPLATE_ID, MAC_ADDRESS_ID and DEPLOYMENT_ID
            // must all be in the table; a missing one throws, the exception is logged below, and
            // whatever response was built so far is returned.
            Long osdTaskID = Long.parseLong(templateTaskHash.get("DEPLOYMENT_TASK_ID").toString());
            Long roID = Long.parseLong(templateTaskHash.get("BRANCH_OFFICE_ID").toString());
            Criteria taskCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateTaskHash.get("TEMPLATE_ID"), QueryConstants.EQUAL);
            // Builds the templates JSON for this template and office, parses it and takes the
            // first element of its DeploymentTemplates array; an empty array throws before
            // anything is marked as connected.
            JSONObject taskDepoymentJSON = (JSONObject) ((JSONArray) ((JSONObject) JSONCreator.getInstance().getJson(OSDDeploymentUtil.getInstance().getTemplatesJSON(taskCriteria, templateTaskHash, roID))).get("DeploymentTemplates")).get(0);
            taskDepoymentJSON.put("ACTIVE_APPLICATION", 5);
            taskDepoymentJSON.put("REQUEST_TYPE", 1);
            responseObj.put("OSDRequest", taskDepoymentJSON);

            Long macAddrID = Long.parseLong(templateTaskHash.get("MAC_ADDRESS_ID").toString());
            // The request is built before any status change, so the machine and the deployment are
            // updated only once the template JSON was found; status 14 stores the
            // connected-but-not-started remark.
            OSDDeploymentUtil.getInstance().updateDeployedMachinesStatus(macaddress,serviceTag,diskDriveSerialNumber, OSDConstants.TARGET_DEPLOYED_STATUS);
            updateDeploymentStatus(Long.parseLong(templateTaskHash.get("DEPLOYMENT_ID").toString()), 14);
            // Reports one manual deployment request to the tracking listener after the status
            // updates succeed.
            OSDMETrackUtil.getInstance().invokeDeploymentRequestListener("MANUAL_DEPLOYMENT", 1);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in requestTargetTemplateUniCast", e); //No I18n
        }
        return responseObj;
    }

    /**
     * Loads the deployment's DeploymentDetails and sets the new status. For the codes handled in
     * the switch it also sets a matching localized remark; any other code keeps the stored remark.
     * The row is saved and then mirrored into the current-targets table. Nothing happens when no
     * deployment matches, and any failure is logged and swallowed, so callers cannot tell whether
     * the update took place.
     */
    public void updateDeploymentStatus(Long deploymentId, int deploymentStatus) {
        try {
            DataObject deploymentDetailsDO = DeploymentUtil.getInstance().getDeploymentDetailsDO(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL)); //No I18n
            if (!deploymentDetailsDO.isEmpty()) {
                Row updateRow = deploymentDetailsDO.getRow("DeploymentDetails");
                updateRow.set("DEPLOYMENT_STATUS", deploymentStatus);
                switch (deploymentStatus) {
                    // Status 0 also stamps COMPLETED_TIME and names the first deployed MAC address
                    // in the remark, or an empty name when the DataObject has no
                    // DeployedMACAddresses table.
                    case 0: {
                        updateRow.set("COMPLETED_TIME", System.currentTimeMillis());
                        String deploymentResource = "";
                        if (deploymentDetailsDO.containsTable("DeployedMACAddresses")) {
                            deploymentResource = deploymentDetailsDO.getFirstRow("DeployedMACAddresses").get("MAC_ADDRESS").toString();  //No I18n
                        }
                        updateRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.NO_RESPONSE_DEPLOYMENT", new Object[]{deploymentResource})); //No I18n
                        break;
                    }
                    // Codes 12, 19 and 21 join the completed-successfully message with a second
                    // message, separated by a comma and a space.
                    case 12: {
                        updateRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.INSTALLING_PACKAGES", new Object[0]));
                        break;
                    }
                    case 14: {
                        updateRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.CONNECTED_DEPLOYMENT_NOT_STARTED", new Object[0])); //No I18n
                        break;
                    }
                    case 18: {
                        updateRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.SLOW_DEPLOYMENT", new Object[0])); //No I18n
                        break;
                    }
                    case 19: {
                        updateRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.POST_DEPLOY_FAILED_NO_RESPONSE", new Object[0]));
                        break;
                    }
                    case 21: {
                        updateRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.USER_PROFILE_MIGRATION", new Object[0]));
                        break;
                    }
                    // Codes 25, 27 and 30 reuse the no-response remark of code 0, but name the
                    // computer from OSDResource instead of a MAC address, and they leave
                    // COMPLETED_TIME unchanged.
                    case 25:
                    case 27:
                    case 30: {
                        String resourceName = "";
                        DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentToResourceDO(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL)); //No I18n                    
                        if (!deploymentDO.isEmpty() && deploymentDO.containsTable("OSDResource")) {
                            resourceName = deploymentDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString(); //No I18n
                        }
                        updateRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.NO_RESPONSE_DEPLOYMENT", new Object[]{resourceName})); //No I18n
                        break;
                    }

                    case 33:
                        updateRow.set("REMARKS", I18N.getMsg("osd.zero.touch.MEDIA_REPLICATION_FAILED_IN_DS"));
                        break;

                    // Code 34 starts from the media-creation failure remark and switches to the
                    // modify-update failure remark when the deployment's task row has TASK_STATUS
                    // 9.
                    case 34:
                        String remarks = I18N.getMsg("osd.zero.touch.MEDIA_CREATION_FAILED_IN_DS");

                        Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
                        DataObject deploymentTaskStatusDO = OSDTaskConfigUtil.getInstance().getDeploymentTaskDetailsDO(criteria);
                        if ((deploymentTaskStatusDO != null) && (!deploymentTaskStatusDO.isEmpty())) {
                            // Reads only the first OSDDeploymentTaskStatus row; a missing
                            // TASK_STATUS throws, which the outer handler catches, and the
                            // deployment is then left unsaved.
                            Integer taskStatus = Integer.parseInt((deploymentTaskStatusDO.getFirstRow("OSDDeploymentTaskStatus").get("TASK_STATUS")).toString());

                            if (taskStatus == 9) {
                                remarks = I18N.getMsg("osd.media.common.MODIFY_UPDATE_FAILED");
                            }
                        }
                        updateRow.set("REMARKS", remarks);
                        break;

                }
                // updateRow records the changed row in the DataObject before the persistence
                // update writes it.
                deploymentDetailsDO.updateRow(updateRow);
                SyMUtil.getPersistence().update(deploymentDetailsDO);
                // Runs after the save, so the current-targets table receives the same status and
                // remarks that were stored.
                OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(updateRow);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in updating deploymentStatus", e); //No I18n
        }
    }

    /**
     * Updates deployment status and remarks for the given deploymentID
     * @param deploymentId
     * @param deploymentStatus
     * @param remarks
     */
    public void updateDeploymentStatusAndRemarks(Long deploymentId, int deploymentStatus, String remarks) {

        // Delegates to the list form with a one-element list.
        List<Long> deploymentIDList = new ArrayList();
        deploymentIDList.add(deploymentId);
        updateDeploymentStatusAndRemarks(deploymentIDList, deploymentStatus, remarks);
    }

    /**
     * Updates deployment status and remarks for the given deploymentIDs
     *
     * @param deploymentIdList
     * @param deploymentStatus
     * @param remarks
     */
    public void updateDeploymentStatusAndRemarks(List<Long> deploymentIdList, int deploymentStatus, String remarks) {
        try {
            // Matches all given deployment IDs in one query; IDs that have no row are skipped
            // without error.
            Criteria deploymentDetailsCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIdList.toArray(), QueryConstants.IN);  //No I18n
            DataObject deploymentDetailsDO = SyMUtil.getPersistence().get("DeploymentDetails", deploymentDetailsCriteria);  //No I18n
            if (deploymentDetailsDO != null && !deploymentDetailsDO.isEmpty()) {
                // Status and remarks are written through DataObject.set, then the DataObject
                // returned by update is walked so each saved row is mirrored into the
                // current-targets table.
                deploymentDetailsDO.set("DeploymentDetails", "DEPLOYMENT_STATUS", deploymentStatus);  //No I18n
                deploymentDetailsDO.set("DeploymentDetails", "REMARKS", remarks);  //No I18n
                deploymentDetailsDO = SyMUtil.getPersistence().update(deploymentDetailsDO);
                Iterator<Row> deploymentDetailsIterator = deploymentDetailsDO.getRows("DeploymentDetails");  //No I18n
                while (deploymentDetailsIterator.hasNext()) {
                    Row deploymentRow = deploymentDetailsIterator.next();
                    OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in updating deployment status & remarks..", e); //No I18n
        }
    }

    /**
     * Processes the Task Data sent from Agent and gets target connected
     *
     * @param agentDetails - details sent from the Agent
     * @param clientID - Client ID of the Agent
     * @throws Exception
     */
    public void processAgentforTask(Hashtable<String, Object> agentDetails, Long clientID) throws Exception {
        try {
            // MAC_ADDRESS must be present, because toString on a missing key throws before the
            // emptiness check below.
            String macTarget = agentDetails.get("MAC_ADDRESS").toString();
            String serviceTag = null;
            String diskDriveSerialNumber = null;
            // Defaults to the local office when the agent sends no BRANCH_OFFICE_ID.
            Long roID = OSDConstants.LOCAL_OFFICE;
            if (agentDetails.containsKey("BRANCH_OFFICE_ID")) {
                roID = Long.parseLong(agentDetails.get("BRANCH_OFFICE_ID").toString());
            }
            if (macTarget != null && !macTarget.trim().isEmpty()) {
                // Both customer parameters are parsed here; a missing or non-numeric wait time
                // throws, which is logged and rethrown after the finally block has cleared the
                // caches.
                long manualComputerWaitTime = Long.parseLong(OSDUtil.getInstance().getOSDCustomerParameter("MANUAL_COMPUTER_NAME_WAIT_TIME_IN_MINS"));
                boolean isAdCheckEnabled = Boolean.parseBoolean(OSDUtil.getInstance().getOSDCustomerParameter("COMPUTER_AD_CHECK"));
                // Cached with scope 2 for the length of this request so code further down the call
                // can read them; the finally block removes both whether or not the call succeeds.
                ApiFactoryProvider.getCacheAccessAPI().putCache("IS_AD_CHECK_ENABLED", isAdCheckEnabled, 2); //NO I18N
                ApiFactoryProvider.getCacheAccessAPI().putCache("MANUAL_COMPUTER_NAME_WAIT_TIME_IN_MINS", manualComputerWaitTime, 2); //NO I18N
                // Upper-cased before the retired check and every call after it, so MAC addresses
                // are compared in upper case.
                macTarget = macTarget.toUpperCase();
                // serviceTag and diskDriveSerialNumber stay null throughout this method, so the
                // retired check and the validation below get only the MAC address.
                Boolean isRetiredTarget = OSDDeploymentUtil.getInstance().isMachineRetired(macTarget, serviceTag, diskDriveSerialNumber);
                validateAuthCode(agentDetails, clientID, macTarget, serviceTag, diskDriveSerialNumber, roID, isRetiredTarget, false);
            } else {
                osdLogger.log(Level.INFO, "mac address received is {0}", new Object[]{macTarget});
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception while processing Data sent from Agent"); //No  I18n
            throw ex;
        } finally {
            ApiFactoryProvider.getCacheAccessAPI().removeCache("IS_AD_CHECK_ENABLED", 2); //NO I18N
            ApiFactoryProvider.getCacheAccessAPI().removeCache("MANUAL_COMPUTER_NAME_WAIT_TIME_IN_MINS", 2); //NO I18N
        }
    }

    /**
     * Decides how to answer an agent request. When AUTHENTICATION_TYPE is present it first checks
     * the user's write role. The chain below then picks one path: a task auth code (regular,
     * retired or SD task), a template list for request type 8, an auth reply, or target validation
     * when no auth key is sent. REQUEST_TYPE must be present and numeric, because it is parsed
     * before any branch.
     */
    public void validateAuthCode(Hashtable<String, Object> agentDetails, Long clientID, String macTarget, String serviceTagTarget, String diskDriveSerialNumberTarget, Long roID, Boolean isRetiredTarget, Boolean isSDTask) throws Exception {
        int requestType = Integer.parseInt(agentDetails.get("REQUEST_TYPE").toString());
        // Starts at 2 and changes only when a login ID is found, so a request with
        // AUTHENTICATION_TYPE but no user or login ID is answered with validity 2.
        int credValidity = 2;
        //Validate OSD Write Role, based on userID if present, else login_ID
        if (agentDetails.containsKey("AUTHENTICATION_TYPE")) { //No I18n
            Long loginID;
            if (agentDetails.containsKey("USER_ID")) {
                // USER_ID takes precedence over LOGIN_ID and is first mapped to a login ID.
                loginID = DMUserHandler.getLoginIdForUserId(Long.parseLong(agentDetails.get("USER_ID").toString()));
            } else {
                loginID = agentDetails.containsKey("LOGIN_ID") ? Long.parseLong(agentDetails.get("LOGIN_ID").toString()) : null; //No I18n
            }
            if (loginID != null) {
                credValidity = OSDUtil.getInstance().isUserInWriteRole(loginID);
                if (agentDetails.containsKey("USER_ID")) {
                    // Validity values 1, 9 and 7 are the ones this method treats as allowed. The
                    // listener gets 6 for those and 2 otherwise, and it is called only when the
                    // request named a USER_ID.
                    if (credValidity == 1 || credValidity == 9 || credValidity == 7) {
                        OSDMETrackUtil.getInstance().invokeDeploymentRequestListener("UserName", 6);
                    } else {
                        OSDMETrackUtil.getInstance().invokeDeploymentRequestListener("UserName", 2);
                    }
                }
            }
        }
        // TASK_AUTH_CODE is tested before AUTHENTICATION_TYPE, so a request carrying both is
        // handled as a task auth code, and the credValidity computed above then affects only the
        // listener call.
        if (agentDetails.containsKey("TASK_AUTH_CODE") && (!isRetiredTarget) && (!isSDTask)) {
            OSDTaskConfigUtil.getInstance().handleTaskAuthCode(agentDetails, clientID, roID);
        } else if (agentDetails.containsKey("TASK_AUTH_CODE") && (isRetiredTarget) && (!isSDTask)) {
            sendRetiredResponse(clientID);
        } else if (agentDetails.containsKey("TASK_AUTH_CODE") && isSDTask) {
            OSDDeploymentActionTasks.getInstance().validateSDTaskAuthCode(agentDetails, clientID);
        } else if (agentDetails.containsKey("AUTHENTICATION_TYPE") && requestType == 8) { //No I18n
            if (credValidity == 1 || credValidity == 9 || credValidity == 7) {
                String deploymentTemplateJSON = OSDDeploymentUtil.getInstance().getTemplatesJSON(new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL), new Hashtable<String, Object>(), roID); //No I18n
                OSDAgentUtil.getInstance().sendDataToAgent(clientID, deploymentTemplateJSON, "OSDA", false);
            } else {
                JSONObject responseObj = OSDTaskProcessUtil.getInstance().serverAuthRequest(2, credValidity);
                OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseObj.toString(), "OSDA", false);
            }
        } else if ((agentDetails.containsKey("AUTHENTICATION_TYPE"))) { //No I18n
            JSONObject responseObj;
            // SD tasks get the SDTaskAuthRequest form and all other requests the ServerRequest
            // form; both carry credValidity.
            if (isSDTask) {
                responseObj = OSDTaskProcessUtil.getInstance().serverSDAuthResponse(credValidity, 2);
            } else {
                responseObj = OSDTaskProcessUtil.getInstance().serverAuthRequest(2, credValidity);
            }
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseObj.toString(), "OSDA", false);
        } else {
            // -1 is passed when the agent sends no BOOT_ENVIRONMENT.
            Integer bootEnvironment = -1;
            if (agentDetails.containsKey("BOOT_ENVIRONMENT")) {
                bootEnvironment = Integer.parseInt(agentDetails.get("BOOT_ENVIRONMENT").toString());
            }
            validateConnectingTargets(macTarget, serviceTagTarget, diskDriveSerialNumberTarget, clientID, isRetiredTarget, roID, bootEnvironment);
        }
    }

    /**
     * Replies with LicenseValidation holding LICENSE_REQUEST_TYPE 5 and LICENSE_LIMIT_EXCEEDED 0;
     * both validateAuthCode and validateConnectingTargets use it for retired targets. Send
     * failures are only logged.
     */
    public void sendRetiredResponse(Long clientID) {
        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("LICENSE_REQUEST_TYPE", 5);
            responseJSON.put("LICENSE_LIMIT_EXCEEDED", 0);
            JSONObject responseObj = new JSONObject();
            responseObj.put("LicenseValidation", responseJSON);
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseObj.toString(), "OSDA", false);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "EXception in senRetiredResponse:", e);
        }
    }

    /**
     * Gets the deployments of the machine in the given task whose status is not in the listed statuses,
     * so that the machine can be reconnected.
     *
     * @param machineId
     * @param deploymentStatusId
     * @return DataObject of the matching deployments, or null
     */
    public DataObject reConnectTargets(Long machineId, Long deploymentStatusId) {
        DataObject dataObject = null;
        try {
            if (machineId != null) {
                // A deployment whose status is in this list is left out of the result. The list
                // differs from the one in stopDeploymentTask: it has 24, 28 and 31, which that
                // list lacks, and it lacks 25 and 35, which that list has.
                Integer[] terminateTargetStatuses = {-3, -2, 0, 1, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 17, 19, 20, 21,
                    36, 37, 31, 27, 30, 28, 24, 34, 33};

                // Joins the task status through OSDTaskToAuditMapping to DeploymentDetails, so
                // rows come back only for deployments mapped to this task status ID.
                SelectQuery reconnectQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskStatus"));
                reconnectQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping",
                        new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.INNER_JOIN));
                reconnectQuery.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails",
                        new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.INNER_JOIN));

                Criteria reconnectCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), deploymentStatusId, QueryConstants.EQUAL);
                reconnectCrit = reconnectCrit.and(Column.getColumn("DeploymentDetails", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
                reconnectCrit = reconnectCrit.and(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), terminateTargetStatuses, QueryConstants.NOT_IN);

                reconnectQuery.setCriteria(reconnectCrit);
                // Selects all columns, so the returned DataObject holds rows of all three joined
                // tables.
                reconnectQuery.addSelectColumn(new Column(null, "*")); //No I18N
                dataObject = SyMUtil.getPersistence().get(reconnectQuery);
            }
        } catch (Exception ex) {
            // Any failure is logged and null is returned, the same as for a null machine ID; an
            // empty DataObject instead means the query ran and found nothing.
            osdLogger.log(Level.SEVERE, "exception in adding machine from network", ex);
        }
        return dataObject;
    }

    /**
     * Adds Deployment target details of the task in DeploymentTable
     *
     * @param osdTaskID
     * @param taskStatusID
     * @param templateID - templateID of the task
     * @param deploymentInitiatedBy
     * @throws Exception
     */
    public ArrayList<Long> addDeploymentTargets(Long osdTaskID, Long taskStatusID, Long templateID, String deploymentInitiatedBy) throws Exception {
        // Passes a null machine ID, so the targets come from the task's configuration.
        return addDeploymentTargets(osdTaskID, taskStatusID, templateID, null, deploymentInitiatedBy);
    }

    /**
     * Resolves the machine from MAC address, service tag and disk serial, then adds a deployment
     * for that one machine. deploymentInitiatedBy is null, so the initiator is looked up from the
     * task status or the task creator.
     */
    public ArrayList<Long> addDeploymentTargetsInNetwork(Long osdTaskID, Long taskStatusID, Long templateID, String macAddr, String serviceTag, String diskDriveSerialNumber) throws Exception {
        Long machineID = OSDUtil.getInstance().getMachineId(macAddr, serviceTag, diskDriveSerialNumber);
        return addDeploymentTargets(osdTaskID, taskStatusID, templateID, machineID, null);
    }

    /**
     * Adds Deployment target details in DeploymentTable
     *
     * @param osdTaskID
     * @param taskStatusID
     * @param templateID - templateID of the task
     * @param machineId - target machine, or null for all targets of the task
     * @param deploymentInitiatedBy
     * @throws Exception
     */
    public ArrayList<Long> addDeploymentTargets(Long osdTaskID, Long taskStatusID, Long templateID, Long machineId, String deploymentInitiatedBy) throws Exception {
        ArrayList<Long> deploymentIds = new ArrayList();
        try {
            JSONArray targetJSON = new JSONArray();
            // With no machine ID, the task's configured MACHINE_ID array is used, and
            // post-deployment work left from earlier runs is terminated for all of those machines;
            // otherwise it is terminated only for the given machine.
            if (machineId == null) {
                targetJSON = (JSONArray) OSDTaskConfigUtil.getInstance().getTaskTargetJSON(osdTaskID).get("MACHINE_ID");
                OSDDeploymentUtil.getInstance().terminateTaskTargetsPreviousPostDeployment(targetJSON);
            } else {
                targetJSON.put(machineId);
                OSDDeploymentUtil.getInstance().terminateTargetPreviousPostDeployment(machineId);
            }
            // The initiator is resolved in order: the argument, then TASK_INITIATED_BY of the task
            // status row, then the task's creator. taskStatusID is unboxed for the comparison, so
            // it must not be null; -1 stands for no task status and also skips the audit mapping
            // below.
            if (deploymentInitiatedBy == null && taskStatusID != -1L) {
                Criteria taskStatusCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusID, QueryConstants.EQUAL);
                DataObject taskStatusDO = SyMUtil.getPersistence().get("OSDDeploymentTaskStatus", taskStatusCriteria);
                if (!taskStatusDO.isEmpty()) {
                    deploymentInitiatedBy = taskStatusDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_INITIATED_BY").toString();
                }
            }

            if (deploymentInitiatedBy == null) {
                deploymentInitiatedBy = OSDDeploymentUtil.getInstance().getTaskCreatedBy(osdTaskID);
            }
            for (int i = 0; i < targetJSON.length(); i++) {
                // Each machine gets its own DataObject and its own add, so a failure partway
                // through leaves the deployments of earlier machines saved when the exception is
                // rethrown.
                DataObject targetDO = SyMUtil.getPersistence().constructDataObject();
                Long machineID = targetJSON.getLong(i);
                // Retired machines are skipped: they get no deployment row and no ID in the
                // result.
                if (!OSDDeploymentUtil.getInstance().isMachineRetired(machineID)) {
                    Row deploymentRow = new Row("DeploymentDetails");
                    deploymentRow.set("MACHINE_ID", machineID);
                    deploymentRow.set("TEMPLATE_ID", templateID);
                    deploymentRow.set("DEPLOYMENT_TYPE", 2);
                    deploymentRow.set("START_TIME", System.currentTimeMillis());
                    deploymentRow.set("DEPLOYMENT_INITIATED_BY", deploymentInitiatedBy);

                    // A machine already listed as a current deployment target gets status 13, an
                    // immediate COMPLETED_TIME and the conflicted remark; any other machine gets
                    // status 3 with the scheduled remark.
                    if (isTargetDeploymentConflicted(machineID)) {
                        deploymentRow.set("DEPLOYMENT_STATUS", 13);
                        deploymentRow.set("COMPLETED_TIME", System.currentTimeMillis());
                        deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.CONFLICTED_TASKS"));
                    } else {
                        deploymentRow.set("DEPLOYMENT_STATUS", 3);
                        deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_SCHEDULED_REMARKS"));
                    }

                    deploymentRow.set("TIMESTAMP", -1);
                    targetDO.addRow(deploymentRow);

                    // Adds one DeploymentInProgress row at 0 percent for each partition of the
                    // template, plus one more with PARTITION_ID -1 below. These rows take
                    // DEPLOYMENT_ID from deploymentRow before the add, so all rows in this
                    // DataObject carry that same value when saved.
                    Iterator partitionsIterator = SyMUtil.getPersistence().get("DeploymentPartitions", new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL)).getRows("DeploymentPartitions");  //No I18n
                    while (partitionsIterator.hasNext()) {
                        Row partitionRow = (Row) partitionsIterator.next();
                        Row deploymentInProgressRow = new Row("DeploymentInProgress");
                        deploymentInProgressRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));
                        deploymentInProgressRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                        deploymentInProgressRow.set("COMPLETED_PERCENT", 0.0F);
                        targetDO.addRow(deploymentInProgressRow);
                    }
                    Row deploymentInProgressRow = new Row("DeploymentInProgress");
                    deploymentInProgressRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));
                    deploymentInProgressRow.set("PARTITION_ID", -1);
                    deploymentInProgressRow.set("COMPLETED_PERCENT", 0.0F);

                    if (taskStatusID != -1L) {
                        Row taskAucditRow = new Row("OSDTaskToAuditMapping");
                        taskAucditRow.set("TASK_STATUS_ID", taskStatusID);
                        taskAucditRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));
                        targetDO.addRow(taskAucditRow);
                    }
                    targetDO.addRow(deploymentInProgressRow);
                    SyMUtil.getPersistence().add(targetDO);
                    // DEPLOYMENT_ID and TIMESTAMP are read back from deploymentRow after the add
                    // and passed on to populatePostDeploymentTables.
                    Long deploymentId = Long.parseLong(deploymentRow.get("DEPLOYMENT_ID").toString());
                    Long timeStamp = Long.parseLong(deploymentRow.get("TIMESTAMP").toString());
                    OSDAgentUtil.getInstance().populatePostDeploymentTables(deploymentId, templateID, machineID, null, timeStamp);
                    OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);
                    deploymentIds.add(deploymentId);
                    // The timeout scheduler is invoked after each machine, with the list of
                    // deployment IDs collected so far.
                    OSDUtil.getInstance().invokeEventTimeoutScheduler(deploymentIds, 2);
                }
            }
            return deploymentIds;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in adding deploymentTargets TASKID : " + osdTaskID + " ::: TASK_STATUS_ID : " + taskStatusID, ex);
            throw ex;
        }
    }

    /**
     * Gets the DataObject containing Deployment Task Client detals
     *
     * @param deploymentID
     * @return DataObject of DeploymentTaskClientDetails
     */
    public DataObject getTaskClientDetailsDO(Long deploymentID) throws Exception {
        try {
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentTaskClientDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);  //No I18n
            return SyMUtil.getPersistence().get("DeploymentTaskClientDetails", deploymentCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getting TaskClientDO : " + e);  //No I18n
            throw e;
        }
    }

    /**
     * Starts Multicast transfer
     *
     * @param taskID
     * @param taskStatusID
     * @param deploymentIds
     * @param templateID
     * @param multicastIP
     * @param dataRate
     * @return Hashtable with multicast result
     * @throws Exception
     */
    public Hashtable startMulticastTransfer(Long taskID, Long taskStatusID, ArrayList<Long> deploymentIds, Long templateID, String multicastIP, long dataRate) throws Exception { //No I18n
        Hashtable<String, Object> multicastResultHash = new Hashtable<>();
        try {
            osdMulticastLogger.log(Level.INFO, "Going to start Multicast transfer."); //No I18n
            // Marks a multicast as in progress; the flag is set back to false after the try block,
            // whether the transfer ended normally or with an exception.
            OSDUtil.getInstance().updateOSDParameter("MULTICAST_DATA_PROGRESS", Boolean.TRUE.toString());
            Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
            DataObject imageStorageDO = OSDImagingUtil.getInstance().getImageStorageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
            Row imageRow = imageStorageDO.getFirstRow("ImageDetails");
            Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), imageRow.get("IMAGE_LOCATION_ID"), QueryConstants.EQUAL);
            // The share row is picked from the same DataObject by matching SHARE_REPOSITORY_ID to
            // the image's IMAGE_LOCATION_ID.
            Row shareRepositoryRow = imageStorageDO.getRow("ShareRepository", shareRepositoryCriteria);

            String imageName = imageRow.get("IMAGE_NAME").toString();
            String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
            // Ensures a trailing backslash. Example: share \\srv\images and image name win give
            // \\srv\images\win.osdi.
            if (sharePath.lastIndexOf('\\') != sharePath.length() - 1) {
                sharePath = sharePath + '\\';
            }
            String imageFilePath = sharePath + imageName + ".osdi";
            Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());
            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
            String userName = "";
            String password = "";
            String domainName = "";
            Boolean isCredentialDomainAD = false;
            // The credential array is read by position: user name, encrypted password, the value
            // passed to decrypt with it, domain, and an AD flag held as text.
            if (credentialDetails != null) {
                userName = credentialDetails[0];
                password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
                domainName = credentialDetails[3];
                isCredentialDomainAD = Boolean.parseBoolean(credentialDetails[4]);
                // For a non-AD credential, the domain is taken from the UNC host name: for
                // \\srv\images\ it is the text between the leading double backslash and the next
                // backslash, srv.
                if (!isCredentialDomainAD) {
                    if (sharePath.indexOf("\\", 2) == -1) { //No I18n
                        domainName = sharePath.substring(sharePath.indexOf("\\\\") + 2);
                    } else {
                        domainName = sharePath.substring(sharePath.indexOf("\\\\") + 2, sharePath.indexOf("\\", 2));
                    }
                }
            }
            // The share connection is opened before the transfer and closed after it.
            OSDShareRepository.getInstance().openNetworkConnectionForShareRepository(sharePath, credentialID);
            Long[] imageOffset = OSDDeploymentUtil.getInstance().getImageOffsetDetailsForTemplate(templateID, imageID);
            String serverIP = SyMUtil.getPersistence().get("OSDServerInfo", (Row) null).getFirstValue("OSDServerInfo", "SERVER_MAC_IPADDR").toString();
            String negAckCacheName = OSDAgentUtil.getInstance().getMulticastSequenceNoCacheName(taskStatusID);
            String dataCompletionCacheName = OSDAgentUtil.getInstance().getMulticastDataCompletionCacheName(taskStatusID);
            String dataAckCacheName = OSDAgentUtil.getInstance().getMulticastDataAckCacheName(taskStatusID);
            String dataRateCacheName = OSDAgentUtil.getInstance().getMulticastDataRateCacheName(taskStatusID);
            // The four cache names are derived from taskStatusID and reset to not complete, 0 and
            // 0 before the transfer reads them.
            OSDAgentUtil.getInstance().updateMulticastDataCompletionCache(dataCompletionCacheName, false);
            OSDAgentUtil.getInstance().updateMulticastDataAckCache(dataAckCacheName, 0L);
            OSDAgentUtil.getInstance().updateMulticastDataRateCache(dataRateCacheName, 0L);
            // Waits for MulticastUtil to return its result table, which becomes this method's
            // result.
            multicastResultHash = MulticastUtil.getInstance().multicastSharedFilePartially(taskID, taskStatusID, deploymentIds, serverIP, multicastIP, imageFilePath, domainName, userName, password, negAckCacheName, imageOffset, dataCompletionCacheName, dataAckCacheName, dataRateCacheName, dataRate);

            // Removing the packet cache and the four named caches and closing the share connection
            // happen only after a transfer that returned without throwing.
            OSDAgentUtil.getInstance().removeMulticastPacketCache(taskStatusID);
            OSDAgentUtil.getInstance().removeMulticastCache(negAckCacheName);
            OSDAgentUtil.getInstance().removeMulticastCache(dataCompletionCacheName);
            OSDAgentUtil.getInstance().removeMulticastCache(dataAckCacheName);
            OSDAgentUtil.getInstance().removeMulticastCache(dataRateCacheName);
            OSDShareRepository.getInstance().closeNetworkConnectionForShareRepository(sharePath);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in startMulticastTransfer : " + e); //No I18n
            // On failure the result carries MULTICAST_SUCCESS false and the exception message as
            // remarks, in place of rethrowing.
            multicastResultHash.put("MULTICAST_SUCCESS", false);
            multicastResultHash.put("MULTICAST_REMARKS", e.getMessage());
        }
        OSDUtil.getInstance().updateOSDParameter("MULTICAST_DATA_PROGRESS", Boolean.FALSE.toString());
        osdMulticastLogger.log(Level.INFO, "Multicast transfer ended."); //No I18n
        return multicastResultHash;
    }

    /**
     * Gets Multicast IP for TaskID
     *
     * @param taskID
     * @return Multicast IP
     * @throws Exception
     */
    public String getMulticastIP(Long taskID) throws Exception { //No I18n
        try {
            String multicastIP = "";
            Criteria taskCriteria = new Criteria(Column.getColumn("OSDMulticastIPUsage", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            DataObject multicastIPDO = SyMUtil.getPersistence().get("OSDMulticastIPUsage", taskCriteria);
            // A task that already holds an address keeps it, so repeated calls for the same task
            // return the same IP.
            if (!multicastIPDO.isEmpty()) {
                multicastIP = multicastIPDO.getFirstValue("OSDMulticastIPUsage", "MULTICAST_IP").toString(); //No I18n
            } else {
                // Otherwise the first row with DEPLOYMENT_TASK_ID -1, a free address, is claimed
                // by writing the task ID into it and saving.
                taskCriteria = new Criteria(Column.getColumn("OSDMulticastIPUsage", "DEPLOYMENT_TASK_ID"), -1, QueryConstants.EQUAL);
                multicastIPDO = SyMUtil.getPersistence().get("OSDMulticastIPUsage", taskCriteria);  //No I18n
                Row multicastIPRow = multicastIPDO.getFirstRow("OSDMulticastIPUsage");  //No I18n
                multicastIP = multicastIPRow.get("MULTICAST_IP").toString();  //No I18n
                multicastIPRow.set("DEPLOYMENT_TASK_ID", taskID);  //No I18n
                multicastIPDO.updateRow(multicastIPRow);
                multicastIPDO = SyMUtil.getPersistence().update(multicastIPDO);  //No I18n
            }
            return multicastIP;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getMulticastIP : " + e); //No I18n
            throw e;
        }
    }

    /**
     * Resets Multicast IP usage
     *
     * @param taskID
     * @param multicastIP
     * @throws Exception
     */
    public void resetMulticastIPUsage(Long taskID, String multicastIP) throws Exception { //No I18n
        try {
            Criteria multicastIPCriteria = new Criteria(Column.getColumn("OSDMulticastIPUsage", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            multicastIPCriteria = multicastIPCriteria.and(new Criteria(Column.getColumn("OSDMulticastIPUsage", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL));
            DataObject multicastIPDO = SyMUtil.getPersistence().get("OSDMulticastIPUsage", multicastIPCriteria); //No I18n
            if (!multicastIPDO.isEmpty()) {
                Row multicastIPRow = multicastIPDO.getFirstRow("OSDMulticastIPUsage"); //No I18n
                // Writing -1 puts the address back into the pool that getMulticastIP draws from.
                multicastIPRow.set("DEPLOYMENT_TASK_ID", -1); //No I18n
                multicastIPDO.updateRow(multicastIPRow);
                multicastIPDO = SyMUtil.getPersistence().update(multicastIPDO);
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in resetMulticastIPUsage : " + e); //No I18n
            throw e;
        }
    }

    /**
     * Removes and adds Multicast IP from OSDMulticastIPUsage table
     *
     * @throws Exception
     */
    public void removeAndAddMulticastIP() throws Exception { //No I18n
        try {
            // Deletes every row of OSDMulticastIPUsage, including addresses held by running tasks,
            // then rebuilds the pool from MULTICAST_IP_LIST in the settings file.
            DeleteQuery deleteQuery = new DeleteQueryImpl("OSDMulticastIPUsage");
            SyMUtil.getPersistence().delete(deleteQuery);
            OSDConfSanitizer confValues = new OSDConfSanitizer(MulticastConstants.OSD_SETTINGS_CONF_FILE_PATH);
            // Only the whole value is trimmed before splitting on commas, so spaces around
            // separators stay in the entries; an empty setting still yields one entry, the empty
            // string, because split returns a one-element array.
            String[] multicastIPList = confValues.getValue("MULTICAST_IP_LIST", "").trim().split(",");
            DataObject multicastIPDO = SyMUtil.getPersistence().constructDataObject();
            for (String multicastIP : multicastIPList) {
                Row multicastIPRow = new Row("OSDMulticastIPUsage");
                // Only MULTICAST_IP is set; DEPLOYMENT_TASK_ID keeps whatever default the table
                // defines.
                multicastIPRow.set("MULTICAST_IP", multicastIP); //No I18n
                multicastIPDO.addRow(multicastIPRow);
            }
            multicastIPDO = SyMUtil.getPersistence().add(multicastIPDO);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in removeAndAddMulticastIP : " + e); //No I18n
            throw e;
        }
    }

    /**
     * Retrieves osType of image in task using templateID
     *
     * @param taskId
     * @return OS type
     */
    public int getOSTypeForTask(Long taskId) {

        // Returns 0 when the task has no info row or any lookup fails, because errors are logged
        // and swallowed.
        int osType = 0;
        try {
            DataObject taskInfoDO = OSDTaskConfigUtil.getInstance().getTaskInfoDO(taskId);
            if (!taskInfoDO.isEmpty()) {
                Long templateId = Long.parseLong(taskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "TEMPLATE_ID").toString());
                osType = getOSTypeForTemplate(templateId);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in getOSTypeForTask", e);  //No I18n
        }
        return osType;
    }

    /**
     * Gets os type of the template
     *
     * @param templateID
     * @return OS type
     * @throws Exception
     */
    public int getOSTypeForTemplate(Long templateID) throws Exception {
        int osType = 0;
        try {
            //Get OS type using template
            Criteria searchCrit = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL); //No I18n
            // Joins OSDResource to ImageDetails to DeploymentTemplate, so the template's image
            // leads to the resource whose OS_TYPE is read; 0 is returned when the chain has no
            // match, and errors are rethrown.
            SelectQuery searchQuery = new SelectQueryImpl(new Table("OSDResource")); //No I18n
            searchQuery.addJoin(new Join("OSDResource", "ImageDetails", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.INNER_JOIN)); //No I18n
            searchQuery.addJoin(new Join("ImageDetails", "DeploymentTemplate", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN)); //No I18n
            searchQuery.addSelectColumn(new Column(null, "*")); //No I18n
            searchQuery.setCriteria(searchCrit);
            DataObject resultDO = SyMUtil.getPersistence().get(searchQuery);
            if (!resultDO.isEmpty()) {
                osType = Integer.parseInt(resultDO.getFirstValue("OSDResource", "OS_TYPE").toString()); //No I18n
            }
            return osType;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Updates machine ostype column with ostype of the task
     *
     * @param osType
     * @param machineId
     * @throws Exception
     */
    public void updateMACType(int osType, Long machineId) throws Exception {
        try {
            // Stores the OS type in MACHINE_TYPE of the machine's first DeployedMachines row;
            // nothing happens when the machine has no row.
            DataObject machineDO = OSDUtil.getInstance().getDeployedMachinesDO(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineId, QueryConstants.EQUAL)); //No I18n
            if (!machineDO.isEmpty()) {
                Row machineRow = machineDO.getRow("DeployedMachines"); //No I18n
                machineRow.set("MACHINE_TYPE", osType); //No I18n
                machineDO.updateRow(machineRow);
                SyMUtil.getPersistence().update(machineDO);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in updating machine os type", e);
            throw e;
        }
    }

    /**
     * Updates task completed time
     *
     * @param taskStatusID
     * @param value
     * @throws Exception
     */
    public void updateTaskCompletionTime(Long taskStatusID, Long value) throws Exception {
        try {
            // A single UpdateQuery writes TASK_COMPLETED_AT without loading the row; when no row
            // matches, nothing changes.
            UpdateQuery completionQuery = new UpdateQueryImpl("OSDDeploymentTaskStatus");
            Criteria completionCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusID, QueryConstants.EQUAL);
            completionQuery.setCriteria(completionCrit);
            completionQuery.setUpdateColumn("TASK_COMPLETED_AT", value);
            SyMUtil.getPersistence().update(completionQuery);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in setting completion time:", e);
            throw e;
        }
    }

    /**
     * Optionally terminates non-responsive targets first. It then returns false while any of the
     * given deployments still has a status outside the listed set, and true otherwise. An
     * exception is logged and also yields true.
     */
    public boolean stopDeploymentTask(Long osdTaskId, ArrayList<Long> deploymentIds, boolean toTerminateTargets) throws Exception {
        try {
            if (toTerminateTargets) {
                OSDDeploymentUtil.getInstance().terminateNonResponsiveTargets(deploymentIds);
            }
            // These statuses count as finished for this check. Example: deployments with statuses
            // 3 and 12 give false, because 3 is not listed, while statuses 12 and 13 give true.
            Integer[] terminateTargetStatuses = {-3, -2, 0, 1, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 17, 19, 20, 21, 25,
                27, 30, 34, 33, 35, 36, 37};
            Criteria taskDeploymentStatuses = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIds.toArray(), QueryConstants.IN);   //No I18n
            taskDeploymentStatuses = taskDeploymentStatuses.and(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), terminateTargetStatuses, QueryConstants.NOT_IN);   //No I18n
            DataObject deploymentDetails = SyMUtil.getPersistence().get("DeploymentDetails", taskDeploymentStatuses);  //No I18n
            if (!deploymentDetails.isEmpty()) {
                return false;
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception stopDeploymentTask... " + e); //No I18n
        }
        osdLogger.log(Level.INFO, "ended the task"); //No I18n
        return true;
    }

    /**
     * Keeps one TaskTimeoutPause row per task. With no row and a non-zero timeLeft, it inserts
     * EXPECTED_END_TIME as now plus timeLeft together with TIME_LEFT, and returns null. With a
     * row, a non-zero timeLeft updates EXPECTED_END_TIME when operationType is 2 and TIME_LEFT
     * otherwise, while zero deletes the row. It then returns EXPECTED_END_TIME for operation 2 and
     * TIME_LEFT otherwise. No row with zero, or any error, returns null.
     */
    public Long addUpdatePausedTimeOutValues(Long taskID, Long timeLeft, int operationType) {
        try {
            Criteria taskCrit = new Criteria(Column.getColumn("TaskTimeoutPause", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL); //No I18n
            DataObject timeOutPauseDO = SyMUtil.getPersistence().get("TaskTimeoutPause", taskCrit); //No I18N
            if (timeOutPauseDO.isEmpty() && timeLeft != 0) {
                Row row = new Row("TaskTimeoutPause");
                row.set("DEPLOYMENT_TASK_ID", taskID); //No I18N
                row.set("EXPECTED_END_TIME", System.currentTimeMillis() + timeLeft); //No I18N
                row.set("TIME_LEFT", timeLeft); //No I18N
                timeOutPauseDO.addRow(row);
                SyMUtil.getPersistence().add(timeOutPauseDO);
                return null;
            } else if (!timeOutPauseDO.isEmpty()) {
                if (timeLeft != 0) {
                    Row row = timeOutPauseDO.getRow("TaskTimeoutPause");
                    if (operationType == 2) {
                        // Example: timeLeft 60000 at now 1,000,000 sets EXPECTED_END_TIME to
                        // 1,060,000, and that value is returned.
                        row.set("EXPECTED_END_TIME", System.currentTimeMillis() + timeLeft);
                    } else {
                        row.set("TIME_LEFT", timeLeft);
                    }
                    timeOutPauseDO.updateRow(row);
                    SyMUtil.getPersistence().update(timeOutPauseDO);
                } else if (timeLeft == 0) {
                    SyMUtil.getPersistence().delete(timeOutPauseDO.getRow("TaskTimeoutPause"));
                }
                return operationType == 2 ? Long.parseLong(timeOutPauseDO.getFirstValue("TaskTimeoutPause", "EXPECTED_END_TIME").toString()) : Long.parseLong(timeOutPauseDO.getFirstValue("TaskTimeoutPause", "TIME_LEFT").toString());
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in setting pause time for task id" + taskID + " :", e);
        }
        return null;
    }

    /**
     * Sets TASK_STATUS, TASK_REMARKS and LAST_UPDATED_TIME on the first status row for the ID; the
     * DataObject is passed to update even when it is empty. Errors are logged and rethrown.
     */
    public void updateTaskRemarks(Long taskStatusID, int taskStatus, String remarks) throws Exception {
        try {
            //Update Task Status
            Criteria taskStatusCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusID, QueryConstants.EQUAL); //No I18n
            DataObject taskStatusDO = SyMUtil.getPersistence().get("OSDDeploymentTaskStatus", taskStatusCriteria); //No I18n
            if (!taskStatusDO.isEmpty()) {
                Row taskStatusRow = taskStatusDO.getFirstRow("OSDDeploymentTaskStatus"); //No I18n
                taskStatusRow.set("TASK_STATUS", taskStatus); //No I18n
                taskStatusRow.set("TASK_REMARKS", remarks); //No I18n
                taskStatusRow.set("LAST_UPDATED_TIME", System.currentTimeMillis()); //No I18n
                taskStatusDO.updateRow(taskStatusRow);
            }
            SyMUtil.getPersistence().update(taskStatusDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in updating TaskRemarks  : " + taskStatusID);
            throw e;
        }
    }

    /**
     * Finishes the given deployments that are still scheduled or waiting for license approval, for
     * machines that are still configured as targets of the task. It sets COMPLETED_TIME and a
     * final status on each, then saves them all in one update. Errors are logged and swallowed.
     */
    public void updateFailedToConnectTargets(Long osdTaskId, ArrayList<Long> deploymentIds) throws Exception {
        try {
            ArrayList<String> machineIds = new ArrayList();
            JSONObject taskSpecificTargets = OSDTaskConfigUtil.getInstance().getTaskTargetJSON(osdTaskId);
            JSONArray targetJSON = new JSONArray();
            if (taskSpecificTargets.has("MACHINE_ID")) {
                targetJSON = (JSONArray) OSDTaskConfigUtil.getInstance().getTaskTargetJSON(osdTaskId).get("MACHINE_ID");
                for (int i = 0; i < targetJSON.length(); i++) {
                    machineIds.add(targetJSON.get(i).toString());
                }
            }
            String[] statuses = {OSDConstants.TASK_TARGET_SCHEDULED.toString(), OSDConstants.LICENSE_APPROVAL_WAITING_STATUS.toString()};
            // All three conditions must hold: the deployment is in the given list, its machine is
            // in the task's target list, and its status is one of the two listed values.
            Criteria deploymentDetailsCrit = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIds.toArray(), QueryConstants.IN);
            deploymentDetailsCrit = deploymentDetailsCrit.and(Column.getColumn("DeploymentDetails", "MACHINE_ID"), machineIds.toArray(), QueryConstants.IN);
            deploymentDetailsCrit = deploymentDetailsCrit.and(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), statuses, QueryConstants.IN);
            //Updating to failed status targets in deployment details
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentDetailsCrit);
            if (!deploymentDO.isEmpty()) {
                Iterator<Row> iterator = deploymentDO.getRows("DeploymentDetails"); //No I18N
                while (iterator.hasNext()) {
                    Row updateFailedRow = iterator.next();
                    Long machineId = Long.parseLong((updateFailedRow.get("MACHINE_ID")).toString());
                    // Waiting for license approval becomes denied. Otherwise, a machine never
                    // deployed before gets the limit-exceeded status while the license limit is
                    // reached, and any other row gets -3.
                    if (OSDConstants.LICENSE_APPROVAL_WAITING_STATUS.intValue() == ((Integer) updateFailedRow.get("DEPLOYMENT_STATUS")).intValue()) {
                        updateFailedRow.set("DEPLOYMENT_STATUS", OSDConstants.LICENSE_APPROVAL_DENIED_STATUS);
                    } else if ((OSDUtil.getInstance().checkMachineDeployed(machineId).isEmpty())
                            && (LicenseProvider.getInstance().getOSDLicenseAPI().isLicenseLimitReachedOrExceeded())) {
                        updateFailedRow.set("DEPLOYMENT_STATUS", OSDConstants.LICENSE_LIMIT_EXCEEDED_STATUS);
                    } else {
                        updateFailedRow.set("DEPLOYMENT_STATUS", -3);
                    }
                    updateFailedRow.set("COMPLETED_TIME", System.currentTimeMillis());
                    deploymentDO.updateRow(updateFailedRow);
                    // Each row is mirrored into the current-targets table before the single save
                    // at the end.
                    OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(updateFailedRow);
                }
            }
            SyMUtil.getPersistence().update(deploymentDO);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in updating failed to connect target", e);
        }
    }

    /**
     * Fetches the SD tool's task details and sends them to the agent under SDTaskDetailsResponse;
     * unlike the other sends here, the third argument is null. Failures are only logged.
     */
    public void sendStandaloneDeploymentTaskDetailsToAgent(Long sdToolID, Long clientID) {
        try {
            SDTaskService sdTaskService = new SDTaskService();
            JSONObject response = new JSONObject();
            JSONObject sdTaskDetails = sdTaskService.sendSDTaskDetailsToAgent(sdToolID);
            response.put("SDTaskDetailsResponse", sdTaskDetails);
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, response.toString(), null, false);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in sendStandaloneDeploymentTaskDetailsToAgent", e);
        }
    }

    /**
     * Returns true when the office is the image's own office or one the image was replicated to.
     * Example: image office 3 with replicas 5 and 7 gives true for 7 and false for 4. Errors,
     * including a missing imageDetails entry, are logged and give false.
     */
    public Boolean isRemoteOfficeApplicable(Long templateID, Long remoteOfficeId) throws Exception {
        try {
            Map templateMap = deploymentTemplateService.getTemplateDetails(templateID, null);
            Map imageMap = (Map) templateMap.get("imageDetails");
            Long localRemoteID = Long.parseLong(imageMap.get("remoteOfficeID").toString());
            if (localRemoteID.equals(remoteOfficeId)) {
                return true;
            } else {
                if (imageMap.containsKey("imageReplicatedDetails")) {
                    List<Map> replicatedOffices = (ArrayList<Map>) imageMap.get("imageReplicatedDetails");
                    for (Map ro : replicatedOffices) {
                        if (Long.parseLong(ro.get("remoteOfficeID").toString()) == remoteOfficeId) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in isRemoteOfficeApplicable :", e); //No I18n
        }
        return false;
    }

    /**
     * Stops each task whose status row is in the list and marked CURRENT_EXECUTION, found through
     * the zero-touch in-progress query, with one stopTask call per row. Any error ends the loop
     * and is logged without the exception itself.
     */
    public void failDeploymentsForTasks(List<Long> taskStatusIDs) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusIDs.toArray(), QueryConstants.IN);
            criteria = criteria.and(Column.getColumn("OSDDeploymentTaskStatus", "CURRENT_EXECUTION"), Boolean.TRUE, QueryConstants.EQUAL);  //No I18N
            DataObject currentZeroTouchTaskDo = DeploymentUtil.getInstance().getZeroTouchInProgressTargetsForTask(criteria);
            if (!currentZeroTouchTaskDo.isEmpty()) {
                Iterator<Row> currentTaskItr = currentZeroTouchTaskDo.getRows("OSDDeploymentTaskStatus");
                while (currentTaskItr.hasNext()) {
                    Row currentTaskRow = currentTaskItr.next();
                    Long deploymentTaskId = Long.parseLong(currentTaskRow.get("DEPLOYMENT_TASK_ID").toString());
                    new DeploymentTaskService().stopTask(deploymentTaskId);
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception while failing Deployments for TaskStatus : {0}", new Object[]{taskStatusIDs.toString()});
        }
    }

    /**
     * Handles zero-touch tasks whose media may have stalled, and returns a table with action, ids
     * and isEventTerminated. If any media row for the given IDs has STATUS 2 and has not been
     * updated for 15 minutes, the running tasks for those media are stopped and given status 6 and
     * a timeout remark, and their media creation is marked failed. Otherwise, running tasks with
     * TASK_STATUS 2 have their deployment IDs returned, with action 2 and isEventTerminated false.
     * On error the returned table is empty.
     */
    public Hashtable checkAndUpdateUnProcessedZeroTouchTasks(List<Long> mediaIDs, Integer action) {
        Hashtable eventTimeOutProps = new Hashtable();
        Boolean isEventTerminated = Boolean.TRUE;
        try {
            List deploymentTaskStatusIDs = new ArrayList();
            Criteria criteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TARGET_TYPE"), 2, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("TaskToPEMediaRel", "PE_MEDIA_ID"), mediaIDs.toArray(), QueryConstants.IN));
            criteria = criteria.and(Column.getColumn("OSDDeploymentTaskStatus", "CURRENT_EXECUTION"), Boolean.TRUE, QueryConstants.EQUAL);  //No I18N
            // These are the zero-touch tasks (TARGET_TYPE 2) linked to the given media and
            // currently executing; their status IDs feed the else branch below.
            DataObject currentZeroTouchTaskDO = DeploymentUtil.getInstance().getZeroTouchInProgressTargetsForTask(criteria);
            if (currentZeroTouchTaskDO != null && !currentZeroTouchTaskDO.isEmpty()) {
                deploymentTaskStatusIDs = DBUtil.getColumnValuesAsList(currentZeroTouchTaskDO.getRows("OSDDeploymentTaskStatus"), "TASK_STATUS_ID");
            }
            List<Long> deploymentIds = new ArrayList();
            Criteria zeroTouchStatusCriteria = new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "PE_MEDIA_ID"), mediaIDs.toArray(), QueryConstants.IN);
            DataObject zeroTouchStatusDO = SyMUtil.getPersistence().get("ZeroTouchMediaToBranchOfficeStatus", zeroTouchStatusCriteria);
            if (zeroTouchStatusDO != null && !zeroTouchStatusDO.isEmpty()) {
                Criteria mediaInProgressCriteria = new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "STATUS"), 2, QueryConstants.EQUAL);
                // media status not updated within the last 15 minutes
                mediaInProgressCriteria = mediaInProgressCriteria.and(new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "LAST_UPDATED_TIME"), System.currentTimeMillis() - 900000L, QueryConstants.LESS_EQUAL));
                DataObject mediaInProgressDO = zeroTouchStatusDO.getDataObject("ZeroTouchMediaToBranchOfficeStatus", mediaInProgressCriteria);
                if (mediaInProgressDO != null && !mediaInProgressDO.isEmpty()) {
                    // Stale media with no running task change nothing, and the result keeps
                    // isEventTerminated true.
                    if (currentZeroTouchTaskDO != null && !currentZeroTouchTaskDO.isEmpty()) {
                        List<Long> mediaCreationInProgressIDs = DBUtil.getColumnValuesAsList(mediaInProgressDO.getRows("ZeroTouchMediaToBranchOfficeStatus"), "PE_MEDIA_ID");
                        // Queries the running tasks again, limited to the stale media, so that
                        // only those tasks are failed.
                        Criteria ccriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TARGET_TYPE"), 2, QueryConstants.EQUAL);
                        ccriteria = ccriteria.and(new Criteria(Column.getColumn("TaskToPEMediaRel", "PE_MEDIA_ID"), mediaCreationInProgressIDs.toArray(), QueryConstants.IN));
                        ccriteria = ccriteria.and(Column.getColumn("OSDDeploymentTaskStatus", "CURRENT_EXECUTION"), Boolean.TRUE, QueryConstants.EQUAL);  //No I18N
                        DataObject overallcurrentZeroTouchTaskDO = DeploymentUtil.getInstance().getZeroTouchInProgressTargetsForTask(ccriteria);
                        List<Long> mediaCreationInProgressTaskStatusIds = DBUtil.getColumnValuesAsList(overallcurrentZeroTouchTaskDO.getRows("OSDDeploymentTaskStatus"), "TASK_STATUS_ID");
                        getInstance().failDeploymentsForTasks(mediaCreationInProgressTaskStatusIds);
                        // Status 6 and the timeout remark are written to the re-queried task rows
                        // in two separate updates.
                        SyMUtil.getPersistence().update(DBUtil.setColumnValue(overallcurrentZeroTouchTaskDO, "OSDDeploymentTaskStatus", "TASK_STATUS", 6));
                        SyMUtil.getPersistence().update(DBUtil.setColumnValue(overallcurrentZeroTouchTaskDO, "OSDDeploymentTaskStatus", "TASK_REMARKS",  I18N.getMsg("osd.task.remarks.ZTD_MEDIA_TIMEOUT")));
                        for (Long statusID : mediaCreationInProgressTaskStatusIds) {
                            // Each task's ID is found among the first query's rows, then its
                            // remote office and PE media are looked up, and the media's creation
                            // status for that office is set to 0 with the failed remark.
                            Long taskID = Long.parseLong(currentZeroTouchTaskDO.getDataObject("OSDDeploymentTaskStatus", new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), statusID, QueryConstants.EQUAL)).getFirstRow("OSDDeploymentTaskStatus").get("DEPLOYMENT_TASK_ID").toString());
                            Long remoteOfficeID = Long.parseLong(OSDDeploymentUtil.getInstance().getTaskToRemoteOfficeDO(new Criteria(Column.getColumn("OSDTaskToRemoteOfficeRel", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL)).getFirstRow("OSDTaskToRemoteOfficeRel").get("BRANCH_OFFICE_ID").toString());
                            Long peMediaId = Long.parseLong(DeploymentTaskUtil.getInstance().getTaskToMediaDO(new Criteria(Column.getColumn("TaskToPEMediaRel", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL)).getFirstRow("TaskToPEMediaRel").get("PE_MEDIA_ID").toString()); //No I18N
                            OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(peMediaId, remoteOfficeID, 0, I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED"));
                        }
                    }
                } else {
                    // The task status IDs are passed as an array, so the IN criteria matches
                    // each ID.
                    Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), deploymentTaskStatusIDs.toArray(), 8);
                    DataObject taskStatusDetailsDO = OSDTaskConfigUtil.getInstance().getTaskStatusDetails(taskCriteria);
                    // Filters the loaded task status rows on TASK_STATUS with value 2, so only
                    // those tasks contribute deployment IDs.
                    DataObject taskInProgressDO = taskStatusDetailsDO.getDataObject("OSDDeploymentTaskStatus", new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS"), 2, 0));
                    if (!taskInProgressDO.isEmpty()) {
                        List<Long> inProgressTaskStatus = DBUtil.getColumnValuesAsList(taskInProgressDO.getRows("OSDDeploymentTaskStatus"), "TASK_STATUS_ID");
                        for (Long taskStatusId : inProgressTaskStatus) {
                            deploymentIds.addAll(getInstance().getDeploymentIdsForTask(taskStatusId));
                        }
                        // The action argument is replaced with 2 only on this path; every other
                        // path returns the caller's value unchanged.
                        action = 2;
                        isEventTerminated = Boolean.FALSE;
                    }
                }
            } else {
                // With no media rows at all, the result holds the caller's action, an empty ids
                // list and isEventTerminated true.
                osdLogger.log(Level.INFO, "No Zero Touch Tasks found for mediaIDs {0}", mediaIDs.toString());
            }
            eventTimeOutProps.put("action", action);
            eventTimeOutProps.put("ids", deploymentIds);
            eventTimeOutProps.put("isEventTerminated", isEventTerminated);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while checking for UnprocessedPxeReplication : ", e);
        }
        return eventTimeOutProps;
    }
}
