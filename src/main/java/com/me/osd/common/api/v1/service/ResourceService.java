/*
 * Backs the OSD resource endpoints: listing, describing, adding, importing, updating and removing
 * computers, managing the image creator component, reading disk and shrink data, and starting
 * image creation and user-profile backups. Most public methods load the resource by ID through
 * ResourceUtil and report an absent row as OSDRESOURCE0001. They return an APIException as an
 * error response inside WebApplicationException, and log other failures before throwing a bare
 * one. Agent work is asynchronous: a start method sends a request, often returning initiatedTime,
 * and a status method is then polled. That method reads per-resource cache entries named
 * '<resourceID>_<NAME>' at level 2, usually removing them once read. The only instance state is a
 * logger and four helper services.
 */
package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.csvreader.CsvReader;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.utils.SanitizerUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.OSDDomainUtil;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.common.core.ResourceUtil;
import com.me.osd.customizedeployment.api.v1.service.ComputerSettingsService;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.imaging.api.v1.service.ImagingServiceConstants;
import com.me.osd.imaging.api.v1.service.USMTBackupServiceConstants;
import com.me.osd.imaging.core.ImagingUtil;
import com.me.osd.imaging.core.USMTBackupUtil;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.agent.AgentInstallServiceProvider;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.ws.rs.WebApplicationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method loads what it needs from the database or the cache at call time and keeps no
 * results in fields between calls. The fields are the shared logger and the helper services that
 * the validators and the request builders call into.
 */
public class ResourceService {

    Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Helper services used across the class: domainService checks credentials and domains and
     * supplies the credential details sent with a share repository. remoteOfficeService checks
     * remote office IDs. computerSettingsService checks IP, MAC and computer-name formats.
     * commonService trims map values and reports whether automatic driver collection is enabled.
     */
    OSDDomainService            domainService            = new OSDDomainService();
    OSDRemoteOfficeService      remoteOfficeService      = new OSDRemoteOfficeService();
    ComputerSettingsService     computerSettingsService  = new ComputerSettingsService();
    OSDCommonService            commonService            = new OSDCommonService();

