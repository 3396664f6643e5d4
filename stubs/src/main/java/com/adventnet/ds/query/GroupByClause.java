// Stand-in for the host server's persistence layer: group-by columns and a HAVING criteria that the in-memory store applies.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** GROUP BY the listed columns (Column or GroupByColumn), optionally HAVING a criteria. */
public class GroupByClause {

    final List<Object> columns;
    final Criteria having;

    public GroupByClause(List columns) {
        this(columns, null);
    }

    public GroupByClause(List columns, Criteria having) {
        this.columns = columns == null ? new ArrayList<>() : new ArrayList<Object>(columns);
        this.having = having;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("GROUP BY ");
        for (int i = 0; i < columns.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(columns.get(i));
        }
        if (having != null) {
            sb.append(" HAVING ").append(having);
        }
        return sb.toString();
    }
}
