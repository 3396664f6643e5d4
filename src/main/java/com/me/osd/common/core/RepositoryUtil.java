/*
 * Builds database select queries over the driver library, share repository, branch office,
 * credential and hardware model tables, and returns their rows as DataObjects. Callers reach the
 * query methods through one shared instance from getInstance. Each method creates a SelectQuery on
 * a base table, adds inner joins so that only rows with a match in every joined table come back,
 * and applies a fixed or caller-supplied criteria. It then runs the query through the persistence
 * layer from SyMUtil. A DataAccessException is logged as a warning and becomes a null return, so
 * callers must check for null. The methods share no state beyond the logger and the stored
 * instance, and can be called in any order.
 */
package com.me.osd.common.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

// Respository DB level utilities keep it here
public class RepositoryUtil {

    /**
     * Logger named OSDLogger; each query method reports its DataAccessException here as a WARNING
     * with the exception attached.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Shared instance handed out by getInstance; it stays null until the first call.
     */
    private static RepositoryUtil repositoryUtil = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private RepositoryUtil() {

    }

    /**
     * Creates the instance on the first call and returns that same stored object on every later
     * call.
     */
    public static RepositoryUtil getInstance() {
        repositoryUtil = repositoryUtil == null ? new RepositoryUtil() : repositoryUtil;
        return repositoryUtil;
    }

    /**
     * Wraps the single ID in a one-element list and delegates, so the result matches the list
     * overload: for ID 12 it queries DRIVER_DETAILS_ID IN (12).
     */
    public DataObject getDriverDetailsDO(Long driverDetailsID) {
        List<Long> driverDetailsIDList = new ArrayList<Long>();
        driverDetailsIDList.add(driverDetailsID);
        return getDriverDetailsDO(driverDetailsIDList);
    }

