/*
 * Restricts the image library view to rows with ImageDetails.STATUS 1. It then optionally filters
 * by image type, image status, captured OS and branch office taken from the request. Each filter
 * is ANDed directly onto the view's existing criteria. The chosen values are echoed as request
 * attributes, and super.setCriteria runs last even after a logged exception.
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

public class ImageLibraryTRAction extends DMViewRetrieverAction{

    private Logger	osdLogger	= Logger.getLogger("OSDLogger");
    
    @Override
    public void setCriteria(final SelectQuery query, final ViewContext viewCtx) {        
		try {
			final HttpServletRequest request = viewCtx.getRequest();
			String imageType = request.getParameter("imageType");
            String imageStatus = request.getParameter("imageStatus");
			String operatingSystem = request.getParameter("operatingSystem");
			String remoteOffice = request.getParameter("remoteOffice");
			
			Criteria imageTypeCriteria = null;
			Criteria imageStatusCriteria = null;
			Criteria osCriteria = null;
			Criteria queryCriteria = query.getCriteria();
			
			// This status condition is added on every call, whatever the request holds.
			queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));//No I18N
            
			// Each sentinel is tested before trimming: type "-1", status "-2" and OS "--" mean no
			// filter, as does a missing or empty value. Otherwise the trimmed string is matched by
			// equality and echoed.
			if ( !((imageType==null) || imageType.equals("") || imageType.equals("-1")) ) { //No I18N
			    imageType=imageType.trim(); 
				imageTypeCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_TYPE"), imageType, QueryConstants.EQUAL); //No I18N
				queryCriteria = queryCriteria.and(imageTypeCriteria);
			}
            
            if (!((imageStatus==null) || imageStatus.equals("") || imageStatus.equals("-2")) ) {//No I18N
                imageStatus=imageStatus.trim(); 
                imageStatusCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), imageStatus, QueryConstants.EQUAL); //No I18N
                queryCriteria = queryCriteria.and(imageStatusCriteria);
            }
            
            if ( !((operatingSystem==null) || operatingSystem.equals("") || operatingSystem.equals("--")) ) { //No I18N
                operatingSystem=operatingSystem.trim(); 
                osCriteria = new Criteria(Column.getColumn("ImageDetails", "CAPTURED_OS"), operatingSystem, QueryConstants.EQUAL);//No I18N
                queryCriteria = queryCriteria.and(osCriteria);
            }
            
            // The branch office value is not trimmed; "-1", empty or missing skips the filter.
            if ( (!((remoteOffice==null) || remoteOffice.equals("-1") || remoteOffice.isEmpty()) )) {
            	Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOffice, QueryConstants.EQUAL);//No I18N
                queryCriteria = queryCriteria.and(remoteOfficeCriteria);
            }
			query.setCriteria(queryCriteria);
            request.setAttribute("imageType", imageType);
            request.setAttribute("imageStatus", imageStatus);
            request.setAttribute("operatingSystem", operatingSystem);
            request.setAttribute("remoteOffice", remoteOffice);
		} catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in ImageLibraryTRAction...", e);//No I18N
        }
        super.setCriteria(query, viewCtx);
    }
}
