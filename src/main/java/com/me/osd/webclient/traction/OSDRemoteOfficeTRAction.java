/*
 * Narrows the branch office table view by request filters before the framework's own criteria
 * handling runs. setCriteria reads osdEnabledStatus and templateID, ANDs an OSD-enabled flag test
 * and a branch office ID list onto the query's existing criteria, and marks the query distinct.
 * The query's criteria are only replaced at the end of the try, so a parse or lookup failure is
 * logged and the query keeps its earlier criteria; super.setCriteria is called in both cases.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class OSDRemoteOfficeTRAction extends DMViewRetrieverAction {
    
private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {   
            HttpServletRequest request=viewCtx.getRequest();
            // A missing parameter becomes -1, which later skips that filter; a non-numeric value
            // throws NumberFormatException and sends control to the catch with no filter applied.
            int osdEnabledStatus = request.getParameter("osdEnabledStatus") != null ? Integer.parseInt(request.getParameter("osdEnabledStatus")) : -1;
            long templateID = request.getParameter("templateID") != null ? Long.parseLong(request.getParameter("templateID")) : -1;
            long taskID = request.getParameter("taskID") != null ? Long.parseLong(request.getParameter("taskID")) : -1;
            Criteria queryCriteria = query.getCriteria();
            query.setDistinct(true);
            if(osdEnabledStatus != -1) {
                // Only 1 maps to true; any other value except -1, such as 0 or 5, filters on
                // false, and the Boolean is stored on the request so the view can show the chosen
                // state.
                Boolean osdEnabled = osdEnabledStatus == 1 ? true : false;
                Criteria osdEnabledCriteria = new Criteria(Column.getColumn("BranchOfficeStatusForOSD", "OSD_ENABLED_STATUS"), osdEnabled, QueryConstants.EQUAL);
                queryCriteria =  queryCriteria != null ? queryCriteria.and(osdEnabledCriteria) : osdEnabledCriteria;
                request.setAttribute("osdEnabledStatus", osdEnabled);
            }
            if(templateID != -1) {
                long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
                Criteria replicatedImageCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
                DataObject replicationDO = OSDRemoteOfficeUtil.getInstance().getImageReplicationStorageDO(replicatedImageCriteria);
                // Collects BRANCH_OFFICE_ID from each ShareRepoToBranchOfficeRel row of the
                // replication data for the template's image; with no replication rows the list is
                // empty and the IN criterion gets an empty array.
                List roList = !replicationDO.isEmpty() ? DBUtil.getColumnValuesAsList(replicationDO.getRows("ShareRepoToBranchOfficeRel"),"BRANCH_OFFICE_ID") : new ArrayList();
                Criteria roCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), roList.toArray(), QueryConstants.IN);
                queryCriteria =  queryCriteria != null ? queryCriteria.and(roCriteria) : roCriteria;
            }   
            query.setCriteria(queryCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in OSDRemoteOfficeTRAction...", e);
        }      
         super.setCriteria(query,viewCtx);
     }	
}
