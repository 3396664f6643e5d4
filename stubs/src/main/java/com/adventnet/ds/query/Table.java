// Stand-in for the host server's persistence layer: names a table of the in-memory store in a query.
package com.adventnet.ds.query;

/** A table of a query, named as in the schema. */
public class Table {

    final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    @Override
    public String toString() {
        return tableName;
    }
}
