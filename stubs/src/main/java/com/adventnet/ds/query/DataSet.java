// Stand-in for the host server's persistence layer: the result rows of a select on the in-memory store, read like a JDBC result set.
package com.adventnet.ds.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Rows of the selected columns; next() moves to the next row, columns are read by label or by 1-based index. */
public class DataSet {

    private final List<String> labels;
    private final List<Object[]> rows;
    private int position = -1;
    private boolean closed;

    DataSet(List<String> labels, List<Object[]> rows) {
        this.labels = new ArrayList<>(labels);
        this.rows = rows;
    }

    public boolean next() throws SQLException {
        check();
        if (position < rows.size()) {
            position++;
        }
        return position < rows.size();
    }

    private void check() throws SQLException {
        if (closed) {
            throw new SQLException("DataSet is closed");
        }
    }

    private Object[] current() throws SQLException {
        check();
        if (position < 0 || position >= rows.size()) {
            throw new SQLException("No current row");
        }
        return rows.get(position);
    }

    private int indexOf(String name) throws SQLException {
        int i = labels.indexOf(name);
        if (i < 0) {
            for (int k = 0; k < labels.size(); k++) {
                String l = labels.get(k);
                if (l != null && (l.equalsIgnoreCase(name) || l.toUpperCase().endsWith("." + name.toUpperCase()))) {
                    return k;
                }
            }
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                return indexOf(name.substring(dot + 1));
            }
            throw new SQLException("No column " + name + " in " + labels);
        }
        return i;
    }

    public Object getValue(String columnName) throws SQLException {
        return current()[indexOf(columnName)];
    }

    public Object getValue(int index) throws SQLException {
        Object[] row = current();
        if (index < 1 || index > row.length) {
            throw new SQLException("No column " + index);
        }
        return row[index - 1];
    }

    public long getLong(int index) throws SQLException {
        Object v = getValue(index);
        if (v == null) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public void close() throws SQLException {
        closed = true;
    }
}
