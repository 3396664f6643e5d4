/*
 * Serves the REST layer for deployment templates. Most public methods check their request map,
 * raise problems as an APIException and wrap that in a WebApplicationException carrying the error
 * response; other failures are logged and rethrown as a bare WebApplicationException. Create and
 * modify first run validateDeploymentTemplateMap, which returns the checked postDeploymentActions
 * map. They then write rows through addDeploymentTemplate or modifyDeploymentTemplate, and both
 * paths build the mapping rows with addPostDeploymentRows and the name pattern with
 * addDynamicMachinePattern. Reads run the other way: getTemplateDetails loads the complete
 * template DataObject, and getPostDeploymentActions turns its rows back into the map shape that
 * requests use. The helpers getIntParam, getBooleanParam and getLongValue parse request values,
 * giving defaults for absent keys and IAM0005 for values that do not parse.
 */
package com.me.osd.customizedeployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.common.api.v1.service.OSDDomainService;
import com.me.osd.common.api.v1.service.OSDRemoteOfficeService;
import com.me.osd.customizedeployment.core.DeploymentTemplateUtil;
import com.me.osd.customizedeployment.core.DeploymentUsersUtil;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.imaging.api.v1.service.USMTBackupService;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DynamicMachineNameUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.ws.rs.WebApplicationException;

/**
 * Deployment templates: an image with the partitions to deploy, the disk options, and the
 * post-deployment actions (machine and SID action, computer name, domain, OU, users, applications,
 * user-profile backup to restore). Also the device-type and remote-office codes that computer name
 * patterns use.
 *
 * A template is stored as DeploymentTemplate (with its DeploymentTemplateVersion), its
 * DeploymentPartitions / PartitionSettings, one PostDeploymentActions row and the mapping rows under
 * it, and a DynamicMachinePattern row when the computer name is a pattern. Modify rewrites these in
 * place; delete goes through OSDDeploymentUtil.deleteTemplates, which hides templates still in use.
 */
public class DeploymentTemplateService {

    Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * The collaborating services are plain instances created along with this one. Their checks for
     * names, domains, offices, images, users, applications and backups are what the validators
     * below delegate to.
     */
    OSDCommonService commonService = new OSDCommonService();

    OSDDomainService osdDomainService = new OSDDomainService();

    OSDRemoteOfficeService osdRemoteOfficeService = new OSDRemoteOfficeService();

    ImagingService imagingService = new ImagingService();

    ApplicationsService applicationsService = new ApplicationsService();

    ComputerSettingsService computerSettingsService = new ComputerSettingsService();

    DeploymentUsersService deploymentUsersService = new DeploymentUsersService();

    USMTBackupService usmtBackupService = new USMTBackupService();

    /**
     * Limit on the template name after trimming: 100 characters pass and 101 fail with
     * OSDTEMPLATE0003 in validateDeploymentTemplateMap.
     */
    private static final int TEMPLATE_NAME_MAX_LENGTH = 100;

    /** DISK_STYLE_ACTION: 0 keeps the disk style, 1 converts MBR to GPT. */
    private static final int[] AVAILABLE_DISK_STYLE_ACTIONS = {0, 1};

    /** Post-deployment tables keyed by ACTIONS_ID, children before parents. */
    private static final String[] POST_DEPLOYMENT_MAPPING_TABLES = {"UserProfileToTemplateRel", "USMTBackupToTemplateRel",
            "PackageToTemplateMapping", "DomainOUToTemplateMapping", "DomainUsersToTemplateMapping", "UsersToTemplateMapping",
            "TargetComputerDetails"};

    /**
     * Answers whether at least one template comes back from the active-template read. A null or
     * empty DataObject, or any exception while reading, gives FALSE rather than an error, so the
     * flag is put into the table on every call.
     */
    public Hashtable isDeploymentTemplateCreated() {
        Hashtable hashtable = new Hashtable();
        Boolean isTemplateCreated = Boolean.FALSE;
        try {
            DataObject templateDO = DeploymentTemplateUtil.getInstance().getActiveDeploymentTemplatesDO(null);
            isTemplateCreated = templateDO != null && !templateDO.isEmpty();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Deployment Template created status", e);
        }
        hashtable.put(DeploymentTemplateServiceConstants.IS_TEMPLATE_CREATED, isTemplateCreated);
        return hashtable;
    }

    /**
     * Returns a suggested default name built by the common service from the template prefix and
     * suffix. The suggestion is only returned, not stored here, so validateDeploymentTemplateMap
     * still checks it for clashes when a template is saved under it.
     */
    public Hashtable getNextDeploymentTemplateName() {
        Hashtable hashtable = new Hashtable();
        hashtable.put(DeploymentTemplateServiceConstants.DEFAULT_TEMPLATE_NAME, commonService.getNextDefaultName(
                DeploymentTemplateServiceConstants.TEMPLATE_NAME_PREFIX, DeploymentTemplateServiceConstants.TEMPLATE_SUFFIX));
        return hashtable;
    }

