/*
 * Narrows the driver repository view by storage type, library use, branch office and repository
 * status before the parent DMViewRetrieverAction retrieves rows. Each filter is ANDed onto the
 * view's existing criteria, and a new chain starts when that criteria is null. The chosen values
 * are echoed as request attributes, and super.setCriteria runs last even if an exception was
 * logged.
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

public class DriverRepositoryTRAction extends DMViewRetrieverAction {

    private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try{
            HttpServletRequest request = viewCtx.getRequest();         
            String repositoryType = request.getParameter("driverRepositoryType");
            String branchOfficeID = request.getParameter("remoteOffice");
            
            Criteria queryCriteria = query.getCriteria();
            Criteria repositoryTypeCriteria = null;
            Criteria remoteOfficeCriteria = null;            
            // Repository STATUS 0 or -2 is required on every successful path. This criteria is
            // ANDed last, after the type and office filters.
            int[] repositoryStatus={0,-2};
            Criteria enabledRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), repositoryStatus, QueryConstants.IN);
            
            // A missing, empty or "-1" type keeps STORAGE_TYPE 1 and 2. Any other value is trimmed
            // and matched as a string, so " 2 " becomes "2".
            if ((repositoryType == null) || repositoryType.equals("") || repositoryType.equals("-1")) {
                repositoryTypeCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), new int[]{1, 2}, QueryConstants.IN );//No I18N
                queryCriteria = (queryCriteria != null) ? queryCriteria.and(repositoryTypeCriteria) : repositoryTypeCriteria;
            } else{
                repositoryType=repositoryType.trim(); 
                repositoryTypeCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), repositoryType, QueryConstants.EQUAL);
                queryCriteria = (queryCriteria != null) ? queryCriteria.and(repositoryTypeCriteria) : repositoryTypeCriteria;
                // Type 2 also sets the request attribute DRIVER_SCAN_DETAILS to "true".
                if(repositoryType.trim().equals("2"))
                {
                    request.setAttribute("DRIVER_SCAN_DETAILS","true" );
                }
            }
            // This test sees the trimmed type, so both the default case and type 2 add the
            // LIBRARY_USE filter over 0, 1 and null. queryCriteria is non-null here because one of
            // the branches above always assigned it.
            if ( (repositoryType == null || repositoryType.equals("") || repositoryType.equals("-1") || repositoryType.equals("2")) )
            {
            	queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), new Long[]{0l, 1l, null}, 8));
            }
            // An office id that is "-1", empty or missing skips the branch-office filter.
            if( branchOfficeID!=null && !branchOfficeID.equals("-1") && !branchOfficeID.isEmpty()){
                remoteOfficeCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL);
                queryCriteria =  (queryCriteria != null) ? queryCriteria.and(remoteOfficeCriteria) : remoteOfficeCriteria;
            }
      
            queryCriteria = (queryCriteria != null) ? queryCriteria.and(enabledRepoCriteria) : enabledRepoCriteria;
            query.setCriteria(queryCriteria);
            // When a type was given, the echoed value is the trimmed one.
            request.setAttribute("driverRepositoryType", repositoryType);
            request.setAttribute("remoteOffice", branchOfficeID);
        }catch(Exception e){
            osdDriverLogger.log(Level.WARNING, "Caught Exception in DriverRepositoryTRAction...", e);//No I18N
        }
        super.setCriteria(query, viewCtx);
    }
}
