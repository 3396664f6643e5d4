// Stand-in for the host server: database helpers over the in-memory store.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBUtil {

    /** The values of one column of the rows, in row order. */
    public static List getColumnValuesAsList(Iterator rows, String columnName) {
        List values = new ArrayList();
        if (rows == null) {
            return values;
        }
        while (rows.hasNext()) {
            values.add(((Row) rows.next()).get(columnName));
        }
        return values;
    }

    public static Object[] getColumnValues(Iterator rows, String columnName) {
        return getColumnValuesAsList(rows, columnName).toArray();
    }

    /** The number of rows of the table in the data object. */
    public static int getDOSize(DataObject dataObject, String tableName) throws DataAccessException {
        if (dataObject == null) {
            return 0;
        }
        int size = 0;
        Iterator rows = dataObject.getRows(tableName);
        while (rows.hasNext()) {
            rows.next();
            size++;
        }
        return size;
    }

    /** Sets the column on every row of the table in the data object and hands the data object back. */
    public static DataObject setColumnValue(DataObject dataObject, String tableName, String columnName, Object value) throws DataAccessException {
        Iterator rows = dataObject.getRows(tableName);
        List<Row> changed = new ArrayList<>();
        while (rows.hasNext()) {
            changed.add((Row) rows.next());
        }
        for (Row row : changed) {
            row.set(columnName, value);
            dataObject.updateRow(row);
        }
        return dataObject;
    }

    /**
     * A unique-value-holder reference "Table:column_name:N" names the id the store gave to the N-th
     * seeded row of the table: the N-th smallest value of that column.
     */
    public static Long getUVHValue(String uvhReference) throws Exception {
        String[] parts = uvhReference.split(":");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a table:column:index reference: " + uvhReference);
        }
        String tableName = parts[0];
        String columnName = parts[1].toUpperCase();
        int index = Integer.parseInt(parts[2]);
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.addSortColumn(new SortColumn(Column.getColumn(tableName, columnName), true));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        Iterator rows = dataObject.getRows(tableName);
        int position = 0;
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (++position == index) {
                Object value = row.get(columnName);
                if (value == null) {
                    throw new IllegalStateException("No value in " + tableName + "." + columnName + " of row " + index);
                }
                return Long.valueOf(value.toString());
            }
        }
        throw new IllegalStateException("Table " + tableName + " has no row " + index);
    }

    /** The store stands for a PostgreSQL database. */
    public static String getActiveDBName() {
        return "postgres";
    }
}
