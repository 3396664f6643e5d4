/*
 * Gathers per-customer OSD usage counts from three tracking tables and returns them as Properties.
 * getTrackerProperties resets the shared fields and runs each add method in turn. Each add method
 * fills a map of customer ID to JSON object through one or more of the three query methods,
 * filtered by module ID, and crunchData then folds that map into one row per customer under a
 * single column name. customerToIndex and customerDataJSON carry rows across add methods, so a
 * customer's columns build up in one JSON object. In SAS mode rows are keyed by joined
 * CustomerInfo IDs and read over a slave connection; otherwise all rows go under customer "1".
 */
package com.me.osd.server.metracker;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.SlaveDataSource;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.osd.server.factory.OSDApiFactoryProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEOSDCommonTracker {

    /**
     * Maps a customer ID string to the position of that customer's row in customerDataJSON, so
     * every add method updates the same row instead of appending a second one.
     */
    private HashMap<String, Integer> customerToIndex = new HashMap<>();
    /**
     * One JSON object per customer, in order of first appearance; each holds CUSTOMER_ID plus one
     * string-valued column per add method that found data for it.
     */
    private JSONArray customerDataJSON = new JSONArray();
    /**
     * Result of the latest getTrackerProperties call; it is written only after every add method
     * has run, so a failure in an add method leaves it empty.
     */
    private Properties customerData = new Properties();
    private final Logger osdLogger = Logger.getLogger(MEOSDCommonTracker.class.getName());
    
    public Properties getTrackerProperties() {
        try {
            osdLogger.log(Level.INFO, "!!!!!!! ME Tracking for OSD Common data started !!!!!!!");
            // All three fields are replaced here so rows from an earlier call on this instance do
            // not mix into this one.
            customerToIndex = new HashMap<>();
            customerDataJSON = new JSONArray();
            customerData = new Properties();

            // A customer's row is created by whichever add method first sees that customer. The
            // query helpers swallow their own failures, so an exception rethrown here comes from
            // crunchData; it skips the remaining add methods and goes to the catch below.
            addAgentInstallationCount();
            addImageCounts();
            addTemplateCounts();
            addDeploymentCounts();
            addDeploymentTaskCounts();
            addWinPEMediaCount();
            addDriverRepositoryCount();
            addRemoteOfficeDataCount();
            addUsmtDataCount();
            addPageClickCount();
            addLicenseDataCount();
            addCommunicationCount();
            
            osdLogger.log(Level.INFO, "Data Collected from OSD Common : {0}", new Object[]{customerDataJSON});
            osdLogger.log(Level.INFO, "!!!!!!! ME Tracking for OSD Common data ends !!!!!!!");
            // In SAS mode the whole array of customer rows is stored under the single key "data".
            if (CustomerInfoUtil.isSAS()) {
                customerData.put("data", customerDataJSON);
            } else {
                // Outside SAS every query row is filed under customer "1", so the array holds at
                // most one object, whose columns become top-level properties. If no add method
                // found data the array is empty, getJSONObject(0) throws, and the catch leaves
                // customerData empty.
                JSONObject customreObj = customerDataJSON.getJSONObject(0);
                for (String property : customreObj.keySet()) {
                    // CUSTOMER_ID is left out, so only the tracked columns are returned.
                    if (!property.equals("CUSTOMER_ID")) { // No I18N
                        customerData.put(property, customreObj.get(property)); // No I18N
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged, not thrown; the caller always gets a Properties object, possibly
            // empty.
            osdLogger.log(Level.WARNING, "Caught exception in MEOSDTrackerCommonImpl.getTrackerProperties() : ", e);
        }

        return customerData;
    }

    /**
     * Folds one add method's map into the per-customer rows. A customer not seen before gets a new
     * row appended at index length(), built from a fresh OSDCustomerDataTemplate JSON object,
     * tagged with CUSTOMER_ID and recorded in customerToIndex. Example: with 2 rows present and
     * new customer "9", it gets index 2. Indexes for several new customers in one call follow
     * HashMap iteration order. An empty map changes nothing.
     */
    private void crunchData(HashMap<String, JSONObject> data, String columnName) throws Exception {
        for (String customerId : data.keySet()) {
            int index = -1;
            if (customerToIndex.containsKey(customerId)) {
                index = customerToIndex.get(customerId);
            } else {
                index = customerDataJSON.length();
                // newInstance is a reflective call that can throw; that exception reaches the add
                // method, which rethrows it.
                JSONObject temp = OSDCustomerDataTemplate.class.newInstance().getJsonObj();
                temp.put("CUSTOMER_ID", customerId);
                customerDataJSON.put(index, temp);
                customerToIndex.put(customerId, index);
            }
            JSONObject obj = customerDataJSON.getJSONObject(index);
            // Storing toString() means the column holds JSON text, not a nested object; a map
            // value {"x":3} is stored as the text {"x":3}.
            obj.put(columnName, data.get(customerId).toString());
        }
    }

    /**
     * Module 1 is read from all three tables into one map, so a customer's
     * AGENT_INSTALLATION_COUNT text can hold status counts, status-to-error-code objects and a
     * COUNT_BY object together.
     */
    private void addAgentInstallationCount() throws Exception {
        try {
            HashMap<String, JSONObject> data = new HashMap<>();
            getMETrackDataCount(data, 1);
            getMETrackErrorDataCount(data, 1);
            getMETrackOSDataCount(data, 1);
            crunchData(data, "AGENT_INSTALLATION_COUNT");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addAgentInstallationCount() : ", e);
            // Rethrowing stops getTrackerProperties from running the later add methods.
            throw e;
        }
    }

    /**
     * Modules 2 and 10 share one map, so their keys land in the same object per customer. The
     * error call for module 10 runs before the plain count call for 10, so for a status both
     * return, the plain count replaces the nested error object; the call order decides which value
     * survives.
     */
    private void addImageCounts() throws Exception {
        try {
            HashMap<String, JSONObject> data = new HashMap<>();
            getMETrackDataCount(data, 2);
            getMETrackErrorDataCount(data, 2);
            getMETrackErrorDataCount(data, 10);
            getMETrackDataCount(data, 10);
            getMETrackOSDataCount(data, 2);
            crunchData(data, "IMAGES_COUNT");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addImageCounts() : ", e);
            throw e;
        }
    }

    /**
     * Module 4 from all three tables is merged into DEPLOYMENT_COUNT the same way as in
     * addAgentInstallationCount.
     */
    private void addDeploymentCounts() throws Exception {
        try {
            HashMap<String, JSONObject> data = new HashMap<>();
            getMETrackDataCount(data, 4);
            getMETrackErrorDataCount(data, 4);
            getMETrackOSDataCount(data, 4);
            crunchData(data, "DEPLOYMENT_COUNT");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeploymentCounts() : ", e);
            throw e;
        }
    }

    /**
     * Only plain status counts of module 3 are read, so TEMPLATES_COUNT holds just status-to-count
     * pairs.
     */
    private void addTemplateCounts() throws Exception {
        try {
            HashMap<String, JSONObject> data = new HashMap<>();
            getMETrackDataCount(data, 3);
            crunchData(data, "TEMPLATES_COUNT");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addTemplateCounts() : ", e);
            throw e;
        }
    }

    /**
     * Modules 5, 12 and 15 all feed the one column WOL_DEPLOYMENT_TASK_COUNT. Equal status keys
     * from different modules share one entry: a later plain count replaces whatever is there, and
     * a later error call extends an existing error object or replaces a plain count.
     */
    private void addDeploymentTaskCounts() throws Exception {
        try {
            HashMap<String, JSONObject> data = new HashMap<>();
            getMETrackDataCount(data, 5);
            getMETrackDataCount(data, 12);
            getMETrackErrorDataCount(data, 12);
            getMETrackOSDataCount(data, 12);
            getMETrackDataCount(data, 15);
            getMETrackErrorDataCount(data, 15);
            crunchData(data, "WOL_DEPLOYMENT_TASK_COUNT");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addWOLDeploymentTaskCounts() : ", e);
            throw e;
        }
    }

    /**
     * Modules 6 and 14 give plain counts and OS counts; both OS calls write into the same COUNT_BY
     * object, so an OS_DATA value seen in module 14 overwrites the one from module 6.
     */
    private void addWinPEMediaCount() throws Exception {
        try {
            HashMap<String, JSONObject> data = new HashMap<>();
            getMETrackDataCount(data, 6);
            getMETrackOSDataCount(data, 6);
            getMETrackDataCount(data, 14);
            getMETrackOSDataCount(data, 14);
            crunchData(data, "WINPE_MEDIA_COUNT");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addWinPEMediaCount() : ", e);
            throw e;
        }
    }

    /**
     * Modules 7 and 9 are each read from all three tables into one map for
     * DRIVER_REPOSITORY_COUNT.
     */
    private void addDriverRepositoryCount() throws Exception {
        try {
            HashMap<String, JSONObject> data = new HashMap<>();
            getMETrackDataCount(data, 7);
            getMETrackErrorDataCount(data, 7);
            getMETrackOSDataCount(data, 7);
            getMETrackDataCount(data, 9);
            getMETrackErrorDataCount(data, 9);
            getMETrackOSDataCount(data, 9);
            crunchData(data, "DRIVER_REPOSITORY_COUNT");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDriverRepositoryCount() : ", e);
            throw e;
        }
    }

    /**
     * Module 8 from all three tables becomes the RO_Details column.
     */
    private void addRemoteOfficeDataCount() throws Exception {
        try {
            HashMap<String, JSONObject> data = new HashMap<>();
            getMETrackDataCount(data, 8);
            getMETrackErrorDataCount(data, 8);
            getMETrackOSDataCount(data, 8);
            crunchData(data, "RO_Details");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addRemoteOfficeDataCount() : ", e);
            throw e;
        }
    }

    /**
     * Module 11 from all three tables becomes the USMT_COUNT column.
     */
    private void addUsmtDataCount() throws Exception {
        try {
            HashMap<String, JSONObject> data = new HashMap<>();
            getMETrackDataCount(data, 11);
            getMETrackErrorDataCount(data, 11);
            getMETrackOSDataCount(data, 11);
            crunchData(data, "USMT_COUNT");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addUsmtDataCount() : ", e);
            throw e;
        }
    }
    
    /**
     * Only OS data for module 16 is read, so each LICENSE_USAGE_DETAILS value is an object with a
     * single COUNT_BY key.
     */
    private void addLicenseDataCount() throws Exception {
        try {
            HashMap<String, JSONObject> data = new HashMap<>();
            getMETrackOSDataCount(data, 16);
            crunchData(data, "LICENSE_USAGE_DETAILS");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addLicenseDataCount");
            throw e;
        }
    }

  /**
   * Plain status counts for module 13 become PageClickDetails.
   */
  private void addPageClickCount() throws Exception {
          try {
                HashMap<String, JSONObject> data = new HashMap<>();
                getMETrackDataCount(data, 13);
                crunchData(data, "PageClickDetails");
            } catch (Exception e) {
              osdLogger.log(Level.WARNING, "Caught exception in adding osd page clicks count() : ", e);
               throw e;
            }
  }
    
    /**
     * Only error-code data for module 17 is read, giving per-status maps of SEC/IEC keys to
     * counts.
     */
    private void addCommunicationCount() throws Exception {
        try {
            HashMap<String, JSONObject> data = new HashMap<>();
            getMETrackErrorDataCount(data, 17);
            crunchData(data, "COMMUNICATION_DATA_COUNT");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in adding Communication count() : ", e);
            throw e;
        }
        
    }

    /**
     * Reads OSDMETrackDataCount rows for one module and merges them into customerdata as
     * status-to-count pairs on each customer's object, creating that object on the customer's
     * first row. Every exception, including connection failures, is logged and swallowed, so the
     * caller keeps only the entries added before the failure.
     */
    private void getMETrackDataCount(HashMap<String, JSONObject> customerdata, int moduleID) throws Exception {
        try {
            SelectQuery query = null;
            if (CustomerInfoUtil.isSAS()) {
                query = new SelectQueryImpl(new Table("CustomerInfo"));
                // Both sides of the join go through the DBID function and are typed BIGINT so they
                // are compared as the same numeric type.
                Column dbIDColumn1 = Column.createFunction("DBID", new Object[]{Column.getColumn("CustomerInfo", "CUSTOMER_ID")}); // No I18N
                dbIDColumn1.setDataType("BIGINT"); // No I18N
                Column dbIDColumn2 = Column.createFunction("DBID", new Object[]{Column.getColumn("OSDMETrackDataCount", "METRACK_DATA_ID")}); // No I18N
                dbIDColumn2.setDataType("BIGINT"); // No I18N
                Criteria joinCri = new Criteria(dbIDColumn1, dbIDColumn2, QueryConstants.EQUAL);
                Join meTrackData = new Join("CustomerInfo", "OSDMETrackDataCount", joinCri, Join.LEFT_JOIN); // No I18N
                query.addJoin(meTrackData);
                // This filter is on a column of the joined table, so rows where the left join
                // found no match have a null MODULE_ID and do not pass it.
                Criteria meTrackDataCriteria = new Criteria(Column.getColumn("OSDMETrackDataCount", "MODULE_ID"), moduleID, QueryConstants.EQUAL);
                query.setCriteria(meTrackDataCriteria);
                ArrayList<Column> groupByColumnsList = new ArrayList();
                groupByColumnsList.add(new Column("CustomerInfo", "CUSTOMER_ID")); // No I18N
                groupByColumnsList.add(new Column("OSDMETrackDataCount", "METRACK_DATA_ID")); // No I18N
                GroupByClause groupByColumn = new GroupByClause(groupByColumnsList);
                query.setGroupByClause(groupByColumn);
                query.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID")); // No I18N
                query.addSelectColumn(Column.getColumn("OSDMETrackDataCount", "METRACK_DATA_ID")); // No I18N
                query.addSelectColumn(Column.getColumn("OSDMETrackDataCount", "STATUS")); // No I18N
                query.addSelectColumn(Column.getColumn("OSDMETrackDataCount", "COUNT")); // No I18N

                OSDApiFactoryProvider.getOSDUtilAPI().addCaseExpression(query);
            } else {
                // Outside SAS no join is built: all columns of the table are selected with only
                // the module filter.
                query = new SelectQueryImpl(new Table("OSDMETrackDataCount")); // No I18N
                Criteria meTrackDataCriteria = new Criteria(Column.getColumn("OSDMETrackDataCount", "MODULE_ID"), moduleID, QueryConstants.EQUAL);
                query.setCriteria(meTrackDataCriteria);
                query.addSelectColumn(Column.getColumn("OSDMETrackDataCount", "*"));
            }

            Connection conn = null;
            DataSet ds = null;
            try {
                // The connection and data set opened here are closed in the finally block whatever
                // happens.
                conn = getReadOnlyConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, conn);
                JSONObject data;
                while (ds.next()) {
                    // Outside SAS everything is recorded under customer "1"
                    String customerId = "1"; // No I18N
                    if (CustomerInfoUtil.isSAS()) {
                        customerId = ds.getValue("CUSTOMER_ID").toString(); // No I18N
                    }
                    data = new JSONObject();
                    // The object already in customerdata is reused so keys written by earlier
                    // calls with the same map are kept.
                    if (customerdata.containsKey(customerId)) {
                        data = customerdata.get(customerId);
                    } else {
                        customerdata.put(customerId, data);
                    }
                    // STATUS becomes the key and COUNT the value; rows (A,3) and (B,5) give
                    // {"A":3,"B":5}. A later row or call with the same status replaces the earlier
                    // value, including a nested object left by getMETrackErrorDataCount.
                    data.put(ds.getValue("STATUS").toString(), ds.getValue("COUNT")); // No I18N
                    customerdata.put(customerId, data);
                }

            } catch (Exception e) {
                // Query and read failures end the loop here; rows already merged stay in
                // customerdata and the method returns normally.
                osdLogger.log(Level.SEVERE, "Exception while getting result as long");
            } finally {
                try {
                    // The connection is closed before the data set; a SQLException from either is
                    // logged, and one from conn.close() skips ds.close().
                    if (conn != null) {
                        conn.close();
                    }
                    if (ds != null) {
                        ds.close();
                    }
                } catch (SQLException e) {
                    osdLogger.log(Level.SEVERE, null, e);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getMETrackDataCount() : ", e);
        }
    }

    /**
     * Works like getMETrackDataCount but for OSDMETrackErrorDataCount: under each customer's
     * status key it keeps an object mapping an error-code pair to its count. Failures are logged
     * and swallowed the same way.
     */
    private void getMETrackErrorDataCount(HashMap<String, JSONObject> customerdata, int moduleID) throws Exception {
        try {
            SelectQuery query;
            if (CustomerInfoUtil.isSAS()) {
                query = new SelectQueryImpl(new Table("CustomerInfo"));
                Column dbIDColumn1 = Column.createFunction("DBID", new Object[]{Column.getColumn("CustomerInfo", "CUSTOMER_ID")}); // No I18N
                dbIDColumn1.setDataType("BIGINT"); // No I18N
                Column dbIDColumn2 = Column.createFunction("DBID", new Object[]{Column.getColumn("OSDMETrackErrorDataCount", "METRACK_ERROR_DATA_ID")}); // No I18N
                dbIDColumn2.setDataType("BIGINT"); // No I18N
                Criteria joinCri = new Criteria(dbIDColumn1, dbIDColumn2, QueryConstants.EQUAL);
                Join meTrackData = new Join("CustomerInfo", "OSDMETrackErrorDataCount", joinCri, Join.LEFT_JOIN); // No I18N
                query.addJoin(meTrackData);
                Criteria meTrackErrorDataCriteria = new Criteria(Column.getColumn("OSDMETrackErrorDataCount", "MODULE_ID"), moduleID, QueryConstants.EQUAL);
                query.setCriteria(meTrackErrorDataCriteria);
                ArrayList<Column> groupByColumnsList = new ArrayList();
                groupByColumnsList.add(new Column("CustomerInfo", "CUSTOMER_ID")); // No I18N
                groupByColumnsList.add(new Column("OSDMETrackErrorDataCount", "METRACK_ERROR_DATA_ID")); // No I18N
                GroupByClause groupByColumn = new GroupByClause(groupByColumnsList);
                query.setGroupByClause(groupByColumn);
                query.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID")); // No I18N
                query.addSelectColumn(Column.getColumn("OSDMETrackErrorDataCount", "METRACK_ERROR_DATA_ID")); // No I18N
                query.addSelectColumn(Column.getColumn("OSDMETrackErrorDataCount", "STATUS")); // No I18N
                query.addSelectColumn(Column.getColumn("OSDMETrackErrorDataCount", "COUNT")); // No I18N
                // The two error-code columns are selected because they form the inner key built
                // below.
                query.addSelectColumn(Column.getColumn("OSDMETrackErrorDataCount", "SYSTEM_ERROR_CODE")); // No I18N
                query.addSelectColumn(Column.getColumn("OSDMETrackErrorDataCount", "INTERNAL_ERROR_CODE")); // No I18N

                OSDApiFactoryProvider.getOSDUtilAPI().addCaseExpression(query);
            } else {
                query = new SelectQueryImpl(new Table("OSDMETrackErrorDataCount")); // No I18N
                Criteria meTrackErrorDataCriteria = new Criteria(Column.getColumn("OSDMETrackErrorDataCount", "MODULE_ID"), moduleID, QueryConstants.EQUAL);
                query.setCriteria(meTrackErrorDataCriteria);
                query.addSelectColumn(Column.getColumn("OSDMETrackErrorDataCount", "*"));
            }

            Connection conn = null;
            DataSet ds = null;
            try {
                conn = getReadOnlyConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, conn);
                while (ds.next()) {
                    String customerId = "1"; // No I18N
                    if (CustomerInfoUtil.isSAS()) {
                        customerId = ds.getValue("CUSTOMER_ID").toString(); // No I18N
                    }
                    String status = ds.getValue("STATUS").toString(); // No I18N
                    JSONObject data = new JSONObject();
                    if (customerdata.containsKey(customerId)) {
                        data = customerdata.get(customerId);
                    } else {
                        customerdata.put(customerId, data);
                    }

                    // optJSONObject returns null when the status is absent or holds a plain count,
                    // so in either case a new nested object is put in its place; an existing
                    // nested object is extended.
                    JSONObject statusJSON = data.optJSONObject(status);
                    if (statusJSON == null) {
                        statusJSON = new JSONObject();
                        data.put(status, statusJSON);
                    }
                    // Key text is SEC:<system code>,IEC:<internal code>; a row with codes 5 and 12
                    // and count 4 adds "SEC:5,IEC:12": 4 under its status. A repeated code pair
                    // for the same status replaces the earlier count.
                    statusJSON.put("SEC:" + ds.getValue("SYSTEM_ERROR_CODE").toString() + "," + "IEC:" + ds.getValue("INTERNAL_ERROR_CODE").toString(), ds.getValue("COUNT")); // No I18N
                }
            } catch (Exception e) {
                osdLogger.log(Level.SEVERE, "Exception while getting result as long");
            } finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                    if (ds != null) {
                        ds.close();
                    }
                } catch (SQLException e) {
                    osdLogger.log(Level.SEVERE, null, e);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getMETrackErrorDataCount() : ", e);
        }
    }

    /**
     * Reads OSDMETrackOSDataCount for one module and collects OS_DATA-to-count pairs under the
     * single COUNT_BY key of each customer's object; every OS call made with the same map shares
     * that key. Failures are logged and swallowed as in the other query methods.
     */
    private void getMETrackOSDataCount(HashMap<String, JSONObject> customerdata, int moduleID) throws Exception {
        try {
            SelectQuery query = null;
            if (CustomerInfoUtil.isSAS()) {
                query = new SelectQueryImpl(new Table("CustomerInfo"));
                Column dbIDColumn1 = Column.createFunction("DBID", new Object[]{Column.getColumn("CustomerInfo", "CUSTOMER_ID")}); // No I18N
                dbIDColumn1.setDataType("BIGINT"); // No I18N
                Column dbIDColumn2 = Column.createFunction("DBID", new Object[]{Column.getColumn("OSDMETrackOSDataCount", "METRACK_OS_DATA_ID")}); // No I18N
                dbIDColumn2.setDataType("BIGINT"); // No I18N
                Criteria joinCri = new Criteria(dbIDColumn1, dbIDColumn2, QueryConstants.EQUAL);
                Join meTrackData = new Join("CustomerInfo", "OSDMETrackOSDataCount", joinCri, Join.LEFT_JOIN); // No I18N
                query.addJoin(meTrackData);
                Criteria meTrackOSDataCriteria = new Criteria(Column.getColumn("OSDMETrackOSDataCount", "MODULE_ID"), moduleID, QueryConstants.EQUAL);
                query.setCriteria(meTrackOSDataCriteria);
                ArrayList<Column> groupByColumnsList = new ArrayList();
                groupByColumnsList.add(new Column("CustomerInfo", "CUSTOMER_ID")); // No I18N
                groupByColumnsList.add(new Column("OSDMETrackOSDataCount", "METRACK_OS_DATA_ID")); // No I18N
                GroupByClause groupByColumn = new GroupByClause(groupByColumnsList);
                query.setGroupByClause(groupByColumn);
                query.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID")); // No I18N
                query.addSelectColumn(Column.getColumn("OSDMETrackOSDataCount", "OS_DATA")); // No I18N
                query.addSelectColumn(Column.getColumn("OSDMETrackOSDataCount", "COUNT")); // No I18N

                OSDApiFactoryProvider.getOSDUtilAPI().addCaseExpression(query);
            } else {
                query = new SelectQueryImpl(new Table("OSDMETrackOSDataCount")); // No I18N
                Criteria meTrackOSDataCriteria = new Criteria(Column.getColumn("OSDMETrackOSDataCount", "MODULE_ID"), moduleID, QueryConstants.EQUAL);
                query.setCriteria(meTrackOSDataCriteria);
                query.addSelectColumn(Column.getColumn("OSDMETrackOSDataCount", "*"));
            }

            Connection conn = null;
            DataSet ds = null;
            try {
                conn = getReadOnlyConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, conn);
                while (ds.next()) {
                    String customerId = "1"; // No I18N
                    if (CustomerInfoUtil.isSAS()) {
                        customerId = ds.getValue("CUSTOMER_ID").toString(); // No I18N
                    }
                    JSONObject data = new JSONObject();
                    if (customerdata.containsKey(customerId)) {
                        data = customerdata.get(customerId);
                    } else {
                        customerdata.put(customerId, data);
                    }
                    // An existing COUNT_BY object, possibly from an earlier module in the same add
                    // method, is extended, not replaced; rows (x,2) then (y,1) give COUNT_BY
                    // {"x":2,"y":1}, and a later x row replaces the 2.
                    if (data.has("COUNT_BY")) {
                        JSONObject existingData = data.getJSONObject("COUNT_BY");
                        existingData.put(ds.getValue("OS_DATA").toString(), ds.getValue("COUNT"));
                        data.put("COUNT_BY", existingData);
                    } else {
                        JSONObject tempJSON = new JSONObject();
                        tempJSON.put(ds.getValue("OS_DATA").toString(), ds.getValue("COUNT"));
                        data.put("COUNT_BY", tempJSON);
                    }
                    customerdata.put(customerId, data);
                }
            } catch (Exception e) {
                osdLogger.log(Level.SEVERE, "Exception while getting result as long");
            } finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                    if (ds != null) {
                        ds.close();
                    }
                } catch (SQLException e) {
                    osdLogger.log(Level.SEVERE, null, e);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getMETrackOSDataCount() : ", e);
        }
    }

    /**
     * Returns an open connection that the caller must close: in SAS mode from the SlaveDataSource
     * bean looked up by name, otherwise from RelationalAPI. Lookup or connection errors are logged
     * and rethrown, and the query methods catch them.
     */
    public Connection getReadOnlyConnection() throws Exception {
        try {
            if (CustomerInfoUtil.isSAS()) {
                return ((SlaveDataSource) BeanUtil.lookup("SlaveDataSource")).getConnection();
            }
            return RelationalAPI.getInstance().getConnection();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting SlaveDataSource..", e);
            throw e;
        }
    }

}
