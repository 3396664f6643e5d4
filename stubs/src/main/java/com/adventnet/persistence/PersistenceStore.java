// Stand-in for the host server's persistence layer: the single in-memory relational store (tables in maps, generated keys, foreign-key cascades) in place of the host's database.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryEngine;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * The one store of the server. {@link #getPersistence()} is its Persistence; {@link #loadSchema()}
 * reads /osd-schema.txt (otherwise read the first time the store is used). Every operation holds
 * the store's lock, and a write that fails leaves the tables as they were.
 */
public final class PersistenceStore implements Persistence, QueryEngine.Source {

    private static final PersistenceStore INSTANCE = new PersistenceStore();

    /** A stored row: its values, and an id that stays the same while the row lives. */
    static final class Record extends LinkedHashMap<String, Object> {
        final long id;

        Record(long id, Map<String, Object> values) {
            super(values);
            this.id = id;
        }
    }

    private static final class TableData {
        final Schema.TableDef def;
        LinkedHashMap<Long, Record> rows = new LinkedHashMap<>();
        HashMap<List<Object>, Long> pkIndex = new HashMap<>();
        long nextGenerated = 1;

        TableData(Schema.TableDef def) {
            this.def = def;
        }

        TableData copy() {
            TableData c = new TableData(def);
            c.rows = new LinkedHashMap<>(rows);
            c.pkIndex = new HashMap<>(pkIndex);
            c.nextGenerated = nextGenerated;
            return c;
        }
    }

    private final Object lock = new Object();
    private final Map<String, TableData> tables = new HashMap<>();
    private long nextRowId = 1;
    /** Tables as they were before the running write touched them. */
    private Map<String, TableData> undo;

    private PersistenceStore() {
    }

    /** The Persistence of the one in-memory store. */
    public static Persistence getPersistence() {
        return INSTANCE;
    }

    private static boolean seeded;

    /**
     * Reads the schema /osd-schema.txt from the classpath now (the launcher calls this at start-up),
     * then, once, the rows the product installs with its tables: /osd-seed-data.json, table name to
     * an array of column-to-value objects.
     */
    public static void loadSchema() throws Exception {
        Schema.load();
        synchronized (PersistenceStore.class) {
            if (seeded) {
                return;
            }
            seeded = true;
        }
        try (java.io.InputStream in = PersistenceStore.class.getResourceAsStream("/osd-seed-data.json")) {
            if (in == null) {
                return;
            }
            org.json.JSONObject seed = new org.json.JSONObject(new org.json.JSONTokener(in));
            DataObject rows = new WritableDataObject();
            for (String table : seed.keySet()) {
                org.json.JSONArray tableRows = seed.getJSONArray(table);
                for (int i = 0; i < tableRows.length(); i++) {
                    org.json.JSONObject values = tableRows.getJSONObject(i);
                    Row row = new Row(table);
                    for (String column : values.keySet()) {
                        row.set(column, values.isNull(column) ? null : values.get(column));
                    }
                    rows.addRow(row);
                }
            }
            INSTANCE.add(rows);
        }
    }

    /** Runs a select for RelationalAPI.executeQuery: the values of the selected columns. */
    public static DataSet executeQuery(SelectQuery query) {
        synchronized (INSTANCE.lock) {
            return QueryEngine.execute(query, INSTANCE);
        }
    }

    /** The rows of the join's table that join the given rows of its base table (for DataObject.addJoin). */
    static DataObject joined(Join join, List<Row> baseRows) throws DataAccessException {
        String[] names = QueryEngine.tablesOf(join);
        Schema.TableDef def = Schema.tableOrUndeclared(names[0]);
        SelectQuery q = new SelectQueryImpl(new Table(names[0]));
        q.addJoin(join);
        q.addSelectColumn(new Column(names[1], "*"));
        if (def.pk.isEmpty()) {
            return new WritableDataObject();
        }
        Criteria c = null;
        if (def.pk.size() == 1) {
            List<Object> keys = new ArrayList<>();
            for (Row r : baseRows) {
                keys.add(r.get(def.pk.get(0)));
            }
            c = new Criteria(new Column(names[0], def.pk.get(0)), keys, QueryConstants.IN);
        } else {
            for (Row r : baseRows) {
                Criteria rc = null;
                for (String k : def.pk) {
                    Criteria kc = new Criteria(new Column(names[0], k), r.get(k), QueryConstants.EQUAL);
                    rc = rc == null ? kc : rc.and(kc);
                }
                c = c == null ? rc : c.or(rc);
            }
        }
        q.setCriteria(c);
        return INSTANCE.get(q);
    }