    /**
     * Lists resources as maps holding resourceID, computerName and domainName, in the row order of
     * the loaded DataObject. The type 'image', in any case, narrows the query to a fixed set of
     * AGENT_TYPE values. With isComponentInstalled also true, the rows come from
     * getNonImagedInstalledResourceDO using only that type filter. A non-empty resourceIDList adds
     * an ID filter. Database failures are logged and become a bare WebApplicationException, with
     * no error body.
     */
    public List<Map> getResources(String resourceType, Boolean isComponentInstalled, List resourceIDList) {

        List resourceList = new ArrayList();
        try {
            DataObject resourceDO = null;
            Criteria criteria = null;
            
            // Any other type, including null, leaves criteria null at this point, so only the ID
            // filter below can narrow the result.
            if(resourceType != null && resourceType.equalsIgnoreCase("image")){//Image Creation supported Components
                criteria = new Criteria(Column.getColumn("OSDResource", "AGENT_TYPE"), new Integer[] {1, 3, 5, 7, 9, 13, 12, 15}, QueryConstants.IN);
                if(isComponentInstalled!=null && isComponentInstalled){
                    resourceDO = ResourceUtil.getInstance().getNonImagedInstalledResourceDO(criteria); //Only resources with the component installed
                }
            }
            // When a type filter exists, the ID filter is ANDed onto it. For example, type 'image'
            // with IDs [5, 9] gives AGENT_TYPE IN (the fixed set) AND OSD_RESOURCE_ID IN (5, 9).
            // Without a type filter the ID filter stands alone.
            if(resourceIDList!=null && !resourceIDList.isEmpty()){//Restrict to the requested resources
                Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceIDList.toArray(), QueryConstants.IN);
                criteria = criteria!=null ? criteria.and(resourceCriteria) : resourceCriteria ;
            }
            // A DataObject already returned by the installed-component query is kept as it is.
            // Only otherwise does getResourceDO run with the criteria built so far, which is null
            // when neither the type filter nor the ID filter applied.
            resourceDO = resourceDO!=null ? resourceDO : ResourceUtil.getInstance().getResourceDO(criteria);
            
            Iterator<Row> resourceItr = resourceDO.getRows("OSDResource");
            while(resourceItr.hasNext()){
                Row resRow = resourceItr.next();
                Map resourceMap = new HashMap();
                resourceMap.put("resourceID",resRow.get("OSD_RESOURCE_ID"));
                resourceMap.put("computerName",resRow.get("COMPUTER_NAME"));
                resourceMap.put("domainName",resRow.get("COMPUTER_DOMAIN_NAME"));
                resourceList.add(resourceMap);
            }
            return resourceList;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING,"Caught exception while getting resource list from db",e);
            throw new WebApplicationException();
        }
    }

    /**
     * Finds one resource, either by a positive resourceID or by its computer and domain name, and
     * returns the flat map built by the DataObject overload. A null, zero or negative resourceID
     * falls through to the name lookup, so both names are then required. APIExceptions become
     * error responses, while any other failure is logged and becomes a bare
     * WebApplicationException.
     */
    public Map getResourceDetails(Long resourceID, String computerName, String domainName) {

        try {
            Criteria criteria = null;
            if(resourceID!=null && resourceID>0){
                criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID ,QueryConstants.EQUAL);
            }else{
                // Reports only the first absent name, with computerName checked before domainName.
                // For example, both names null yields 'computerName' in the GENERIC0003 error.
                String missingParam = computerName==null ? "computerName": domainName==null ? "domainName" : null;
                if (missingParam != null) {
                    throw new APIException("GENERIC0003", null, new String[]{missingParam});
                }
                // Uses the same comparator and flag pair for both name columns that
                // getResourceStatus(Map) and addResources use, so all three match names in the
                // same way.
                criteria = new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), computerName, 0, Boolean.FALSE);
                criteria = criteria.and(new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), domainName ,0, Boolean.FALSE));
            }
            
            if (criteria == null) {
                throw new APIException("OSDRESOURCE0001");
            }
            
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDetailsDO(criteria); //Includes all the data related to the resource
            // An empty result means that no resource matched the ID or the name pair, and it is
            // reported as OSDRESOURCE0001, not as an empty map.
            if(resourceDO==null || resourceDO.isEmpty()){
                throw new APIException("OSDRESOURCE0001");
            }
            return getResourceDetails(resourceDO);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception while getting resource details",e);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Flattens a resource DataObject into the map returned to the client. Manufacturer and model
     * fall back to '--' when their tables are absent. isADDomain, credentialID and remoteOfficeID
     * are added only when their tables are present, so callers must treat those keys as optional.
     * Values read with toString or parsed as numbers must be non-null in the loaded rows.
     */
    public Map getResourceDetails(DataObject resourceDO) throws Exception {
        
        Map resourceMap = new HashMap();
        String manufacturerName = resourceDO.containsTable("Manufacturer") ? resourceDO.getFirstValue("Manufacturer", "MANUFACTURER_NAME").toString() : "--"; // No I18N
        resourceMap.put("manufacturerName", manufacturerName);
        String modelName = resourceDO.containsTable("Model") ? resourceDO.getFirstValue("Model", "MODEL_NAME").toString() : "--"; // No I18N
        resourceMap.put("modelName", modelName);
        
        if(resourceDO.containsTable("OSDResource")){
            String domainName = resourceDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
            resourceMap.put("resourceID", resourceDO.getFirstValue("OSDResource", "OSD_RESOURCE_ID").toString());
            resourceMap.put("computerName", resourceDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString());
            resourceMap.put("domainName", domainName);
            resourceMap.put("macAddress", resourceDO.getFirstValue("OSDResource", "MAC_ADDRESS").toString());
            resourceMap.put("ipAddress", resourceDO.getFirstValue("OSDResource", "IP_ADDRESS").toString());
            resourceMap.put("fqdn", resourceDO.getFirstValue("OSDResource", "COMPUTER_DNS_NAME").toString());
            resourceMap.put("operatingSystem", resourceDO.getFirstValue("OSDResource", "OS_NAME").toString());
            resourceMap.put("serviceTag", resourceDO.getFirstValue("OSDResource", "SERIAL_NUMBER").toString());
            resourceMap.put("processorName", resourceDO.getFirstValue("OSDResource", "PROCESSOR_NAME").toString());
            // RAM_SIZE is parsed as a long. A negative value is shown as '--' while ramSizeValue
            // still carries the raw number, so -1 gives ramSize '--' and ramSizeValue -1. Zero or
            // above is formatted as GB or MB by SYMClientUtil.
            Long ramSize = Long.parseLong(resourceDO.getFirstValue("OSDResource", "RAM_SIZE").toString());
            String ramSizeStr = ramSize>=0 ? SYMClientUtil.convertBytesToGBorMB(ramSize) : "--"; //No I18N
            resourceMap.put("ramSize", ramSizeStr);
            resourceMap.put("ramSizeValue", ramSize);
            Integer architecture = Integer.parseInt(resourceDO.getFirstValue("OSDResource", "OS_ARCHITECTURE").toString());
            // Only the values 64 and 32 map to localized architecture labels. Any other stored
            // value, such as 0, shows '--'.
            String architectureStr = architecture==64 ? I18N.getMsg("osd.media.common.AMD_64") : architecture == 32 ? I18N.getMsg("osd.media.common.X_86") : "--";
            resourceMap.put("architecture", architectureStr);
            // domainID is not read from the resource rows. It is looked up from the domain name
            // for the current customer through SoMADUtil.
            resourceMap.put("domainID", SoMADUtil.getInstance().getResourceIDForDomain(domainName,CustomerInfoUtil.getInstance().getCustomerId()));
        }
        
        // windows11Variant is computed from BUILD_NUMBER, MINOR_VERSION and MAJOR_VERSION, passed
        // in the build, minor, major order that checkForWin11Version declares.
        resourceMap.put("windows11Variant", checkForWin11Version(Long.parseLong(resourceDO.getFirstValue("OSDResource", "BUILD_NUMBER").toString()),Integer.parseInt(resourceDO.getFirstValue("OSDResource", "MINOR_VERSION").toString()),Integer.parseInt(resourceDO.getFirstValue("OSDResource", "MAJOR_VERSION").toString())));
        if(resourceDO.containsTable("ManagedDomain"))
            resourceMap.put("isADDomain", resourceDO.getFirstValue("ManagedDomain","IS_AD_DOMAIN"));
        
        if(resourceDO.containsTable("ResourceCredentialMapping"))
            resourceMap.put("credentialID", resourceDO.getFirstValue("ResourceCredentialMapping","CREDENTIAL_ID"));
        
        if(resourceDO.containsTable("OSDResourceBranchOfficeRel"))
          resourceMap.put("remoteOfficeID", resourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID"));
        
        return resourceMap;
    }
    
    /**
     * Returns true only when all three thresholds hold: build at least 22000, minor at least 0 and
     * major at least 10. For example, 10.0.22621 is true and 10.0.19045 is false. A major version
     * of 6 with build 22000 is false because of the major version. Null arguments throw
     * NullPointerException on unboxing.
     */
    public boolean checkForWin11Version(Long buildNumber, Integer minorVersion, Integer majorVersion) {
        Boolean isWin11Version = false;
        if (buildNumber >= 22000L && minorVersion >= 0 && majorVersion >= 10)
            isWin11Version = true;
        return isWin11Version;
    }

    /**
     * Reports four live flags for one resource: imaging in progress, user-profile backup in
     * progress, whether the DC agent is installed, and whether the OSD agent answers. Each flag is
     * computed by a helper at call time, so every call gives a fresh view. There is no separate
     * APIException handler, so an unknown ID is also logged and ends as a bare
     * WebApplicationException.
     */
    public Map getResourceStatus(Long resourceID) {
        
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if (resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }

            Map resourceStatusMap = new HashMap();
            String computerName = resourceDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString();
            String domainName = resourceDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
            resourceStatusMap.put("isImageCreationInProgress", OSDImagingUtil.getInstance().isImagingProgressInResource(resourceID));
            resourceStatusMap.put("isUSMTBackupInProgress", OSDUsmtBackupUtil.getInstance().isUSMTBackupInprogressInResource(resourceID));
            // When CustomerInfoUtil.isDC() is false, the DC agent lookup is not made and FALSE is
            // reported.
            resourceStatusMap.put("isDCAgentInstalled", CustomerInfoUtil.isDC() ? DCOSDUtil.getInstance().isDCAgentInstalled(computerName, domainName, CustomerInfoUtil.getInstance().getCustomerId()) : Boolean.FALSE); //Check for DC Managed Server
            resourceStatusMap.put("isWSConnectionAvailable", OSDAgentUtil.getInstance().isAgentReachable(resourceID, "OSD", true)); //Check for online status
            return resourceStatusMap;
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Caught exception while getting resource status...",e);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Returns status for the computer and domain name pairs listed under the 'computers' key. Each
     * output map echoes the input names, so callers can pair the results with their request
     * entries. The DS, product server and FOS checks are made per entry. A 'computers' key that is
     * absent fails on dereference and surfaces as a bare WebApplicationException.
     */
    public List getResourceStatus(Map resources) {
        
        try {
            List<Map> resourceList = (List) resources.get("computers");
            // An empty list is rejected as no data available and is returned to the client as an
            // error response.
            if(resourceList.isEmpty()){
                throw APIException.noDataAvailable();
            }
            
            List resourceStatusList = new ArrayList();
            
            // The in-progress imaging and backup rows are loaded once, before the loop. Each
            // computer is then matched against them in memory, so these two reads do not grow with
            // the number of computers passed.
            DataObject imageDO = ImagingUtil.getInstance().getImageResourceDO(OSDImagingUtil.getInstance().getImagingProgressCriteria());
            DataObject backupDO = USMTBackupUtil.getInstance().getBackupResourceDO(OSDUsmtBackupUtil.getInstance().getUSMTBackupInProgressCriteria());
            for(Map resourceMap : resourceList){
                Map resourceStatusMap = new HashMap();
                String computerName = resourceMap.get("computerName").toString();
                String domainName = resourceMap.get("domainName").toString();
                resourceStatusMap.put("computerName", computerName);
                resourceStatusMap.put("domainName", domainName);
                
                Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), computerName, 0, Boolean.FALSE);
                resourceCriteria = resourceCriteria.and(new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), domainName ,0, Boolean.FALSE));
                
                // A non-null row means this computer has an entry meeting the in-progress
                // criteria. The next line applies the same test to backups.
                Boolean isImagingIsInProgress = imageDO.getRow("ImageDetails", resourceCriteria)!=null;
                Boolean isUserProfileBackupIsInProgress = backupDO.getRow("USMTBackupDetails",resourceCriteria)!=null;
                
                // Matches on the Resource table's NAME and DOMAIN_NETBIOS_NAME. Any row in the DS
                // server details result marks the computer as a DS-installed machine.
                Criteria dsCriteria = new Criteria(Column.getColumn("Resource", "NAME"), computerName, QueryConstants.EQUAL, false);
                dsCriteria = dsCriteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName ,QueryConstants.EQUAL, false));
                DataObject dsServerInfoDO = DCOSDUtil.getInstance().getDSServerDetailsDO(dsCriteria);
                Boolean isFosMachine = Boolean.FALSE;
                Boolean isDsInstalledMachine = dsServerInfoDO!=null && !dsServerInfoDO.isEmpty();
                // The product server is found by comparing its SERVER_MAC_NAME with the computer
                // name, ignoring case. The domain is not part of this comparison.
                Boolean isServerInstalledMachine = SyMUtil.getDCServerInfoDO().getFirstValue("DCServerInfo","SERVER_MAC_NAME").toString().equalsIgnoreCase(computerName);
                DataObject fosServerInfoDO = SyMUtil.getFosServerInfoDO();
                // FOS is reported only when the FOS info DataObject is non-empty and contains
                // FOSServerDetails. In every other case isFosInstalledResource stays FALSE.
                if(!fosServerInfoDO.isEmpty()){
                    if (fosServerInfoDO.containsTable("FOSServerDetails"))
                        isFosMachine = fosServerInfoDO.getFirstValue("FOSServerDetails","SERVER_MAC_NAME").toString().equalsIgnoreCase(computerName);
                }
                
                resourceStatusMap.put("isImageCreationInProgress", isImagingIsInProgress);
                resourceStatusMap.put("isUSMTBackupInProgress", isUserProfileBackupIsInProgress);
                resourceStatusMap.put("isUSMTBackupInProgress", isUserProfileBackupIsInProgress);
                resourceStatusMap.put("isDsInstalledResource", isDsInstalledMachine);
                resourceStatusMap.put("isFosInstalledResource", isFosMachine);
                resourceStatusMap.put("isProductInstalledResource", isServerInstalledMachine);
                resourceStatusList.add(resourceStatusMap);
            }
            return resourceStatusList;
        }catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Caught exception while getting resource status...",e);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Adds one resource after validateResource has checked the required keys, the domain, the
     * remote office, the computer name and any MAC, IP or service tag formats. remoteOfficeID must
     * parse as a long. resourceType is mapped through getAgentType, where an unknown name gives 0.
     * The new ID is returned under resourceID.
     */
    public Map addResource(Map resourceMap, Long customerId) {
        
        try {
            validateResource(resourceMap);
            // Trimming runs after validation, so validateResource sees the untrimmed names. The
            // extra trim when reading the values keeps the stored names free of surrounding spaces
            // either way.
            commonService.trimValues(resourceMap,new String[]{"computerName","domainName"});
            
            String computerName = resourceMap.get("computerName").toString().trim();
            String domainName = resourceMap.get("domainName").toString().trim();
            Long remoteOfficeID = Long.parseLong(resourceMap.get("remoteOfficeID").toString());
            int agentType = getAgentType(resourceMap.get("resourceType").toString());

            Map responseMap = new HashMap();
            Long resourceID = OSDUtil.getInstance().addOSDResource(computerName, domainName, remoteOfficeID, agentType,customerId);
            responseMap.put("resourceID", resourceID);
            return responseMap;
        }catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred while adding Resource...",e);
            throw new WebApplicationException();
        }
    }

    /**
     * Maps a resource type name to its agent type value: image 1, driver 2, usmt 4, zeroTouch 8.
     * Matching is case-sensitive, and any other string returns 0, so 'Image' gives 0. A null
     * argument throws NullPointerException from the string switch.
     */
    private int getAgentType(String resourceType) {
        
        int agentType = 0;
        switch (resourceType) {
            case "image":
                agentType = 1;
                break;
            case "driver":
                agentType = 2;
                break;
            case "usmt":
                agentType = 4;
                break;
            case "zeroTouch":
                agentType = 8;
                break;
            default:
                break;
        }
        return agentType;
    }

    /**
     * Starts copying the image creator component to a resource and records the requested type and
     * remote office on it. It first tries to push through the DC agent. If that did not happen, a
     * local office copy runs through AgentInstallServiceProvider, while a remote office copy is
     * only requested. The response flags tell the client which path ran, which matches the
     * isThroughDCAgent switch of getComponentCopyStatus.
     */
    public Map copyImageCreatorComponent(Long resourceID, Map resourceMap, User user, Long customerID) {
        
        try {
            // Keys are checked in a fixed order, and only the first absent one is reported. For
            // example, a map holding only resourceType reports remoteOfficeID. Presence is tested,
            // not the value, so a null value passes here and fails later when it is parsed.
            String missingParam = !resourceMap.containsKey("remoteOfficeID") ? "remoteOfficeID" : !resourceMap.containsKey("credentialID") ? "credentialID" : !resourceMap.containsKey("resourceType") ? "resourceType" : null;
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }

            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if (resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }
            
            Map resourceCopyStatusMap = new HashMap();
            String computerName = resourceDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString();
            String domainName = resourceDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
            Long remoteOfficeID = Long.parseLong(resourceMap.get("remoteOfficeID").toString());
            Long credentialID = Long.parseLong(resourceMap.get("credentialID").toString());
            int agentType = getAgentType(resourceMap.get("resourceType").toString());
            // The optional address fields default to empty strings, and
            // validateInstallationParameters skips the format check for any empty value.
            String primaryIP = resourceMap.containsKey("ipAddress") ? resourceMap.get("ipAddress").toString() : "";
            String secondaryIP = resourceMap.containsKey("secondaryIPAddress") ? resourceMap.get("secondaryIPAddress").toString() : "";
            String fqdn = resourceMap.containsKey("fqdn") ? resourceMap.get("fqdn").toString() : "";
            
            // These checks run before any copy is attempted. A busy resource, a bad IP, or an
            // unknown credential or office therefore stops the request with nothing sent and
            // nothing stored.
            validateInstallationParameters (primaryIP, secondaryIP, credentialID, remoteOfficeID); //Validate IP, Credential ID and Remote Office
            validateResourceFreeStatus(resourceID); //Validate agent busy status
            
            Boolean isImageCreatorComponentCopied = Boolean.FALSE;
            Boolean isCopyRequestSentToRemoteOffice = Boolean.FALSE;
            Boolean isProcessAlreadyUsed = Boolean.FALSE;
            
            // A true result means the DC agent path took the request. In that case neither the
            // local copy nor the remote office copy below is attempted.
            Boolean isCopyRequestSentToDCAgent = OSDUtil.getInstance().pushOSDAgentThroughDCAgent(computerName, domainName, remoteOfficeID, customerID);
            if(!isCopyRequestSentToDCAgent){ //Not pushed through DC agent, copy through the local server or the remote office
                if(remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)){ //Automatic Agent Installation Mechanism
                    AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resourceID, credentialID, user.getName(), primaryIP, secondaryIP, fqdn, remoteOfficeID, "automatic"); //No I18N
                    Hashtable<String,Object> agentCopyResult = agentInstallServiceProvider.copyAgentFiles(customerID);
                    isImageCreatorComponentCopied = Boolean.parseBoolean(agentCopyResult.get("OSD_AGENT_COPY_STATUS").toString());
                    
                    if(!isImageCreatorComponentCopied){
                        // Code 32 is handled apart from other failures. Instead of error details,
                        // the response gets isProcessAlreadyUsed and the task ID reported by the
                        // copy attempt, under processUsedFor.
                        int errorCode = Integer.parseInt(agentCopyResult.get("OSD_AGENT_COPY_CODE").toString());
                        if(errorCode == 32) {
                            isProcessAlreadyUsed = Boolean.TRUE;
                            resourceCopyStatusMap.put("processUsedFor", agentCopyResult.get("OSD_TASK_ID"));
                        } else {
                            String errorMessage = agentCopyResult.get("OSD_AGENT_COPY_REMARKS").toString();
                            // All other failing codes are classified by updateErrorDetails, which
                            // adds the error flags, the remarks and a KB link to the response.
                            updateErrorDetails(errorCode, errorMessage, resourceCopyStatusMap);
                        }
                    }else{//Copy Initiated
                        resourceCopyStatusMap.put("initiatedBy", agentCopyResult.get("OSD_AGENT_TYPE"));
                    }
                }else{ //Copy agent through remote office
                    // The remote office path prepares the secure communication details and the MST
                    // info JSON before asking the remote office to install the agent.
                    // isCopyRequestSentToRemoteOffice only marks that the request was sent, not
                    // that the copy finished.
                    OSDUtil.getInstance().checkAndGetSecureCommDetailsJSONPath(customerID);
                    OSDRemoteOfficeUtil.getInstance().generateMSTInfoJSON(remoteOfficeID,"remoteOffice",CustomerInfoUtil.getInstance().getCustomerId());
                    OSDRemoteOfficeUtil.getInstance().installAgent(computerName,domainName, primaryIP, secondaryIP, fqdn, credentialID, remoteOfficeID, "remoteOffice");
                    isCopyRequestSentToRemoteOffice = Boolean.TRUE;
                }
            }
            
            // The stored AGENT_TYPE is merged with the requested type through
            // getCombinedAgentType, then saved with the branch office in one update. This runs
            // whatever the outcome of the copy.
            agentType = OSDUtil.getInstance().getCombinedAgentType(Integer.parseInt(resourceDO.getFirstValue("OSDResource", "AGENT_TYPE").toString()), agentType);
            resourceDO.set("OSDResource", "AGENT_TYPE", agentType);
            resourceDO.set("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID", remoteOfficeID);
            SyMUtil.getPersistence().update(resourceDO);
            
            resourceCopyStatusMap.put("isCopyRequestSentToDCAgent", isCopyRequestSentToDCAgent);
            resourceCopyStatusMap.put("isImageCreatorComponentCopied", isImageCreatorComponentCopied);
            resourceCopyStatusMap.put("isCopyRequestSentToRemoteOffice", isCopyRequestSentToRemoteOffice);
            resourceCopyStatusMap.put("isProcessAlreadyUsed", isProcessAlreadyUsed);
            return resourceCopyStatusMap;
        }catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred while copying Image creator component to Resource...",e);
            throw new WebApplicationException();
        }
    }
    
    /**
     * A null or empty IP skips the format check, and a non-empty one goes to validateIPAddress.
     * The existence of the credential and then the remote office is checked next, in that order.
     */
    private void validateInstallationParameters(String primaryIP, String secondaryIP, Long credentialID, Long remoteOfficeID) throws APIException {
        
        if(primaryIP!=null && !primaryIP.isEmpty()){
            computerSettingsService.validateIPAddress(primaryIP);
        }
        if(secondaryIP!=null && !secondaryIP.isEmpty()){
            computerSettingsService.validateIPAddress(secondaryIP);
        }
        domainService.validateExistingCredential(credentialID);
        remoteOfficeService.validateExistingRemoteOffice(remoteOfficeID);
    }
    
    /**
     * Checks imaging, then user-profile backup, then zero-touch deployment, and throws the error
     * for the first one in progress. For example, a resource that is both imaging and backing up
     * reports OSDRESOURCE0002.
     */
    private void validateResourceFreeStatus(Long resourceID) throws APIException {
        
        //Validate overall resource free status
        if(OSDImagingUtil.getInstance().isImagingProgressInResource(resourceID)){
            throw new APIException("OSDRESOURCE0002");
        }else if(OSDUsmtBackupUtil.getInstance().isUSMTBackupInprogressInResource(resourceID)){
            throw new APIException("OSDRESOURCE0003");
        }else if(DeploymentUtil.getInstance().isZeroTouchInProgressInResource(resourceID)){
            throw new APIException("OSDRESOURCE0008");
        }
    }
    
    /**
     * Batch form used for backup creation. It loads the in-progress imaging and backup rows once
     * and tests them against an ID IN filter, so a single busy resource rejects the whole list.
     * Only imaging and backup are checked here, and database errors map to GENERIC0005.
     */
    private void validateResourceFreeStatus(List<Long> resourceList) throws APIException {
        try {
            //Validate overall resource free status
            DataObject imageDO = ImagingUtil.getInstance().getImageResourceDO(OSDImagingUtil.getInstance().getImagingProgressCriteria());
            DataObject backupDO = USMTBackupUtil.getInstance().getBackupResourceDO(OSDUsmtBackupUtil.getInstance().getUSMTBackupInProgressCriteria());
            Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN);
            if(imageDO.getRow("ImageDetails", resourceCriteria)!=null) {
                throw new APIException("OSDRESOURCE0002");
            } else if(backupDO.getRow("USMTBackupDetails",resourceCriteria)!=null) {
                throw new APIException("OSDRESOURCE0003");
            }
        } catch (DataAccessException e) {
            throw new APIException("GENERIC0005");
        }
    }
    

    /**
     * Classifies an agent error code by membership in the credential, network and PAExec code
     * arrays, then writes the three flags, the remarks and a KB URL into responseMap. The flags
     * are independent, so a code listed in two arrays sets both. Code 80009 adds
     * isWindowsUpdateError, which is otherwise absent rather than false. A failed KB lookup is
     * only logged.
     */
    private void updateErrorDetails(int errorCode, String errorMessage, Map responseMap) {

        Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
        Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode)  ? Boolean.TRUE : Boolean.FALSE;
        Boolean isPaexecError = Arrays.asList(OSDAgentConstants.PAXEXEC_ERROR_CODES).contains(errorCode)  ? Boolean.TRUE : Boolean.FALSE;
        if(errorCode == 80009) {
            responseMap.put("isWindowsUpdateError", Boolean.TRUE);
        }
        responseMap.put("isCredentialError", isCredentialError);
        responseMap.put("isNetworkError", isNetworkError);
        responseMap.put("isPaexecError", isPaexecError);
        responseMap.put("remarks", errorMessage);
        
        try {
            String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "AGENT INSTALLATION"); //No I18N //Same Readable KB URL for Copy, Validate, Install, Uninstall
            responseMap.put("readKBurl", readKBURL);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception occurred while fetching readKB...",e);
        }
    }

    /**
     * Polls for the result of an earlier copy. A null isThroughDCAgent is taken as false, which
     * selects the remote office reader. Both readers return isCopyResponseReceived false until a
     * result is in the cache, so the client keeps polling until then.
     */
    public Map getComponentCopyStatus(Long resourceID, Boolean isThroughDCAgent) {
        try {
            isThroughDCAgent = isThroughDCAgent==null ? Boolean.FALSE : isThroughDCAgent ;
            
            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if (resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }
            
            if(isThroughDCAgent){
                return getComponentCopyStatusForDCAgent(resourceID,resourceDO);
            }
            return getComponentCopyStatusForRemoteOffice(resourceID,resourceDO);
        }catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred while getting copy status...",e);
            throw new WebApplicationException();
        }
    }

    /**
     * Reads the copy result cached under '<resourceID>_OSD_AGENT_COPY_CACHE' at level 2, for
     * example '42_OSD_AGENT_COPY_CACHE'. The entry is removed once read, so only the first poll
     * after it arrives sees the result. Later polls report isCopyResponseReceived false again.
     */
    private Map getComponentCopyStatusForRemoteOffice(Long resourceID, DataObject resourceDO) throws Exception {
        
        Map copyStatusMap = new HashMap();
        Boolean isCopyResponseReceived = Boolean.FALSE;
        
        String agentCopyCacheName = resourceID+"_"+"OSD_AGENT_COPY_CACHE";
        Object agentCopyCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentCopyCacheName, 2);
        osdLogger.log(Level.INFO,"Agent Copy Cache : {0} : {1}", new Object[]{agentCopyCacheName,agentCopyCacheHash});
        if(agentCopyCacheHash!=null){
            isCopyResponseReceived = Boolean.TRUE;
            Hashtable<String,Object> agentCopyHash = (Hashtable) agentCopyCacheHash;
            ApiFactoryProvider.getCacheAccessAPI().removeCache(agentCopyCacheName, 2);
            
            // SYSTEM_ERROR_CODE 0 means the copy succeeded. Any other value fills in the error
            // details, logs a failed copy for the resource and notifies the METrack listener with
            // the 'remoteOffice' install type.
            int errorCode = Integer.parseInt(agentCopyHash.get("SYSTEM_ERROR_CODE").toString());
            Boolean isImageCreatorComponentCopied = errorCode==0 ? Boolean.TRUE : Boolean.FALSE ;
            
            if(!isImageCreatorComponentCopied){
                String errorMessage = agentCopyHash.get("OSD_ERROR_MSG").toString();
                updateErrorDetails(errorCode, errorMessage, copyStatusMap);
                
                String resourceName = resourceDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString();
                String domainName = resourceDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
                Long remoteOfficeID = Long.parseLong(resourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
                OSDLogUtil.getInstance().logCopyAgent(resourceID, resourceName, domainName, null, null, System.currentTimeMillis(), "FAILED", errorMessage); //No I18N
                OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("COPY_FAILED", errorCode, remoteOfficeID ,"remoteOffice"); //No I18N
            }else{//Copy Initiated
                // On success this path reports initiatedBy 1 together with an initiatedTime. The
                // DC agent reader reports initiatedBy 8 and no time.
                copyStatusMap.put("initiatedBy", 1);
                copyStatusMap.put("initiatedTime", System.currentTimeMillis());
            }
            copyStatusMap.put("isImageCreatorComponentCopied", isImageCreatorComponentCopied);
        }
        copyStatusMap.put("isCopyResponseReceived", isCopyResponseReceived);
        return copyStatusMap;
    }
    
    /**
     * Same flow as the remote office reader, but on '<resourceID>_DC_AGENT_TASK_CACHE'. The code
     * and message are read from OSD_ERROR_CODE and OSD_ERROR_MESSAGE, and a failure is reported
     * with the 'dcAgent' install type.
     */
    private Map getComponentCopyStatusForDCAgent(Long resourceID, DataObject resourceDO) throws Exception {
        
        Map copyStatusMap = new HashMap();
        Boolean isCopyResponseReceived = Boolean.FALSE;
        String agentCopyCacheName = resourceID+"_"+"DC_AGENT_TASK_CACHE";
        Object agentCopyCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentCopyCacheName, 2);
        osdLogger.log(Level.INFO,"Agent Copy Cache : {0} : {1}", new Object[]{agentCopyCacheName,agentCopyCacheHash});
        if(agentCopyCacheHash!=null){
            isCopyResponseReceived = Boolean.TRUE;
            Hashtable<String,Object> agentCopyHash = (Hashtable) agentCopyCacheHash;
            ApiFactoryProvider.getCacheAccessAPI().removeCache(agentCopyCacheName, 2);
            
            int errorCode = Integer.parseInt(agentCopyHash.get("OSD_ERROR_CODE").toString());
            Boolean isImageCreatorComponentCopied = errorCode==0 ? Boolean.TRUE : Boolean.FALSE ; 
            
            if(!isImageCreatorComponentCopied){
                String errorMessage = agentCopyHash.get("OSD_ERROR_MESSAGE").toString();
                updateErrorDetails(errorCode, errorMessage, copyStatusMap);
                                
                String resourceName = resourceDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString();
                String domainName = resourceDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
                Long remoteOfficeID = Long.parseLong(resourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
                OSDLogUtil.getInstance().logCopyAgent(resourceID, resourceName, domainName, null, null, System.currentTimeMillis(), "FAILED", errorMessage); //No I18N
                OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("COPY_FAILED", errorCode, remoteOfficeID ,"dcAgent"); //No I18N
            }else{//Copy Initiated
                copyStatusMap.put("initiatedBy", 8);
            }
            copyStatusMap.put("isImageCreatorComponentCopied", isImageCreatorComponentCopied);
        }
        copyStatusMap.put("isCopyResponseReceived", isCopyResponseReceived);
        return copyStatusMap;
        
    }
    
    /**
     * Starts validation of the component on a resource, choosing the route from initiateBy and
     * agent reachability. With initiateBy 7 and a reachable agent, the request goes to the agent.
     * initiateBy 8 and non-local offices record code 0 without sending anything here. A local
     * office otherwise validates through AgentInstallServiceProvider after the IP, credential and
     * office checks. The agent type and branch office are stored afterwards.
     */
    public Map validateImageCreatorComponent(Long resourceID, Map resourceMap, User user) {
        
        try {
            
            // Reports the first absent key in the order remoteOfficeID, credentialID,
            // resourceType, initiateBy.
            String missingParam = !resourceMap.containsKey("remoteOfficeID") ? "remoteOfficeID" : !resourceMap.containsKey("credentialID") ? "credentialID" : !resourceMap.containsKey("resourceType") ? "resourceType" : !resourceMap.containsKey("initiateBy") ? "initiateBy" : null;
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }

            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if (resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }
            
            Map resourceValidateStatusMap = new HashMap();
            Long remoteOfficeID = Long.parseLong(resourceMap.get("remoteOfficeID").toString());
            
            int agentType = getAgentType(resourceMap.get("resourceType").toString());
            int initiateBy = Integer.parseInt(resourceMap.get("initiateBy").toString());
            
            validateResourceFreeStatus(resourceID);
            
            Hashtable<String,Object> agentValidationResult = new Hashtable();
            // The branches are tried in order. initiateBy 7 on an unreachable agent falls through:
            // in the local office it uses the provider branch, and in a remote office it records
            // code 0.
            if(OSDAgentUtil.getInstance().isAgentReachable(resourceID, "OSD",true) && initiateBy == 7){
                agentValidationResult = OSDAgentUtil.getInstance().sendValidationRequest(resourceID, remoteOfficeID, true);
            }else if(initiateBy == 8){
                agentValidationResult.put("OSD_AGENT_VALIDATE_CODE", 0);
            }else if(remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)){
                Long credentialID = Long.parseLong(resourceMap.get("credentialID").toString());
                String primaryIP = resourceMap.containsKey("ipAddress") ? resourceMap.get("ipAddress").toString() : "";
                String secondaryIP = resourceMap.containsKey("secondaryIPAddress") ? resourceMap.get("secondaryIPAddress").toString() : "";
                String fqdn = resourceMap.containsKey("fqdn") ? resourceMap.get("fqdn").toString() : "";
                
                validateInstallationParameters (primaryIP, secondaryIP, credentialID, remoteOfficeID); //Validate IP, Credential ID and Remote Office

                AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resourceID, credentialID, user.getName(), primaryIP, secondaryIP, fqdn, remoteOfficeID, "automatic");
                agentValidationResult = agentInstallServiceProvider.validateAgent(initiateBy);
            }else{
                agentValidationResult.put("OSD_AGENT_VALIDATE_CODE", 0);
            }
            
            // Code 0 marks the validation as initiated. Any other code adds its remarks and error
            // flags to the response.
            int errorCode = Integer.parseInt(agentValidationResult.get("OSD_AGENT_VALIDATE_CODE").toString());
            Boolean isValidationInitiated = errorCode==0 ? Boolean.TRUE : Boolean.FALSE ;
            if(!isValidationInitiated){
                String errorMessage = agentValidationResult.get("OSD_AGENT_VALIDATE_REMARKS").toString();
                updateErrorDetails(errorCode, errorMessage, resourceValidateStatusMap);
            }
            
            agentType = OSDUtil.getInstance().getCombinedAgentType(Integer.parseInt(resourceDO.getFirstValue("OSDResource", "AGENT_TYPE").toString()), agentType);
            resourceDO.set("OSDResource", "AGENT_TYPE", agentType);
            resourceDO.set("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID", remoteOfficeID);
            SyMUtil.getPersistence().update(resourceDO);
            
            resourceValidateStatusMap.put("isValidationInitiated", isValidationInitiated);
            // On success the response carries initiatedTime, the start time that
            // getComponentValidateStatus expects. On failure, a non-empty credentialID is mapped
            // to the resource, but only when initiateBy is neither 7 nor 8.
            if(isValidationInitiated){
                resourceValidateStatusMap.put("initiatedTime", System.currentTimeMillis());
            }else if(resourceMap.get("credentialID")!=null && !resourceMap.get("credentialID").toString().isEmpty() && initiateBy != 7 && initiateBy != 8){
                OSDUtil.getInstance().updateResourceToCredentialMapping(resourceID, Long.parseLong(resourceMap.get("credentialID").toString()));
            }
            
            return resourceValidateStatusMap;
        }catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred while validating Image creator component to Resource...",e);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Starts installing the component or, with isInstall false, uninstalling it. The routing
     * matches validation: a reachable agent with initiateBy 7 gets a reinstall request, initiateBy
     * 8 and non-local offices record code 0, and a local office otherwise goes through
     * AgentInstallServiceProvider. Unlike validation, it stores no agent type, branch office or
     * credential mapping.
     */
    public Map installOrUninstallImageCreatorComponent(Long resourceID, Boolean isInstall, Map resourceMap, User user) {
        
        try {
            
            // isInstall is a method argument, not a map key, yet it is checked in the same chain.
            // For example, a null isInstall with all keys present reports 'isInstall'.
            String missingParam = !resourceMap.containsKey("remoteOfficeID") ? "remoteOfficeID" : !resourceMap.containsKey("credentialID") ? "credentialID" : isInstall==null ? "isInstall" : !resourceMap.containsKey("initiateBy") ? "initiateBy" : null;
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }
            
            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if (resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }

            Map resourceInstallStatusMap = new HashMap();
            Long remoteOfficeID = Long.parseLong(resourceMap.get("remoteOfficeID").toString());
            int initiateBy = Integer.parseInt(resourceMap.get("initiateBy").toString());
            
            validateResourceFreeStatus(resourceID);
            
            Hashtable<String,Object> agentInstallationResult = new Hashtable();
            if(OSDAgentUtil.getInstance().isAgentReachable(resourceID, "OSD",true) && initiateBy == 7){
                agentInstallationResult = OSDAgentUtil.getInstance().sendReInstallRequest(resourceID, isInstall, remoteOfficeID, true);
            }else if(initiateBy == 8){
                agentInstallationResult.put("OSD_AGENT_INSTALL_CODE", 0);
            }else if(remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)){
                Long credentialID = Long.parseLong(resourceMap.get("credentialID").toString());
                String primaryIP = resourceMap.containsKey("ipAddress") ? resourceMap.get("ipAddress").toString() : "";
                String secondaryIP = resourceMap.containsKey("secondaryIPAddress") ? resourceMap.get("secondaryIPAddress").toString() : "";
                String fqdn = resourceMap.containsKey("fqdn") ? resourceMap.get("fqdn").toString() : "";
                
                validateInstallationParameters (primaryIP, secondaryIP, credentialID, remoteOfficeID); //Validate IP, Credential ID and Remote Office

                AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resourceID, credentialID, user.getName(), primaryIP, secondaryIP, fqdn, remoteOfficeID, "automatic");
                agentInstallationResult = agentInstallServiceProvider.installOrUninstallAgent(initiateBy, isInstall);
            }else{
                agentInstallationResult.put("OSD_AGENT_INSTALL_CODE", 0);
            }
            
            int errorCode = Integer.parseInt(agentInstallationResult.get("OSD_AGENT_INSTALL_CODE").toString());
            Boolean isInstallInitiated = errorCode==0 ? Boolean.TRUE : Boolean.FALSE ;
            if(!isInstallInitiated){
                String errorMessage = agentInstallationResult.get("OSD_AGENT_INSTALL_REMARKS").toString();
                updateErrorDetails(errorCode, errorMessage, resourceInstallStatusMap);
            }
            // isInstall was checked for null above, so this ternary cannot unbox null. The
            // response key names the direction of the request.
            resourceInstallStatusMap.put(isInstall ? "isInstallationInitiated" : "isUninstallationInitiated", isInstallInitiated);
            if(isInstallInitiated){
                resourceInstallStatusMap.put("initiatedTime", System.currentTimeMillis());
            }
            return resourceInstallStatusMap;
        }catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred while installing/uninstalling Image creator component to Resource...",e);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Polls for the validation result. It first consumes the
     * '<resourceID>_OSD_AGENT_VALIDATION_CACHE' entry. When there is none, it tries the agent's
     * Report.json through getStatusFromFile, using the mapped credential or -1 when there is no
     * mapping. The result is then filtered by task and code below before it counts as received.
     */
    public Map getComponentValidateStatus(Long resourceID, Long validationInitiatedTime) {
        
        try {
            // initiatedTime is required and must not be negative, because getStatusFromFile times
            // its file checks from it.
            if(validationInitiatedTime==null || validationInitiatedTime<0){
                throw new APIException("GENERIC0003", null, new String[]{"initiatedTime"});
            }
            
            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if (resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }

            Map validationStatusMap = new HashMap();
            Boolean isValidationResponseReceived = Boolean.FALSE;
            Long remoteOfficeID = Long.parseLong(resourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            String agentValidationCacheName = resourceID+"_"+"OSD_AGENT_VALIDATION_CACHE";
            Object agentValidationCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentValidationCacheName, 2);
            osdLogger.log(Level.INFO,"Agent Validate Cache : {0} : {1}", new Object[]{agentValidationCacheName,agentValidationCacheHash});
            Hashtable<String,Object> agentValidationHash;
            if(agentValidationCacheHash!=null){
                agentValidationHash = (Hashtable) agentValidationCacheHash;
                ApiFactoryProvider.getCacheAccessAPI().removeCache(agentValidationCacheName, 2);
            }else{
                Long credentialID = resourceDO.containsTable("ResourceCredentialMapping") ? Long.parseLong(resourceDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID").toString()) : -1L ;
                agentValidationHash = getStatusFromFile(resourceID, remoteOfficeID, credentialID, validationInitiatedTime);
            }
            if(agentValidationHash!=null){
                int errorCode = Integer.parseInt(agentValidationHash.get("OSD_ERROR_CODE").toString());
                int taskID = Integer.parseInt(agentValidationHash.get("OSD_TASK_ID").toString());
                // A result counts only for task 3 without code 80007, or task 4 without code
                // 80005. For example, task 3 with code 0 is accepted, task 3 with 80007 is
                // ignored, and task 1 is ignored whatever its code. A consumed cache entry that is
                // ignored here is not put back.
                if((taskID == 3 && errorCode != 80007) || (taskID == 4 && errorCode != 80005))
                {
                    isValidationResponseReceived = Boolean.TRUE;
                    includeValidationStatus(resourceID, remoteOfficeID, agentValidationHash, validationStatusMap, resourceDO);
                }
            }
            validationStatusMap.put("isValidateResponseReceived", isValidationResponseReceived);
            return validationStatusMap;
        }catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred while getting validation status...",e);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Returns the agent's error report as a hashtable, or null when it is not checked, not present
     * or unreadable. Files are checked only in the 5 to 10 second window of each minute since
     * initiatedTime. For example, 67 s elapsed gives 67000 % 60000 = 7000, which checks, and 63 s
     * gives 3000, which returns null. The local office copies the report from the agent, while
     * remote offices use an existing local file.
     */
    private Hashtable<String, Object> getStatusFromFile(Long resourceID, Long remoteOfficeID, Long credentialID, Long initiatedTime) {

        try {
            long time = (System.currentTimeMillis()-initiatedTime)%60000;
            if(time < 5000 || time >= 10000) { //Check the report file only between 5 and 10 seconds of every minute
                return null;
            }
            osdLogger.log(Level.INFO,"Checking for Error JSON File from Agent... ");
            // The report path is the OSD client data directory, then the resource ID, then
            // Report.json, for example <data dir>/42/Report.json.
            String errorFilePath = OSDImagingUtil.getInstance().getOSDClientDataDir()+ File.separator+resourceID+File.separator+"Report.json";
            boolean errorFileWritten;
            if(remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                errorFileWritten = OSDAgentUtil.getInstance().copyErrorReport(resourceID,credentialID, errorFilePath);
                osdLogger.log(Level.INFO,"Error JSON File written : {0}", errorFileWritten);
            } else {
                errorFileWritten = new File(errorFilePath).exists();
                osdLogger.log(Level.INFO,"Error JSON File available for remote office agent : {0}", errorFileWritten);
            }
            if(!errorFileWritten) {
                return null;
            }
            return OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception occurred while getting status from file...",e);
            return null;
        }
    }

    /**
     * Turns a validation code into three response flags. Codes 0, 2, 80004 and 1638 mean validated
     * with nothing further to start. 80003 and 80002 mean validated with a disk info request to
     * start, and 80001 means validated with installation to start. Any other code sets
     * isImageCreatorComponentValidated false, adds error details, and logs and reports a
     * validation failure. The install type is 'remoteOffice' or 'automatic' depending on the
     * office.
     */
    private void includeValidationStatus(Long resourceID, Long remoteOfficeID, Hashtable<String, Object> agentValidationHash, Map validateResponseMap, DataObject resourceDO) throws Exception {
        
        int errorCode = Integer.parseInt(agentValidationHash.get("OSD_ERROR_CODE").toString());
        if(errorCode == 0 || errorCode == 2 || errorCode == 80004 || errorCode == 1638) { //Validation has succeeded
            validateResponseMap.put("isImageCreatorComponentValidated", true);
            validateResponseMap.put("initiateInstallation", false);
            validateResponseMap.put("initiateDiskInfoRequest", false);
        } else if(errorCode == 80003 || errorCode == 80002) {
            validateResponseMap.put("isImageCreatorComponentValidated", true);
            validateResponseMap.put("initiateInstallation", false);
            validateResponseMap.put("initiateDiskInfoRequest", true);
        } else if(errorCode == 80001) {
            validateResponseMap.put("isImageCreatorComponentValidated", true);
            validateResponseMap.put("initiateInstallation", true);
            validateResponseMap.put("initiateDiskInfoRequest", false);
        } else {
            validateResponseMap.put("isImageCreatorComponentValidated", false);
            String errorMessage = agentValidationHash.get("OSD_ERROR_MESSAGE").toString();
            updateErrorDetails(errorCode, errorMessage, validateResponseMap);
            
            String agentInstallType = !remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE) ? "remoteOffice" : "automatic"; //No I18N
            String resourceName = resourceDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString();
            String domainName = resourceDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
            OSDLogUtil.getInstance().logValidateAgent(resourceID, resourceName, domainName, null, null, System.currentTimeMillis(), "FAILED", errorMessage); //No I18N
            OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("VALIDATION_FAILED", errorCode, remoteOfficeID, agentInstallType); //No I18N
        }
    }
    
    /**
     * Uses the same polling scheme as validation, on '<resourceID>_OSD_AGENT_UNINSTALLATION_CACHE'
     * with Report.json as the fallback. Only task 2 results whose code is not 80007 are accepted
     * as the uninstall result.
     */
    public Map getComponentUninstallationStatus(Long resourceID, Long uninstallInitiatedTime) {
        
        try {
            if(uninstallInitiatedTime==null || uninstallInitiatedTime<0){
                throw new APIException("GENERIC0003", null, new String[]{"initiatedTime"});
            }
            
            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if (resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }

            Map uninstallationStatusMap = new HashMap();
            Boolean isUninstallationResponseReceived = Boolean.FALSE;
            Long remoteOfficeID = Long.parseLong(resourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            String agentUninstallationCacheName = resourceID+"_"+"OSD_AGENT_UNINSTALLATION_CACHE";
            Object agentUninstallationCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentUninstallationCacheName, 2);
            osdLogger.log(Level.INFO,"Agent Uninstallation Cache : {0} : {1}", new Object[]{agentUninstallationCacheName,agentUninstallationCacheHash});
            Hashtable<String,Object> agentUninstallationHash;
            if(agentUninstallationCacheHash!=null){
                agentUninstallationHash = (Hashtable) agentUninstallationCacheHash;
                ApiFactoryProvider.getCacheAccessAPI().removeCache(agentUninstallationCacheName);
            }else{
                Long credentialID = resourceDO.containsTable("ResourceCredentialMapping") ? Long.parseLong(resourceDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID").toString()) : -1L ;
                agentUninstallationHash = getStatusFromFile(resourceID, remoteOfficeID, credentialID, uninstallInitiatedTime);
            }
            if(agentUninstallationHash!=null){
                int taskID = Integer.parseInt(agentUninstallationHash.get("OSD_TASK_ID").toString());
                int errorCode = Integer.parseInt(agentUninstallationHash.get("OSD_ERROR_CODE").toString());
                if((taskID == 2) && (errorCode != 80007)) {
                    isUninstallationResponseReceived = Boolean.TRUE;
                    includeUninstallationStatus(resourceID, remoteOfficeID, agentUninstallationHash, uninstallationStatusMap, resourceDO);
                }
            }
            uninstallationStatusMap.put("isUninstallResponseReceived", isUninstallationResponseReceived);
            return uninstallationStatusMap;
        }catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred while getting uninstallation status...",e);
            throw new WebApplicationException();
        }
    }

    /**
     * Codes 0 and 1605 count as uninstalled and record success through
     * updateAgentInstallUninstallSuccess with false. Any other code adds error details, logs the
     * failure and reports UNINSTALLATION_FAILED with the install type of the office.
     */
    private void includeUninstallationStatus(Long resourceID, Long remoteOfficeID, Hashtable<String, Object> agentUninstallationHash, Map uninstallationStatusMap, DataObject resourceDO) throws Exception {
        
        int errorCode = Integer.parseInt(agentUninstallationHash.get("OSD_ERROR_CODE").toString());
        String errorMsg = agentUninstallationHash.get("OSD_ERROR_MESSAGE").toString();
        Boolean isImageCreatorComponentUninstalled;
        if (errorCode == 0 || errorCode == 1605) {
            isImageCreatorComponentUninstalled = Boolean.TRUE;
            OSDUtil.getInstance().updateAgentInstallUninstallSuccess(false, resourceID, errorMsg);
        } else {
            isImageCreatorComponentUninstalled = Boolean.FALSE;
            updateErrorDetails(errorCode, errorMsg, uninstallationStatusMap);
            
            String agentInstallType = !remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE) ? "remoteOffice" : "automatic"; //No I18N
            String resourceName = resourceDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString();
            String domainName = resourceDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
            OSDLogUtil.getInstance().logInstallOrUninstallAgent(true, resourceID, resourceName, domainName, null, null, System.currentTimeMillis(), "FAILED", errorMsg); //No I18N
            OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("UNINSTALLATION_FAILED", errorCode, remoteOfficeID , agentInstallType); //No I18N
        } 
        uninstallationStatusMap.put("isImageCreatorComponentUninstalled", isImageCreatorComponentUninstalled);
    }
    
    /**
     * Only code 0 counts as installed and records success through
     * updateAgentInstallUninstallSuccess with true. Any other code adds error details, logs the
     * failure and reports INSTALLATION_FAILED.
     */
    private void includeInstallationStatus(Long resourceID, Long remoteOfficeID, Hashtable<String, Object> agentInstallationHash, Map installationStatusMap, DataObject resourceDO) throws Exception {
        
        int errorCode = Integer.parseInt(agentInstallationHash.get("OSD_ERROR_CODE").toString());
        String errorMsg = agentInstallationHash.get("OSD_ERROR_MESSAGE").toString();
        Boolean isImageCreatorComponentInstalled;
        if (errorCode == 0) {
            isImageCreatorComponentInstalled = Boolean.TRUE;
            OSDUtil.getInstance().updateAgentInstallUninstallSuccess(true, resourceID, errorMsg);
        } else {
            isImageCreatorComponentInstalled = Boolean.FALSE;
            updateErrorDetails(errorCode, errorMsg, installationStatusMap);
            
            String agentInstallType = !remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE) ? "remoteOffice" : "automatic"; //No I18N
            String resourceName = resourceDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString();
            String domainName = resourceDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
            OSDLogUtil.getInstance().logInstallOrUninstallAgent(true, resourceID, resourceName, domainName, null, null, System.currentTimeMillis(), "FAILED", errorMsg); //No I18N
            OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED", errorCode, remoteOfficeID, agentInstallType); //No I18N
        } 
        installationStatusMap.put("isImageCreatorComponentInstalled", isImageCreatorComponentInstalled);
    }
    
    /**
     * Checks three sources in a fixed order: a communication error recorded since
     * installInitiatedTime, then the boolean install-success cache, then the install error cache
     * or Report.json. The first source with data decides the answer. For example, a stored
     * communication error reports failure even when the success cache is also set. The success
     * cache is removed only when it holds true.
     */
    public Map getComponentInstallationStatus(Long resourceID, Long installInitiatedTime) {
        
        try {
            if(installInitiatedTime==null || installInitiatedTime<0){
                throw new APIException("GENERIC0003", null, new String[]{"initiatedTime"});
            }
            
            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if (resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }

            Map installationStatusMap = new HashMap();
            Boolean isInstallationResponseReceived = Boolean.FALSE;
            Long remoteOfficeID = Long.parseLong(resourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            DataObject communicationErrorDO = ResourceUtil.getInstance().getResourceCommunicationErrorDOForInstallation(resourceID, installInitiatedTime);
            if(communicationErrorDO != null && !communicationErrorDO.isEmpty()) {
                isInstallationResponseReceived = Boolean.TRUE;
                // The communication error row supplies the code and message, which are classified
                // like any agent error, and installation is reported as not done.
                int errorCode = Integer.parseInt(communicationErrorDO.getFirstValue("AgentCommunicationError", "ERROR_CODE").toString());
                String errorMsg = communicationErrorDO.getFirstValue("AgentCommunicationError", "ERROR_MESSAGE").toString();
                updateErrorDetails(errorCode, errorMsg, installationStatusMap);
                installationStatusMap.put("isImageCreatorComponentInstalled", false);
            } else {
                String agentInstallationCacheName = resourceID+"_"+"OSD_AGENT_INSTALLATION_CACHE";
                // The cached value is cast to Boolean. A null entry means that no success has been
                // recorded yet, and the error sources are tried next.
                Boolean isAgentInstallationReceived = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(agentInstallationCacheName, 2);
                if(isAgentInstallationReceived!=null && isAgentInstallationReceived){
                    isInstallationResponseReceived = Boolean.TRUE;
                    installationStatusMap.put("isImageCreatorComponentInstalled", true);
                    ApiFactoryProvider.getCacheAccessAPI().removeCache(agentInstallationCacheName, 2);
                }else{
                    String agentInstallationErrorCacheName = resourceID+"_"+"OSD_AGENT_INSTALLATION_ERROR_CACHE";
                    Object agentInstallationErrorCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentInstallationErrorCacheName, 2);
                    osdLogger.log(Level.INFO,"Agent Installation Error Cache : {0} : {1}", new Object[]{agentInstallationErrorCacheName,agentInstallationErrorCacheHash});
                    Hashtable<String,Object> agentInstallationHash;
                    if(agentInstallationErrorCacheHash!=null){
                        agentInstallationHash = (Hashtable) agentInstallationErrorCacheHash;
                        ApiFactoryProvider.getCacheAccessAPI().removeCache(agentInstallationErrorCacheName, 2);
                    }else{
                        Long credentialID = resourceDO.containsTable("ResourceCredentialMapping") ? Long.parseLong(resourceDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID").toString()) : -1L ;
                        agentInstallationHash = getStatusFromFile(resourceID, remoteOfficeID, credentialID, installInitiatedTime);
                    }
                    if(agentInstallationHash!=null){
                        int taskID = Integer.parseInt(agentInstallationHash.get("OSD_TASK_ID").toString());
                        int errorCode = Integer.parseInt(agentInstallationHash.get("OSD_ERROR_CODE").toString());
                        // Only task 1 results whose code is not 80007 count as the install result.
                        // Other results leave isInstallResponseReceived false, so the client keeps
                        // polling.
                        if((taskID == 1) && (errorCode != 80007)) {
                            isInstallationResponseReceived = Boolean.TRUE;
                            includeInstallationStatus(resourceID, remoteOfficeID, agentInstallationHash, installationStatusMap, resourceDO);
                        }                    
                    }
                }
            }
            installationStatusMap.put("isInstallResponseReceived", isInstallationResponseReceived);
            return installationStatusMap;
        }catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred while getting installation status...",e);
            throw new WebApplicationException();
        }
    }

    /**
     * Sends the disk info request only when the agent is reachable, then returns initiatedTime for
     * the later getDiskInfoStatus polls. An unreachable agent is not an error: the response just
     * reports isDiskInfoRequestInitiated false. An unknown resource ID gives OSDRESOURCE0001.
     */
    public Map initiateDiskInfoRequest(Long resourceID) {
        
        try {            
            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if (resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }
            
            Map responseMap = new HashMap();
            if(OSDAgentUtil.getInstance().isAgentReachable(resourceID, "OSD",true)){
                OSDAgentUtil.getInstance().sendDiskInfoRequestDataToAgent(resourceID, true);
                responseMap.put("isDiskInfoRequestInitiated", Boolean.TRUE);
                responseMap.put("initiatedTime", System.currentTimeMillis());
            }else{
                responseMap.put("isDiskInfoRequestInitiated", Boolean.FALSE);
            }
            return responseMap;
        }catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred while initiating Disk info request...",e);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Polls for disk info. A true '<resourceID>_PARTITION_DETAILS_CACHE' flag means the data has
     * arrived. The agent's details are then taken by resource ID from the shared
     * PARTITION_DETAILS_HASHTABLE_CACHE, passed through JSONCreator and JSONParser into a
     * hashtable, and mapped by getDiskInfoFromHash. Without the flag, a communication error
     * recorded since the request time reports failure. With neither, nothing has been received
     * yet.
     */
    public Map getDiskInfoStatus(Long resourceID, Long diskInfoRequestInitiatedTime) {
        
        try {
            if(diskInfoRequestInitiatedTime==null || diskInfoRequestInitiatedTime<0){
                throw new APIException("GENERIC0003", null, new String[]{"initiatedTime"});
            }
            
            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if (resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }

            Map diskInfoMap = new HashMap();
            Boolean isDiskInfoResponseReceived = Boolean.FALSE;
            String partitionDetailsCacheName = resourceID+"_"+"PARTITION_DETAILS_CACHE";
            Boolean isPartitionDetailsReceived = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(partitionDetailsCacheName, 2);
            if(isPartitionDetailsReceived!=null && isPartitionDetailsReceived){
                isDiskInfoResponseReceived = Boolean.TRUE;
                diskInfoMap.put("isDiskInfoFetched", Boolean.TRUE);
                // The shared hashtable is read but not cleared here. Only the per-resource flag is
                // removed, and only after the conversion has succeeded.
                Hashtable<Long,String> partitionDetailsHashtable = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("PARTITION_DETAILS_HASHTABLE_CACHE", 2);
                Object json = JSONCreator.getInstance().getJson(partitionDetailsHashtable.get(resourceID));
                Hashtable<String,Object> partitionDetailsHash = JSONParser.getInstance().parseJson(json,new Hashtable());
                diskInfoMap.put("diskInfo", getDiskInfoFromHash(partitionDetailsHash));
                // IS_PENDING_UPDATES 1 becomes isUpdatesPending true, and any other number gives
                // false.
                diskInfoMap.put("isUpdatesPending", Integer.parseInt(partitionDetailsHash.get("IS_PENDING_UPDATES").toString()) == 1);
                ApiFactoryProvider.getCacheAccessAPI().removeCache(partitionDetailsCacheName, 2);
            }else{
                DataObject communicationErrorDO = ResourceUtil.getInstance().getResourceCommunicationErrorDOForDiskInfo(resourceID, diskInfoRequestInitiatedTime);
                if(communicationErrorDO!=null && !communicationErrorDO.isEmpty()){
                    isDiskInfoResponseReceived = Boolean.TRUE;
                    diskInfoMap.put("isDiskInfoFetched", Boolean.FALSE);
                    int errorCode = Integer.parseInt(communicationErrorDO.getFirstValue("AgentCommunicationError", "ERROR_CODE").toString());
                    String errorMsg = communicationErrorDO.getFirstValue("AgentCommunicationError", "ERROR_MESSAGE").toString();
                    updateErrorDetails(errorCode, errorMsg, diskInfoMap);
                }
            }
            diskInfoMap.put("isDiskInfoResponseReceived", isDiskInfoResponseReceived);
            return diskInfoMap;
        }catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred while getting Disk info status...",e);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Joins two lists from the agent. In DISK_PROPERTIES each entry maps one disk number to its
     * properties, and in DISK_INFO the entries map disk numbers to partition lists. Each disk
     * yields one map with its properties and the partitions from the first DISK_INFO entry holding
     * the same key. A disk with no such entry gets an empty partition list, and disk order follows
     * DISK_PROPERTIES.
     */
    private List getDiskInfoFromHash(Hashtable<String, Object> diskHash) {
        
        List diskInfoList = (ArrayList) diskHash.get("DISK_INFO");
        List diskPropertiesList = (ArrayList) diskHash.get("DISK_PROPERTIES");
        List diskList = new ArrayList();
        for(int i=0; i<diskPropertiesList.size(); i++) {
            Hashtable<String, Object> diskPropertyHashtable = (Hashtable) diskPropertiesList.get(i);
            // Only the first key of each property hashtable is used, so each entry must hold
            // exactly one disk. The key must also parse as an integer, for example '0'.
            String diskNumber = diskPropertyHashtable.keys().nextElement();
            Hashtable<String, Object> diskPropertyHash = (Hashtable) diskPropertyHashtable.get(diskNumber);
            List partitionsList = new ArrayList();
            for(int j=0; j<diskInfoList.size(); j++) {
                Hashtable<String, Object> diskInfoHash = (Hashtable) diskInfoList.get(j);
                if(diskInfoHash.containsKey(diskNumber)) {
                    partitionsList = (ArrayList) diskInfoHash.get(diskNumber);
                    break;
                }
            }
            Map diskProperty = new HashMap();
            diskProperty.put("diskNumber", Integer.parseInt(diskNumber));
            Integer diskDriveType = Integer.parseInt(diskPropertyHash.get("DISK_DRIVE_TYPE").toString());
            diskProperty.put("diskDriveType", diskDriveType);
            diskProperty.put("diskDriveTypeLabel", OSDUtil.getInstance().getDiskDriveTypeName(diskDriveType)); //No I18N
            diskProperty.put("diskSize", diskPropertyHash.get("HARD_DISK_SIZE"));
            diskProperty.put("diskStyle", diskPropertyHash.get("PARTITION_STYLE"));
            diskProperty.put("biosMode", diskPropertyHash.get("BIOS_MODE"));
            diskProperty.put("secureBootMode", diskPropertyHash.get("SECURE_BOOT"));
            List partitions = new ArrayList();
            for(int k=0; k<partitionsList.size(); k++) {
                Hashtable<String, Object> partitionHash = (Hashtable) partitionsList.get(k);
                Map partition = new HashMap();
                partition.put("partitionNumber", partitionHash.get("PARTITION_NUMBER"));
                partition.put("partitionLetter", partitionHash.get("DRIVE_LETTER"));
                partition.put("partitionName", partitionHash.get("DRIVE_NAME"));
                Integer partitionType = Integer.parseInt(partitionHash.get("IS_OSAVAILABLE").toString());
                partition.put("partitionType", partitionType);
                // IS_OSAVAILABLE is exposed as partitionType, and operatingSystem is added only
                // when that value is 1.
                if(partitionType == 1){ //OS partition
                    partition.put("operatingSystem", partitionHash.get("OS_NAME"));
                }
                partition.put("fileSystem", partitionHash.get("FILE_SYSTEM"));
                partition.put("isEncrypted", Integer.parseInt(partitionHash.get("ENCRYPTION_STATUS").toString()) == 1);
                partition.put("usedSpace", partitionHash.get("USED_SPACE"));
                partition.put("totalSpace", partitionHash.get("TOTAL_SIZE"));
                partition.put("startOffset", partitionHash.get("IMAGE_PART_START_OFFSET"));
                partition.put("endOffset", partitionHash.get("IMAGE_PART_END_OFFSET"));
                // SHRINK_STATE 2 or 3 counts as completed, and 2 also means the partition was
                // shrunk. The sizes are included only for completed states. For example, state 3
                // gives isShrinkCompleted true and isPartitionShrunk false with sizes, while state
                // 1 gives neither flag nor sizes.
                int shrinkState = Integer.parseInt(partitionHash.get("SHRINK_STATE").toString());
                Boolean isShrinkCompleted = shrinkState == 2 || shrinkState == 3;
                partition.put("isShrinkCompleted", isShrinkCompleted);
                if(isShrinkCompleted){
                    partition.put("isPartitionShrunk", shrinkState == 2);
                    partition.put("maximumShrinkSize", partitionHash.get("MAX_SHRINK_SIZE"));
                    partition.put("sizeAfterShrunk", partitionHash.get("SIZE_AFTER_SHRINK"));
                }
                partitions.add(partition);
            }
            diskProperty.put("partitions", partitions);
            diskList.add(diskProperty);
        }
        return diskList;    
    }
    
    /**
     * Sends the share validation request JSON for a repository to a reachable agent. An
     * unreachable agent reports a share repository failure to the METrack listener and throws
     * OSDRESOURCE0004. APIExceptions pass through unchanged, and other errors become GENERIC0005
     * with their message, so callers get APIException rather than WebApplicationException.
     */
    public void validateAndSendRepositoryRequest(Long resourceID, Long repositoryID) throws APIException {

        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if (resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }

            if(!OSDAgentUtil.getInstance().isAgentReachable(resourceID, "OSD",true)) {
                OSDMETrackUtil.getInstance().invokeShareRepositoryAddFailure(80006, "IMAGE_CREATOR_SHARE_ERROR");
                throw new APIException("OSDRESOURCE0004");
            }
            OSDAgentUtil.getInstance().sendDataToAgent(resourceID, OSDShareRepository.getInstance().getShareValidateReqJSON(repositoryID).toString(), "OSD",true);
		} catch (APIException e) {
			throw e;
		} catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception occurred while sending repository validation request...",e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
		}
    }

    /**
     * Asks a reachable agent which of the given partitions can shrink. The per-resource shrink
     * cache is cleared before sending, so getShrinkAvailabilityStatus cannot return a reply left
     * over from an earlier request. The response only confirms that the request was sent, and the
     * results must be polled.
     */
    public Map sendShrinkAvailabilityRequest(Long resourceID, Map shrinkMap) {

        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if (resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }

            if(!OSDAgentUtil.getInstance().isAgentReachable(resourceID, "OSD",true)) {
                throw new APIException("OSDRESOURCE0004");
            }
            //Remove the previous shrink cache if present
            ApiFactoryProvider.getCacheAccessAPI().removeCache(resourceID+"_"+"SHRINK_PARTITION_CACHE", 2);
            OSDAgentUtil.getInstance().sendDataToAgent(resourceID, constructShrinkRequestJSON(resourceID, shrinkMap, OSDConstants.GET_SHRINK_DATA_REQUEST).toString(), "OSD",true);
            Map responseMap = new HashMap();
            responseMap.put("isShrinkAvailabilityRequestInitiated", Boolean.TRUE);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception occurred while sending Shrink availability request...",e);
            throw new WebApplicationException();
		}
    }

    /**
     * Same steps as the availability request, but with DO_SHRINK_PARTITION_REQUEST, whose reply
     * getShrinkStatus reads. Both requests share one cache key, so starting either one discards
     * any unread reply to the other.
     */
    public Map sendShrinkRequest(Long resourceID, Map shrinkMap) {

        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if (resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }

            if(!OSDAgentUtil.getInstance().isAgentReachable(resourceID, "OSD",true)) {
                throw new APIException("OSDRESOURCE0004");
            }
            //Remove the previous shrink cache if present
            ApiFactoryProvider.getCacheAccessAPI().removeCache(resourceID+"_"+"SHRINK_PARTITION_CACHE", 2);
            OSDAgentUtil.getInstance().sendDataToAgent(resourceID, constructShrinkRequestJSON(resourceID, shrinkMap, OSDConstants.DO_SHRINK_PARTITION_REQUEST).toString(), "OSD",true);
            Map responseMap = new HashMap();
            responseMap.put("isShrinkRequestInitiated", Boolean.TRUE);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception occurred while sending Shrink request...",e);
            throw new WebApplicationException();
		}
    }
    
    /**
     * Builds {PartitionShrink: {DISK_INFO: [{<diskNumber>: [partitions]}], REQ_TYPE,
     * OSD_RESOURCE_ID}}, with each partition's letter, name and offsets under the agent's field
     * names. diskNumber and partitions are required, each partition needs all four fields, and the
     * first absent one is reported. A JSONException is logged and the outer object is returned,
     * still empty because it is filled last.
     */
    private JSONObject constructShrinkRequestJSON(Long resourceID, Map shrinkMap, int requestType) throws APIException{

        String missingParam = !shrinkMap.containsKey("diskNumber") ? "diskNumber" : !shrinkMap.containsKey("partitions") ? "partitions" : null;
        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[]{missingParam});
        }
        String diskNumber = shrinkMap.get("diskNumber").toString();
        JSONArray diskArray = new JSONArray();
        JSONObject diskJSON = new JSONObject();
        // partitions must be a list of maps. An APIException thrown inside the loop is not a
        // JSONException, so it leaves this method to the caller's handler.
        List<Map> partitions = (ArrayList) shrinkMap.get("partitions");
        JSONArray partitionsArray = new JSONArray();
        JSONObject shrinkJSON = new JSONObject();
        try {
            for (Map partition : partitions) {
                missingParam = !partition.containsKey("partitionLetter") ? "partitionLetter" : !partition.containsKey("partitionName") ? "partitionName" : !partition.containsKey("startOffset") ? "startOffset" : !partition.containsKey("endOffset") ? "endOffset" : null;
                if (missingParam != null) {
                    throw new APIException("GENERIC0003", null, new String[]{missingParam});
                }
                JSONObject partitionJSON = new JSONObject();
                partitionJSON.put("DRIVE_LETTER", partition.get("partitionLetter"));
                partitionJSON.put("DRIVE_NAME", partition.get("partitionName"));
                partitionJSON.put("IMAGE_PART_START_OFFSET", partition.get("startOffset"));
                partitionJSON.put("IMAGE_PART_END_OFFSET", partition.get("endOffset"));
                partitionsArray.put(partitionJSON);
            }
            diskJSON.put(diskNumber, partitionsArray);
            diskArray.put(diskJSON);
            JSONObject diskInfoJSON = new JSONObject();
            diskInfoJSON.put("DISK_INFO", diskArray);
            diskInfoJSON.put("REQ_TYPE", requestType);
            diskInfoJSON.put("OSD_RESOURCE_ID", resourceID);
            shrinkJSON.put("PartitionShrink", diskInfoJSON);
        } catch (JSONException e) {
            osdLogger.log(Level.WARNING,"Exception occurred while constructing shrink request JSON...",e);
        }
        return shrinkJSON;
    }

    /**
     * Reads the agent's reply from '<resourceID>_SHRINK_PARTITION_CACHE' without removing it, so
     * repeated polls return the same reply until a new request clears it. Only a reply with
     * REQ_TYPE 1 counts, and other types, such as shrink results, leave the flag false. Partitions
     * come from the first disk object of DISK_INFO, using its first key.
     */
    public Map getShrinkAvailabilityStatus(Long resourceID) {
        
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if (resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }

            Map responseMap = new HashMap();
            Boolean isShrinkAvailabilityResponseReceived = Boolean.FALSE;
            String shrinkCacheName = resourceID+"_"+"SHRINK_PARTITION_CACHE";
            Object shrinkJSONObj = ApiFactoryProvider.getCacheAccessAPI().getCache(shrinkCacheName, 2);
            JSONObject shrinkJSON = shrinkJSONObj!=null ? new JSONObject(shrinkJSONObj.toString()) : null;
            if (shrinkJSON != null && shrinkJSON.getInt("REQ_TYPE") == 1) {
                isShrinkAvailabilityResponseReceived = Boolean.TRUE;
                JSONArray diskInfoArray = shrinkJSON.getJSONArray("DISK_INFO");
                JSONObject diskInfoJSON = diskInfoArray.getJSONObject(0);
                JSONArray partitionsArray = diskInfoJSON.getJSONArray(diskInfoJSON.keys().next().toString());
                List partitions = new ArrayList();
                for (int i=0; i<partitionsArray.length(); i++) {
                    JSONObject partitionJSON = partitionsArray.getJSONObject(i);
                    Map partition = new HashMap();
                    partition.put("partitionLetter", partitionJSON.get("DRIVE_LETTER"));
                    partition.put("partitionName", partitionJSON.get("DRIVE_NAME"));
                    // IS_SHRINK_AVAILABLE 1 maps to true, and any other number maps to false.
                    partition.put("isShrinkAvailable", Integer.parseInt(partitionJSON.get("IS_SHRINK_AVAILABLE").toString()) == 1);
                    partition.put("maximumShrinkSize", partitionJSON.get("MAX_SHRINK_SIZE"));
                    partition.put("sizeAfterShrunk", partitionJSON.get("SIZE_AFTER_SHRINK"));
                    partitions.add(partition);
                }
                responseMap.put("partitions", partitions);
            }
            responseMap.put("isShrinkAvailabilityResponseReceived", isShrinkAvailabilityResponseReceived);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception occurred while getting Shrink availability...",e);
            throw new WebApplicationException();
        }
    }

    /**
     * Reads the same cache without removing it and accepts only REQ_TYPE 3 or 4. Type 3 sets the
     * overall isShrinkCompleted to true and type 4 sets it to false. For each partition,
     * SHRINK_STATE 2 is success and 3 means completed without shrinking. Any state other than 2
     * requires an Error object, whose fields and a KB URL are copied into the response.
     */
    public Map getShrinkStatus(Long resourceID) {
        
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if (resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }

            Map responseMap = new HashMap();
            Boolean isShrinkResponseReceived = Boolean.FALSE;
            String shrinkCacheName = resourceID+"_"+"SHRINK_PARTITION_CACHE";
            Object shrinkJSONObj = ApiFactoryProvider.getCacheAccessAPI().getCache(shrinkCacheName, 2);
            JSONObject shrinkJSON = shrinkJSONObj!=null ? new JSONObject(shrinkJSONObj.toString()) : null;
            if (shrinkJSON != null && (shrinkJSON.getInt("REQ_TYPE") == 3 || shrinkJSON.getInt("REQ_TYPE") == 4)) {
                isShrinkResponseReceived = Boolean.TRUE;
                Boolean isShrinkCompleted = shrinkJSON.getInt("REQ_TYPE") == 3;
                JSONArray diskInfoArray = shrinkJSON.getJSONArray("DISK_INFO");
                JSONObject diskInfoJSON = diskInfoArray.getJSONObject(0);
                JSONArray partitionsArray = diskInfoJSON.getJSONArray(diskInfoJSON.keys().next().toString());
                List partitions = new ArrayList();
                for (int i=0; i<partitionsArray.length(); i++) {
                    JSONObject partitionJSON = partitionsArray.getJSONObject(i);
                    Map partition = new HashMap();
                    partition.put("partitionLetter", partitionJSON.get("DRIVE_LETTER"));
                    partition.put("partitionName", partitionJSON.get("DRIVE_NAME"));
                    int shrinkState = Integer.parseInt(partitionJSON.get("SHRINK_STATE").toString());
                    Boolean isShrinkSuccess = shrinkState == 2;
                    partition.put("isShrinkCompleted", isShrinkSuccess || shrinkState == 3);
                    partition.put("isPartitionShrunk", isShrinkSuccess);
                    partition.put("maximumShrinkSize", partitionJSON.get("MAX_SHRINK_SIZE"));
                    partition.put("sizeAfterShrunk", partitionJSON.get("SIZE_AFTER_SHRINK"));
                    // readKBurl is a single top-level key, so when several partitions fail, the
                    // URL for the last one is the one kept.
                    if(!isShrinkSuccess){
                        JSONObject errorJSON = partitionJSON.getJSONObject("Error");
                        int errorCode = Integer.parseInt(errorJSON.get("SYSTEM_ERROR_CODE").toString());
                        partition.put("remarks", errorJSON.get("ERROR_MESSAGE"));
                        partition.put("internalErrorCode", errorJSON.get("INTERNAL_ERROR_CODE"));
                        partition.put("internalModule", errorJSON.get("INTERNAL_MODULE"));
                        partition.put("internalLineNumber", errorJSON.get("INTERNAL_LINE_NUM"));
                        partition.put("systemErrorCode", errorCode);
                        partition.put("systemModule", errorJSON.get("SYSTEM_MODULE"));
                        partition.put("systemLineNumber", errorJSON.get("SYSTEM_LINE_NUM"));
                        String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "SHRINK PARTITION"); //No I18N
                        responseMap.put("readKBurl", readKBURL);
                    }
                    partitions.add(partition);
                }
                responseMap.put("partitions", partitions);
                responseMap.put("isShrinkCompleted", isShrinkCompleted);
            }
            responseMap.put("isShrinkResponseReceived", isShrinkResponseReceived);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception occurred while getting Shrink status...",e);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Reports a client-side timeout for one step to the METrack listeners with code 80006, or
     * 80108 for the not-enough-space state. Known states map to a status name, and 'shrink' goes
     * to the shrink listener instead. Nothing in the database changes, and the response only
     * confirms that the report was made.
     */
    public Map updateResourceTimeout(Long resourceID, String state) {
        
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if (resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }
            
            Long remoteOfficeID = Long.parseLong(resourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            String status = null;
            boolean isShrink = false;
            // For example, 'diskInfo' maps to FETCH_PARTITION_FAILED. A null state throws
            // NullPointerException in the switch and ends as a bare WebApplicationException.
            switch (state) {
                case "copy":
                    status = "COPY_FAILED";
                    break;
                case "validate":
                    status = "VALIDATION_FAILED";
                    break;
                case "uninstall":
                    status = "UNINSTALLATION_FAILED";
                    break;
                case "install":
                    status = "INSTALLATION_FAILED";
                    break;
                case "diskInfo":
                    status = "FETCH_PARTITION_FAILED";
                    break;
                case "repoValidation":
                    status = "SHARE_VALIDATION_FAILED";
                    break;
                case "shareRepNotEnoughSpace":
                    status = "SHARE_REPO_NOT_ENOUGH_SPACE";
                    break;
                case "shrink":
                    isShrink = true;
                    break;
                default:
                    break;
            }
            // Any state outside the listed cases is rejected as an invalid resourceState.
            if(status==null && !isShrink) {
                throw new APIException("GENERIC0003", null, new String[]{"resourceState"});
            }
            if (isShrink) {
                OSDMETrackUtil.getInstance().invokeShrinkPartitionFailedMETrackListener(80006, 0);
            } else if (status.equals("SHARE_REPO_NOT_ENOUGH_SPACE")) {
                OSDMETrackUtil.getInstance().invokeShareRepositoryAddFailure(80108, status);
            } else {
                // The install type is 'automatic' for the local office and 'remoteOffice' for any
                // other office, as in the other failure reports.
                String agentInstallType = !remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE) ? "remoteOffice" : "automatic"; //No I18N
                OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener(status, 80006, remoteOfficeID , agentInstallType); //No I18N
            }
            Map responseMap = new HashMap();
            responseMap.put("isResourceTimeoutUpdated", Boolean.TRUE);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred while updating resource timeout...",e);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Starts image creation. It requires a reachable agent, a complete request map and a free
     * resource. It then stores the image rows, sends the request, deletes the resource's
     * ImagingAgentInstalled rows and schedules the event timeout for the new image. Because the
     * rows are stored first, a send failure leaves a recorded image marked failed. The response
     * returns the new imageID and the stored partition IDs.
     */
    public Map startImaging(Long resourceID, Map resourceMap, User user, Long customerId) {

        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if (resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }

            if(!OSDAgentUtil.getInstance().isAgentReachable(resourceID, "OSD",true)) {
                throw new APIException("OSDRESOURCE0004");
            }

            validateImageCreationMap(resourceMap);
            validateResourceFreeStatus(resourceID);

            // Validation already checked a trimmed copy of the name, and addImageCreation stores
            // the trimmed value as well.
            commonService.trimValues(resourceMap,new String[]{"imageName"});

            DataObject imageDO = addImageCreation(resourceID, resourceMap, user,customerId);
            sendImageCreationRequest(resourceID,imageDO,user);

            Criteria agentCriteria = new Criteria(Column.getColumn("ImagingAgentInstalled", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            SyMUtil.getPersistence().delete(agentCriteria);
            Long imageID = Long.parseLong(imageDO.getFirstValue("ImageDetails", "IMAGE_ID").toString());
            List<Long> imageIDs = new ArrayList();
            imageIDs.add(imageID);
            // The timeout scheduler takes a list, which here holds only the new image's ID.
            OSDUtil.getInstance().invokeEventTimeoutScheduler(imageIDs, 1);
            Map responseMap = new HashMap();
            responseMap.put("imageID", imageID);
            responseMap.put("partitionIDs", DBUtil.getColumnValuesAsList(imageDO.getRows("ImagePartitions"), "PARTITION_ID"));
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred while starting Image creation...",e);
            throw new WebApplicationException();
        }
    }

    /**
     * Checks the required keys in a fixed order and reports the first absent one. For example,
     * 'repositoryID' is reported when imageName is present and repositoryID is not. imageID is
     * required only when isImageRecreate parses as true, in any case. The diskInfo keys are
     * checked next. Then the name, the repository, the optional imageID, the compression level and
     * the memory usage are validated.
     */
    private void validateImageCreationMap(Map resourceMap) throws APIException {

        if(resourceMap.isEmpty()){
            throw APIException.noDataAvailable();
        }
        String missingParam = null;
        missingParam = !resourceMap.containsKey("imageName") ? "imageName": missingParam;
        missingParam = missingParam == null && !resourceMap.containsKey("repositoryID") ? "repositoryID": missingParam;
        missingParam = missingParam == null && !resourceMap.containsKey("operatingSystem") ? "operatingSystem": missingParam;
        missingParam = missingParam == null && !resourceMap.containsKey("diskInfo") ? "diskInfo": missingParam;
        missingParam = missingParam == null && !resourceMap.containsKey("compressionLevel") ? "compressionLevel": missingParam;
        missingParam = missingParam == null && !resourceMap.containsKey("memoryUsage") ? "memoryUsage": missingParam;
        missingParam = missingParam == null && !resourceMap.containsKey("isImageRecreate") ? "isImageRecreate": missingParam;
        // String.valueOf turns a null value into the text 'null', which parses as false, so an
        // isImageRecreate without a value does not also demand imageID.
        Boolean isImageRecreate = Boolean.parseBoolean(String.valueOf(resourceMap.get("isImageRecreate")));
        missingParam = missingParam == null && isImageRecreate && !resourceMap.containsKey("imageID") ? "imageID": missingParam;
        Map diskInfoMap = (Map) resourceMap.get("diskInfo");
        missingParam = missingParam == null && !diskInfoMap.containsKey("diskNumber") ? "diskNumber": missingParam;
        missingParam = missingParam == null && !diskInfoMap.containsKey("diskSize") ? "diskSize": missingParam;
        missingParam = missingParam == null && !diskInfoMap.containsKey("diskDriveType") ? "diskDriveType": missingParam;
        missingParam = missingParam == null && !diskInfoMap.containsKey("diskStyle") ? "diskStyle": missingParam;
        missingParam = missingParam == null && !diskInfoMap.containsKey("biosMode") ? "biosMode": missingParam;
        missingParam = missingParam == null && !diskInfoMap.containsKey("secureBootMode") ? "secureBootMode": missingParam;
        missingParam = missingParam == null && !diskInfoMap.containsKey("partitions") ? "partitions": missingParam;
        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[]{missingParam});
        }
        
        new ImagingService().validateImageName(resourceMap.get("imageName").toString().trim());
        new RepositoryService().validateExistingImageRepository(Long.parseLong(resourceMap.get("repositoryID").toString()));
        if(resourceMap.containsKey("imageID")){
            new ImagingService().validateExistingImage(Long.parseLong(resourceMap.get("imageID").toString()));
        }
        // compressionLevel and memoryUsage must parse as integers and appear in their allowed
        // arrays. For example, a level absent from AVAILABLE_COMPRESSION_LEVELS gives
        // OSDIMAGE0023.
        if(IntStream.of(ImagingServiceConstants.AVAILABLE_COMPRESSION_LEVELS).noneMatch(x -> x == Integer.parseInt(resourceMap.get("compressionLevel").toString()))){
            throw new APIException("OSDIMAGE0023");
        }
        if(IntStream.of(ImagingServiceConstants.AVAILABLE_MEMORY_USAGE).noneMatch(x -> x == Integer.parseInt(resourceMap.get("memoryUsage").toString()))){
            throw new APIException("OSDIMAGE0024");
        }
    }

    /**
     * Lists the required partition keys, with two conditional groups. isShrinkCompleted true also
     * needs isPartitionShrunk and both sizes, and a completed but unsuccessful shrink also needs
     * remarks and six error fields. For example, {isShrinkCompleted: true, isPartitionShrunk:
     * false} without remarks reports 'remarks' once the earlier keys are present. addImageCreation
     * calls this per partition before building its rows.
     */
    private void validatePartitionMap(Map partitionMap) throws APIException {
        
        String missingParam = null;
        missingParam = !partitionMap.containsKey("partitionName") ? "partitionName": missingParam;
        missingParam = missingParam == null && !partitionMap.containsKey("partitionLetter") ? "partitionLetter": missingParam;
        missingParam = missingParam == null && !partitionMap.containsKey("fileSystem") ? "fileSystem": missingParam;
        missingParam = missingParam == null && !partitionMap.containsKey("totalSpace") ? "totalSpace": missingParam;
        missingParam = missingParam == null && !partitionMap.containsKey("usedSpace") ? "usedSpace": missingParam;
        missingParam = missingParam == null && !partitionMap.containsKey("partitionType") ? "partitionType": missingParam;
        missingParam = missingParam == null && !partitionMap.containsKey("startOffset") ? "startOffset": missingParam;
        missingParam = missingParam == null && !partitionMap.containsKey("endOffset") ? "endOffset": missingParam;
        missingParam = missingParam == null && !partitionMap.containsKey("isEncrypted") ? "isEncrypted": missingParam;
        missingParam = missingParam == null && !partitionMap.containsKey("isShrinkCompleted") ? "isShrinkCompleted": missingParam;
        Boolean isShrinkCompleted = Boolean.parseBoolean(String.valueOf(partitionMap.get("isShrinkCompleted")));
        missingParam = missingParam == null && isShrinkCompleted && !partitionMap.containsKey("isPartitionShrunk") ? "isPartitionShrunk": missingParam;
        missingParam = missingParam == null && isShrinkCompleted && !partitionMap.containsKey("maximumShrinkSize") ? "maximumShrinkSize": missingParam;
        missingParam = missingParam == null && isShrinkCompleted && !partitionMap.containsKey("sizeAfterShrunk") ? "sizeAfterShrunk": missingParam;
        if(isShrinkCompleted){
            Boolean isShrinkSuccess = Boolean.parseBoolean(String.valueOf(partitionMap.get("isPartitionShrunk")));
            missingParam = missingParam == null && !isShrinkSuccess && !partitionMap.containsKey("remarks") ? "remarks": missingParam;
            missingParam = missingParam == null && !isShrinkSuccess && !partitionMap.containsKey("internalErrorCode") ? "internalErrorCode": missingParam;
            missingParam = missingParam == null && !isShrinkSuccess && !partitionMap.containsKey("internalModule") ? "internalModule": missingParam;
            missingParam = missingParam == null && !isShrinkSuccess && !partitionMap.containsKey("internalLineNumber") ? "internalLineNumber": missingParam;
            missingParam = missingParam == null && !isShrinkSuccess && !partitionMap.containsKey("systemErrorCode") ? "systemErrorCode": missingParam;
            missingParam = missingParam == null && !isShrinkSuccess && !partitionMap.containsKey("systemModule") ? "systemModule": missingParam;
            missingParam = missingParam == null && !isShrinkSuccess && !partitionMap.containsKey("systemLineNumber") ? "systemLineNumber": missingParam;
        }
        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[]{missingParam});
        }
    }

    /**
     * Builds one DataObject for a new image and adds it in a single persistence call. It holds the
     * ImageDetails row, its imaging attributes, an optional recreation link, the per-partition
     * rows and an overall progress row. Child rows take IMAGE_ID and PARTITION_ID from parent rows
     * built earlier in this method, so parents must be created first.
     */
    private DataObject addImageCreation(Long resourceID, Map resourceMap, User user, Long customerId) throws APIException {
        
        try {
            Map diskInfoMap = (Map) resourceMap.get("diskInfo");
            DataObject imageDO = SyMUtil.getPersistence().constructDataObject();

            Row imageDetailsRow = new Row("ImageDetails");
            imageDetailsRow.set("OSD_RESOURCE_ID", resourceID);
            imageDetailsRow.set("CUSTOMER_ID", customerId);
            imageDetailsRow.set("IMAGE_NAME", resourceMap.get("imageName").toString().trim());
            imageDetailsRow.set("IMAGE_TYPE", 1);
            imageDetailsRow.set("IMAGE_CREATED_BY", user.getName());
            imageDetailsRow.set("IMAGE_INITIATED_TIME", System.currentTimeMillis());
            imageDetailsRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            imageDetailsRow.set("IMAGE_LOCATION_ID", resourceMap.get("repositoryID"));
            imageDetailsRow.set("CAPTURED_OS", resourceMap.get("operatingSystem"));
            imageDetailsRow.set("IS_IMAGE_AVAILABLE", Boolean.FALSE);
            imageDetailsRow.set("DISK_NUMBER", Integer.parseInt(diskInfoMap.get("diskNumber").toString()));
            imageDetailsRow.set("BIOS_MODE", diskInfoMap.get("biosMode"));
            imageDetailsRow.set("HARD_DISK_SIZE", diskInfoMap.get("diskSize"));
            imageDetailsRow.set("DISK_DRIVE_TYPE", diskInfoMap.get("diskDriveType"));
            imageDetailsRow.set("SECURE_BOOT", diskInfoMap.get("secureBootMode"));
            imageDetailsRow.set("DISK_STYLE", diskInfoMap.get("diskStyle"));
            imageDetailsRow.set("IS_GPT_EFI_AVAILABLE", false);
            // RECREATE_TYPE is 1 for a recreate and 0 for a new image. For a recreate, the row
            // below links the new image to the given imageID.
            Boolean isImageRecreate = Boolean.parseBoolean(resourceMap.get("isImageRecreate").toString());
            imageDetailsRow.set("RECREATE_TYPE", isImageRecreate ? 1 : 0);
            imageDO.addRow(imageDetailsRow);

            // A 32-character code drawn from letters and digits is stored as ENCRYPTION_KEY.
            // IS_ENCRYPTED comes from the ENABLE_IMAGE_ENCRYPTION parameter string, parsed as a
            // boolean.
            String generateCode = OSDUtil.getInstance().generateRandomCode("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890", 32);
            String isImageEncryptionEnable = OSDUtil.getInstance().getOSDParameter("ENABLE_IMAGE_ENCRYPTION"); // No I18N
            Row imagingAttributesRow = new Row("OSImagingAttributes");
            imagingAttributesRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
            imagingAttributesRow.set("COMPRESSION_TYPE", resourceMap.get("compressionLevel"));
            imagingAttributesRow.set("MEMORY_USAGE_LEVEL", resourceMap.get("memoryUsage"));
            imagingAttributesRow.set("IS_ENCRYPTED", Boolean.parseBoolean(isImageEncryptionEnable));
            imagingAttributesRow.set("ENCRYPTION_LIB", 0);
            imagingAttributesRow.set("ENCRYPTION_KEY", generateCode);
            imageDO.addRow(imagingAttributesRow);
            
            if (isImageRecreate) {
            	Row imageRecreationRow = new Row("ImageRecreationDetails");
                imageRecreationRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
                imageRecreationRow.set("RECREATED_IMAGE_ID", resourceMap.get("imageID"));
                imageDO.addRow(imageRecreationRow);
			}

            // overallImageSize adds up, per partition, the total space of encrypted partitions and
            // the used space of the others. For example, an encrypted partition of 100 with 40
            // used plus an unencrypted one with 30 used gives 130, in the units the client sent.
            Long overallImageSize = 0l;
            List<Map> partitions = (ArrayList) diskInfoMap.get("partitions");
            for (Map partition : partitions) {
                validatePartitionMap(partition);

                Row partitionRow = new Row("ImagePartitions");
                partitionRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
                partitionRow.set("PARTITION_NAME", partition.get("partitionName"));
                partitionRow.set("PARTITION_LETTER", partition.get("partitionLetter"));
                partitionRow.set("PARTITION_FILE_TYPE", partition.get("fileSystem"));
                Long totalSpace = Long.valueOf(partition.get("totalSpace").toString());
                Long usedSpace = Long.valueOf(partition.get("usedSpace").toString());
                partitionRow.set("PARTITION_CAPACITY", totalSpace);
                partitionRow.set("PARTITION_USED_SPACE", usedSpace);
                partitionRow.set("PARTITION_TYPE", Integer.parseInt(partition.get("partitionType").toString()));
                partitionRow.set("PARTITION_START_OFFSET", Long.valueOf(partition.get("startOffset").toString()));
                partitionRow.set("PARTITION_END_OFFSET", Long.valueOf(partition.get("endOffset").toString()));
                Boolean isEncrypted = Boolean.parseBoolean(partition.get("isEncrypted").toString());
                partitionRow.set("IS_ENCRYPTED", isEncrypted);
                imageDO.addRow(partitionRow);

                // Each partition gets its own ImageInProgress row with zero progress. The overall
                // row added after the loop uses PARTITION_ID -1.
                Row partitionInProgressRow = new Row("ImageInProgress");
                partitionInProgressRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
                partitionInProgressRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                partitionInProgressRow.set("INPROGRESS_TYPE", 4);
                if (isEncrypted) {
                    partitionInProgressRow.set("IMAGE_SIZE", totalSpace);
                    overallImageSize += totalSpace;
                } else {
                    partitionInProgressRow.set("IMAGE_SIZE", usedSpace);
                    overallImageSize += usedSpace;
                }
                partitionInProgressRow.set("COMPLETED_SIZE", 0);
                partitionInProgressRow.set("COMPLETED_PERCENT", 0.0f);
                partitionInProgressRow.set("ESTIMATED_TIME", 0);
                partitionInProgressRow.set("SPEED", 0);
                imageDO.addRow(partitionInProgressRow);

                // A ShrinkPartitionDetails row is added only for a completed shrink: status 1 with
                // a localized success remark, or -1 with the client's remarks plus a
                // ShrinkPartitionErrorCode row. Partitions without a completed shrink get no
                // shrink rows, and sendImageCreationRequest reports them as not shrinkable.
                Boolean isShrinkCompleted = Boolean.parseBoolean(partition.get("isShrinkCompleted").toString());
                Row shrinkPartitionRow = new Row("ShrinkPartitionDetails");
                shrinkPartitionRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                shrinkPartitionRow.set("MAX_SHRINK_SIZE", partition.get("maximumShrinkSize"));
                shrinkPartitionRow.set("SIZE_AFTER_SHRINK", partition.get("sizeAfterShrunk"));
                if (isShrinkCompleted) {
                    Boolean isShrinkSuccess = Boolean.parseBoolean(partition.get("isPartitionShrunk").toString());
                    if (isShrinkSuccess) {
                        shrinkPartitionRow.set("SHRINK_STATUS", 1);
                        shrinkPartitionRow.set("REMARKS", I18N.getMsg("osd.imaging.shrink.SHRINK_SUCCESS")); // No I18N
                        imageDO.addRow(shrinkPartitionRow);
                    } else {
                        shrinkPartitionRow.set("SHRINK_STATUS", -1);
                        shrinkPartitionRow.set("REMARKS", partition.get("remarks"));
                        imageDO.addRow(shrinkPartitionRow);
                        Row shrinkPartitionErrorRow = new Row("ShrinkPartitionErrorCode");
                        shrinkPartitionErrorRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                        shrinkPartitionErrorRow.set("INTERNAL_ERROR_CODE", partition.get("internalErrorCode"));
                        shrinkPartitionErrorRow.set("INTERNAL_MODULE", partition.get("internalModule"));
                        shrinkPartitionErrorRow.set("INTERNAL_LINE_NUMBER", partition.get("internalLineNumber"));
                        shrinkPartitionErrorRow.set("SYSTEM_ERROR_CODE", partition.get("systemErrorCode"));
                        shrinkPartitionErrorRow.set("SYSTEM_MODULE", partition.get("systemModule"));
                        shrinkPartitionErrorRow.set("SYSTEM_LINE_NUMBER", partition.get("systemLineNumber"));
                        imageDO.addRow(shrinkPartitionErrorRow);
                    }
                }
            }

            Row overallInProgressRow = new Row("ImageInProgress");
            overallInProgressRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
            overallInProgressRow.set("INPROGRESS_TYPE", 4);
            overallInProgressRow.set("PARTITION_ID", -1);
            overallInProgressRow.set("IMAGE_SIZE", overallImageSize);
            overallInProgressRow.set("COMPLETED_SIZE", 0);
            overallInProgressRow.set("COMPLETED_PERCENT", 0.0f);
            overallInProgressRow.set("ESTIMATED_TIME", 0);
            overallInProgressRow.set("SPEED", 0);
            imageDO.addRow(overallInProgressRow);
            // Any failure while building or adding the rows is logged and rethrown as GENERIC0005
            // with the exception's message.
            SyMUtil.getPersistence().add(imageDO);
            return imageDO;
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred while adding Image creation details..",e);
            throw new APIException("GENERIC0005",e.getMessage(),new String[0]);
        }
    }

    /**
     * Builds the OSDRequest JSON for the agent from the stored image rows and the share repository
     * and hands it to processImageDetails, then logs the request and adds an event. An exception
     * after the ImageDetails row is read is caught. The image is then marked with status 0,
     * communication-failure remarks and error code 61001, and the method returns normally, so
     * startImaging still answers.
     */
    private void sendImageCreationRequest(Long resourceID, DataObject imageDO, User user) throws Exception {
        
        Row imageDetailsRow = imageDO.getRow("ImageDetails");
        try {
            Row imagingAttributesRow = imageDO.getRow("OSImagingAttributes");
            Iterator partitionsIterator = imageDO.getRows("ImagePartitions");
            JSONArray partitionsArray = new JSONArray();
            while (partitionsIterator.hasNext()) {
                Row partitionRow = (Row) partitionsIterator.next();
                JSONObject partitionObj = new JSONObject();
                partitionObj.put("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                partitionObj.put("DRIVE_NAME", partitionRow.get("PARTITION_NAME"));
                partitionObj.put("DRIVE_LETTER", partitionRow.get("PARTITION_LETTER"));
                partitionObj.put("IMAGE_PART_START_OFFSET", partitionRow.get("PARTITION_START_OFFSET"));
                partitionObj.put("IMAGE_PART_END_OFFSET", partitionRow.get("PARTITION_END_OFFSET"));
                // A partition is sent as shrinkable only if its ShrinkPartitionDetails row has
                // SHRINK_STATUS 1. Failed shrinks, stored as -1, and partitions without a row both
                // send IS_SHRINK_AVAILABLE 0.
                Criteria shrinkCriteria = new Criteria(Column.getColumn("ShrinkPartitionDetails", "PARTITION_ID"), partitionRow.get("PARTITION_ID"), QueryConstants.EQUAL);
                shrinkCriteria = shrinkCriteria.and(new Criteria (Column.getColumn("ShrinkPartitionDetails", "SHRINK_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
                Row shrinkPartitionRow = imageDO.getRow("ShrinkPartitionDetails", shrinkCriteria);
                if(shrinkPartitionRow != null) {
                    partitionObj.put("IS_SHRINK_AVAILABLE", 1);
                    partitionObj.put("MAX_SHRINK_SIZE", shrinkPartitionRow.get("MAX_SHRINK_SIZE"));
                    partitionObj.put("SIZE_AFTER_SHRINK", shrinkPartitionRow.get("SIZE_AFTER_SHRINK"));
                } else {
                    partitionObj.put("IS_SHRINK_AVAILABLE", 0);
                }
                partitionsArray.put(partitionObj);
            }

            JSONObject requestObj = new JSONObject();
            JSONObject imageCreationObj = new JSONObject();
            JSONObject selectedItems = new JSONObject();
            selectedItems.put("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
            JSONObject physicalDiskObj = new JSONObject();
            // Partitions are keyed by disk number inside a one-element DISK_INFO array, the same
            // layout that the shrink requests use.
            physicalDiskObj.put(imageDetailsRow.get("DISK_NUMBER").toString(), partitionsArray);
            selectedItems.put("DISK_INFO", new JSONArray().put(physicalDiskObj));

            Long repositoryID = Long.parseLong(imageDetailsRow.get("IMAGE_LOCATION_ID").toString());
            Criteria repositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(repositoryCriteria);
            Long credentialID = Long.parseLong(repositoryDO.getFirstValue("ShareRepository", "SHARE_CREDENTIAL_ID").toString());
            String repositoryPath = repositoryDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();
            String shareIP = repositoryDO.getFirstValue("ShareRepository", "IP_ADDRESS").toString();
            String shareFQDN = repositoryDO.getFirstValue("ShareRepository", "FQDN").toString();
            int lastShareAccess = Integer.parseInt(repositoryDO.getFirstValue("ShareRepository", "LAST_ACCESS").toString());
            String imageName = imageDetailsRow.get("IMAGE_NAME").toString();
            int storageType = 1;

            JSONObject storageDetails = new JSONObject();
            storageDetails.put("SHARE_REPOSITORY_ID", repositoryID);
            storageDetails.put("STORAGE_TYPE", storageType);
            storageDetails.put("SAVE_LOCATION", repositoryPath);
            storageDetails.put("IP_ADDRESS", shareIP);
            storageDetails.put("FQDN", shareFQDN);
            storageDetails.put("LAST_ACCESS", lastShareAccess);
            // The image file name is the image name with '.osdi' appended, so 'Win11Base' becomes
            // 'Win11Base.osdi'.
            storageDetails.put("FILE_NAME", imageName + ".osdi");

            // storageType is fixed at 1 above, so the credential block always runs for these
            // requests.
            if (storageType == 1) {
                Map credentialDetailsMap = domainService.getCredentialDetails(credentialID);
                String computerName = "";
                // The share host is taken from the UNC path: the text after the leading double
                // backslash, up to the next backslash or to the end when there is none. For
                // example, \\fs01\images gives 'fs01', and \\fs01 also gives 'fs01'.
                if(repositoryPath.indexOf("\\",2) == -1){
                    computerName = repositoryPath.substring(repositoryPath.indexOf("\\\\")+2);
                }else {
                    computerName = repositoryPath.substring(repositoryPath.indexOf("\\\\")+2,repositoryPath.indexOf("\\",2));
                }
                storageDetails.put("ID", credentialID);
                storageDetails.put("DOMAIN_NAME", credentialDetailsMap.get("domainName"));
                storageDetails.put("COMPUTER_NAME", computerName);
                storageDetails.put("NAME", credentialDetailsMap.get("userName"));
                storageDetails.put("DESCRIPTION", credentialDetailsMap.get("encryptedPassword"));
                storageDetails.put("ENC_TYPE", credentialDetailsMap.get("encryptionType"));
            }
            selectedItems.put("STORAGE_DETAILS", storageDetails);
            selectedItems.put("ENCRYPTION_DETAILS", OSDAgentUtil.getInstance().getImageEncryptionDetails(imageDO));
            selectedItems.put("MEMORY_USAGE_LEVEL", imagingAttributesRow.get("MEMORY_USAGE_LEVEL"));
            selectedItems.put("COMPRESSION_LEVEL", imagingAttributesRow.get("COMPRESSION_TYPE"));
            selectedItems.put("COMPRESSION_LIBRARY", 0);
            selectedItems.put("AUTOMATIC_DRIVER_COLLECTION", commonService.isAutomaticDriverCollectionEnabled());
            imageCreationObj.put("ACTIVE_APPLICATION", 4);
            imageCreationObj.put("REQUEST_TYPE", 1);
            imageCreationObj.put("ImageCreation", selectedItems);
            requestObj.put("OSDRequest", imageCreationObj);

            OSDImagingUtil.getInstance().processImageDetails(requestObj.toString(), resourceID, resourceID, "OSD");

            Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            OSDLogUtil.getInstance().logImageCreation((Long) imageDetailsRow.get("IMAGE_ID"), imageName, ResourceUtil.getInstance().getResourceDO(resourceCriteria).getFirstValue("OSDResource", "COMPUTER_NAME").toString(), (Long) imageDetailsRow.get("IMAGE_INITIATED_TIME"), "REQUEST_SENT", null); // No I18N
            String i18nKey = "osd.imgLib.imaging.IMAGE_START_EVENT";
            Object i18nArgs = imageName;
            DCEventLogUtil.getInstance().addEvent(10000, user.getName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception while starting Image Creation...",e);
            imageDetailsRow.set("IMAGE_STATUS" , 0);
            imageDetailsRow.set("IMAGE_CREATED_TIME" , System.currentTimeMillis());
            imageDetailsRow.set("LAST_UPDATED_TIME" , System.currentTimeMillis());
            imageDetailsRow.set("REMARKS" , I18N.getMsg("osd.common.COMMUNICATION_FAILED"));
            imageDetailsRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.common.WS_NOT_CONNECTED"), null));
            imageDO.updateRow(imageDetailsRow);
            SyMUtil.getPersistence().update(imageDO);
            OSDAgentUtil.getInstance().updateImageErrorCode(Long.valueOf(imageDetailsRow.get("IMAGE_ID").toString()), 61001, 0, -1, -1, -1, -1, -1);
        }
    }

    /**
     * Adds or updates several resources in one pass. All entries are validated first, then the
     * resource, remote office and credential tables are loaded once and checked in memory. A new
     * computer is created with a credential mapping. An existing one, matched by upper-cased
     * names, gets its agent type merged and its optional fields, branch office and credential
     * updated. The DataObject is saved after each entry, so a later failure leaves earlier entries
     * stored.
     */
    public Map addResources(Map resources, Long customerId) {
        
        try {
            List<Map> resourceList = (List) resources.get("computers");
            validateResources(resourceList);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(null);
            DataObject remoteOfficeDO = com.me.osd.common.core.OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDO(null);
            DataObject credentialDO = OSDDomainUtil.getInstance().getDomainCredentialDO(null);
            Map<String,Long> domainRootCredentialMap = new HashMap();
            List<Long> resourceIDList = new ArrayList();
            
            for(Map resourceMap : resourceList){
                // Names are upper-cased before they are matched and stored, so 'pc1' and 'PC1' are
                // the same computer here.
                String computerName = resourceMap.get("computerName").toString().toUpperCase();
                String domainName = resourceMap.get("domainName").toString().toUpperCase();
                Long remoteOfficeID = Long.parseLong(resourceMap.get("remoteOfficeID").toString());
                int agentType = getAgentType(resourceMap.get("resourceType").toString());
                
                // A non-local office must have an OSDDSDetails row in the preloaded remote office
                // data, or the request stops with OSDCOMMON0015.
                if(!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                    Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("OSDDSDetails","BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
                    if(remoteOfficeDO.getRow("OSDDSDetails",remoteOfficeCriteria) == null) {
                        throw new APIException("OSDCOMMON0015");
                    }
                }
                
                // An explicit credentialID must exist in the preloaded credentials. Otherwise the
                // domain's root credential is used, looked up once per domain and kept in
                // domainRootCredentialMap, so ten computers in one domain need one lookup. A
                // domain without a positive root credential stops the request with OSDCOMMON0027.
                Long credentialID = -1L;
                if(resourceMap.containsKey("credentialID")) {
                    credentialID = Long.parseLong(resourceMap.get("credentialID").toString());
                    Criteria credentialCriteria = new Criteria(Column.getColumn("Credential","CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
                    if(credentialDO.getRow("Credential",credentialCriteria) == null) {
                        throw new APIException("OSDCOMMON0011");
                    }
                }else if(domainRootCredentialMap.containsKey(domainName)) {
                    credentialID = domainRootCredentialMap.get(domainName);
                } else {
                    credentialID = OSDUtil.getInstance().getRootCredentialIDForDomain(domainName, customerId);
                    if(credentialID <= 0) {
                        throw new APIException("OSDCOMMON0027",null,new String[]{domainName});
                    }
                    domainRootCredentialMap.put(domainName, credentialID);
                }

                Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), computerName, 0, Boolean.FALSE);
                resourceCriteria = resourceCriteria.and(new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), domainName ,0, Boolean.FALSE));
                
                Row resourceRow = resourceDO.getRow("OSDResource",resourceCriteria);
                String macAddress = null, ipAddress = null, serviceTag = null;
                boolean isMacAvailable = false, isIPAvailable = false, isServiceTagAvailable = false;
                if(resourceMap.containsKey("macAddress")) {
                    macAddress = resourceMap.get("macAddress").toString();
                    isMacAvailable = true;
                }
                if(resourceMap.containsKey("ipAddress")) {
                    ipAddress = resourceMap.get("ipAddress").toString();
                    isIPAvailable = true;
                }
                if(resourceMap.containsKey("serviceTag")) {
                    serviceTag = resourceMap.get("serviceTag").toString();
                    isServiceTagAvailable = true;
                }
                if(resourceRow==null){
                    // A new resource gets its IP by re-reading and updating the created row. Only
                    // the IP is written to the new row on this path.
                    Long resourceID = OSDUtil.getInstance().addOSDResource(computerName, domainName, remoteOfficeID, agentType,customerId);
                    if (isIPAvailable) {
                        DataObject resDO = SyMUtil.getPersistence().get("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
                        Row resRow = resDO.getFirstRow("OSDResource");
                        resRow.set("IP_ADDRESS", ipAddress);
                        resDO.updateRow(resRow);
                        SyMUtil.getPersistence().update(resDO);
                    }
                    Row credentialMappingRow = new Row("ResourceCredentialMapping");
                    credentialMappingRow.set("OSD_RESOURCE_ID", resourceID);
                    credentialMappingRow.set("CREDENTIAL_ID", credentialID);
                    // The mapping row goes into the preloaded DataObject and is saved by the
                    // update that follows both branches.
                    resourceDO.addRow(credentialMappingRow);
                    resourceIDList.add(resourceID);
                } else {
                    Long resourceID = Long.parseLong(resourceRow.get("OSD_RESOURCE_ID").toString());
                    agentType = OSDUtil.getInstance().getCombinedAgentType(Integer.parseInt(resourceRow.get("AGENT_TYPE").toString()), agentType);
                    resourceRow.set("AGENT_TYPE", agentType);
                    if(isMacAvailable) {
                        resourceRow.set("MAC_ADDRESS", resourceMap.get("macAddress"));
                    }
                    if(isIPAvailable) {
                        resourceRow.set("IP_ADDRESS", ipAddress);
                    }
                    if(isServiceTagAvailable) {
                        resourceRow.set("SERIAL_NUMBER", serviceTag);
                    }
                    resourceDO.updateRow(resourceRow);
                    Row resourceRORow = resourceDO.getRow("OSDResourceBranchOfficeRel",new Criteria(Column.getColumn("OSDResourceBranchOfficeRel", "OSD_RESOURCE_ID"),resourceID,QueryConstants.EQUAL));
                    resourceRORow.set("BRANCH_OFFICE_ID", remoteOfficeID);
                    resourceDO.updateRow(resourceRORow);

                    Row resourceCredentialRow = resourceDO.getRow("ResourceCredentialMapping",new Criteria(Column.getColumn("ResourceCredentialMapping", "OSD_RESOURCE_ID"),resourceID,QueryConstants.EQUAL));
                    // An existing mapping is replaced only when an explicit credentialID was
                    // given. When no mapping exists, one is created with the credential chosen
                    // above.
                    if(resourceCredentialRow!=null) {
                        if(resourceMap.containsKey("credentialID")){
                            resourceCredentialRow.set("CREDENTIAL_ID", credentialID);
                            resourceDO.updateRow(resourceCredentialRow);
                        }
                    } else {
                        resourceCredentialRow = new Row("ResourceCredentialMapping");
                        resourceCredentialRow.set("OSD_RESOURCE_ID", resourceID);
                        resourceCredentialRow.set("CREDENTIAL_ID", credentialID);
                        resourceDO.addRow(resourceCredentialRow);
                    }
                    resourceIDList.add(resourceID);
                }
                SyMUtil.getPersistence().update(resourceDO);
                // The counts apply when the agent type after merging equals 8, the value
                // getAgentType gives for 'zeroTouch'. Each given identifier is counted, plus one
                // extra count when all three are given.
                if(agentType == 8) {
                    if (isMacAvailable) {
                        OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_ADD_TARGET_WITH_MAC");
                    }
                    if (isIPAvailable) {
                        OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_ADD_TARGET_WITH_IP");
                    }
                    if (isServiceTagAvailable) {
                        OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_ADD_TARGET_WITH_SERIAL_NO");
                    }
                    if (isIPAvailable && isMacAvailable && isServiceTagAvailable) {
                        OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_ADD_TARGET_WITH_MAC_SERIAL_NO_AND_IP");
                    }
                }
            }
            Map responseMap = new HashMap();
            responseMap.put("resourceIDs", resourceIDList);
            return responseMap;
        }catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred while adding resources...",e);
            throw new WebApplicationException();
        }
    }

    /**
     * Wraps the single ID in a list for removeResources and returns its APIException as an error
     * response.
     */
    public Map removeResource(Long resourceID, String resourceType) {
        
        try {
            List resourceIDList = new ArrayList();
            resourceIDList.add(resourceID);
            return removeResources(resourceIDList, resourceType);
        }catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }
    
    /**
     * Expects resourceIDs as a list, plus a resourceType. removeResources already turns other
     * failures into APIException, so this single catch covers every failure from that call.
     */
    public Map removeResource(Map resourceMap) {
        
        try {
            String missingParam = !resourceMap.containsKey("resourceIDs") ? "resourceIDs" : !resourceMap.containsKey("resourceType") ? "resourceType" : null;
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }
            
            List resourceIDList = (ArrayList) resourceMap.get("resourceIDs");
            
            return removeResources(resourceIDList,resourceMap.get("resourceType").toString());
        }catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }
    
    /**
     * Removes one component type from each listed resource without deleting any rows. AGENT_TYPE
     * is replaced by getRemovedAgentType, applied to the stored value and the type's agent value.
     * All changed rows are saved in one update. An unknown type string maps to 0 through
     * getAgentType and is passed on as 0.
     */
    public Map removeResources(List resourceList, String resourceType) throws APIException {
        try {
            Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"),resourceList.toArray(),QueryConstants.IN);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(resourceCriteria);
            if(resourceDO != null && resourceDO.isEmpty() && resourceDO.size("OSDResource")!=resourceList.size()) {
                throw new APIException("OSDRESOURCE0001");
            }

            int agentType = getAgentType(resourceType);
            Iterator<Row> resourceIte = resourceDO.getRows("OSDResource");
            while(resourceIte.hasNext()) {
                Row resourceRow = resourceIte.next();
                int remainingAgentType = OSDUtil.getInstance().getRemovedAgentType(Integer.parseInt(resourceRow.get("AGENT_TYPE").toString()), agentType);
                resourceRow.set("AGENT_TYPE", remainingAgentType);
                resourceDO.updateRow(resourceRow);
            }
            SyMUtil.getPersistence().update(resourceDO);

            Map responseMap = new HashMap();
            responseMap.put("isResourceRemoved", Boolean.TRUE);
            return responseMap;
        } catch (APIException e) {
            throw e;
        } catch(Exception e) {
            osdLogger.log(Level.WARNING,"Exception occurred while removing resources...",e);
            throw new APIException("GENERIC0005");
        }
    }
    
    public Map updateResourceDetails(Long resourceID, Map resourceMap) {
        
        try {
            if(resourceMap.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
            if(resourceDO == null || resourceDO.isEmpty()) {
                throw new APIException("OSDRESOURCE0001");
            }
            
            if(resourceMap.containsKey("credentialID")) {
                Long credentialID = Long.parseLong(resourceMap.get("credentialID").toString());
                domainService.validateExistingCredential(credentialID);
                Row resourceCredentialRow = resourceDO.getRow("ResourceCredentialMapping",new Criteria(Column.getColumn("ResourceCredentialMapping", "OSD_RESOURCE_ID"),resourceID,QueryConstants.EQUAL));
                if(resourceCredentialRow!=null) {
                    resourceCredentialRow.set("CREDENTIAL_ID", credentialID);
                    resourceDO.updateRow(resourceCredentialRow);
                }else {
                    resourceCredentialRow = new Row("ResourceCredentialMapping");
                    resourceCredentialRow.set("CREDENTIAL_ID", credentialID);
                    resourceCredentialRow.set("OSD_RESOURCE_ID", resourceID);
                    resourceDO.addRow(resourceCredentialRow);
                }
            }
            
            if(resourceMap.containsKey("ipAddress")) {
                String ipAddress = resourceMap.get("ipAddress").toString();
                computerSettingsService.validateIPAddress(ipAddress);
                resourceDO.set("OSDResource", "IP_ADDRESS", ipAddress);
            }
            
            if(resourceMap.containsKey("resourceType")) {
                int agentType = getAgentType(resourceMap.get("resourceType").toString());
                agentType = OSDUtil.getInstance().getCombinedAgentType(Integer.parseInt(resourceDO.getFirstValue("OSDResource", "AGENT_TYPE").toString()), agentType);
                resourceDO.set("OSDResource", "AGENT_TYPE", agentType);
            }
            SyMUtil.getPersistence().update(resourceDO);

            Map responseMap = new HashMap();
            responseMap.put("isResourceUpdated", Boolean.TRUE);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch(Exception e) {
            osdLogger.log(Level.WARNING,"Exception occurred while updating resource...",e);
            throw new WebApplicationException();
        }
    }

    /**
     * An empty list passes without a query. Otherwise the number of rows found must equal the list
     * size. For example, IDs [1, 2, 2] with two stored resources fail, because the list has three
     * entries.
     */
    public Boolean validateExistingResources(List<Long> resourceIDList) throws APIException {
        
        if(!resourceIDList.isEmpty()){
            Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"),resourceIDList.toArray(), QueryConstants.IN);
            DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(resourceCriteria);
            if(resourceIDList.size()!=resourceDO.size("OSDResource")) {
                throw new APIException("OSDRESOURCE0001");
            }
        }
        return Boolean.TRUE;
    }
    
    /**
     * Starts user-profile backups for several resources into one repository.
     * createComputerSpecificSettings defaults to false when it is absent. After validation, the
     * backup helper returns the created backup IDs.
     */
    public Map startUserBackup(Map backupUserMap, User user, Long customerID) {

        try {
            String missingParam = !backupUserMap.containsKey("resourceIDs") ? "resourceIDs" : !backupUserMap.containsKey("repositoryID") ? "repositoryID" : !backupUserMap.containsKey("backupUserType") ? "backupUserType" : null;
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }

            List resourceList = (ArrayList) backupUserMap.get("resourceIDs");
            Long repositoryID = Long.parseLong(backupUserMap.get("repositoryID").toString());
            Integer userType = Integer.parseInt(backupUserMap.get("backupUserType").toString());
            Boolean createComputerSpecificSettings = backupUserMap.containsKey("createComputerSpecificSettings") ? Boolean.parseBoolean(backupUserMap.get("createComputerSpecificSettings").toString()) : Boolean.FALSE;

            validateBackupCreationRequirements(resourceList,repositoryID,userType);

            List<Long> resourceIDList = new ArrayList<>();
            for (Object resource : resourceList) {
                // Each ID is converted through its string form, so Integer, Long and numeric
                // String entries all become Long.
                Long resourceID = Long.valueOf(resource.toString());
                resourceIDList.add(resourceID);
            }
            List<Long> backupList = OSDUsmtBackupUtil.getInstance().startUSMTBackupMultiComputer(repositoryID, userType, createComputerSpecificSettings, resourceIDList, user.getName(), customerID);
            Map responseMap = new HashMap();
            responseMap.put("backupIDs", backupList);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception occurred while starting User Backup...",e);
            throw new WebApplicationException();
        }
    }
    
    /**
     * The order of the checks decides which error is reported: resource existence, repository
     * existence, backup user type (OSDUSMT0003), busy resources, and finally the repository's
     * status for backup creation.
     */
    private void validateBackupCreationRequirements(List<Long> resourceList, Long repositoryID, Integer userType) throws APIException{
        
        //Validate Resource, Repository ID
        validateExistingResources(resourceList);
        RepositoryService repositoryService = new RepositoryService();
        repositoryService.validateExistingImageRepository(repositoryID);
        
        //Validate Backup User Type
        if(IntStream.of(USMTBackupServiceConstants.AVAILABLE_BACKUP_USERS).noneMatch(x -> x == userType)){
            throw new APIException("OSDUSMT0003");
        }
        
        //Validate overall resource free status
        validateResourceFreeStatus(resourceList); 
        repositoryService.validateRepositoryStatusForBackupCreation(repositoryID);
    }
    
    public void validatedResourceIds (List resourceList) throws APIException{
        Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"),resourceList.toArray(),QueryConstants.IN);
        DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(resourceCriteria);
        if(resourceDO != null && resourceDO.isEmpty() && resourceDO.size("OSDResource")!=resourceList.size()) {
            throw new APIException("OSDRESOURCE0001");
        }
    }

    /**
     * Imports computers from a CSV file with fixed headers, giving every row the same resource
     * type and remote office. All rows are validated before any is added, so one bad row rejects
     * the whole import. Each row is then added separately and counted as added or failed. A null
     * file gives OSDRESOURCE0005, and an APIException from parsing or validation also records an
     * import failure count.
     */
    public Map importResource(File resourceCSVFile, User user, String resourceType, Long remoteOfficeID, Long customerId) {
        
        try {
            if(resourceCSVFile==null) {
                throw new APIException("OSDRESOURCE0005");
            }
            
            Map responseMap = new HashMap();
            List<Long> resIDList = new ArrayList();
            int agentType = getAgentType(resourceType);
            // resourceType in these row maps holds the numeric agent value from getAgentType,
            // which addResourceFromImport parses back as an integer.
            List<Map> resourceList = getResourceListFromCSV(resourceCSVFile,agentType,remoteOfficeID);

            // The import attempt is counted before validation, so rejected imports are counted
            // too.
            OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_ADD_TARGET_USING_IMPORT_COUNT"); //No I18N
            int successCount = 0, failureCount = 0;
            validateResources(resourceList);
            Iterator<Map> resourceItr = resourceList.iterator();
            while(resourceItr.hasNext()) {
                Map resourceMap = resourceItr.next();
                try {
                    Map resIDMap = addResourceFromImport(resourceMap,customerId);
                    Long resID = Long.parseLong(resIDMap.get("resourceID").toString());
                    resIDList.add(resID);
                    successCount++;
                }catch (APIException e) {
                    failureCount++;
                }
            }
            responseMap.put("addedResourceCount", successCount);
            responseMap.put("failedResourceCount", failureCount);
            responseMap.put("resourceIDs", resIDList);
            return responseMap;
        } catch (APIException e) {
            OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_IMPORT_FAILED_COUNT"); //No I18N
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * The header row must equal RESOURCE_CSV_HEADERS exactly and in order. No headers gives
     * OSDRESOURCE0007, and any other header list gives OSDRESOURCE0006. Each record becomes a map
     * of sanitized name, domain and IP values plus the given type and office. The reader is closed
     * by the try-with-resources, and read errors become GENERIC0005.
     */
    private List<Map> getResourceListFromCSV(File resourceCSVFile, Integer resourceType, Long remoteOfficeID) throws APIException {

        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(resourceCSVFile))) {
            CsvReader csvReader = new CsvReader(bufferedReader);
            csvReader.readHeaders();
            String[] headers = csvReader.getHeaders();
            if (headers == null || headers.length <= 0) {
                throw new APIException("OSDRESOURCE0007");
            } else if (!Arrays.deepEquals(headers, ResourceServiceConstants.RESOURCE_CSV_HEADERS)) {
                throw new APIException("OSDRESOURCE0006");
            }
            List<Map> resourceList = new ArrayList<>();
            while(csvReader.readRecord()) {
                Map resourceMap = new HashMap();
                // Each column is read only when the headers contain it, and every value is passed
                // through SanitizerUtil before it is stored in the map.
                if(csvReader.getIndex("COMPUTER_NAME") != -1) { //No I18N
                    String computerName = SanitizerUtil.getInstance().sanitizeValue(csvReader.get("COMPUTER_NAME"));
                    resourceMap.put("computerName",computerName);
                }
                if(csvReader.getIndex("DOMAIN_NAME") != -1) {
                    String domainName = SanitizerUtil.getInstance().sanitizeValue(csvReader.get("DOMAIN_NAME"));
                    resourceMap.put("domainName",domainName);
                }
                if(csvReader.getIndex("IP_ADDRESS") != -1) {
                    String ipAddress = SanitizerUtil.getInstance().sanitizeValue(csvReader.get("IP_ADDRESS"));
                    resourceMap.put("ipAddress",ipAddress);
                }
                resourceMap.put("resourceType",resourceType);
                resourceMap.put("remoteOfficeID",remoteOfficeID);
                resourceList.add(resourceMap);
            }
            return resourceList;
        } catch (IOException e) {
            osdLogger.log(Level.WARNING,"Exception occurred while getting Resource list from csv...",e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Adds one imported resource without looking for an existing one, unlike addResources, and
     * writes only the IP onto the new row. resourceType must already be the numeric agent value.
     * METrack counts for each given MAC, IP and service tag are raised before the resource is
     * added. The all-three and import-success counts apply only for agent type 8.
     */
    public Map addResourceFromImport(Map resourceMap, Long customerId) throws APIException{
        
        try {
            String computerName = resourceMap.get("computerName").toString();
            String domainName = resourceMap.get("domainName").toString();
            Long remoteOfficeID = Long.parseLong(resourceMap.get("remoteOfficeID").toString());
            int agentType = Integer.parseInt(resourceMap.get("resourceType").toString());
            String macAddr = null, ipAddress = null, serviceTag = null;
            Map domainMap = new HashMap();
            domainMap.put("domainName",domainName);
            boolean isMacAvailable = false, isIPAvailable = false, isServiceTagAvailable = false;
            if(resourceMap.containsKey("macAddress")) {
                macAddr = resourceMap.get("macAddress").toString();
                isMacAvailable = true;
                OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_ADD_TARGET_WITH_MAC"); //No I18N
            }
            if(resourceMap.containsKey("ipAddress")) {
                ipAddress = resourceMap.get("ipAddress").toString();
                isIPAvailable = true;
                OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_ADD_TARGET_WITH_IP"); //No I18N
            }
            if(resourceMap.containsKey("serviceTag")) {
                serviceTag = resourceMap.get("serviceTag").toString();
                isServiceTagAvailable = true;
                OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_ADD_TARGET_WITH_SERIAL_NO"); //No I18N
            }
            
            Map responseMap = new HashMap();
            Long resourceID = OSDUtil.getInstance().addOSDResource(computerName, domainName, remoteOfficeID, agentType,customerId);
            if (isIPAvailable) {
                DataObject resDO = SyMUtil.getPersistence().get("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
                Row resRow = resDO.getFirstRow("OSDResource");
                resRow.set("IP_ADDRESS", ipAddress);
                resDO.updateRow(resRow);
                SyMUtil.getPersistence().update(resDO);
            }
            if(agentType == 8) {
                if (isMacAvailable && isIPAvailable && isServiceTagAvailable) {
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_ADD_TARGET_WITH_MAC_SERIAL_NO_AND_IP");
                }
            }
            responseMap.put("resourceID",resourceID);
            if(agentType == 8) {
                OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_IMPORT_SUCCESS"); //No I18N
            }
            return responseMap;
        }catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch(Exception e) {
            osdLogger.log(Level.WARNING,"Exception occurred while adding Resource via Import...",e);
            throw new WebApplicationException();
        }
    }

    /**
     * Rejects an empty list as no data, then validates each entry in order and stops at the first
     * failure. The failure is logged before it is rethrown, and unexpected errors become
     * GENERIC0005 with their message.
     */
    public void validateResources(List resourceList) throws APIException {
        
        try {
            if(resourceList.isEmpty()){
                throw APIException.noDataAvailable();
            }
            Iterator<Map> resourceItr = resourceList.iterator();
            while(resourceItr.hasNext()) {
                Map resourceMap = resourceItr.next();
                validateResource(resourceMap);
            }
        } catch (APIException e) {
            osdLogger.log(Level.WARNING,"Exception occurred while adding Resource via Import...",e);
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception occurred while adding Resource via Import...",e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Requires computerName, domainName, remoteOfficeID and resourceType, and reports the first
     * absent one. It then checks, in order, that the domain and remote office exist, that the
     * computer name is valid, and that any non-empty MAC, IP or service tag is well formed. A
     * remoteOfficeID that does not parse as a long ends as GENERIC0005.
     */
    public void validateResource(Map resourceMap) throws APIException {
        
        try {
            String missingParam = !resourceMap.containsKey("computerName") ? "computerName" : !resourceMap.containsKey("domainName") ? "domainName" : !resourceMap.containsKey("remoteOfficeID") ? "remoteOfficeID" : !resourceMap.containsKey("resourceType") ? "resourceType" : null;
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }
            String computerName = resourceMap.get("computerName").toString();
            String domainName = resourceMap.get("domainName").toString();
            Long remoteOfficeID = Long.parseLong(resourceMap.get("remoteOfficeID").toString());
            getAgentType(resourceMap.get("resourceType").toString());
            String macAddr = null, ipAddress = null, serviceTag = null;
            Map domainMap = new HashMap();
            domainMap.put("domainName",domainName);
            if(!domainService.validateExistingDomain(domainMap)){
                throw new APIException("OSDCOMMON0002");
            }
            if(!remoteOfficeService.validateExistingRemoteOffice(remoteOfficeID)){
                throw new APIException("OSDCOMMON0015");
            }
            if(!computerSettingsService.validateComputerName(computerName)) {
                throw new APIException("OSDCOMMON0001");
            }
            if(resourceMap.containsKey("macAddress")&& resourceMap.get("macAddress").toString()!=null && !resourceMap.get("macAddress").toString().isEmpty() && !computerSettingsService.validateMacAddress(resourceMap.get("macAddress").toString())) {
                throw new APIException("OSDCOMMON0006");
            }
            if(resourceMap.containsKey("ipAddress") && resourceMap.get("ipAddress").toString()!=null && !resourceMap.get("ipAddress").toString().isEmpty() && !computerSettingsService.validateIPAddress(resourceMap.get("ipAddress").toString())) {
                throw new APIException("OSDCOMMON0013");
            }
            if(resourceMap.containsKey("serviceTag") && resourceMap.get("serviceTag").toString()!=null && !resourceMap.get("serviceTag").toString().isEmpty() && !OSDUtil.getInstance().isValidServiceTag(resourceMap.get("serviceTag").toString())) {
                throw new APIException("OSDRESOURCE0001");
            }
        } catch (APIException e) {
            osdLogger.log(Level.WARNING,"Exception occurred while adding Resource via Import...",e);
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception occurred while adding Resource via Import...",e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }
}
