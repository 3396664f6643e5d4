/*
 * Limits an image repository view to one share repository and one branch office, plus conditions
 * that depend on the view's unique id. The built criteria replaces whatever criteria the view
 * already had instead of being ANDed onto it. The parent retrieval runs afterwards whatever
 * happened.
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

public class ImageRepositoryTRAction extends DMViewRetrieverAction {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        Criteria imageRepositoryCriteria = null;
        try {
            HttpServletRequest request = viewCtx.getRequest();
            // Both ids are required. A missing or non-numeric SHARE_REPOSITORY_ID or RO makes
            // Long.valueOf throw; the warning is logged and the query keeps its original criteria.
            long imageRepositoryId = Long.valueOf(request.getParameter("SHARE_REPOSITORY_ID"));//No I18N
            
            long remoteOfficeId = Long.valueOf(request.getParameter("RO"));//No I18N

            String viewName = viewCtx.getUniqueId();
            
            imageRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), Long.valueOf(imageRepositoryId), QueryConstants.EQUAL);
            imageRepositoryCriteria = imageRepositoryCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), Long.valueOf(remoteOfficeId), QueryConstants.EQUAL)); 
            // Only images with ImageDetails.STATUS 1 are kept, the same rule the image library
            // view applies.
            imageRepositoryCriteria = imageRepositoryCriteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL)); //No I18N
            
            // View ids are compared case-insensitively. OSDRoImageRepository excludes
            // REPLICATION_STATUS -2 and IMAGE_STATUS -1, and OSDImageRepository requires
            // ImageInProgress.PARTITION_ID -1. Any other view gets only the three base conditions.
            if(viewName.equalsIgnoreCase("OSDRoImageRepository"))
            {
            		imageRepositoryCriteria = imageRepositoryCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), Integer.valueOf(-2), QueryConstants.NOT_EQUAL));//No I18N
            		imageRepositoryCriteria = imageRepositoryCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL));//No I18N
            }
            
            else if(viewName.equalsIgnoreCase("OSDImageRepository"))
                imageRepositoryCriteria = imageRepositoryCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), Integer.valueOf(-1), QueryConstants.EQUAL));
            query.setCriteria(imageRepositoryCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in ImageRepositoryTRAction...", e);
        }
        super.setCriteria(query, viewCtx);
    }

}
