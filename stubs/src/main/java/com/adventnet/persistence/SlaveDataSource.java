// Stand-in for the host server's persistence layer: the read-only data source, which is the same in-memory store.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;

/** Read-only connections; there is one store, so they are the store's connections. */
public class SlaveDataSource {

    public Connection getConnection() throws SQLException {
        return RelationalAPI.getInstance().getConnection();
    }
}
