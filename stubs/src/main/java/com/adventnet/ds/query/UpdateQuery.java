// Stand-in for the host server's persistence layer: a bulk update the in-memory store applies.
package com.adventnet.ds.query;

/** UPDATE table SET column = value ... WHERE criteria, applied through Persistence.update. */
public interface UpdateQuery {

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    /** Joins a table whose columns the criteria may name. */
    void addJoin(Join join);
}
