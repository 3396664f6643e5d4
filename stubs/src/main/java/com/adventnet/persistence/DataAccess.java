// Stand-in for the host server's persistence layer: static reads from the in-memory store.
package com.adventnet.persistence;

import com.adventnet.ds.query.SelectQuery;

/** Static access to the store's Persistence. */
public final class DataAccess {

    private DataAccess() {
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return PersistenceStore.getPersistence().get(query);
    }
}
