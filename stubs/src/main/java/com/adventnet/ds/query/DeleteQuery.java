// Stand-in for the host server's persistence layer: a bulk delete the in-memory store applies.
package com.adventnet.ds.query;

/** DELETE FROM table WHERE criteria, applied through Persistence.delete. */
public interface DeleteQuery {

    void setCriteria(Criteria criteria);
}
