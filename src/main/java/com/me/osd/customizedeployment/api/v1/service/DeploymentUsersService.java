/*
 * Manages the local user accounts a deployment creates on target computers: listing the active
 * ones, adding and deleting them, and checking the user IDs and domain user names that other
 * services map to templates and computer settings. Stored rows are read and written through
 * DeploymentUsersUtil and SyMUtil's persistence. The public add, list and delete methods turn an
 * APIException into a WebApplicationException that carries its error response, and log any other
 * exception before throwing a bare WebApplicationException. The two public validators throw
 * APIException directly, and deleteDeploymentUser calls validateDeploymentUserIDList before it
 * touches any mapping. A user row has status 1 while active and status 0 once it is only kept for
 * hidden template versions.
 */
package com.me.osd.customizedeployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.OSDDomainService;
import com.me.osd.customizedeployment.core.DeploymentUsersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

/**
 * Local user accounts that a deployment creates on the target computer, and the checks the
 * template and computer settings services run on the users they map.
 */
public class DeploymentUsersService {

    /**
     * Shared OSD logger; only unexpected exceptions are logged here, not APIException rejections.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Used only by validateDomainUserName, which hands each name to it for the real domain check.
     */
    OSDDomainService osdDomainService = new OSDDomainService();

    /** Local groups of the target computer a deployment user can be put in. */
    private static final String[] ALLOWED_GROUPS = {"Administrators", "Users", "Power Users", "Remote Desktop Users"};

    /** Windows local user names are at most 20 characters and take none of these characters. */
    private static final int USER_NAME_MAX_LENGTH = 20;

    /**
     * validateUserName looks up each character of a name in this string with indexOf, so any one
     * of these characters rejects the name.
     */
    private static final String USER_NAME_INVALID_CHARACTERS = "\"/\\[]:;|=,+*?<>@";

