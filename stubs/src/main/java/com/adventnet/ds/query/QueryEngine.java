// Stand-in for the host server's persistence layer: evaluates queries (joins, criteria, group-by, functions, sort) over the in-memory store's rows instead of a database.
package com.adventnet.ds.query;

import com.adventnet.persistence.Schema;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The evaluator behind the in-memory store. Internal to the stand-in: the store hands it the rows
 * of each table (maps of column name to value); a joined row ("tuple") maps each table name of the
 * query to one row of that table, or to null where a left join found nothing.
 */
public final class QueryEngine {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.persistence");
    private static final Set<String> WARNED = Collections.synchronizedSet(new HashSet<>());
    private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<>();

    /** Where the rows of a table come from. */
    public interface Source {
        List<? extends Map<String, Object>> rows(String table);
    }

    /** The outcome of a select: one tuple per result row, and the values of the select columns. */
    public static final class Result {
        public final List<String> tables;
        /** Tables whose columns the query selects (all of them for an unqualified "*"). */
        public final List<String> selectedTables;
        public final List<Map<String, Map<String, Object>>> tuples;
        final List<String> labels;
        final List<Object[]> values;

        Result(List<String> tables, List<String> selectedTables, List<Map<String, Map<String, Object>>> tuples,
               List<String> labels, List<Object[]> values) {
            this.tables = tables;
            this.selectedTables = selectedTables;
            this.tuples = tuples;
            this.labels = labels;
            this.values = values;
        }
    }

    private static final class Ctx {
        final Source source;
        final Map<DerivedColumn, List<Object>> subValues = new IdentityHashMap<>();

        Ctx(Source source) {
            this.source = source;
        }
    }

    private QueryEngine() {
    }

    // ------------------------------------------------------------------ public entry points

    public static Result select(SelectQuery query, Source source) {
        return select((SelectQueryImpl) query, new Ctx(source));
    }

    public static DataSet execute(SelectQuery query, Source source) {
        Result r = select(query, source);
        return new DataSet(r.labels, r.values);
    }

    /** Does the criteria hold for the tuple (table name to row)? A null criteria always holds. */
    public static boolean matches(Criteria criteria, Map<String, Map<String, Object>> tuple, Source source) {
        return criteria == null || test(criteria, tuple, null, new Ctx(source));
    }

    /** Equal by value (numbers as numbers); false when either is null. */
    public static boolean sameValue(Object a, Object b) {
        return a != null && b != null && compare(a, b, true) == 0;
    }

