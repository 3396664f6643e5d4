package com.me.osd.license.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.license.core.LicenseUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

/**
 * {@code LicenseService} is the service tier which helps in fetching
 * all license related details.
 */
public class LicenseService {

    Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Retires the machines which are given in the {@code machineIds}
     *
     * @param licenseModificationDetails is a {@code Map} which contains the required details about the
     *                                   modification applied to the machines and the list of machines (machineIds)
     *                                   to which the modification is applied.
     * @param user                       Contains information about the logged in user
     * @return Returns the status of license retirement as a {@code Map}
     * @throws WebApplicationException If an error occurs.
     **/

    public Map retireMachines(Map licenseModificationDetails, User user) {
        try {
            // An empty body is rejected before anything else, so the client gets a no-data error
            // rather than a missing-field error.
            if (licenseModificationDetails.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            Map retireLicenseStatusMap = new HashMap<>();
            // The error names "macAddressIDs" even though the key checked is "machineIds"; clients
            // see that name in the message.
            if (!licenseModificationDetails.containsKey("machineIds")) {
                throw new APIException("GENERIC0003", null, new String[]{"macAddressIDs"});
            }

            List machineIDList = LicenseUtil.getInstance().getValidMachineIDSInList((List) licenseModificationDetails.get("machineIds"));
            // The request map itself is changed and then passed on, so the type 0 (retire) and the
            // user name go downstream with the ids.
            licenseModificationDetails.put(LicenseServiceConstants.LICENSE_MODIFICATION_TYPE,0);
            licenseModificationDetails.put(LicenseServiceConstants.USER_NAME,user.getName());
            boolean uemEnabled = LicenseProvider.getGeneralLicenseAPI().isEndpointServiceEnabled();
            // The managed-machine check runs only when the endpoint service is enabled; otherwise
            // managed machines can also be retired.
            if(uemEnabled){
                if(LicenseUtil.getInstance().areMachinesManaged(machineIDList)){
                    throw new APIException("OSDLICENSE0002");
                }
            }
            retireLicenseStatusMap.put(LicenseServiceConstants.RETIREMENT_STATUS,LicenseUtil.getInstance().retireMachines(licenseModificationDetails, machineIDList));
            return retireLicenseStatusMap;
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while retiring license..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Retrieves the Machine Licenses of retired machines.
     *
     * @param licenseModificationDetails is a {@code Map} which contains the required details about the
     *                                   modification applied to the machines and the list of machines (machineIds)
     *                                   to which the modification is applied.
     * @param user                       Contains information about the logged in user
     * @return Returns the status of machine modification as a {@code Map}
     * @throws WebApplicationException If an error occurs.
     **/
    public Map retrieveMachines(Map licenseModificationDetails, User user) {
        try {
            if (licenseModificationDetails.isEmpty()) {
                throw APIException.noDataAvailable();
            }

            Map licenseModificationStatus = new HashMap<>();

            if (!licenseModificationDetails.containsKey("machineIds")) {
                throw new APIException("GENERIC0003", null, new String[]{"machineIds"});
            }
            // Only ids that pass validation are passed on; the raw list stays in the map under
            // "machineIds".
            List machineIDList = LicenseUtil.getInstance().getValidMachineIDSInList((List) licenseModificationDetails.get("machineIds"));

            // Type 1 marks retrieval, matching the 0/1 convention that
            // getLicenseModificationReasons uses.
            licenseModificationDetails.put(LicenseServiceConstants.LICENSE_MODIFICATION_TYPE, 1);
            licenseModificationDetails.put(LicenseServiceConstants.USER_NAME, user.getName());

            licenseModificationStatus.put(LicenseServiceConstants.RETRIEVAL_STATUS, LicenseUtil.getInstance().retrieveMachineIDS(licenseModificationDetails, machineIDList));
            return licenseModificationStatus;
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while retrieving license..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Checks if a retrieval warning is required for machines that have already
     * reached the retrieval limit.
     *
     * @param licenseModificationDetails is a {@code Map} that stores the list of machine IDs (machineIds) selected for retrieval.
     * @return Returns a {@code Map} indicating whether a retrieval warning is required and the affected machines.
     * @throws WebApplicationException If an error occurs.
     **/

    public Map getRetrievalWarningStatus(Map licenseModificationDetails) {
        try {
            if (licenseModificationDetails.isEmpty()) {
                throw APIException.noDataAvailable();
            }

            Map licenseModificationWarningStatus = new HashMap();

            // The flag starts as false, so every early return reports that no warning is needed.
            licenseModificationWarningStatus.put(LicenseServiceConstants.IS_RETRIEVAL_WARNING_REQUIRED, false);

            if (!licenseModificationDetails.containsKey("machineIds")) {
                throw new APIException("GENERIC0003", null, new String[]{"machineIds"});
            }
            // This cast needs an ArrayList; a body that decodes to another List type ends up in
            // the generic Exception branch.
            List machineIDList = (ArrayList) licenseModificationDetails.get("machineIds");

            licenseModificationWarningStatus.put(LicenseServiceConstants.IS_RETRIEVAL_WARNING_REQUIRED, false);

            // The warning applies only when the restriction type is
            // "RETRIEVAL_ENABLED_WITH_LIMIT"; with any other type the response never includes the
            // machine list.
            if (!LicenseUtil.getInstance().getTypeOfRetrievalRestriction().equalsIgnoreCase("RETRIEVAL_ENABLED_WITH_LIMIT")) {
                return licenseModificationWarningStatus;
            }
            // Type 0 asks for machines whose retirement count has reached the per-machine limit.
            List blockedMachineIds = LicenseUtil.getInstance().getLicenseModificationExceededMachineIDS(0, LicenseUtil.getInstance().getLicenseModificationLimitPerMachine());
            List blockedMachines = new ArrayList();
            Boolean warningFlag = false;
            for (Object machineID: machineIDList) {
                // Ids may arrive as strings or numbers, so each one becomes a Long before lookup,
                // because contains() on a list of Longs would not match an Integer; for example, 7
                // and "7" both become 7L.
                Long machineId = Long.valueOf(machineID.toString());
                if (blockedMachineIds.contains(machineId)) {
                    warningFlag = true;
                    // The id is added in the form the client sent it, not as the converted Long.
                    blockedMachines.add(machineID);
                }
            }
            licenseModificationWarningStatus.put(LicenseServiceConstants.IS_RETRIEVAL_WARNING_REQUIRED, warningFlag);
            licenseModificationWarningStatus.put(LicenseServiceConstants.LAST_RETRIEVAL_MACHINE_LIST, blockedMachines);
            return licenseModificationWarningStatus;
        } catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch (Exception e) {
            throw new WebApplicationException();
        }
    }

    /**
     * Get License modification reasons based on the type of modification.
     * Search value and default flag can be given as filters.
     *
     * @param modificationType is a {@code Integer} value expected from the client, 0 for retirement or 1 for retrieval.
     * @param searchValue      the filter value based on which the reasons are filtered
     * @param isDefault        filters reasons by their default flag when given
     * @return {@code Map} containing the list of existing reasons.
     * @throws WebApplicationException If an error occurs.
     **/

    public Map getLicenseModificationReasons(Integer modificationType, String searchValue, Boolean isDefault) {
        // 0: equal, 10: contains
        Criteria reasonFetchCrit = new Criteria(Column.getColumn("LicenseModificationReasons", "MODIFICATION_TYPE"), modificationType, 0);
        // Each filter is added only when it is given, so a null isDefault or searchValue leaves
        // the result unfiltered on that column.
        if (isDefault!=null) {
            Criteria defaultReasonCrit = new Criteria(Column.getColumn("LicenseModificationReasons", "IS_DEFAULT"), isDefault, 0);
            reasonFetchCrit = reasonFetchCrit.and(defaultReasonCrit);
        }
        if (searchValue!=null) {
            // Operator 10 is a substring match, and false turns off case sensitivity; for example,
            // "hard" matches "Hardware replaced".
            Criteria searchValueCrit = new Criteria(Column.getColumn("LicenseModificationReasons", "REASON_DESCRIPTION"), searchValue, 10, false);
            reasonFetchCrit = reasonFetchCrit.and(searchValueCrit);
        }
        List reasonList = new ArrayList();
        try {
            SelectQuery selectQuery = QueryConstructor.get("LicenseModificationReasons", reasonFetchCrit);
            // A query with no matches gives an empty reasonList, not an error.
            DataObject modificationReasonsDO = SyMUtil.getPersistence().get(selectQuery);
            Iterator iterator = modificationReasonsDO.getRows("LicenseModificationReasons");
            while (iterator.hasNext()) {
                Row reasonRow = (Row) iterator.next();
                Long reasonID = (Long) reasonRow.get("REASON_ID");
                String reasonDescription = (String) reasonRow.get("REASON_DESCRIPTION");
                HashMap reasonObj = new HashMap();
                reasonObj.put(LicenseServiceConstants.REASON_ID, reasonID);
                reasonObj.put(LicenseServiceConstants.REASON_DESCRIPTION, reasonDescription);
                reasonList.add(reasonObj);
            }

            Map responseMap= new HashMap();
            responseMap.put(LicenseServiceConstants.EXISTING_LICENSE_MODIFICATION_REASONS, reasonList);
            return responseMap;
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception while getLicenseModificationReasons: ", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Retrieves License Details
     *
     * @param includeMachineDetails whether the active and retired machine lists are included
     * @return {@code Map} containing the license details.
     * @throws WebApplicationException If an error occurs.
     **/
    public Map getLicenseDetails(Boolean includeMachineDetails){
        try {
            // The value is normalised so that null means false before it is used as a boolean.
            includeMachineDetails = (includeMachineDetails != null) && includeMachineDetails;
            List<Long> activeMachines = LicenseUtil.getInstance().getMachineDetailsWithLiveStatus(OSDConstants.TARGET_DEPLOYED_STATUS);
            List<Long> retiredMachines = LicenseUtil.getInstance().getMachineDetailsWithLiveStatus(OSDConstants.TARGET_RETIRED_STATUS);
            // size() is never negative, so this is simply the list size.
            int noOfActiveMachines = (activeMachines.size()<0) ? 0:activeMachines.size();
            int noOfRetiredMachines = (retiredMachines.size()<0) ? 0:retiredMachines.size();

            Map licenseMap = new HashMap();
            licenseMap.put(LicenseServiceConstants.NO_OF_ACTIVE_MACHINES, noOfActiveMachines);
            licenseMap.put(LicenseServiceConstants.NO_OF_RETIRED_MACHINES, noOfRetiredMachines);
            // The managed count comes from a separate lookup and is not derived from
            // activeMachines.
            licenseMap.put(LicenseServiceConstants.NO_OF_MANAGED_MACHINES,OSDUtil.getInstance().getManagedMachinesSet(new Integer[]{OSDConstants.TARGET_DEPLOYED_STATUS}).size());
            // The full id lists are returned only on request; the counts are always present.
            if(includeMachineDetails){
                licenseMap.put(LicenseServiceConstants.ACTIVE_MACHINES, activeMachines);
                licenseMap.put(LicenseServiceConstants.RETIRED_MACHINES, retiredMachines);
            }

            Map licenseDetailsMap =  new HashMap();
            licenseDetailsMap.put(LicenseServiceConstants.LICENSE_DETAILS, licenseMap);
            return licenseDetailsMap;
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception while getLicenseDetails: ", e);
            throw new WebApplicationException();
        }
    }

}
