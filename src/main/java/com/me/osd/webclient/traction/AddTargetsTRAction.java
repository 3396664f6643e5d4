/*
 * Narrows a table view's query to the target machines of one deployment task before the standard
 * retrieval runs.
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

public class AddTargetsTRAction extends DMViewRetrieverAction {
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try {
			HttpServletRequest request = viewCtx.getRequest();
			String taskID= request.getParameter("taskID");
			// A missing taskID or the value "0" leaves the query as it is and sets no request
			// attribute.
			if(taskID!=null && !taskID.equals("0")){
				Criteria taskIdCriteria=null;
				Criteria queryCriteria = query.getCriteria();
				taskIdCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
				// The task filter is ANDed onto any criteria the view already has, so existing
				// filters are kept.
				if(queryCriteria != null)
					queryCriteria = queryCriteria.and(taskIdCriteria);
				else
					queryCriteria = taskIdCriteria;
				query.setCriteria(queryCriteria);
				request.setAttribute("taskID", taskID);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught Exception in AddTargetsTRAction...", e);
		}
		// This call sits outside the try, so the base retrieval still runs after a failure above,
		// with whatever criteria had been set by then.
		super.setCriteria(query, viewCtx);
	}

}
