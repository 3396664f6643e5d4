/*
 * Restricts the deployment task view to current, uncommitted, non-always-active tasks whose target
 * type is not 2, then optionally to one template, a comma list of templates and a branch office
 * read from the request. Each filter is ANDed onto the query's existing criteria, the inputs are
 * written back as request attributes, and the parent setCriteria runs afterwards even if building
 * the filter threw.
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

public class DeploymentTaskTRAction extends DMViewRetrieverAction {

	private Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void setCriteria(final SelectQuery query, final ViewContext viewCtx) {
		try {
			final HttpServletRequest request = viewCtx.getRequest();
			final String template = request
					.getParameter("template");
			String templateIDs = request
					.getParameter("templateIDs");
			final String remoteOffice = request
					.getParameter("remoteOffice");
			Criteria templateCriteria = null;
			Criteria queryCriteria = query.getCriteria();
			
			// A task row qualifies when CURRENT_EXECUTION is true or null, COMMITTED is 0 and
			// ALWAYS_ACTIVE is false; the OR pair is built first and then ANDed with the other
			// two.
			Criteria lastExecutionCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "CURRENT_EXECUTION"), true, QueryConstants.EQUAL);
			lastExecutionCrit = lastExecutionCrit.or(Column.getColumn("OSDDeploymentTaskStatus", "CURRENT_EXECUTION"), null, QueryConstants.EQUAL);
			Criteria taskCommitCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL);
			taskCommitCrit = taskCommitCrit.and(Column.getColumn("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE"), Boolean.FALSE, QueryConstants.EQUAL);
			lastExecutionCrit = lastExecutionCrit.and(taskCommitCrit);

			Criteria taskTargetType = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TARGET_TYPE"), 2, QueryConstants.NOT_EQUAL);
			taskTargetType = lastExecutionCrit.and(taskTargetType);

			if (queryCriteria != null) { 
				queryCriteria = queryCriteria.and(taskTargetType);
			}
			else
			{
				queryCriteria = taskTargetType;
			}
			
			// Null, empty, -- and -1 mean no template filter, both for the single template and for
			// the list.
			if ((template != null) && (!template.equals(""))
					&& (!template.equals("--")) && (!template.equals("-1"))) {
				templateCriteria = new Criteria(
						Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"),
						template, QueryConstants.EQUAL);

				if (queryCriteria != null) {
					queryCriteria = queryCriteria.and(templateCriteria);
				} else {
					queryCriteria = templateCriteria;
				}
			}
			if ((templateIDs != null) && (!templateIDs.equals(""))
						&& (!templateIDs.equals("--")) && (!templateIDs.equals("-1"))) {
					// Only outer spaces are trimmed before splitting, so 3,5 gives the IN list 3
					// and 5 while 3, 5 keeps a leading space on the second ID.
					templateIDs = templateIDs.trim();
					templateCriteria = new Criteria(
							Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"),
							templateIDs.split(","), QueryConstants.IN);
					if (queryCriteria != null) {
						queryCriteria = queryCriteria.and(templateCriteria);
					} else {
						queryCriteria = templateCriteria;
					}
			}

			if ((remoteOffice != null) && (!remoteOffice.equals("-1"))
					&& (!remoteOffice.isEmpty()) && (!remoteOffice.equalsIgnoreCase("null"))) {
					Criteria remoteOfficeCriteria = new Criteria(
						Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"),
						remoteOffice, QueryConstants.EQUAL);
						// queryCriteria is never null here because the task filter was assigned
						// above, so the office filter is always ANDed on when an office is given.
						queryCriteria = queryCriteria != null ? queryCriteria.and(remoteOfficeCriteria) : queryCriteria;
			}

			query.setCriteria(queryCriteria);

			request.setAttribute("template", template);
			request.setAttribute("templateIDs", templateIDs);
			request.setAttribute("remoteOffice", remoteOffice);
		} catch (final Exception e) {
			this.osdLogger.log(Level.WARNING,
					"Caught Exception in DeploymentAuditTRAction...", e);
		}

		super.setCriteria(query, viewCtx);
	}

}
