/*
 * Answers the domain-related requests of the OSD API. It reads managed domains and their
 * credentials from the database, fetches Active Directory users, computers and OUs through the OSD
 * API, lists workgroup computers, and checks that domains, object names and credentials exist.
 * Public request-level methods throw `WebApplicationException`; when the cause is an
 * `APIException`, its error response is attached. Helpers such as `getADObjects` and the
 * three-argument validators throw `APIException` for their callers to wrap. An AD listing flows
 * from `getADObjectParameterList`, which fixes the attribute set, to `searchAndFetchADObject`,
 * then to `processAndSortADObjects`, which sorts, renames and filters the results. Only the logger
 * is shared between calls.
 */
package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.OSDDomainUtil;
import com.me.osd.common.core.ResourceUtil;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.winaccess.OSDNetworkElementProvider;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class OSDDomainService
{
    /**
     * Shared by every method for warning and fine-level messages; `getLogger` returns the same
     * named logger for each instance.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Pairs the Resource and ManagedDomain rows of one unfiltered managed-domain fetch by
     * position, so the i-th Resource row is taken to describe the i-th ManagedDomain row. The loop
     * ends as soon as either list runs out. Each entry holds the id, name, AD flag, GUID and
     * whether a credential is linked. Any failure is logged and turned into a
     * `WebApplicationException` with no body.
     */
    public List<Hashtable> getDomainList()
    {
        List<Hashtable> domainList = new ArrayList<>();
        try
        {
            DataObject managedDomainDO = SoMADUtil.getInstance().getManagedDomainsDO(null);
            Iterator<Row> resourceItr = managedDomainDO.getRows("Resource");
            Iterator<Row> managedDomainItr = managedDomainDO.getRows("ManagedDomain");
            while (resourceItr.hasNext() && managedDomainItr.hasNext()) {
                Row resRow = resourceItr.next();
                Row mdRow = managedDomainItr.next();
                // Matches credential links on the ManagedDomain row's resource id, while
                // `domainID` in the result comes from the paired Resource row.
                Criteria credentialCriteria = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID"), mdRow.get("RESOURCE_ID"), QueryConstants.EQUAL);
                Hashtable resourceHash = new Hashtable();
                resourceHash.put("domainID", resRow.get("RESOURCE_ID"));
                resourceHash.put("domainName", resRow.get("NAME"));
                resourceHash.put("isADDomain", mdRow.get("IS_AD_DOMAIN"));
                resourceHash.put("guid", mdRow.get("GUID"));
                // Searches the same DataObject, so this is true only when the fetched object
                // already holds a ManagedDomainCredentialRel row for this domain; no further query
                // is made.
                resourceHash.put("hasCredential", managedDomainDO.getRow("ManagedDomainCredentialRel", credentialCriteria) != null);
                domainList.add(resourceHash);
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting managed domain list from db", e);
            throw new WebApplicationException();
        }
        return domainList;
    }

    /**
     * Delegates to `getADObjects` with `isUser` TRUE and no operating-system or computer-name
     * filter. Only an `APIException` is converted into an error response; other runtime exceptions
     * pass through unchanged.
     */
    public List<Hashtable> getDomainUsers(String domainName, String filterChar, String adObjectParameters, String sortBy)
    {
        try
        {
            if ((domainName == null) || (domainName.isEmpty())) {
                // GENERIC0003 names the missing parameter as its single argument; here it is
                // always `domainName`.
                throw new APIException("GENERIC0003", null, new String[] { "domainName" });
            }
            return getADObjects(domainName, filterChar, adObjectParameters, sortBy, Boolean.TRUE, null, null);
        }
        catch (APIException e)
        {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Lists the computers of an AD domain or a workgroup. When the caller gives no `isADDomain`,
     * the flag is read from the managed domain whose Resource name equals `domainName`. A domain
     * that cannot be found this way is reported as a missing `isADDomain` parameter rather than as
     * an unknown domain. API errors carry their response; any other failure is logged and returned
     * as a bare `WebApplicationException`.
     */
    public List<Hashtable> getDomainComputers(String domainName, Boolean isADDomain, String filterChar, String adObjectParameters, String sortBy, String operatingSystem, String computerName)
    {
        try
        {
            // An empty `domainName` is reported first, and then the lookup below is skipped.
            String missingParam = ((domainName == null) || (domainName.isEmpty())) ? "domainName" : null;
            if ((missingParam == null) && (isADDomain == null))
            {
                Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false);
                DataObject managedDomainDO = SoMADUtil.getInstance().getManagedDomainsDO(criteria);
                if ((managedDomainDO != null) && (!managedDomainDO.isEmpty())) {
                    // `parseBoolean` yields true only for the text "true" in any case, so any
                    // other stored value makes the domain a workgroup.
                    isADDomain = Boolean.parseBoolean(managedDomainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN").toString());
                } else {
                    missingParam = "isADDomain";
                }
            }
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[] { missingParam });
            }
            // Unboxing is safe here because the flag was either supplied or resolved above;
            // otherwise an exception was already thrown.
            if (isADDomain)
            {
                List<Hashtable> domainObjects = getADObjects(domainName, filterChar, adObjectParameters, sortBy, Boolean.FALSE, operatingSystem, computerName);
                // AD results are passed through agent-availability processing for the same domain
                // before they are returned.
                return ResourceUtil.getInstance().processAgentAvailability(domainObjects, domainName);
            }
            // Workgroups yield an empty list when `isSAS` is true, without any network
            // enumeration.
            return CustomerInfoUtil.isSAS() ? new ArrayList() : getWGObjects(domainName);
        }
        catch (APIException e)
        {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting domain computers", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Enumerates workgroup members through `addNEChildren`, which is given the domain name as both
     * of its first two arguments. Each element's name is cut down and used as both the name and
     * the base of a synthetic guid. Example: an element named "xxPC01" yields name "PC01" and guid
     * "PC01objectGUID", so guids are only as unique as the names. The list then goes through the
     * same agent-availability processing as AD results.
     */
    public List<Hashtable> getWGObjects(String domainName)
            throws APIException
    {
        try
        {
            List computerList = OSDWinAccessProvider.getInstance().addNEChildren(domainName, domainName, "", 2);
            List<Hashtable> wgObjects = new ArrayList();
            for (Object computerObj : computerList)
            {
                OSDNetworkElementProvider nep = (OSDNetworkElementProvider)computerObj;
                // Drops the first two characters of the element name; a name shorter than two
                // characters throws `StringIndexOutOfBoundsException`.
                String computerName = nep.name.substring(2);
                Hashtable wgObjectHash = new Hashtable();
                wgObjectHash.put("name", computerName);
                wgObjectHash.put("guid", computerName + "objectGUID");
                wgObjects.add(wgObjectHash);
            }
            return ResourceUtil.getInstance().processAgentAvailability(wgObjects, domainName);
        }
        catch (SyMException e)
        {
            this.osdLogger.log(Level.WARNING, "Exception occurred while fetching WG Objects", e);
            // The parsed message must have at least two parts: the first becomes the error message
            // and the second its single argument.
            String[] errorMsg = I18NUtil.parseI18NString(e.getMessage());
            throw new APIException("OSDCOMMON0028", errorMsg[0], new String[] { errorMsg[1] });
        }
    }

    /**
     * Fetches AD users (`isUser` TRUE) or computers and returns them as sorted, renamed hashes. An
     * empty `filterChar` becomes "All". `SyMException` maps to OSDCOMMON0028 using the parsed
     * message; any other exception maps to GENERIC0005 with the raw message. `isUser` must not be
     * null, because it is unboxed.
     */
    public List<Hashtable> getADObjects(String domainName, String filterChar, String adObjectParameters, String sortBy, Boolean isUser, String operatingSystem, String filterByComputerName)
            throws APIException
    {
        try
        {
            filterChar = (filterChar == null) || (filterChar.isEmpty()) ? "All" : filterChar;
            List<String> adObjectParameterList = getADObjectParameterList(adObjectParameters, isUser);
            // The OS filter in `processAndSortADObjects` reads "operatingSystem" from every
            // object, so it is requested whenever a filter value is given. It is added after the
            // allow-list check, which it would pass anyway.
            if ((operatingSystem != null) && (!adObjectParameterList.contains("operatingSystem"))) {
                adObjectParameterList.add("operatingSystem");
            }
            
            // Resource type 2 requests user objects and 1 computer objects; the validators pass
            // the same codes, with 6 used for OUs.
            int resourceType = isUser.booleanValue() ? 2 : 1;
            List adObjectList = OSDApiFactoryProvider.getOSDAPI().searchAndFetchADObject(domainName, resourceType, adObjectParameterList, filterChar);
            
            return processAndSortADObjects(adObjectList, adObjectParameterList, sortBy, isUser, operatingSystem, filterByComputerName);
        }
        catch (SyMException e)
        {
            this.osdLogger.log(Level.WARNING, "Exception occurred while fetching AD Objects", e);
            String[] errorMsg = I18NUtil.parseI18NString(e.getMessage());
            throw new APIException("OSDCOMMON0028", errorMsg[0], new String[] { errorMsg[1] });
        }
        catch (Exception e)
        {
            this.osdLogger.log(Level.WARNING, "Exception occurred while fetching AD Objects", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Builds the attribute list from a comma-separated string, without trimming, so " mail" with a
     * leading space is later dropped as unknown. `objectGUID` is always added. Users also get
     * `sAMAccountName`, or `name` when `isSAS` is true, and computers get `name`. Entries not in
     * the allowed list are then removed. Example: "mail,foo" for a user outside SAS becomes [mail,
     * foo, objectGUID, sAMAccountName], then [mail, objectGUID, sAMAccountName]. Duplicate allowed
     * names given by the caller are kept.
     */
    private List<String> getADObjectParameterList(String adObjectParameters, Boolean isUser)
    {
        List<String> allowedADObjectParameterList = getAllowedADObjectParameters();
        List<String> adObjectParameterList;
        if ((adObjectParameters == null) || (adObjectParameters.isEmpty()))
        {
            adObjectParameterList = new ArrayList();
        }
        else
        {
            adObjectParameterList = new ArrayList(Arrays.asList(adObjectParameters.split(",")));
        }
        if (!adObjectParameterList.contains("objectGUID")) {
            adObjectParameterList.add("objectGUID");
        }
        if (isUser.booleanValue())
        {
            CustomerInfoUtil.getInstance();
            if (!CustomerInfoUtil.isSAS())
            {
                if (!adObjectParameterList.contains("sAMAccountName")) {
                    adObjectParameterList.add("sAMAccountName");
                }
            }
            else if (!adObjectParameterList.contains("name")) {
                adObjectParameterList.add("name");
            }
        }
        else if (!adObjectParameterList.contains("name")) {
            adObjectParameterList.add("name");
        }
        // Unknown names are collected on a copy first, so the list can be logged as incorrect once
        // and then removed in a single step.
        List<String> adObjectParameterListCopy = new ArrayList(adObjectParameterList);
        adObjectParameterListCopy.removeAll(allowedADObjectParameterList);
        if (!adObjectParameterListCopy.isEmpty()) {
            this.osdLogger.log(Level.FINE, "Incorrect AD Object parameters found. Response set for default parameters.");
            adObjectParameterList.removeAll(adObjectParameterListCopy);
        }
        return adObjectParameterList;
    }

    /**
     * Builds a new list of seven permitted attribute names on each call; no request can fetch
     * anything outside it.
     */
    private List<String> getAllowedADObjectParameters()
    {
        List<String> adObjectParameterList = new ArrayList();
        adObjectParameterList.add("objectGUID");
        adObjectParameterList.add("name");
        adObjectParameterList.add("sAMAccountName");
        adObjectParameterList.add("dNSHostName");
        adObjectParameterList.add("mail");
        adObjectParameterList.add("operatingSystem");
        adObjectParameterList.add("userPrincipalName");
        return adObjectParameterList;
    }

    /**
     * Sorts by the values of `sortBy`, then matches each sorted value back to the first remaining
     * object with an equal string value. Example: values b, a, a sort to a, a, b; the first "a"
     * takes and removes the first object valued "a", and the second takes the next one. Every
     * object needs a non-null, mutually comparable `sortBy` value, or sorting or matching throws.
     * `adObjectList` is emptied of matched objects, so the caller's list is changed. Filtered-out
     * objects are removed too but left out of the result.
     */
    private List<Hashtable> processAndSortADObjects(List adObjectList, List<String> adObjectParameterList, String sortBy, Boolean isUser, String operatingSystem, String computerName)
            throws Exception
    {
        try
        {
            // A sort key that is absent or was not requested falls back to `sAMAccountName` for
            // users, or `name` for computers and for all objects when `isSAS` is true. This keeps
            // the key among the requested attributes.
            if ((sortBy == null) || (sortBy.isEmpty()) || (!adObjectParameterList.contains(sortBy)))
            {
                this.osdLogger.log(Level.FINE, "Unable to find sort column for AD Objects. Hence sorting by default.");
                sortBy = isUser.booleanValue() ? "sAMAccountName" : "name";
                CustomerInfoUtil.getInstance();
                if (CustomerInfoUtil.isSAS()) {
                    sortBy = "name";
                }
            }
            Iterator adObjectIte = adObjectList.iterator();
            List<Hashtable> sortedADObjectList = new ArrayList();
            List sortedNameList = new ArrayList();
            while (adObjectIte.hasNext())
            {
                Properties adObjectProps = (Properties)adObjectIte.next();
                sortedNameList.add(adObjectProps.get(sortBy));
            }
            Collections.sort(sortedNameList);
            // Match each sorted value back to its AD object; matched objects are removed so duplicates map one-to-one
            for (Object sortedNameObj : sortedNameList)
            {
                String name = sortedNameObj.toString();
                Iterator sortIter = adObjectList.iterator();
                while (sortIter.hasNext())
                {
                    Properties adObjectProps = (Properties)sortIter.next();
                    if (name.equals(adObjectProps.get(sortBy).toString()))
                    {
                        Hashtable adObjectHash = new Hashtable();
                        Iterator adObjectParameterIte = adObjectParameterList.iterator();
                        while (adObjectParameterIte.hasNext())
                        {
                            String adObjectParameter = adObjectParameterIte.next().toString();
                            
                            // The property is read under its AD attribute name but stored under a
                            // response key: `sAMAccountName` becomes `userName` and `objectGUID`
                            // becomes `guid`. When `isSAS` is true, a user's `name` becomes
                            // `userName` instead, and `sAMAccountName` keeps its own name.
                            String adObjectParameterName = adObjectParameter.equalsIgnoreCase("sAMAccountName") ? "userName" : adObjectParameter.equalsIgnoreCase("objectGUID") ? "guid" : adObjectParameter;
                            CustomerInfoUtil.getInstance();
                            if (CustomerInfoUtil.isSAS()) {
                                adObjectParameterName = adObjectParameter.equalsIgnoreCase("name") && (isUser.booleanValue()) ? "userName" : adObjectParameter.equalsIgnoreCase("objectGUID") ? "guid" : adObjectParameter;
                            }
                            Object property = adObjectProps.get(adObjectParameter);
                            adObjectHash.put(adObjectParameterName, property);
                        }
                        // The OS filter is a case-insensitive substring match, and any OS value
                        // starting with "-" also passes. The computer-name filter is a
                        // case-insensitive substring match on the `name` key, and when both are
                        // given an object must pass both.
                        if (operatingSystem != null)
                        {
                            String os = adObjectHash.get("operatingSystem").toString().toLowerCase();
                            if (computerName != null)
                            {
                                String computer = adObjectHash.get("name").toString().toLowerCase();
                                if (((os.contains(operatingSystem.toLowerCase())) || (os.startsWith("-"))) && (computer.contains(computerName.toLowerCase()))) {
                                    sortedADObjectList.add(adObjectHash);
                                }
                            }
                            else if ((os.contains(operatingSystem.toLowerCase())) || (os.startsWith("-"))) {
                                sortedADObjectList.add(adObjectHash);
                            }
                        }
                        else if (computerName != null)
                        {
                            String computer = adObjectHash.get("name").toString().toLowerCase();
                            if (computer.contains(computerName.toLowerCase())) {
                                sortedADObjectList.add(adObjectHash);
                            }
                        }
                        else
                        {
                            sortedADObjectList.add(adObjectHash);
                        }
                        // Removing the matched object keeps equal sort values mapped one-to-one.
                        // The `break` stops the scan so one sorted value produces at most one
                        // result.
                        sortIter.remove();
                        break;
                    }
                }
            }
            return sortedADObjectList;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Resolves a managed domain from `domainID` or `domainName` in the given map and writes the
     * other identifier, `isADDomain` and `adDomainName` back into the same map. `domainID` takes
     * precedence when both keys are present. An empty value throws OSDCOMMON0032 or OSDCOMMON0033,
     * and an unknown domain throws OSDCOMMON0002. On success it always returns TRUE; every failure
     * is thrown.
     */
    public Boolean validateExistingDomain(Map domainDetailsMap)
            throws Exception
    {
        if ((!domainDetailsMap.containsKey("domainID")) && (!domainDetailsMap.containsKey("domainName")))
        {
            // Both keys are absent on this path, so the parameter reported is always `domainID`.
            String missingParam = domainDetailsMap.containsKey("domainID") ? "domainName" : "domainID";
            throw new APIException("GENERIC0003", null, new String[] { missingParam });
        }
        DataObject domainDO = null;
        if (domainDetailsMap.containsKey("domainID"))
        {
            if ((domainDetailsMap.get("domainID").toString() == null) || (domainDetailsMap.get("domainID").toString().isEmpty())) {
                throw new APIException("OSDCOMMON0032");
            }
            Criteria domainCriteria = new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainDetailsMap.get("domainID"), QueryConstants.EQUAL);
            domainDO = SoMADUtil.getInstance().getManagedDomainsDO(domainCriteria);
            if ((domainDO == null) || (domainDO.isEmpty())) {
                throw new APIException("OSDCOMMON0002");
            }
            // The caller's value is replaced by the stored name, so later readers of the map see
            // the database spelling.
            domainDetailsMap.remove("domainName");
            domainDetailsMap.put("domainName", domainDO.getFirstValue("Resource", "NAME"));
            domainDetailsMap.put("isADDomain", domainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN"));
            domainDetailsMap.put("adDomainName", domainDO.getFirstValue("ManagedDomain", "AD_DOMAIN_NAME"));
        }
        else if (domainDetailsMap.containsKey("domainName"))
        {
            if ((domainDetailsMap.get("domainName").toString() == null) || (domainDetailsMap.get("domainName").toString().isEmpty())) {
                throw new APIException("OSDCOMMON0033");
            }
            domainDO = SoMADUtil.getInstance().getManagedDomainDO(domainDetailsMap.get("domainName").toString());
            if ((domainDO == null) || (domainDO.isEmpty())) {
                throw new APIException("OSDCOMMON0002");
            }
            domainDetailsMap.remove("domainID");
            domainDetailsMap.put("domainID", domainDO.getFirstValue("ManagedDomain", "RESOURCE_ID"));
            domainDetailsMap.put("isADDomain", domainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN"));
            domainDetailsMap.put("adDomainName", domainDO.getFirstValue("ManagedDomain", "AD_DOMAIN_NAME"));
        }
        else
        {
            throw new APIException("OSDCOMMON0002");
        }
        return Boolean.TRUE;
    }

    /**
     * Rejects workgroups with OSDCOMMON0003 before any lookup, then asks the OSD API whether
     * `domainUserName` is a user object (type 2) in the domain. A negative answer gives
     * OSDCOMMON0004. That `APIException` passes through unchanged, while other failures become
     * GENERIC0005. `isADDomain` must be non-null.
     */
    public Boolean validateDomainUserName(String domainName, String domainUserName, Boolean isADDomain)
            throws APIException
    {
        if (!isADDomain.booleanValue()) {
            throw new APIException("OSDCOMMON0003");
        }
        try
        {
            boolean isValidDomainUser = OSDApiFactoryProvider.getOSDAPI().isValidADObjectName(domainName, domainUserName, 2);
            if (!isValidDomainUser) {
                throw new APIException("OSDCOMMON0004");
            }
        }
        catch (APIException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            this.osdLogger.log(Level.WARNING, "Exception occurred while validating domain user name...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
        return Boolean.TRUE;
    }

    /**
     * Looks up the domain through the String overload of `validateExistingDomain` to get its AD
     * flag, then runs the three-argument check. The response value is only ever TRUE, because the
     * check throws instead of returning false. API errors carry their response; anything else is
     * logged and returned as a bare `WebApplicationException`.
     */
    public Map validateDomainComputerName(String domainName, String computerName)
    {
        try
        {
            Map domainMap = validateExistingDomain(domainName);
            Boolean isADDomain = Boolean.parseBoolean(domainMap.get("isADDomain").toString());
            Map responseMap = new HashMap();
            responseMap.put("isValidDomainComputer", validateDomainComputerName(domainName, computerName, isADDomain));
            return responseMap;
        }
        catch (APIException e)
        {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (Exception e)
        {
            this.osdLogger.log(Level.WARNING, "Exception occurred while validating domain computer name...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Validates each name in the body's "computers" list separately and splits the names into
     * valid and invalid lists. Example: for [PC1, PC2] where PC2 fails, the result is valid [PC1]
     * and invalid [PC2]. Any `APIException` from one name, including a GENERIC0005 lookup failure,
     * only marks that name invalid. Other exceptions abort the whole request.
     */
    public Map validateDomainComputers(String domainName, Map computers)
    {
        try
        {
            List computersList = (List)computers.get("computers");
            // The empty check runs before the domain lookup, so an empty list fails without any
            // database query. A missing "computers" key makes `computersList` null and ends in the
            // generic catch.
            if (computersList.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            Map domainMap = validateExistingDomain(domainName);
            Boolean isADDomain = Boolean.parseBoolean(domainMap.get("isADDomain").toString());
            // Workgroups are rejected once here, instead of once per name inside the loop.
            if (!isADDomain.booleanValue()) {
                throw new APIException("OSDCOMMON0003");
            }
            Map responseMap = new HashMap();
            List validComputers = new ArrayList();
            List inValidComputers = new ArrayList();
            for (Object computerName : computersList) {
                try
                {
                    validateDomainComputerName(domainName, computerName.toString(), isADDomain);
                    validComputers.add(computerName);
                }
                catch (APIException e)
                {
                    inValidComputers.add(computerName);
                }
            }
            responseMap.put("validDomainComputers", validComputers);
            responseMap.put("inValidDomainComputers", inValidComputers);
            return responseMap;
        }
        catch (APIException e)
        {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (Exception e)
        {
            this.osdLogger.log(Level.WARNING, "Exception occurred while validating domain computers...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Wraps the name in a new map so the Map overload can resolve it by name and fill in
     * `domainID`, `isADDomain` and `adDomainName`. The filled map is returned to the caller.
     */
    public Map validateExistingDomain(String domainName)
            throws Exception
    {
        Map domainMap = new HashMap();
        domainMap.put("domainName", domainName);
        validateExistingDomain(domainMap);
        return domainMap;
    }

    /**
     * Same pattern as `validateDomainUserName`, but checks a computer object (type 1) and reports
     * a missing name as OSDCOMMON0001.
     */
    public Boolean validateDomainComputerName(String domainName, String domainComputerName, Boolean isADDomain)
            throws APIException
    {
        if (!isADDomain.booleanValue()) {
            throw new APIException("OSDCOMMON0003");
        }
        try
        {
            boolean isValidDomainName = OSDApiFactoryProvider.getOSDAPI().isValidADObjectName(domainName, domainComputerName, 1);
            if (!isValidDomainName) {
                throw new APIException("OSDCOMMON0001");
            }
        }
        catch (APIException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            this.osdLogger.log(Level.WARNING, "Exception occurred while validating domain computer name...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
        return Boolean.TRUE;
    }

    /**
     * Same pattern as the user and computer validators, but checks an organizational unit (type 6)
     * and reports a missing OU as OSDCOMMON0005.
     */
    public Boolean validateDomainOUName(String domainName, String domainOUName, Boolean isADDomain)
            throws APIException
    {
        if (!isADDomain.booleanValue()) {
            throw new APIException("OSDCOMMON0003");
        }
        try
        {
            boolean isValidDomainUser = OSDApiFactoryProvider.getOSDAPI().isValidADObjectName(domainName, domainOUName, 6);
            if (!isValidDomainUser) {
                throw new APIException("OSDCOMMON0005");
            }
        }
        catch (APIException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            this.osdLogger.log(Level.WARNING, "Exception occurred while validating domain ou name...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
        return Boolean.TRUE;
    }

    /**
     * Returns the domain's GUID under the key "guid" after two checks. `DomainHandler` must know
     * the domain, or OSDCOMMON0002 is thrown, and it must be an AD domain, or OSDCOMMON0003 is
     * thrown. The GUID is then fetched for the given `customerID`. Each `SyMException` becomes
     * GENERIC0005, and all `APIException`s leave as a `WebApplicationException` with an error
     * response.
     */
    public Hashtable getDomainGUID(String domainName, Long customerID)
    {
        Hashtable outputHash = new Hashtable();
        try
        {
            if ((domainName == null) || (domainName.isEmpty())) {
                throw new APIException("GENERIC0003", null, new String[] { "domainName" });
            }
            Properties domainInfo = null;
            try
            {
                domainInfo = DomainHandler.getInstance().getDomainInfo(domainName);
            }
            catch (SyMException e)
            {
                this.osdLogger.log(Level.WARNING, "Exception occurred while getting domain info for domain : " + domainName, e);
                throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
            }
            if ((domainInfo == null) || (domainInfo.isEmpty())) {
                throw new APIException("OSDCOMMON0002");
            }
            // `IS_AD_DOMAIN` must be present in the returned properties, because its `toString()`
            // is called unconditionally.
            if (!Boolean.parseBoolean(domainInfo.get("IS_AD_DOMAIN").toString())) {
                throw new APIException("OSDCOMMON0003");
            }
            try
            {
                String domainGUID = OSDApiFactoryProvider.getOSDAPI().getDomainGUID(domainName, customerID);
                outputHash.put("guid", domainGUID);
            }
            catch (SyMException e)
            {
                this.osdLogger.log(Level.WARNING, "Exception occurred while getting domain guid for domain : " + domainName, e);
                throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
            }
        }
        catch (APIException e)
        {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        return outputHash;
    }

    /**
     * Lists the OUs under `distinguishedName` in the shape of tree nodes. `searchLevel` is passed
     * to the OSD API as the search depth; a null value or one below 1 becomes 1, so 0 or -3 is
     * sent as 1. Each node uses the OU's GUID as both `id` and `guid`. Its `parent` is always the
     * requested `distinguishedName`, at whatever depth the OU was found. Every node is marked
     * selectable, expandable and unselected.
     */
    public Map getDomainOUTree(String domainName, String distinguishedName, Integer searchLevel)
    {
        try
        {
            String missingParam = ((domainName == null) || (domainName.isEmpty())) ? "domainName" : ((distinguishedName == null) || (distinguishedName.isEmpty())) ? "distinguishedName" : null;
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[] { missingParam });
            }
            // Clamps the depth before the fetch, so the API always receives a positive level.
            searchLevel = (searchLevel == null) || (searchLevel.intValue() < 1) ? 1 : searchLevel;
            
            try
            {
                Map responseMap = new HashMap();
                List adOUList = new ArrayList();
                List ouList = OSDApiFactoryProvider.getOSDAPI().getADObjects(domainName, 6, distinguishedName, getAllowedOUObjectParameters(), searchLevel);
                for (Object ou : ouList)
                {
                    Properties ouDetails = (Properties)ou;
                    String adGUID = (String)ouDetails.get("objectGUID");
                    String ouDistinguishedName = (String)ouDetails.get("distinguishedName");
                    String name = (String)ouDetails.get("name");
                    Map ouData = new HashMap();
                    ouData.put("id", adGUID);
                    ouData.put("parent", distinguishedName);
                    ouData.put("label", name);
                    ouData.put("distinguishedName", ouDistinguishedName);
                    ouData.put("domainName", domainName);
                    ouData.put("guid", adGUID);
                    ouData.put("targetType", String.valueOf(6));
                    Map ouDataProperties = new HashMap();
                    ouDataProperties.put("isSelected", Boolean.FALSE);
                    ouDataProperties.put("selectable", Boolean.TRUE);
                    ouDataProperties.put("expandable", Boolean.TRUE);
                    ouData.put("properties", ouDataProperties);
                    adOUList.add(ouData);
                }
                responseMap.put("data", adOUList);
                return responseMap;
            }
            catch (SyMException e)
            {
                this.osdLogger.log(Level.WARNING, "Exception occurred while fetching OU for domain : " + domainName, e);
                String[] errorMsg = I18NUtil.parseI18NString(e.getMessage());
                // Unlike the other handlers in this class, this error is created with an explicit
                // BAD_REQUEST status.
                throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0005", errorMsg[0], new String[] { errorMsg[1] });
            }
        }
        catch (APIException e)
        {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Groups the credentials visible to `user` by domain name. When both `domainID` and
     * `domainName` are given, the name criteria replaces the id criteria. The user's credential
     * criteria is ANDed in, or used alone, and with neither the fetch runs with null criteria.
     * Each credential entry carries its id, name, user name, type and whether its domain link is
     * marked root. Errors other than `APIException` become a bare `WebApplicationException`
     * without logging.
     */
    public Hashtable<String, List<Hashtable>> getDomainCredentials(Long domainID, String domainName, User user)
    {
        Hashtable<String, List<Hashtable>> domainCredentialsHash = new Hashtable();
        try
        {
            Criteria criteria = null;
            DataObject credentialDO;
            if (domainID != null) {
                criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), domainID, QueryConstants.EQUAL);
            }
            if ((domainName != null) && (!domainName.isEmpty())) {
                criteria = new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false);
            }
            Criteria userCredentialCriteria = OSDDomainUtil.getInstance().getUserCredentialCriteria(user);
            // The result is the user criteria alone when no domain was given, the domain criteria
            // alone when no user criteria exists, or both ANDed.
            criteria = userCredentialCriteria != null ? criteria != null ? criteria.and(userCredentialCriteria) : userCredentialCriteria : criteria;
            
            credentialDO = OSDDomainUtil.getInstance().getDomainCredentialDO(criteria);
            if (credentialDO == null)
            {
                this.osdLogger.log(Level.WARNING, "Not a valid domain : " + domainName);
                throw new APIException("GENERIC0005");
            }
            // A HashSet removes repeated names, since one domain can appear in several joined
            // rows; the iteration order is unspecified.
            Object[] domainNames = new HashSet(DBUtil.getColumnValuesAsList(credentialDO.getRows("Resource"), "NAME")).toArray();
            for (Object domainNameObj : domainNames)
            {
                List<Hashtable> credentialsList = new ArrayList();
                Row resourceRow = credentialDO.getRow("Resource", new Criteria(Column.getColumn("Resource", "NAME"), domainNameObj, QueryConstants.EQUAL, false));
                // Credential rows are selected through the relation table's domain id, so each
                // domain lists only the credentials linked to it.
                Iterator credentialIte = credentialDO.getRows("Credential", new Criteria(Column.getColumn("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID"), resourceRow.get("RESOURCE_ID"), QueryConstants.EQUAL, false));
                while (credentialIte.hasNext())
                {
                    Hashtable credentialHash = new Hashtable();
                    Row credentialRow = (Row)credentialIte.next();
                    Row domainCredentialRow = credentialDO.getRow("ManagedDomainCredentialRel", new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialRow.get("CREDENTIAL_ID"), QueryConstants.EQUAL));
                    
                    credentialHash.put("credentialID", credentialRow.get("CREDENTIAL_ID"));
                    credentialHash.put("credentialName", credentialRow.get("CREDENTIAL_NAME"));
                    credentialHash.put("credentialUserName", credentialRow.get("CRD_USERNAME"));
                    credentialHash.put("credentialType", credentialRow.get("CREDENTIAL_TYPE"));
                    // `equals` against an Integer makes this true only when `IS_ROOT` comes back
                    // as the Integer 1.
                    credentialHash.put("isRootCredential", Boolean.valueOf(domainCredentialRow.get("IS_ROOT").equals(Integer.valueOf(1))));
                    credentialsList.add(credentialHash);
                }
                domainCredentialsHash.put(domainNameObj.toString(), credentialsList);
            }
        }
        catch (APIException e)
        {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (Exception e)
        {
            throw new WebApplicationException();
        }
        
        return domainCredentialsHash;
    }

    /**
     * Requests exactly the three attributes that `getDomainOUTree` reads from each OU.
     */
    private List<String> getAllowedOUObjectParameters()
    {
        List<String> ouObjectParameterList = new ArrayList();
        ouObjectParameterList.add("objectGUID");
        ouObjectParameterList.add("name");
        ouObjectParameterList.add("distinguishedName");
        return ouObjectParameterList;
    }

    /**
     * Succeeds only when exactly one credential link joins this credential to this domain. No row,
     * no DataObject, or more than one link each throws OSDCOMMON0011.
     */
    public Boolean validateExistingDomainCredential(Long domainID, Long credentialID)
            throws APIException
    {
        Criteria credentialCriteria = new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
        credentialCriteria = credentialCriteria.and(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID"), domainID, QueryConstants.EQUAL));
        
        DataObject credentialDO = OSDDomainUtil.getInstance().getDomainCredentialDO(credentialCriteria);
        if ((credentialDO == null) || (credentialDO.isEmpty()) || (credentialDO.size("ManagedDomainCredentialRel") != 1)) {
            throw new APIException("OSDCOMMON0011");
        }
        return Boolean.TRUE;
    }

    /**
     * Returns the credential's user name, its encrypted and decrypted password, its encryption
     * type, the domain NetBIOS name and the AD flag. The password is decrypted with the stored
     * encryption type. When the credential is linked to more than one domain, the domain values
     * come from the first rows in the DataObject. Only a `DataAccessException` is converted to
     * GENERIC0005, and an unknown id gives OSDCOMMON0011.
     */
    public Map getCredentialDetails(Long credentialID)
            throws APIException
    {
        try
        {
            Criteria credentialCriteria = new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            DataObject credentialDO = OSDDomainUtil.getInstance().getDomainCredentialDO(credentialCriteria);
            if (credentialDO.isEmpty()) {
                throw new APIException("OSDCOMMON0011");
            }
            Map credentialMap = new HashMap();
            Row credentialRow = credentialDO.getFirstRow("Credential");
            Row domainRow = credentialDO.getFirstRow("ManagedDomain");
            Row resourceRow = credentialDO.getFirstRow("Resource");
            
            String encryptedPassword = credentialRow.get("CRD_PASSWORD").toString();
            Integer encryptionType = Integer.parseInt(credentialRow.get("CRD_ENC_TYPE").toString());
            credentialMap.put("userName", credentialRow.get("CRD_USERNAME").toString());
            credentialMap.put("encryptedPassword", encryptedPassword);
            credentialMap.put("encryptionType", encryptionType);
            credentialMap.put("password", ApiFactoryProvider.getCryptoAPI().decrypt(encryptedPassword, encryptionType));
            credentialMap.put("domainName", resourceRow.get("DOMAIN_NETBIOS_NAME").toString());
            credentialMap.put("isADDomain", Boolean.parseBoolean(domainRow.get("IS_AD_DOMAIN").toString()));
            
            return credentialMap;
        }
        catch (DataAccessException e)
        {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting credential details...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Checks only that some rows exist for the credential id, with no domain condition; an empty
     * result throws OSDCOMMON0011.
     */
    public Boolean validateExistingCredential(Long credentialID)
            throws APIException
    {
        Criteria credentialCriteria = new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
        DataObject credentialDO = OSDDomainUtil.getInstance().getDomainCredentialDO(credentialCriteria);
        if (credentialDO.isEmpty()) {
            throw new APIException("OSDCOMMON0011");
        }
        return Boolean.valueOf(true);
    }
}
