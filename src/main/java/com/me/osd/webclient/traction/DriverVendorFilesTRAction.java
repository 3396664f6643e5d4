/*
 * Filters the driver vendor file view from request parameters and from the OSD parameter
 * ALLOWED_WINPE_DRIVER_VENDOR_VERSIONS, then adds a sort on file status. Each optional filter is
 * ANDed onto the view's existing criteria, and a new chain starts when that criteria is null. If a
 * number fails to parse, the warning is logged and the criteria built so far is never set on the
 * query, but super.setCriteria still runs.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DriverVendorFilesTRAction extends DMViewRetrieverAction {
    
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try{
            HttpServletRequest request = viewCtx.getRequest();         
            String driverVendorID = request.getParameter("driverVendorID");
            String driverFileStatus = request.getParameter("driverFileStatus");
            String driverVendorFileID = request.getParameter("driverVendorFileID");
            String selectedDriverVendorFiles = request.getParameter("selectedDriverVendorFile");
            
            Criteria queryCriteria = query.getCriteria();
            
            String viewName = viewCtx.getUniqueId();
            // When this OSD parameter is set, its comma-separated values restrict WINPE_VERSION;
            // "a,b" yields IN {a, b}, with each piece used exactly as split, without trimming.
            // When it is null, no version filter applies.
            String allowVendorVersions = OSDUtil.getInstance().getOSDParameter("ALLOWED_WINPE_DRIVER_VENDOR_VERSIONS");
            if(allowVendorVersions != null){
                String allowedWinPEDriverVersions[] = allowVendorVersions.split(",");
                Criteria winPEDriverCriteria = new Criteria(Column.getColumn("DriverVendorFiles", "WINPE_VERSION"), allowedWinPEDriverVersions, QueryConstants.IN);
                queryCriteria = (queryCriteria != null) ? queryCriteria.and(winPEDriverCriteria): winPEDriverCriteria;
            }
            
            // A vendor id of -1 means all vendors. A non-numeric id throws and ends the filtering.
            if(driverVendorID != null && !driverVendorID.trim().isEmpty()){
                Long vendorID =Long.valueOf(driverVendorID);
                if(vendorID != -1){
                    Criteria vendorCriteria = new Criteria(Column.getColumn("DriverVendor", "DRIVER_VENDOR_ID"), vendorID, QueryConstants.EQUAL);
                    queryCriteria = (queryCriteria != null) ? queryCriteria.and(vendorCriteria): vendorCriteria;
                }
            }
            if(driverFileStatus != null && !driverFileStatus.trim().isEmpty()){
                // Each requested status maps to stored statuses: 1 matches 1 and 3, 2 matches 2
                // and 5, 4 matches 4 and 6, 7 matches only 7, and -1 adds no filter. Any other
                // number leaves the list empty, so IN receives an empty array.
                Integer vendorStatus =Integer.valueOf(driverFileStatus);
                if(vendorStatus != -1){
                    List<Integer> status = new ArrayList<>();
                    if(vendorStatus == 1){
                        status.add(1);
                        status.add(3);
                    }
                    else if (vendorStatus == 2){
                        status.add(2);
                        status.add(5);
                    }
                    else if(vendorStatus == 4){
                        status.add(4);
                        status.add(6);
                    }
                    else if(vendorStatus == 7){
                        status.add(7);
                    }
                    Criteria vendorStatusCriteria = new Criteria(Column.getColumn("DriverVendorFileStatus", "STATUS"), status.toArray(), QueryConstants.IN);
                    queryCriteria = (queryCriteria != null) ? queryCriteria.and(vendorStatusCriteria): vendorStatusCriteria;
                }
            }
            // This file id is matched against the DRIVER_VENDOR_FILE_ID column.
            if(driverVendorFileID != null && !driverVendorFileID.trim().isEmpty()){
                // A file id of -1 adds no filter.
                Long fileID =Long.valueOf(driverVendorFileID);
                if(fileID != -1){
                    Criteria fileCriteria = new Criteria(Column.getColumn("DriverVendorFiles", "DRIVER_VENDOR_FILE_ID"), fileID, 0);
                    queryCriteria = (queryCriteria != null) ? queryCriteria.and(fileCriteria): fileCriteria;
                }
            }
            // An explicit comma-separated selection takes precedence; "3,7" becomes IN {"3","7"}.
            // Only when none is given does the SelectedDriverVendors view fall back to IN {"-1"},
            // which matches only file id -1.
            if(selectedDriverVendorFiles != null && !selectedDriverVendorFiles.trim().isEmpty()){
            	Criteria fileCriteria = new Criteria(Column.getColumn("DriverVendorFiles", "DRIVER_VENDOR_FILE_ID"), selectedDriverVendorFiles.split(","), QueryConstants.IN);
            	queryCriteria = (queryCriteria != null) ? queryCriteria.and(fileCriteria): fileCriteria;
            }
            else if(viewName.equalsIgnoreCase("SelectedDriverVendors")){
            	Criteria fileCriteria = new Criteria(Column.getColumn("DriverVendorFiles", "DRIVER_VENDOR_FILE_ID"), new String[]{"-1"}, QueryConstants.IN, false);
                queryCriteria = (queryCriteria != null) ? queryCriteria.and(fileCriteria): fileCriteria;
            }
            query.setCriteria(queryCriteria);
            // The status sort sits inside the try, so it is appended only when every step above
            // succeeded.
            SortColumn sortCol = new SortColumn("DriverVendorFileStatus","STATUS",false); //No I18N
            query.addSortColumn(sortCol);
            
            // These echo the raw, untrimmed parameter strings, not the parsed numbers.
            request.setAttribute("driverVendorID", driverVendorID);
            request.setAttribute("driverFileStatus", driverFileStatus);
            request.setAttribute("driverVendorFileID", driverVendorFileID);

        }
        catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught Exception in DriverVendorFilesTRAction...", e);//No I18N
        }
        super.setCriteria(query, viewCtx);
    }
}
