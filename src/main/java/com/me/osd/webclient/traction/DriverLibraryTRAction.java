/*
 * Prepares the driver library table query by making its first select column distinct, sorting on
 * hardware ID and exposing the library path to the page before the parent retriever runs.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.me.osd.server.admin.OSDDriverLibrary;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DriverLibraryTRAction extends DCTableRetrieverAction
{
    private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");
    
    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        // Inserting the distinct copy at index 0 shifts the original first column to index 1,
        // which the next line removes.
        query.addSelectColumn(((Column) query.getSelectColumns().get(0)).distinct(), 0);
        query.removeSelectColumn(1);
        query.addSortColumn(new SortColumn("HardwareTargetOSMapping", "HARDWARE_ID", true));
        try {
            // A failure to read the library path is only logged; the query changes above are
            // already made.
            request.setAttribute("shareLocation", OSDDriverLibrary.getInstance().getLibraryPath());
        } catch (Exception ex) {
            this.osdDriverLogger.log(Level.WARNING, "Caught Exception in DriverLibraryTRAction...", ex);
        }

        super.setCriteria(query, viewCtx);
    }
}
