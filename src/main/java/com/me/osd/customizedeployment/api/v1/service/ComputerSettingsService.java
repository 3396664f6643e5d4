package com.me.osd.customizedeployment.api.v1.service;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.csvreader.CsvReader;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.utils.SanitizerUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.OSDDomainService;
import com.me.osd.customizedeployment.core.ComputerSettingsUtil;
import com.me.osd.customizedeployment.core.DeploymentTemplateUtil;
import com.me.osd.imaging.api.v1.service.USMTBackupService;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDMETrackUtil;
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
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

public class ComputerSettingsService {

    OSDDomainService    osdDomainService            = new OSDDomainService();
    DeploymentUsersService deploymentUsersService   = new DeploymentUsersService();
    Logger              osdLogger                   = Logger.getLogger("OSDLogger");

/**
 * The function `isComputerSettingsConfigured` checks if computer settings are configured and returns the
 * configuration status in a Hashtable.
 * 
 * @return The method `isComputerSettingsConfigured` returns a `Hashtable` object containing the key
 * `"isComputerSettingsConfigured"` with a corresponding `Boolean` value indicating whether computer
 * settings are configured or not.
 */
    public Hashtable isComputerSettingsConfigured(){
        // Any lookup failure is logged and reported as not configured instead of being thrown.
        Hashtable hashtable = new Hashtable();
        Boolean isComputerSettingsConfigured = FALSE;
        try {
            DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().getComputerSettingsDO((Criteria) null);
            isComputerSettingsConfigured = computerSettingsDO != null ? !computerSettingsDO.isEmpty() : FALSE;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Computer Settings configured status", e);
        }
        hashtable.put("isComputerSettingsConfigured", isComputerSettingsConfigured);
        return hashtable;
    }

/**
 * This Java function adds computer settings to a map and handles APIException and general exceptions.
 * 
 * @param computerSettingsMap A map containing the computer settings to be added.
 * @param user The user object representing the user making the request to add computer settings.
 * @return The method `addComputerSettings` returns a `Hashtable` containing the result of adding
 * computer settings for the given user.
 */
    public Hashtable addComputerSettings(Map computerSettingsMap, User user){
        try {
            return addComputerSettingsMap(computerSettingsMap, FALSE, user);
        } catch (APIException e) {
            // API errors become an error response, while any other failure becomes a
            // WebApplicationException with no details.
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            throw new WebApplicationException();
        }
    }

    public Hashtable addComputerSettingsMap(Map computerSettingsMap, Boolean isImport, User user) throws APIException {
        try {
            // An empty map is rejected before any key checks.
            if (computerSettingsMap.isEmpty()) {
                throw APIException.noDataAvailable();
            }

            // Required keys are checked in this order, and only the first missing key is named in
            // the error.
            String missingParam = !computerSettingsMap.containsKey("macAddress") ? "macAddress" :
                !computerSettingsMap.containsKey("computerName") ? "computerName" :
                !computerSettingsMap.containsKey("domainInfo") ? "domainInfo" : null;

            if (missingParam != null) {
                throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{missingParam});
            }
            
            Hashtable outputHash = new Hashtable();
            String serviceTag = null;
            String macAddress = null;

            if(computerSettingsMap.containsKey("macAddress")){
                macAddress = computerSettingsMap.get("macAddress").toString().trim();
            }
            if(computerSettingsMap.containsKey("serviceTag")){
                serviceTag = computerSettingsMap.get("serviceTag").toString().trim();
            }
            Boolean computerSettingsStatus = validateMacAddress(macAddress); 
            //to standardize the mac address (changing hyphen to colon)
            if(macAddress != null){
                // The pattern accepts ':' and '-' separators, even mixed in one address. Every '-'
                // becomes ':' so that stored and looked-up addresses share one form, e.g.
                // "AA-BB:CC-DD-EE-FF" becomes "AA:BB:CC:DD:EE:FF".
                macAddress = macAddress.contains("-")? macAddress.replaceAll("-",":") : macAddress;
            }
            // validateMacAddress either returns TRUE or throws, so the null branch of this ternary
            // is never taken here. The MAC is registered as a deployed machine before the settings
            // are checked. If a later step fails, the machine row that was added stays.
            Long machineId = computerSettingsStatus ? OSDDeploymentUtil.getInstance().addDeployedMachines(macAddress,serviceTag,null,OSDConstants.TARGET_NOT_DEPLOYED_STATUS.intValue(),OSDConstants.DESKTOP_OS_STATUS.intValue()) :null;
            if (machineId == null || machineId<=0) {
                throw new APIException("OSDCOMMON0006");
            }
            // At most one settings entry may exist per machine. An existing one throws
            // OSDCOMPSETTINGS0002 instead of returning FALSE, so the chain below never runs.
            computerSettingsStatus = computerSettingsAvailability(machineId);
            computerSettingsStatus = computerSettingsStatus ? validateComputerSettingsMap(computerSettingsMap, isImport) : computerSettingsStatus;
            // This step creates the settings row and stores its ID in the map under
            // "computerSettingsIDs". Every later step reads the IDs from there, so it must run
            // before them.
            computerSettingsStatus = computerSettingsStatus ? addComputerNameToSettings(machineId, computerSettingsMap) : computerSettingsStatus;
            
            // The domain step clears the existing domain, OU and domain users before mapping the
            // new domain. It must therefore run before the OU and user account steps, or it would
            // remove what they just added.
            if(computerSettingsMap.containsKey("domainInfo")) {
                computerSettingsStatus = computerSettingsStatus ? addDomainDetailsToSettings(computerSettingsMap) : computerSettingsStatus;
            }
            if(computerSettingsMap.containsKey("ouInfo")) {
                computerSettingsStatus = computerSettingsStatus ? addOUToSettings(computerSettingsMap) : computerSettingsStatus;
            }
            if(computerSettingsMap.containsKey("userAccounts")) {
                computerSettingsStatus = computerSettingsStatus ? addUserAccountsToSettings(computerSettingsMap) : computerSettingsStatus;
            }
            if(computerSettingsMap.containsKey("userProfileBackup")) {
                computerSettingsStatus = computerSettingsStatus ? addUserProfileBackupToSettings(computerSettingsMap) : computerSettingsStatus;
            }
            outputHash.put("computerSettingsAddedStatus", computerSettingsStatus);
            // The IDs come from the map, which addNewComputerSettings filled in. If that step did
            // not run, this value is null.
            outputHash.put("computerSettingsIDs", computerSettingsMap.get("computerSettingsIDs"));
            // The event is logged even when the status is FALSE, because only thrown exceptions
            // skip it.
            logComputerSettingsAddedEvent(macAddress, serviceTag, user, computerSettingsMap.containsKey("userProfileBackup"));

            return outputHash;
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding Computer Specific Settings...", e);
            // Unexpected failures are logged and rethrown as GENERIC0005, carrying the cause's
            // message.
            throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

/**
 * The function modifies computer settings with a given computer settings ID and a map of settings to
 * update.
 * 
 * @param computerSettingsID The ID of the computer settings to modify.
 * @param computerSettingsMap The `computerSettingsMap` parameter is a `Map` object that contains the
 * settings for the computer that you want to modify.
 * @param user The `user` parameter in the `modifyComputerSettings` method is a `User` object that
 * represents the user who is modifying the computer settings. It is used when logging the
 * modification event.
 * @return The method `modifyComputerSettings` is returning a `Hashtable` object, which contains the
 * result of modifying computer settings based on the input parameters provided.
 */
    public Hashtable modifyComputerSettings(Long computerSettingsID, Map computerSettingsMap, User user){
        List computerSettingsIDList = new ArrayList();
        computerSettingsIDList.add(computerSettingsID);
        // The caller's map is changed: the single path ID is wrapped in a list under
        // "computerSettingsIDs" and overrides any IDs in the body.
        computerSettingsMap.put("computerSettingsIDs", computerSettingsIDList);
        return modifyComputerSettings(computerSettingsMap, user);
    }

/**
 * This Java function modifies computer settings based on the provided map and handles exceptions
 * properly.
 * 
 * @param computerSettingsMap A Map containing settings related to a computer.
 * @param user The `user` parameter in the `modifyComputerSettings` method is of type `User`, which
 * represents the user who is modifying the computer settings. This parameter is used when logging
 * the modification event.
 * @return The method `modifyComputerSettings` is returning a `Hashtable` object named `outputHash` if
 * the operation is successful. If an `APIException` is caught, it throws a `WebApplicationException`
 * with an error response generated from the exception. If a general `Exception` is caught, it throws a
 * `WebApplicationException`.
 */
    public Hashtable modifyComputerSettings(Map computerSettingsMap, User user){
        try {
            if (!computerSettingsMap.containsKey("computerSettingsIDs")) {
                throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{"computerSettingsIDs"});
            }

            Hashtable outputHash = new Hashtable();
            // The IDs must be held in an ArrayList. Any other List type fails the cast and ends up
            // as the generic WebApplicationException below.
            List computerSettingsIDList = (ArrayList)computerSettingsMap.get("computerSettingsIDs");
            Boolean computerSettingsStatus = isComputerSettingsAvailable(computerSettingsIDList);

            // All IDs must exist. A single unknown ID rejects the whole request with
            // OSDCOMPSETTINGS0001.
            if(!computerSettingsStatus){
                throw new com.me.ems.framework.common.api.utils.APIException("OSDCOMPSETTINGS0001");
            }
            // MAC addresses are read before anything is changed, so the event names the machines
            // that were edited.
            List computerSettingsMacToModify = DBUtil.getColumnValuesAsList(ComputerSettingsUtil.getInstance().getComputerSettingsDO(computerSettingsIDList).getRows("DeployedMACAddresses"),"MAC_ADDRESS");
            computerSettingsStatus = validateComputerSettingsMap(computerSettingsMap, FALSE);

            if (computerSettingsMap.containsKey("serviceTag")) {
                computerSettingsStatus = computerSettingsStatus ? modifyServiceTagToSettings(computerSettingsMap) : computerSettingsStatus;
            }
            if (computerSettingsMap.containsKey("computerName")) {
                computerSettingsStatus = computerSettingsStatus ? modifyComputerNameToSettings(computerSettingsMap) : computerSettingsStatus;
            }
            // Modify works as a full replace. A section missing from the request is cleared rather
            // than left as it was. With no domainInfo, the domain, the OU and the domain users are
            // all removed.
            if(computerSettingsMap.containsKey("domainInfo")) {
                computerSettingsStatus = computerSettingsStatus ? addDomainDetailsToSettings(computerSettingsMap) : computerSettingsStatus;
            }else{
                computerSettingsStatus = computerSettingsStatus ? deleteExistingDomainInfoFromSettings(computerSettingsIDList) : computerSettingsStatus;
            }
            if(computerSettingsMap.containsKey("ouInfo")) {
                computerSettingsStatus = computerSettingsStatus ? addOUToSettings(computerSettingsMap) : computerSettingsStatus;
            }else{
                computerSettingsStatus = computerSettingsStatus ? deleteExistingOUFromSettings(computerSettingsIDList) : computerSettingsStatus;
            }
            if(computerSettingsMap.containsKey("userAccounts")) {
                computerSettingsStatus = computerSettingsStatus ? addUserAccountsToSettings(computerSettingsMap) : computerSettingsStatus;
            } else{
                // Without userAccounts, both local and domain users are removed.
                computerSettingsStatus = computerSettingsStatus ? deleteExistingLocalUsersFromSettings(computerSettingsIDList) : computerSettingsStatus;
                computerSettingsStatus = computerSettingsStatus ? deleteExistingDomainUsersFromSettings(computerSettingsIDList) : computerSettingsStatus;
            }
            if(computerSettingsMap.containsKey("userProfileBackup")) {
                computerSettingsStatus = computerSettingsStatus ? addUserProfileBackupToSettings(computerSettingsMap) : computerSettingsStatus;
            }else{
                computerSettingsStatus = computerSettingsStatus ? deleteExistingUserProfilesFromSettings(computerSettingsIDList) : computerSettingsStatus;
            }
            outputHash.put("computerSettingsModifiedStatus", computerSettingsStatus);
            logComputerSettingsModifiedEvent(computerSettingsMacToModify, user);
            return outputHash;
        } catch (com.me.ems.framework.common.api.utils.APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            throw new WebApplicationException();
        }
    }

/**
 * The function validates a MAC address format and throws an exception if it is not valid.
 * 
 * @param macAddress The `macAddress` parameter is a string representing a MAC address that needs to
 * be validated.
 * @return The method `validateMacAddress` is returning a `Boolean` value, which indicates whether the
 * provided MAC address is valid or not.
 */
    public Boolean validateMacAddress(String macAddress) throws APIException {
        if (macAddress == null || macAddress.isEmpty()) {
            throw new APIException("OSDCOMMON0007");
        }else {
            if (!macAddress.matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$")) {
                throw new APIException("OSDCOMMON0006");
            }
        }
        return TRUE;
    }

/**
 * This Java function validates an IP address and throws specific exceptions for invalid inputs.
 * 
 * @param ipAddress The function `validateIPAddress` takes a String parameter `ipAddress` and returns
 * a Boolean value indicating whether the provided IP address is valid or not. If the IP address is
 * empty or in an incorrect format, an exception is thrown
 * @return The method `validateIPAddress` returns a `Boolean` value, which indicates whether the
 * provided IP address is valid or not. If the IP address is valid, it returns `true`, otherwise, it
 * throws an exception.
 */
    public Boolean validateIPAddress(String ipAddress) throws APIException {
        if (ipAddress == null || ipAddress.isEmpty()) {
            throw new APIException("OSDCOMMON0014");
        }else {
            if (!ipAddress.matches("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$")) {
                throw new APIException("OSDCOMMON0013");
            }
        }
        return TRUE;
    }

/**
 * The function `validateSubnetMask` checks if a given subnet mask is valid and returns a Boolean
 * value.
 * 
 * @param subnetMask The `subnetMask` parameter is a String representing a subnet mask, which is used
 * to define the network and host portions of an IP address.
 * @return The method `validateSubnetMask` is returning a `Boolean` value, which indicates whether the
 * provided subnet mask is valid or not.
 */
    public Boolean validateSubnetMask(String subnetMask) throws APIException {//sonarlint ignore
        if (subnetMask == null || subnetMask.isEmpty()) {
            throw new APIException("OSDCOMMON0021");
        }else {
            if (!subnetMask.matches("^(((255\\.){3}(255|254|252|248|240|224|192|128|0+))|((255\\.){2}(255|254|252|248|240|224|192|128|0+)\\.0)|((255\\.)(255|254|252|248|240|224|192|128|0+)(\\.0+){2})|((255|254|252|248|240|224|192|128|0+)(\\.0+){3}))$")) {
                throw new APIException("OSDCOMMON0020");
            }
        }
        return TRUE;
    }

/**
 * The function `computerSettingsAvailability` ensures that no computer settings exist yet for a given
 * machine ID.
 * 
 * @param machineId The `machineId` parameter is a Long type variable that represents the identifier
 * of a device/machine.
 * @return The method `computerSettingsAvailability` returns a `Boolean` value. If the computer
 * settings DataObject for the given device ID is not empty, it throws an APIException with the error
 * code "OSDCOMPSETTINGS0002". Otherwise, it returns `TRUE`.
 */
    private Boolean computerSettingsAvailability(Long machineId) throws APIException {
        DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().getComputerSettingsDOForMachine(machineId);
        if(computerSettingsDO != null && !computerSettingsDO.isEmpty()){
            throw new APIException("OSDCOMPSETTINGS0002");
        }
        return TRUE;
    }

/**
 * The function checks if all MAC settings IDs in a given list have corresponding computer settings in
 * a computer settings DataObject.
 * 
 * @param computerSettingsIDList The `computerSettingsIDList` parameter is a list of the IDs of
 * computer settings.
 * @return The method `isComputerSettingsAvailable` returns a Boolean value. It checks if the
 * computer settings DataObject is not null or empty and then compares the size of the
 * "MACToComputerSettings" table in the computer settings DataObject with the size of the
 * `computerSettingsIDList`. If they are equal, it returns `TRUE`, indicating that the computer
 * settings are available for all the provided IDs
 */
    private Boolean isComputerSettingsAvailable(List computerSettingsIDList){
        DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().getComputerSettingsDO(computerSettingsIDList);
        if(computerSettingsDO != null && !computerSettingsDO.isEmpty()){
            // Every requested ID must have its own row. A list with a duplicate ID, such as [5,
            // 5], has size 2 but matches one row, so it reports FALSE.
            if(computerSettingsDO.size("MACToComputerSettings") == computerSettingsIDList.size()){
                return TRUE;
            }
            return FALSE;
        }
        return FALSE;
    }

/**
 * This Java function validates the computer name and creates the computer settings for the machine.
 * 
 * @param machineId The `machineId` parameter in the `addComputerNameToSettings` method represents the
 * unique identifier of the machine for which we are adding computer settings. It is used to associate
 * the computer settings with a specific machine in the system.
 * @param computerSettingsMap A Map containing various settings related to a device/machine
 * configuration.
 * @return The method `addComputerNameToSettings` is returning a `Boolean` value, which indicates
 * whether the operation to add the computer name to the settings was successful or not.
 */
    private Boolean addComputerNameToSettings(Long machineId, Map computerSettingsMap) throws Exception{
        if (!computerSettingsMap.containsKey("computerName")) {
            throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{"computerName"});
        }
        Boolean computerNameAddition = validateComputerName(computerSettingsMap.get("computerName").toString());
        computerNameAddition = computerNameAddition ? addNewComputerSettings(machineId, computerSettingsMap) : computerNameAddition;
        return computerNameAddition;
    }

