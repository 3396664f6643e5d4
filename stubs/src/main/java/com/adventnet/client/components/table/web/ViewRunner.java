// Stand-in for the host server: runs one table view of the module from its definition in /osd-views.json (query, TRAction criteria, in-memory store, transformer rendering) and gives the rendered rows as JSON.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A view definition names its base table, its joins ({"table", "columns", "joinTable",
 * "joinColumns", "type": "INNER" or "LEFT", and "criteria" the joined row must also meet}), its
 * columns, the criteria its query starts with ({"column", "comparator" (a QueryConstants name),
 * "value"}, all of them to hold) and its TRAction and transformer classes. A column is either a
 * table column ("column": "Table.COLUMN", read under its "alias", "Table.COLUMN" by default),
 * selected by the query, or a named column ("name"), which the transformer fills; "hidden"
 * columns are selected for the transformer but not shown. The query runs as the TRAction leaves
 * it; each row's values are read under the alias (else the "Table.COLUMN" name) of every select
 * column the query then holds.
 */
public final class ViewRunner {

    private static final String DEFINITIONS = "/osd-views.json";

    private static Map<String, JSONObject> views;

    private ViewRunner() {
    }

    /** The definition of a view, or null when no view has that name. */
    public static synchronized JSONObject definition(String viewName) throws Exception {
        if (views == null) {
            Map<String, JSONObject> byName = new LinkedHashMap<>();
            try (InputStream in = ViewRunner.class.getResourceAsStream(DEFINITIONS)) {
                if (in == null) {
                    throw new IllegalStateException("No view definitions at " + DEFINITIONS);
                }
                JSONArray list = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("views");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject view = list.getJSONObject(i);
                    byName.put(view.getString("name"), view);
                }
            }
            views = byName;
        }
        return views.get(viewName);
    }

    /**
     * Runs the view for the request: {"viewName", "headers": [{"column", "VALUE", ...}],
     * "rows": [{column: {"VALUE", "PAYLOAD"}}]}. A cell its transformer does not render is left
     * out of its row; a column it does not render for the header is left out of the view.
     */
    public static JSONObject run(String viewName, HttpServletRequest request) throws Exception {
        JSONObject view = definition(viewName);
        if (view == null) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(view.getString("table")));
        JSONArray joins = view.optJSONArray("joins");
        for (int i = 0; joins != null && i < joins.length(); i++) {
            JSONObject join = joins.getJSONObject(i);
            String table = join.getString("table");
            String joinTable = join.getString("joinTable");
            String[] columns = strings(join.getJSONArray("columns"));
            String[] joinColumns = strings(join.getJSONArray("joinColumns"));
            int type = "LEFT".equalsIgnoreCase(join.optString("type")) ? Join.LEFT_JOIN : Join.INNER_JOIN;
            if (!join.has("criteria")) {
                query.addJoin(new Join(table, joinTable, columns, joinColumns, type));
                continue;
            }
            Criteria on = criteria(join.getJSONArray("criteria"));
            for (int k = 0; k < columns.length; k++) {
                on = on.and(new Criteria(Column.getColumn(joinTable, joinColumns[k]), Column.getColumn(table, columns[k]), QueryConstants.EQUAL));
            }
            query.addJoin(new Join(table, joinTable, on, type));
        }
        JSONArray columns = view.getJSONArray("columns");
        List<String[]> shown = new ArrayList<>();
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            String name = column.optString("column", null);
            if (name != null) {
                String alias = column.optString("alias", name);
                int dot = name.indexOf('.');
                query.addSelectColumn(Column.getColumn(name.substring(0, dot), name.substring(dot + 1), alias));
                name = alias;
            } else {
                name = column.getString("name");
            }
            if (!column.optBoolean("hidden")) {
                shown.add(new String[]{name, column.optString("header", name)});
            }
        }

        if (view.has("criteria")) {
            query.setCriteria(criteria(view.getJSONArray("criteria")));
        }

        ViewContext viewContext = new ViewContext(viewName, request);
        DCTableRetrieverAction action = (DCTableRetrieverAction) Class.forName(view.getString("traction")).getDeclaredConstructor().newInstance();
        action.setCriteria(query, viewContext);
        DefaultTransformer transformer = (DefaultTransformer) Class.forName(view.getString("transformer")).getDeclaredConstructor().newInstance();

        List<String> keys = new ArrayList<>();
        for (Object column : query.getSelectColumns()) {
            String alias = ((Column) column).getColumnAlias();
            keys.add(alias != null ? alias : column.toString());
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        Connection connection = RelationalAPI.getInstance().getConnection();
        try {
            DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataSet.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int k = 0; k < keys.size(); k++) {
                    row.put(keys.get(k), dataSet.getValue(k + 1));
                }
                rows.add(row);
            }
            dataSet.close();
        } finally {
            connection.close();
        }

        JSONArray headers = new JSONArray();
        List<String[]> rendered = new ArrayList<>();
        for (String[] column : shown) {
            TransformerContext header = new TransformerContext(viewContext, column[0], column[1], null);
            if (!transformer.checkIfColumnRendererable(header)) {
                continue;
            }
            transformer.renderHeader(header);
            JSONObject out = attributes(header.getRenderedAttributes());
            out.put("column", column[0]);
            headers.put(out);
            rendered.add(column);
        }
        JSONArray out = new JSONArray();
        for (Map<String, Object> row : rows) {
            JSONObject cells = new JSONObject();
            for (String[] column : rendered) {
                TransformerContext cell = new TransformerContext(viewContext, column[0], column[1], row);
                if (transformer.checkIfColumnRendererable(cell)) {
                    transformer.renderCell(cell);
                    cells.put(column[0], attributes(cell.getRenderedAttributes()));
                }
            }
            out.put(cells);
        }
        return new JSONObject().put("viewName", viewName).put("headers", headers).put("rows", out);
    }

    /** All of the conditions {"column", "comparator" (a QueryConstants name), "value"}. */
    private static Criteria criteria(JSONArray conditions) throws Exception {
        Criteria all = null;
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            String name = condition.getString("column");
            int dot = name.indexOf('.');
            Criteria criterion = new Criteria(Column.getColumn(name.substring(0, dot), name.substring(dot + 1)),
                    condition.isNull("value") ? null : condition.get("value"), QueryConstants.class.getField(condition.getString("comparator")).getInt(null));
            all = all == null ? criterion : all.and(criterion);
        }
        return all;
    }

    private static JSONObject attributes(Map<?, ?> attributes) {
        JSONObject out = new JSONObject();
        for (Map.Entry<?, ?> e : attributes.entrySet()) {
            out.put(String.valueOf(e.getKey()), e.getValue() == null ? JSONObject.NULL : JSONObject.wrap(e.getValue()));
        }
        return out;
    }

    private static String[] strings(JSONArray array) {
        String[] out = new String[array.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = array.getString(i);
        }
        return out;
    }
}
