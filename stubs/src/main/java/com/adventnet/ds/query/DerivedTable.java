// Stand-in for the host server's persistence layer: a sub-query whose result rows the in-memory store joins as a table.
package com.adventnet.ds.query;

/** A table made of the rows of a sub-query, under the given name. */
public class DerivedTable extends Table {

    final SelectQuery subQuery;

    public DerivedTable(String tableName, SelectQuery subQuery) {
        super(tableName);
        this.subQuery = subQuery;
    }

    @Override
    public String toString() {
        return "(" + QueryEngine.describe(subQuery) + ") " + tableName;
    }
}