    // ------------------------------------------------------------------ tables

    private TableData data(String tableName) {
        Schema.TableDef def = Schema.tableOrUndeclared(tableName);
        TableData td = tables.get(def.name);
        if (td == null) {
            td = new TableData(def);
            tables.put(def.name, td);
        }
        return td;
    }

    /** The table, copied aside first when a write is running and has not touched it yet. */
    private TableData touch(String tableName) {
        TableData td = data(tableName);
        if (undo != null && !undo.containsKey(td.def.name)) {
            undo.put(td.def.name, td.copy());
        }
        return td;
    }

    @Override
    public List<? extends Map<String, Object>> rows(String table) {
        TableData td = tables.get(Schema.tableOrUndeclared(table).name);
        return td == null ? Collections.emptyList() : new ArrayList<>(td.rows.values());
    }

    private interface Write<T> {
        T run() throws DataAccessException;
    }

    private <T> T write(Write<T> w) throws DataAccessException {
        synchronized (lock) {
            undo = new HashMap<>();
            try {
                T result = w.run();
                undo = null;
                return result;
            } catch (DataAccessException | RuntimeException e) {
                for (Map.Entry<String, TableData> u : undo.entrySet()) {
                    tables.put(u.getKey(), u.getValue());
                }
                undo = null;
                if (e instanceof DataAccessException) {
                    throw (DataAccessException) e;
                }
                throw new DataAccessException("Write failed: " + e, e);
            }
        }
    }

    private static List<Object> pkKey(TableData td, Map<String, Object> values) {
        if (td.def.pk.isEmpty()) {
            return null;
        }
        List<Object> key = new ArrayList<>();
        for (String c : td.def.pk) {
            key.add(keyPart(values.get(c)));
        }
        return key;
    }

    private static Object keyPart(Object v) {
        if (v instanceof Number && !(v instanceof Double) && !(v instanceof Float)) {
            return ((Number) v).longValue();
        }
        return v;
    }

    private static Row toRow(TableData td, Record rec) {
        return Row.copyOf(td.def, rec, rec.id);
    }

    /** The stored record a row stands for: by its stored identity, else by primary key. */
    private Record find(TableData td, Row row) {
        if (row.storeRowId != 0) {
            Record r = td.rows.get(row.storeRowId);
            if (r != null) {
                return r;
            }
        }
        if (td.def.pk.isEmpty()) {
            return null;
        }
        Map<String, Object> pkValues = new HashMap<>();
        for (String c : td.def.pk) {
            if (!row.isSet(c)) {
                return null;
            }
            Object v = row.get(c);
            if (v == null || v instanceof Row.GeneratedKey) {
                return null;
            }
            pkValues.put(c, convert(td, c, v));
        }
        Long id = td.pkIndex.get(pkKey(td, pkValues));
        return id == null ? null : td.rows.get(id);
    }

    private static Object convert(TableData td, String column, Object v) {
        Schema.ColumnDef col = td.def.column(column);
        if (col == null || v == null) {
            return v;
        }
        try {
            return Schema.convert(col.type, v);
        } catch (IllegalArgumentException e) {
            return v;
        }
    }

