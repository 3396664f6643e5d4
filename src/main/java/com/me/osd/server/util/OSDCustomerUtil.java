/*
 * Seeds per-customer default rows from a bundled JSON file whose top-level keys are table names
 * and whose values are arrays of row objects. A single lazily created shared instance exposes one
 * method. That method reads the file, checks each table for rows already held by the customer, and
 * inserts the defaults only into tables that have none, so calling it again for the same customer
 * adds nothing to tables it already filled.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDCustomerUtil {
    private static Logger logger;
    private static OSDCustomerUtil osdCustomerUtil;
    
    static
    {
        OSDCustomerUtil.logger = Logger.getLogger("OSDLogger");
        OSDCustomerUtil.osdCustomerUtil = null;
    }
    
    /**
     * Synchronized so that two first calls made at the same time cannot create two instances.
     */
    public static synchronized OSDCustomerUtil getInstance() {
        if (OSDCustomerUtil.osdCustomerUtil == null) {
            OSDCustomerUtil.osdCustomerUtil = new OSDCustomerUtil();
        }
        return OSDCustomerUtil.osdCustomerUtil;
    }
    
    public void populateDefaultCustomerSpecificData(final Long customerID) {
        try {
            final String filePath = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "osd-default-data.json";
            final String jsonTxt;
            // Try-with-resources closes the stream even when reading fails; a missing file throws
            // here and is caught below, so nothing is inserted.
            try (InputStream is = new FileInputStream(filePath)) {
                jsonTxt = IOUtils.toString(is, "UTF-8");
            }
            final JSONObject defaultDataJson = new JSONObject(jsonTxt);
            if (defaultDataJson == null) {
                OSDCustomerUtil.logger.log(Level.SEVERE, "Cannot load osd-default-data.json");
                return;
            }
            for (final String tableName : defaultDataJson.keySet()) {
                // Every table named in the file needs a CUSTOMER_ID column, since both the
                // existence check and each inserted row use it.
                final Criteria customerCriteria = new Criteria(Column.getColumn(tableName, "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
                // Skip tables that already hold rows for this customer
                if (!DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get(tableName, customerCriteria).getRows(tableName), "CUSTOMER_ID").isEmpty()) {
                    continue;
                }
                final JSONArray tableRows = defaultDataJson.getJSONArray(tableName);
                final DataObject tableDO = new WritableDataObject();
                for (int i = 0; i < tableRows.length(); ++i) {
                    final JSONObject rowObj = (JSONObject)tableRows.get(i);
                    final Row tableRow = new Row(tableName);
                    final Iterator it = rowObj.keySet().iterator();
                    while (it.hasNext()) {
                        final String columnName = (String)it.next();
                        final Object columnVal = rowObj.get(columnName);
                        // CUSTOMER_ID is set after every column, so a CUSTOMER_ID value in the
                        // JSON is replaced by the given customer; a row object with no keys gets
                        // no CUSTOMER_ID at all.
                        tableRow.set(columnName, columnVal);
                        tableRow.set("CUSTOMER_ID", customerID);
                    }
                    tableDO.addRow(tableRow);
                }
                // Each table is added in its own call, so an exception on a later table leaves
                // earlier tables inserted and skips the rest.
                SyMUtil.getPersistence().add(tableDO);
            }
        }
        catch (Exception e) {
            OSDCustomerUtil.logger.log(Level.WARNING, "Exception in populateDefaultCustomerSpecificData", e);
        }
    }
}