/**
 * The function modifies the computer name in the given computer settings and returns a
 * Boolean indicating the success of the operation.
 * 
 * @param computerSettingsMap A Map containing the "computerName" and "computerSettingsIDs" entries.
 * @return The method `modifyComputerNameToSettings` returns a Boolean value indicating whether the
 * operation to modify the computer name in the settings was successful (true) or not (false).
 */
    private Boolean modifyComputerNameToSettings(Map computerSettingsMap) throws APIException {
        String missingParam = !computerSettingsMap.containsKey("computerName") ? "computerName" :
            !computerSettingsMap.containsKey("computerSettingsIDs") ? "computerSettingsIDs" : null;

            if (missingParam != null) {
                throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{missingParam});
            }
        Boolean computerNameAddition = validateComputerName(computerSettingsMap.get("computerName").toString());
        if(computerNameAddition){
            List computerSettingsIDList = (ArrayList)computerSettingsMap.get("computerSettingsIDs");
            DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().modifyComputerSettings(computerSettingsIDList, computerSettingsMap);
            computerNameAddition = computerSettingsDO != null && !computerSettingsDO.isEmpty() ? TRUE : FALSE;
        }
        return computerNameAddition;
    }

/**
 * The function modifies the service tag for computer settings based on the provided service tag and
 * computer settings IDs.
 * 
 * @param computerSettingsMap A Map containing the "serviceTag" and "computerSettingsIDs" entries.
 * @return The method `modifyServiceTagToSettings` is returning a Boolean value, which indicates
 * whether the service tag modification was successful or not.
 */
    private Boolean modifyServiceTagToSettings(Map computerSettingsMap) throws APIException {
        String missingParam = !computerSettingsMap.containsKey("serviceTag") ? "serviceTag" :
            !computerSettingsMap.containsKey("computerSettingsIDs") ? "computerSettingsIDs" : null;
            
            if (missingParam != null) {
                throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{missingParam});
            }

        Boolean serviceTagModify = OSDUtil.getInstance().isValidServiceTag(computerSettingsMap.get("serviceTag").toString());
        if(serviceTagModify){
            List computerSettingsIDList = (ArrayList)computerSettingsMap.get("computerSettingsIDs");
            serviceTagModify = ComputerSettingsUtil.getInstance().modifyComputerSettingsServiceTag(computerSettingsIDList, computerSettingsMap);
        }
        return serviceTagModify;
    }

/**
 * The function adds domain details to computer settings after validating the provided information.
 * 
 * @param computerSettingsMap The `computerSettingsMap` parameter is a Map object containing the
 * "domainInfo" and "computerSettingsIDs" entries.
 * @return The method returns a Boolean value indicating the success or failure of adding domain
 * details to the computer settings.
 */
    private Boolean addDomainDetailsToSettings(Map computerSettingsMap) throws Exception{//sonarlint ignore
        String missingParam = !computerSettingsMap.containsKey("domainInfo") ? "domainInfo" :
            !computerSettingsMap.containsKey("computerSettingsIDs") ? "computerSettingsIDs" : null;
            
            if (missingParam != null) {
                throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{missingParam});
            }
        Map domainDetailsMap = (Map)computerSettingsMap.get("domainInfo");
        List computerSettingsIDList = (ArrayList)computerSettingsMap.get("computerSettingsIDs");
        // "domainID" must be present and numeric, or parsing throws before any validation runs.
        Long domainID = Long.parseLong(domainDetailsMap.get("domainID").toString());
        Boolean domainDetailsAddition = osdDomainService.validateExistingDomain(domainDetailsMap);
        if(domainDetailsMap.containsKey("credentialID")) {
            Long credentialID = Long.parseLong(domainDetailsMap.get("credentialID").toString());
            domainDetailsAddition = domainDetailsAddition ? osdDomainService.validateExistingDomainCredential(domainID, credentialID) : domainDetailsAddition;
            // Old domain details are deleted only after both the domain and the credential have
            // passed validation, so a failed check leaves the previous domain in place.
            domainDetailsAddition = domainDetailsAddition ? deleteExistingDomainInfoFromSettings(computerSettingsIDList) : domainDetailsAddition;
            domainDetailsAddition = domainDetailsAddition ? mapDomainDetailsToSettings(computerSettingsIDList, domainDetailsMap) : domainDetailsAddition;
        }else{
            // A credential ID is required here, even though import validation may already have
            // filled it in earlier.
            throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{"credentialID"});
        }
        return domainDetailsAddition;
    }

