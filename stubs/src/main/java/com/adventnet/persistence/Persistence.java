// Stand-in for the host server's persistence layer: the read / write API of the in-memory store.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

/** Reads rows into DataObjects and writes DataObjects, update queries and deletes to the store. */
public interface Persistence {

    /** The rows of every selected table of the query (joined rows too), each row once. */
    DataObject get(SelectQuery query) throws DataAccessException;

    /** The rows of the table matching the criteria (null: every row). */
    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    /** The rows of the table equal to the given row on every column set in it (null: every row). */
    DataObject get(String tableName, Row row) throws DataAccessException;

    /** Writes the DataObject's added rows (with generated ids) and its other changes. */
    DataObject add(DataObject dataObject) throws DataAccessException;

    /** Writes the DataObject's added, updated and deleted rows. */
    DataObject update(DataObject dataObject) throws DataAccessException;

    /** Sets the update query's columns on the rows it selects; returns how many. */
    int update(UpdateQuery updateQuery) throws DataAccessException;

    /** Deletes the rows of the criteria's table that match it (and, by CASCADE, rows referring to them). */
    int delete(Criteria criteria) throws DataAccessException;

    /** Deletes the stored row (and, by CASCADE, rows referring to it). */
    int delete(Row row) throws DataAccessException;

    int delete(DeleteQuery deleteQuery) throws DataAccessException;

    DataObject constructDataObject() throws DataAccessException;
}
