// Stand-in for the host server's persistence layer: a select over the in-memory store (tables, joins, criteria, columns, sort, group-by).
package com.adventnet.ds.query;

import java.util.List;

/** A query the in-memory store runs through Persistence.get or RelationalAPI.executeQuery. */
public interface SelectQuery {

    void addJoin(Join join);

    void addSelectColumn(Column column);

    void addSelectColumn(Column column, int index);

    void addSelectColumns(List columns);

    void removeSelectColumn(Column column);

    void removeSelectColumn(int index);

    List getSelectColumns();

    void addSortColumn(SortColumn sortColumn);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void setGroupByClause(GroupByClause groupByClause);

    void setDistinct(boolean distinct);
}