/**
 * The function deletes existing domain information from settings based on a list of computer settings
 * IDs.
 * 
 * @param computerSettingsIDList The parameter `computerSettingsIDList` is a list of IDs of computer
 * settings.
 * @return The method `deleteExistingDomainInfoFromSettings` returns a `Boolean` value, which
 * indicates whether the operation was successful or not.
 */
    private Boolean deleteExistingDomainInfoFromSettings(List computerSettingsIDList) {
        Boolean domainDetailsAddition = TRUE;
        // Deleting the domain also deletes the OU and the domain users, since both belong to the
        // domain.
        domainDetailsAddition = domainDetailsAddition ? deleteExistingDomainDetailsFromSettings(computerSettingsIDList) : domainDetailsAddition;
        domainDetailsAddition = domainDetailsAddition ? deleteExistingOUFromSettings(computerSettingsIDList) : domainDetailsAddition;
        domainDetailsAddition = domainDetailsAddition ? deleteExistingDomainUsersFromSettings(computerSettingsIDList) : domainDetailsAddition;
        return domainDetailsAddition;
    }

/* Validates the computer name, domain information, OU information, user accounts and user profile
backup of the computer settings map. When importing, a missing domain credential is filled in with
the domain's root credential. Returns whether the computer settings map is valid. */
    private Boolean validateComputerSettingsMap(Map computerSettingsMap, Boolean isImport) throws Exception{ //sonarlint ignore
        Boolean computerSettingsMapStatus = TRUE;
        if(computerSettingsMap.containsKey("computerName")) {
            computerSettingsMapStatus = validateComputerName(computerSettingsMap.get("computerName").toString());
        }
        if(computerSettingsMapStatus && computerSettingsMap.containsKey("domainInfo")) {
            Map domainDetailsMap = (Map)computerSettingsMap.get("domainInfo");
            computerSettingsMapStatus = osdDomainService.validateExistingDomain(domainDetailsMap);
            Long domainID = Long.parseLong(domainDetailsMap.get("domainID").toString());
            // On import, a missing credential is replaced by the domain's root credential and
            // written back into the map. Later steps then see the map as if the credential had
            // been sent. A root credential of -1 means the domain has none, and the request is
            // rejected.
            if(domainDetailsMap.containsKey("credentialID")) {
                Long credentialID = Long.parseLong(domainDetailsMap.get("credentialID").toString());
                // Only a thrown exception from this credential check stops validation here.
                osdDomainService.validateExistingDomainCredential(domainID, credentialID);
            }else{
                if(isImport){
                    Long credentialID = OSDUtil.getInstance().getRootCredentialIDForDomain(domainID);
                    if(credentialID == -1){
                        throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{"credentialID"});
                    }
                    domainDetailsMap.put("credentialID", credentialID);
                    computerSettingsMap.put("domainInfo", domainDetailsMap);
                }else{
                    throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{"credentialID"});
                }
            }
        }
        if(computerSettingsMapStatus && computerSettingsMap.containsKey("ouInfo")) {
            // OU and domain user settings both depend on domainInfo being present.
            if (!computerSettingsMap.containsKey("domainInfo")) {
                throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{"domainInfo"});
            }
            Map domainDetailsMap = (Map)computerSettingsMap.get("domainInfo");
            Map ouMap = (Map)computerSettingsMap.get("ouInfo");
            String domainName = domainDetailsMap.get("domainName").toString();
            // "isADDomain" must be present in domainInfo, or toString fails on null. Text other
            // than "true" (in any case) is read as false.
            Boolean isADDomain = Boolean.parseBoolean(domainDetailsMap.get("isADDomain").toString());
            String missingParam = !ouMap.containsKey("ouName") ? "ouName" :
                !ouMap.containsKey("distinguishedName") ? "distinguishedName" : null;
                
                if (missingParam != null) {
                    throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{missingParam});
                }
            String ouName = ouMap.get("ouName").toString();
            computerSettingsMapStatus = osdDomainService.validateDomainOUName(domainName, ouName, isADDomain);
        }
        if(computerSettingsMapStatus && computerSettingsMap.containsKey("userAccounts")) {
            Map userAccountsMap = (Map)computerSettingsMap.get("userAccounts");
            if(userAccountsMap.containsKey("localUsers")) {
                Map localUserMap = (Map)userAccountsMap.get("localUsers");
                if (!localUserMap.containsKey("userIDs")) {
                    throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{"userIDs"});
                }
                List localUserIDList = (ArrayList)localUserMap.get("userIDs");
                computerSettingsMapStatus = deploymentUsersService.validateDeploymentUserIDList(localUserIDList, false);
            }
            if(computerSettingsMapStatus && userAccountsMap.containsKey("domainUsers")) {
                if (!computerSettingsMap.containsKey("domainInfo")) {
                    throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{"domainInfo"});
                }
                Map domainDetailsMap = (Map)computerSettingsMap.get("domainInfo");
                List domainUsersList = (ArrayList)userAccountsMap.get("domainUsers");
                computerSettingsMapStatus = deploymentUsersService.validateDomainUserName(domainUsersList, domainDetailsMap);
            }   
        }
        if(computerSettingsMapStatus && computerSettingsMap.containsKey("userProfileBackup")) {
            Map userProfileBackupMap = (Map)computerSettingsMap.get("userProfileBackup");
            computerSettingsMapStatus = new USMTBackupService().validateUserProfiles(userProfileBackupMap);
        }
        return computerSettingsMapStatus;
    }

/**
 * The function validates a computer name string based on certain criteria and throws exceptions
 * accordingly.
 * 
 * @param computerName The `computerName` parameter is a String representing the name of a computer.
 * The function `validateComputerName` checks if the provided computer name is valid based on certain
 * criteria such as length and allowed characters.
 * @return The `validateComputerName` method is returning a Boolean value. It returns `TRUE` if the
 * computer name is valid based on the specified criteria, and it throws a `APIException` if the
 * computer name is invalid or empty.
 */
    public Boolean validateComputerName(String computerName) throws APIException {
        if (computerName == null || computerName.isEmpty()) {
            throw new APIException("OSDCOMMON0008");
        }else {
            // The length limit of 15 characters is checked before the pattern, so an over-long
            // name reports OSDCOMMON0009 even if it also contains invalid characters.
            if(computerName.length()>15){
                throw new APIException("OSDCOMMON0009");
            }
            if (!computerName.matches("^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9-]*[A-Za-z0-9])$")) {
                // The disallowed characters are passed as the message argument so the error can
                // list them.
                throw new APIException("OSDCOMMON0010", null, new String[]{"`~!@#$%^&*()_+=[]{};:'\"\\|,.<>/?"});
            }
        }
        return TRUE;
    }

/**
 * This function validates a computer name pattern by replacing its placeholders with sample values
 * and validating the resulting name.
 * 
 * @param computerName The `computerName` parameter is a String representing the computer name
 * pattern. Braces are removed and the placeholders are replaced with the longest possible values
 * before the name is validated.
 * @return The method `validateComputerNamePattern` returns a Boolean value, which indicates whether
 * the provided `computerName` is valid or not.
 */
    public Boolean validateComputerNamePattern(String computerName) throws APIException {
        if (computerName == null || computerName.isEmpty()) {
            throw new APIException("OSDCOMMON0008");
        }else {
            // Braces are stripped only when some '{' appears before some '}'. Then every brace is
            // removed, e.g. "PC{<SERIALNO>}" becomes "PC<SERIALNO>".
            if(computerName.contains("{") && computerName.contains("}") && computerName.indexOf("{")<computerName.indexOf("}")){
                computerName = computerName.replace("{", "");
                computerName = computerName.replace("}", "");
            }
            if(computerName.contains("<SERIALNO>")){
                // Each placeholder is replaced by the longest value it can take, so that the
                // 15-character limit is checked against the worst case. For example,
                // "PC-<SERIALNO>" becomes "PC-1234567", which is 10 characters.
                computerName = computerName.replace( "<SERIALNO>","1234567");
            }
            if(computerName.contains("<DEVICETYPE>")){
                // When no device codes exist, the placeholder is replaced with an empty string and
                // adds no length.
                computerName = computerName.replace( "<DEVICETYPE>", getLargestDeviceTypeCode());
            }
            if(computerName.contains("<ROCODE>")){
                computerName = computerName.replace( "<ROCODE>", getLargestROCode());
            }
            return validateComputerName(computerName);
        }
    }

/**
 * The function adds new computer settings for a machine and stores the new settings ID in the map.
 * 
 * @param machineId The `machineId` parameter represents the unique identifier of the machine for
 * which the computer settings are being added. It is of type `Long`.
 * @param computerSettingsMap The `computerSettingsMap` parameter is a `Map` object that contains the
 * settings for a computer. On success, the new computer settings ID is stored in it under
 * "computerSettingsIDs".
 * @return The method `addNewComputerSettings` returns a `Boolean` value.
 */
    private Boolean addNewComputerSettings(Long machineId, Map computerSettingsMap) throws Exception{
        DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().addComputerSettings(machineId, computerSettingsMap);
        if (computerSettingsDO == null || computerSettingsDO.isEmpty()) {
            return FALSE;
        }else {
            List computerIDList = new ArrayList();
            // Only the first settings ID in the returned DataObject is recorded, as a one-element
            // list.
            computerIDList.add(computerSettingsDO.getFirstValue("MACToComputerSettings","MAC_SETTINGS_ID"));
            computerSettingsMap.put("computerSettingsIDs", computerIDList);
        }
        return TRUE;
    }

/**
 * The function `deleteExistingDomainDetailsFromSettings` deletes existing domain details from
 * computer settings based on a list of computer settings IDs.
 * 
 * @param computerSettingsIDList The `computerSettingsIDList` parameter is a list of computer settings
 * IDs. These IDs are used to identify specific computer settings in the database.
 * @return The method `deleteExistingDomainDetailsFromSettings` returns a Boolean value, which is
 * `TRUE`.
 */
    private Boolean deleteExistingDomainDetailsFromSettings(List computerSettingsIDList) {
        ComputerSettingsUtil.getInstance().deleteDomainDetailsFromComputerSettings(computerSettingsIDList);
        return TRUE;
    }

