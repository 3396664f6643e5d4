/*
 * Builds and runs persistence queries on the OSDResource and AgentCommunicationError tables, and
 * works out which computers in a domain have a reachable agent. The three resource getters differ
 * only in which related tables they join and whether a join drops resources that lack a related
 * row. Each of them sorts by OSD_RESOURCE_ID and returns null after logging a DataAccessException.
 * The two communication-error getters only build criteria and delegate to
 * getResourceCommunicationErrorDO. processAgentAvailability calls getAgentAvailableResourceList
 * once and tags the caller's maps with the result.
 */
package com.me.osd.common.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceUtil {

    /**
     * Instance field, so every call logs through the one object held by the singleton;
     * java.util.logging hands out this same logger to any other code asking for the name
     * OSDLogger.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * Filled lazily by getInstance; because the constructor is private, getInstance is the only
     * way to obtain an instance.
     */
    private static ResourceUtil resourceUtil;

    private ResourceUtil() {

    }

    public static ResourceUtil getInstance() {
        // Creates the instance when the field is still null and otherwise returns the stored one.
        resourceUtil = resourceUtil == null ? new ResourceUtil() : resourceUtil;
        return resourceUtil;
    }


    /**
     * Returns OSDResource DO
     */
    public DataObject getResourceDO(Criteria criteria) {
        // Stays null if the query fails, so callers must handle a null result, not just an empty
        // DataObject.
        DataObject resourceDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDResource"));
            // Inner join: a resource with no OSDResourceBranchOfficeRel row is left out of the
            // result entirely.
            query.addJoin(new Join("OSDResource", "OSDResourceBranchOfficeRel", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
            // Left join keeps resources that have no credential mapping; for them,
            // ResourceCredentialMapping rows are simply absent.
            query.addJoin(new Join("OSDResource", "ResourceCredentialMapping", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
            // Column null with "*" selects all columns across the joined tables, so the DataObject
            // holds rows for each of them.
            query.addSelectColumn(new Column(null, "*"));
            // The ascending flag is false, so the highest resource ID comes first.
            query.addSortColumn(new SortColumn(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), false));
            query.setCriteria(criteria);
            resourceDO = SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Resource DO", e);
        }
        return resourceDO;
    }

    /**
     * Returns OSDResource DO joined with ImagingAgentInstalled
     */
    public DataObject getNonImagedInstalledResourceDO(Criteria criteria) {
        DataObject resourceDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDResource"));
            // Inner join limits the result to resources that have an ImagingAgentInstalled row; no
            // branch office or credential data is fetched here.
            query.addJoin(new Join("OSDResource", "ImagingAgentInstalled", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), false));
            query.setCriteria(criteria);
            resourceDO = SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Non Imaged Installed Resource DO", e);
        }
        return resourceDO;
    }

    /**
     * Returns OSDResource DO with Resource Details
     */
    public DataObject getResourceDetailsDO(Criteria criteria) {
        DataObject resourceDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDResource"));
            // Unlike getResourceDO, this is a left join, so resources without a branch office
            // relation are still returned.
            query.addJoin(new Join("OSDResource", "OSDResourceBranchOfficeRel", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("OSDResource", "ResourceCredentialMapping", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
            // Every join in this query is a left join, so a resource that matches the criteria is
            // returned even with no image mapping, manufacturer or model.
            query.addJoin(new Join("OSDResource", "OSDImageComputerMapping", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
            // Manufacturer and Model are joined from OSDImageComputerMapping, not from
            // OSDResource, so they can appear only for resources that have an image mapping row.
            query.addJoin(new Join("OSDImageComputerMapping", "Manufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("OSDImageComputerMapping", "Model", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), false));
            query.setCriteria(criteria);
            resourceDO = SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Resource details DO", e);
        }
        return resourceDO;
    }


    /**
     * Returns AgentCommunicationError DO
     */
    public DataObject getResourceCommunicationErrorDO(Criteria criteria) {
        DataObject resourceDO = null;
        try {
            // Reads the table directly with the given criteria and returns null when the read
            // throws DataAccessException.
            resourceDO = SyMUtil.getPersistence().get("AgentCommunicationError", criteria);
        }
        catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Resource communication error DO", e);
        }
        return resourceDO;
    }

    /**
     * Returns AgentCommunicationError DO for Agent Installation
     */
    public DataObject getResourceCommunicationErrorDOForInstallation(Long resourceID, Long initiatedTime) {
        // Status 1 OR 2 is built first and then AND-ed in, giving resource AND (status 1 OR 2) AND
        // time.
        Criteria statusCriteria = new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), Integer.valueOf(1), QueryConstants.EQUAL);
        statusCriteria = statusCriteria.or(new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), Integer.valueOf(2), QueryConstants.EQUAL));
        Criteria criteria = new Criteria(Column.getColumn("AgentCommunicationError", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
        criteria = criteria.and(statusCriteria);
        // Strictly greater than: with initiatedTime 1000, a row updated at 1000 is excluded and
        // one updated at 1001 is included.
        criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "UPDATED_TIME"), initiatedTime, QueryConstants.GREATER_THAN));
        return getResourceCommunicationErrorDO(criteria);
    }

    /**
     * Returns AgentCommunicationError DO for fetching disk info
     */
    public DataObject getResourceCommunicationErrorDOForDiskInfo(Long resourceID, Long initiatedTime) {
        Criteria criteria = new Criteria(Column.getColumn("AgentCommunicationError", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
        // Same shape as the installation lookup, but it matches only status 3.
        criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), Integer.valueOf(3), QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "UPDATED_TIME"), initiatedTime, QueryConstants.GREATER_THAN));
        return getResourceCommunicationErrorDO(criteria);
    }

    /**
     * Marks each domain object with whether the agent is reachable on that computer
     */
    public List<Hashtable> processAgentAvailability(List<Hashtable> domainObjects, String domainName){
        try{
            // Fetched once before the loop, so agent reachability is checked once per domain call
            // rather than once per map.
            List<String> toolCompList = getAgentAvailableResourceList(domainName);
            for (Hashtable domainObject : domainObjects) {
                boolean toolAvailable = false;
                // Both sides are upper-cased, so a map named pc-01 matches a resource stored as
                // PC-01; a map with no name key throws and ends the loop.
                String computerName = domainObject.get("name").toString().toUpperCase();
                if (toolCompList.contains(computerName)) {
                    toolAvailable = true;
                }
                // Each map is changed in place and gets a Boolean under toolAvailable, true only
                // when its name is in the reachable list.
                domainObject.put("toolAvailable", toolAvailable);
            }
        }catch(Exception ex){
            // The exception is logged without its stack trace and the list is still returned, so
            // maps after the failing one carry no toolAvailable key.
            osdLogger.log(Level.WARNING, "Caught exception while processing Agent Availability in Domain Objects");
        }
        return domainObjects;
    }

    /**
     * Returns upper-cased names of computers in the domain whose agent is reachable
     */
    public List<String> getAgentAvailableResourceList(String domainName){
        List<String> toolList = new ArrayList<>();
        try{
            // The trailing false makes the domain name match case-insensitive.
            Criteria criteria = new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
            DataObject dataObject = OSDUtil.getInstance().getOSDResourceDO(criteria);
            Iterator resourceItr = dataObject.getRows("OSDResource");
            while (resourceItr.hasNext()) {
                Row resourceRow = (Row) resourceItr.next();
                // Upper-cased here so processAgentAvailability can compare these names with its
                // own upper-cased names.
                String computerName = resourceRow.get("COMPUTER_NAME").toString().toUpperCase();
                Long resourceId = Long.parseLong(resourceRow.get("OSD_RESOURCE_ID").toString());
                // One reachability check per resource row, passing OSD and true unchanged.
                if (OSDAgentUtil.getInstance().isAgentReachable(resourceId, "OSD", true)) {
                    toolList.add(computerName);
                }
            }
        }catch (Exception ex){
            // Any failure, including a missing column or a null DataObject, returns the names
            // collected so far, which may be none.
            osdLogger.log(Level.WARNING, "Exception in getting Agent available resource list...", ex);
        }
        return toolList;
    }

}
