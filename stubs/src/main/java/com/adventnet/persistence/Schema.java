// Stand-in for the host server's persistence layer: reads the table schema from the classpath file /osd-schema.txt instead of the host's data dictionary.
package com.adventnet.persistence;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tables, columns, types, keys and foreign keys of the in-memory store. Loaded once from the
 * classpath resource {@code /osd-schema.txt}. Internal to the stand-in.
 */
public final class Schema {

    static final Logger LOGGER = Logger.getLogger("com.adventnet.persistence");

    static final class ColumnDef {
        final String name;
        final String type;
        boolean pk;
        boolean generated;
        Object defaultValue;

        ColumnDef(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    static final class ForeignKey {
        final String table;
        final String column;
        final String refTable;
        final String refColumn;
        final boolean cascade;

        ForeignKey(String table, String column, String refTable, String refColumn, boolean cascade) {
            this.table = table;
            this.column = column;
            this.refTable = refTable;
            this.refColumn = refColumn;
            this.cascade = cascade;
        }
    }

    static final class TableDef {
        final String name;
        final boolean declared;
        final LinkedHashMap<String, ColumnDef> columns = new LinkedHashMap<>();
        final Map<String, ColumnDef> columnsUpper = new LinkedHashMap<>();
        final List<String> pk = new ArrayList<>();
        final List<ForeignKey> foreignKeys = new ArrayList<>();

        TableDef(String name, boolean declared) {
            this.name = name;
            this.declared = declared;
        }

        ColumnDef column(String column) {
            if (column == null) {
                return null;
            }
            ColumnDef def = columns.get(column);
            return def != null ? def : columnsUpper.get(column.toUpperCase(Locale.ROOT));
        }
    }

    private static final Object LOCK = new Object();
    private static volatile boolean loaded;
    private static final Map<String, TableDef> TABLES = new LinkedHashMap<>();
    private static final Map<String, TableDef> TABLES_UPPER = new LinkedHashMap<>();
    private static final Map<String, TableDef> UNDECLARED = new LinkedHashMap<>();
    /** Foreign keys by referenced table (upper-case name). */
    private static final Map<String, List<ForeignKey>> REFERRING = new LinkedHashMap<>();
    private static final Set<String> WARNED = Collections.synchronizedSet(new HashSet<>());

    private Schema() {
    }

    /** Loads /osd-schema.txt once; later calls do nothing. */
    static void load() {
        if (loaded) {
            return;
        }
        synchronized (LOCK) {
            if (loaded) {
                return;
            }
            try (InputStream in = Schema.class.getResourceAsStream("/osd-schema.txt")) {
                if (in == null) {
                    LOGGER.log(Level.WARNING, "Schema resource /osd-schema.txt not found; every table is kept as set");
                } else {
                    parse(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not read schema /osd-schema.txt", e);
            }
            loaded = true;
        }
    }

    private static void parse(BufferedReader reader) throws Exception {
        TableDef current = null;
        List<ForeignKey> fks = new ArrayList<>();
        String line;
        int lineNo = 0;
        while ((line = reader.readLine()) != null) {
            lineNo++;
            line = stripComment(line).trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] tok = line.split("\\s+");
            String kw = tok[0].toUpperCase(Locale.ROOT);
            if (kw.equals("TABLE") && tok.length >= 2) {
                current = new TableDef(tok[1], true);
                TABLES.put(current.name, current);
                TABLES_UPPER.put(current.name.toUpperCase(Locale.ROOT), current);
            } else if (kw.equals("COLUMN") && tok.length >= 3 && current != null) {
                ColumnDef col = new ColumnDef(tok[1], normalizeType(tok[2]));
                for (int i = 3; i < tok.length; i++) {
                    String t = tok[i].toUpperCase(Locale.ROOT);
                    if (t.equals("PK")) {
                        col.pk = true;
                    } else if (t.equals("GENERATED")) {
                        col.generated = true;
                    } else if (t.equals("DEFAULT")) {
                        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\S+").matcher(line);
                        int end = line.length();
                        for (int k = 0; k <= i && m.find(); k++) {
                            end = m.end();
                        }
                        col.defaultValue = parseDefault(col, line.substring(end).trim(), lineNo);
                        break;
                    }
                }
                current.columns.put(col.name, col);
                current.columnsUpper.put(col.name.toUpperCase(Locale.ROOT), col);
                if (col.pk) {
                    current.pk.add(col.name);
                }
            } else if (kw.equals("FK") && tok.length >= 3 && current != null) {
                int dot = tok[2].indexOf('.');
                if (dot < 0) {
                    LOGGER.log(Level.WARNING, "Schema line {0}: FK without Table.COLUMN: {1}", new Object[]{lineNo, line});
                    continue;
                }
                boolean cascade = tok.length >= 4 && tok[3].equalsIgnoreCase("CASCADE");
                fks.add(new ForeignKey(current.name, tok[1], tok[2].substring(0, dot), tok[2].substring(dot + 1), cascade));
            } else {
                LOGGER.log(Level.WARNING, "Schema line {0} not understood: {1}", new Object[]{lineNo, line});
            }
        }
        for (ForeignKey fk : fks) {
            TableDef owner = TABLES.get(fk.table);
            owner.foreignKeys.add(fk);
            REFERRING.computeIfAbsent(fk.refTable.toUpperCase(Locale.ROOT), k -> new ArrayList<>()).add(fk);
        }
    }

    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' || c == '\'') {
                quoted = !quoted;
            } else if (c == '#' && !quoted && (i == 0 || Character.isWhitespace(line.charAt(i - 1)))) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    private static Object parseDefault(ColumnDef col, String text, int lineNo) {
        if (text.length() >= 2 && ((text.startsWith("\"") && text.endsWith("\"")) || (text.startsWith("'") && text.endsWith("'")))) {
            text = text.substring(1, text.length() - 1);
        } else if (text.equalsIgnoreCase("NULL")) {
            return null;
        }
        try {
            return convert(col.type, text);
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Schema line {0}: default {1} does not fit type {2}", new Object[]{lineNo, text, col.type});
            return text;
        }
    }

    private static String normalizeType(String type) {
        String t = type.toUpperCase(Locale.ROOT);
        int paren = t.indexOf('(');
        if (paren > 0) {
            t = t.substring(0, paren);
        }
        switch (t) {
            case "BIGINT": case "LONG":
                return "BIGINT";
            case "INTEGER": case "INT": case "TINYINT": case "SMALLINT":
                return "INTEGER";
            case "BOOLEAN": case "BOOL": case "BIT":
                return "BOOLEAN";
            case "DOUBLE": case "DECIMAL": case "NUMERIC":
                return "DOUBLE";
            case "FLOAT": case "REAL":
                return "FLOAT";
            case "TIMESTAMP": case "DATETIME": case "DATE":
                return "TIMESTAMP";
            default:
                return "CHAR";
        }
    }

    static TableDef table(String name) {
        load();
        if (name == null) {
            return null;
        }
        TableDef def = TABLES.get(name);
        if (def == null) {
            def = TABLES_UPPER.get(name.toUpperCase(Locale.ROOT));
        }
        return def;
    }

    /** The declared table, or a table without declared columns (warned once). */
    static TableDef tableOrUndeclared(String name) {
        TableDef def = table(name);
        if (def != null) {
            return def;
        }
        synchronized (UNDECLARED) {
            def = UNDECLARED.get(name);
            if (def == null) {
                def = new TableDef(name, false);
                UNDECLARED.put(name, def);
                if (WARNED.add(name)) {
                    LOGGER.log(Level.WARNING, "Table {0} is not in the schema; its rows are kept as set", name);
                }
            }
        }
        return def;
    }

    /** Foreign keys of other tables that point at the given table. */
    static List<ForeignKey> referring(String table) {
        load();
        List<ForeignKey> list = REFERRING.get(table.toUpperCase(Locale.ROOT));
        return list == null ? Collections.emptyList() : list;
    }

    /** Declared type (BIGINT, INTEGER, BOOLEAN, CHAR, DOUBLE, FLOAT, TIMESTAMP) or null. */
    public static String typeOf(String table, String column) {
        TableDef def = table(table);
        ColumnDef col = def == null ? null : def.column(column);
        return col == null ? null : col.type;
    }

    /** Declared column names of a table in schema order (empty when undeclared). */
    public static List<String> columnsOf(String table) {
        TableDef def = table(table);
        return def == null ? Collections.emptyList() : new ArrayList<>(def.columns.keySet());
    }

    /** Converts a value to a schema type; throws IllegalArgumentException when it does not fit. */
    public static Object convert(String type, Object v) {
        if (v == null || type == null) {
            return v;
        }
        try {
            switch (type) {
                case "BIGINT":
                case "TIMESTAMP":
                    if (v instanceof Long) {
                        return v;
                    }
                    if (v instanceof Number) {
                        return ((Number) v).longValue();
                    }
                    if (v instanceof java.util.Date) {
                        return ((java.util.Date) v).getTime();
                    }
                    if (v instanceof Boolean) {
                        return ((Boolean) v) ? 1L : 0L;
                    }
                    if (v instanceof CharSequence) {
                        String s = v.toString().trim();
                        try {
                            return Long.parseLong(s);
                        } catch (NumberFormatException e) {
                            if (type.equals("TIMESTAMP")) {
                                return java.sql.Timestamp.valueOf(s).getTime();
                            }
                            double d = Double.parseDouble(s);
                            if (d == Math.rint(d)) {
                                return (long) d;
                            }
                            throw e;
                        }
                    }
                    break;
                case "INTEGER":
                    if (v instanceof Integer) {
                        return v;
                    }
                    if (v instanceof Number) {
                        return ((Number) v).intValue();
                    }
                    if (v instanceof Boolean) {
                        return ((Boolean) v) ? 1 : 0;
                    }
                    if (v instanceof CharSequence) {
                        String s = v.toString().trim();
                        try {
                            return Integer.parseInt(s);
                        } catch (NumberFormatException e) {
                            double d = Double.parseDouble(s);
                            if (d == Math.rint(d)) {
                                return (int) d;
                            }
                            throw e;
                        }
                    }
                    break;
                case "BOOLEAN":
                    if (v instanceof Boolean) {
                        return v;
                    }
                    if (v instanceof Number) {
                        return ((Number) v).intValue() != 0;
                    }
                    if (v instanceof CharSequence) {
                        String s = v.toString().trim();
                        if (s.equalsIgnoreCase("true") || s.equals("1")) {
                            return Boolean.TRUE;
                        }
                        if (s.equalsIgnoreCase("false") || s.equals("0")) {
                            return Boolean.FALSE;
                        }
                    }
                    break;
                case "DOUBLE":
                    if (v instanceof Double) {
                        return v;
                    }
                    if (v instanceof Number) {
                        return ((Number) v).doubleValue();
                    }
                    if (v instanceof CharSequence) {
                        return Double.parseDouble(v.toString().trim());
                    }
                    break;
                case "FLOAT":
                    if (v instanceof Float) {
                        return v;
                    }
                    if (v instanceof Number) {
                        return ((Number) v).floatValue();
                    }
                    if (v instanceof CharSequence) {
                        return Float.parseFloat(v.toString().trim());
                    }
                    break;
                default:
                    return v instanceof String ? v : v.toString();
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Value '" + v + "' does not fit type " + type);
        }
        throw new IllegalArgumentException("Value '" + v + "' (" + v.getClass().getName() + ") does not fit type " + type);
    }

    /** True when the value already has the Java type of the schema type. */
    static boolean fits(String type, Object v) {
        if (v == null || type == null) {
            return true;
        }
        switch (type) {
            case "BIGINT": case "TIMESTAMP":
                return v instanceof Long;
            case "INTEGER":
                return v instanceof Integer;
            case "BOOLEAN":
                return v instanceof Boolean;
            case "DOUBLE":
                return v instanceof Double;
            case "FLOAT":
                return v instanceof Float;
            default:
                return v instanceof String;
        }
    }
}
