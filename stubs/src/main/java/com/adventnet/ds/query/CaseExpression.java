// Stand-in for the host server's persistence layer: a CASE column the in-memory store evaluates per row.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** CASE column WHEN value THEN result ... ELSE result END, named by its alias. */
public class CaseExpression extends Column {

    final List<Object[]> whens = new ArrayList<>();
    Object elseValue;

    public CaseExpression(String tableName, String columnName, String alias) {
        super(tableName, columnName, alias);
    }

    public void addWhen(Object value, Object result) {
        whens.add(new Object[]{value, result});
    }

    public void elseVal(Object value) {
        this.elseValue = value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CASE ").append(tableName == null ? "" : tableName + ".").append(columnName);
        for (Object[] w : whens) {
            sb.append(" WHEN ").append(w[0]).append(" THEN ").append(w[1]);
        }
        return sb.append(" ELSE ").append(elseValue).append(" END").toString();
    }
}
