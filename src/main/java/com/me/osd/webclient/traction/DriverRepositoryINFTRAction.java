/*
 * Builds the driver list query before the parent DMViewRetrieverAction runs it. It joins
 * driver-to-OS mappings to share repositories, branch offices and OS versions, and groups rows by
 * six DriverLibraryDetails columns. It adds manufacturer and model name columns whose form depends
 * on the active database, and sorts by INF file name. Filters from the request are then ANDed onto
 * the view's existing criteria and echoed back as request attributes. super.setCriteria is called
 * last, even after a logged failure.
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
import com.me.osd.common.api.v1.service.RepositoryServiceConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DriverRepositoryINFTRAction extends DMViewRetrieverAction{
    private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");
    
    /**
     * Any parameter that is not a valid number makes Long.valueOf throw. The catch logs it and
     * skips every later step, including query.setCriteria, while the joins, grouping and columns
     * already added stay on the query.
     */
    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try{
            HttpServletRequest request = viewCtx.getRequest();         
            String remoteOffice = request.getParameter("RemoteOffice");
            // These inner joins drop any mapping whose library has no branch-office link, whose
            // repository row is missing or whose target OS has no version row. Linking LIBRARY_ID
            // to SHARE_REPOSITORY_ID lets the storage-type and branch-office filters below reach
            // ShareRepository and ShareRepoToBranchOfficeRel.
            query.addJoin(new Join("HardwareTargetOSMapping","ShareRepoToBranchOfficeRel" ,new String[] {"LIBRARY_ID"}, new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel","ShareRepository",new String[] {"SHARE_REPOSITORY_ID"}, new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("HardwareTargetOSMapping","TargetOSVersion",new String[] {"TARGET_OS_ID"}, new String[] {"TARGET_OS_VERSION_ID"}, Join.INNER_JOIN));
            // The joins can yield several rows for one driver, so grouping on these six columns
            // collapses all rows that share their values into one.
            List groupList = new ArrayList();
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_VERSION"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_PROVIDER"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_CLASS"));
            groupList.add(new Column("DriverLibraryDetails","DRIVER_DATE"));
            GroupByClause groupByClause = new GroupByClause(groupList);
            query.setGroupByClause(groupByClause);
            // On mssql, the function gets the name column followed by tables and join-column
            // pairs. Other databases pass only the name column. Both branches use the aliases
            // ManufacturerNames and ModelNames with type CHAR, so either branch yields the same
            // two result columns.
            if (DBUtil.getActiveDBName().equalsIgnoreCase("mssql")){
            	String concat = "ARRAY_STRING_ARRAY_ARG_3_JOIN";
            	// The arguments chain Manufacturer to HardwareIDModelMapping on MANUFACTURER_ID,
            	// then to HardwareIDList on HARDWARE_ID_LIST_ID, then to HardwareTargetOSMapping
            	// via HARDWARE_ID. The last pair ties HardwareTargetOSMapping.DRIVER_DETAILS_ID to
            	// the outer DriverLibraryDetails.DRIVER_DETAILS_ID.
            	Column manufacturerConcat =  Column.createFunction(concat,new Object[]{
            			 Column.getColumn("Manufacturer", "MANUFACTURER_NAME"), 
            			 Table.getTable("Manufacturer"),
            			 Table.getTable("HardwareIDModelMapping"), 
            			 Column.getColumn("HardwareIDModelMapping","MANUFACTURER_ID"),
            			 Column.getColumn("Manufacturer","MANUFACTURER_ID"),
	                     Table.getTable("HardwareIDList"),	
	                     Column.getColumn("HardwareIDModelMapping","HARDWARE_ID_LIST_ID"),
	                     Column.getColumn("HardwareIDList","HARDWARE_ID_LIST_ID"),
	                     Table.getTable("HardwareTargetOSMapping"),
	                     Column.getColumn("HardwareIDList","HARDWARE_ID_LIST_ID"),											
						 Column.getColumn("HardwareTargetOSMapping","HARDWARE_ID"),
						 Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), 
						 Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID")});
        		manufacturerConcat.setColumnAlias("ManufacturerNames");
        		manufacturerConcat.setDataType("CHAR");
        		query.addSelectColumn(manufacturerConcat); 
        		
        		// This is the same chain as the manufacturer column, starting from Model and
        		// joining on MODEL_ID instead of MANUFACTURER_ID.
        		Column modelConcat =  Column.createFunction(concat,new Object[]{
        				Column.getColumn("Model", "MODEL_NAME"),
        				Table.getTable("Model"),
        				Table.getTable("HardwareIDModelMapping"),
        				Column.getColumn("HardwareIDModelMapping","MODEL_ID"),
        				Column.getColumn("Model","MODEL_ID"),
        				Table.getTable("HardwareIDList"),
        				Column.getColumn("HardwareIDModelMapping","HARDWARE_ID_LIST_ID"),
        				Column.getColumn("HardwareIDList","HARDWARE_ID_LIST_ID"),
	                     Table.getTable("HardwareTargetOSMapping"),
	                     Column.getColumn("HardwareIDList","HARDWARE_ID_LIST_ID"),	        				
        				Column.getColumn("HardwareTargetOSMapping","HARDWARE_ID"),
        				Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), 
        				Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID")});
        				modelConcat.setColumnAlias("ModelNames");
        				modelConcat.setDataType("CHAR");
        				query.addSelectColumn(modelConcat);
            	}
            else{
            	String concat = "ARRAY_STRING_ARRAY_ARG";
	            Column manufacturerName =  Column.getColumn("Manufacturer", "MANUFACTURER_NAME");
	            Column manufacturerConcat =  Column.createFunction(concat, new Object[] {manufacturerName});
	    		manufacturerConcat.setColumnAlias("ManufacturerNames");
	    		manufacturerConcat.setDataType("CHAR");
	    		query.addSelectColumn(manufacturerConcat); 
	    		
	    		Column modelName =  Column.getColumn("Model", "MODEL_NAME");
	    		Column modelConcat =  Column.createFunction(concat, new Object[] {modelName});
	    		modelConcat.setColumnAlias("ModelNames");
	    		modelConcat.setDataType("CHAR");
	    		query.addSelectColumn(modelConcat); 
            	}
            query.addSortColumn(new SortColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"), true));
            // A missing driverLibraryType stays null and takes the same IN filter as any value
            // other than 0 or 1.
            Long driverLibraryType = null;
            if(request.getParameter("driverLibraryType")!=null){
                driverLibraryType = Long.valueOf(request.getParameter("driverLibraryType"));
            }
            
            Criteria queryCriteria = query.getCriteria();
            Criteria repositoryCriteria = null;
            
           if(driverLibraryType != null){
                // For example, driverLibraryType 0 keeps STORAGE_TYPE 2, 1 keeps STORAGE_TYPE 1,
                // and 5 or no parameter keeps every type in DRIVER_REPOSITORY_TYPES.
                if(driverLibraryType == 0){
                    repositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL);//No I18N
                }else if(driverLibraryType == 1){
                    repositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);//No I18N
                }else{
                    repositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, QueryConstants.IN);//No I18N
                }
            }else{
                repositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, QueryConstants.IN);//No I18N
            }
            // repositoryCriteria is set on every path above, so from here queryCriteria is never
            // null and the later and calls need no null check.
            queryCriteria = queryCriteria == null ? repositoryCriteria : queryCriteria.and(repositoryCriteria);
            
            Long driverManufacturer = null;            
            if( request.getParameter("driverManufacturer")!=null) {
                driverManufacturer = Long.valueOf(request.getParameter("driverManufacturer"));
                // A manufacturer id of 0 or below adds no filter, but the parsed value is still
                // echoed as a request attribute.
                if(driverManufacturer > 0) {
                    queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("Manufacturer", "MANUFACTURER_ID"), driverManufacturer, QueryConstants.EQUAL));
                }
            }
            Long driverModel = null;
            if( request.getParameter("driverModel")!=null) {
                driverModel = Long.valueOf(request.getParameter("driverModel"));
                // The model filter follows the same rule; driverModel=0 leaves models unfiltered.
                if(driverModel > 0) {
                    queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("Model", "MODEL_ID"), driverModel, QueryConstants.EQUAL));
                }
            }
            Long driverStatusType = null;
            if(request.getParameter("driverStatus")!=null){
                driverStatusType = Long.valueOf(request.getParameter("driverStatus"));
            }
            // Only 2 narrows to DRIVER_STATUS 2. Any other given value, for example 0, becomes IN
            // {0,1,2}, and no parameter adds no status filter.
            if(driverStatusType != null){
                if(driverStatusType == 2){
                    queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_STATUS"), 2, QueryConstants.EQUAL));
                }
                else {
                	queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_STATUS"), new Integer[]{0,1,2}, QueryConstants.IN));
                }}
    			Criteria remoteOfficeCriteria = null;
              // RemoteOffice is compared and matched as the raw string. "-1" or a missing
              // parameter means every branch office.
              if( (remoteOffice!=null && !remoteOffice.equalsIgnoreCase("-1")) ){
            	  remoteOfficeCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOffice, QueryConstants.EQUAL);
            	  queryCriteria = queryCriteria.and(remoteOfficeCriteria);
              }
              // The combined criteria replaces the query's criteria only when every parse above
              // succeeded.
              query.setCriteria(queryCriteria);
              request.setAttribute("driverLibraryType", driverLibraryType);
              request.setAttribute("driverManufacturer", driverManufacturer);
              request.setAttribute("driverModel", driverModel);
              request.setAttribute("RemoteOffice",remoteOffice);
        }
        catch(Exception e){
            osdDriverLogger.log(Level.WARNING, "Exception in filtering drivers : ", e);//No I18N
        }
        // This call sits outside the try, so the parent retrieval runs even when filtering failed,
        // using whatever the query holds by then.
        super.setCriteria(query, viewCtx);
    }
}
