/*
 * Shapes the driver-library query behind a media drivers table. setCriteria adds joins and columns
 * for manufacturer and model names, and limits rows to the allowed driver classes and to the
 * driver IDs listed in selectedDrivers. When mediaID is given, it also limits rows to that media's
 * selected PE drivers and adds their status and remarks. Drivers listed in failedDrivers are
 * sorted first, and when a driverCacheTimestamp is given the collected IDs go to DriverService to
 * clear remarks. The driver's columns form one GROUP BY, so each driver yields one row, and
 * exceptions are logged before the superclass hook runs.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.osd.common.api.v1.service.DriverService;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;

public class MediaDriversSelectedTRAction extends DMViewRetrieverAction
{

    private Logger osdLogger =  Logger.getLogger("OSDLogger");
    /**
     * Created once per action instance and used only to clear remarks when driverCacheTimestamp is
     * present.
     */
    DriverService driverService = new DriverService();

    public MediaDriversSelectedTRAction()
    {
    }

    /**
     * setCriteria
     *
     * @param query SelectQuery
     * @param viewCtx ViewContext
     */
    public void setCriteria(SelectQuery query, ViewContext viewCtx)
    {
        try {

            HttpServletRequest request = viewCtx.getRequest();
            String failedDriver = request.getParameter("failedDrivers");
            String mediaID = request.getParameter("mediaID");
            String driverCache = request.getParameter("driverCacheTimestamp");
            // Collects the IDs from selectedDrivers and then failedDrivers for the remarks
            // cleanup; an ID that appears in both lists is added twice.
            ArrayList<Long> driverIDs = new ArrayList<Long>();
            Long[] driverIDsToLong = null;
            // A left join keeps drivers whose target OS mapping has no matching version row.
            query.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[]{"TARGET_OS_ID"}, new String[]{"TARGET_OS_VERSION_ID"}, Join.LEFT_JOIN));
            // With a mediaID, the SelectedPEDrivers join and its STATUS and REMARKS columns are
            // added; the same check later adds these columns to the GROUP BY and filters on
            // PE_MEDIA_ID, so all three checks must stay in step.
            if(mediaID!=null && !mediaID.equalsIgnoreCase("")){
                query.addJoin(new Join("DriverLibraryDetails", "SelectedPEDrivers", new String[]{"DRIVER_DETAILS_ID"},new String[]{"PE_MEDIA_DRIVER_ID"}, Join.LEFT_JOIN));
                Column column = new Column("SelectedPEDrivers","STATUS");
                column.setColumnAlias("SelectedPEDrivers.STATUS");
                column.setDataType("INTEGER");
                query.addSelectColumn(column);
                column = new Column("SelectedPEDrivers","REMARKS");
                column.setColumnAlias("SelectedPEDrivers.REMARKS");
                column.setDataType("CHAR");
                query.addSelectColumn(column);
            }
            // The driver's identifying columns form the GROUP BY, so each driver yields one row.
            List<Column> groupList = new ArrayList<Column>();
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_VERSION"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_PROVIDER"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_CLASS"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_DATE"));
            if(mediaID!=null && !mediaID.equalsIgnoreCase("")){
                groupList.add(new Column("SelectedPEDrivers", "STATUS"));
                groupList.add(new Column("SelectedPEDrivers", "REMARKS"));
            }

            // On MSSQL, the name columns use a function that is given the whole join chain from
            // Manufacturer or Model through HardwareIDModelMapping, HardwareIDList and
            // HardwareTargetOSMapping to DriverLibraryDetails.DRIVER_DETAILS_ID. Other databases
            // get a one-argument function over the name column itself. Both branches use the
            // aliases ManufacturerNames and ModelNames, so readers of the result need not know
            // which database is active.
            if (DBUtil.getActiveDBName().equalsIgnoreCase("mssql")) {
                String concat = "ARRAY_STRING_ARRAY_ARG_3_JOIN";
                Column maufacturerConcat = Column.createFunction(concat, new Object[]{Column.getColumn("Manufacturer", "MANUFACTURER_NAME"), Table.getTable("Manufacturer"),Table.getTable("HardwareIDModelMapping"), Column.getColumn("HardwareIDModelMapping", "MANUFACTURER_ID"), Column.getColumn("Manufacturer","MANUFACTURER_ID"),Table.getTable("HardwareIDList"),Column.getColumn("HardwareIDModelMapping","HARDWARE_ID_LIST_ID"),Column.getColumn("HardwareIDList","HARDWARE_ID_LIST_ID"), Table.getTable("HardwareTargetOSMapping"),Column.getColumn("HardwareIDList","HARDWARE_ID_LIST_ID"), Column.getColumn("HardwareTargetOSMapping","HARDWARE_ID"),Column.getColumn("HardwareTargetOSMapping","DRIVER_DETAILS_ID"),Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID")});
                maufacturerConcat.setColumnAlias("ManufacturerNames");
                maufacturerConcat.setDataType("CHAR");
                query.addSelectColumn(maufacturerConcat);
                Column modelConcat = Column.createFunction(concat, new Object[]{Column.getColumn("Model", "MODEL_NAME"),Table.getTable("Model"),Table.getTable("HardwareIDModelMapping"), Column.getColumn("HardwareIDModelMapping", "MODEL_ID"), Column.getColumn("Model", "MODEL_ID"),Table.getTable("HardwareIDList"),Column.getColumn("HardwareIDModelMapping","HARDWARE_ID_LIST_ID"),Column.getColumn("HardwareIDList","HARDWARE_ID_LIST_ID"), Table.getTable("HardwareTargetOSMapping"),Column.getColumn("HardwareIDList","HARDWARE_ID_LIST_ID"), Column.getColumn("HardwareTargetOSMapping","HARDWARE_ID"),Column.getColumn("HardwareTargetOSMapping","DRIVER_DETAILS_ID"),Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID")});
                modelConcat.setColumnAlias("ModelNames");
                modelConcat.setDataType("CHAR");
                query.addSelectColumn(modelConcat);
            } else {
                String concat = "ARRAY_STRING_ARRAY_ARG";
                Column maufacturerName = Column.getColumn("Manufacturer", "MANUFACTURER_NAME");
                Column maufacturerConcat = Column.createFunction(concat, new Object[]{maufacturerName});
                maufacturerConcat.setColumnAlias("ManufacturerNames");
                maufacturerConcat.setDataType("CHAR");
                query.addSelectColumn(maufacturerConcat);
                Column modelName = Column.getColumn("Model", "MODEL_NAME");
                Column modelConcat = Column.createFunction(concat, new Object[]{modelName});
                modelConcat.setColumnAlias("ModelNames");
                modelConcat.setDataType("CHAR");
                query.addSelectColumn(modelConcat);
            }
            Criteria queryCriteria = query.getCriteria();
            // ALLOWED_DRIVERS_CLASS is a comma-separated OSD parameter; for example, a value of
            // A,B keeps only drivers whose DRIVER_CLASS is A or B.
            String[] mediaDriverClasses = OSDUtil.getInstance().getOSDParameter("ALLOWED_DRIVERS_CLASS").split(",");
            if( queryCriteria != null ) {
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"), mediaDriverClasses, QueryConstants.IN, false));
            } else {
                queryCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"), mediaDriverClasses, QueryConstants.IN, false);
            }
            String selectedDrivers = request.getParameter("selectedDrivers");

            // Each ID is parsed to a long, so a non-numeric entry throws and the catch skips the
            // remaining steps; the criterion itself uses the original strings.
            if (selectedDrivers != null && !selectedDrivers.equalsIgnoreCase("")) {
                String[] selectedDriversArray = selectedDrivers.split(",");
                long[] selectedDriversID = Arrays.stream(selectedDriversArray)
                        .mapToLong(Long::parseLong)
                        .toArray();
                driverIDsToLong = ArrayUtils.toObject(selectedDriversID);
                Collections.addAll(driverIDs, driverIDsToLong);
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), selectedDrivers.split(","), QueryConstants.IN, false));
            } else {
                // With no selection, the ID filter is still applied with the single value -1
                // instead of being dropped.
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), new String[]{"-1"}, QueryConstants.IN, false));
            }
            if(failedDriver!=null && !failedDriver.equalsIgnoreCase("")) {
                String[] failedDrivers = failedDriver.split(",");
                long[] failedDriversList = Arrays.stream(failedDrivers)
                        .mapToLong(Long::parseLong)
                        .toArray();
                driverIDsToLong = ArrayUtils.toObject(failedDriversList);
                Collections.addAll(driverIDs, driverIDsToLong);
                // The case expression ce yields 1 for each failed driver ID and 2 otherwise; for
                // example, failedDrivers=12,15 gives 1 for IDs 12 and 15, so the ascending sort
                // lists those drivers first.
                CaseExpression failedDriverSortCaseExpression = new CaseExpression("HardwareTargetOSMapping", "DRIVER_DETAILS_ID", "ce");
                for (long driverID : failedDriversList) {
                    failedDriverSortCaseExpression.addWhen(driverID, 1);
                }
                failedDriverSortCaseExpression.elseVal(2);
                query.addSelectColumn(failedDriverSortCaseExpression);
                // This sort is added before the file-name sort, so failed drivers come first, and
                // rows within each rank are then ordered by INF file name.
                query.addSortColumn(new SortColumn(failedDriverSortCaseExpression, true));
                // The case expression is a selected column, so it must also be in the GROUP BY.
                groupList.add(failedDriverSortCaseExpression);
            }
            if(mediaID!=null && !mediaID.equalsIgnoreCase("")){
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("SelectedPEDrivers","PE_MEDIA_ID"),mediaID,QueryConstants.EQUAL));
                // Rows whose SelectedPEDrivers.STATUS is 2 are left out for that media.
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("SelectedPEDrivers","STATUS"),2,QueryConstants.NOT_EQUAL));
            }
             if(driverCache!=null && !driverCache.equalsIgnoreCase("")){
                 // This runs as a side effect while the query is being built; the timestamp must
                 // parse as a long, or the call throws into the catch.
                 driverService.deleteRemovedDriversRemarks(driverIDs,Long.parseLong(driverCache));
             }
            GroupByClause groupByClause = new GroupByClause(groupList);
            query.setGroupByClause(groupByClause);
            query.addSortColumn(new SortColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"), true));
            // The criteria are set last, after every condition above has been ANDed onto the
            // query's existing criteria.
            query.setCriteria(queryCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in MediaDriversSelectedTRAction...", e);
        }
        super.setCriteria(query, viewCtx);
    }
}
