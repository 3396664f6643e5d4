// Stand-in for the host server's persistence layer: a group-by column of an in-memory store query.
package com.adventnet.ds.query;

/** A column to group by; caseSensitive false groups text values regardless of case. */
public class GroupByColumn {

    final Column column;
    final boolean caseSensitive;

    public GroupByColumn(Column column, boolean caseSensitive) {
        this.column = column;
        this.caseSensitive = caseSensitive;
    }

    @Override
    public String toString() {
        return column.toString();
    }
}
