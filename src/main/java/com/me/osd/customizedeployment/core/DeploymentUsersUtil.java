/*
 * Reads, adds and deletes DeploymentUsers rows and reads DomainUserAccounts rows through the
 * SyMUtil persistence layer. Each lookup has two overloads: the field-based one ANDs column
 * matches into a Criteria and hands it to the Criteria overload, which does the read. Read and
 * delete failures from the data layer are logged and become a null or false result, while addUser
 * logs and rethrows them. Callers reach the shared object through getInstance.
 */
package com.me.osd.customizedeployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentUsersUtil {
  private static Logger osdLogger = Logger.getLogger("OSDLogger");

  /**
   * Set lazily by getInstance and null until the first call.
   */
  private static DeploymentUsersUtil deploymentUsersUtil = null;

  private DeploymentUsersUtil() {
  }

  /**
   * Creates the instance on the first call and returns that same object on later calls.
   */
  public static DeploymentUsersUtil getInstance() {
    deploymentUsersUtil = (deploymentUsersUtil == null) ? new DeploymentUsersUtil()
        : deploymentUsersUtil;
    return deploymentUsersUtil;
  }

  /**
   * Returns null, not an empty object, when the read throws DataAccessException, so callers must
   * check for null.
   */
  public DataObject getDeploymentUsersDO(Criteria criteria) {
    DataObject deploymentUsersDO = null;
    try {
      deploymentUsersDO = SyMUtil.getPersistence().get("DeploymentUsers", criteria);
    } catch (DataAccessException e) {
      osdLogger.log(Level.WARNING, "Exception occurred while getting DeploymentUsers DO", e);
    }
    return deploymentUsersDO;
  }

  public DataObject getDeploymentUsersDO(String userName, String groupName) {

    try {
      Criteria criteria = new Criteria(Column.getColumn("DeploymentUsers", "USER_NAME"), userName,
          QueryConstants.EQUAL, false);
      criteria = (criteria).and(new Criteria(Column.getColumn("DeploymentUsers", "GROUP_NAME"),
          groupName, QueryConstants.EQUAL, false));
      // Only rows with status 1 match, which is the value addUser writes, so a newly added user is
      // found by this lookup.
      criteria = (criteria).and(new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_STATUS"), Integer.valueOf(1),
        QueryConstants.EQUAL));

      return getDeploymentUsersDO(criteria);

    } catch (Exception e) {
      osdLogger.log(Level.WARNING, "Exception occurred while getting DeploymentUsers DO", e);
      throw e;
    }
  }

  public DataObject addUser(Map userMap) throws Exception {
    DataObject userDO = null;
    try {
      userDO = SyMUtil.getPersistence().constructDataObject();
      Row userRow = new Row("DeploymentUsers");
      userRow.set("USER_NAME", userMap.get("userName"));
      // The incoming password goes through SyMUtil.decodeAsUTF16LE before it is stored. A missing
      // password key fails here with a NullPointerException from toString.
      userRow.set("PASSWORD", SyMUtil.decodeAsUTF16LE(userMap.get("password").toString()));
      userRow.set("GROUP_NAME", userMap.get("groupName"));
      userRow.set("DEPLOYMENT_USER_STATUS", Integer.valueOf(1));
      // Boolean.parseBoolean returns true only for the text "true" in any case. So "TRUE" stores
      // 1, while "yes", "1" or "false" store 0, and a missing key throws.
      int passwordComplexityEnabledStatus = Boolean.parseBoolean(userMap.get("isPasswordComplexityEnabled").toString()) ? 1 : 0;
      userRow.set("PASSWORD_COMLPEXITY", passwordComplexityEnabledStatus);
      userDO.addRow(userRow);
      SyMUtil.getPersistence().add(userDO);
    } catch (DataAccessException e) {
      osdLogger.log(Level.WARNING, "Exception occurred while adding Deployment User.", e);
      throw e;
    }

    return userDO;
  }

  public Boolean deleteDeploymentUser(Long userID) {

    try {
      Criteria criteria = new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_ID"),
          userID, QueryConstants.EQUAL);
      SyMUtil.getPersistence().delete(criteria);
      // True means only that the delete call returned without a DataAccessException. It does not
      // report how many rows matched.
      return Boolean.valueOf(true);
    } catch (DataAccessException e) {
      osdLogger.log(Level.WARNING, "Exception occurred while deleting Deployment User", e);
    }
    return Boolean.valueOf(false);
  }

  public DataObject getDomainUsersDO(Criteria criteria) {
    DataObject domainUsersDO = null;
    try {
      domainUsersDO = SyMUtil.getPersistence().get("DomainUserAccounts", criteria);
    } catch (DataAccessException e) {
      osdLogger.log(Level.WARNING, "Exception occurred while getting Domain Users DO", e);
    }
    return domainUsersDO;
  }

  /**
   * Unlike the DeploymentUsers lookup, this one applies no status filter, and all four fields must
   * match.
   */
  public DataObject getDomainUsersDO(String userName, String groupName, String domainName,
      String adDomainName) {

    try {
      Criteria criteria = new Criteria(
          Column.getColumn("DomainUserAccounts", "USER_ACCOUNT_NAME"), userName,
          QueryConstants.EQUAL, false);
      criteria = (criteria).and(new Criteria(
          Column.getColumn("DomainUserAccounts", "USER_ACCOUNT_GROUP_NAME"), groupName,
          QueryConstants.EQUAL, false));
      criteria = (criteria).and(new Criteria(
          Column.getColumn("DomainUserAccounts", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,
          false));
      criteria = (criteria).and(new Criteria(
          Column.getColumn("DomainUserAccounts", "DOMAIN_DNS_NAME"), adDomainName,
          QueryConstants.EQUAL, false));

      return getDomainUsersDO(criteria);

    } catch (Exception e) {
      osdLogger.log(Level.WARNING, "Exception occurred while getting Domain Users DO", e);
      throw e;
    }
  }
}
