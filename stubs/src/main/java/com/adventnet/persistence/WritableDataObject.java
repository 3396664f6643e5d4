// Stand-in for the host server's persistence layer: the DataObject of the in-memory store (rows by table plus the pending adds / updates / deletes).
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryEngine;
import com.adventnet.ds.query.SortColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Rows grouped by table in the order they were read or added, and the changes made to them. */
public class WritableDataObject implements DataObject, Cloneable {

    final LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    /** Rows added (not yet stored), in the order they were added. */
    final Map<Row, Boolean> added = new IdentityHashMap<>();
    final List<Row> addOrder = new ArrayList<>();
    /** Rows updated (stored rows changed here). */
    final Map<Row, Boolean> updated = new IdentityHashMap<>();
    final List<Row> updateOrder = new ArrayList<>();
    /** Stored rows deleted here. */
    final List<Row> deleted = new ArrayList<>();

    public WritableDataObject() {
    }

    // ------------------------------------------------------------------ internal helpers

    static String tableKey(String tableName) {
        Schema.TableDef def = Schema.table(tableName);
        return def != null ? def.name : tableName;
    }

    List<Row> list(String tableName) {
        String key = tableKey(tableName);
        List<Row> l = tables.get(key);
        if (l == null) {
            for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
                if (e.getKey().equalsIgnoreCase(key)) {
                    return e.getValue();
                }
            }
        }
        return l;
    }

    private List<Row> listOrCreate(String tableName) {
        List<Row> l = list(tableName);
        if (l == null) {
            l = new ArrayList<>();
            tables.put(tableKey(tableName), l);
        }
        return l;
    }

    private List<Row> rows(String tableName) {
        List<Row> l = list(tableName);
        return l == null ? Collections.emptyList() : l;
    }

    /** Adds a stored row read from the store (no pending change). */
    void addStored(Row row) {
        listOrCreate(row.tableName).add(row);
    }

    private static boolean contains(List<Row> list, Row row) {
        for (Row r : list) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    /** A row of the list with the same stored identity or the same primary key. */
    private static Row samePk(List<Row> list, Row row) {
        if (row.storeRowId != 0) {
            for (Row r : list) {
                if (r.storeRowId == row.storeRowId) {
                    return r;
                }
            }
        }
        List<String> pk = row.def.pk;
        if (pk.isEmpty()) {
            return null;
        }
        for (String c : pk) {
            if (!row.isSet(c) || row.get(c) == null || row.get(c) instanceof Row.GeneratedKey) {
                return null;
            }
        }
        for (Row r : list) {
            boolean same = true;
            for (String c : pk) {
                if (!QueryEngine.sameValue(r.get(c), row.get(c))) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return r;
            }
        }
        return null;
    }

    private void markUpdated(Row row) {
        if (!added.containsKey(row) && !updated.containsKey(row)) {
            updated.put(row, Boolean.TRUE);
            updateOrder.add(row);
        }
    }

    boolean matches(Row row, Criteria criteria) {
        if (criteria == null) {
            return true;
        }
        Map<String, Map<String, Object>> tuple = new LinkedHashMap<>();
        tuple.put(row.tableName, row.view());
        List<String> others = new ArrayList<>();
        for (String t : QueryEngine.tablesOf(criteria)) {
            if (!t.equalsIgnoreCase(row.tableName)) {
                others.add(t);
            }
        }
        if (others.isEmpty()) {
            return QueryEngine.matches(criteria, tuple, null);
        }
        List<List<Row>> related = new ArrayList<>();
        for (String t : others) {
            List<Row> rel = related(t, row);
            if (rel.isEmpty()) {
                rel = Collections.singletonList(null);
            }
            related.add(rel);
        }
        return anyCombination(criteria, tuple, others, related, 0);
    }

    private boolean anyCombination(Criteria criteria, Map<String, Map<String, Object>> tuple, List<String> others,
                                   List<List<Row>> related, int i) {
        if (i == others.size()) {
            return QueryEngine.matches(criteria, tuple, null);
        }
        for (Row r : related.get(i)) {
            Map<String, Map<String, Object>> t = new LinkedHashMap<>(tuple);
            t.put(others.get(i), r == null ? null : r.view());
            if (anyCombination(criteria, t, others, related, i + 1)) {
                return true;
            }
        }
        return false;
    }

    /** Rows of the table related to the row through the schema's foreign keys (or shared key columns). */
    List<Row> related(String tableName, Row row) {
        List<Row> candidates = rows(tableName);
        List<Row> out = new ArrayList<>();
        if (candidates.isEmpty() || row == null) {
            return out;
        }
        Schema.TableDef target = Schema.tableOrUndeclared(tableKey(tableName));
        if (target.name.equalsIgnoreCase(row.tableName)) {
            Row same = contains(candidates, row) ? row : samePk(candidates, row);
            if (same != null) {
                out.add(same);
            }
            return out;
        }
        List<String[]> pairs = new ArrayList<>(); // {target column, row column}
        for (Schema.ForeignKey fk : target.foreignKeys) {
            if (fk.refTable.equalsIgnoreCase(row.tableName)) {
                pairs.add(new String[]{fk.column, fk.refColumn});
            }
        }
        for (Schema.ForeignKey fk : row.def.foreignKeys) {
            if (fk.refTable.equalsIgnoreCase(target.name)) {
                pairs.add(new String[]{fk.refColumn, fk.column});
            }
        }
        if (!pairs.isEmpty()) {
            for (Row c : candidates) {
                for (String[] p : pairs) {
                    Object v = row.get(p[1]);
                    if (v != null && QueryEngine.sameValue(c.get(p[0]), v)) {
                        out.add(c);
                        break;
                    }
                }
            }
            return out;
        }
        // no declared relation: the key columns of one table that the other also has
        List<String> shared = new ArrayList<>();
        for (String k : target.pk) {
            if (row.def.column(k) != null || row.values.containsKey(k)) {
                shared.add(k);
            }
        }
        if (shared.isEmpty()) {
            for (String k : row.def.pk) {
                if (target.column(k) != null || (!candidates.isEmpty() && candidates.get(0).values.containsKey(k))) {
                    shared.add(k);
                }
            }
        }
        if (shared.isEmpty()) {
            return out;
        }
        for (Row c : candidates) {
            boolean same = true;
            for (String k : shared) {
                Object v = row.get(k);
                if (v == null || !QueryEngine.sameValue(c.get(k), v)) {
                    same = false;
                    break;
                }
            }
            if (same) {
                out.add(c);
            }
        }
        return out;
    }

    /** After the store wrote the changes: every row is a stored row again. */
    void changesWritten() {
        added.clear();
        addOrder.clear();
        updated.clear();
        updateOrder.clear();
        deleted.clear();
    }

    // ------------------------------------------------------------------ DataObject

    @Override
    public void addRow(Row row) throws DataAccessException {
        if (row == null) {
            throw new DataAccessException("Cannot add a null row");
        }
        List<Row> l = listOrCreate(row.tableName);
        if (contains(l, row)) {
            return;
        }
        l.add(row);
        added.put(row, Boolean.TRUE);
        addOrder.add(row);
    }

    @Override
    public void updateRow(Row row) throws DataAccessException {
        if (row == null) {
            throw new DataAccessException("Cannot update a null row");
        }
        List<Row> l = listOrCreate(row.tableName);
        if (contains(l, row)) {
            markUpdated(row);
            return;
        }
        Row same = samePk(l, row);
        if (same != null) {
            for (Map.Entry<String, Object> e : row.values.entrySet()) {
                if (!(e.getValue() instanceof Row.GeneratedKey) || !same.isSet(e.getKey())) {
                    same.values.put(e.getKey(), e.getValue());
                }
            }
            markUpdated(same);
            return;
        }
        l.add(row);
        markUpdated(row);
    }

    @Override
    public void deleteRow(Row row) throws DataAccessException {
        if (row == null) {
            throw new DataAccessException("Cannot delete a null row");
        }
        List<Row> l = list(row.tableName);
        Row target = null;
        if (l != null) {
            target = contains(l, row) ? row : samePk(l, row);
        }
        if (target == null) {
            if (row.storeRowId == 0 && samePk(Collections.singletonList(row), row) == null) {
                return; // a new row that is not here: nothing to delete
            }
            target = row;
        } else {
            for (Iterator<Row> it = l.iterator(); it.hasNext(); ) {
                if (it.next() == target) {
                    it.remove();
                    break;
                }
            }
        }
        if (added.remove(target) != null) {
            addOrder.remove(target);
            return;
        }
        if (updated.remove(target) != null) {
            updateOrder.remove(target);
        }
        deleted.add(target);
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Row r : new ArrayList<>(rows(tableName))) {
            if (matches(r, criteria)) {
                deleteRow(r);
            }
        }
    }

    @Override
    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        for (Row r : rows(tableName)) {
            r.set(columnName, value);
            markUpdated(r);
        }
    }

    @Override
    public Row getRow(String tableName) throws DataAccessException {
        List<Row> l = rows(tableName);
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        for (Row r : rows(tableName)) {
            if (matches(r, criteria)) {
                return r;
            }
        }
        return null;
    }

    @Override
    public Row getRow(String tableName, Row relatedRow) throws DataAccessException {
        List<Row> rel = related(tableName, relatedRow);
        return rel.isEmpty() ? null : rel.get(0);
    }

    @Override
    public Iterator<Row> getRows(String tableName) throws DataAccessException {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> out = new ArrayList<>();
        for (Row r : rows(tableName)) {
            if (matches(r, criteria)) {
                out.add(r);
            }
        }
        return out.iterator();
    }

    @Override
    public Row getFirstRow(String tableName) throws DataAccessException {
        return getRow(tableName);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public Iterator get(String tableName, String columnName) throws DataAccessException {
        List<Object> out = new ArrayList<>();
        for (Row r : rows(tableName)) {
            out.add(r.get(columnName));
        }
        return out.iterator();
    }

    @Override
    public int size(String tableName) {
        List<Row> l = list(tableName);
        return l == null ? -1 : l.size();
    }

    @Override
    public boolean isEmpty() {
        for (List<Row> l : tables.values()) {
            if (!l.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsTable(String tableName) throws DataAccessException {
        List<Row> l = list(tableName);
        return l != null && !l.isEmpty();
    }

    @Override
    public Object clone() {
        WritableDataObject c = new WritableDataObject();
        Map<Row, Row> map = new IdentityHashMap<>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            List<Row> l = new ArrayList<>();
            for (Row r : e.getValue()) {
                Row copy = r.copy();
                map.put(r, copy);
                l.add(copy);
            }
            c.tables.put(e.getKey(), l);
        }
        for (Row r : addOrder) {
            Row copy = map.get(r);
            c.added.put(copy, Boolean.TRUE);
            c.addOrder.add(copy);
        }
        for (Row r : updateOrder) {
            Row copy = map.get(r);
            c.updated.put(copy, Boolean.TRUE);
            c.updateOrder.add(copy);
        }
        for (Row r : deleted) {
            c.deleted.add(r.copy());
        }
        return c;
    }

    @Override
    public DataObject diff(DataObject other) throws DataAccessException {
        WritableDataObject o = (WritableDataObject) other;
        WritableDataObject d = new WritableDataObject();
        List<String> names = new ArrayList<>(tables.keySet());
        for (String t : o.tables.keySet()) {
            if (list(t) == null) {
                names.add(t);
            }
        }
        for (String t : names) {
            List<Row> mine = rows(t);
            List<Row> theirs = o.rows(t);
            for (Row r : mine) {
                if (match(theirs, r) == null) {
                    d.deleted.add(r.copy());
                }
            }
            for (Row r : theirs) {
                Row m = match(mine, r);
                if (m == null) {
                    d.addRow(r.copy());
                } else if (!sameValues(m, r)) {
                    Row u = m.copy();
                    for (Map.Entry<String, Object> e : r.values.entrySet()) {
                        u.values.put(e.getKey(), e.getValue());
                    }
                    d.listOrCreate(u.tableName).add(u);
                    d.markUpdated(u);
                }
            }
        }
        return d;
    }

    private static Row match(List<Row> list, Row row) {
        if (!row.def.pk.isEmpty()) {
            Row r = samePk(list, row.storeRowId == 0 ? row : stripId(row));
            if (r != null || row.storeRowId != 0) {
                return r;
            }
        }
        for (Row r : list) {
            if (sameValues(r, row) && sameValues(row, r)) {
                return r;
            }
        }
        return null;
    }

    private static Row stripId(Row row) {
        Row c = row.copy();
        c.storeRowId = 0;
        return c;
    }

    /** Does a hold the same value as b for every column set in b? */
    private static boolean sameValues(Row a, Row b) {
        for (Map.Entry<String, Object> e : b.values.entrySet()) {
            Object av = a.get(e.getKey());
            Object bv = Row.resolve(e.getValue());
            if (av == null ? bv != null : (bv == null || !QueryEngine.sameValue(av, bv))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Iterator<Row> getAddedRows(String tableName) throws DataAccessException {
        return ofTable(addOrder, tableName);
    }

    @Override
    public Iterator<Row> getUpdatedRows(String tableName) throws DataAccessException {
        return ofTable(updateOrder, tableName);
    }

    @Override
    public Iterator<Row> getDeletedRows(String tableName) throws DataAccessException {
        return ofTable(deleted, tableName);
    }

    private static Iterator<Row> ofTable(List<Row> rows, String tableName) {
        String key = tableKey(tableName);
        List<Row> out = new ArrayList<>();
        for (Row r : rows) {
            if (r.tableName.equalsIgnoreCase(key)) {
                out.add(r);
            }
        }
        return out.iterator();
    }

    @Override
    public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        for (Row r : rows(tableName)) {
            if (matches(r, criteria)) {
                d.addStored(r.copy());
            }
        }
        return d;
    }

    @Override
    public void merge(DataObject other) throws DataAccessException {
        WritableDataObject o = (WritableDataObject) other;
        for (List<Row> l : o.tables.values()) {
            for (Row r : l) {
                List<Row> mine = listOrCreate(r.tableName);
                if (contains(mine, r) || (r.storeRowId != 0 && samePk(mine, r) != null)) {
                    continue;
                }
                mine.add(r);
                if (o.added.containsKey(r)) {
                    added.put(r, Boolean.TRUE);
                    addOrder.add(r);
                } else if (o.updated.containsKey(r)) {
                    markUpdated(r);
                }
            }
        }
        deleted.addAll(o.deleted);
    }

    @Override
    public void addJoin(Join join) throws DataAccessException {
        String[] names = QueryEngine.tablesOf(join);
        List<Row> baseRows = rows(names[0]);
        if (baseRows.isEmpty()) {
            return;
        }
        DataObject joined = PersistenceStore.joined(join, baseRows);
        for (Iterator<Row> it = joined.getRows(names[1]); it.hasNext(); ) {
            Row r = it.next();
            List<Row> mine = listOrCreate(r.tableName);
            if (samePk(mine, r) == null) {
                mine.add(r);
            }
        }
    }

    @Override
    public void sortRows(String tableName, SortColumn[] sortColumns) throws DataAccessException {
        List<Row> l = list(tableName);
        if (l == null || sortColumns == null || sortColumns.length == 0) {
            return;
        }
        java.util.Comparator<Map<String, Map<String, Object>>> cmp = QueryEngine.comparator(sortColumns);
        List<Object[]> keyed = new ArrayList<>();
        for (Row r : l) {
            Map<String, Map<String, Object>> t = new LinkedHashMap<>();
            t.put(r.tableName, r.view());
            keyed.add(new Object[]{t, r});
        }
        keyed.sort((a, b) -> {
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> ta = (Map<String, Map<String, Object>>) a[0];
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> tb = (Map<String, Map<String, Object>>) b[0];
            return cmp.compare(ta, tb);
        });
        l.clear();
        for (Object[] k : keyed) {
            l.add((Row) k[1]);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DataObject{");
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            sb.append('\n').append("  ").append(e.getKey()).append(": ");
            for (Row r : e.getValue()) {
                sb.append("\n    ").append(r.view());
            }
        }
        if (!addOrder.isEmpty() || !updateOrder.isEmpty() || !deleted.isEmpty()) {
            sb.append("\n  pending: ").append(addOrder.size()).append(" added, ").append(updateOrder.size())
                    .append(" updated, ").append(deleted.size()).append(" deleted");
        }
        return sb.append("\n}").toString();
    }
}