/**
 * The function `mapDomainDetailsToSettings` maps domain details to computer settings and returns a
 * Boolean value indicating the success of the mapping operation.
 * 
 * @param computerSettingsIDList The `computerSettingsIDList` parameter is a list of computer settings
 * IDs. These IDs are used to identify specific computer settings in the system.
 * @param domainDetailsMap The domainDetailsMap parameter is a Map object that contains the
 * "domainName" and "credentialID" entries.
 * @return The method `mapDomainDetailsToSettings` returns a Boolean value. It returns `TRUE` if the
 * domain settings are successfully added to the computer settings, and `FALSE` if there is an issue
 * with adding the domain settings.
 */
    private Boolean mapDomainDetailsToSettings(List computerSettingsIDList, Map domainDetailsMap) {
        String domainName = domainDetailsMap.get("domainName").toString();
        Long credentialID = Long.parseLong(domainDetailsMap.get("credentialID").toString());
        DataObject domainSettingsDO = ComputerSettingsUtil.getInstance().addDomainForComputerSettings(computerSettingsIDList, domainName, credentialID);
        if (domainSettingsDO == null || domainSettingsDO.isEmpty()) {
            return FALSE;
        }
        return TRUE;
    }

/**
 * This Java function adds user accounts to computer settings based on provided mappings.
 * 
 * @param computerSettingsMap The `computerSettingsMap` parameter is a Map containing various settings
 * related to computer configuration. It is expected to have keys such as "userAccounts" and
 * "computerSettingsIDs" which hold the necessary data for adding user accounts to computer settings
 * @return The method `addUserAccountsToSettings` returns a `Boolean` value.
 */
    private Boolean addUserAccountsToSettings(Map computerSettingsMap) throws Exception {
        String missingParam = !computerSettingsMap.containsKey("userAccounts") ? "userAccounts" :
            !computerSettingsMap.containsKey("computerSettingsIDs") ? "computerSettingsIDs" : null;
            
            if (missingParam != null) {
                throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{missingParam});
            }
        Map userAccountsMap = (Map)computerSettingsMap.get("userAccounts");
        List computerSettingsIDList = (ArrayList)computerSettingsMap.get("computerSettingsIDs");
        Boolean userAccountsAdditionStatus = TRUE;
        if(userAccountsMap.containsKey("localUsers")) {
            userAccountsAdditionStatus = userAccountsAdditionStatus ? addLocalUsersToSettings(computerSettingsIDList, userAccountsMap) : userAccountsAdditionStatus;
        }else{
            userAccountsAdditionStatus = userAccountsAdditionStatus ? deleteExistingLocalUsersFromSettings(computerSettingsIDList) : userAccountsAdditionStatus;
        }
        // Domain users are stored only together with domainInfo. Without it, any existing domain
        // users are cleared even if the request lists some.
        if(userAccountsMap.containsKey("domainUsers") && computerSettingsMap.containsKey("domainInfo")) {
            userAccountsAdditionStatus = userAccountsAdditionStatus ? addDomainUsersToSettings(computerSettingsIDList, userAccountsMap, computerSettingsMap) : userAccountsAdditionStatus;
        }else{
            userAccountsAdditionStatus = userAccountsAdditionStatus ? deleteExistingDomainUsersFromSettings(computerSettingsIDList) : userAccountsAdditionStatus;
        }
        return userAccountsAdditionStatus;
    }

/**
 * This function adds local users to settings after validating the user IDs and mapping them to the
 * settings.
 * 
 * @param computerSettingsIDList List of IDs for computer settings.
 * @param userAccountsMap The `userAccountsMap` parameter is a Map containing key-value pairs. It is
 * expected to have a key "localUsers" which maps to another Map that contains the user information.
 * The "localUsers" Map is expected to have a key "userIDs" which maps to a List of user IDs.
 * @return The method `addLocalUsersToSettings` returns a `Boolean` value.
 */
    private Boolean addLocalUsersToSettings(List computerSettingsIDList, Map userAccountsMap) throws APIException {
        if(!userAccountsMap.containsKey("localUsers")) {
            throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{"localUsers"});
        }

        Map localUserMap = (Map)userAccountsMap.get("localUsers");
        if (!localUserMap.containsKey("userIDs")) {
            throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{"userIDs"});
        }

        List localUserIDList = (ArrayList)localUserMap.get("userIDs");
        Boolean localUserAdditionStatus = deploymentUsersService.validateDeploymentUserIDList(localUserIDList, false);
        // Existing local users are replaced, not merged, after the new IDs have been validated.
        localUserAdditionStatus = localUserAdditionStatus ? deleteExistingLocalUsersFromSettings(computerSettingsIDList) : localUserAdditionStatus;
        localUserAdditionStatus = localUserAdditionStatus ? mapLocalUsersToSettings(computerSettingsIDList, localUserIDList) : localUserAdditionStatus;
        return localUserAdditionStatus;
    }

/**
 * The function `deleteExistingLocalUsersFromSettings` deletes existing local users from computer
 * settings based on a list of computer settings IDs.
 * 
 * @param computerSettingsIDList The `computerSettingsIDList` parameter is a list of unique
 * identifiers for computer settings.
 * @return The method `deleteExistingLocalUsersFromSettings` returns a Boolean value, which is
 * `TRUE`.
 */
    private Boolean deleteExistingLocalUsersFromSettings(List computerSettingsIDList) {
        ComputerSettingsUtil.getInstance().deleteLocalUsersFromComputerSettings(computerSettingsIDList);
        return TRUE;
    }

/**
 * This function adds local user settings to a list of computer settings and returns a Boolean value
 * indicating whether the operation was successful or not.
 * 
 * @param computerSettingsIDList The `computerSettingsIDList` parameter is a list of IDs representing
 * the computer settings.
 * @param localUserIDList The `localUserIDList` parameter is a list of user IDs that represent the
 * local users.
 * @return The method `mapLocalUsersToSettings` returns a `Boolean` value.
 */
    private Boolean mapLocalUsersToSettings(List computerSettingsIDList, List localUserIDList) {
        DataObject localUserSettingsDO = ComputerSettingsUtil.getInstance().addLocalUsersForComputerSettings(computerSettingsIDList, localUserIDList);
        if (localUserSettingsDO == null || localUserSettingsDO.isEmpty()) {
            return FALSE;
        }
        return TRUE;
    }

/**
 * This Java function adds domain users to settings after validating the input parameters.
 * 
 * @param computerSettingsIDList The `computerSettingsIDList` parameter is a list of IDs related to
 * computer settings.
 * @param userAccountsMap The `userAccountsMap` parameter is a `Map` object containing the
 * "domainUsers" entry.
 * @param computerSettingsMap The `computerSettingsMap` parameter is a Map containing the
 * "domainInfo" entry.
 * @return The method `addDomainUsersToSettings` returns a `Boolean` value.
 */
    private Boolean addDomainUsersToSettings(List computerSettingsIDList, Map userAccountsMap, Map computerSettingsMap) throws Exception {
        String missingParam = !userAccountsMap.containsKey("domainUsers") ? "domainUsers" :
            !computerSettingsMap.containsKey("domainInfo") ? "domainInfo" : null;
            
            if (missingParam != null) {
                throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{missingParam});
            }
        Map domainDetailsMap = (Map)computerSettingsMap.get("domainInfo");
        List domainUsersList = (ArrayList)userAccountsMap.get("domainUsers");
        Boolean domainUserAdditionStatus = osdDomainService.validateExistingDomain(domainDetailsMap);
        domainUserAdditionStatus = domainUserAdditionStatus ? deploymentUsersService.validateDomainUserName(domainUsersList, domainDetailsMap) : domainUserAdditionStatus;
        // Existing domain users are removed only after the domain and the user names have passed
        // validation.
        domainUserAdditionStatus = domainUserAdditionStatus ? deleteExistingDomainUsersFromSettings(computerSettingsIDList) : domainUserAdditionStatus;
        domainUserAdditionStatus = domainUserAdditionStatus ? mapDomainUsersToSettings(computerSettingsIDList, domainUsersList, domainDetailsMap) : domainUserAdditionStatus;
        return domainUserAdditionStatus;
    }

/**
 * The function deletes existing domain users from computer settings based on a list of computer
 * settings IDs.
 * 
 * @param computerSettingsIDList The `computerSettingsIDList` parameter is a list of IDs of computer
 * settings that you want to delete domain users from.
 * @return The method `deleteExistingDomainUsersFromSettings` returns a Boolean value, which is
 * `TRUE`.
 */
    private Boolean deleteExistingDomainUsersFromSettings(List computerSettingsIDList) {
        ComputerSettingsUtil.getInstance().deleteDomainUsersFromComputerSettings(computerSettingsIDList);
        return TRUE;
    }

/**
 * The function `mapDomainUsersToSettings` maps domain users to settings and returns a Boolean value
 * indicating success or failure.
 * 
 * @param computerSettingsIDList A list of IDs representing computer settings.
 * @param domainUsersList The `domainUsersList` parameter is a List containing the domain users to
 * map to the computer settings.
 * @param domainDetailsMap The `domainDetailsMap` parameter is a `Map` object that contains
 * information about the domain. It is used to specify the details of the domain to which the users
 * will be mapped.
 * @return The method `mapDomainUsersToSettings` returns a `Boolean` value. It returns `TRUE` if the
 * domain users are successfully added to the computer settings, and `FALSE` if there is an issue
 * adding the domain users.
 */
    private Boolean mapDomainUsersToSettings(List computerSettingsIDList, List domainUsersList, Map domainDetailsMap) {
        DataObject domainUserSettingsDO = ComputerSettingsUtil.getInstance().addDomainUsersForComputerSettings(computerSettingsIDList, domainUsersList, domainDetailsMap);
        if (domainUserSettingsDO == null || domainUserSettingsDO.isEmpty()) {
            return FALSE;
        }
        return TRUE;
    }

/**
 * The function `addOUToSettings` adds an Organizational Unit (OU) to settings based on the provided
 * `computerSettingsMap`.
 * 
 * @param computerSettingsMap The `computerSettingsMap` parameter is a Map that contains information
 * about computer settings. It is used in the method `addOUToSettings` to validate and process the OU
 * (Organizational Unit) information related to the computer settings.
 * @return The method `addOUToSettings` returns a `Boolean` value.
 */
    private Boolean addOUToSettings(Map computerSettingsMap) throws Exception {
        // Any one of the three keys being missing gives a generic no-data error that does not name
        // the missing key.
        if(!computerSettingsMap.containsKey("ouInfo") || !computerSettingsMap.containsKey("computerSettingsIDs") || !computerSettingsMap.containsKey("domainInfo")) {
            throw APIException.noDataAvailable();
        }
        Map domainDetailsMap = (Map)computerSettingsMap.get("domainInfo");
        Map ouMap = (Map)computerSettingsMap.get("ouInfo");
        List computerSettingsIDList = (ArrayList)computerSettingsMap.get("computerSettingsIDs");

        String missingParam = !ouMap.containsKey("ouName") ? "ouName" :
            !ouMap.containsKey("distinguishedName") ? "distinguishedName" : null;

            if (missingParam != null) {
                throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{missingParam});
            }

        String ouName = ouMap.get("ouName").toString();
        String ouDistinguishedName = ouMap.get("distinguishedName").toString();
        Boolean ouAdditionStatus = osdDomainService.validateExistingDomain(domainDetailsMap);
        String domainName = domainDetailsMap.get("domainName").toString();
        Boolean isADDomain = Boolean.parseBoolean(domainDetailsMap.get("isADDomain").toString());
        ouAdditionStatus = ouAdditionStatus ? osdDomainService.validateDomainOUName(domainName, ouName, isADDomain) : ouAdditionStatus;
        // The old OU is removed only after the new OU name has been validated for the domain.
        ouAdditionStatus = ouAdditionStatus ? deleteExistingOUFromSettings(computerSettingsIDList) : ouAdditionStatus;
        ouAdditionStatus = ouAdditionStatus ? mapOUToSettings(computerSettingsIDList, ouName, ouDistinguishedName) : ouAdditionStatus;
        return ouAdditionStatus;
    }