    /**
     * Returns the details rows for the given IDs together with their hardware/OS mapping, library
     * path and share repository rows, or null on a DataAccessException.
     */
    public DataObject getDriverDetailsDO(List<Long> driverDetailsIDList) {
        DataObject driverDO = null;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));

            // Inner joins drop any details row that lacks a HardwareTargetOSMapping row, and any
            // mapping without a matching path or repository; a details ID reached through two
            // mapping rows yields two joined rows.
            selectQuery.addJoin(new Join("DriverLibraryDetails", "HardwareTargetOSMapping", new String[]{"DRIVER_DETAILS_ID"}, new String[]{"DRIVER_DETAILS_ID"}, Join.INNER_JOIN));
            // DRIVER_PATH in the mapping holds a DriverLibraryPath ID, and LIBRARY_ID on the next
            // join holds a ShareRepository ID.
            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[]{"DRIVER_PATH"}, new String[]{"DRIVER_LIBRARY_PATH_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[]{"LIBRARY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));

            // Requests '*' rather than named columns, so columns of every joined table are
            // selected.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            // IN criteria over the list's elements; duplicates in the list do not duplicate rows,
            // since IN only tests membership.
            Criteria createMediaCri = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), driverDetailsIDList.toArray(), QueryConstants.IN);

            selectQuery.setCriteria(createMediaCri);
            // Only DataAccessException is caught; other runtime exceptions from the query
            // propagate to the caller.
            driverDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while get Driver details DO", e);
        }
        return driverDO;
    }

    /**
     * Returns share repository rows joined to their branch office links and filtered by the
     * caller's criteria, which may name columns of either table; a repository linked to three
     * offices comes back with three link rows, and one with no link is left out.
     */
    public DataObject getShareRepositoryDO(Criteria criteria) {
        DataObject shareRepoDO = null;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ShareRepository"));

            selectQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));

            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            selectQuery.setCriteria(criteria);
            shareRepoDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while get Share Repository DO", e);
        }
        return shareRepoDO;
    }

    /**
     * Like getShareRepositoryDO, but it also joins branch office details and the repository's
     * credential, so a repository whose SHARE_CREDENTIAL_ID has no Credential row, or whose office
     * has no details row, is excluded.
     */
    public DataObject getShareRepositoryCredentialDO(Criteria criteria) {
        DataObject shareRepoDO = null;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ShareRepository"));
            selectQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ShareRepository", "Credential", new String[]{"SHARE_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            selectQuery.setCriteria(criteria);
            shareRepoDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while get Share Repository Credential DO", e);
        }
        return shareRepoDO;
    }

    /**
     * Starts from DriverLibrary and reaches the repository through LIBRARY_ID and then its branch
     * office links; the caller's criteria can filter on any of the three tables.
     */
    public DataObject getDriverLibraryDO(Criteria criteria) {
        DataObject shareRepoDO = null;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverLibrary"));

            selectQuery.addJoin(new Join("DriverLibrary", "ShareRepository", new String[]{"LIBRARY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));

            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            selectQuery.setCriteria(criteria);
            shareRepoDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while get Driver Library DO", e);
        }
        return shareRepoDO;
    }

    /**
     * Loads every hardware-to-model mapping row that has a manufacturer, with no filter, so the
     * result grows with the whole mapping table.
     */
    public DataObject getManufacturerDO() {
        DataObject manufacturerDO = null;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HardwareIDModelMapping"));

            selectQuery.addJoin(new Join("HardwareIDModelMapping", "Manufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            manufacturerDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while get Driver Manufacturer DO", e);
        }
        return manufacturerDO;
    }

    /**
     * Runs the same unfiltered scan as getManufacturerDO plus the Model join, so a mapping row
     * appears only when both its model and its manufacturer exist.
     */
    public DataObject getModelDOForFilter() {
        DataObject modelDO = null;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HardwareIDModelMapping"));

            selectQuery.addJoin(new Join("HardwareIDModelMapping", "Model", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("HardwareIDModelMapping", "Manufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            modelDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while get Driver Model DO", e);
        }
        return modelDO;
    }

    /**
     * Returns storage rows (library path, repository location and credential ID, INF file name)
     * for the given driver detail IDs whose repository is linked to branch office remoteOfficeID,
     * or null on a DataAccessException.
     */
    public DataObject getDriverStorageDO(List drivers, Long remoteOfficeID) {
        DataObject driverDO = null;

        try {
            SelectQuery infQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));

            infQuery.addJoin(new Join("DriverLibraryDetails", "HardwareTargetOSMapping", new String[]{"DRIVER_DETAILS_ID"}, new String[]{"DRIVER_DETAILS_ID"}, Join.INNER_JOIN));
            infQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[]{"LIBRARY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            // This join exists only so that the criteria below can filter on BRANCH_OFFICE_ID;
            // none of its columns are selected.
            infQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));

            infQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[]{"DRIVER_PATH"}, new String[]{"DRIVER_LIBRARY_PATH_ID"}, Join.INNER_JOIN));

            infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
            // The only aggregated column: it reports the latest DRIVER_CREATED_TIME within each
            // group formed by the GROUP BY below.
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_CREATED_TIME").maximum());

            infQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
            infQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
            infQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
            infQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_CREDENTIAL_ID"));

            infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"));
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"));
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
            infQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));

            Criteria mediaLocalDriversCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), drivers.toArray(), QueryConstants.IN);

            // Both conditions must hold: for drivers [5, 7] and office 3, only rows for detail 5
            // or 7 stored in a repository linked to office 3 remain.
            mediaLocalDriversCriteria = mediaLocalDriversCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));

            infQuery.setCriteria(mediaLocalDriversCriteria);
            infQuery.setDistinct(true);

            // Lists exactly the eleven non-aggregated selected columns, as SQL requires when MAX
            // is used; a select column added without adding it here would break the query on
            // databases that enforce this.
            List groupList = new ArrayList();
            groupList.add(new Column("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
            groupList.add(new Column("ShareRepository", "SHARE_REPOSITORY_ID"));
            groupList.add(new Column("ShareRepository", "STORAGE_LOCATION"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
            groupList.add(new Column("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
            groupList.add(new Column("HardwareTargetOSMapping", "LIBRARY_ID"));
            groupList.add(new Column("HardwareTargetOSMapping", "DRIVER_PATH"));
            groupList.add(new Column("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
            groupList.add(new Column("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
            groupList.add(new Column("ShareRepository", "SHARE_CREDENTIAL_ID"));

            GroupByClause groupByClause = new GroupByClause(groupList);
            infQuery.setGroupByClause(groupByClause);

            driverDO = SyMUtil.getPersistence().get(infQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getting Driver DO...", e);
        }

        return driverDO;
    }

    /**
     * Runs the same query as getShareRepositoryDO with an ordering on SHARE_REPOSITORY_ID added,
     * for callers that need the repositories in ID order.
     */
    public DataObject getSortedShareRepositoryDO(Criteria criteria) {
        DataObject shareRepoDO = null;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ShareRepository"));

            selectQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));

            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), true));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            selectQuery.setCriteria(criteria);
            shareRepoDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while get Sorted Share Repository DO", e);
        }
        return shareRepoDO;
    }
}