    /** Table names the criteria's columns name, in order of first appearance. */
    public static List<String> tablesOf(Criteria criteria) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        collectTables(criteria, out);
        return new ArrayList<>(out);
    }

    /** Orders tuples (table name to row) by the sort columns. */
    public static Comparator<Map<String, Map<String, Object>>> comparator(SortColumn[] sortColumns) {
        Ctx ctx = new Ctx(null);
        return (a, b) -> {
            for (SortColumn sc : sortColumns) {
                int r = sortCompare(eval(sc.column, a, null, ctx), eval(sc.column, b, null, ctx), sc.ascending);
                if (r != 0) {
                    return r;
                }
            }
            return 0;
        };
    }

    /** {base table, joined table} of a join. */
    public static String[] tablesOf(Join join) {
        return new String[]{join.baseTable.tableName, join.referencedTable.tableName};
    }

    public static String tableOf(UpdateQuery query) {
        return ((UpdateQueryImpl) query).tableName;
    }

    public static Map<String, Object> updateValues(UpdateQuery query) {
        return new LinkedHashMap<>(((UpdateQueryImpl) query).updateColumns);
    }

    /** The rows of the update query's table that its joins and criteria select. */
    public static List<Map<String, Object>> targets(UpdateQuery query, Source source) {
        UpdateQueryImpl uq = (UpdateQueryImpl) query;
        return targets(uq.tableName, uq.joins, uq.criteria, source);
    }

    public static String tableOf(DeleteQuery query) {
        return ((DeleteQueryImpl) query).tableName;
    }

    /** The rows of the delete query's table that its joins and criteria select. */
    public static List<Map<String, Object>> targets(DeleteQuery query, Source source) {
        DeleteQueryImpl dq = (DeleteQueryImpl) query;
        return targets(dq.tableName, Collections.<Join>emptyList(), dq.criteria, source);
    }

    /** Readable SQL-like text of a query. */
    public static String describe(SelectQuery query) {
        SelectQueryImpl q = (SelectQueryImpl) query;
        StringBuilder sb = new StringBuilder("SELECT ");
        if (q.distinct) {
            sb.append("DISTINCT ");
        }
        for (int i = 0; i < q.selectColumns.size(); i++) {
            Column c = q.selectColumns.get(i);
            sb.append(i > 0 ? ", " : "").append(c);
            if (c.columnAlias != null) {
                sb.append(" AS \"").append(c.columnAlias).append('"');
            }
        }
        sb.append(" FROM ").append(q.baseTable);
        for (Join j : q.joins) {
            sb.append(' ').append(j);
        }
        if (q.criteria != null) {
            sb.append(" WHERE ").append(q.criteria);
        }
        if (q.groupBy != null) {
            sb.append(' ').append(q.groupBy);
        }
        if (!q.sortColumns.isEmpty()) {
            sb.append(" ORDER BY ");
            for (int i = 0; i < q.sortColumns.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(q.sortColumns.get(i));
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ select

    private static List<Map<String, Object>> targets(String table, List<Join> joins, Criteria criteria, Source source) {
        SelectQueryImpl q = new SelectQueryImpl(new Table(table));
        for (Join j : joins) {
            q.addJoin(j);
        }
        q.setCriteria(criteria);
        Result r = select(q, new Ctx(source));
        List<Map<String, Object>> out = new ArrayList<>();
        Set<Map<String, Object>> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map<String, Map<String, Object>> t : r.tuples) {
            Map<String, Object> rec = t.get(table);
            if (rec != null && seen.add(rec)) {
                out.add(rec);
            }
        }
        return out;
    }

    private static Result select(SelectQueryImpl q, Ctx ctx) {
        List<String> tables = new ArrayList<>();
        Map<String, List<String>> derivedColumns = new LinkedHashMap<>();
        List<Map<String, Map<String, Object>>> tuples = new ArrayList<>();

        String baseName = q.baseTable.tableName;
        tables.add(baseName);
        for (Map<String, Object> rec : tableRows(q.baseTable, ctx, derivedColumns)) {
            Map<String, Map<String, Object>> t = new LinkedHashMap<>();
            t.put(baseName, rec);
            tuples.add(t);
        }

        for (Join j : q.joins) {
            tuples = join(j, tables, tuples, ctx, derivedColumns);
        }

        if (q.criteria != null) {
            List<Map<String, Map<String, Object>>> kept = new ArrayList<>();
            for (Map<String, Map<String, Object>> t : tuples) {
                if (test(q.criteria, t, null, ctx)) {
                    kept.add(t);
                }
            }
            tuples = kept;
        }

        // select columns, "*" expanded
        List<Column> columns = new ArrayList<>();
        boolean distinct = q.distinct;
        boolean aggregate = q.groupBy != null;
        for (Column c : q.selectColumns) {
            if (c.isStar()) {
                for (String table : tables) {
                    if (c.tableName == null || c.tableName.equalsIgnoreCase(table)) {
                        for (String name : columnsOf(table, tuples, derivedColumns)) {
                            columns.add(new Column(table, name));
                        }
                    }
                }
            } else {
                columns.add(c);
                if (c.kind == Column.DISTINCT) {
                    distinct = true;
                }
                if (isAggregate(c)) {
                    aggregate = true;
                }
            }
        }

        // one output row per tuple, or per group
        List<Map<String, Map<String, Object>>> reps = new ArrayList<>();
        List<List<Map<String, Map<String, Object>>>> groups = new ArrayList<>();
        if (aggregate) {
            Map<List<Object>, List<Map<String, Map<String, Object>>>> byKey = new LinkedHashMap<>();
            List<Object> groupColumns = q.groupBy == null ? Collections.emptyList() : q.groupBy.columns;
            for (Map<String, Map<String, Object>> t : tuples) {
                List<Object> key = new ArrayList<>();
                for (Object g : groupColumns) {
                    Column gc = g instanceof GroupByColumn ? ((GroupByColumn) g).column : (Column) g;
                    Object v = normalize(eval(gc, t, null, ctx));
                    if (g instanceof GroupByColumn && !((GroupByColumn) g).caseSensitive && v instanceof String) {
                        v = ((String) v).toLowerCase(Locale.ROOT);
                    }
                    key.add(v);
                }
                byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(t);
            }
            if (byKey.isEmpty() && groupColumns.isEmpty()) {
                byKey.put(Collections.emptyList(), new ArrayList<>());
            }
            Criteria having = q.groupBy == null ? null : q.groupBy.having;
            for (List<Map<String, Map<String, Object>>> group : byKey.values()) {
                // Columns that are neither grouped nor aggregated, and HAVING conditions on them,
                // read the group's first tuple. Such a column therefore gives one row's value,
                // where standard SQL rejects the query. The lone empty group made when there are
                // no rows and no group columns has an empty tuple, so those columns read as null
                // there.
                Map<String, Map<String, Object>> rep = group.isEmpty() ? new LinkedHashMap<>() : group.get(0);
                if (having == null || test(having, rep, group, ctx)) {
                    reps.add(rep);
                    groups.add(group);
                }
            }
        } else {
            for (Map<String, Map<String, Object>> t : tuples) {
                reps.add(t);
                groups.add(null);
            }
        }

        // sort
        if (!q.sortColumns.isEmpty()) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < reps.size(); i++) {
                order.add(i);
            }
            List<Column> sortCols = new ArrayList<>();
            for (SortColumn sc : q.sortColumns) {
                sortCols.add(resolveAlias(sc.column, q.selectColumns));
            }
            final List<Map<String, Map<String, Object>>> fReps = reps;
            final List<List<Map<String, Map<String, Object>>>> fGroups = groups;
            order.sort((x, y) -> {
                for (int i = 0; i < sortCols.size(); i++) {
                    Column sc = sortCols.get(i);
                    int r = sortCompare(eval(sc, fReps.get(x), fGroups.get(x), ctx), eval(sc, fReps.get(y), fGroups.get(y), ctx),
                            q.sortColumns.get(i).ascending);
                    if (r != 0) {
                        return r;
                    }
                }
                return 0;
            });
            List<Map<String, Map<String, Object>>> sortedReps = new ArrayList<>();
            List<List<Map<String, Map<String, Object>>>> sortedGroups = new ArrayList<>();
            for (int i : order) {
                sortedReps.add(reps.get(i));
                sortedGroups.add(groups.get(i));
            }
            reps = sortedReps;
            groups = sortedGroups;
        }

        // values
        List<String> labels = new ArrayList<>();
        for (Column c : columns) {
            labels.add(c.label());
        }
        List<Object[]> values = new ArrayList<>();
        List<Map<String, Map<String, Object>>> outTuples = new ArrayList<>();
        Set<List<Object>> seen = new HashSet<>();
        for (int i = 0; i < reps.size(); i++) {
            Object[] row = new Object[columns.size()];
            for (int k = 0; k < columns.size(); k++) {
                row[k] = eval(columns.get(k), reps.get(i), groups.get(i), ctx);
            }
            if (distinct) {
                List<Object> key = new ArrayList<>();
                for (Object v : row) {
                    key.add(normalize(v));
                }
                if (!seen.add(key)) {
                    continue;
                }
            }
            values.add(row);
            outTuples.add(reps.get(i));
        }
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        for (Column c : q.selectColumns) {
            if (c.isStar() && c.tableName == null) {
                selected.addAll(tables);
            } else if (c.kind == Column.PLAIN && c.tableName != null) {
                String t = findTable(tables, c.tableName);
                selected.add(t != null ? t : c.tableName);
            }
        }
        if (q.selectColumns.isEmpty()) {
            selected.addAll(tables);
        }
        return new Result(tables, new ArrayList<>(selected), outTuples, labels, values);
    }

    private static Column resolveAlias(Column c, List<Column> selectColumns) {
        if (c.tableName == null && c.kind == Column.PLAIN && !(c instanceof CaseExpression)) {
            for (Column s : selectColumns) {
                if (c.columnName != null && c.columnName.equals(s.columnAlias)) {
                    return s;
                }
            }
        }
        return c;
    }

    private static List<Map<String, Map<String, Object>>> join(Join j, List<String> tables, List<Map<String, Map<String, Object>>> tuples,
                                                             Ctx ctx, Map<String, List<String>> derivedColumns) {
        Table base = j.baseTable;
        Table ref = j.referencedTable;
        String[] baseCols = j.baseColumns;
        String[] refCols = j.referencedColumns;
        if (findTable(tables, base.tableName) == null && findTable(tables, ref.tableName) != null && !(ref instanceof DerivedTable)) {
            Table t = base;
            base = ref;
            ref = t;
            String[] c = baseCols;
            baseCols = refCols;
            refCols = c;
        }
        String refName = ref.tableName;
        String baseName = findTable(tables, base.tableName);
        if (baseName == null) {
            baseName = base.tableName;
        }
        tables.add(refName);
        List<? extends Map<String, Object>> refRows = tableRows(ref, ctx, derivedColumns);
        List<Map<String, Map<String, Object>>> out = new ArrayList<>();
        boolean left = j.joinType == Join.LEFT_JOIN;

        if (j.criteria == null) {
            Map<List<Object>, List<Map<String, Object>>> index = new java.util.HashMap<>();
            for (Map<String, Object> r : refRows) {
                List<Object> key = new ArrayList<>();
                boolean nullKey = false;
                for (String rc : refCols) {
                    Object v = normalize(get(r, rc));
                    nullKey |= v == null;
                    key.add(v);
                }
                if (!nullKey) {
                    index.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
                }
            }
            for (Map<String, Map<String, Object>> t : tuples) {
                Map<String, Object> b = t.get(baseName);
                List<Map<String, Object>> matches = null;
                if (b != null) {
                    List<Object> key = new ArrayList<>();
                    boolean nullKey = false;
                    for (String bc : baseCols) {
                        Object v = normalize(get(b, bc));
                        nullKey |= v == null;
                        key.add(v);
                    }
                    matches = nullKey ? null : index.get(key);
                }
                if (matches != null) {
                    for (Map<String, Object> m : matches) {
                        Map<String, Map<String, Object>> nt = new LinkedHashMap<>(t);
                        nt.put(refName, m);
                        out.add(nt);
                    }
                } else if (left) {
                    Map<String, Map<String, Object>> nt = new LinkedHashMap<>(t);
                    nt.put(refName, null);
                    out.add(nt);
                }
            }
        } else {
            for (Map<String, Map<String, Object>> t : tuples) {
                boolean found = false;
                for (Map<String, Object> r : refRows) {
                    Map<String, Map<String, Object>> nt = new LinkedHashMap<>(t);
                    nt.put(refName, r);
                    if (test(j.criteria, nt, null, ctx)) {
                        out.add(nt);
                        found = true;
                    }
                }
                if (!found && left) {
                    Map<String, Map<String, Object>> nt = new LinkedHashMap<>(t);
                    nt.put(refName, null);
                    out.add(nt);
                }
            }
        }
        return out;
    }

    private static String findTable(List<String> tables, String name) {
        for (String t : tables) {
            if (t.equals(name)) {
                return t;
            }
        }
        for (String t : tables) {
            if (t.equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    private static List<? extends Map<String, Object>> tableRows(Table table, Ctx ctx, Map<String, List<String>> derivedColumns) {
        if (table instanceof DerivedTable) {
            Result r = select((SelectQueryImpl) ((DerivedTable) table).subQuery, ctx);
            derivedColumns.put(table.tableName, r.labels);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object[] v : r.values) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < v.length; i++) {
                    m.put(r.labels.get(i), v[i]);
                }
                rows.add(m);
            }
            return rows;
        }
        if (ctx.source == null) {
            return Collections.emptyList();
        }
        return ctx.source.rows(table.tableName);
    }

    private static List<String> columnsOf(String table, List<Map<String, Map<String, Object>>> tuples, Map<String, List<String>> derivedColumns) {
        if (derivedColumns.containsKey(table)) {
            return derivedColumns.get(table);
        }
        List<String> declared = Schema.columnsOf(table);
        LinkedHashSet<String> names = new LinkedHashSet<>(declared);
        for (Map<String, Map<String, Object>> t : tuples) {
            Map<String, Object> r = t.get(table);
            if (r != null) {
                names.addAll(r.keySet());
            }
        }
        return new ArrayList<>(names);
    }

    // ------------------------------------------------------------------ values

    private static boolean isAggregate(Column c) {
        if (c.kind == Column.COUNT || c.kind == Column.MAX || c.kind == Column.SUM) {
            return true;
        }
        return c.kind == Column.FUNCTION && c.functionName.toUpperCase(Locale.ROOT).startsWith("ARRAY_STRING");
    }

    static Object get(Map<String, Object> row, String column) {
        if (row == null || column == null) {
            return null;
        }
        Object v = row.get(column);
        if (v != null || row.containsKey(column)) {
            return v;
        }
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(column)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static Object valueOf(Map<String, Map<String, Object>> tuple, String table, String column) {
        if (tuple == null) {
            return null;
        }
        if (table != null) {
            Map<String, Object> row = tuple.get(table);
            if (row == null && !tuple.containsKey(table)) {
                for (Map.Entry<String, Map<String, Object>> e : tuple.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(table)) {
                        row = e.getValue();
                        break;
                    }
                }
            }
            return get(row, column);
        }
        // An unqualified column comes from the first table in join order whose row has that exact
        // key, where SQL would reject a name that two joined tables share. Only when no row has it
        // exactly is a case-insensitive match tried, and then the first non-null value wins.
        for (Map<String, Object> row : tuple.values()) {
            if (row != null && row.containsKey(column)) {
                return row.get(column);
            }
        }
        for (Map<String, Object> row : tuple.values()) {
            Object v = get(row, column);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static Object eval(Column c, Map<String, Map<String, Object>> t, List<Map<String, Map<String, Object>>> group, Ctx ctx) {
        Object v;
        List<Map<String, Map<String, Object>>> g = group != null ? group : Collections.singletonList(t);
        switch (c.kind) {
            case Column.COUNT: {
                Column inner = c.inner;
                boolean distinct = inner.kind == Column.DISTINCT;
                if (distinct) {
                    inner = inner.inner;
                }
                if (inner.isStar()) {
                    v = g.size();
                    break;
                }
                Set<Object> seen = new HashSet<>();
                int n = 0;
                for (Map<String, Map<String, Object>> x : g) {
                    Object iv = eval(inner, x, null, ctx);
                    if (iv != null && (!distinct || seen.add(normalize(iv)))) {
                        n++;
                    }
                }
                v = n;
                break;
            }
            case Column.MAX: {
                Object best = null;
                for (Map<String, Map<String, Object>> x : g) {
                    Object iv = eval(c.inner, x, null, ctx);
                    if (iv != null && (best == null || compare(iv, best, true) > 0)) {
                        best = iv;
                    }
                }
                v = best;
                break;
            }
            case Column.SUM: {
                long lsum = 0;
                BigDecimal dsum = null;
                boolean any = false;
                for (Map<String, Map<String, Object>> x : g) {
                    Object iv = eval(c.inner, x, null, ctx);
                    if (iv == null) {
                        continue;
                    }
                    Object n = iv instanceof Number ? iv : toNumber(iv.toString());
                    if (n == null) {
                        continue;
                    }
                    any = true;
                    if (isIntegral(n) && dsum == null) {
                        lsum += ((Number) n).longValue();
                    } else {
                        if (dsum == null) {
                            dsum = BigDecimal.valueOf(lsum);
                        }
                        dsum = dsum.add(new BigDecimal(n.toString()));
                    }
                }
                // Any non-integral value switches the total to BigDecimal, and the result comes
                // back as a double. For example, 1 and 2.5 give the Double 3.5, where SQL keeps an
                // exact decimal. Numeric text counts as a number, and other text is skipped rather
                // than failing as a SQL cast would.
                v = !any ? null : dsum == null ? (Object) lsum : (Object) dsum.doubleValue();
                break;
            }
            case Column.DISTINCT:
                v = eval(c.inner, t, group, ctx);
                break;
            case Column.FUNCTION:
                v = function(c, t, g, ctx);
                break;
            default:
                if (c instanceof CaseExpression) {
                    CaseExpression ce = (CaseExpression) c;
                    Object cv = valueOf(t, ce.tableName, ce.columnName);
                    String type = Schema.typeOf(ce.tableName, ce.columnName);
                    v = ce.elseValue;
                    if (cv != null) {
                        for (Object[] w : ce.whens) {
                            if (compare(cv, conv(type, w[0]), true) == 0) {
                                v = w[1];
                                break;
                            }
                        }
                    }
                } else {
                    v = valueOf(t, c.tableName, c.columnName);
                }
        }
        if (c.dataType != null && v != null) {
            // A value that cannot be converted to the requested type is kept as computed, where a
            // SQL CAST of that value would raise an error.
            try {
                v = Schema.convert(typeName(c.dataType), v);
            } catch (RuntimeException e) {
                // keep the value as computed
            }
        }
        return v;
    }

    private static String typeName(String dataType) {
        String t = dataType.toUpperCase(Locale.ROOT);
        switch (t) {
            case "BIGINT": case "INTEGER": case "BOOLEAN": case "DOUBLE": case "FLOAT": case "TIMESTAMP":
                return t;
            case "INT":
                return "INTEGER";
            case "LONG":
                return "BIGINT";
            default:
                return "CHAR";
        }
    }

    private static Object function(Column c, Map<String, Map<String, Object>> t, List<Map<String, Map<String, Object>>> g, Ctx ctx) {
        String name = c.functionName.toUpperCase(Locale.ROOT);
        Object[] args = c.functionArgs;
        if (name.equals("ARRAY_STRING_ARRAY_ARG") && args.length >= 1 && args[0] instanceof Column) {
            StringBuilder sb = new StringBuilder();
            boolean any = false;
            for (Map<String, Map<String, Object>> x : g) {
                Object iv = eval((Column) args[0], x, null, ctx);
                if (iv != null) {
                    sb.append(any ? "," : "").append(iv);
                    any = true;
                }
            }
            return any ? sb.toString() : null;
        }
        if (name.equals("DBID") && args.length == 1) {
            return args[0] instanceof Column ? eval((Column) args[0], t, null, ctx) : args[0];
        }
        // Any function other than these two gives null for every row instead of being computed as
        // a database would. WARNED never shrinks, so the warning is logged once per function name
        // for the life of the class.
        if (WARNED.add("fn:" + name)) {
            LOGGER.log(Level.WARNING, "Column function {0} is not evaluated by the in-memory store; it reads as null", name);
        }
        return null;
    }

    // ------------------------------------------------------------------ criteria

    private static void collectTables(Criteria c, Set<String> out) {
        if (c == null) {
            return;
        }
        if (!c.isLeaf()) {
            collectTables(c.left, out);
            collectTables(c.right, out);
            return;
        }
        collectTables(c.column, out);
        if (c.value instanceof Column && !(c.value instanceof DerivedColumn)) {
            collectTables((Column) c.value, out);
        }
    }

    private static void collectTables(Column c, Set<String> out) {
        if (c == null) {
            return;
        }
        if (c.inner != null) {
            collectTables(c.inner, out);
        } else if (c.kind == Column.FUNCTION) {
            for (Object a : c.functionArgs) {
                if (a instanceof Column) {
                    collectTables((Column) a, out);
                }
            }
        } else if (c.tableName != null) {
            out.add(c.tableName);
        }
    }

    private static String typeOf(Column c) {
        if (c.kind == Column.PLAIN && !(c instanceof CaseExpression)) {
            return Schema.typeOf(c.tableName, c.columnName);
        }
        if ((c.kind == Column.MAX || c.kind == Column.DISTINCT) && c.inner != null) {
            return typeOf(c.inner);
        }
        return null;
    }

    private static Object conv(String type, Object v) {
        if (type == null || v == null) {
            return v;
        }
        try {
            return Schema.convert(type, v);
        } catch (RuntimeException e) {
            return v;
        }
    }

    private static boolean test(Criteria c, Map<String, Map<String, Object>> t, List<Map<String, Map<String, Object>>> group, Ctx ctx) {
        if (!c.isLeaf()) {
            boolean l = test(c.left, t, group, ctx);
            if (c.or) {
                return l || test(c.right, t, group, ctx);
            }
            return l && test(c.right, t, group, ctx);
        }
        Object lv = eval(c.column, t, group, ctx);
        String type = typeOf(c.column);
        Object rv = c.value;
        boolean list = false;
        if (rv instanceof DerivedColumn) {
            rv = subValues((DerivedColumn) rv, ctx);
            list = true;
        } else if (rv instanceof Column) {
            rv = eval((Column) rv, t, group, ctx);
        } else if (rv instanceof Collection || (rv != null && rv.getClass().isArray())) {
            list = true;
        }
        boolean cs = c.caseSensitive;
        switch (c.comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL: {
                boolean eq = c.comparator == QueryConstants.EQUAL;
                if (list) {
                    return in(lv, listOf(rv), type, cs, eq);
                }
                if (rv == null) {
                    return eq == (lv == null);
                }
                if (lv == null) {
                    return false;
                }
                return eq == (compare(lv, conv(type, rv), cs) == 0);
            }
            case Criteria.LIKE:
            case Criteria.NOT_LIKE: {
                boolean like = c.comparator == Criteria.LIKE;
                if (rv == null) {
                    return like == (lv == null);
                }
                if (lv == null) {
                    return false;
                }
                if (list) {
                    for (Object p : listOf(rv)) {
                        if (p != null && pattern(Criteria.LIKE, p.toString(), cs).matcher(text(lv)).matches()) {
                            return like;
                        }
                    }
                    return !like;
                }
                return like == pattern(Criteria.LIKE, rv.toString(), cs).matcher(text(lv)).matches();
            }
            case QueryConstants.GREATER_EQUAL:
            case QueryConstants.GREATER_THAN:
            case QueryConstants.LESS_EQUAL:
            case QueryConstants.LESS_THAN: {
                if (lv == null || rv == null) {
                    return false;
                }
                // With a list or sub-query on the right, only its first value is compared. For
                // example, 5 GREATER_THAN [3, 9] holds because 5 > 3, where SQL raises an error
                // for a scalar sub-query that yields more than one row.
                if (list) {
                    List<Object> l = listOf(rv);
                    if (l.isEmpty() || l.get(0) == null) {
                        return false;
                    }
                    rv = l.get(0);
                }
                int r = compare(lv, conv(type, rv), cs);
                switch (c.comparator) {
                    case QueryConstants.GREATER_EQUAL:
                        return r >= 0;
                    case QueryConstants.GREATER_THAN:
                        return r > 0;
                    case QueryConstants.LESS_EQUAL:
                        return r <= 0;
                    default:
                        return r < 0;
                }
            }
            case QueryConstants.IN:
            case QueryConstants.NOT_IN: {
                List<Object> values = listOf(rv);
                boolean in = c.comparator == QueryConstants.IN;
                if (!in && values.isEmpty()) {
                    return true;
                }
                if (lv == null) {
                    // A null among the IN values stands for "no value" (the callers list null to
                    // keep rows a left join found nothing for).
                    return in && values.contains(null);
                }
                return in(lv, values, type, cs, in);
            }
            case Criteria.CONTAINS:
            case Criteria.NOT_CONTAINS:
            case Criteria.STARTS_WITH:
            case Criteria.ENDS_WITH: {
                if (lv == null || rv == null) {
                    return false;
                }
                int mode = c.comparator == Criteria.NOT_CONTAINS ? Criteria.CONTAINS : c.comparator;
                boolean m = pattern(mode, rv.toString(), cs).matcher(text(lv)).matches();
                return c.comparator == Criteria.NOT_CONTAINS ? !m : m;
            }
            default:
                throw new IllegalArgumentException("Comparator " + c.comparator + " is not known to the in-memory store: " + c);
        }
    }

    private static boolean in(Object lv, List<Object> values, String type, boolean cs, boolean in) {
        if (lv == null) {
            return false;
        }
        // Null entries are skipped, so 2 NOT IN (1, null) holds and keeps the row, where SQL makes
        // it unknown and drops the row.
        for (Object v : values) {
            if (v != null && compare(lv, conv(type, v), cs) == 0) {
                return in;
            }
        }
        return !in;
    }

    private static List<Object> subValues(DerivedColumn dc, Ctx ctx) {
        // Sub-query values are cached per evaluation context, so one select runs each sub-query
        // once and reuses its first column for every tuple. The sub-query runs without the outer
        // tuple, so unlike a correlated SQL sub-query it cannot see outer rows, and a column of an
        // outer table reads as null inside it.
        List<Object> cached = ctx.subValues.get(dc);
        if (cached == null) {
            Result r = select((SelectQueryImpl) dc.subQuery, ctx);
            cached = new ArrayList<>();
            for (Object[] row : r.values) {
                cached.add(row.length > 0 ? row[0] : null);
            }
            ctx.subValues.put(dc, cached);
        }
        return cached;
    }

    static List<Object> listOf(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                out.add(java.lang.reflect.Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    private static String text(Object v) {
        return v instanceof String ? (String) v : String.valueOf(v);
    }

    /**
     * Pattern of a LIKE / CONTAINS / STARTS WITH / ENDS WITH value: '*' and '%' stand for any
     * text, '?' for one character, a backslash makes the next character literal.
     */
    private static Pattern pattern(int mode, String value, boolean cs) {
        String key = mode + (cs ? "S" : "I") + value;
        Pattern p = PATTERNS.get(key);
        if (p != null) {
            return p;
        }
        StringBuilder re = new StringBuilder();
        if (mode == Criteria.CONTAINS || mode == Criteria.ENDS_WITH) {
            re.append(".*");
        }
        StringBuilder lit = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // An underscore matches only itself, unlike SQL LIKE, where it stands for any one
            // character. Conversely, '*' and '?' act as wildcards here, though SQL LIKE treats
            // them as literal text.
            if (ch == '\\' && i + 1 < value.length()) {
                lit.append(value.charAt(++i));
            } else if (ch == '*' || ch == '%' || ch == '?') {
                if (lit.length() > 0) {
                    re.append(Pattern.quote(lit.toString()));
                    lit.setLength(0);
                }
                re.append(ch == '?' ? "." : ".*");
            } else {
                lit.append(ch);
            }
        }
        if (lit.length() > 0) {
            re.append(Pattern.quote(lit.toString()));
        }
        if (mode == Criteria.CONTAINS || mode == Criteria.STARTS_WITH) {
            re.append(".*");
        }
        p = Pattern.compile(re.toString(), Pattern.DOTALL | (cs ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
        if (PATTERNS.size() > 2000) {
            PATTERNS.clear();
        }
        PATTERNS.put(key, p);
        return p;
    }

    // ------------------------------------------------------------------ comparison

    private static boolean isIntegral(Object n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte || n instanceof BigInteger;
    }

    private static Number toNumber(String s) {
        s = s.trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                return new BigDecimal(s);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    private static int compareNumbers(Number a, Number b) {
        if (isIntegral(a) && isIntegral(b) && !(a instanceof BigInteger) && !(b instanceof BigInteger)) {
            return Long.compare(a.longValue(), b.longValue());
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return Double.compare(a.doubleValue(), b.doubleValue());
        }
    }

    private static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equals("1")) {
            return Boolean.TRUE;
        }
        if (s.equalsIgnoreCase("false") || s.equals("0")) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** Compares two non-null values by value (numbers as numbers, whatever their Java type). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b, boolean caseSensitive) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return compareNumbers((Number) a, (Number) b);
        }
        if (a instanceof Number && b instanceof CharSequence) {
            Number nb = toNumber(b.toString());
            return nb != null ? compareNumbers((Number) a, nb) : a.toString().compareTo(b.toString());
        }
        if (a instanceof CharSequence && b instanceof Number) {
            Number na = toNumber(a.toString());
            return na != null ? compareNumbers(na, (Number) b) : a.toString().compareTo(b.toString());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean ba = toBoolean(a);
            Boolean bb = toBoolean(b);
            if (ba != null && bb != null) {
                return Boolean.compare(ba, bb);
            }
        }
        // Text compares by UTF-16 code units, not by a database collation, so a case-sensitive
        // comparison puts 'Z' (90) before 'a' (97).
        if (a instanceof CharSequence && b instanceof CharSequence) {
            return caseSensitive ? a.toString().compareTo(b.toString()) : a.toString().compareToIgnoreCase(b.toString());
        }
        if (a instanceof java.util.Date && b instanceof Number) {
            return Long.compare(((java.util.Date) a).getTime(), ((Number) b).longValue());
        }
        if (a instanceof Number && b instanceof java.util.Date) {
            return Long.compare(((Number) a).longValue(), ((java.util.Date) b).getTime());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        if (a.equals(b)) {
            return 0;
        }
        String sa = a.toString();
        String sb = b.toString();
        int r = caseSensitive ? sa.compareTo(sb) : sa.compareToIgnoreCase(sb);
        return r != 0 ? r : Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
    }

    /** Sort order: text ignoring case first; nulls last ascending, first descending. */
    private static int sortCompare(Object a, Object b, boolean ascending) {
        int r;
        if (a == null || b == null) {
            r = a == b ? 0 : (a == null ? 1 : -1);
        } else if (a instanceof String && b instanceof String) {
            r = ((String) a).compareToIgnoreCase((String) b);
            if (r == 0) {
                r = ((String) a).compareTo((String) b);
            }
        } else {
            r = compare(a, b, true);
        }
        return ascending ? r : -r;
    }

    /** A key for grouping / joining / distinct: numbers by value, numeric text as a number. */
    static Object normalize(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Long) {
            return v;
        }
        if (isIntegral(v) && !(v instanceof BigInteger)) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0e18) {
                return (long) d;
            }
            return d;
        }
        if (v instanceof String) {
            String s = (String) v;
            // Numeric text of up to 18 characters becomes a long. In grouping, joins and DISTINCT,
            // the strings "007" and "7" and the number 7 therefore share one key, where SQL keeps
            // the two strings apart.
            if (!s.isEmpty() && s.length() <= 18 && s.matches("-?\\d+")) {
                return Long.parseLong(s);
            }
        }
        return v;
    }
}
