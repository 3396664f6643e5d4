// Stand-in for the host server: the base of a table view's query set-up; the default adds nothing to the view's query.
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;

public class DCTableRetrieverAction {

    /** Adjusts the view's query before it runs; the query is run by whoever runs the view. */
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
    }
}
