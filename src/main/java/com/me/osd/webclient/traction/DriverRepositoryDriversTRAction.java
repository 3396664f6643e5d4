/*
 * Limits a distinct hardware mapping list to one driver detail ID taken from the infID parameter,
 * echoes that ID to the page and then calls the parent view retriever.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DriverRepositoryDriversTRAction extends DMViewRetrieverAction
{
    private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");
    
    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String driverDetailsID = request.getParameter("infID");
            Criteria crit = null;
            // The blank check trims the value, but the untrimmed value is what the criterion
            // compares against.
            if ((driverDetailsID != null) && (!driverDetailsID.trim().equals(""))) {
                // With no view criteria the driver condition stands alone; otherwise it is ANDed
                // onto them.
                if (query.getCriteria() == null) {
                    crit = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"),
                            driverDetailsID, QueryConstants.EQUAL);
                } else {
                    crit = query.getCriteria().and(
                            new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"),
                                    driverDetailsID, QueryConstants.EQUAL));
                }
            }
            // Stored before the query changes, so the page receives the ID even if a later step
            // throws.
            request.setAttribute("infID", driverDetailsID);
            // Distinct rows are requested on every call, whether or not an ID was given.
            query.setDistinct(true);
            query.setCriteria(crit);
        } catch (Exception ex) {
            this.osdDriverLogger.log(Level.WARNING, "Caught Exception in DriverRepositoryDriversTRAction...", ex);
        }

        super.setCriteria(query, viewCtx);
    }
}
