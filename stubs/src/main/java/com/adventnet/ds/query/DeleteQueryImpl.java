// Stand-in for the host server's persistence layer: holds the table and criteria of a bulk delete on the in-memory store.
package com.adventnet.ds.query;

/** The delete query of one table (no criteria: every row). */
public class DeleteQueryImpl implements DeleteQuery {

    final String tableName;
    Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String toString() {
        return "DELETE FROM " + tableName + (criteria == null ? "" : " WHERE " + criteria);
    }
}
