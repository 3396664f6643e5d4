/*
 * Filters the deployment template view by template status, image, USMT backup and branch office
 * taken from the request. It adds MAX of the task COMMITTED flag and groups on the template's
 * displayed columns, so each template yields one row however many task rows join to it. The status
 * filter is always applied, the others only when their parameter is present, and all are ANDed
 * onto the query's existing criteria before the inputs are saved as request attributes and the
 * parent setCriteria runs.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeploymentTemplateTRAction extends DMViewRetrieverAction {

	private Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void setCriteria(final SelectQuery query, final ViewContext viewCtx) {

		try {
			// MAX over the joined task rows turns the per-task COMMITTED flag into one value per
			// template group; the alias keeps the table-qualified name.
			Column taskStatusColumn = Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED").maximum();
			taskStatusColumn.setColumnAlias("OSDDeploymentTaskInfo.COMMITTED");

			query.addSelectColumn(taskStatusColumn);

			final HttpServletRequest request = viewCtx.getRequest();
			final String deploymentTemplateStatus = request
					.getParameter("templateStatus");
			final String imageID = request
					.getParameter("imageID");
			final String backupID = request
					.getParameter("backupID");
			final String remoteOffice = request
					.getParameter("remoteOffice");
			Criteria deploymentStatusCriteria = null;
			Criteria queryCriteria = query.getCriteria();
			final List groupList = new ArrayList();
			// Grouping on these template, image, action, repository and branch columns collapses
			// the rows from joined tasks to one per template.
			groupList.add(new Column("DeploymentTemplate", "TEMPLATE_ID"));
			groupList.add(new Column("DeploymentTemplate", "TEMPLATE_NAME"));
			groupList.add(new Column("DeploymentTemplate", "TARGET_DISK"));
			groupList.add(new Column("DeploymentTemplate", "STATUS"));
			groupList.add(new Column("DeploymentTemplate", "CREATED_BY"));
			groupList.add(new Column("DeploymentTemplate", "CREATED_TIME"));
			groupList.add(new Column("DeploymentTemplate", "LAST_UPDATED_TIME"));
			groupList.add(new Column("DeploymentTemplate", "DISK_STYLE_ACTION"));
			groupList.add(new Column("ImageDetails", "IMAGE_ID"));
			groupList.add(new Column("ImageDetails", "IMAGE_NAME"));
			groupList.add(new Column("ImageDetails", "CAPTURED_OS"));
			groupList.add(new Column("ImageDetails", "DISK_STYLE"));
			groupList.add(new Column("PostDeploymentActions", "MACHINE_ACTION"));
			groupList.add(new Column("TargetComputerDetails", "SET_COMPUTER_NAME"));
			groupList.add(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
			groupList.add(new Column("DeploymentTemplate", "DEPLOYMENT_TYPE"));
			groupList.add(new Column("ShareRepository", "STORAGE_LOCATION"));
			groupList.add(new Column("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"));			
			groupList.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));


			final GroupByClause groupByClause = new GroupByClause(groupList);
			query.setGroupByClause(groupByClause);

			// Status 2 and missing status fall back to status 1
			if ((deploymentTemplateStatus != null)
					&& (!deploymentTemplateStatus.equals(""))
					&&
					Integer.parseInt(deploymentTemplateStatus) != 2) {
				// Any other value is compared as given, so templateStatus 0 selects STATUS 0; a
				// non-integer value throws in the test above, skipping every filter and request
				// attribute.
				deploymentStatusCriteria = new Criteria(
						Column.getColumn("DeploymentTemplate", "STATUS"),
						deploymentTemplateStatus, QueryConstants.EQUAL);
			} else {
				deploymentStatusCriteria = new Criteria(
						Column.getColumn("DeploymentTemplate", "STATUS"),
						Integer.valueOf(1), QueryConstants.EQUAL);
			}
			
			// Image and backup filters are ANDed onto the status criteria, which is never null at
			// this point.
			if ((imageID != null)
					&& (!imageID.equals(""))) {
				deploymentStatusCriteria = deploymentStatusCriteria.and(new Criteria(
						Column.getColumn("DeploymentTemplate", "IMAGE_ID"),
						imageID, QueryConstants.EQUAL));
			}
		
			if ((backupID != null)
					&& (!backupID.equals(""))) {
					// The inner join keeps only templates whose post-deployment actions are linked
					// to the requested USMT backup.
					query.addJoin(new Join("PostDeploymentActions", "USMTBackupToTemplateRel", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.INNER_JOIN));
					deploymentStatusCriteria = deploymentStatusCriteria.and(new Criteria(
							Column.getColumn("USMTBackupToTemplateRel", "USMT_BACKUP_ID"),
							backupID, QueryConstants.EQUAL));
			}

			if (queryCriteria == null) {
				queryCriteria = deploymentStatusCriteria;
			}
			else{
				queryCriteria = queryCriteria.and(deploymentStatusCriteria);
			}

			// Null, empty, -1 and the text null mean no office filter; since the status criteria
			// was always added, queryCriteria is non-null and the office filter is ANDed on
			// whenever one is given.
			if ((remoteOffice != null) && (!remoteOffice.equals("-1"))
					&& (!remoteOffice.isEmpty()) && (!remoteOffice.equalsIgnoreCase("null"))) {
					Criteria remoteOfficeCriteria = new Criteria(
						Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"),
						remoteOffice, QueryConstants.EQUAL);
						queryCriteria = queryCriteria != null ? queryCriteria.and(remoteOfficeCriteria) : queryCriteria;
			}

			query.setCriteria(queryCriteria);
			request.setAttribute("templateStatus", deploymentTemplateStatus);
			request.setAttribute("imageID", imageID);
			request.setAttribute("backupID", backupID);
			request.setAttribute("remoteOffice", remoteOffice);
		} catch (final Exception e) {
			this.osdLogger.log(Level.WARNING,
					"Caught Exception in DeploymentAuditTRAction...", e);
		}

		// Runs even after a failure above, with whatever criteria the query then holds.
		super.setCriteria(query, viewCtx);
	}

}