/**
 * The function "deleteExistingOUFromSettings" deletes existing OU (Organizational Unit) from the
 * settings for a list of computer settings IDs.
 * 
 * @param computerSettingsIDList The `computerSettingsIDList` parameter is a list of computer settings
 * IDs that are used to identify the computer settings for which the method `deleteExistingOUFromSettings`
 * will delete the existing OU (Organizational Unit) from.
 * @return The method `deleteExistingOUFromSettings` returns a Boolean value, which is `TRUE`.
 */
    private Boolean deleteExistingOUFromSettings(List computerSettingsIDList) {
        ComputerSettingsUtil.getInstance().deleteOUFromComputerSettings(computerSettingsIDList);
        return TRUE;
    }

/**
 * The function "mapOUToSettings" adds an OU (Organizational Unit) to computer settings and returns a
 * Boolean value indicating success or failure.
 * 
 * @param computerSettingsIDList List of the IDs of computer settings.
 * @param ouName The "ouName" parameter represents the name of the Organizational Unit (OU) to which
 * the computer settings will be mapped.
 * @param ouDistinguishedName The `ouDistinguishedName` parameter is a string that represents the
 * distinguished name of an Organizational Unit (OU) in a directory service. It is used to uniquely
 * identify the OU within the directory structure.
 * @return The method `mapOUToSettings` returns a `Boolean` value. It returns `TRUE` if the operation
 * of adding the OU to computer settings was successful, and `FALSE` if it was not successful.
 */
    private Boolean mapOUToSettings(List computerSettingsIDList, String ouName, String ouDistinguishedName) {
        DataObject ouSettingsDO = ComputerSettingsUtil.getInstance().addOUForComputerSettings(computerSettingsIDList, ouName, ouDistinguishedName);
        if (ouSettingsDO == null || ouSettingsDO.isEmpty()) {
            return FALSE;
        }
        return TRUE;
    }

/**
 * The function `addUserProfileBackupToSettings` adds user profile backup information to computer
 * settings and returns a Boolean value.
 * 
 * @param computerSettingsMap A Map containing the "userProfileBackup" and "computerSettingsIDs"
 * entries.
 * @return The method `addUserProfileBackupToSettings` returns a `Boolean` value.
 */
    private Boolean addUserProfileBackupToSettings(Map computerSettingsMap) throws APIException {
        if(!computerSettingsMap.containsKey("userProfileBackup")) {
            throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{"userProfileBackup"});
        }
        // The IDs may be null if the caller has not set them yet. This method does not check for
        // that.
        List computerSettingsIDList = (ArrayList)computerSettingsMap.get("computerSettingsIDs");
        Map userProfileBackupMap = (Map)computerSettingsMap.get("userProfileBackup");

        String missingParam = !userProfileBackupMap.containsKey("backupID") ? "backupID" :
            !userProfileBackupMap.containsKey("userProfiles") ? "userProfiles" : null;
            
        if (missingParam != null) {
            throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{missingParam});
        }

        // Existing profile mappings are always removed before the new ones are mapped, so the
        // backup in the request replaces the old one.
        Boolean backupAdditionStatus = deleteExistingUserProfilesFromSettings(computerSettingsIDList);
        backupAdditionStatus = backupAdditionStatus ? mapUserProfilesToSettings(computerSettingsIDList, userProfileBackupMap) : backupAdditionStatus;
        return backupAdditionStatus;
    }

/**
 * The function deletes existing user profiles from computer settings based on a list of computer
 * settings IDs.
 * 
 * @param computerSettingsIDList The `computerSettingsIDList` parameter is a list of IDs of computer
 * settings. These IDs are used to identify which computer settings' user profiles should be deleted.
 * @return The method `deleteExistingUserProfilesFromSettings` returns a Boolean value, which is
 * `TRUE`.
 */
    private Boolean deleteExistingUserProfilesFromSettings(List computerSettingsIDList) {
        ComputerSettingsUtil.getInstance().deleteUserProfilesFromComputerSettings(computerSettingsIDList);
        return TRUE;
    }

/**
 * This Java function maps user profiles to settings and returns a Boolean value based on the success
 * of the operation.
 * 
 * @param computerSettingsIDList A list of computer settings IDs.
 * @param userProfileBackupMap The `userProfileBackupMap` parameter is a `Map` object containing the
 * "backupID" and "userProfiles" entries.
 * @return The method `mapUserProfilesToSettings` returns a `Boolean` value.
 */
    private Boolean mapUserProfilesToSettings(List computerSettingsIDList, Map userProfileBackupMap) throws APIException {
        if(!userProfileBackupMap.containsKey("userProfiles")) {
            throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{"userProfiles"});
        }
        // "backupID" must be numeric, or parsing throws.
        Long backupID = Long.parseLong(userProfileBackupMap.get("backupID").toString());
        List userProfilesList = (ArrayList)userProfileBackupMap.get("userProfiles");
        DataObject userProfilesDO = ComputerSettingsUtil.getInstance().addUserProfilesForComputerSettings(computerSettingsIDList, backupID, userProfilesList);
        if (userProfilesDO == null || userProfilesDO.isEmpty()) {
            return FALSE;
        }
        return TRUE;
    }

/**
 * The function `checkMacSettingsUsedInSD` checks if MAC settings are used in a SD task and returns
 * the result in a Map.
 * 
 * @param computerSettingsIDMap A Map containing the "computerSettingsIDs" entry.
 * @return The method `checkMacSettingsUsedInSD` is returning a `Map` object named `responseMap`
 * which contains a single key-value pair with the key "isMacSettingsUsedInSDTask" and a boolean value
 * indicating whether the MAC settings are used in an SDTask or not.
 */
    public Map checkMacSettingsUsedInSD(Map computerSettingsIDMap) {
        Map responseMap = new HashMap();
        try {
            if (!computerSettingsIDMap.containsKey("computerSettingsIDs")) {
                throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{"computerSettingsIDs"});
            }
            // The default is false, and it changes only when a linked task is found.
            responseMap.put("isMacSettingsUsedInSDTask", false);
            List computerSettingsIDList = (ArrayList)computerSettingsIDMap.get("computerSettingsIDs");
            DataObject macSettingsUsedSDTaskDO = ComputerSettingsUtil.getInstance().getMacSettingsAssociatedSDTask(computerSettingsIDList);
            if(macSettingsUsedSDTaskDO != null && !macSettingsUsedSDTaskDO.isEmpty()){
                responseMap.put("isMacSettingsUsedInSDTask", true);
            }
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        return responseMap;
    }

