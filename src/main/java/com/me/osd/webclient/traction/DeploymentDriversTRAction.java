/*
 * Narrows the deployment drivers table view to the request's deployment, install-status and branch
 * filters before the framework runs it. A grouped subquery picks each driver's highest zip file
 * ID, which is joined in place of the raw relation table and then to its replication status,
 * either limited to one branch or across all branches. Rows are grouped per driver installation so
 * the replication statuses collapse into one text column, built by a different function on MSSQL.
 * Criteria are ANDed onto whatever the query already had, the inputs are stored back as request
 * attributes, and the parent setCriteria runs last, even after a failure.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.osd.server.constants.OSDConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeploymentDriversTRAction extends DMViewRetrieverAction {

	private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

	@Override
	public void setCriteria(final SelectQuery query, final ViewContext viewCtx) {

		try {
			final HttpServletRequest request = viewCtx.getRequest();
			// The view's unique ID decides below whether the missed-drivers join and filter apply.
			final String viewName = viewCtx.getUniqueId();

			final String deploymentID = request
					.getParameter("deploymentID");
			final String deploymentDeviceInstallationStatus = request
					.getParameter("deploymentDeviceInstallationStatus");
			// remoteOfficeID may be absent; null, empty, -1 and the local office ID all mean no
			// branch filter.
			String branchOfficeID = request.getParameter("remoteOfficeID");

			// Latest zip file per driver
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ZipFileDriverFolderRel"));
			subQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "DRIVER_DETAILS_ID"));
			// MAX keeps each driver's highest zip ID, and aliasing it back to ZIP_FILE_ID lets
			// outer references to ZipFileDriverFolderRel.ZIP_FILE_ID resolve to that maximum.
			// Example: driver 7 with zip files 3 and 9 yields the single row (7, 9).
			Column maxZipFileIDColumn = Column.getColumn("ZipFileDriverFolderRel", "ZIP_FILE_ID").maximum();
			maxZipFileIDColumn.setColumnAlias("ZIP_FILE_ID");
			subQuery.addSelectColumn(maxZipFileIDColumn);
			List subQueryGroupList = new ArrayList();
			subQueryGroupList.add(Column.getColumn("ZipFileDriverFolderRel", "DRIVER_DETAILS_ID"));
			GroupByClause subQueryGroupByClause = new GroupByClause(subQueryGroupList);
			subQuery.setGroupByClause(subQueryGroupByClause);


			// The derived table reuses the name ZipFileDriverFolderRel, so the later joins and
			// columns written against that table read the one-row-per-driver result instead of
			// every zip file.
			DerivedTable derivedTable = new DerivedTable("ZipFileDriverFolderRel", subQuery);
			query.addJoin(new Join(Table.getTable("DriverLibraryDetails"), derivedTable, new String[]{"DRIVER_DETAILS_ID"}, new String[]{"DRIVER_DETAILS_ID"}, 1));
			boolean isBranchOfficeFilter = branchOfficeID != null && !branchOfficeID.equals("") && !branchOfficeID.equals("-1") && !branchOfficeID.equals(OSDConstants.LOCAL_OFFICE.toString());
			// With a branch, replication rows are matched on zip ID and branch together; otherwise
			// every branch's row for the zip is joined, giving one row per branch.
			if (isBranchOfficeFilter) {
				// The branch condition sits in the join, so a driver with no record for this branch
				// keeps one row with null status columns.
				Criteria replicationJoinCriteria = new Criteria(Column.getColumn("ZipFileDriverFolderRel", "ZIP_FILE_ID"), Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_ID"), 0)
						.and(new Criteria(Column.getColumn("ZipFileROReplicationStatus", "BRANCH_OFFICE_ID"), branchOfficeID, 0));
				query.addJoin(new Join("ZipFileDriverFolderRel", "ZipFileROReplicationStatus", replicationJoinCriteria, 1));
			} else {
				query.addJoin(new Join("ZipFileDriverFolderRel", "ZipFileROReplicationStatus", new String[]{"ZIP_FILE_ID"}, new String[]{"ZIP_FILE_ID"}, 1));
			}
			
			// Grouping on the installation and driver display columns folds the per-branch
			// replication rows back to one row per driver installation, with their statuses
			// gathered by the aggregate column added below.
			List groupList = new ArrayList();
			groupList.add(Column.getColumn("PDDriverInstallation", "DRIVER_INSTALLATION_ID"));
			groupList.add(Column.getColumn("PDDriverInstallation", "STATUS"));
			groupList.add(Column.getColumn("PDDriverInstallation", "REMARKS"));
			groupList.add(Column.getColumn("DeploymentDriverDetails", "DRIVER_ID"));
			groupList.add(Column.getColumn("DeploymentDriverDetails", "DRIVER_NAME"));
			groupList.add(Column.getColumn("DeploymentDriverDetails", "DESCRIPTION"));
			groupList.add(Column.getColumn("DeploymentDriverDetails", "DEVICE_CLASS"));
			groupList.add(Column.getColumn("DeviceInstancePath", "DEVICE_INSTANCE_PATH"));
			groupList.add(Column.getColumn("Manufacturer", "MANUFACTURER_NAME"));
			
			

			GroupByClause groupByClause = new GroupByClause(groupList);
			query.setGroupByClause(groupByClause);
			
			Column driverReplicationStatusConcat;
			
			// Only the active database name chooses the function; any name other than mssql takes
			// the single-argument form.
			if (DBUtil.getActiveDBName().equals("mssql")) 
			{
				String concat = "ARRAY_STRING_ARRAY_ARG_3_JOIN_SUB_QUERY_2_CONDITION";
				// On MSSQL the function receives the status column together with the tables and
				// column pairs linking replication status, latest zip, driver library, INF details
				// and installation, plus the branch ID, which is null when the request carries
				// none.
				driverReplicationStatusConcat = Column.createFunction(concat,new Object[]{
																							Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_REPLICATION_STATUS"),
																							Table.getTable("ZipFileROReplicationStatus"),
																							Column.getColumn("ZipFileDriverFolderRel", "DRIVER_DETAILS_ID"),
																							Column.getColumn("ZipFileDriverFolderRel","ZIP_FILE_ID"),
																							Column.getColumn("ZipFileDriverFolderRel","ZIP_FILE_ID").getColumnAlias(),
																							Table.getTable("ZipFileDriverFolderRel"),
																							Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_ID"),
																							Column.getColumn("ZipFileDriverFolderRel", "ZIP_FILE_ID"),
																							Table.getTable("DriverLibraryDetails"),
																							Column.getColumn("ZipFileDriverFolderRel", "DRIVER_DETAILS_ID"),
																							Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"),
																							Table.getTable("DeploymentDriverINFDetails"),
																							Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"),
																							Column.getColumn("DeploymentDriverINFDetails", "DRIVER_DETAILS_ID"),
																							Column.getColumn("DeploymentDriverINFDetails", "DRIVER_INSTALLATION_ID"),
																							Column.getColumn("PDDriverInstallation", "DRIVER_INSTALLATION_ID"),
																							Column.getColumn("ZipFileROReplicationStatus", "BRANCH_OFFICE_ID"),branchOfficeID
																							});
			}
			else		
			{
				String concat = "ARRAY_STRING_ARRAY_ARG";
				Column driverReplicationStatus = Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_REPLICATION_STATUS");
				driverReplicationStatusConcat = Column.createFunction(concat,new Object[]{driverReplicationStatus});
			}
			// The alias names the combined status column in the view, and CHAR makes it handled as
			// text.
			driverReplicationStatusConcat.setColumnAlias("DriverReplicationStatus");
			driverReplicationStatusConcat.setDataType("CHAR");
			query.addSelectColumn(driverReplicationStatusConcat);

			Criteria queryCriteria = query.getCriteria();

			// A missing or empty deploymentID adds no deployment filter.
			if ((deploymentID != null) && (!deploymentID.equals(""))) {
				final Criteria deploymentIDCriteria = new Criteria(
						Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID,
						QueryConstants.EQUAL);

				if (queryCriteria != null) {
					queryCriteria = queryCriteria.and(deploymentIDCriteria);
				} else {
					queryCriteria = deploymentIDCriteria;
				}
			}

			// -3 means no status filter; a value that is not an integer throws, jumping to the
			// catch so none of the criteria built here are set and no request attributes are
			// stored.
			if ((deploymentDeviceInstallationStatus != null)
					&& (!deploymentDeviceInstallationStatus.equals("-3"))) {
				int[] driverInstallationStatusArray = null;

				switch (Integer.parseInt(deploymentDeviceInstallationStatus)) {
				case 0:
					driverInstallationStatusArray = new int[] { 0 };
					break;
				case 1:
					// Status 1 covers success and reboot codes: the success array is copied first
					// and the reboot codes follow it, so with 2 success and 1 reboot code the
					// result holds 3 codes with the reboot code last.
					driverInstallationStatusArray = new int[OSDConstants.DRIVER_INSTALLATION_SUCCESS_STATUS.length
							+ OSDConstants.DRIVER_INSTALLATION_REBOOT_STATUS.length];
					System.arraycopy(OSDConstants.DRIVER_INSTALLATION_SUCCESS_STATUS, 0, driverInstallationStatusArray,
							0, OSDConstants.DRIVER_INSTALLATION_SUCCESS_STATUS.length);
					System.arraycopy(OSDConstants.DRIVER_INSTALLATION_REBOOT_STATUS, 0, driverInstallationStatusArray,
							OSDConstants.DRIVER_INSTALLATION_SUCCESS_STATUS.length,
							OSDConstants.DRIVER_INSTALLATION_REBOOT_STATUS.length);
					break;
				case 4:
					driverInstallationStatusArray = OSDConstants.DRIVER_INSTALLATION_FAILURE_STATUS;
					break;
				case -1:
					driverInstallationStatusArray = new int[] { -2, -1 };
					break;
				// Any other status code gives an empty IN list.
				default:
					driverInstallationStatusArray = new int[0];
				}

				final Criteria deploymentDeviceInstallationStatusCriteria = new Criteria(
						Column.getColumn("PDDriverInstallation", "STATUS"), driverInstallationStatusArray,
						QueryConstants.IN);

				if (queryCriteria != null) {
					queryCriteria = queryCriteria.and(deploymentDeviceInstallationStatusCriteria);
				} else {
					queryCriteria = deploymentDeviceInstallationStatusCriteria;
				}
			}
			
			// Accepting a null BRANCH_OFFICE_ID keeps drivers whose join found no record for the
			// branch, as well as those with a record for it.
			if (isBranchOfficeFilter) {
				Criteria branchOfficeCriteria = new Criteria(
					Column.getColumn("ZipFileROReplicationStatus", "BRANCH_OFFICE_ID"), branchOfficeID,
					QueryConstants.EQUAL);
				branchOfficeCriteria = branchOfficeCriteria.or(new Criteria(
					Column.getColumn("ZipFileROReplicationStatus", "BRANCH_OFFICE_ID"), null,
					QueryConstants.EQUAL));
				if (queryCriteria != null) {
					queryCriteria = queryCriteria.and(branchOfficeCriteria);
				} else {
					queryCriteria = branchOfficeCriteria;
				}
			}

			// Only the MissedDeploymentDrivers view joins DeploymentDetails and hides deployments
			// flagged as removed.
			if (viewName.equalsIgnoreCase("MissedDeploymentDrivers")) {
				query.addJoin(new Join("PDDriverInstallation", "DeploymentDetails",
						new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, 2));

				// Without an earlier filter the IS_REMOVED filter becomes the only criteria.
				final Criteria notRemovedCriteria = new Criteria(Column.getColumn("DeploymentDetails", "IS_REMOVED"),
						Integer.valueOf(0), 0);
				queryCriteria = (queryCriteria != null) ? queryCriteria.and(notRemovedCriteria) : notRemovedCriteria;
			}

			// The combined criteria replace the query's own, which were read earlier and ANDed in;
			// null is passed when no filter applied and the query had none.
			query.setCriteria(queryCriteria);

			// The raw filter values, possibly null, are kept on the request for later reads while
			// it is handled.
			request.setAttribute("deploymentID", deploymentID);
			request.setAttribute("deploymentDeviceInstallationStatus", deploymentDeviceInstallationStatus);
			request.setAttribute("branchOfficeID", branchOfficeID);
		} catch (final Exception e) {
			this.osdDriverLogger.log(Level.WARNING, "Caught Exception in DeploymentDriversTRAction...", e);
		}

		// Sits outside the try, so the parent builds the view even when filtering failed partway.
		super.setCriteria(query, viewCtx);
	}

}
