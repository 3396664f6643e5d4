// Stand-in for the host server's persistence layer: names a column (or a count / max / sum / distinct / function over one) that the in-memory store evaluates.
package com.adventnet.ds.query;

/** A table column, or an aggregate / function over columns, with an optional alias. */
public class Column {

    static final int PLAIN = 0;
    static final int COUNT = 1;
    static final int MAX = 2;
    static final int SUM = 3;
    static final int DISTINCT = 4;
    static final int FUNCTION = 5;

    final String tableName;
    final String columnName;
    String columnAlias;
    String dataType;
    int kind = PLAIN;
    Column inner;
    String functionName;
    Object[] functionArgs;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public Column(String tableName, String columnName, String columnAlias) {
        this(tableName, columnName);
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public static Column getColumn(String tableName, String columnName, String columnAlias) {
        return new Column(tableName, columnName, columnAlias);
    }

    /** A column computed by the named function over the given arguments. */
    public static Column createFunction(String functionName, Object[] args) {
        Column c = new Column(null, functionName);
        c.kind = FUNCTION;
        c.functionName = functionName;
        c.functionArgs = args == null ? new Object[0] : args.clone();
        return c;
    }

    private Column wrap(int kind) {
        Column c = new Column(tableName, columnName);
        c.kind = kind;
        c.inner = this;
        return c;
    }

    public Column count() {
        return wrap(COUNT);
    }

    /** The distinct values of this column, under this column's alias. */
    public Column distinct() {
        Column c = wrap(DISTINCT);
        c.columnAlias = columnAlias;
        return c;
    }

    public Column maximum() {
        return wrap(MAX);
    }

    public Column summation() {
        return wrap(SUM);
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    /** Type the computed value is converted to (CHAR, BIGINT, INTEGER, ...). */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    boolean isStar() {
        return kind == PLAIN && "*".equals(columnName);
    }

    /** Label of the column in a result: the alias, else the column name. */
    String label() {
        if (columnAlias != null) {
            return columnAlias;
        }
        return columnName;
    }

    @Override
    public String toString() {
        String body;
        switch (kind) {
            case COUNT:
                body = "COUNT(" + inner + ")";
                break;
            case MAX:
                body = "MAX(" + inner + ")";
                break;
            case SUM:
                body = "SUM(" + inner + ")";
                break;
            case DISTINCT:
                body = "DISTINCT " + inner;
                break;
            case FUNCTION:
                StringBuilder sb = new StringBuilder(functionName).append('(');
                for (int i = 0; i < functionArgs.length; i++) {
                    sb.append(i > 0 ? ", " : "").append(functionArgs[i]);
                }
                body = sb.append(')').toString();
                break;
            default:
                body = (tableName == null ? "" : tableName + ".") + columnName;
        }
        return body;
    }
}
