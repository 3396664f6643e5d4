/*
 * Narrows a table view's query from two request parameters before the base retriever runs. A
 * comma-separated list of resource IDs becomes an IN filter. A numeric resource type decides
 * whether the OSDResourceRelation RESOURCE_ID must be set or must be empty. Each filter is ANDed
 * onto the criteria the query already carries, the result is written back to the query, and both
 * parameters are echoed as request attributes. super.setCriteria runs last even when parsing
 * fails.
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

public class UsmtComputerListTRAction extends DMViewRetrieverAction {
	
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try {
			HttpServletRequest request = viewCtx.getRequest();
			String osdResourceIDs = request.getParameter("osdResourceIDs");
			String resourceType = request.getParameter("resourceType");
			// A non-numeric resourceType throws here, before any filter is added, so the catch
			// leaves the query's criteria untouched.
			Integer resourceTypeInt = resourceType == null ? null : Integer.parseInt(resourceType);

			Criteria queryCriteria = query.getCriteria();
			if(osdResourceIDs != null && !osdResourceIDs.equals("")){
				// Trimming strips only the ends of the whole list, so " 5,7" becomes "5,7" and
				// splits into {"5","7"} for the IN comparison.
				osdResourceIDs = osdResourceIDs.trim();	
				// 8 = IN
				Criteria osdResourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), osdResourceIDs.split(","), QueryConstants.IN);
				if(queryCriteria==null){
					queryCriteria = osdResourceCriteria;
				}
				else{
					queryCriteria = queryCriteria.and(osdResourceCriteria);
				}
			}
			
			// -1 means no type filter. 1 requires a related RESOURCE_ID (not null) and 2 requires
			// none (null). Any other number leaves the criteria as they were.
			if(resourceType != null && resourceTypeInt != -1){
				Criteria resourceTypeCriteria = null;
				// 1 = NOT_EQUAL, 0 = EQUAL
				if(resourceTypeInt == 1) {
					resourceTypeCriteria = new Criteria(Column.getColumn("OSDResourceRelation", "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL);
				} else if(resourceTypeInt == 2) {
					resourceTypeCriteria = new Criteria(Column.getColumn("OSDResourceRelation", "RESOURCE_ID"), null, QueryConstants.EQUAL);				
				}
				
				if(queryCriteria != null){
					queryCriteria = resourceTypeCriteria == null ? queryCriteria :queryCriteria.and(resourceTypeCriteria);
				} else{
					queryCriteria = resourceTypeCriteria;
				}

			}
			query.setCriteria(queryCriteria);
			request.setAttribute("osdResourceIDs", osdResourceIDs);
			request.setAttribute("resourceType", resourceType);
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught Exception in UsmtComputerListTRAction...", e);
		}
		super.setCriteria(query, viewCtx);
	}

}
