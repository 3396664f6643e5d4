// Stand-in for the host server's persistence layer: builds select queries for the in-memory store.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/** Builds common queries. */
public final class QueryConstructor {

    private QueryConstructor() {
    }

    /** Every column of the table's rows that match the criteria. */
    public static SelectQuery get(String tableName, Criteria criteria) {
        SelectQuery q = new SelectQueryImpl(new Table(tableName));
        q.addSelectColumn(new Column(tableName, "*"));
        q.setCriteria(criteria);
        return q;
    }
}
