// Stand-in for the host server's persistence layer: one row of a table of the in-memory store, held as a detached copy with its values converted to the schema types.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A row of a table. A new row holds a placeholder in each GENERATED column until it is stored;
 * copying the placeholder into another row (a foreign key) hands that row the generated id.
 * Values are converted to the column's schema type; undeclared columns keep what was set; a
 * column never set reads as its DEFAULT or null. Changing a row does not change the store until
 * it is written through a DataObject.
 */
public class Row {

    /** The id a GENERATED column gets when its row is stored. */
    static final class GeneratedKey {
        final String table;
        final String column;
        final Row owner;
        Object value;

        GeneratedKey(String table, String column, Row owner) {
            this.table = table;
            this.column = column;
            this.owner = owner;
        }

        @Override
        public String toString() {
            return value != null ? value.toString() : "<generated " + table + "." + column + ">";
        }
    }

    final String tableName;
    final Schema.TableDef def;
    final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /** Id of the stored record this row was read from (0 for a new row). */
    long storeRowId;

    public Row(String tableName) {
        this.def = Schema.tableOrUndeclared(tableName);
        this.tableName = def.name;
        for (Schema.ColumnDef col : def.columns.values()) {
            if (col.generated) {
                values.put(col.name, new GeneratedKey(def.name, col.name, this));
            }
        }
    }

    private Row(Schema.TableDef def) {
        this.def = def;
        this.tableName = def.name;
    }

    /** A detached copy of stored values. */
    static Row copyOf(Schema.TableDef def, Map<String, Object> stored, long storeRowId) {
        Row r = new Row(def);
        r.values.putAll(stored);
        r.storeRowId = storeRowId;
        return r;
    }

    /** A copy of this row (same stored identity, same values). */
    Row copy() {
        Row r = new Row(def);
        r.values.putAll(values);
        r.storeRowId = storeRowId;
        return r;
    }

    String columnKey(String column) {
        Schema.ColumnDef col = def.column(column);
        if (col != null) {
            return col.name;
        }
        if (column != null && !values.containsKey(column)) {
            for (String k : values.keySet()) {
                if (k.equalsIgnoreCase(column)) {
                    return k;
                }
            }
        }
        return column;
    }

    boolean isSet(String column) {
        return values.containsKey(columnKey(column));
    }

    static Object resolve(Object v) {
        if (v instanceof GeneratedKey && ((GeneratedKey) v).value != null) {
            return ((GeneratedKey) v).value;
        }
        return v;
    }

    public Object get(String columnName) {
        String key = columnKey(columnName);
        if (values.containsKey(key)) {
            Object v = values.get(key);
            Object r = resolve(v);
            if (r != v) {
                values.put(key, r);
            }
            return r;
        }
        Schema.ColumnDef col = def.column(key);
        return col == null ? null : col.defaultValue;
    }

    public void set(String columnName, Object value) {
        String key = columnKey(columnName);
        value = resolve(value);
        Schema.ColumnDef col = def.column(key);
        if (col != null && value != null && !(value instanceof GeneratedKey)) {
            try {
                value = Schema.convert(col.type, value);
            } catch (IllegalArgumentException e) {
                // kept as given; the store refuses it when the row is written
            }
        }
        values.put(key, value);
    }

    /** Sets the values in column order (the order of getColumns()). */
    public void setAll(List values) {
        List<String> columns = getColumns();
        for (int i = 0; i < values.size() && i < columns.size(); i++) {
            set(columns.get(i), values.get(i));
        }
    }

    /** Sets each column of the map. */
    public void setAll(Map values) {
        for (Object e : values.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
            set(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    /** Column names: the schema's columns in order, then any other column set on the row. */
    public List<String> getColumns() {
        List<String> out = new ArrayList<>(def.columns.keySet());
        for (String k : values.keySet()) {
            if (!def.columns.containsKey(k)) {
                out.add(k);
            }
        }
        return out;
    }

    /** Values in the order of getColumns(). */
    public List getValues() {
        List<Object> out = new ArrayList<>();
        for (String c : getColumns()) {
            out.add(get(c));
        }
        return out;
    }

    /** Every column with its value (defaults for unset declared columns). */
    Map<String, Object> view() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String c : getColumns()) {
            m.put(c, get(c));
        }
        return m;
    }

    @Override
    public String toString() {
        return tableName + view();
    }
}