    /**
     * A null or blank name is a GENERIC0003 error rather than an available or taken answer. Any
     * other name is trimmed before the lookup, so "  Win10 " is tested as "Win10". No template ID
     * is passed, so a name that any active template holds counts as taken.
     */
    public Hashtable checkDeploymentTemplateAvailability(String templateName) {
        try {
            if (templateName == null || templateName.trim().isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[] {DeploymentTemplateServiceConstants.TEMPLATE_NAME});
            }
            Hashtable outputHash = new Hashtable();
            outputHash.put(DeploymentTemplateServiceConstants.IS_TEMPLATE_NAME_AVAILABLE, isTemplateNameAvailable(templateName.trim(), null));
            return outputHash;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Names are compared without case among the active templates; templateID, when given, is left
     * out so a template keeps its own name on modify.
     */
    public Boolean isTemplateNameAvailable(String templateName, Long templateID) {
        Criteria nameCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_NAME"), templateName, QueryConstants.EQUAL, false);
        if (templateID != null) {
            nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.NOT_EQUAL));
        }
        DataObject templateDO = DeploymentTemplateUtil.getInstance().getActiveDeploymentTemplatesDO(nameCriteria);
        // A null DataObject is treated as available, the same as an empty one.
        return templateDO == null || templateDO.isEmpty();
    }

    /**
     * Builds one {diskAdjustmentAction, label} entry per value of
     * AVAILABLE_DISK_ADJUSTMENT_ACTIONS, in that array's order. The value equal to
     * ENABLE_DISK_ADJUSTMENT gets the adjustment label and every other value gets the refresh
     * label. The first entry is also the default that setTemplateColumns stores when a request
     * leaves the action out.
     */
    public List<Hashtable> getAvailableDiskAdjustmentActions() {
        List<Hashtable> actionsList = new ArrayList<>();
        for (int action : DeploymentTemplateServiceConstants.AVAILABLE_DISK_ADJUSTMENT_ACTIONS) {
            Hashtable actionHash = new Hashtable();
            actionHash.put(DeploymentTemplateServiceConstants.DISK_ADJUSTMENT_ACTION, action);
            actionHash.put(DeploymentTemplateServiceConstants.DISK_ADJUSTMENT_ACTION_LABEL,
                    action == DeploymentTemplateServiceConstants.ENABLE_DISK_ADJUSTMENT ? I18N.getMsg("osd.deployment.template.DISK_ADJUSTMENT")
                            : I18N.getMsg("osd.deployment.template.DISK_REFRESH"));
            actionsList.add(actionHash);
        }
        return actionsList;
    }

    /**
     * One entry per value of AVAILABLE_MACHINE_ACTIONS: SHUTDOWN_MACHINE_ACTION is labelled
     * shutdown and any other value restart. The first value is the one setPostDeploymentColumns
     * stores when the request leaves machineAction out.
     */
    public List<Hashtable> getAvailableMachineActions() {
        List<Hashtable> actionsList = new ArrayList<>();
        for (int action : DeploymentTemplateServiceConstants.AVAILABLE_MACHINE_ACTIONS) {
            Hashtable actionHash = new Hashtable();
            actionHash.put(DeploymentTemplateServiceConstants.MACHINE_ACTION, action);
            actionHash.put(DeploymentTemplateServiceConstants.MACHINE_ACTION_LABEL,
                    action == DeploymentTemplateServiceConstants.SHUTDOWN_MACHINE_ACTION ? I18N.getMsg("osd.common.SHUTDOWN")
                            : I18N.getMsg("osd.common.RESTART"));
            actionsList.add(actionHash);
        }
        return actionsList;
    }

    /**
     * One entry per value of AVAILABLE_SID_ACTIONS: RETAIN_SID_ACTION is labelled retain and any
     * other value generate unique SID. The first value is the default that
     * setPostDeploymentColumns and the tracking call fall back to.
     */
    public List<Hashtable> getAvailableSIDActions() {
        List<Hashtable> actionsList = new ArrayList<>();
        for (int action : DeploymentTemplateServiceConstants.AVAILABLE_SID_ACTIONS) {
            Hashtable actionHash = new Hashtable();
            actionHash.put(DeploymentTemplateServiceConstants.SID_ACTION, action);
            actionHash.put(DeploymentTemplateServiceConstants.SID_ACTION_LABEL,
                    action == DeploymentTemplateServiceConstants.RETAIN_SID_ACTION ? I18N.getMsg("osd.deployment.template.RETAIN_SID")
                            : I18N.getMsg("osd.deployment.template.GENERATE_UNIQUE_SID"));
            actionsList.add(actionHash);
        }
        return actionsList;
    }

    /**
     * The map holds templateName, imageID, partitions (each {partitionID, isPartitionOverwrite,
     * partitionNumber}), the optional targetDisk, diskAdjustmentAction, isDiskErase,
     * diskStyleConversionAction, and the optional postDeploymentActions map; on modify also
     * templateID. An option left out takes the first value its list offers. Modify replaces every
     * setting of the template.
     */
    public Hashtable createOrModifyDeploymentTemplate(Map deploymentTemplateMap, User user, Boolean isModify) {
        try {
            // Validation runs before either writer is reached. It returns the
            // postDeploymentActions map, an empty map when the request has none, and the writers
            // below read that map without null checks.
            Map postDeploymentMap = validateDeploymentTemplateMap(deploymentTemplateMap, isModify);
            // On modify the ID is read again from the request map; validateDeploymentTemplateMap
            // has already parsed it and checked that it names an active template.
            Long templateID = isModify
                    ? modifyDeploymentTemplate(Long.valueOf(deploymentTemplateMap.get(DeploymentTemplateServiceConstants.TEMPLATE_ID).toString()), deploymentTemplateMap, postDeploymentMap)
                    : addDeploymentTemplate(deploymentTemplateMap, postDeploymentMap, user);
            // Usage tracking runs after the write and catches its own exceptions, so a tracking
            // failure does not turn a saved template into an error response.
            invokeTemplateMETracking(isModify, deploymentTemplateMap, postDeploymentMap);
            Hashtable outputHash = new Hashtable();
            // The status key depends on isModify. Its value is always TRUE, because every failure
            // leaves this method by exception.
            outputHash.put(isModify ? DeploymentTemplateServiceConstants.TEMPLATE_MODIFIED_STATUS : DeploymentTemplateServiceConstants.TEMPLATE_CREATED_STATUS, Boolean.TRUE);
            outputHash.put(DeploymentTemplateServiceConstants.TEMPLATE_ID, templateID);
            return outputHash;
        } catch (APIException e) {
            // An APIException carries its error code into the response. Anything else is logged
            // and becomes a bare WebApplicationException, without the cause.
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while creating/modifying Deployment Template...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Applies the given disk options and, when present, the postDeploymentActions map to every
     * template of templateIDs. Name, image and partitions stay as they are.
     */
    public Map bulkModifyDeploymentTemplate(Map deploymentTemplateMap, User user) {
        try {
            // An empty body is rejected before templateIDs is looked at, so {} gives the no-data
            // error rather than a missing-parameter one.
            if (deploymentTemplateMap == null || deploymentTemplateMap.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            if (!deploymentTemplateMap.containsKey(DeploymentTemplateServiceConstants.TEMPLATE_IDS)) {
                throw new APIException("GENERIC0003", null, new String[] {DeploymentTemplateServiceConstants.TEMPLATE_IDS});
            }
            // All IDs are parsed and checked before any template is changed, so one unknown or
            // inactive ID rejects the whole batch.
            List<Long> templateIDs = validateTemplateIDList((List) deploymentTemplateMap.get(DeploymentTemplateServiceConstants.TEMPLATE_IDS));
            // Only disk options are checked. No name, image or partition checks run, because
            // setTemplateColumns skips those columns when isBulk is true.
            validateTemplateOptions(deploymentTemplateMap);
            Map postDeploymentMap = null;
            // When present, postDeploymentActions is validated as a whole and later replaces every
            // post-deployment setting of each template, not just the keys it names. When it is
            // absent, the actions rows stay as stored.
            if (deploymentTemplateMap.containsKey(DeploymentTemplateServiceConstants.POST_DEPLOYMENT_ACTIONS)) {
                postDeploymentMap = (Map) deploymentTemplateMap.get(DeploymentTemplateServiceConstants.POST_DEPLOYMENT_ACTIONS);
                validatePostDeploymentActions(postDeploymentMap);
            }
            // One timestamp is taken for the batch, so every template in it gets the same
            // LAST_UPDATED_TIME.
            long currentTime = System.currentTimeMillis();
            for (Long templateID : templateIDs) {
                DataObject templateDO = DeploymentTemplateUtil.getInstance().getDeploymentTemplatesDO(
                        new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
                Row templateRow = templateDO.getFirstRow("DeploymentTemplate");
                // A missing postDeploymentActions is passed as an empty map, so setTemplateColumns
                // finds no deleteExistingUsers key and leaves DELETE_EXISITING_USERS as stored.
                setTemplateColumns(templateRow, deploymentTemplateMap, postDeploymentMap != null ? postDeploymentMap : new HashMap(), true, currentTime);
                templateDO.updateRow(templateRow);
                // Each template is written by its own update and replace calls, in templateIDs
                // order. An exception stops the loop, and templates handled before it keep their
                // changes.
                SyMUtil.getPersistence().update(templateDO);
                if (postDeploymentMap != null) {
                    replacePostDeploymentActions(templateID, postDeploymentMap);
                }
            }
            Map responseMap = new HashMap();
            responseMap.put(DeploymentTemplateServiceConstants.TEMPLATE_MODIFIED_STATUS, Boolean.TRUE);
            // The response echoes the IDs as validateTemplateIDList returns them, with repeats
            // removed and in first-seen order.
            responseMap.put(DeploymentTemplateServiceConstants.TEMPLATE_IDS, templateIDs);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while modifying Deployment Templates in bulk...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Wraps the single ID in a list and reuses the list overload, so the same active-template
     * check and delete path apply. The list overload rethrows APIException, which this overload
     * turns into an error response.
     */
    public Map deleteDeploymentTemplate(Long templateID, User user) {
        try {
            List templateIDList = new ArrayList();
            templateIDList.add(templateID);
            return deleteDeploymentTemplate(templateIDList, user);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * A null body or a body without templateIDs gives GENERIC0003 naming templateIDs. The list
     * inside is checked by the list overload; a value that is not a List fails the cast.
     */
    public Map deleteDeploymentTemplate(Map deploymentTemplateMap, User user) {
        try {
            if (deploymentTemplateMap == null || !deploymentTemplateMap.containsKey(DeploymentTemplateServiceConstants.TEMPLATE_IDS)) {
                throw new APIException("GENERIC0003", null, new String[] {DeploymentTemplateServiceConstants.TEMPLATE_IDS});
            }
            return deleteDeploymentTemplate((List) deploymentTemplateMap.get(DeploymentTemplateServiceConstants.TEMPLATE_IDS), user);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Every ID must name an active template. OSDDeploymentUtil.deleteTemplates then deletes each
     * template with all its versions, or hides them (STATUS 0) while a task or a deployment still
     * refers to one.
     */
    public Map deleteDeploymentTemplate(List templateIDList, User user) throws APIException {
        try {
            // All IDs are validated before deleteTemplates runs, so the delete is handed only IDs
            // of active templates.
            List<Long> templateIDs = validateTemplateIDList(templateIDList);
            OSDDeploymentUtil.getInstance().deleteTemplates(templateIDs);
            // A null user is logged as "system" instead of failing.
            osdLogger.log(Level.INFO, "Deployment Templates {0} deleted by {1}", new Object[] {templateIDs, user != null ? user.getName() : "system"});
            Map responseMap = new HashMap();
            responseMap.put(DeploymentTemplateServiceConstants.TEMPLATE_DELETE_STATUS, Boolean.TRUE);
            return responseMap;
        } catch (APIException e) {
            // APIException passes up unchanged for the public overloads to wrap. Any other failure
            // becomes GENERIC0005 carrying the exception message.
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting Deployment Templates...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    public Map getDeploymentTemplateDetails(Long templateID, User user) {
        try {
            // The ID must name an active template here, whereas getTemplateDetails alone also
            // returns hidden versions. A null user reaches user.getLoginID() and ends in the
            // generic catch as a bare WebApplicationException.
            validateTemplateID(templateID);
            return getTemplateDetails(templateID, user.getLoginID());
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Template details...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Details of a template, also of a hidden version (deployments keep pointing at those).
     * loginID decides whether stored passwords are returned; null returns none.
     */
    public Map getTemplateDetails(Long templateID, Long loginID) throws APIException {
        try {
            // A null ID is reported as missing templateID. No active check follows, so hidden
            // templates are readable here.
            if (templateID == null) {
                throw new APIException("GENERIC0003", null, new String[] {DeploymentTemplateServiceConstants.TEMPLATE_ID});
            }
            // The readers below look up PostDeploymentActions, TargetComputerDetails, DomainOU,
            // Resource, ManagedDomain, Credential, DeploymentUsers, OSDPackage and backup tables
            // in this one DataObject. It must therefore be the complete form, not the plain
            // template read.
            DataObject templateDO = DeploymentTemplateUtil.getInstance().getCompleteDeploymentTemplateDO(templateID);
            if (templateDO == null || templateDO.isEmpty()) {
                throw new APIException("OSDTEMPLATE0001");
            }
            Row templateRow = templateDO.getFirstRow("DeploymentTemplate");
            Map templateMap = new HashMap();
            templateMap.put(DeploymentTemplateServiceConstants.TEMPLATE_ID, templateRow.get("TEMPLATE_ID"));
            templateMap.put(DeploymentTemplateServiceConstants.TEMPLATE_NAME, templateRow.get("TEMPLATE_NAME"));
            templateMap.put("templateStatus", templateRow.get("STATUS"));
            templateMap.put("createdBy", templateRow.get("CREATED_BY"));
            // Times are stored as epoch milliseconds, which setTemplateColumns writes from
            // System.currentTimeMillis(), and are returned as formatted date strings.
            templateMap.put("createdTime", OSDUtil.getInstance().getDateString(Long.valueOf(templateRow.get("CREATED_TIME").toString())));
            templateMap.put("lastUpdatedTime", OSDUtil.getInstance().getDateString(Long.valueOf(templateRow.get("LAST_UPDATED_TIME").toString())));
            templateMap.put("imageID", templateRow.get("IMAGE_ID"));
            templateMap.put("targetDisk", templateRow.get("TARGET_DISK"));
            // TARGET_DISK_ADJUSTMENT is stored as a boolean and mapped back to one of two action
            // values. True gives ENABLE_DISK_ADJUSTMENT; false or null gives
            // DISABLE_DISK_ADJUSTMENT, since String.valueOf(null) is "null" and parses as false.
            templateMap.put(DeploymentTemplateServiceConstants.DISK_ADJUSTMENT_ACTION,
                    Boolean.parseBoolean(String.valueOf(templateRow.get("TARGET_DISK_ADJUSTMENT"))) ? DeploymentTemplateServiceConstants.ENABLE_DISK_ADJUSTMENT
                            : DeploymentTemplateServiceConstants.DISABLE_DISK_ADJUSTMENT);
            // DEPLOYMENT_TYPE is mapped back to the isDiskErase flag: DISK_DEPLOYMENT gives true
            // and any other stored type gives false, the reverse of setTemplateColumns.
            templateMap.put(DeploymentTemplateServiceConstants.IS_DISK_ERASE,
                    Integer.parseInt(templateRow.get("DEPLOYMENT_TYPE").toString()) == DeploymentTemplateServiceConstants.DISK_DEPLOYMENT);
            templateMap.put(DeploymentTemplateServiceConstants.DISK_STYLE_CONVERSION_ACTION, templateRow.get("DISK_STYLE_ACTION"));
            templateMap.put("imageDetails", imagingService.getImageDetailsForTemplate(templateDO));
            templateMap.put("partitions", imagingService.getPartitionsList(templateDO));
            templateMap.put(DeploymentTemplateServiceConstants.POST_DEPLOYMENT_ACTIONS, getPostDeploymentActions(templateDO, loginID));
            return templateMap;
        } catch (APIException e) {
            throw e;
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Template details...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * The postDeploymentActions map of a template from its complete DataObject
     * (DeploymentTemplateUtil.getCompleteDeploymentTemplateDO). computerName is "" when the
     * template sets none; the other sections appear only when the template has them.
     */
    public Map getPostDeploymentActions(DataObject templateDO, Long loginID) throws APIException {
        try {
            // Without a PostDeploymentActions table the template counts as not found, so the
            // caller gets OSDTEMPLATE0001 even though the template row exists.
            if (templateDO == null || !templateDO.containsTable("PostDeploymentActions")) {
                throw new APIException("OSDTEMPLATE0001");
            }
            Row actionsRow = templateDO.getFirstRow("PostDeploymentActions");
            Map postDeploymentMap = new HashMap();
            postDeploymentMap.put(DeploymentTemplateServiceConstants.MACHINE_ACTION, Integer.parseInt(actionsRow.get("MACHINE_ACTION").toString()));
            postDeploymentMap.put(DeploymentTemplateServiceConstants.SID_ACTION, Integer.parseInt(actionsRow.get("SID_ACTION").toString()));
            // Only ASSIGN_COMPUTER_NAME_DURING_DEPLOYMENT reads back as true, matching what
            // setPostDeploymentColumns stores when the request sets ASSIGN_COMPUTER_NAME_MANUALLY
            // to true.
            postDeploymentMap.put(DeploymentTemplateServiceConstants.ASSIGN_COMPUTER_NAME_MANUALLY,
                    Integer.parseInt(actionsRow.get("MANUAL_COMPUTER_NAME").toString()) == DeploymentTemplateServiceConstants.ASSIGN_COMPUTER_NAME_DURING_DEPLOYMENT);
            // The inverse of setPostDeploymentColumns: any stored value other than
            // TEMPLATE_OVERWRITE, such as the 0 written when settings are retained, reads back as
            // true.
            postDeploymentMap.put(DeploymentTemplateServiceConstants.RETAIN_TEMPLATE_SETTINGS,
                    Integer.parseInt(actionsRow.get("COMPUTER_SETTING_OVERRIDE").toString()) != DeploymentTemplateServiceConstants.TEMPLATE_OVERWRITE);
            // deleteExistingUsers lives on the DeploymentTemplate row, not on
            // PostDeploymentActions. It is returned in this map because setTemplateColumns reads
            // it from the post-deployment map of a request.
            postDeploymentMap.put("deleteExistingUsers", Boolean.parseBoolean(String.valueOf(templateDO.getFirstValue("DeploymentTemplate", "DELETE_EXISITING_USERS"))));

            Row targetRow = templateDO.containsTable("TargetComputerDetails") ? templateDO.getFirstRow("TargetComputerDetails") : null;
            String computerName = "";
            // A stored "--" marks a row that carries only a domain. It reads back as "", so a
            // round trip through addPostDeploymentRows returns the same empty name the request
            // sent.
            if (targetRow != null && targetRow.get("SET_COMPUTER_NAME") != null && !"--".equals(targetRow.get("SET_COMPUTER_NAME").toString())) {
                computerName = targetRow.get("SET_COMPUTER_NAME").toString();
            }
            postDeploymentMap.put("computerName", computerName);
            // A SET_DOMAIN_ID of -1 means no domain, so domainInfo is returned only for a real
            // domain ID.
            if (targetRow != null && targetRow.get("SET_DOMAIN_ID") != null && Long.parseLong(targetRow.get("SET_DOMAIN_ID").toString()) != -1L) {
                postDeploymentMap.put("domainInfo", getDomainInfo(templateDO, targetRow));
            }
            // The OU comes from the first DomainOU row; addPostDeploymentRows writes at most one
            // DomainOUToTemplateMapping per actions row.
            if (templateDO.containsTable("DomainOU")) {
                Map ouMap = new HashMap();
                ouMap.put("ouID", templateDO.getFirstValue("DomainOU", "DOMAIN_OU_ID"));
                ouMap.put("ouName", templateDO.getFirstValue("DomainOU", "OU_LABEL_NAME"));
                ouMap.put("distinguishedName", templateDO.getFirstValue("DomainOU", "OU_DISTINGUISHED_NAME"));
                postDeploymentMap.put("ouInfo", ouMap);
            }
            Map userAccountsMap = getUserAccounts(templateDO, loginID);
            // Empty sections are left out instead of being sent as empty maps or lists, so the
            // response carries the same optional keys that a create request may omit.
            if (!userAccountsMap.isEmpty()) {
                postDeploymentMap.put("userAccounts", userAccountsMap);
            }
            List applicationsList = getApplications(templateDO);
            if (!applicationsList.isEmpty()) {
                postDeploymentMap.put(ApplicationsServiceConstants.APPLICATIONS, applicationsList);
            }
            if (templateDO.containsTable("USMTBackupDetails")) {
                // The backup section is built by the backup service from the same DataObject and
                // login ID.
                postDeploymentMap.put("userProfileBackup", usmtBackupService.getUserProfileBackupDetailsForTemplate(templateDO, loginID));
            }
            return postDeploymentMap;
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting post deployment actions of template...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Counts of the tasks that use the template: deployment tasks (default and live), standalone
     * tasks and zero-touch tasks, as OSDDeploymentUtil counts them.
     */
    public Map getDeploymentTemplateMappedTasks(Long templateID) {
        try {
            // The ID must name an active template. Only APIException is turned into an error
            // response here; other exceptions propagate as thrown.
            validateTemplateID(templateID);
            Hashtable taskCountHash = OSDDeploymentUtil.getInstance().getTemplatesAssociatedTaskCount(templateID);
            Hashtable sdTaskCountHash = OSDDeploymentUtil.getInstance().getTemplateAssociatedSDTaskCount(templateID);
            int zeroTouchTaskCount = OSDDeploymentUtil.getInstance().getTemplateAssociatedZeroTouchTaskCount(templateID);
            Map mappedDetails = new HashMap();
            mappedDetails.putAll(taskCountHash);
            mappedDetails.putAll(sdTaskCountHash);
            mappedDetails.put("zeroTouchTaskCount", zeroTouchTaskCount);
            // The total sums four counts and needs Integer values under defaultTaskCount,
            // liveTaskCount and sdTaskCount in the returned hashtables. For example, 2 default, 1
            // live, 0 standalone and 3 zero-touch tasks give a mapped count of 6.
            int mappedCount = (Integer) taskCountHash.get("defaultTaskCount") + (Integer) taskCountHash.get("liveTaskCount")
                    + (Integer) sdTaskCountHash.get("sdTaskCount") + zeroTouchTaskCount;
            Map responseMap = new HashMap();
            responseMap.put(DeploymentTemplateServiceConstants.TEMPLATE_TO_TASK_MAPPED_COUNT, mappedCount);
            responseMap.put(DeploymentTemplateServiceConstants.TEMPLATE_TO_TASK_MAPPED_DETAILS, mappedDetails);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Those of the given templates that an uncommitted deployment task (COMMITTED 0) or a
     * standalone task uses.
     */
    public Map getDeploymentTemplatesMappedInTasks(List templatesList) {
        try {
            List<Long> mappedTemplateIDs = new ArrayList<>();
            // A null or empty input list returns an empty templateIDs list rather than an error.
            if (templatesList != null && !templatesList.isEmpty()) {
                List<Long> templateIDs = new ArrayList<>();
                for (Object templateID : templatesList) {
                    // Each ID is only parsed, not checked for existence, so an unknown ID is
                    // reported as not mapped.
                    templateIDs.add(getLongValue(templateID, DeploymentTemplateServiceConstants.TEMPLATE_IDS));
                }
                // Two reads cover all IDs at once with IN criteria, and each ID is then matched in
                // memory. Only deployment tasks with COMMITTED 0 count, while every standalone
                // task that uses a template counts.
                Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateIDs.toArray(), QueryConstants.IN);
                taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), Integer.valueOf(0), QueryConstants.EQUAL));
                DataObject taskDO = DeploymentTemplateUtil.getInstance().getTemplateUsedTaskDO(taskCriteria);
                DataObject sdTaskDO = DeploymentTemplateUtil.getInstance().getTemplateUsedSDTaskDO(
                        new Criteria(Column.getColumn("SDTaskDetails", "TEMPLATE_ID"), templateIDs.toArray(), QueryConstants.IN));
                for (Long templateID : templateIDs) {
                    boolean isUsedInTask = taskDO != null && taskDO.getRow("OSDDeploymentTaskInfo",
                            new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL)) != null;
                    boolean isUsedInSDTask = sdTaskDO != null && sdTaskDO.getRow("SDTaskDetails",
                            new Criteria(Column.getColumn("SDTaskDetails", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL)) != null;
                    // The contains check keeps an ID that is repeated in the input from appearing
                    // twice. The output order follows the input order.
                    if ((isUsedInTask || isUsedInSDTask) && !mappedTemplateIDs.contains(templateID)) {
                        mappedTemplateIDs.add(templateID);
                    }
                }
            }
            Map responseMap = new HashMap();
            responseMap.put(DeploymentTemplateServiceConstants.TEMPLATE_IDS, mappedTemplateIDs);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting templates mapped in tasks...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Active templates sorted by name, with their image and the remote office holding it.
     */
    public List getActiveTemplates() {
        List templatesList = new ArrayList();
        try {
            // One read returns the STATUS 1 templates together with the image,
            // repository-to-office and office rows that the loop below matches up in memory.
            DataObject templateDO = DeploymentTemplateUtil.getInstance().getTemplateImageDO(
                    new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
            // A null DataObject is an error here, while an empty one is a valid empty list.
            if (templateDO == null) {
                throw new WebApplicationException();
            }
            if (templateDO.isEmpty()) {
                return templatesList;
            }
            // Sorted ascending by TEMPLATE_NAME before iteration, so the list comes out in name
            // order.
            templateDO.sortRows("DeploymentTemplate", new SortColumn[] {new SortColumn("DeploymentTemplate", "TEMPLATE_NAME", true)});
            Iterator<Row> templateIte = templateDO.getRows("DeploymentTemplate");
            while (templateIte.hasNext()) {
                Row templateRow = templateIte.next();
                Map templateMap = new HashMap();
                templateMap.put(DeploymentTemplateServiceConstants.TEMPLATE_ID, templateRow.get("TEMPLATE_ID"));
                templateMap.put(DeploymentTemplateServiceConstants.TEMPLATE_NAME, templateRow.get("TEMPLATE_NAME"));
                templateMap.put("imageID", templateRow.get("IMAGE_ID"));
                Row imageRow = templateDO.getRow("ImageDetails",
                        new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), templateRow.get("IMAGE_ID"), QueryConstants.EQUAL));
                // A template whose image row is missing still appears, with only its ID, name and
                // imageID. The office fields are added only when the image's IMAGE_LOCATION_ID
                // maps to a branch office, and an office row missing from the read gives the name
                // "--".
                if (imageRow != null) {
                    templateMap.put("imageName", imageRow.get("IMAGE_NAME"));
                    templateMap.put("osName", imageRow.get("CAPTURED_OS"));
                    Row repoRORow = templateDO.getRow("ShareRepoToBranchOfficeRel",
                            new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), imageRow.get("IMAGE_LOCATION_ID"), QueryConstants.EQUAL));
                    if (repoRORow != null) {
                        Row roRow = templateDO.getRow("BranchOfficeDetails",
                                new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), repoRORow.get("BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
                        templateMap.put("remoteOfficeID", repoRORow.get("BRANCH_OFFICE_ID"));
                        templateMap.put("remoteOfficeName", roRow != null ? roRow.get("BRANCH_OFFICE_NAME") : "--");
                    }
                }
                templatesList.add(templateMap);
            }
            return templatesList;
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting active Deployment Templates", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Wraps the device-type code list from the computer settings service under
     * DEVICE_TYPE_CODE_PATTERNS.
     */
    public Map getDeviceTypeCodeDetails() {
        Map responseMap = new HashMap();
        responseMap.put(DeploymentTemplateServiceConstants.DEVICE_TYPE_CODE_PATTERNS, computerSettingsService.getDeviceTypeCodeDetails());
        return responseMap;
    }

    /**
     * Sets the code of each device type in deviceTypeCodePatterns ({deviceName, deviceCode}): the
     * name is one of DEVICE_CODE_ALLOWED_NAMES, the code 1 to 5 letters or digits.
     */
    public Map updateDeviceTypePatterns(Map deviceTypeCodeDetails) {
        try {
            // A missing key and an empty list both give GENERIC0003, so an update must name at
            // least one device type.
            if (deviceTypeCodeDetails == null || !deviceTypeCodeDetails.containsKey(DeploymentTemplateServiceConstants.DEVICE_TYPE_CODE_PATTERNS)) {
                throw new APIException("GENERIC0003", null, new String[] {DeploymentTemplateServiceConstants.DEVICE_TYPE_CODE_PATTERNS});
            }
            List patternsList = (List) deviceTypeCodeDetails.get(DeploymentTemplateServiceConstants.DEVICE_TYPE_CODE_PATTERNS);
            if (patternsList == null || patternsList.isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[] {DeploymentTemplateServiceConstants.DEVICE_TYPE_CODE_PATTERNS});
            }
            Map<String, String> deviceCodes = new HashMap<>();
            for (Object pattern : patternsList) {
                Map patternMap = (Map) pattern;
                // deviceName is checked before deviceCode, so an entry missing both reports
                // deviceName.
                String missingParam = !patternMap.containsKey(DeploymentTemplateServiceConstants.DEVICE_NAME) ? DeploymentTemplateServiceConstants.DEVICE_NAME
                        : !patternMap.containsKey(DeploymentTemplateServiceConstants.DEVICE_CODE) ? DeploymentTemplateServiceConstants.DEVICE_CODE : null;
                if (missingParam != null) {
                    throw new APIException("GENERIC0003", null, new String[] {missingParam});
                }
                String deviceName = null;
                // The sent name is trimmed and matched without case, and the spelling from
                // DEVICE_CODE_ALLOWED_NAMES is the one kept. A name sent in other case or with
                // spaces therefore maps to the allowed spelling, and any other name gives IAM0005.
                for (String allowedName : DeploymentTemplateServiceConstants.DEVICE_CODE_ALLOWED_NAMES) {
                    if (allowedName.equalsIgnoreCase(patternMap.get(DeploymentTemplateServiceConstants.DEVICE_NAME).toString().trim())) {
                        deviceName = allowedName;
                    }
                }
                if (deviceName == null) {
                    throw new APIException("IAM0005", DeploymentTemplateServiceConstants.DEVICE_NAME, new String[0]);
                }
                // Codes are collected in a map keyed by the allowed name, so when two entries name
                // the same device type the later code wins. Every entry is checked before anything
                // is written.
                deviceCodes.put(deviceName, validateCode(patternMap.get(DeploymentTemplateServiceConstants.DEVICE_CODE).toString(),
                        DeploymentTemplateServiceConstants.DEVICE_CODE_MIN_LENGTH, DeploymentTemplateServiceConstants.DEVICE_CODE_MAX_LENGTH,
                        DeploymentTemplateServiceConstants.DEVICE_CODE));
            }
            // Reads every DeviceTypeMachinePattern row (null criteria), so each type can be found
            // in memory and then updated, or added when it is missing.
            DataObject deviceTypeDO = DeploymentTemplateUtil.getInstance().getDeviceTypeMachinePatternDO(null);
            if (deviceTypeDO == null) {
                throw new APIException("GENERIC0005");
            }
            for (Map.Entry<String, String> deviceCode : deviceCodes.entrySet()) {
                Row deviceTypeRow = deviceTypeDO.getRow("DeviceTypeMachinePattern",
                        new Criteria(Column.getColumn("DeviceTypeMachinePattern", "DEVICE_NAME"), deviceCode.getKey(), QueryConstants.EQUAL, false));
                if (deviceTypeRow == null) {
                    deviceTypeRow = new Row("DeviceTypeMachinePattern");
                    deviceTypeRow.set("DEVICE_NAME", deviceCode.getKey());
                    deviceTypeRow.set("DEVICE_CODE", deviceCode.getValue());
                    deviceTypeDO.addRow(deviceTypeRow);
                } else {
                    deviceTypeRow.set("DEVICE_CODE", deviceCode.getValue());
                    deviceTypeDO.updateRow(deviceTypeRow);
                }
            }
            // One update call writes both the added and the changed rows of the DataObject.
            SyMUtil.getPersistence().update(deviceTypeDO);
            Map responseMap = new HashMap();
            responseMap.put(DeploymentTemplateServiceConstants.IS_CODE_PATTERNS_UPDATED, Boolean.TRUE);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while updating device type machine patterns..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Returns the office code list together with the code length and segment settings that the
     * computer settings service keeps.
     */
    public Map getROMachinePatternDetails() {
        Map responseMap = new HashMap();
        responseMap.put(DeploymentTemplateServiceConstants.REMOTE_OFFICE_CODE_PATTERNS, computerSettingsService.getROMachinePatternList());
        responseMap.put(DeploymentTemplateServiceConstants.RO_CODE_LENGTH, computerSettingsService.getROCodePatternLength());
        responseMap.put(DeploymentTemplateServiceConstants.RO_CODE_SEGMENT, computerSettingsService.getROCodePatternSegment());
        return responseMap;
    }

    /**
     * Sets the codes of the offices in remoteOfficeCodePatterns ({remoteOfficeID, roCode}, 2 to 6
     * letters or digits, unique among all offices without case) and the optional roCodeLength and
     * roCodeSegment used for the codes of new offices. Everything is checked before anything is
     * written.
     */
    public Map updateRemoteOfficePatterns(Map remoteOfficeCodeDetails) {
        try {
            if (remoteOfficeCodeDetails == null || remoteOfficeCodeDetails.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            // roCodeLength is optional; when given it must lie within RO_CODE_MIN_LENGTH to
            // RO_CODE_MAX_LENGTH. A non-number gives IAM0005 from getIntParam, and a key present
            // with a null value parses as 0 and is checked like any other number.
            Integer roCodeLength = remoteOfficeCodeDetails.containsKey(DeploymentTemplateServiceConstants.RO_CODE_LENGTH)
                    ? getIntParam(remoteOfficeCodeDetails, DeploymentTemplateServiceConstants.RO_CODE_LENGTH, 0) : null;
            if (roCodeLength != null && (roCodeLength < DeploymentTemplateServiceConstants.RO_CODE_MIN_LENGTH || roCodeLength > DeploymentTemplateServiceConstants.RO_CODE_MAX_LENGTH)) {
                throw new APIException("IAM0005", DeploymentTemplateServiceConstants.RO_CODE_LENGTH, new String[0]);
            }
            Integer roCodeSegment = remoteOfficeCodeDetails.containsKey(DeploymentTemplateServiceConstants.RO_CODE_SEGMENT)
                    ? getIntParam(remoteOfficeCodeDetails, DeploymentTemplateServiceConstants.RO_CODE_SEGMENT, 0) : null;
            // The segment must be exactly RO_CODE_FIRST_SEGMENT or RO_CODE_LAST_SEGMENT, compared
            // as int after unboxing.
            if (roCodeSegment != null && roCodeSegment != DeploymentTemplateServiceConstants.RO_CODE_FIRST_SEGMENT
                    && roCodeSegment != DeploymentTemplateServiceConstants.RO_CODE_LAST_SEGMENT) {
                throw new APIException("IAM0005", DeploymentTemplateServiceConstants.RO_CODE_SEGMENT, new String[0]);
            }
            // The pattern list is optional, so a request may change only the length or segment
            // setting.
            List patternsList = remoteOfficeCodeDetails.containsKey(DeploymentTemplateServiceConstants.REMOTE_OFFICE_CODE_PATTERNS)
                    ? (List) remoteOfficeCodeDetails.get(DeploymentTemplateServiceConstants.REMOTE_OFFICE_CODE_PATTERNS) : new ArrayList();
            Map<Long, String> roCodes = new HashMap<>();
            Set<String> newCodes = new HashSet<>();
            for (Object pattern : patternsList) {
                Map patternMap = (Map) pattern;
                String missingParam = !patternMap.containsKey("remoteOfficeID") ? "remoteOfficeID"
                        : !patternMap.containsKey(DeploymentTemplateServiceConstants.RO_CODE) ? DeploymentTemplateServiceConstants.RO_CODE : null;
                if (missingParam != null) {
                    throw new APIException("GENERIC0003", null, new String[] {missingParam});
                }
                Long remoteOfficeID = getLongValue(patternMap.get("remoteOfficeID"), "remoteOfficeID");
                // The OSDConstants.LOCAL_OFFICE ID skips the remote office existence check and can
                // still be given a code. Every other ID must name an existing office.
                if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                    osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeID);
                }
                String roCode = validateCode(patternMap.get(DeploymentTemplateServiceConstants.RO_CODE).toString(),
                        DeploymentTemplateServiceConstants.RO_CODE_MIN_LENGTH, DeploymentTemplateServiceConstants.RO_CODE_MAX_LENGTH,
                        DeploymentTemplateServiceConstants.RO_CODE);
                // Codes are compared in upper case, so "AB12" and "ab12" in one request collide
                // and give OSDTEMPLATE0005.
                if (!newCodes.add(roCode.toUpperCase())) {
                    throw new APIException("OSDTEMPLATE0005");
                }
                roCodes.put(remoteOfficeID, roCode);
            }
            // All stored office codes are read so that the new codes can also be checked against
            // offices the request does not touch.
            DataObject roPatternDO = SyMUtil.getPersistence().get("RemoteOfficeMachinePattern", (Criteria) null);
            Iterator<Row> existingIte = roPatternDO.getRows("RemoteOfficeMachinePattern");
            while (existingIte.hasNext()) {
                Row existingRow = existingIte.next();
                Long remoteOfficeID = Long.valueOf(existingRow.get("BRANCH_OFFICE_ID").toString());
                // Offices changed by this request are skipped, so two offices can swap codes in
                // one request. An untouched office already holding one of the new codes, in any
                // case, gives OSDTEMPLATE0005. For example, if office 5 holds "NYC1" and the
                // request gives office 7 "nyc1" without changing office 5, the request fails.
                if (!roCodes.containsKey(remoteOfficeID) && existingRow.get("RO_CODE") != null
                        && newCodes.contains(existingRow.get("RO_CODE").toString().toUpperCase())) {
                    throw new APIException("OSDTEMPLATE0005");
                }
            }
            for (Map.Entry<Long, String> roCode : roCodes.entrySet()) {
                // Each office's row is updated when present and added otherwise, keyed by
                // BRANCH_OFFICE_ID.
                Row roPatternRow = roPatternDO.getRow("RemoteOfficeMachinePattern",
                        new Criteria(Column.getColumn("RemoteOfficeMachinePattern", "BRANCH_OFFICE_ID"), roCode.getKey(), QueryConstants.EQUAL));
                if (roPatternRow == null) {
                    roPatternRow = new Row("RemoteOfficeMachinePattern");
                    roPatternRow.set("BRANCH_OFFICE_ID", roCode.getKey());
                    roPatternRow.set("RO_CODE", roCode.getValue());
                    roPatternDO.addRow(roPatternRow);
                } else {
                    roPatternRow.set("RO_CODE", roCode.getValue());
                    roPatternDO.updateRow(roPatternRow);
                }
            }
            // Office codes are saved before the length and segment settings. Those two go through
            // the computer settings service and are written only when the request gives them.
            SyMUtil.getPersistence().update(roPatternDO);
            if (roCodeLength != null) {
                computerSettingsService.updateROCodePatternLength(roCodeLength);
            }
            if (roCodeSegment != null) {
                computerSettingsService.updateROCodePatternSegment(roCodeSegment);
            }
            Map responseMap = new HashMap();
            responseMap.put(DeploymentTemplateServiceConstants.IS_CODE_PATTERNS_UPDATED, Boolean.TRUE);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while updating remote office machine patterns..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Length of the longest device-type code and of the longest remote-office code, which a
     * computer name pattern using them can grow by.
     */
    public Map getMachinePatterns() {
        Map responseMap = new HashMap();
        // The SIZE entry of the map that getMaxCountForCodePatterns returns is the limit. The same
        // helper serves the device and office lists, told apart by the code key passed in.
        responseMap.put(DeploymentTemplateServiceConstants.DEVICE_CODE_LIMIT, computerSettingsService.getMaxCountForCodePatterns(
                computerSettingsService.getDeviceTypeCodeDetails(), DeploymentTemplateServiceConstants.DEVICE_CODE).get("SIZE"));
        responseMap.put(DeploymentTemplateServiceConstants.RO_CODE_LIMIT, computerSettingsService.getMaxCountForCodePatterns(
                computerSettingsService.getROMachinePatternList(), DeploymentTemplateServiceConstants.RO_CODE).get("SIZE"));
        return responseMap;
    }

    /**
     * Throws OSDTEMPLATE0001 unless the ID names an active template.
     */
    public Boolean validateTemplateID(Long templateID) throws APIException {
        if (templateID == null) {
            throw new APIException("GENERIC0003", null, new String[] {DeploymentTemplateServiceConstants.TEMPLATE_ID});
        }
        DataObject templateDO = DeploymentTemplateUtil.getInstance().getActiveDeploymentTemplatesDO(
                new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
        if (templateDO == null || templateDO.isEmpty()) {
            throw new APIException("OSDTEMPLATE0001");
        }
        return Boolean.TRUE;
    }

    /**
     * Every ID must name an active template; a repeated ID counts once. Returns the IDs as Longs.
     */
    private List<Long> validateTemplateIDList(List templateIDList) throws APIException {
        // Null and empty lists both give GENERIC0003 naming templateIDs. Each element goes through
        // getLongValue, so a null or non-numeric ID fails before any read.
        if (templateIDList == null || templateIDList.isEmpty()) {
            throw new APIException("GENERIC0003", null, new String[] {DeploymentTemplateServiceConstants.TEMPLATE_IDS});
        }
        // A LinkedHashSet drops repeats while keeping first-seen order, which makes the size
        // comparison below exact: [5, 5, 7] becomes {5, 7}, so the read must return 2 rows.
        Set<Long> templateIDs = new LinkedHashSet<>();
        for (Object templateID : templateIDList) {
            templateIDs.add(getLongValue(templateID, DeploymentTemplateServiceConstants.TEMPLATE_IDS));
        }
        DataObject templateDO = DeploymentTemplateUtil.getInstance().getActiveDeploymentTemplatesDO(
                new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateIDs.toArray(), QueryConstants.IN));
        // The count check catches any unknown or inactive ID. With {5, 7, 9} and only 5 and 7
        // active, 2 rows come back against 3 IDs and the whole list is rejected.
        if (templateDO == null || templateDO.isEmpty() || templateDO.size("DeploymentTemplate") != templateIDs.size()) {
            throw new APIException("OSDTEMPLATE0001");
        }
        return new ArrayList<>(templateIDs);
    }

    /**
     * Checks a create or modify request and returns its postDeploymentActions map (empty when the
     * request has none).
     */
    private Map validateDeploymentTemplateMap(Map templateMap, Boolean isModify) throws Exception {
        if (templateMap == null || templateMap.isEmpty()) {
            throw APIException.noDataAvailable();
        }
        // The required keys are checked in the order templateID (modify only), templateName,
        // imageID, partitions, and only the first missing one is reported.
        String missingParam = (isModify && !templateMap.containsKey(DeploymentTemplateServiceConstants.TEMPLATE_ID)) ? DeploymentTemplateServiceConstants.TEMPLATE_ID
                : !templateMap.containsKey(DeploymentTemplateServiceConstants.TEMPLATE_NAME) ? DeploymentTemplateServiceConstants.TEMPLATE_NAME
                : !templateMap.containsKey("imageID") ? "imageID"
                : !templateMap.containsKey("partitions") ? "partitions" : null;
        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[] {missingParam});
        }
        Long templateID = null;
        if (isModify) {
            templateID = getLongValue(templateMap.get(DeploymentTemplateServiceConstants.TEMPLATE_ID), DeploymentTemplateServiceConstants.TEMPLATE_ID);
            // On modify the ID must name an active template. It is kept so that the name check
            // below excludes the template's own row.
            validateTemplateID(templateID);
        }
        commonService.trimValues(templateMap, new String[] {DeploymentTemplateServiceConstants.TEMPLATE_NAME});
        String templateName = templateMap.get(DeploymentTemplateServiceConstants.TEMPLATE_NAME).toString();
        // The checks run in order: an empty name gives GENERIC0003, a name longer than
        // TEMPLATE_NAME_MAX_LENGTH gives OSDTEMPLATE0003, and a name that another active template
        // holds gives OSDTEMPLATE0004.
        if (templateName.isEmpty()) {
            throw new APIException("GENERIC0003", null, new String[] {DeploymentTemplateServiceConstants.TEMPLATE_NAME});
        } else if (templateName.length() > TEMPLATE_NAME_MAX_LENGTH) {
            throw new APIException("OSDTEMPLATE0003");
        } else if (!isTemplateNameAvailable(templateName, templateID)) {
            throw new APIException("OSDTEMPLATE0004");
        }
        // Disk options are checked before the image and partitions; bulk modify reuses the same
        // checks.
        validateTemplateOptions(templateMap);

        // imageID must parse as a Long. Whether the image and its partitions exist is checked once
        // all partitionIDs are collected.
        Long imageID = getLongValue(templateMap.get("imageID"), "imageID");
        List partitionsList = (List) templateMap.get("partitions");
        if (partitionsList == null || partitionsList.isEmpty()) {
            throw new APIException("GENERIC0003", null, new String[] {"partitions"});
        }
        // Erasing the disk makes the overwrite flags irrelevant. They are skipped here and again
        // in addPartitionRows, so no partitionNumber is needed in that case.
        boolean isDiskErase = isDiskErase(templateMap);
        List<Long> partitionIDs = new ArrayList<>();
        for (Object partition : partitionsList) {
            Map partitionMap = (Map) partition;
            if (!partitionMap.containsKey("partitionID")) {
                throw new APIException("GENERIC0003", null, new String[] {"partitionID"});
            }
            partitionIDs.add(getLongValue(partitionMap.get("partitionID"), "partitionID"));
            // A partition to overwrite needs a partitionNumber of 0 or more. A key present with a
            // null value falls back to getIntParam's default of -1 and is rejected as IAM0005.
            if (!isDiskErase && getBooleanParam(partitionMap, DeploymentTemplateServiceConstants.IS_PARTITION_OVERWRITE, false)) {
                if (!partitionMap.containsKey("partitionNumber")) {
                    throw new APIException("GENERIC0003", null, new String[] {"partitionNumber"});
                }
                if (getIntParam(partitionMap, "partitionNumber", -1) < 0) {
                    throw new APIException("IAM0005", "partitionNumber", new String[0]);
                }
            }
        }
        // The image ID and all partition IDs are passed to the imaging service together for
        // checking.
        imagingService.validateSuccessfulImageWithPartitions(imageID, partitionIDs);

        // A missing postDeploymentActions becomes an empty map, so the writers use defaults. A key
        // sent with a null value stays null and is rejected in validatePostDeploymentActions.
        Map postDeploymentMap = templateMap.containsKey(DeploymentTemplateServiceConstants.POST_DEPLOYMENT_ACTIONS)
                ? (Map) templateMap.get(DeploymentTemplateServiceConstants.POST_DEPLOYMENT_ACTIONS) : new HashMap();
        validatePostDeploymentActions(postDeploymentMap);
        return postDeploymentMap;
    }

    private void validateTemplateOptions(Map templateMap) throws APIException {
        // Only keys that are present are checked against their allowed values. targetDisk may be
        // missing or null, which gives 0, but not negative or non-numeric.
        validateOption(templateMap, DeploymentTemplateServiceConstants.DISK_ADJUSTMENT_ACTION, DeploymentTemplateServiceConstants.AVAILABLE_DISK_ADJUSTMENT_ACTIONS);
        validateOption(templateMap, DeploymentTemplateServiceConstants.DISK_STYLE_CONVERSION_ACTION, AVAILABLE_DISK_STYLE_ACTIONS);
        if (getIntParam(templateMap, "targetDisk", 0) < 0) {
            throw new APIException("IAM0005", "targetDisk", new String[0]);
        }
    }

    /**
     * The same checks the computer settings service runs on its sections, plus the machine and SID
     * action, the computer name pattern and the applications.
     */
    private void validatePostDeploymentActions(Map postDeploymentMap) throws Exception {
        // A null map here comes from a postDeploymentActions key sent with a null value and is
        // reported as missing.
        if (postDeploymentMap == null) {
            throw new APIException("GENERIC0003", null, new String[] {DeploymentTemplateServiceConstants.POST_DEPLOYMENT_ACTIONS});
        }
        validateOption(postDeploymentMap, DeploymentTemplateServiceConstants.MACHINE_ACTION, DeploymentTemplateServiceConstants.AVAILABLE_MACHINE_ACTIONS);
        validateOption(postDeploymentMap, DeploymentTemplateServiceConstants.SID_ACTION, DeploymentTemplateServiceConstants.AVAILABLE_SID_ACTIONS);

        // The trimmed computer name is written back into the request map, so later readers get the
        // trimmed string.
        String computerName = getComputerName(postDeploymentMap);
        if (!computerName.isEmpty()) {
            postDeploymentMap.put("computerName", computerName);
            computerSettingsService.validateComputerNamePattern(computerName);
            // Only names containing both braces go through the dynamic name check; names with
            // angle-bracket parts rely on validateComputerNamePattern alone.
            if (computerName.contains("{") && computerName.contains("}") && !DynamicMachineNameUtil.validateMachineName(computerName)) {
                throw new APIException("IAM0005", "computerName", new String[0]);
            }
        }

        Map domainDetailsMap = null;
        // domainInfo must name an existing domain and carry a credentialID belonging to that
        // domain. domainID is parsed from the same map after validateExistingDomain has seen it.
        if (postDeploymentMap.containsKey("domainInfo")) {
            domainDetailsMap = (Map) postDeploymentMap.get("domainInfo");
            osdDomainService.validateExistingDomain(domainDetailsMap);
            if (!domainDetailsMap.containsKey("credentialID")) {
                throw new APIException("GENERIC0003", null, new String[] {"credentialID"});
            }
            osdDomainService.validateExistingDomainCredential(getLongValue(domainDetailsMap.get("domainID"), "domainID"),
                    getLongValue(domainDetailsMap.get("credentialID"), "credentialID"));
        }
        // An OU needs domainInfo in the same request, since the OU name is validated against that
        // domain's domainName and isADDomain values.
        if (postDeploymentMap.containsKey("ouInfo")) {
            if (domainDetailsMap == null) {
                throw new APIException("GENERIC0003", null, new String[] {"domainInfo"});
            }
            Map ouMap = (Map) postDeploymentMap.get("ouInfo");
            String missingParam = !ouMap.containsKey("ouName") ? "ouName" : !ouMap.containsKey("distinguishedName") ? "distinguishedName" : null;
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[] {missingParam});
            }
            osdDomainService.validateDomainOUName(domainDetailsMap.get("domainName").toString(), ouMap.get("ouName").toString(),
                    Boolean.parseBoolean(String.valueOf(domainDetailsMap.get("isADDomain"))));
        }
        // Local users are given only by ID and checked as a list through the users service.
        if (postDeploymentMap.containsKey("userAccounts")) {
            Map userAccountsMap = (Map) postDeploymentMap.get("userAccounts");
            if (userAccountsMap.containsKey("localUsers")) {
                Map localUserMap = (Map) userAccountsMap.get("localUsers");
                if (!localUserMap.containsKey("userIDs")) {
                    throw new APIException("GENERIC0003", null, new String[] {"userIDs"});
                }
                deploymentUsersService.validateDeploymentUserIDList((List) localUserMap.get("userIDs"), false);
            }
            // Domain users also need domainInfo. Their names are checked against that domain, and
            // each entry must carry groupName, which getOrAddDomainUserAccount reads.
            if (userAccountsMap.containsKey("domainUsers")) {
                if (domainDetailsMap == null) {
                    throw new APIException("GENERIC0003", null, new String[] {"domainInfo"});
                }
                List domainUsersList = (List) userAccountsMap.get("domainUsers");
                deploymentUsersService.validateDomainUserName(domainUsersList, domainDetailsMap);
                for (Object domainUser : domainUsersList) {
                    if (!((Map) domainUser).containsKey("groupName")) {
                        throw new APIException("GENERIC0003", null, new String[] {"groupName"});
                    }
                }
            }
        }
        // A null or empty applications list passes unchecked. Otherwise every entry needs an ID,
        // an install index and a type before the order across the whole list is checked.
        if (postDeploymentMap.containsKey(ApplicationsServiceConstants.APPLICATIONS)) {
            List applicationsList = (List) postDeploymentMap.get(ApplicationsServiceConstants.APPLICATIONS);
            if (applicationsList != null && !applicationsList.isEmpty()) {
                for (Object application : applicationsList) {
                    Map applicationMap = (Map) application;
                    String missingParam = !applicationMap.containsKey(ApplicationsServiceConstants.APPLICATIONS_ID) ? ApplicationsServiceConstants.APPLICATIONS_ID
                            : !applicationMap.containsKey(ApplicationsServiceConstants.APPLICATIONS_INSTALL_INDEX) ? ApplicationsServiceConstants.APPLICATIONS_INSTALL_INDEX
                            : !applicationMap.containsKey(ApplicationsServiceConstants.APPLICATIONS_TYPE) ? ApplicationsServiceConstants.APPLICATIONS_TYPE : null;
                    if (missingParam != null) {
                        throw new APIException("GENERIC0003", null, new String[] {missingParam});
                    }
                }
                applicationsService.validateApplicationOrderList(new ArrayList<HashMap>(applicationsList));
            }
        }
        // userProfileBackup is checked by the backup service; addPostDeploymentRows later reads
        // its backupID and userProfiles.
        if (postDeploymentMap.containsKey("userProfileBackup")) {
            usmtBackupService.validateUserProfiles((Map) postDeploymentMap.get("userProfileBackup"));
        }
    }

    private Long addDeploymentTemplate(Map templateMap, Map postDeploymentMap, User user) throws Exception {
        long currentTime = System.currentTimeMillis();
        DataObject templateDO = SyMUtil.getPersistence().constructDataObject();
        // The version row is added first, and the template row takes the UNIQUE_TEMPLATE_ID value
        // the new version row holds, so both are saved as one linked pair.
        Row versionRow = new Row("DeploymentTemplateVersion");
        templateDO.addRow(versionRow);
        Row templateRow = new Row("DeploymentTemplate");
        templateRow.set("UNIQUE_TEMPLATE_ID", versionRow.get("UNIQUE_TEMPLATE_ID"));
        // New templates start with STATUS 1, the value that getActiveTemplates filters on.
        templateRow.set("STATUS", 1);
        // The user id: the template views turn it back into the user's name.
        templateRow.set("CREATED_BY", user != null ? user.getUserID() : ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
        templateRow.set("CREATED_TIME", currentTime);
        // With isBulk false, every template column is set, and each option left out takes the
        // first allowed value.
        setTemplateColumns(templateRow, templateMap, postDeploymentMap, false, currentTime);
        templateDO.addRow(templateRow);
        // The actions row, partition rows, mapping rows and pattern row all take their parent IDs
        // from rows already added to this DataObject. The single add below then writes the whole
        // template together.
        Row actionsRow = newPostDeploymentActionsRow(templateRow.get("TEMPLATE_ID"), postDeploymentMap);
        templateDO.addRow(actionsRow);
        addPartitionRows(templateDO, templateRow.get("TEMPLATE_ID"), (List) templateMap.get("partitions"), isDiskErase(templateMap));
        addPostDeploymentRows(templateDO, actionsRow.get("ACTIONS_ID"), postDeploymentMap);
        addDynamicMachinePattern(templateDO, templateRow.get("TEMPLATE_ID"), getComputerName(postDeploymentMap));
        SyMUtil.getPersistence().add(templateDO);
        // Returns the TEMPLATE_ID held by the template row once the add has run.
        return Long.valueOf(templateRow.get("TEMPLATE_ID").toString());
    }

    /**
     * Rewrites the template in place: its columns, its partitions and its post-deployment rows.
     */
    private Long modifyDeploymentTemplate(Long templateID, Map templateMap, Map postDeploymentMap) throws Exception {
        long currentTime = System.currentTimeMillis();
        DataObject templateDO = DeploymentTemplateUtil.getInstance().getDeploymentTemplatesDO(
                new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
        // The template row is updated and saved on its own before partitions and actions are
        // replaced. CREATED_BY and CREATED_TIME are not touched, so they stay as stored.
        Row templateRow = templateDO.getFirstRow("DeploymentTemplate");
        setTemplateColumns(templateRow, templateMap, postDeploymentMap, false, currentTime);
        templateDO.updateRow(templateRow);
        SyMUtil.getPersistence().update(templateDO);

        DataObject partitionsDO = SyMUtil.getPersistence().get("DeploymentPartitions",
                new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
        List deploymentPartitionIDs = DBUtil.getColumnValuesAsList(partitionsDO.getRows("DeploymentPartitions"), "DEPLOYMENT_PARTITION_ID");
        // Old partitions are removed children first: PartitionSettings rows by their
        // DEPLOYMENT_PARTITION_ID, then the DeploymentPartitions rows. Both deletes are skipped
        // when the template had no partitions.
        if (!deploymentPartitionIDs.isEmpty()) {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("PartitionSettings", "DEPLOYMENT_PARTITION_ID"), deploymentPartitionIDs.toArray(), QueryConstants.IN));
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
        }
        // The new partitions go into a fresh DataObject, so they are added as new rows with their
        // own DEPLOYMENT_PARTITION_IDs.
        DataObject partitionRowsDO = SyMUtil.getPersistence().constructDataObject();
        addPartitionRows(partitionRowsDO, templateID, (List) templateMap.get("partitions"), isDiskErase(templateMap));
        SyMUtil.getPersistence().add(partitionRowsDO);

        replacePostDeploymentActions(templateID, postDeploymentMap);
        return templateID;
    }

    /**
     * Sets the PostDeploymentActions row of the template from the map (adding it when missing) and
     * replaces the rows under it and the computer name pattern.
     */
    private void replacePostDeploymentActions(Long templateID, Map postDeploymentMap) throws Exception {
        DataObject actionsDO = SyMUtil.getPersistence().get("PostDeploymentActions",
                new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
        Row actionsRow;
        // A missing actions row is added with the same defaults a new template gets. An existing
        // row keeps its ACTIONS_ID and its SATA and firmware modes, and only the columns that
        // setPostDeploymentColumns sets change.
        if (actionsDO.isEmpty()) {
            actionsRow = newPostDeploymentActionsRow(templateID, postDeploymentMap);
            actionsDO.addRow(actionsRow);
            SyMUtil.getPersistence().add(actionsDO);
        } else {
            actionsRow = actionsDO.getFirstRow("PostDeploymentActions");
            setPostDeploymentColumns(actionsRow, postDeploymentMap);
            actionsDO.updateRow(actionsRow);
            SyMUtil.getPersistence().update(actionsDO);
        }
        // This ACTIONS_ID keys every mapping row that is deleted and re-added below.
        Long actionsID = Long.valueOf(actionsRow.get("ACTIONS_ID").toString());

        // Passwords hang off profile mappings and install orders off package mappings, so both are
        // deleted by mapping ID before the mapping rows themselves go.
        List profileMappingIDs = DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get("UserProfileToTemplateRel",
                new Criteria(Column.getColumn("UserProfileToTemplateRel", "ACTIONS_ID"), actionsID, QueryConstants.EQUAL)).getRows("UserProfileToTemplateRel"), "USER_PROFILE_MAPPING_ID");
        if (!profileMappingIDs.isEmpty()) {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("TemplateUsmtUserPassword", "USER_PROFILE_MAPPING_ID"), profileMappingIDs.toArray(), QueryConstants.IN));
        }
        List packageMappingIDs = DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get("PackageToTemplateMapping",
                new Criteria(Column.getColumn("PackageToTemplateMapping", "ACTIONS_ID"), actionsID, QueryConstants.EQUAL)).getRows("PackageToTemplateMapping"), "PACKAGE_MAPPING_ID");
        if (!packageMappingIDs.isEmpty()) {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("PackageInstallOrder", "PACKAGE_MAPPING_ID"), packageMappingIDs.toArray(), QueryConstants.IN));
        }
        // Each table is cleared by ACTIONS_ID, TargetComputerDetails included, so a computer name,
        // domain or user dropped from the request disappears from the template.
        for (String mappingTable : POST_DEPLOYMENT_MAPPING_TABLES) {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn(mappingTable, "ACTIONS_ID"), actionsID, QueryConstants.EQUAL));
        }
        DataObject mappingRowsDO = SyMUtil.getPersistence().constructDataObject();
        addPostDeploymentRows(mappingRowsDO, actionsID, postDeploymentMap);

        // The pattern row carries the counter of names handed out, so it is kept while the pattern
        // stays the same.
        String computerName = getComputerName(postDeploymentMap);
        DataObject patternDO = DynamicMachineNameUtil.getInstance().getDynamicMachinePattern(templateID);
        // The pattern is replaced when none is stored or the name differs in any way, case
        // included. Changing to an empty name deletes the row and adds none, while an unchanged
        // pattern keeps its counter.
        if (patternDO == null || !computerName.equals(String.valueOf(patternDO.getFirstValue("DynamicMachinePattern", "MACHINE_PATTERN_NAME")))) {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("DynamicMachinePattern", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            addDynamicMachinePattern(mappingRowsDO, templateID, computerName);
        }
        // The add is skipped when the request leaves nothing to map.
        if (!mappingRowsDO.isEmpty()) {
            SyMUtil.getPersistence().add(mappingRowsDO);
        }
    }

    /**
     * Sets the DeploymentTemplate columns from the request. For a bulk change only the options the
     * request names are set and the name and image are left alone.
     */
    private void setTemplateColumns(Row templateRow, Map templateMap, Map postDeploymentMap, boolean isBulk, long currentTime) throws APIException {
        if (!isBulk) {
            templateRow.set("TEMPLATE_NAME", templateMap.get(DeploymentTemplateServiceConstants.TEMPLATE_NAME).toString());
            templateRow.set("IMAGE_ID", getLongValue(templateMap.get("imageID"), "imageID"));
        }
        if (!isBulk || templateMap.containsKey("targetDisk")) {
            // targetDisk defaults to 0 when a create or modify request leaves it out.
            templateRow.set("TARGET_DISK", getIntParam(templateMap, "targetDisk", 0));
        }
        if (!isBulk || templateMap.containsKey(DeploymentTemplateServiceConstants.DISK_ADJUSTMENT_ACTION)) {
            // The action is stored as a boolean that is true only for ENABLE_DISK_ADJUSTMENT; when
            // the key is left out, the first allowed action decides.
            templateRow.set("TARGET_DISK_ADJUSTMENT", getIntParam(templateMap, DeploymentTemplateServiceConstants.DISK_ADJUSTMENT_ACTION,
                    DeploymentTemplateServiceConstants.AVAILABLE_DISK_ADJUSTMENT_ACTIONS[0]) == DeploymentTemplateServiceConstants.ENABLE_DISK_ADJUSTMENT);
        }
        if (!isBulk || templateMap.containsKey(DeploymentTemplateServiceConstants.IS_DISK_ERASE)) {
            // DEPLOYMENT_TYPE is DISK_DEPLOYMENT or PARTITION_DEPLOYMENT, the two values that
            // getTemplateDetails maps back to isDiskErase.
            templateRow.set("DEPLOYMENT_TYPE", isDiskErase(templateMap) ? DeploymentTemplateServiceConstants.DISK_DEPLOYMENT : DeploymentTemplateServiceConstants.PARTITION_DEPLOYMENT);
        }
        if (!isBulk || templateMap.containsKey(DeploymentTemplateServiceConstants.DISK_STYLE_CONVERSION_ACTION)) {
            templateRow.set("DISK_STYLE_ACTION", getIntParam(templateMap, DeploymentTemplateServiceConstants.DISK_STYLE_CONVERSION_ACTION, AVAILABLE_DISK_STYLE_ACTIONS[0]));
        }
        if (!isBulk || postDeploymentMap.containsKey("deleteExistingUsers")) {
            // deleteExistingUsers is read from the post-deployment map although it is a
            // DeploymentTemplate column. On create and modify a missing flag stores false.
            templateRow.set("DELETE_EXISITING_USERS", getBooleanParam(postDeploymentMap, "deleteExistingUsers", false));
        }
        // LAST_UPDATED_TIME is set on every call, also in bulk when no other column changes.
        templateRow.set("LAST_UPDATED_TIME", currentTime);
    }

    private Row newPostDeploymentActionsRow(Object templateID, Map postDeploymentMap) throws APIException {
        Row actionsRow = new Row("PostDeploymentActions");
        actionsRow.set("TEMPLATE_ID", templateID);
        // A new actions row starts with SATA_REGISTRY_MODE_ENABLE_ALL and
        // FIRMWARE_UPDATION_MODE_DISABLED, which requests cannot set. The request-driven columns
        // follow.
        actionsRow.set("SATA_REGISTRY_MODE", OSDConstants.SATA_REGISTRY_MODE_ENABLE_ALL);
        actionsRow.set("FIRMWARE_UPDATION_MODE", OSDConstants.FIRMWARE_UPDATION_MODE_DISABLED);
        setPostDeploymentColumns(actionsRow, postDeploymentMap);
        return actionsRow;
    }

    /**
     * COMPUTER_SETTING_OVERRIDE is TEMPLATE_OVERWRITE (computer settings win over the template)
     * unless retainTemplateSettings is true.
     */
    private void setPostDeploymentColumns(Row actionsRow, Map postDeploymentMap) throws APIException {
        // Actions that are left out take the first allowed value, the same one that
        // getAvailableMachineActions and getAvailableSIDActions list first.
        actionsRow.set("MACHINE_ACTION", getIntParam(postDeploymentMap, DeploymentTemplateServiceConstants.MACHINE_ACTION,
                DeploymentTemplateServiceConstants.AVAILABLE_MACHINE_ACTIONS[0]));
        actionsRow.set("SID_ACTION", getIntParam(postDeploymentMap, DeploymentTemplateServiceConstants.SID_ACTION,
                DeploymentTemplateServiceConstants.AVAILABLE_SID_ACTIONS[0]));
        // Retaining stores 0, and getPostDeploymentActions reads any value other than
        // TEMPLATE_OVERWRITE back as retain.
        actionsRow.set("COMPUTER_SETTING_OVERRIDE", getBooleanParam(postDeploymentMap, DeploymentTemplateServiceConstants.RETAIN_TEMPLATE_SETTINGS, false)
                ? 0 : DeploymentTemplateServiceConstants.TEMPLATE_OVERWRITE);
        // One of two constants is stored; a missing or false flag stores
        // ASSIGN_COMPUTER_NAME_FROM_SETTINGS.
        actionsRow.set("MANUAL_COMPUTER_NAME", getBooleanParam(postDeploymentMap, DeploymentTemplateServiceConstants.ASSIGN_COMPUTER_NAME_MANUALLY, false)
                ? DeploymentTemplateServiceConstants.ASSIGN_COMPUTER_NAME_DURING_DEPLOYMENT : DeploymentTemplateServiceConstants.ASSIGN_COMPUTER_NAME_FROM_SETTINGS);
    }

    /**
     * One DeploymentPartitions row per partition; an overwritten partition (only when the disk is
     * not erased) also gets its PartitionSettings row with the target partition number.
     */
    private void addPartitionRows(DataObject rowsDO, Object templateID, List partitionsList, boolean isDiskErase) throws Exception {
        for (Object partition : partitionsList) {
            Map partitionMap = (Map) partition;
            Row deploymentPartitionRow = new Row("DeploymentPartitions");
            deploymentPartitionRow.set("TEMPLATE_ID", templateID);
            deploymentPartitionRow.set("PARTITION_ID", getLongValue(partitionMap.get("partitionID"), "partitionID"));
            rowsDO.addRow(deploymentPartitionRow);
            if (!isDiskErase && getBooleanParam(partitionMap, DeploymentTemplateServiceConstants.IS_PARTITION_OVERWRITE, false)) {
                Row partitionSettingsRow = new Row("PartitionSettings");
                // The settings row references the DEPLOYMENT_PARTITION_ID of the partition row
                // just added, so the pair stays linked within one DataObject write.
                partitionSettingsRow.set("DEPLOYMENT_PARTITION_ID", deploymentPartitionRow.get("DEPLOYMENT_PARTITION_ID"));
                partitionSettingsRow.set("PARTITION_TYPE", DeploymentTemplateServiceConstants.OVERWRITE_PARTITION);
                // A partition to overwrite without partitionNumber would store -1;
                // validateDeploymentTemplateMap rejects that case before any row is built.
                partitionSettingsRow.set("TARGET_PARTITION_NUMBER", getIntParam(partitionMap, "partitionNumber", -1));
                rowsDO.addRow(partitionSettingsRow);
            }
        }
    }

    /**
     * The rows under PostDeploymentActions, in the form the deployment reads them
     * (OSDDeploymentUtil.getPostDeploymentDO): computer name and domain (TargetComputerDetails, "--"
     * and -1 when unset), OU, local and domain users, applications with their install order, and
     * the user-profile backup with the chosen profiles and their own restore passwords.
     */
    private void addPostDeploymentRows(DataObject rowsDO, Object actionsID, Map postDeploymentMap) throws Exception {
        String computerName = getComputerName(postDeploymentMap);
        Map domainDetailsMap = (Map) postDeploymentMap.get("domainInfo");
        // A single TargetComputerDetails row holds both name and domain and is written when either
        // one is given; a template with neither gets no row.
        if (!computerName.isEmpty() || domainDetailsMap != null) {
            Row targetRow = new Row("TargetComputerDetails");
            targetRow.set("ACTIONS_ID", actionsID);
            targetRow.set("SET_COMPUTER_NAME", computerName.isEmpty() ? "--" : computerName);
            targetRow.set("SET_DOMAIN_ID", domainDetailsMap != null ? getLongValue(domainDetailsMap.get("domainID"), "domainID") : Long.valueOf(-1L));
            if (domainDetailsMap != null) {
                // The credential is stored only together with a domain, so a name-only row has no
                // SET_CREDENTIAL_ID.
                targetRow.set("SET_CREDENTIAL_ID", getLongValue(domainDetailsMap.get("credentialID"), "credentialID"));
            }
            rowsDO.addRow(targetRow);
        }
        if (postDeploymentMap.containsKey("ouInfo")) {
            Map ouMap = (Map) postDeploymentMap.get("ouInfo");
            Row ouMappingRow = new Row("DomainOUToTemplateMapping");
            ouMappingRow.set("ACTIONS_ID", actionsID);
            // The OU is found by distinguished name or created, so templates that name the same
            // distinguished name share one DomainOU row.
            ouMappingRow.set("DOMAIN_OU_ID", getOrAddDomainOU(ouMap.get("ouName").toString(), ouMap.get("distinguishedName").toString()));
            rowsDO.addRow(ouMappingRow);
        }
        if (postDeploymentMap.containsKey("userAccounts")) {
            Map userAccountsMap = (Map) postDeploymentMap.get("userAccounts");
            if (userAccountsMap.containsKey("localUsers")) {
                // One mapping row per local user ID, in list order; an ID repeated in the list
                // gives repeated rows.
                for (Object userID : (List) ((Map) userAccountsMap.get("localUsers")).get("userIDs")) {
                    Row userMappingRow = new Row("UsersToTemplateMapping");
                    userMappingRow.set("ACTIONS_ID", actionsID);
                    userMappingRow.set("DEPLOYMENT_USER_ID", getLongValue(userID, "userIDs"));
                    rowsDO.addRow(userMappingRow);
                }
            }
            if (userAccountsMap.containsKey("domainUsers")) {
                for (Object domainUser : (List) userAccountsMap.get("domainUsers")) {
                    Row domainUserMappingRow = new Row("DomainUsersToTemplateMapping");
                    domainUserMappingRow.set("ACTIONS_ID", actionsID);
                    // Domain users are resolved against the domain of the same request; validation
                    // has already required domainInfo whenever domainUsers is present.
                    domainUserMappingRow.set("DOMAIN_USER_ACCOUNT_ID", getOrAddDomainUserAccount((Map) domainUser, domainDetailsMap));
                    rowsDO.addRow(domainUserMappingRow);
                }
            }
        }
        if (postDeploymentMap.containsKey(ApplicationsServiceConstants.APPLICATIONS)) {
            for (Object application : (List) postDeploymentMap.get(ApplicationsServiceConstants.APPLICATIONS)) {
                Map applicationMap = (Map) application;
                Row packageMappingRow = new Row("PackageToTemplateMapping");
                packageMappingRow.set("ACTIONS_ID", actionsID);
                packageMappingRow.set("PACKAGE_ID", getLongValue(applicationMap.get(ApplicationsServiceConstants.APPLICATIONS_ID), ApplicationsServiceConstants.APPLICATIONS_ID));
                rowsDO.addRow(packageMappingRow);
                // Each package mapping gets its own install order row. A null installIndex stores
                // 0.
                Row installOrderRow = new Row("PackageInstallOrder");
                installOrderRow.set("PACKAGE_MAPPING_ID", packageMappingRow.get("PACKAGE_MAPPING_ID"));
                installOrderRow.set("PACKAGE_INSTALL_ORDER", getIntParam(applicationMap, ApplicationsServiceConstants.APPLICATIONS_INSTALL_INDEX, 0));
                rowsDO.addRow(installOrderRow);
            }
        }
        if (postDeploymentMap.containsKey("userProfileBackup")) {
            Map userProfileBackupMap = (Map) postDeploymentMap.get("userProfileBackup");
            Long backupID = getLongValue(userProfileBackupMap.get("backupID"), "backupID");
            Row backupMappingRow = new Row("USMTBackupToTemplateRel");
            backupMappingRow.set("ACTIONS_ID", actionsID);
            backupMappingRow.set("USMT_BACKUP_ID", backupID);
            rowsDO.addRow(backupMappingRow);
            // The backup's profile relations are read once, and each chosen profile is then
            // matched in memory to its USMT_BACKUP_USER_ID. validateUserProfiles has already run
            // on this map.
            DataObject backupProfilesDO = OSDUsmtBackupUtil.getInstance().getBackupUserProfileRelDO(backupID);
            for (Object userProfile : (List) userProfileBackupMap.get("userProfiles")) {
                Row backupProfileRow = backupProfilesDO.getRow("BackupUserProfileRel", new Criteria(Column.getColumn("BackupUserProfileRel", "USER_PROFILE_ID"),
                        usmtBackupService.getUserProfileID(userProfile), QueryConstants.EQUAL));
                Row profileMappingRow = new Row("UserProfileToTemplateRel");
                profileMappingRow.set("ACTIONS_ID", actionsID);
                profileMappingRow.set("USMT_BACKUP_USER_ID", backupProfileRow.get("USMT_BACKUP_USER_ID"));
                rowsDO.addRow(profileMappingRow);
                // A profile entry may be a plain value or a map, and only a map can carry a
                // password. A null or empty password adds no password row.
                Object password = userProfile instanceof Map ? ((Map) userProfile).get("password") : null;
                if (password != null && !password.toString().isEmpty()) {
                    Row passwordRow = new Row("TemplateUsmtUserPassword");
                    passwordRow.set("USER_PROFILE_MAPPING_ID", profileMappingRow.get("USER_PROFILE_MAPPING_ID"));
                    // The password is passed through SyMUtil.decodeAsUTF16LE before storage, the
                    // counterpart of the encodeAsUTF16LE that getUserAccounts applies on the way
                    // out.
                    passwordRow.set("USMT_USER_PASSWORD", SyMUtil.decodeAsUTF16LE(password.toString()));
                    rowsDO.addRow(passwordRow);
                }
            }
        }
    }

    /**
     * A computer name with a {counter} or a <SERIALNO>/<DEVICETYPE>/<ROCODE> part gets the
     * DynamicMachinePattern row DynamicMachineNameUtil builds the names from; its counter starts
     * empty.
     */
    private void addDynamicMachinePattern(DataObject rowsDO, Object templateID, String computerName) throws Exception {
        // A pattern needs both braces or both angle brackets. "PC-{001}" and "LAB-<SERIALNO>"
        // qualify; "PC-001" or an empty name adds no row.
        boolean isPattern = (computerName.contains("{") && computerName.contains("}")) || (computerName.contains("<") && computerName.contains(">"));
        if (isPattern) {
            Row patternRow = new Row("DynamicMachinePattern");
            patternRow.set("TEMPLATE_ID", templateID);
            patternRow.set("MACHINE_PATTERN_NAME", computerName);
            patternRow.set("LAST_MACHINE_NAME", "");
            patternRow.set("IS_RESET_ALLOWED", Boolean.FALSE);
            rowsDO.addRow(patternRow);
        }
    }

    /**
     * The stored account of the domain user (same name, group and domain), added when missing.
     */
    private Long getOrAddDomainUserAccount(Map domainUserMap, Map domainDetailsMap) throws Exception {
        // Names are trimmed, and adDomainName falls back to domainName when the request has none.
        // The lookup uses all four values, so the same user in another group gets its own account
        // row.
        String userName = domainUserMap.get("userName").toString().trim();
        String groupName = domainUserMap.get("groupName").toString().trim();
        String domainName = domainDetailsMap.get("domainName").toString();
        String adDomainName = domainDetailsMap.get("adDomainName") != null ? domainDetailsMap.get("adDomainName").toString() : domainName;
        DataObject domainUserDO = DeploymentUsersUtil.getInstance().getDomainUsersDO(userName, groupName, domainName, adDomainName);
        if (domainUserDO != null && !domainUserDO.isEmpty()) {
            return Long.valueOf(domainUserDO.getFirstValue("DomainUserAccounts", "DOMAIN_USER_ACCOUNT_ID").toString());
        }
        Row domainUserRow = new Row("DomainUserAccounts");
        domainUserRow.set("USER_ACCOUNT_NAME", userName);
        domainUserRow.set("USER_ACCOUNT_GROUP_NAME", groupName);
        // The GUID is stored as sent and may be null.
        domainUserRow.set("USER_ACCOUNT_GUID", domainUserMap.get("guid"));
        domainUserRow.set("DOMAIN_NAME", domainName);
        domainUserRow.set("DOMAIN_DNS_NAME", adDomainName);
        DataObject domainUserAddDO = SyMUtil.getPersistence().constructDataObject();
        domainUserAddDO.addRow(domainUserRow);
        // The new account is added on its own, before the template rows are written, and the ID
        // held by its row is returned for the mapping row.
        SyMUtil.getPersistence().add(domainUserAddDO);
        return Long.valueOf(domainUserRow.get("DOMAIN_USER_ACCOUNT_ID").toString());
    }

    /**
     * The stored OU with this distinguished name, added when missing.
     */
    private Long getOrAddDomainOU(String ouName, String distinguishedName) throws Exception {
        // The lookup passes the same false case flag as the template name check. A found OU keeps
        // its stored label even when ouName differs.
        DataObject ouDO = OSDDeploymentUtil.getInstance().getDomainOUDO(
                new Criteria(Column.getColumn("DomainOU", "OU_DISTINGUISHED_NAME"), distinguishedName, QueryConstants.EQUAL, false));
        if (ouDO != null && !ouDO.isEmpty()) {
            return Long.valueOf(ouDO.getFirstValue("DomainOU", "DOMAIN_OU_ID").toString());
        }
        Row ouRow = new Row("DomainOU");
        ouRow.set("OU_LABEL_NAME", ouName);
        ouRow.set("OU_DISTINGUISHED_NAME", distinguishedName);
        DataObject ouAddDO = SyMUtil.getPersistence().constructDataObject();
        ouAddDO.addRow(ouRow);
        SyMUtil.getPersistence().add(ouAddDO);
        return Long.valueOf(ouRow.get("DOMAIN_OU_ID").toString());
    }

    private Map getDomainInfo(DataObject templateDO, Row targetRow) throws Exception {
        Map domainMap = new HashMap();
        Object domainID = targetRow.get("SET_DOMAIN_ID");
        domainMap.put("domainID", domainID);
        // domainName, isADDomain and the credential fields are filled only when the matching rows
        // are in the template DataObject. The map always has the domainID and credentialID keys,
        // and credentialID may be null.
        Row resourceRow = templateDO.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), domainID, QueryConstants.EQUAL));
        if (resourceRow != null) {
            domainMap.put("domainName", resourceRow.get("NAME"));
        }
        Row domainRow = templateDO.getRow("ManagedDomain", new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainID, QueryConstants.EQUAL));
        if (domainRow != null) {
            domainMap.put("isADDomain", domainRow.get("IS_AD_DOMAIN"));
        }
        Object credentialID = targetRow.get("SET_CREDENTIAL_ID");
        domainMap.put("credentialID", credentialID);
        Row credentialRow = credentialID != null ? templateDO.getRow("Credential",
                new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL)) : null;
        if (credentialRow != null) {
            domainMap.put("credentialName", credentialRow.get("CREDENTIAL_NAME"));
            domainMap.put("credentialUserName", credentialRow.get("CRD_USERNAME"));
        }
        return domainMap;
    }

    /**
     * The template's users in the form the computer settings details give them; a local user's
     * password is returned (UTF-16LE encoded) only to users with one of the write roles.
     */
    private Map getUserAccounts(DataObject templateDO, Long loginID) throws Exception {
        Map userAccountsMap = new HashMap();
        if (templateDO.containsTable("DomainUserAccounts")) {
            List domainUsersList = new ArrayList();
            Iterator<Row> domainUserIte = templateDO.getRows("DomainUserAccounts");
            while (domainUserIte.hasNext()) {
                Row domainUserRow = domainUserIte.next();
                Map domainUserMap = new HashMap();
                domainUserMap.put("userID", domainUserRow.get("DOMAIN_USER_ACCOUNT_ID"));
                domainUserMap.put("userName", domainUserRow.get("USER_ACCOUNT_NAME"));
                domainUserMap.put("groupName", domainUserRow.get("USER_ACCOUNT_GROUP_NAME"));
                domainUserMap.put("userTypeValue", I18N.getMsg("osd.usmtLib.USER_TYPE_DOMAIN_USER"));
                // Domain users are marked userType 1 with a localized type label, and local users
                // below are marked 0.
                domainUserMap.put("userType", 1);
                domainUserMap.put("guid", domainUserRow.get("USER_ACCOUNT_GUID"));
                domainUsersList.add(domainUserMap);
            }
            userAccountsMap.put("domainUsers", domainUsersList);
        }
        if (templateDO.containsTable("DeploymentUsers")) {
            // The role check runs once for the whole list, and a null loginID shows no passwords.
            // Holding either OSD_Deployment_Write or OSD_Imaging_Write is enough.
            boolean isPasswordShown = loginID != null && (DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write")
                    || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write"));
            List localUsersList = new ArrayList();
            Iterator<Row> localUserIte = templateDO.getRows("DeploymentUsers");
            while (localUserIte.hasNext()) {
                Row localUserRow = localUserIte.next();
                Map localUserMap = new HashMap();
                localUserMap.put("userID", localUserRow.get("DEPLOYMENT_USER_ID"));
                localUserMap.put("userName", localUserRow.get("USER_NAME"));
                localUserMap.put("groupName", localUserRow.get("GROUP_NAME"));
                localUserMap.put("userTypeValue", I18N.getMsg("osd.deployment.template.LOCAL_USER"));
                localUserMap.put("userType", 0);
                if (isPasswordShown) {
                    localUserMap.put("password", SyMUtil.encodeAsUTF16LE(localUserRow.get("PASSWORD").toString()));
                }
                localUsersList.add(localUserMap);
            }
            userAccountsMap.put("localUsers", localUsersList);
        }
        return userAccountsMap;
    }

    /**
     * The template's applications in install order.
     */
    private List getApplications(DataObject templateDO) throws Exception {
        List<Map> applicationsList = new ArrayList<>();
        // A package missing from OSDPackage still appears with its ID and order but without name
        // and type. A missing order row counts as 0.
        Iterator<Row> mappingIte = templateDO.getRows("PackageToTemplateMapping");
        while (mappingIte.hasNext()) {
            Row mappingRow = mappingIte.next();
            Row packageRow = templateDO.getRow("OSDPackage", new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), mappingRow.get("PACKAGE_ID"), QueryConstants.EQUAL));
            Row installOrderRow = templateDO.getRow("PackageInstallOrder",
                    new Criteria(Column.getColumn("PackageInstallOrder", "PACKAGE_MAPPING_ID"), mappingRow.get("PACKAGE_MAPPING_ID"), QueryConstants.EQUAL));
            Map applicationMap = new HashMap();
            applicationMap.put(ApplicationsServiceConstants.APPLICATIONS_ID, mappingRow.get("PACKAGE_ID"));
            if (packageRow != null) {
                applicationMap.put(ApplicationsServiceConstants.APPLICATIONS_NAME, packageRow.get("PACKAGE_NAME"));
                applicationMap.put(ApplicationsServiceConstants.APPLICATIONS_TYPE, packageRow.get("PACKAGE_TYPE"));
            }
            applicationMap.put(ApplicationsServiceConstants.APPLICATIONS_INSTALL_INDEX,
                    installOrderRow != null ? Integer.parseInt(installOrderRow.get("PACKAGE_INSTALL_ORDER").toString()) : 0);
            applicationsList.add(applicationMap);
        }
        // List.sort is stable, so applications with equal install indexes keep their mapping
        // order.
        applicationsList.sort(Comparator.comparingInt(applicationMap -> (Integer) applicationMap.get(ApplicationsServiceConstants.APPLICATIONS_INSTALL_INDEX)));
        return applicationsList;
    }

    private void invokeTemplateMETracking(Boolean isModify, Map templateMap, Map postDeploymentMap) {
        try {
            // Reports the SID action, whether partitions rather than the whole disk are deployed,
            // whether a profile backup is used (1 or 0) and the disk style action. Each value
            // falls back to the same default the writers use.
            OSDMETrackUtil.getInstance().invokeTemplateCreationMETrackListener(isModify,
                    getIntParam(postDeploymentMap, DeploymentTemplateServiceConstants.SID_ACTION, DeploymentTemplateServiceConstants.AVAILABLE_SID_ACTIONS[0]),
                    !isDiskErase(templateMap), postDeploymentMap.containsKey("userProfileBackup") ? 1 : 0,
                    getIntParam(templateMap, DeploymentTemplateServiceConstants.DISK_STYLE_CONVERSION_ACTION, AVAILABLE_DISK_STYLE_ACTIONS[0]));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while tracking template creation...", e);
        }
    }

    /**
     * isDiskErase picks the deployment type; without it the first of DEPLOYMENT_PREFERENCES applies.
     */
    private boolean isDiskErase(Map templateMap) {
        return getBooleanParam(templateMap, DeploymentTemplateServiceConstants.IS_DISK_ERASE,
                DeploymentTemplateServiceConstants.DEPLOYMENT_PREFERENCES[0] == DeploymentTemplateServiceConstants.DISK_DEPLOYMENT);
    }

    /**
     * A missing or null computerName gives "", which every caller treats as no name set. Other
     * values go through toString and are trimmed.
     */
    private String getComputerName(Map postDeploymentMap) {
        Object computerName = postDeploymentMap.get("computerName");
        return computerName != null ? computerName.toString().trim() : "";
    }

    /**
     * A code of letters and digits within the length bounds, trimmed.
     */
    private String validateCode(String code, int minLength, int maxLength, String paramName) throws APIException {
        // The code is trimmed before it is measured. With bounds 1 to 5, " AB1 " passes as "AB1",
        // while "AB-1" fails the letters-and-digits test and gives IAM0005 naming paramName.
        code = code.trim();
        if (code.length() < minLength || code.length() > maxLength || !code.matches("[a-zA-Z0-9]+")) {
            throw new APIException("IAM0005", paramName, new String[0]);
        }
        return code;
    }

    private void validateOption(Map map, String key, int[] options) throws APIException {
        // An absent key is not checked, and the writer's default applies later. A key present with
        // a null value gives options[0] and passes. For options {0, 1}, a value of 2 gives IAM0005
        // naming the key.
        if (map.containsKey(key)) {
            int value = getIntParam(map, key, options[0]);
            if (IntStream.of(options).noneMatch(option -> option == value)) {
                throw new APIException("IAM0005", key, new String[0]);
            }
        }
    }

    private int getIntParam(Map map, String key, int defaultValue) throws APIException {
        // A missing map, key or value gives the default. Any other value is trimmed and parsed, so
        // " 3 " gives 3, while "3.0" or "abc" gives IAM0005 naming the key.
        if (map == null || map.get(key) == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(map.get(key).toString().trim());
        } catch (NumberFormatException e) {
            throw new APIException("IAM0005", key, new String[0]);
        }
    }

    private boolean getBooleanParam(Map map, String key, boolean defaultValue) {
        // Only a trimmed "true" in any case gives true. Any other non-null value, such as "yes" or
        // 1, gives false rather than an error.
        if (map == null || map.get(key) == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(map.get(key).toString().trim());
    }

    private Long getLongValue(Object value, String paramName) throws APIException {
        // A null value is GENERIC0003 and an unparsable one IAM0005, both naming paramName. The
        // value is parsed through its text, so 42, "42" and " 42 " all give 42L, while 42.0 fails.
        if (value == null) {
            throw new APIException("GENERIC0003", null, new String[] {paramName});
        }
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new APIException("IAM0005", paramName, new String[0]);
        }
    }
}
