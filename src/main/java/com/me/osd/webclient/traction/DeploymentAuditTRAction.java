/*
 * Builds the filter for a deployment audit view from up to five request parameters: template,
 * task, status group, remote office and deployment type. Removed deployments are always excluded.
 * Each parameter that is present, non-empty and not "-1" adds one more condition ANDed onto the
 * view's own criteria. The task filter is resolved through OSDTaskConfigUtil to the task's latest
 * status row. After the query is set, every parameter is copied into a request attribute, and then
 * the base class runs the query.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.osd.server.util.OSDTaskConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeploymentAuditTRAction extends DMViewRetrieverAction {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String templateID = request.getParameter("templateID");
            String taskID = request.getParameter("taskID");
            String deploymentStatus = request.getParameter("deploymentStatus");
            String remoteOffice = request.getParameter("remoteOffice");
            String deploymentType = request.getParameter("deploymentType");
            // Stays empty when deploymentStatus matches none of the switch cases.
            int[] deploymentStatusArray = new int[0];
            Criteria templateIDCriteria = null;
            Criteria taskIDCriteria = null;
            Criteria deploymentStatusCriteria = null;
            Criteria queryCriteria = query.getCriteria();
            // This filter is applied on every request, so rows with IS_REMOVED equal to 1 are
            // never shown. It also makes queryCriteria non-null for the plain and() calls below.
            Criteria statusRemovedCri = new Criteria(Column.getColumn("DeploymentDetails", "IS_REMOVED"), 1, QueryConstants.NOT_EQUAL);
            if (queryCriteria != null) {
                queryCriteria = queryCriteria.and(statusRemovedCri);
            } else {
                queryCriteria = statusRemovedCri;
            }
            if (templateID != null && !templateID.equals("") && !templateID.equals("-1")) {
                templateIDCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
                queryCriteria = queryCriteria.and(templateIDCriteria);
            }
            if (taskID != null && !taskID.equals("") && !taskID.equals("-1")) {
                // Long.parseLong throws on a non-numeric taskID. The catch then skips setCriteria
                // and the attributes, so the view keeps its original criteria without even the
                // removed-row filter.
                Long taskStatusId = OSDTaskConfigUtil.getInstance().getLatestTaskStatusID(Long.parseLong(taskID));
                if (taskStatusId != null) {
                    taskIDCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusId, QueryConstants.EQUAL);
                } else {
                    // When the task has no status row, the filter compares against -1 instead of
                    // leaving the task condition out.
                    taskIDCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), -1, QueryConstants.EQUAL);
                }
                queryCriteria = queryCriteria.and(taskIDCriteria);
            }
            if (deploymentStatus != null && !deploymentStatus.equals("") && !deploymentStatus.equals("-1")) {
                // each filter value selects a group of deployment status codes
                switch (deploymentStatus) {
                    // Example: deploymentStatus "2" gives DEPLOYMENT_STATUS IN (2, 23, 31).
                    case "0":
                        deploymentStatusArray = new int[]{0, 25, 27, 30, 33, 34};
                        break;
                    case "1":
                        deploymentStatusArray = new int[]{1, 7, -2, 6, 8, 9, 10, 11, 12, 19, 20, 21, 24, 29, 36, 37};
                        break;
                    case "2":
                        deploymentStatusArray = new int[]{2, 23, 31};
                        break;
                    default:
                        break;
                }
                deploymentStatusCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), deploymentStatusArray, QueryConstants.IN);
                queryCriteria = queryCriteria.and(deploymentStatusCriteria);
            }
            // Here an empty remoteOffice is ruled out with isEmpty, which has the same effect as
            // the equals("") checks above.
            if (remoteOffice != null && !remoteOffice.equals("-1") && !remoteOffice.isEmpty()) {
                Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOffice, QueryConstants.EQUAL);
                queryCriteria = (queryCriteria != null) ? queryCriteria.and(remoteOfficeCriteria) : remoteOfficeCriteria;
            }
            if (deploymentType != null && !deploymentType.equals("-1") && !deploymentType.isEmpty()) {
                Criteria deploymentCriteria = null;
                // Values outside 1 to 5 match no case, leave deploymentCriteria null and add no
                // filter. A non-numeric value throws and ends in the catch.
                switch (Integer.parseInt(deploymentType)) {
                    case 1:
                        // Type 1 requires a set TASK_COMPLETED_AT that is not -3 and excludes
                        // DEPLOYMENT_TYPE 4.
                        deploymentCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), null, QueryConstants.NOT_EQUAL);
                        deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), -3, QueryConstants.NOT_EQUAL));
                        deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_TYPE"), 4, QueryConstants.NOT_EQUAL));
                        break;
                    case 2:
                        // Example: deploymentType "2" adds DEPLOYMENT_TYPE equal to 2 AND
                        // TASK_COMPLETED_AT equal to null.
                        deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_TYPE"), 2, QueryConstants.EQUAL);
                        deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), null, QueryConstants.EQUAL));
                        break;
                    case 3:
                        deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_TYPE"), 3, QueryConstants.EQUAL);
                        break;
                    case 4:
                        deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_TYPE"), 4, QueryConstants.EQUAL);
                        break;
                    case 5:
                        // Type 5 reverses type 1's -3 check: it needs a set TASK_COMPLETED_AT
                        // equal to -3 and has no DEPLOYMENT_TYPE condition.
                        deploymentCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), null, QueryConstants.NOT_EQUAL);
                        deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), -3, QueryConstants.EQUAL));
                        break;
                }
                if (deploymentCriteria != null) {
                    queryCriteria = (queryCriteria != null) ? queryCriteria.and(deploymentCriteria) : deploymentCriteria;
                }
            }
            query.setCriteria(queryCriteria);
            // The raw parameters, null or "-1" included, are stored unchanged as request
            // attributes.
            request.setAttribute("templateID", templateID);
            request.setAttribute("taskID", taskID);
            request.setAttribute("deploymentStatus", deploymentStatus);
            request.setAttribute("remoteOffice", remoteOffice);
            request.setAttribute("deploymentType", deploymentType);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in DeploymentAuditTRAction...", e);
        }
        // Runs whether or not the filter building above succeeded.
        super.setCriteria(query, viewCtx);
    }

}
