// Stand-in for the host server's persistence layer: an inner or left join the in-memory store performs.
package com.adventnet.ds.query;

/**
 * Joins a referenced table to a base table already in the query, on pairs of columns or on a
 * Criteria. Join types: 2 inner, 1 left (keeps base rows without a match).
 */
public class Join {

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    final Table baseTable;
    final Table referencedTable;
    final String[] baseColumns;
    final String[] referencedColumns;
    final Criteria criteria;
    final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), baseColumns, referencedColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns == null ? new String[0] : baseColumns.clone();
        this.referencedColumns = referencedColumns == null ? new String[0] : referencedColumns.clone();
        this.criteria = null;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), criteria, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = new String[0];
        this.referencedColumns = new String[0];
        this.criteria = criteria;
        this.joinType = joinType;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(joinType == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ");
        sb.append(referencedTable).append(" ON ");
        if (criteria != null) {
            return sb.append(criteria).toString();
        }
        for (int i = 0; i < baseColumns.length; i++) {
            sb.append(i > 0 ? " AND " : "").append(baseTable.tableName).append('.').append(baseColumns[i])
                    .append(" = ").append(referencedTable.tableName).append('.').append(referencedColumns[i]);
        }
        return sb.toString();
    }
}
