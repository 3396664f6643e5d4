/*
 * Filters a package list view by deployment. For any office other than the local one, it also adds
 * that office's replication progress to each row. Both steps edit the SelectQuery given by the
 * view framework. The chosen IDs are then copied into request attributes before the base class
 * retrieves the rows.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.osd.server.constants.OSDConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeploymentApplicationsTRAction extends DMViewRetrieverAction {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String deploymentID = request.getParameter("deploymentID");
            String remoteOfficeID = request.getParameter("remoteOfficeID");
            Criteria deploymentIDCriteria = null;
            // The existing criteria are read before the join is added, and the join condition
            // lives in the Join itself, not in these criteria.
            Criteria queryCriteria = query.getCriteria();
            // The local office is recognised by a case-insensitive match against
            // OSDConstants.LOCAL_OFFICE.toString(), and for it no join or extra columns are added.
            if (remoteOfficeID != null && !remoteOfficeID.equals("") && !remoteOfficeID.equalsIgnoreCase(OSDConstants.LOCAL_OFFICE.toString())) {
                // A left join keeps packages that have no replication row for the office. The
                // rows are matched on package ID, version and office.
                Criteria remoteOfficeIDCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
                Criteria joinCriteria = new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_PACKAGE_ID"), Column.getColumn("PackageReplicationDetails", "PACKAGE_ID"), QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("PDPackageManagement", "PACKAGE_VERSION"), Column.getColumn("PackageReplicationDetails", "PACKAGE_VERSION"), QueryConstants.EQUAL))
                        .and(remoteOfficeIDCriteria);
                query.addJoin(new Join("PDPackageManagement", "PackageReplicationDetails", joinCriteria, Join.LEFT_JOIN));

                // Each column is aliased as table.column so it can be read by that name. For
                // packages with no matching row, the left join leaves both values null.
                query.addSelectColumn(Column.getColumn("PackageReplicationDetails", "REPLICATION_STATUS", "PackageReplicationDetails.REPLICATION_STATUS"));
                query.addSelectColumn(Column.getColumn("PackageReplicationDetails", "COMPLETED_PERCENT", "PackageReplicationDetails.COMPLETED_PERCENT"));
            }
            if (deploymentID != null && !deploymentID.equals("")) {
                deploymentIDCriteria = new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
                if (queryCriteria != null) {
                    queryCriteria = queryCriteria.and(deploymentIDCriteria);
                } else {
                    queryCriteria = deploymentIDCriteria;
                }
            }
            // With no deploymentID and no prior criteria, this sets null criteria.
            query.setCriteria(queryCriteria);
            // Both attributes are set even when the parameters are null or empty.
            request.setAttribute("deploymentID", deploymentID);
            request.setAttribute("remoteOfficeID", remoteOfficeID);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in DeploymentApplicationsTRAction...", e);
        }
        // Runs even if building the filter failed, so the view then loads with the query as
        // modified up to the exception.
        super.setCriteria(query, viewCtx);
    }
}
