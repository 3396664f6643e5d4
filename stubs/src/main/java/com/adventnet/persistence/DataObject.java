// Stand-in for the host server's persistence layer: a set of rows of several tables from the in-memory store, with the adds / updates / deletes made to it until it is written back.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

import java.util.Iterator;

/** Rows grouped by table, and the changes made to them; Persistence.add / update writes the changes. */
public interface DataObject {

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    /** Sets the column on every row of the table (and marks them updated). */
    void set(String tableName, String columnName, Object value) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    /** The row of the table related to the given row (by the schema's foreign keys). */
    Row getRow(String tableName, Row relatedRow) throws DataAccessException;

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    /** The values of a column over the rows of the table. */
    Iterator get(String tableName, String columnName) throws DataAccessException;

    /** Number of rows of the table; -1 when the DataObject holds no row of it. */
    int size(String tableName);

    boolean isEmpty();

    boolean containsTable(String tableName) throws DataAccessException;

    Object clone();

    /** The changes that turn this DataObject into the other one (rows matched by primary key). */
    DataObject diff(DataObject other) throws DataAccessException;

    Iterator<Row> getAddedRows(String tableName) throws DataAccessException;

    Iterator<Row> getUpdatedRows(String tableName) throws DataAccessException;

    Iterator<Row> getDeletedRows(String tableName) throws DataAccessException;

    /** A DataObject of the rows of the table that match the criteria. */
    DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

    void merge(DataObject other) throws DataAccessException;

    /** Brings in from the store the rows of the join's table that join this DataObject's rows of its base table. */
    void addJoin(Join join) throws DataAccessException;

    void sortRows(String tableName, SortColumn[] sortColumns) throws DataAccessException;
}
