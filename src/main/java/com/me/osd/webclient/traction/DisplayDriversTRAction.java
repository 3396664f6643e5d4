/*
 * Builds the table query behind a driver list view by adding a join to TargetOSVersion, aggregate
 * columns and a chain of filters taken from request parameters, then hands the query to the parent
 * view retriever. Manufacturer and model names are collected per driver row by a concatenating
 * function, with a longer argument form on MSSQL. Parameters such as manufacturer, model,
 * repository, hardware ID, library type and branch office each narrow the result only when they
 * carry a real value. The cleaned values are written back as request attributes for the page. Any
 * exception is logged and the parent call still runs.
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
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DisplayDriversTRAction extends DMViewRetrieverAction
{
    /**
     * Named logger shared with the other driver list actions, so their messages land in one log.
     */
    private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");
    
    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            // Inner join, so drivers whose hardware mapping has no matching target OS version drop
            // out of the list.
            query.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[] {"TARGET_OS_ID"},
                    new String[] {"TARGET_OS_VERSION_ID"}, Join.INNER_JOIN));
            // Because the query is grouped further down, the architecture is read through MAX and
            // aliased with its qualified column name.
            Column maxCol = Column.getColumn("TargetOSVersion", "PROCESSOR_ARCHITECTURE").maximum();
            maxCol.setColumnAlias("TargetOSVersion.PROCESSOR_ARCHITECTURE");
            query.addSelectColumn(maxCol);
            HttpServletRequest request = viewCtx.getRequest();
            String manufacturerId = request.getParameter("driverManufacturer");
            String modelId = request.getParameter("driverModel");
            String repositoryType = request.getParameter("driverLibraryType");
            String repositoryId = request.getParameter("driverRepoSharePath");
            String remoteOfficeID = request.getParameter("remoteOfficeID");
            // A null or non-numeric value is treated like any number other than 2.
            int architecture = -1;
            // A missing parameter also ends up here, since Integer.parseInt(null) throws
            // NumberFormatException.
            try {
                architecture = Integer.parseInt(request.getParameter("architecture")); // No I18N
            } catch (NumberFormatException nfe) {
                this.osdDriverLogger.log(Level.FINE, "Unparsable architecture parameter", nfe);
            }

            // The database name is compared without regard to case, so "MSSQL" and "mssql" both
            // take this branch.
            if (DBUtil.getActiveDBName().equalsIgnoreCase("mssql")) { // No I18N
                // MSSQL needs the join path spelled out for the concatenation function
                String concatFunc = "ARRAY_STRING_ARRAY_ARG_3_JOIN";

                // Arguments are the name column followed by tables and join column pairs that walk
                // from Manufacturer through HardwareIDModelMapping, HardwareIDList and
                // HardwareTargetOSMapping to DriverLibraryDetails.
                Column manufacturerArgs = Column.createFunction(concatFunc, new Object[] {
                    Column.getColumn("Manufacturer", "MANUFACTURER_NAME"),
                    Table.getTable("Manufacturer"),
                    Table.getTable("HardwareIDModelMapping"),
                    Column.getColumn("HardwareIDModelMapping", "MANUFACTURER_ID"),
                    Column.getColumn("Manufacturer", "MANUFACTURER_ID"),
                    Table.getTable("HardwareIDList"),
                    Column.getColumn("HardwareIDModelMapping", "HARDWARE_ID_LIST_ID"),
                    Column.getColumn("HardwareIDList", "HARDWARE_ID_LIST_ID"),
                    Table.getTable("HardwareTargetOSMapping"),
                    Column.getColumn("HardwareIDList", "HARDWARE_ID_LIST_ID"),
                    Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"),
                    Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"),
                    Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID")
                });
                manufacturerArgs.setColumnAlias("ManufacturerNames");
                manufacturerArgs.setDataType("CHAR");
                query.addSelectColumn(manufacturerArgs);

                // Same join path as the manufacturer call, but starting from Model and joining on
                // MODEL_ID.
                Column modelArgs = Column.createFunction(concatFunc, new Object[] {
                    Column.getColumn("Model", "MODEL_NAME"),
                    Table.getTable("Model"),
                    Table.getTable("HardwareIDModelMapping"),
                    Column.getColumn("HardwareIDModelMapping", "MODEL_ID"),
                    Column.getColumn("Model", "MODEL_ID"),
                    Table.getTable("HardwareIDList"),
                    Column.getColumn("HardwareIDModelMapping", "HARDWARE_ID_LIST_ID"),
                    Column.getColumn("HardwareIDList", "HARDWARE_ID_LIST_ID"),
                    Table.getTable("HardwareTargetOSMapping"),
                    Column.getColumn("HardwareIDList", "HARDWARE_ID_LIST_ID"),
                    Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"),
                    Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"),
                    Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID")
                });
                modelArgs.setColumnAlias("ModelNames");
                modelArgs.setDataType("CHAR");
                query.addSelectColumn(modelArgs);
            }
            else {
                // Other databases aggregate the name column directly and rely on the joins already
                // in the query.
                String concatFunc = "ARRAY_STRING_ARRAY_ARG";
                Column manuName = Column.getColumn("Manufacturer", "MANUFACTURER_NAME");
                Column manuFuncName = Column.createFunction(concatFunc, new Object[] {manuName});
                manuFuncName.setColumnAlias("ManufacturerNames");
                manuFuncName.setDataType("CHAR");
                query.addSelectColumn(manuFuncName);

                Column modelName = Column.getColumn("Model", "MODEL_NAME");
                Column modelFuncName = Column.createFunction(concatFunc, new Object[] {modelName});
                modelFuncName.setColumnAlias("ModelNames");
                modelFuncName.setDataType("CHAR");
                query.addSelectColumn(modelFuncName);
            }

            // Creation time is also aggregated with MAX, giving the latest time among the grouped
            // rows.
            maxCol = Column.getColumn("HardwareTargetOSMapping", "DRIVER_CREATED_TIME").maximum();
            maxCol.setColumnAlias("HardwareTargetOSMapping.DRIVER_CREATED_TIME");
            query.addSelectColumn(maxCol);

            // Grouping on the driver detail columns plus storage location and library path gives
            // one row per driver and location, with names and maxima computed over that group.
            List groupList = new ArrayList();
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_VERSION"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_PROVIDER"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_CLASS"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_DATE"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_STATUS"));
            groupList.add(new Column("ShareRepository", "STORAGE_LOCATION"));
            groupList.add(new Column("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
            GroupByClause groupClause = new GroupByClause(groupList);
            query.setGroupByClause(groupClause);

            // Rows are ordered on the INF file name.
            query.addSortColumn(new SortColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"),
                    true));

            // Criteria already set by the view definition are kept and extended rather than
            // replaced.
            Criteria c = query.getCriteria();
            // The allowed classes come from a comma separated OSD parameter; for example "A,B"
            // becomes two IN values.
            String[] mediaDriverClasses = OSDUtil.getInstance().getOSDParameter("ALLOWED_DRIVERS_CLASS").split(",");
            if(c != null) {
                c = c.and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"), mediaDriverClasses, QueryConstants.IN, false));
            }
            else {
                c = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"), mediaDriverClasses, QueryConstants.IN, false);
            }
            // Only the value 2 picks the first set; everything else, including the -1 default,
            // picks the second, and 16 is in both sets.
            if (architecture == 2) {
                c = c.and(new Criteria(Column.getColumn("TargetOSVersion", "PROCESSOR_ARCHITECTURE"), new int[] {9, 6, 16}, QueryConstants.IN));
            } else {
                c = c.and(new Criteria(Column.getColumn("TargetOSVersion", "PROCESSOR_ARCHITECTURE"), new int[] {5, 16, 32}, QueryConstants.IN));
            }
            // Empty, "--" and "-1" act as "no filter"; the check runs before trimming.
            if ((manufacturerId != null) && (!manufacturerId.equals("")) && (!manufacturerId.equals("--")) && (!manufacturerId.equals("-1"))) {
                manufacturerId = manufacturerId.trim();
                c = c.and(new Criteria(Column.getColumn("Manufacturer", "MANUFACTURER_ID"), manufacturerId, QueryConstants.EQUAL));
            }
            if ((repositoryId != null) && (!repositoryId.equals("")) && (!repositoryId.equals("-1"))) {
                repositoryId = repositoryId.trim();
                c = c.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
            }
            if ((modelId != null) && (!modelId.equals("")) && (!modelId.equals("--")) && (!modelId.equals("-1"))) {
                modelId = modelId.trim();
                c = c.and(new Criteria(Column.getColumn("Model", "MODEL_ID"), modelId, QueryConstants.EQUAL));
            }

            // Driver entries whose status is 2 are left out whatever other filters apply.
            c = c.and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_STATUS"), Integer.valueOf(2),
                    QueryConstants.NOT_EQUAL));


            String hardwareID = request.getParameter("hardwareID");
            if ((hardwareID != null) && (!hardwareID.trim().equals(""))) {
                // Each backslash is doubled before the value is used as the match value, so
                // PCI\VEN_8086 is sent as PCI\\VEN_8086.
                hardwareID = hardwareID.trim().replaceAll("\\\\", "\\\\\\\\");
                c = c.and(new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), hardwareID,
                        12, false));
            }

            if ((repositoryType != null) && (!repositoryType.equals("")) && (!repositoryType.equalsIgnoreCase("-1"))) {
                Criteria typeCriteria = null;
                repositoryType = repositoryType.trim();
                // Type "1" keeps mappings whose library ID is outside the configured library IDs;
                // any other real value keeps those inside it.
                if (repositoryType.equals("1")) {
                    typeCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"),
                            OSDDriverLibrary.getInstance().getLibraryIDs(), QueryConstants.NOT_IN);
                } else {
                    typeCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"),
                            OSDDriverLibrary.getInstance().getLibraryIDs(), QueryConstants.IN);
                }
                if (c != null) {
                    c = c.and(typeCriteria);
                } else {
                    c = typeCriteria;
                }
            }
            
            // Without a usable branch office ID the local office constant is used, so the list is
            // always restricted to one office.
            remoteOfficeID = (remoteOfficeID != null && !remoteOfficeID.equals("") && !remoteOfficeID.equals("--") && !remoteOfficeID.equals("-1")) ? remoteOfficeID.trim() : OSDConstants.LOCAL_OFFICE.toString();
            c = c.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
            // Only mappings flagged as having the driver available are listed.
            c = c.and(new Criteria(Column.getColumn("HardwareTargetOSMapping", "IS_DRIVER_AVAILABLE"), true, QueryConstants.EQUAL));
            // Criteria are applied only here, so an exception earlier leaves the joins and columns
            // added but the filters unset.
            query.setCriteria(c);

            // The trimmed values are echoed back so the page can keep its selections; placeholders
            // like "-1" come back unchanged.
            request.setAttribute("driverManufacturer", manufacturerId);
            request.setAttribute("driverModel", modelId);
            request.setAttribute("driverLibraryType", repositoryType);
            request.setAttribute("driverRepoSharePath", repositoryId);
        } catch (Exception ex) {
            this.osdDriverLogger.log(Level.WARNING, "Caught Exception in DisplayDriversTRAction...", ex);
        }

        // Runs even after a caught exception, so the view still loads with whatever was added to
        // the query.
        super.setCriteria(query, viewCtx);
    }
}
