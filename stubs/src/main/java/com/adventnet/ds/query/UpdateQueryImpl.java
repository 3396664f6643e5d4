// Stand-in for the host server's persistence layer: holds the table, new values and criteria of a bulk update on the in-memory store.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The update query of one table. */
public class UpdateQueryImpl implements UpdateQuery {

    final String tableName;
    final Map<String, Object> updateColumns = new LinkedHashMap<>();
    final List<Join> joins = new ArrayList<>();
    Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public String toString() {
        return "UPDATE " + tableName + " SET " + updateColumns + (criteria == null ? "" : " WHERE " + criteria);
    }
}
