// Stand-in for the host server's persistence layer: a sub-query whose first column the in-memory store uses as a criteria value list.
package com.adventnet.ds.query;

/** The values of the first select column of a sub-query, used as the value of an IN / NOT_IN criteria. */
public class DerivedColumn extends Column {

    final SelectQuery subQuery;

    public DerivedColumn(String columnName, SelectQuery subQuery) {
        super(null, columnName);
        this.subQuery = subQuery;
    }

    @Override
    public String toString() {
        return "(" + QueryEngine.describe(subQuery) + ")";
    }
}
