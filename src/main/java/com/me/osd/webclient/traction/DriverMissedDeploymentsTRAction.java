/*
 * Filters a deployment table to driver installations whose status matches 0, optionally for one
 * driver ID taken from the request, and passes the query on to the parent view retriever.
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

public class DriverMissedDeploymentsTRAction extends DMViewRetrieverAction
{
    private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String driverID = request.getParameter("driverID");
            Criteria crit = null;
            Criteria cri = query.getCriteria();
            // Empty or "-1" means no driver filter, leaving only the status condition.
            if ((driverID != null) && (!driverID.equals("")) && (!driverID.equals("-1"))) {
                crit = new Criteria(Column.getColumn("PDDriverInstallation", "DRIVER_ID"), driverID,
                        QueryConstants.EQUAL);
                // Existing view criteria are kept by combining them with the driver condition.
                if (cri != null) {
                    cri = cri.and(crit);
                } else {
                    cri = crit;
                }
            }
            // This status condition is added on every request, whether or not a driver ID was
            // given.
            Criteria statusCri = new Criteria(Column.getColumn("PDDriverInstallation", "STATUS"), Integer.valueOf(0),
                    0);
            cri = (cri != null) ? cri.and(statusCri) : statusCri;

            query.setCriteria(cri);

            // The raw parameter, including null or "-1", is echoed back for the page.
            request.setAttribute("driverID", driverID);
        } catch (Exception ex) {
            this.osdDriverLogger.log(Level.WARNING, "Caught Exception in DriverMissedDeploymentsTRAction...", ex);
        }

        // Runs even when an exception was logged, with whatever criteria were set before it.
        super.setCriteria(query, viewCtx);
    }
}