    /** Checks every declared column holds a value of its type; converts where it can. */
    private static void checkTypes(TableData td, Map<String, Object> values) throws DataAccessException {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Row.GeneratedKey) {
                Row.GeneratedKey gk = (Row.GeneratedKey) v;
                throw new DataAccessException(td.def.name + "." + e.getKey() + " refers to a new " + gk.table
                        + " row that has not been added");
            }
            Schema.ColumnDef col = td.def.column(e.getKey());
            if (col != null && v != null && !Schema.fits(col.type, v)) {
                try {
                    e.setValue(Schema.convert(col.type, v));
                } catch (IllegalArgumentException ex) {
                    throw new DataAccessException(td.def.name + "." + e.getKey() + ": " + ex.getMessage());
                }
            }
        }
    }

    private void putRecord(TableData td, Record rec, Record replaced) throws DataAccessException {
        List<Object> key = pkKey(td, rec);
        if (key != null) {
            Long other = td.pkIndex.get(key);
            if (other != null && other != rec.id) {
                throw new DataAccessException("Duplicate primary key " + key + " in " + td.def.name);
            }
            if (replaced != null) {
                List<Object> oldKey = pkKey(td, replaced);
                if (!oldKey.equals(key)) {
                    td.pkIndex.remove(oldKey);
                }
            }
            td.pkIndex.put(key, rec.id);
        }
        td.rows.put(rec.id, rec);
    }

    // ------------------------------------------------------------------ insert / update / delete of rows

    private void insert(Row row, WritableDataObject dobj) throws DataAccessException {
        TableData td = touch(row.tableName);
        // a foreign key column never set takes the key of the nearest row added before it in the
        // same DataObject of the table it refers to
        for (Schema.ForeignKey fk : td.def.foreignKeys) {
            if (!row.isSet(fk.column)) {
                Row parent = null;
                for (Row r : dobj.addOrder) {
                    if (r == row) {
                        break;
                    }
                    if (r.tableName.equalsIgnoreCase(fk.refTable)) {
                        parent = r;
                    }
                }
                if (parent == null) {
                    for (Row r : dobj.addOrder) {
                        if (r.tableName.equalsIgnoreCase(fk.refTable)) {
                            parent = r;
                            break;
                        }
                    }
                }
                if (parent != null) {
                    row.values.put(td.def.column(fk.column) != null ? td.def.column(fk.column).name : fk.column,
                            Row.resolve(parent.values.get(parent.columnKey(fk.refColumn))));
                }
            }
        }
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        for (Schema.ColumnDef col : td.def.columns.values()) {
            Object v;
            if (row.values.containsKey(col.name)) {
                v = Row.resolve(row.values.get(col.name));
            } else {
                v = col.defaultValue;
            }
            if (col.generated) {
                boolean own = v instanceof Row.GeneratedKey && ((Row.GeneratedKey) v).owner == row;
                if (v == null || v instanceof Row.GeneratedKey) {
                    long id = td.nextGenerated++;
                    Object idValue = Schema.convert(col.type, id);
                    if (own) {
                        ((Row.GeneratedKey) v).value = idValue;
                    }
                    v = idValue;
                    row.values.put(col.name, idValue);
                } else if (v instanceof Number) {
                    td.nextGenerated = Math.max(td.nextGenerated, ((Number) v).longValue() + 1);
                }
            }
            values.put(col.name, v);
        }
        for (Map.Entry<String, Object> e : row.values.entrySet()) {
            if (!values.containsKey(e.getKey())) {
                values.put(e.getKey(), Row.resolve(e.getValue()));
            }
        }
        checkTypes(td, values);
        Record rec = new Record(nextRowId++, values);
        putRecord(td, rec, null);
        row.storeRowId = rec.id;
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            row.values.put(e.getKey(), e.getValue());
        }
    }

    private boolean updateRecord(Row row) throws DataAccessException {
        TableData td = touch(row.tableName);
        Record old = find(td, row);
        if (old == null) {
            Schema.LOGGER.log(Level.FINE, "Update of a {0} row that is not stored: {1}", new Object[]{td.def.name, row});
            return false;
        }
        LinkedHashMap<String, Object> values = new LinkedHashMap<>(old);
        for (Map.Entry<String, Object> e : row.values.entrySet()) {
            Object v = Row.resolve(e.getValue());
            Schema.ColumnDef col = td.def.column(e.getKey());
            if (v instanceof Row.GeneratedKey && col != null && col.generated && ((Row.GeneratedKey) v).owner == row) {
                continue;
            }
            values.put(col != null ? col.name : e.getKey(), v);
        }
        checkTypes(td, values);
        Record rec = new Record(old.id, values);
        putRecord(td, rec, old);
        row.storeRowId = rec.id;
        return true;
    }

    private int deleteRecord(TableData td, Record rec, Set<Long> done) {
        if (!done.add(rec.id) || !td.rows.containsKey(rec.id)) {
            return 0;
        }
        td = touch(td.def.name);
        td.rows.remove(rec.id);
        List<Object> key = pkKey(td, rec);
        if (key != null) {
            td.pkIndex.remove(key, rec.id);
        }
        int n = 1;
        for (Schema.ForeignKey fk : Schema.referring(td.def.name)) {
            if (!fk.cascade) {
                continue;
            }
            Object v = rec.get(fk.refColumn);
            if (v == null) {
                continue;
            }
            TableData child = tables.get(Schema.tableOrUndeclared(fk.table).name);
            if (child == null) {
                continue;
            }
            for (Record c : new ArrayList<>(child.rows.values())) {
                if (QueryEngine.sameValue(c.get(fk.column), v)) {
                    n += deleteRecord(child, c, done);
                }
            }
        }
        return n;
    }

    /** Writes the DataObject's changes: deletes, then adds in order, then updates. */
    private DataObject apply(DataObject dataObject) throws DataAccessException {
        if (dataObject == null) {
            throw new DataAccessException("No DataObject to write");
        }
        WritableDataObject d = (WritableDataObject) dataObject;
        return write(() -> {
            Set<Long> done = new HashSet<>();
            for (Row r : d.deleted) {
                TableData td = data(r.tableName);
                Record rec = find(td, r);
                if (rec != null) {
                    deleteRecord(td, rec, done);
                }
            }
            // rows that hold the key of a new row added later in the DataObject wait for it
            List<Row> pending = new ArrayList<>(d.addOrder);
            Set<Row> waiting = Collections.newSetFromMap(new IdentityHashMap<>());
            waiting.addAll(pending);
            while (!pending.isEmpty()) {
                boolean progress = false;
                for (Row r : new ArrayList<>(pending)) {
                    if (waitsFor(r, waiting)) {
                        continue;
                    }
                    insert(r, d);
                    pending.remove(r);
                    waiting.remove(r);
                    progress = true;
                }
                if (!progress) {
                    insert(pending.get(0), d); // fails with the reason
                }
            }
            for (Row r : d.updateOrder) {
                updateRecord(r);
            }
            // generated keys handed to rows of this DataObject
            for (List<Row> l : d.tables.values()) {
                for (Row r : l) {
                    for (Map.Entry<String, Object> e : r.values.entrySet()) {
                        e.setValue(Row.resolve(e.getValue()));
                    }
                }
            }
            d.changesWritten();
            return d;
        });
    }

    private static boolean waitsFor(Row row, Set<Row> waiting) {
        for (Object v : row.values.values()) {
            if (v instanceof Row.GeneratedKey) {
                Row.GeneratedKey gk = (Row.GeneratedKey) v;
                if (gk.value == null && gk.owner != row && waiting.contains(gk.owner)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ Persistence

    @Override
    public DataObject get(SelectQuery query) throws DataAccessException {
        if (query == null) {
            throw new DataAccessException("No query");
        }
        synchronized (lock) {
            QueryEngine.Result r;
            try {
                r = QueryEngine.select(query, this);
            } catch (RuntimeException e) {
                throw new DataAccessException("Query failed: " + e + " in " + QueryEngine.describe(query), e);
            }
            WritableDataObject d = new WritableDataObject();
            Set<Long> seen = new HashSet<>();
            for (Map<String, Map<String, Object>> tuple : r.tuples) {
                for (String t : r.selectedTables) {
                    Map<String, Object> rec = tuple.get(t);
                    if (rec instanceof Record && seen.add(((Record) rec).id)) {
                        d.addStored(toRow(data(t), (Record) rec));
                    }
                }
            }
            return d;
        }
    }

    @Override
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(new Table(tableName));
        q.addSelectColumn(new Column(tableName, "*"));
        q.setCriteria(criteria);
        return get(q);
    }

    @Override
    public DataObject get(String tableName, Row row) throws DataAccessException {
        synchronized (lock) {
            TableData td = data(tableName);
            WritableDataObject d = new WritableDataObject();
            for (Record rec : td.rows.values()) {
                if (row == null || sameOnSetColumns(td, rec, row)) {
                    d.addStored(toRow(td, rec));
                }
            }
            return d;
        }
    }

    private static boolean sameOnSetColumns(TableData td, Record rec, Row row) {
        for (Map.Entry<String, Object> e : row.values.entrySet()) {
            Object v = Row.resolve(e.getValue());
            if (v instanceof Row.GeneratedKey) {
                continue;
            }
            Object stored = rec.get(e.getKey());
            if (v == null ? stored != null : !QueryEngine.sameValue(stored, convert(td, e.getKey(), v))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return apply(dataObject);
    }

    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return apply(dataObject);
    }

    @Override
    public int update(UpdateQuery updateQuery) throws DataAccessException {
        return write(() -> {
            TableData td = touch(QueryEngine.tableOf(updateQuery));
            Map<String, Object> set = QueryEngine.updateValues(updateQuery);
            int n = 0;
            for (Map<String, Object> m : QueryEngine.targets(updateQuery, this)) {
                Record old = (Record) m;
                LinkedHashMap<String, Object> values = new LinkedHashMap<>(old);
                for (Map.Entry<String, Object> e : set.entrySet()) {
                    Schema.ColumnDef col = td.def.column(e.getKey());
                    values.put(col != null ? col.name : e.getKey(), convert(td, e.getKey(), e.getValue()));
                }
                checkTypes(td, values);
                putRecord(td, new Record(old.id, values), old);
                n++;
            }
            return n;
        });
    }

    @Override
    public int delete(Criteria criteria) throws DataAccessException {
        List<String> names = QueryEngine.tablesOf(criteria);
        if (names.isEmpty()) {
            throw new DataAccessException("Delete criteria names no table: " + criteria);
        }
        String table = names.get(0);
        return write(() -> {
            TableData td = data(table);
            Set<Long> done = new HashSet<>();
            int n = 0;
            for (Record rec : new ArrayList<>(td.rows.values())) {
                Map<String, Map<String, Object>> tuple = new LinkedHashMap<>();
                tuple.put(td.def.name, rec);
                if (QueryEngine.matches(criteria, tuple, this)) {
                    n += deleteRecord(td, rec, done);
                }
            }
            return n;
        });
    }

    @Override
    public int delete(Row row) throws DataAccessException {
        if (row == null) {
            throw new DataAccessException("No row to delete");
        }
        return write(() -> {
            TableData td = data(row.tableName);
            Record rec = find(td, row);
            Set<Long> done = new HashSet<>();
            if (rec != null) {
                return deleteRecord(td, rec, done);
            }
            int n = 0;
            boolean anySet = false;
            for (Object v : row.values.values()) {
                anySet |= !(Row.resolve(v) instanceof Row.GeneratedKey);
            }
            if (!anySet) {
                return 0;
            }
            for (Record r : new ArrayList<>(td.rows.values())) {
                if (sameOnSetColumns(td, r, row)) {
                    n += deleteRecord(td, r, done);
                }
            }
            return n;
        });
    }

    @Override
    public int delete(DeleteQuery deleteQuery) throws DataAccessException {
        return write(() -> {
            TableData td = data(QueryEngine.tableOf(deleteQuery));
            Set<Long> done = new HashSet<>();
            int n = 0;
            for (Map<String, Object> m : QueryEngine.targets(deleteQuery, this)) {
                n += deleteRecord(td, (Record) m, done);
            }
            return n;
        });
    }

    @Override
    public DataObject constructDataObject() throws DataAccessException {
        return new WritableDataObject();
    }
}
