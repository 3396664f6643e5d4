// Stand-in for the host server's persistence layer: a condition tree the in-memory store evaluates on rows.
package com.adventnet.ds.query;

import java.util.Collection;

/**
 * column (comparator) value, or two criteria joined by AND / OR. Immutable: and / or return a new
 * Criteria. Comparators (QueryConstants, also passed as literals): 0 equal, 1 not equal, 2 like,
 * 3 not like, 4 greater or equal, 5 greater, 6 less or equal, 7 less, 8 in, 9 not in,
 * 10 contains, 11 not contains, 12 starts with, 13 ends with. A null value with 0 / 2 means IS NULL,
 * with 1 / 3 IS NOT NULL. The value may be a Column (compared column to column), a DerivedColumn
 * (sub-query values) or an array / Collection for 8 and 9. caseSensitive false compares text
 * regardless of case.
 */
public class Criteria {

    static final int LIKE = 2;
    static final int NOT_LIKE = 3;
    static final int CONTAINS = 10;
    static final int NOT_CONTAINS = 11;
    static final int STARTS_WITH = 12;
    static final int ENDS_WITH = 13;

    final Column column;
    final Object value;
    final int comparator;
    final boolean caseSensitive;

    final Criteria left;
    final Criteria right;
    final boolean or;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = null;
        this.right = null;
        this.or = false;
    }

    private Criteria(Criteria left, Criteria right, boolean or) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.right = right;
        this.or = or;
    }

    boolean isLeaf() {
        return left == null;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, other, false);
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, other, true);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
        return and(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    @Override
    public String toString() {
        if (!isLeaf()) {
            return "(" + left + (or ? " OR " : " AND ") + right + ")";
        }
        String op;
        switch (comparator) {
            case QueryConstants.EQUAL: op = value == null ? "IS NULL" : "="; break;
            case QueryConstants.NOT_EQUAL: op = value == null ? "IS NOT NULL" : "!="; break;
            case LIKE: op = value == null ? "IS NULL" : "LIKE"; break;
            case NOT_LIKE: op = value == null ? "IS NOT NULL" : "NOT LIKE"; break;
            case QueryConstants.GREATER_EQUAL: op = ">="; break;
            case QueryConstants.GREATER_THAN: op = ">"; break;
            case QueryConstants.LESS_EQUAL: op = "<="; break;
            case QueryConstants.LESS_THAN: op = "<"; break;
            case QueryConstants.IN: op = "IN"; break;
            case QueryConstants.NOT_IN: op = "NOT IN"; break;
            case CONTAINS: op = "CONTAINS"; break;
            case NOT_CONTAINS: op = "NOT CONTAINS"; break;
            case STARTS_WITH: op = "STARTS WITH"; break;
            case ENDS_WITH: op = "ENDS WITH"; break;
            default: op = "?" + comparator + "?";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(caseSensitive ? String.valueOf(column) : "LOWER(" + column + ")").append(' ').append(op);
        if (value == null && (comparator <= NOT_LIKE)) {
            return sb.toString();
        }
        sb.append(' ');
        if (value instanceof Collection || (value != null && value.getClass().isArray())) {
            sb.append('(');
            int i = 0;
            for (Object o : QueryEngine.listOf(value)) {
                sb.append(i++ > 0 ? ", " : "").append(quote(o));
            }
            sb.append(')');
        } else {
            sb.append(quote(value));
        }
        return sb.toString();
    }

    private static String quote(Object o) {
        if (o instanceof String) {
            return "'" + ((String) o).replace("'", "''") + "'";
        }
        return String.valueOf(o);
    }
}
