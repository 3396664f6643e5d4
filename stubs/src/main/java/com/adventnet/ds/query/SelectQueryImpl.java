// Stand-in for the host server's persistence layer: holds the parts of a select that the in-memory store evaluates.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** The select query: base table, joins, select columns, criteria, sort columns, group-by, distinct. */
public class SelectQueryImpl implements SelectQuery {

    final Table baseTable;
    final List<Join> joins = new ArrayList<>();
    final List<Column> selectColumns = new ArrayList<>();
    final List<SortColumn> sortColumns = new ArrayList<>();
    Criteria criteria;
    GroupByClause groupBy;
    boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumn(Column column, int index) {
        selectColumns.add(Math.max(0, Math.min(index, selectColumns.size())), column);
    }

    @Override
    public void addSelectColumns(List columns) {
        for (Object c : columns) {
            selectColumns.add((Column) c);
        }
    }

    @Override
    public void removeSelectColumn(Column column) {
        if (!selectColumns.remove(column)) {
            for (int i = 0; i < selectColumns.size(); i++) {
                Column c = selectColumns.get(i);
                if (c.kind == column.kind && java.util.Objects.equals(c.tableName, column.tableName)
                        && java.util.Objects.equals(c.columnName, column.columnName)) {
                    selectColumns.remove(i);
                    return;
                }
            }
        }
    }

    @Override
    public void removeSelectColumn(int index) {
        selectColumns.remove(index);
    }

    @Override
    public List getSelectColumns() {
        return new ArrayList<>(selectColumns);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupBy = groupByClause;
    }

    @Override
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public String toString() {
        return QueryEngine.describe(this);
    }
}
