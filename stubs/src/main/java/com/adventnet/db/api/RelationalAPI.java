// Stand-in for the host server's persistence layer: runs select queries on the in-memory store and hands out connection tokens; no SQL engine behind them.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryEngine;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.PersistenceStore;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/** Query access to the store. */
public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private RelationalAPI() {
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /**
     * A connection token for executeQuery. It can be closed; there is no SQL engine behind it, so
     * any other JDBC call fails.
     */
    public Connection getConnection() throws SQLException {
        boolean[] closed = {false};
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "close":
                            closed[0] = true;
                            return null;
                        case "isClosed":
                            return closed[0];
                        case "getAutoCommit":
                            return true;
                        case "setAutoCommit":
                        case "commit":
                        case "rollback":
                            return null;
                        case "toString":
                            return "in-memory store connection";
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            throw new SQLFeatureNotSupportedException(
                                    "The in-memory store runs no SQL: Connection." + method.getName());
                    }
                });
    }

    /** The values of the query's select columns, read by label or index. */
    public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
        try {
            return PersistenceStore.executeQuery(query);
        } catch (RuntimeException e) {
            throw new SQLException("Query failed: " + e + " in " + QueryEngine.describe(query), e);
        }
    }

    /** Readable SQL-like text of the query. */
    public String getSelectSQL(SelectQuery query) {
        return QueryEngine.describe(query);
    }
}
