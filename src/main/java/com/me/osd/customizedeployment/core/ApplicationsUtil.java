/*
 * Reads OSD package rows from the persistence layer, either alone or joined with the source URL,
 * version, template mapping, post-deployment action and deployment template tables. It also moves
 * a package inside the install order of each action set it is mapped to. Overloads that take an ID
 * or an ID list build a PACKAGE_ID criteria and pass it to the Criteria overload, which runs the
 * query. The Criteria-based query methods log a DataAccessException and return null, so callers
 * must handle a null DataObject. The class also sums stored package sizes in the database and
 * measures package folders on disk, through one instance shared via getInstance.
 */
package com.me.osd.customizedeployment.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationsUtil {
	private static Logger osdLogger = Logger.getLogger("OSDLogger");
	private static ApplicationsUtil applicationsUtil;

	private ApplicationsUtil() {

	}

	/**
	 * 
	 * @return ApplicationsUtil instance
	 * This method is used to get instance of ApplicationsUtil
	 */
	public static ApplicationsUtil getInstance() {
		// Creates the instance on the first call only; later calls get the same object, and the
		// class keeps no per-call state.
		applicationsUtil = (applicationsUtil == null) ? new ApplicationsUtil() : applicationsUtil;
		return applicationsUtil;
	}

	/**
	 * 
	 * @param criteria
	 * @return DataObject containing OSDPackage details
	 * This method is used to get DataObject containing OSDPackage details
	 */
	public DataObject getApplicationsDO(Criteria criteria) {
		DataObject applicationsDO = null;
		try {
			// On a DataAccessException this logs and returns null, so callers must check for null
			// as well as for an empty DataObject.
			applicationsDO = SyMUtil.getPersistence().get("OSDPackage", criteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications DO", e);
		}
		return applicationsDO;
	}
	
	/**
	 * 
	 * @param criteria
	 * @return DataObject containing details of the OSDPackage rows that are not deleted
	 * This method is used to get DataObject containing details of the OSDPackage rows that are not deleted
	 */
	public DataObject getActiveApplicationsDO(Criteria criteria) {
		DataObject applicationsDO = null;
		try {
			// IS_DELETED not equal to 1 keeps active packages: a row with IS_DELETED 0 passes and
			// a row with 1 is dropped.
			Criteria activeApplicationsCriteria = new Criteria(Column.getColumn("OSDPackage", "IS_DELETED"), 1, QueryConstants.NOT_EQUAL);
			// A null criteria becomes the active filter alone; otherwise both conditions must
			// hold, so PACKAGE_ID = 5 turns into PACKAGE_ID = 5 AND IS_DELETED != 1.
			criteria = (criteria == null) ? activeApplicationsCriteria : criteria.and(activeApplicationsCriteria);
			applicationsDO = getApplicationsDO(criteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications DO", e);
		}
		return applicationsDO;
	}
	
	/**
	 * 
	 * @param applicationsID
	 * @return DataObject containing details of the OSDPackage row that is not deleted
	 * This method is used to get DataObject containing details of the OSDPackage row that is not deleted
	 */
	public DataObject getActiveApplicationsDO(Long applicationsID) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationsID, QueryConstants.EQUAL);
			return getActiveApplicationsDO(criteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications DO", e);
			// Rethrowing e needs no throws clause because the called method already handles
			// DataAccessException, which leaves only unchecked exceptions; they are logged here
			// and still reach the caller.
			throw e;
		}	
	}
	
	/**
	 * 
	 * @param applicationsID
	 * @return DataObject containing OSDPackage Join OSDPackageSourceURL Join PackageToTemplateMapping Join PostDeploymentActions Join DeploymentTemplate details
	 * This method is used to get DataObject containing OSDPackage Join OSDPackageSourceURL Join PackageToTemplateMapping Join PostDeploymentActions Join DeploymentTemplate details
	 */
	public DataObject getActiveApplicationCompleteDO(Long applicationsID) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationsID, QueryConstants.EQUAL);
			// The Criteria overload adds the not-deleted filter, so for a deleted package this
			// gives an empty result, not its rows.
			return getActiveApplicationCompleteDO(criteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Application Files DO", e);
			throw e;
		}	
	}
	
	/**
	 * 
	 * @param criteria
	 * @return DataObject containing OSDPackage Join OSDPackageSourceURL Join PackageToTemplateMapping Join PostDeploymentActions Join DeploymentTemplate details
	 * This method is used to get DataObject containing OSDPackage Join OSDPackageSourceURL Join PackageToTemplateMapping Join PostDeploymentActions Join DeploymentTemplate details
	 */
	public DataObject getActiveApplicationCompleteDO(Criteria criteria) {
		DataObject applicationTemplateMappingDO = null;
		try {
			SelectQuery applicationsQuery = new SelectQueryImpl(Table.getTable("OSDPackage"));
			// The inner join drops packages that have no OSDPackageSourceURL row, while the left
			// joins below keep packages that have no template mapping or action set.
			applicationsQuery.addJoin(
					new Join("OSDPackage", "OSDPackageSourceURL",
							new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" },
							Join.INNER_JOIN));
			applicationsQuery.addJoin(new Join("OSDPackage", "PackageToTemplateMapping",
					new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" },
					Join.LEFT_JOIN));
			applicationsQuery.addJoin(new Join("PackageToTemplateMapping",
					"PostDeploymentActions", new String[] { "ACTIONS_ID" },
					new String[] { "ACTIONS_ID" }, Join.LEFT_JOIN));
			// The template STATUS test sits in the join condition, not the WHERE clause, so a
			// package linked to a template whose STATUS is not 1 is still returned, only without
			// that DeploymentTemplate row.
			Criteria templateCrit = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL);
			templateCrit = templateCrit.and(
					new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"),
							Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"),
							QueryConstants.EQUAL));
			applicationsQuery.addJoin(new Join("PostDeploymentActions",
					"DeploymentTemplate",templateCrit,
					Join.LEFT_JOIN));
			
			Criteria activeApplicationsCriteria = new Criteria(Column.getColumn("OSDPackage", "IS_DELETED"), 1, QueryConstants.NOT_EQUAL);
			criteria = (criteria == null) ? activeApplicationsCriteria : criteria.and(activeApplicationsCriteria);
			
			applicationsQuery.setCriteria(criteria);
			// Selecting "*" across all joined tables makes the DataObject carry rows for each
			// joined table, not only for OSDPackage.
			applicationsQuery.addSelectColumn(new Column(null, "*"));
			applicationTemplateMappingDO = SyMUtil.getPersistence().get(applicationsQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Application Files DO", e);
		}
		return applicationTemplateMappingDO;
	}

	/**
	 * 
	 * @param applicationsID
	 * @return DataObject containing OSDPackage details
	 * This method is used to get DataObject containing OSDPackage details
	 */
	public DataObject getApplicationsDO(Long applicationsID) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationsID, QueryConstants.EQUAL);
			return getApplicationsDO(criteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications DO", e);
			throw e;
		}
	}

	public DataObject getApplicationsDO(List applicationsIDList) {
		try {
			// A null list throws a NullPointerException from toArray, which is logged and
			// rethrown.
			Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationsIDList.toArray(), QueryConstants.IN);
			return getApplicationsDO(criteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications DO", e);
			throw e;
		}
	}

	/**
	 * Unlike getActiveApplicationCompleteDO, this joins DeploymentTemplate on TEMPLATE_ID alone,
	 * with no status test, and adds no IS_DELETED filter, so deleted packages match whenever the
	 * criteria allows them.
	 */
	public DataObject getApplicationsTemplatesMappingDO(Criteria criteria) {
		DataObject applicationTemplateMappingDO = null;
		try {
			SelectQuery applicationsQuery = new SelectQueryImpl(new Table("OSDPackage"));
			applicationsQuery.addJoin(new Join("OSDPackage", "OSDPackageSourceURL",
					new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, Join.INNER_JOIN));
			applicationsQuery.addJoin(new Join("OSDPackage", "PackageToTemplateMapping",
					new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, Join.LEFT_JOIN));
			applicationsQuery.addJoin(new Join("PackageToTemplateMapping", "PostDeploymentActions",
					new String[]{"ACTIONS_ID"}, new String[] { "ACTIONS_ID" }, Join.LEFT_JOIN));
			applicationsQuery.addJoin(new Join("PostDeploymentActions", "DeploymentTemplate",
					new String[]{"TEMPLATE_ID"}, new String[] { "TEMPLATE_ID" }, Join.LEFT_JOIN));
			applicationsQuery.setCriteria(criteria);
			applicationsQuery.addSelectColumn(new Column(null, "*"));
			applicationTemplateMappingDO = SyMUtil.getPersistence().get(applicationsQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications & Templates Mapping DO",
					e);
		}
		return applicationTemplateMappingDO;
	}

	public DataObject getApplicationsTemplatesMappingDO(List applicationsIDList) {
		try {
			// Same null-list behaviour as getApplicationsDO(List): the NullPointerException is
			// logged and rethrown.
			Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationsIDList.toArray(), QueryConstants.IN);
			return getApplicationsTemplatesMappingDO(criteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications & Templates Mapping DO",
					e);
			throw e;
		}
	}

	public DataObject getApplicationsFilesDO(Long applicationsID) {
		// No IS_DELETED filter is added, so a deleted package with this ID is still returned.
		return getApplicationsFilesDO(new Criteria(
				Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationsID, QueryConstants.EQUAL));
	}

	public DataObject getApplicationsFilesDO(Criteria applicationsCriteria) {
		DataObject applicationFilesDO = null;
		try {
			SelectQuery applicationsQuery = new SelectQueryImpl(new Table("OSDPackage"));
			// Both joins are inner, so only packages that have both a source URL row and a version
			// row appear.
			applicationsQuery.addJoin(new Join("OSDPackage", "OSDPackageSourceURL",
					new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, Join.INNER_JOIN));
			applicationsQuery.addJoin(new Join("OSDPackage", "OSDPackageVersion",
					new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, Join.INNER_JOIN));
			// A null criteria leaves the query unfiltered, which loads every package that passes
			// the two joins.
			if (applicationsCriteria != null) {
				applicationsQuery.setCriteria(applicationsCriteria);
			}
			applicationsQuery.addSelectColumn(new Column(null, "*"));
			applicationFilesDO = SyMUtil.getPersistence().get(applicationsQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications & Files DO",
					e);
		}
		return applicationFilesDO;
	}
	
	public DataObject getHTTPRepositoryDO(Criteria criteria) {
		DataObject httpRepoDO = null;
		try {
			// Same fetch pattern as getApplicationsDO, with null on failure, applied to
			// HTTPRepositoryHistory.
			httpRepoDO = SyMUtil.getPersistence().get("HTTPRepositoryHistory", criteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting HTTP Repo DO", e);
		}
		return httpRepoDO;
	}

	/**
	 * For every active template the package belongs to, moves the package behind the packages of
	 * the given application type in the install order and closes the gap it leaves behind.
	 */
	public void setNewApplicationsOrder(Long packageId, Integer newApplicationType) {
		try {

			// The first query loads the package with its template mappings and post-deployment
			// action rows; the template condition sits inside a left join, so it removes no action
			// rows.
			SelectQuery applicationsQuery = new SelectQueryImpl(Table.getTable("OSDPackage"));
			applicationsQuery.addJoin(new Join("OSDPackage", "PackageToTemplateMapping",
					new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, Join.LEFT_JOIN));
			applicationsQuery.addJoin(new Join("PackageToTemplateMapping", "PostDeploymentActions",
					new String[]{"ACTIONS_ID"}, new String[] { "ACTIONS_ID" }, Join.LEFT_JOIN));
			Criteria templateCrit = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL);
			templateCrit = templateCrit.and(
					new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"),
							Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"),
							QueryConstants.EQUAL));
			applicationsQuery.addJoin(new Join("PostDeploymentActions",
					"DeploymentTemplate",templateCrit,
					Join.LEFT_JOIN));

			Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);

			applicationsQuery.setCriteria(criteria);
			applicationsQuery.addSelectColumn(new Column(null, "*"));

			DataObject applicationTemplateMappingDO = SyMUtil.getPersistence().get(applicationsQuery);

			if (applicationTemplateMappingDO != null && !applicationTemplateMappingDO.isEmpty()) {
				// One pass per PostDeploymentActions row tied to the package; each action set has
				// its own install order, which is changed and saved on its own.
				Iterator<Row> actionIDIterator = applicationTemplateMappingDO.getRows("PostDeploymentActions");
				while (actionIDIterator.hasNext()) {
					Row actionRow = actionIDIterator.next();
					// The ID is read through toString and parsed, so this works whatever numeric
					// type the row holds.
					Long actionID = Long.parseLong(actionRow.get("ACTIONS_ID").toString());
					// Loads every mapping of this action set with its install order row and
					// package row; the inner joins drop mappings that lack either.
					SelectQuery orderQuery = new SelectQueryImpl(Table.getTable("PackageToTemplateMapping"));
					orderQuery.addJoin(new Join("PackageToTemplateMapping", "PackageInstallOrder",
							new String[] { "PACKAGE_MAPPING_ID" }, new String[] { "PACKAGE_MAPPING_ID" }, Join.INNER_JOIN));
					orderQuery.addJoin(new Join("PackageToTemplateMapping", "OSDPackage",
							new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, Join.INNER_JOIN));

					orderQuery.setCriteria(new Criteria(Column.getColumn("PackageToTemplateMapping", "ACTIONS_ID"), actionID, QueryConstants.EQUAL));

					orderQuery.addSelectColumn(new Column(null, "*"));
					DataObject orderDO = SyMUtil.getPersistence().get(orderQuery);

					if (!orderDO.isEmpty()) {
						// If the inner joins dropped this package's mapping, the row is null, and
						// the NullPointerException ends the whole method through the outer catch,
						// while action sets updated earlier stay saved.
						Row applnTemplateMapRow = orderDO.getRow("PackageToTemplateMapping", new Criteria(
								Column.getColumn("PackageToTemplateMapping", "PACKAGE_ID"), packageId, QueryConstants.EQUAL));
						Long applnTemplateMapID = Long.parseLong(applnTemplateMapRow.get("PACKAGE_MAPPING_ID").toString());

						Row installOrderRow = orderDO.getRow("PackageInstallOrder", new Criteria(
								Column.getColumn("PackageInstallOrder", "PACKAGE_MAPPING_ID"), applnTemplateMapID, QueryConstants.EQUAL));

						int oldIndex = Integer.parseInt(installOrderRow.get("PACKAGE_INSTALL_ORDER").toString());

						// Step 1 closes the gap: packages of other types that sit behind oldIndex
						// move forward by one. Rows of the new type stay as they are, and the
						// moved package is not behind itself, so it also stays.
						Iterator<Row> packageRows = orderDO.getRows("OSDPackage",
								new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), newApplicationType, QueryConstants.NOT_EQUAL));
						while (packageRows.hasNext()) {
							Row packageRow = packageRows.next();
							// Given a row, getRow follows the join from the package row to its
							// mapping row, and then from the mapping to its install order row.
							Row mapping = orderDO.getRow("PackageToTemplateMapping", packageRow);
							Row oldRow = orderDO.getRow("PackageInstallOrder", mapping);
							int installOrder = Integer.parseInt(oldRow.get("PACKAGE_INSTALL_ORDER").toString());
							if (installOrder > oldIndex) {
								oldRow.set("PACKAGE_INSTALL_ORDER", installOrder - 1);
								orderDO.updateRow(oldRow);
							}
						}

						// Step 2 finds the highest position held by a package of the new type; it
						// stays 0 when there is none.
						int lastNewIndex = 0;
						Iterator<Row> newPackageRows = orderDO.getRows("OSDPackage",
								new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), newApplicationType, QueryConstants.EQUAL));
						while (newPackageRows.hasNext()) {
							Row packageRow = newPackageRows.next();
							Row mapping = orderDO.getRow("PackageToTemplateMapping", packageRow);
							Row newRow = orderDO.getRow("PackageInstallOrder", mapping);
							int installOrder = Integer.parseInt(newRow.get("PACKAGE_INSTALL_ORDER").toString());
							// The moved package is excluded by ID, so its own position never
							// counts as the last new-type slot, even when its stored type already
							// equals the new one.
							if (installOrder > lastNewIndex && !packageId.equals(Long.valueOf(packageRow.get("PACKAGE_ID").toString()))) {
								lastNewIndex = installOrder;
							}
						}
						// Packages behind the new slot move back by one to make room for the
						// moved package.
						Iterator<Row> shiftRows = orderDO.getRows("PackageInstallOrder");
						while (shiftRows.hasNext()) {
							Row shiftRow = shiftRows.next();
							int installOrder = Integer.parseInt(shiftRow.get("PACKAGE_INSTALL_ORDER").toString());
							// The moved row is matched by PACKAGE_MAPPING_ID and skipped, because
							// it gets its slot right after this loop.
							if (installOrder > lastNewIndex && !shiftRow.get("PACKAGE_MAPPING_ID").equals(installOrderRow.get("PACKAGE_MAPPING_ID"))) {
								shiftRow.set("PACKAGE_INSTALL_ORDER", installOrder + 1);
								orderDO.updateRow(shiftRow);
							}
						}
						// Example: A of type T at 1, the package at 2, and B of another type at 3,
						// with new type T. Step 1 moves B to 2, step 2 gives 1, the shift moves B
						// back to 3, and the package lands at 2. With no T package, lastNewIndex
						// is 0, every other row moves back one, and the package goes to 1.
						installOrderRow.set("PACKAGE_INSTALL_ORDER", lastNewIndex + 1);
						orderDO.updateRow(installOrderRow);
						// Changes stay in memory until this call, which writes every modified row
						// of this action set in one update.
						SyMUtil.getPersistence().update(orderDO);

					}
				}

			}
		} catch (Exception e) {
			// Any failure is logged and stops the remaining action sets; sets already updated stay
			// saved.
			osdLogger.log(Level.SEVERE, "Exception setNewApplicationsOrder:", e);
		}
	}
	
	public Long getOSDApplicationsSize() throws Exception {
		// Sums FILE_SIZE over packages not marked deleted, using a raw connection from
		// RelationalAPI rather than the persistence layer.
		Long spaceUsed = 0l;
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		DataSet ds = null;
		Connection conn = null;
		try {
			ds = null;
			SelectQuery dfsQuery = new SelectQueryImpl(new Table("OSDPackage"));
			dfsQuery.setCriteria(new Criteria(Column.getColumn("OSDPackage", "IS_DELETED"), 1, QueryConstants.NOT_EQUAL));
			dfsQuery.addSelectColumn(
					new Column("OSDPackage", "FILE_SIZE").summation());
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(dfsQuery, conn);
			if (ds != null) {
				// The SUM gives a single row; its value is null when no active package exists, so
				// spaceUsed stays 0.
				while (ds.next()) {
					Object uniqueCount = ds.getValue(1);
					if (uniqueCount != null) {
						spaceUsed += Long.valueOf(uniqueCount.toString());
					}
				}
			} else {
				osdLogger.log(Level.INFO, "OSD package files is Empty");
			}
		} catch (Exception e) {
			// Errors are logged and the running total is still returned, so despite the throws
			// clause a failure reads as 0, not as an exception.
			osdLogger.log(Level.SEVERE, "Exception in OSD package storage calculator ", e);
		} finally {
			// The data set is closed before its connection; both calls run even when the query
			// fails, with either value possibly null.
			OSDUtil.getInstance().closeDataSet(ds);
			OSDUtil.getInstance().closeConnection(conn);
		}
		return spaceUsed;
	}
	
	public String getApplicationsSize(String folderPath, List<String> packageFileNames) {
		String size = "";
		try {
			// getApplicationSizeInBytes catches its own errors and returns 0, so this catch covers
			// only the formatting, and a failure there leaves the empty string.
			Long sizeInBytes = getApplicationSizeInBytes(folderPath, packageFileNames);
			size = OSDUtil.getInstance().getSizeString(sizeInBytes, false);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getting application size");
		}
		return size;
	}
	
	public Long getApplicationSizeInBytes(String filePath, List<String> packageFileNames) {
		Long sizeInBytes = 0l;
		try {
			// Outside SAS mode the path is taken as relative to the server bin folder and joined
			// with the platform separator; in SAS mode it is used as given.
			if (!CustomerInfoUtil.isSAS()) {
				filePath = ApiFactoryProvider.getUtilAccessAPI().getServerBinUrl() + File.separator + filePath;
			}
			// The folder and the file name list go to getFolderSize; any error leaves the result
			// at 0.
			sizeInBytes = OSDUtil.getInstance().getFolderSize(filePath, packageFileNames);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getting application size");
		}
		return sizeInBytes;
	}

	
}