    /**
     * Active deployment users (status 1) sorted by name; the password is not returned.
     */
    public List<Hashtable> getDeploymentUsersList() {
        List<Hashtable> usersList = new ArrayList<>();
        try {
            // Only status 1 rows are listed, so users kept with status 0 for hidden template
            // versions never appear.
            Criteria activeUsersCriteria = new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
            DataObject usersDO = DeploymentUsersUtil.getInstance().getDeploymentUsersDO(activeUsersCriteria);
            // A null result gives a WebApplicationException with no error body, which the catch
            // just below rethrows unchanged.
            if (usersDO == null) {
                throw new WebApplicationException();
            }
            // Sorting happens in memory on the fetched rows, in ascending order, so the list order
            // comes from this call rather than from the query.
            usersDO.sortRows("DeploymentUsers", new SortColumn[] {new SortColumn("DeploymentUsers", "USER_NAME", true)});
            Iterator<Row> usersIte = usersDO.getRows("DeploymentUsers");
            while (usersIte.hasNext()) {
                Row userRow = usersIte.next();
                Hashtable userHash = new Hashtable();
                userHash.put("userID", userRow.get("DEPLOYMENT_USER_ID"));
                userHash.put("userName", userRow.get("USER_NAME"));
                userHash.put("groupName", userRow.get("GROUP_NAME"));
                // The column name is used as it stands. The value is compared as text, so a stored
                // 1 or "1" gives true, and any other value, including null (which becomes "null"),
                // gives false.
                userHash.put("isPasswordComplexityEnabled", "1".equals(String.valueOf(userRow.get("PASSWORD_COMLPEXITY"))));
                usersList.add(userHash);
            }
            return usersList;
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Deployment Users list", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Builds fresh maps on each call, one per allowed group in declared order, each holding only
     * the groupName key.
     */
    public List<Hashtable> getAllowedGroups() {
        List<Hashtable> groupsList = new ArrayList<>();
        for (String groupName : ALLOWED_GROUPS) {
            Hashtable groupHash = new Hashtable();
            groupHash.put("groupName", groupName);
            groupsList.add(groupHash);
        }
        return groupsList;
    }

    /**
     * Adds a user from userName, password (UTF-16LE encoded, as the other password fields),
     * groupName and the optional isPasswordComplexityEnabled. The same name in the same group may
     * exist only once among the active users.
     */
    public Hashtable addDeploymentUser(Map userMap, User user) {
        try {
            if (userMap == null || userMap.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            // Reports the first missing key in the order userName, password, groupName; a map that
            // lacks both password and groupName reports "password".
            String missingParam = !userMap.containsKey("userName") ? "userName"
                    : !userMap.containsKey("password") ? "password"
                    : !userMap.containsKey("groupName") ? "groupName" : null;
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[] {missingParam});
            }
            // A key that is present but holds null fails on toString and ends in the catch-all,
            // giving a bare WebApplicationException.
            String userName = userMap.get("userName").toString().trim();
            String groupName = userMap.get("groupName").toString().trim();
            // The name is checked before the group, so when both are bad only the name error is
            // returned.
            validateUserName(userName);
            groupName = validateGroupName(groupName);
            // The password is not trimmed, so a value of spaces passes and only an empty string is
            // refused.
            if (userMap.get("password").toString().isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[] {"password"});
            }
            // The duplicate lookup uses the trimmed name and the canonical group spelling, so "
            // bob " with "users" matches a stored "bob" in "Users".
            DataObject existingUserDO = DeploymentUsersUtil.getInstance().getDeploymentUsersDO(userName, groupName);
            if (existingUserDO != null && !existingUserDO.isEmpty()) {
                throw new APIException("OSDUSERS0002");
            }
            // The cleaned values are written back into the caller's map, because addUser reads the
            // map itself.
            userMap.put("userName", userName);
            userMap.put("groupName", groupName);
            if (!userMap.containsKey("isPasswordComplexityEnabled")) {
                userMap.put("isPasswordComplexityEnabled", Boolean.FALSE);
            }
            DataObject userDO = DeploymentUsersUtil.getInstance().addUser(userMap);
            Hashtable outputHash = new Hashtable();
            outputHash.put("deploymentUserAddedStatus", Boolean.TRUE);
            // The new ID is taken from the DataObject that addUser returns, not read back with a
            // second query.
            outputHash.put("userID", userDO.getFirstValue("DeploymentUsers", "DEPLOYMENT_USER_ID"));
            return outputHash;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding Deployment User...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * A user still mapped to an active template or to computer settings is not deleted. A user
     * mapped only to hidden template versions keeps its row with status 0, so those versions still
     * resolve; any other user row is deleted.
     */
    public Map deleteDeploymentUser(Long userID) {
        try {
            List userIDList = new ArrayList();
            userIDList.add(userID);
            // Runs with inactive users excluded, so deleting an ID that is unknown or already at
            // status 0 fails with OSDUSERS0001.
            validateDeploymentUserIDList(userIDList, false);

            SelectQuery templateMappingQuery = new SelectQueryImpl(Table.getTable("UsersToTemplateMapping"));
            // The two joins reach DeploymentTemplate so that the status of every template mapped
            // to this user can be checked.
            templateMappingQuery.addJoin(new Join("UsersToTemplateMapping", "PostDeploymentActions", new String[] {"ACTIONS_ID"}, new String[] {"ACTIONS_ID"}, Join.INNER_JOIN));
            templateMappingQuery.addJoin(new Join("PostDeploymentActions", "DeploymentTemplate", new String[] {"TEMPLATE_ID"}, new String[] {"TEMPLATE_ID"}, Join.INNER_JOIN));
            templateMappingQuery.addSelectColumn(new Column(null, "*"));
            templateMappingQuery.setCriteria(new Criteria(Column.getColumn("UsersToTemplateMapping", "DEPLOYMENT_USER_ID"), userID, QueryConstants.EQUAL));
            DataObject templateMappingDO = SyMUtil.getPersistence().get(templateMappingQuery);
            DataObject settingsMappingDO = SyMUtil.getPersistence().get("MacToUserMapping",
                    new Criteria(Column.getColumn("MacToUserMapping", "DEPLOYMENT_USER_ID"), userID, QueryConstants.EQUAL));
            // Any mapped template with STATUS 1, or any computer settings mapping row, blocks the
            // delete with OSDUSERS0003.
            if (templateMappingDO.getRow("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL)) != null
                    || !settingsMappingDO.isEmpty()) {
                throw new APIException("OSDUSERS0003");
            }
            Boolean isUserDeleted;
            // With no template mapping at all the row is removed; otherwise every mapped template
            // is hidden, and the row is only marked status 0.
            if (templateMappingDO.isEmpty()) {
                isUserDeleted = DeploymentUsersUtil.getInstance().deleteDeploymentUser(userID);
            } else {
                DataObject userDO = DeploymentUsersUtil.getInstance().getDeploymentUsersDO(
                        new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_ID"), userID, QueryConstants.EQUAL));
                userDO.set("DeploymentUsers", "DEPLOYMENT_USER_STATUS", Integer.valueOf(0));
                SyMUtil.getPersistence().update(userDO);
                isUserDeleted = Boolean.TRUE;
            }
            // Only the removal branch can give false; the status update either succeeds or throws.
            if (!isUserDeleted) {
                throw new APIException("GENERIC0005");
            }
            Map responseMap = new HashMap();
            responseMap.put("deploymentUserDeleteStatus", Boolean.TRUE);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting Deployment User...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Every ID must name a deployment user; with includeInactiveUsers false only active users
     * (status 1) count. A repeated ID makes the counts differ and is rejected as well.
     */
    public Boolean validateDeploymentUserIDList(List userIDList, Boolean includeInactiveUsers) throws APIException {
        if (userIDList == null || userIDList.isEmpty()) {
            throw new APIException("GENERIC0003", null, new String[] {"userIDs"});
        }
        List<Long> userIDs = new ArrayList<>();
        try {
            for (Object userID : userIDList) {
                // Each entry is parsed from its text form, so "12" and 12L are both accepted;
                // "abc" gives OSDUSERS0001, while a null entry fails on toString and is not caught
                // here.
                userIDs.add(Long.valueOf(userID.toString()));
            }
        } catch (NumberFormatException e) {
            throw new APIException("OSDUSERS0001");
        }
        Criteria userCriteria = new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_ID"), userIDs.toArray(), QueryConstants.IN);
        // The Boolean is unboxed here, so a null flag fails at this point.
        if (!includeInactiveUsers) {
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
        }
        DataObject usersDO = DeploymentUsersUtil.getInstance().getDeploymentUsersDO(userCriteria);
        // The row count must equal the number of IDs given. For [5, 5] one row comes back against
        // two IDs, and for [5, 9] with 9 inactive and inactive users excluded, one row also comes
        // back, so both are rejected. The method never returns false.
        if (usersDO != null && !usersDO.isEmpty() && usersDO.size("DeploymentUsers") == userIDs.size()) {
            return Boolean.TRUE;
        }
        throw new APIException("OSDUSERS0001");
    }

    /**
     * Each entry of domainUsersList is a map with userName (groupName and guid are kept by the
     * callers). The names are checked against the domain named in domainDetailsMap, which the
     * callers have already resolved (domainName, isADDomain).
     */
    public Boolean validateDomainUserName(List domainUsersList, Map domainDetailsMap) throws APIException {
        if (domainUsersList == null || domainUsersList.isEmpty()) {
            throw new APIException("GENERIC0003", null, new String[] {"domainUsers"});
        }
        if (domainDetailsMap == null || !domainDetailsMap.containsKey("domainName")) {
            throw new APIException("GENERIC0003", null, new String[] {"domainName"});
        }
        String domainName = domainDetailsMap.get("domainName").toString();
        // A missing isADDomain becomes the text "null", which parses as false.
        Boolean isADDomain = Boolean.parseBoolean(String.valueOf(domainDetailsMap.get("isADDomain")));
        for (Object domainUser : domainUsersList) {
            // Each entry is cast to Map, so an entry of any other type fails here with a
            // ClassCastException.
            Map domainUserMap = (Map) domainUser;
            if (!domainUserMap.containsKey("userName") || domainUserMap.get("userName").toString().trim().isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[] {"userName"});
            }
            // The name is trimmed the same way as in the emptiness check above, so the domain
            // check never sees surrounding spaces.
            osdDomainService.validateDomainUserName(domainName, domainUserMap.get("userName").toString().trim(), isADDomain);
        }
        return Boolean.TRUE;
    }

    /**
     * An empty name is reported as missing (GENERIC0003), while a name that is present but badly
     * formed is reported as invalid (IAM0005).
     */
    private void validateUserName(String userName) throws APIException {
        if (userName.isEmpty()) {
            throw new APIException("GENERIC0003", null, new String[] {"userName"});
        }
        // Each of "abcdefghijklmnopqrstu" (21 characters), "admin." and "a@b" is rejected by one
        // of these three tests.
        if (userName.length() > USER_NAME_MAX_LENGTH || userName.endsWith(".")
                || userName.chars().anyMatch(c -> USER_NAME_INVALID_CHARACTERS.indexOf(c) >= 0)) {
            throw new APIException("IAM0005", "userName", new String[0]);
        }
    }

    /**
     * Returns the group as the allowed list spells it, so "administrators" is stored as
     * "Administrators".
     */
    private String validateGroupName(String groupName) throws APIException {
        // Matching ignores case but not spaces, so the caller trims first; " Users" would
        // otherwise fail with IAM0005 for groupName.
        for (String allowedGroup : ALLOWED_GROUPS) {
            if (allowedGroup.equalsIgnoreCase(groupName)) {
                return allowedGroup;
            }
        }
        throw new APIException("IAM0005", "groupName", new String[0]);
    }
}