/**
 * This Java function deletes computer settings for a given computer settings ID and returns a map
 * containing the result of the deletion operation.
 * 
 * @param computerSettingsID The unique identifier of the computer settings that needs to be
 * deleted. 
 * @param user A User object representing the user who is performing the deletion operation.
 * @return A Map containing the result of deleting computer settings is being returned.
 */
    public Map deleteComputerSettings(Long computerSettingsID, User user) {
        try {
            List computerSettingsIDList = new ArrayList();
            computerSettingsIDList.add(computerSettingsID);
            return deleteComputerSettings(computerSettingsIDList, user);
        } catch (com.me.ems.framework.common.api.utils.APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    public Map deleteComputerSettings(Map computerSettingsIDMap, User user) {
        try {
            if (!computerSettingsIDMap.containsKey("computerSettingsIDs")) {
                throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0003", null, new String[]{"computerSettingsIDs"});
            }
            List computerSettingsIDList = (ArrayList)computerSettingsIDMap.get("computerSettingsIDs");
            return deleteComputerSettings(computerSettingsIDList, user);
        } catch (com.me.ems.framework.common.api.utils.APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

/**
 * The function `deleteComputerSettings` deletes computer settings for a list of computer settings IDs
 * and logs the event.
 * 
 * @param computerSettingsIDList The `computerSettingsIDList` parameter is a List object containing
 * the IDs of the computer settings that need to be deleted.
 * @param user The `user` parameter in the `deleteComputerSettings` method is of type `User`. It
 * represents the user who is performing the action of deleting computer settings.
 * @return A Map is being returned containing the result of the deleteComputerSettings method.
 */
    public Map deleteComputerSettings(List computerSettingsIDList, User user) throws APIException {
        try {
            Map deleteResponseMap = new HashMap();
            List computerSettingsMacToDelete = DBUtil.getColumnValuesAsList(ComputerSettingsUtil.getInstance().getComputerSettingsDO(computerSettingsIDList).getRows("DeployedMACAddresses"),"MAC_ADDRESS");
            // No MAC rows means none of the IDs exist, and this is reported as not found before
            // anything is deleted.
            if(computerSettingsMacToDelete.isEmpty()){
                throw new com.me.ems.framework.common.api.utils.APIException("OSDCOMPSETTINGS0001");
            }
            if (!ComputerSettingsUtil.getInstance().deleteComputerSettings(computerSettingsIDList)) {
                osdLogger.log(Level.WARNING, "Unable to delete Computer Specific Settings...");
                throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0005");
            }
            deleteResponseMap.put("computerSettingsDeleteStatus", TRUE);
            // The MAC addresses were captured before deletion, because the rows are gone
            // afterwards.
            logComputerSettingsDeletedEvent(computerSettingsMacToDelete, user);
            return deleteResponseMap;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Computer Settings MacAddresses.", e);
            throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

/**
 * The function `getComputerSettingsDetails` retrieves computer settings details and returns them in a
 * Map object.
 * 
 * @param computerSettingsID The unique identifier for the computer settings that you want to
 * retrieve details for.
 * @param user The `user` parameter in the `getComputerSettingsDetails` method represents the user who
 * is requesting the computer settings details. Its login ID is used to build the details.
 * @return The method `getComputerSettingsDetails` is returning a `Map` object named
 * `computerSettingsMap` which contains the computer settings details retrieved using the provided
 * `computerSettingsID` and `user` parameters.
 */
    public Map getComputerSettingsDetails(Long computerSettingsID, User user){
        Map computerSettingsMap = new HashMap();
        try {
            DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().getCompleteComputerSettingsDO(computerSettingsID);
            if(computerSettingsDO == null || computerSettingsDO.isEmpty()){
                throw new com.me.ems.framework.common.api.utils.APIException("OSDCOMPSETTINGS0001");
            }
            computerSettingsMap = getComputerSettingsDetails(computerSettingsDO, user.getLoginID());
        } catch (APIException e) {        
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        return computerSettingsMap;
    }

/**
 * This Java function retrieves computer settings details for a given machine ID and returns them in a
 * map.
 * 
 * @param machineId The `machineId` parameter represents the unique identifier of a machine for which
 * the computer settings details are being retrieved.
 * @param loginID loginID is a Long variable used to identify the user who is requesting the details.
 * @return The method `getComputerSettingsDetailsForMachine` returns a `Map` object containing the
 * details of the computer settings for a specific machine identified by the provided `machineId`. The
 * map includes information such as computer settings details like `macAddress`, `computerName`,
 * `domainInfo`, `ouInfo`, `serviceTag`, `userAccounts`, and `userProfileBackup`.
 */
    public Map getComputerSettingsDetailsForMachine(Long machineId, Long loginID) throws APIException{
        Map computerSettingsMap = new HashMap();
        try {
            DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().getCompleteComputerSettingsDOForMachine(machineId);
            // A machine without settings gives an empty map, not an error.
            if(computerSettingsDO != null && !computerSettingsDO.isEmpty()){
                computerSettingsMap = getComputerSettingsDetails(computerSettingsDO, loginID);
            }
        } catch (com.me.ems.framework.common.api.utils.APIException e) {        
            throw e;
        }
        return computerSettingsMap;
    }

/**
 * This function adds a MAC address to a system and returns a Map containing information about the
 * added MAC address.
 * 
 * @param macAddressMap A Map containing the "macAddress" entry.
 * @return The `addMacAddress` method is returning a `Map` object containing the
 * "isMacAddressAdded", "macAddressID" and "machineId" entries.
 */
    public Map addMacAddress(Map macAddressMap){
        Map responseMap = new HashMap();
        // A missing key leaves the value null, and validateMacAddress rejects null with
        // OSDCOMMON0007.
        String macAddress = macAddressMap.containsKey("macAddress") ? macAddressMap.get("macAddress").toString() : null;
        try {
            Boolean isMacAddress = validateMacAddress(macAddress);
            //to standardize the mac address (changing hyphen to colon)
            macAddress = macAddress.contains("-")? macAddress.replaceAll("-",":") : macAddress;
            // Retired MAC addresses are refused before anything is written.
            if(OSDDeploymentUtil.getInstance().isMACAddressesRetired(macAddress)){
                throw new APIException("OSDCOMMON0022");
            }
            // Any value at or below 0, as well as null, is treated as a failed registration.
            Long machineId = -1l;
            try {
               machineId = isMacAddress ? OSDDeploymentUtil.getInstance().addDeployedMachines(macAddress,null,null,OSDConstants.TARGET_NOT_DEPLOYED_STATUS.intValue(),OSDConstants.DESKTOP_OS_STATUS.intValue()) :null;
            } catch (Exception e) {
                throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0005", e.getMessage(), new String[0]);
            }
            if (machineId == null || machineId<=0) {
                throw new APIException("OSDCOMMON0006");
            }
            Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
            responseMap.put("isMacAddressAdded", TRUE);
            responseMap.put("macAddressID", macAddressId);
            responseMap.put("machineId", machineId);
        } catch (APIException e) {
            // Every APIException is logged here, then turned into an HTTP error response.
            osdLogger.log(Level.WARNING, "Exception occurred while adding Mac Addresses...", e);
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        return responseMap;
    }

/**
 * The function `getMacAddressWithComputerSettings` retrieves a list of computers with their settings
 * and returns it as a Map.
 * 
 * @return A Map containing information about computer settings with MAC addresses and their
 * corresponding details.
 */
    public Map getMacAddressWithComputerSettings(){
        Map macAddressWithComputerSettings = new HashMap();
        DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().getComputerSettingsDOWithDomain();
        List computerDetailsList = new ArrayList();
        if(computerSettingsDO != null  && !computerSettingsDO.isEmpty()){
            computerDetailsList = getAvailableComputerSettingsBasicDetails(computerSettingsDO);
        }
        macAddressWithComputerSettings.put("computers", computerDetailsList);
        return macAddressWithComputerSettings;
    }

/**
 * This Java function returns a Map object containing computer settings details, including domain
 * information, OU information, user accounts, and service tag.
 * 
 * @param computerSettingsDO A DataObject containing computer settings information.
 * @param loginID The loginID parameter is a Long value representing the unique identifier of a user.
 * @return The method `getComputerSettingsDetails` is returning a `Map` object containing details
 * related to computer settings.
 */
    public Map getComputerSettingsDetails(DataObject computerSettingsDO,Long loginID) throws APIException {
        Map computerSettingsMap = new HashMap();
        try {
            if(computerSettingsDO == null || computerSettingsDO.isEmpty()){
                throw new com.me.ems.framework.common.api.utils.APIException("OSDCOMPSETTINGS0001");
            }
            computerSettingsMap.put("macAddress", computerSettingsDO.getFirstValue("DeployedMACAddresses","MAC_ADDRESS"));
            computerSettingsMap.put("computerName", computerSettingsDO.getFirstValue("MACToComputerSettings","COMPUTER_NAME"));

            // Each section is added only when its table is present in the DataObject, so callers
            // must treat the keys as optional.
            if(computerSettingsDO.containsTable("MacSettingsDomains")) {
                Map domainMap = new HashMap();
                String domainName = computerSettingsDO.getFirstValue("MacSettingsDomains","DOMAIN_NAME").toString();
                domainMap.put("domainName", domainName);
                // The domain is looked up again by name to get its ID and AD flag. If the name is
                // no longer managed, those two keys are absent.
                Criteria criteria  = new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false);
                DataObject managedDomainDO = SoMADUtil.getInstance().getManagedDomainsDO(criteria);
                if (managedDomainDO != null && !managedDomainDO.isEmpty()) {
                    domainMap.put("domainID",managedDomainDO.getFirstValue("ManagedDomain","RESOURCE_ID"));
                    domainMap.put("isADDomain",managedDomainDO.getFirstValue("ManagedDomain","IS_AD_DOMAIN"));
                }
                domainMap.put("credentialID",computerSettingsDO.getFirstValue("MacSettingsDomains","SET_CREDENTIAL_ID"));
                if(computerSettingsDO.containsTable("Credential")){
                    domainMap.put("credentialName", computerSettingsDO.getFirstValue("Credential","CREDENTIAL_NAME"));
                    domainMap.put("credentialUserName", computerSettingsDO.getFirstValue("Credential","CRD_USERNAME"));
                }
                computerSettingsMap.put("domainInfo", domainMap);
            }

            if(computerSettingsDO.containsTable("DomainOU")) {
                Map ouMap = new HashMap();
                ouMap.put("ouID", computerSettingsDO.getFirstValue("DomainOU","DOMAIN_OU_ID"));
                ouMap.put("ouName", computerSettingsDO.getFirstValue("DomainOU","OU_LABEL_NAME"));
                ouMap.put("distinguishedName", computerSettingsDO.getFirstValue("DomainOU","OU_DISTINGUISHED_NAME"));
                computerSettingsMap.put("ouInfo", ouMap);
            }

            if(computerSettingsDO.containsTable("ServiceTag")) {
                computerSettingsMap.put("serviceTag", computerSettingsDO.getFirstValue("ServiceTag","SERVICE_TAG"));
            }

            Map userAccountsMap = getUserAccountsForComputerSettings(computerSettingsDO, loginID);
            // The "userAccounts" key is left out when there are neither domain nor local users.
            if(!userAccountsMap.isEmpty()){
                computerSettingsMap.put("userAccounts", userAccountsMap);
            }

            if(computerSettingsDO.containsTable("USMTBackupDetails")) {
                computerSettingsMap.put("userProfileBackup", new USMTBackupService().getUserProfileBackupDetailsForTemplate(computerSettingsDO, loginID));
            }

        } catch (com.me.ems.framework.common.api.utils.APIException e) {
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Computer Settings details.", e);
            throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
        return computerSettingsMap;
    }

/**
 * The function gets user accounts for computer settings, including domain users and local users, and
 * their corresponding details.
 * 
 * @param computerSettingsDO A DataObject containing computer settings information.
 * @param loginID The loginID parameter is a Long value that represents the unique identifier of the
 * user requesting the details; local user passwords are only included for users with write roles.
 * @return The method `getUserAccountsForComputerSettings` returns a `Map` object containing user
 * accounts information for domain users and local users associated with a computer settings data
 * object.
 */
    private Map getUserAccountsForComputerSettings(DataObject computerSettingsDO, Long loginID) throws Exception {
        Map userAccountsMap = new HashMap();
        if(computerSettingsDO.containsTable("DomainUserAccounts")) {
            List domainUsersList = new ArrayList();
            Iterator<Row> domainUserIte = computerSettingsDO.getRows("DomainUserAccounts");
            while (domainUserIte.hasNext()) {
                Row domainUserRow = domainUserIte.next();
                Map domainUserMap = new HashMap();
                domainUserMap.put("userID", domainUserRow.get("DOMAIN_USER_ACCOUNT_ID"));
                domainUserMap.put("userName", domainUserRow.get("USER_ACCOUNT_NAME"));
                domainUserMap.put("groupName", domainUserRow.get("USER_ACCOUNT_GROUP_NAME"));
                domainUserMap.put("userTypeValue", I18N.getMsg("osd.usmtLib.USER_TYPE_DOMAIN_USER"));
                // userType is 1 for domain users and 0 for local users, matching the two branches
                // of this method.
                domainUserMap.put("userType", 1);
                domainUserMap.put("guid", domainUserRow.get("USER_ACCOUNT_GUID"));
                domainUsersList.add(domainUserMap);
            }
            userAccountsMap.put("domainUsers", domainUsersList);
        }
        if(computerSettingsDO.containsTable("DeploymentUsers")){
            List localUsersList = new ArrayList();
            Iterator<Row> localUserIte = computerSettingsDO.getRows("DeploymentUsers");
            while (localUserIte.hasNext()) {
                Row localUserRow = localUserIte.next();  
                Map localUserMap = new HashMap();
                localUserMap.put("userID", localUserRow.get("DEPLOYMENT_USER_ID"));
                localUserMap.put("userName", localUserRow.get("USER_NAME"));
                localUserMap.put("groupName", localUserRow.get("GROUP_NAME"));
                localUserMap.put("userTypeValue", I18N.getMsg("osd.deployment.template.LOCAL_USER"));
                localUserMap.put("userType", 0);
                // The local user password is returned only to users holding one of the two write
                // roles, and it is encoded as UTF-16LE.
                if(DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")){
                    localUserMap.put("password", SyMUtil.encodeAsUTF16LE(localUserRow.get("PASSWORD").toString()));
                }
                localUsersList.add(localUserMap);
            }
            userAccountsMap.put("localUsers", localUsersList);
        }
        return userAccountsMap;
    }

/**
 * This function imports computer settings from a CSV file and returns a map containing the import
 * results.
 * 
 * @param computerSettingsCSVFile The `computerSettingsCSVFile` parameter is the CSV file containing
 * the computer settings that need to be imported. The method reads the data from the CSV file and
 * adds the computer settings to the system.
 * @param user The `user` parameter in the `importComputerSettings` method represents the user who is
 * performing the action of importing computer settings. It is of type `User`.
 * @param isFrom The `isFrom` parameter in the `importComputerSettings` method is a String that
 * indicates the source from which the computer settings are being imported. For "sdTask", entries
 * without a computer name are added as MAC addresses only.
 * @return The `importComputerSettings` method returns a `Map` containing the counts
 * of the successfully added computer settings and the failed computer settings.
 */
    public Map importComputerSettings(File computerSettingsCSVFile, User user, String isFrom) {
        try {
            if(computerSettingsCSVFile == null){
                throw new com.me.ems.framework.common.api.utils.APIException("OSDCOMPSETTINGS0003");
            }
            Map responseMap = new HashMap();
            // The whole file is parsed into maps before any row is stored. A bad header therefore
            // rejects the file before anything is written.
            List<Map> computerSettingsList = getComputerSettingsListFromCSV(computerSettingsCSVFile, isFrom);
            Iterator<Map> computerSettingsIte = computerSettingsList.iterator();
            int successCount = 0;
            int failureCount = 0;
            while (computerSettingsIte.hasNext()) {
                Map computerSettingsMap = computerSettingsIte.next();
                try {
                    // For the "sdTask" source, a row without a computer name registers only the
                    // MAC address and creates no settings. Every other row goes through the full
                    // add path with isImport TRUE, so a missing domain credential is filled from
                    // the domain's root credential.
                    if(isFrom.equalsIgnoreCase("sdTask") && !computerSettingsMap.containsKey("computerName")){// add mac address without computer settings
                        addMacAddress(computerSettingsMap);
                    }else{
                        addComputerSettingsMap(computerSettingsMap, TRUE,user);
                    }
                    successCount++;   
                } catch (APIException e) {
                    // An APIException, or the web exception raised for a MAC-only row, counts as
                    // a failed row. Any other exception thrown for a row leaves the loop and ends
                    // the whole import, so rows already added stay added but no counts are
                    // returned.
                    failureCount++;
                } catch (WebApplicationException e) {
                    failureCount++;
                }
            }
            responseMap.put("addedComputerSettingsCount", successCount);
            responseMap.put("failedComputerSettingsCount", failureCount);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

/**
 * This Java function reads data from a CSV file and converts it into a list of maps based on the
 * headers present in the file and the specified source file type.
 * 
 * @param computerSettingsCSVFile The `computerSettingsCSVFile` parameter is a File object that
 * represents the CSV file containing the computer settings data that you want to read and extract
 * information from. This file is expected to have headers and contain comma-separated values.
 * @param isFrom The `isFrom` parameter in the `getComputerSettingsListFromCSV` method is a String
 * that specifies the source of the CSV file being processed. It can be either "sdTask" or another
 * value. The method uses this parameter to determine the expected CSV headers and how to process the
 * data in the CSV file
 * @return The method `getComputerSettingsListFromCSV` returns a `List` of `Map` objects. Each `Map`
 * represents computer settings information extracted from the CSV file provided as input.
 */
    private List<Map> getComputerSettingsListFromCSV(File computerSettingsCSVFile, String isFrom) throws APIException {
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(computerSettingsCSVFile));
            CsvReader csvReader = new CsvReader(bufferedReader);
            // The first line of the file is taken as the header row.
            csvReader.readHeaders();
            String[] headers = csvReader.getHeaders();
            if(headers == null || headers.length<=0){
                throw new com.me.ems.framework.common.api.utils.APIException("OSDCOMPSETTINGS0004");
            }
            // The header row must equal the expected header array exactly, with the same names in
            // the same order and the same case. An extra, missing or reordered column fails this
            // check and falls through to the branches below.
            if(Arrays.deepEquals(headers, ComputerSettingsServiceConstants.CSV_HEADERS)){
                List<Map> computerSettingsList = new ArrayList<Map>();
                while (csvReader.readRecord()) {
                    Map computerSettingsMap = new HashMap();
                    if(csvReader.getIndex("MAC_ADDRESS") != -1){
                        // Every cell is sanitized before it is placed in the map.
                        String macAddress = SanitizerUtil.getInstance().sanitizeValue(csvReader.get("MAC_ADDRESS"));
                        computerSettingsMap.put("macAddress", macAddress);
                    }
                    if(csvReader.getIndex("COMPUTER_NAME") != -1){
                        String computerName = SanitizerUtil.getInstance().sanitizeValue(csvReader.get("COMPUTER_NAME"));
                        computerSettingsMap.put("computerName", computerName);
                    }
                    if(csvReader.getIndex("DOMAIN_NAME") != -1){
                        Map domainMap = new HashMap();
                        String domainName = SanitizerUtil.getInstance().sanitizeValue(csvReader.get("DOMAIN_NAME"));
                        domainMap.put("domainName", domainName);
                        // An imported domain carries only its name. The domain ID and credential
                        // must be filled in by later steps.
                        computerSettingsMap.put("domainInfo", domainMap);
                    }
                    if(csvReader.getIndex("SERVICE_TAG") != -1){
                        String serviceTag = SanitizerUtil.getInstance().sanitizeValue(csvReader.get("SERVICE_TAG"));
                        computerSettingsMap.put("serviceTag", serviceTag);
                    }
                    computerSettingsList.add(computerSettingsMap);
                }
                return computerSettingsList;
            }else if(isFrom.equalsIgnoreCase("sdTask") && Arrays.deepEquals(headers, ComputerSettingsServiceConstants.CSV_HEADERS_FOR_SD)){
                List<Map> computerSettingsList = new ArrayList<Map>();
                while (csvReader.readRecord()) {
                    Map computerSettingsMap = new HashMap();
                    if(csvReader.getIndex("MAC_ADDRESS") != -1){
                        String macAddress = SanitizerUtil.getInstance().sanitizeValue(csvReader.get("MAC_ADDRESS"));
                        computerSettingsMap.put("macAddress", macAddress);
                    }
                    computerSettingsList.add(computerSettingsMap);
                }
                return computerSettingsList;
            }else{
                throw new com.me.ems.framework.common.api.utils.APIException("OSDCOMPSETTINGS0005");
            }
        } catch (IOException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Computer Specific Settings list from csv...", e);
            throw new com.me.ems.framework.common.api.utils.APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

/**
 * The function `logComputerSettingsAddedEvent` logs an event when computer settings are added,
 * including the MAC address, service tag, and user information.
 * 
 * @param macAddress The `macAddress` parameter represents the Media Access Control (MAC) address of a
 * network interface card (NIC). It is a unique identifier assigned to network interfaces for
 * communications on the physical network segment.
 * @param serviceTag The `serviceTag` parameter in the `logComputerSettingsAddedEvent` method is a
 * unique identifier or code assigned to a specific computer or device. It is often used for tracking
 * and managing assets within an organization.
 * @param user The `user` parameter in the `logComputerSettingsAddedEvent` method represents the user
 * who added the settings; its name is recorded in the event.
 * @param isUSMTAdded Whether a user profile backup was added with the settings.
 */
    private void logComputerSettingsAddedEvent(String macAddress, String serviceTag, User user, Boolean isUSMTAdded){
        try {
            String i18nKey = "osd.settings.CREATE_COMPUTER_SETTINGS_EVENT";
            // The two arguments are joined with "@@@". A null service tag appears as the text
            // "null", e.g. "AA:BB:CC:DD:EE:FF@@@null".
            Object i18nArgs = macAddress+"@@@"+serviceTag;
            // Logging failures are only recorded and never fail the request.
            DCEventLogUtil.getInstance().addEvent(10054, user.getName(), null, i18nKey, i18nArgs, FALSE);
            // The second argument records 1 when a profile backup was added and 0 otherwise.
            OSDMETrackUtil.getInstance().invokeMachineSettingsListener(1, isUSMTAdded ? 1 : 0);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Computer Settings added event...", e);
        }
    }

/**
 * The function `logComputerSettingsModifiedEvent` logs the event of modifying computer settings with
 * MAC addresses.
 * 
 * @param computerSettingsMacList The `computerSettingsMacList` parameter is a list of MAC addresses of
 * computer settings that have been modified.
 * @param user The `user` parameter in the `logComputerSettingsModifiedEvent` method represents the
 * user who modified the computer settings; its name is recorded in the event.
 */
    private void logComputerSettingsModifiedEvent(List computerSettingsMacList, User user){
        try {
            // The MAC addresses are joined with commas into a single event argument, e.g.
            // "AA:..:01,AA:..:02".
            StringJoiner macAddresses = new StringJoiner(",");
            for (Object macAddress : computerSettingsMacList) {
                macAddresses.add(macAddress.toString());
            }
            String i18nKey = "osd.settings.MODIFY_COMPUTER_SETTINGS_EVENT";
            Object i18nArgs = macAddresses.toString();
            DCEventLogUtil.getInstance().addEvent(10055, user.getName(), null, i18nKey, i18nArgs, FALSE);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Computer Settings modified event...", e);
        }
    }

/**
 * The function `logComputerSettingsDeletedEvent` logs the deletion of computer settings with the list
 * of MAC addresses.
 * 
 * @param computerSettingsMacList The `computerSettingsMacList` parameter is a list of MAC addresses
 * of computer settings that have been deleted. It is used in the `logComputerSettingsDeletedEvent`
 * method to log an event indicating the deletion of these MAC addresses.
 * @param user The `user` parameter in the `logComputerSettingsDeletedEvent` method represents the
 * user who deleted the computer settings; its name is recorded in the event.
 */
    private void logComputerSettingsDeletedEvent(List computerSettingsMacList, User user){
        try {
            StringJoiner macAddressess = new StringJoiner(",");
            for (Object macAddress : computerSettingsMacList) {
                macAddressess.add(macAddress.toString());
            }
            String i18nKey = "osd.settings.DELETE_COMPUTER_SETTINGS_EVENT";
            Object i18nArgs = macAddressess.toString();
            DCEventLogUtil.getInstance().addEvent(10056, user.getName(), null, i18nKey, i18nArgs, FALSE);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Computer Settings deleted event...", e);
        }
    }

/**
 * This Java function retrieves basic details of available computer settings based on the provided
 * machine with computer settings data object.
 * 
 * @param machineWithComputerSettingsDO The `machineWithComputerSettingsDO` parameter is a DataObject
 * that contains information about machines and their associated computer settings. The method
 * iterates through its deployed machine rows to extract details such as machine ID, MAC address,
 * service tag, computer name and domain name.
 * @return The method `getAvailableComputerSettingsBasicDetails` returns a `List` of `Map` objects.
 * Each `Map` object contains basic details of a deployed machine from the provided
 * `machineWithComputerSettingsDO` data object.
 */
    public List getAvailableComputerSettingsBasicDetails(DataObject machineWithComputerSettingsDO) {
        List computerDetailsList = new ArrayList();
        try {
            if (machineWithComputerSettingsDO != null && machineWithComputerSettingsDO.containsTable("DeployedMachines")) {
                Iterator<Row> deployedMachinesDO = machineWithComputerSettingsDO.getRows("DeployedMachines");
                while (deployedMachinesDO.hasNext()) {
                    Map machineDetails = new HashMap();
                    Row deployedMachineRow = deployedMachinesDO.next();
                    if(deployedMachineRow != null && ! deployedMachineRow.getValues().isEmpty()){
                        String machineId = deployedMachineRow.get("MACHINE_ID").toString();
                        machineDetails.put("machineId", machineId);
                        String macAddressID = deployedMachineRow.get("MAC_ADDRESS_ID").toString();
                        // The service tag is optional, so a machine without one keeps a null ID
                        // here.
                        String serviceTagId = deployedMachineRow.get("SERIVCE_TAG_ID") != null ? deployedMachineRow.get("SERIVCE_TAG_ID").toString() : null;

                        Criteria deployedMACAddressesCriteria = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), macAddressID, QueryConstants.EQUAL);
                        Row deployedMACAddressesRow = machineWithComputerSettingsDO.getRow("DeployedMACAddresses",deployedMACAddressesCriteria);
                        // A machine row needs a matching MAC row, or the null row fails here. That
                        // exception drops the rest of the list, and only the entries collected so
                        // far are returned.
                        String macAddress = deployedMACAddressesRow.get("MAC_ADDRESS").toString();
                        machineDetails.put("macAddressID", macAddressID);
                        machineDetails.put("macAddress", macAddress);

                        Criteria serviceTagCriteria = new Criteria(Column.getColumn("ServiceTag", "SERIVCE_TAG_ID"), serviceTagId, QueryConstants.EQUAL);
                        Row serviceTagRow = machineWithComputerSettingsDO.getRow("ServiceTag",serviceTagCriteria);
                        if (serviceTagRow != null && !serviceTagRow.getValues().isEmpty()){
                            String serviceTag = serviceTagRow.get("SERVICE_TAG").toString();
                            machineDetails.put("serviceTagId", serviceTagId);
                            machineDetails.put("serviceTag", serviceTag);
                        }

                        Criteria computerSettingsCriteria = new Criteria(Column.getColumn("MACToComputerSettings", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
                        Row computerSettingsRow = machineWithComputerSettingsDO.getRow("MACToComputerSettings",computerSettingsCriteria);
                        // -1 marks a machine without settings. The domain lookup is then skipped,
                        // and no computerName or computerSettingsID keys are added.
                        Long macSettingsID = -1l;
                        if (computerSettingsRow != null && !computerSettingsRow.getValues().isEmpty()){
                            macSettingsID = Long.valueOf(computerSettingsRow.get("MAC_SETTINGS_ID").toString());
                            machineDetails.put("computerName", computerSettingsRow.get("COMPUTER_NAME"));
                            machineDetails.put("computerSettingsID", macSettingsID);
                        }
                        if(macSettingsID != -1){
                            Criteria macSettingsDomainCriteria = new Criteria(Column.getColumn("MacSettingsDomains", "MAC_SETTINGS_ID"), macSettingsID, QueryConstants.EQUAL);
                            Row macSettingDomainRow = machineWithComputerSettingsDO.getRow("MacSettingsDomains",macSettingsDomainCriteria);
                            if (macSettingDomainRow != null && !macSettingDomainRow.getValues().isEmpty()) {
                                String domainName = macSettingDomainRow.get("DOMAIN_NAME").toString();
                                machineDetails.put("domainName", domainName);
                            }
                        }
                        computerDetailsList.add(machineDetails);
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Computer Settings details.", e);
        }
        return computerDetailsList;
    }

/**
 * The function `getLargestDeviceTypeCode` retrieves the longest device type code from a list of
 * patterns.
 * 
 * @return The method `getLargestDeviceTypeCode()` is returning the longest device type code found in
 * the deviceCodeDetails list. If the list is empty or null, it will return an empty string.
 */
    public String getLargestDeviceTypeCode(){
        List deviceCodeDetails = getDeviceTypeCodeDetails();
        if(deviceCodeDetails != null && !deviceCodeDetails.isEmpty()){
           // The longest code is chosen so that pattern validation tests the worst-case length.
           return getMaxCountForCodePatterns(deviceCodeDetails,"deviceCode").get("code").toString();
        }
        return "";
    }

/**
 * The function `getLargestROCode()` returns the longest RO code from the list of remote office machine pattern details, or an empty string if the list is empty.
 * 
 * @return The method `getLargestROCode()` is returning the longest RO code in the list of remote
 * office machine pattern details. If the list is empty or null, it will return an empty string.
 */
    public String getLargestROCode(){
        List roMachineCodeDetails = getROMachinePatternList();
        if(roMachineCodeDetails != null && !roMachineCodeDetails.isEmpty()){
           return getMaxCountForCodePatterns(roMachineCodeDetails,"roCode").get("code").toString();
        }
        return "";
    }

    public Map getMaxCountForCodePatterns(List codeDetailList,String codeName){
        Map patternMap = new HashMap();
        int maxCount = 0;
        String code = "";
        try {
            for(int index =0; index< codeDetailList.size() ; index++){
                Map patternDetails = (Map) codeDetailList.get(index);
                if(patternDetails != null && !patternDetails.isEmpty() && patternDetails.containsKey(codeName)){
                    String roCode = patternDetails.getOrDefault(codeName, "").toString();
                    // Because the comparison is strict, the first of several equally long codes
                    // wins. An empty list, or no entries with the key, gives code "" and SIZE 0.
                    if(roCode.length() > maxCount){
                        maxCount = roCode.length();
                        code = roCode;
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while get size of machine patterns..", e);
        }
        patternMap.put("code", code);
        patternMap.put("SIZE", maxCount);
        return patternMap;
    }

    public List getDeviceTypeCodeDetails(){
        List deviceCodeDetails = new ArrayList();
        try {
            DataObject deviceTypePatternsDO = DeploymentTemplateUtil.getInstance().getDeviceTypeMachinePatternDO(null);
            if(deviceTypePatternsDO != null && !deviceTypePatternsDO.isEmpty()){
                Iterator<Row> deviceTypeDetailsIterator = deviceTypePatternsDO.getRows("DeviceTypeMachinePattern");
                while(deviceTypeDetailsIterator.hasNext()){
                    Row deviceTypePatternsRow = deviceTypeDetailsIterator.next();
                    if(deviceTypePatternsRow != null){
                        Map patternsDetails = new HashMap();
                        patternsDetails.put("deviceName", deviceTypePatternsRow.get("DEVICE_NAME"));
                        patternsDetails.put("deviceCode", deviceTypePatternsRow.get("DEVICE_CODE"));
                        deviceCodeDetails.add(patternsDetails);
                    }
                }
            }else{
                osdLogger.log(Level.INFO,"Device Type machine patterns code details are empty");
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting device type machine patterns..", e);
        }
        return deviceCodeDetails;
    }

    public List getROMachinePatternList(){
        List remoteOfficeCodeDetails = new ArrayList();
        try {
            DataObject roPatternsDO = DeploymentTemplateUtil.getInstance().getROMachinePatternWithOSDEnabledDO(null);
            if(roPatternsDO != null && !roPatternsDO.isEmpty()){
                Iterator<Row> remoteOfficePatternsIterator = roPatternsDO.getRows("RemoteOfficeMachinePattern");
                while(remoteOfficePatternsIterator.hasNext()){
                    Row roPatternRow = remoteOfficePatternsIterator.next();
                    if(roPatternRow != null){
                        Map patternDetails = new HashMap();
                        Long remoteOfficeID = Long.valueOf(roPatternRow.get("BRANCH_OFFICE_ID").toString());
                        patternDetails.put("remoteOfficeID", remoteOfficeID);
                        patternDetails.put("roCode", roPatternRow.get("RO_CODE").toString());
                        // Every pattern row must have a matching branch office row, or the null
                        // row fails here.
                        String roName = roPatternsDO.getRow("BranchOfficeDetails",new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL)).get("BRANCH_OFFICE_NAME").toString();
                        patternDetails.put("remoteOfficeName", roName);
                        remoteOfficeCodeDetails.add(patternDetails);
                    }
                }
            }else{
                osdLogger.log(Level.INFO,"Remote Office machine patterns code details are empty");
            }
            // The Local Office entry is added only outside the cloud and MSP editions. The single
            // '&' means isMSP() is called every time.
            if(!CustomerInfoUtil.isSAS & !CustomerInfoUtil.getInstance().isMSP()){
                Map patternDetails = new HashMap();
                patternDetails.put("remoteOfficeID", OSDConstants.LOCAL_OFFICE);
                patternDetails.put("roCode", DeploymentTemplateUtil.getInstance().getROCodeForRemoteOffice(OSDConstants.LOCAL_OFFICE));
                patternDetails.put("remoteOfficeName", "Local Office");
                remoteOfficeCodeDetails.add(patternDetails);
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting remote office machine patterns..", e);
        }
        return remoteOfficeCodeDetails;
    }

    public String getROCodePatternLength(){
        String roCodePatternLength = OSDUtil.getInstance().getOSDCustomerParameter("RO_CODE_PATTERN_LENGTH");
        if(roCodePatternLength != null && !roCodePatternLength.isEmpty()){
            return roCodePatternLength;
        }
        // Without a stored value, the length defaults to "2".
        return "2";
    }

    public Boolean updateROCodePatternLength( Integer roCodePatternLength){
        // Only lengths from 2 to 6 inclusive are saved. Any other value, or null, returns FALSE
        // and leaves the stored value unchanged.
        if(roCodePatternLength != null && roCodePatternLength >= 2 && roCodePatternLength <= 6){
            OSDUtil.getInstance().updateOSDCustomerParameter("RO_CODE_PATTERN_LENGTH", String.valueOf(roCodePatternLength),CustomerInfoUtil.getInstance().getCustomerId());
            return TRUE;
        }
        return FALSE;
    }

    public String getROCodePatternSegment(){
        String roCodePatternSegment = OSDUtil.getInstance().getOSDCustomerParameter("RO_CODE_PATTERN_SEGMENT");
        if(roCodePatternSegment != null && !roCodePatternSegment.isEmpty()){
            return roCodePatternSegment;
        }
        // Without a stored value, the segment defaults to "0", a value the update method never
        // accepts.
        return "0";
    }

    public Boolean updateROCodePatternSegment( Integer roCodePatternSegment){
        // Only the segments 1 and 2 are saved. Anything else returns FALSE and stores nothing.
        if(roCodePatternSegment != null && (roCodePatternSegment == 1 || roCodePatternSegment == 2)){
            OSDUtil.getInstance().updateOSDCustomerParameter("RO_CODE_PATTERN_SEGMENT", String.valueOf(roCodePatternSegment),CustomerInfoUtil.getInstance().getCustomerId());
            return TRUE;
        }
        return FALSE;
    }
}
