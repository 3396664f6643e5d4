// Stand-in for the host server's persistence layer: a sort order the in-memory store applies to query results and DataObject rows.
package com.adventnet.ds.query;

/** Sort by a column, ascending or descending. */
public class SortColumn {

    final Column column;
    final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(String tableName, String columnName, boolean ascending) {
        this(new Column(tableName, columnName), ascending);
    }

    @Override
    public String toString() {
        return column + (ascending ? " ASC" : " DESC");
    }
}
