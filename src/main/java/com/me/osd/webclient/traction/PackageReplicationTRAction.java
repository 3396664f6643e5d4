/*
 * Restricts the package replication table view to packages and replication rows whose IS_DELETED
 * is 0, then ANDs optional filters for replication status, branch office and package taken from
 * the request. The filter values are passed to the criteria as strings and echoed to request
 * attributes so the view can keep the selection. Any exception is logged, leaving the query's
 * earlier criteria in place, and super.setCriteria runs afterwards.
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

public class PackageReplicationTRAction extends DMViewRetrieverAction{
	
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try {
			HttpServletRequest request=viewCtx.getRequest();
			String replicationStatus = request.getParameter("replicationStatus");
			String remoteOfficeId = request.getParameter("remoteOfficeID");
			String applicationID = request.getParameter("applicationID");
			Criteria queryCriteria = query.getCriteria();
			Criteria activePackages = new Criteria(Column.getColumn("OSDPackage", "IS_DELETED"), 0, QueryConstants.EQUAL);
			// Seeding queryCriteria here guarantees it is non-null, so the later filters can call
			// and directly without a null check.
			queryCriteria =  queryCriteria != null ? queryCriteria.and(activePackages) : activePackages;	
			
			/*-------Filter based on Replication Status Column ---------*/
			queryCriteria =  queryCriteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "IS_DELETED"), 0, QueryConstants.EQUAL));
			// An empty value or "-2" means no status filter; any other value, for example "3", is
			// trimmed and matched with equality.
			if(replicationStatus !=null && !replicationStatus.equals("") && !replicationStatus.equals("-2")){ //No I18N
				replicationStatus = replicationStatus.trim();
				Criteria replicationStatusCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "REPLICATION_STATUS"), replicationStatus, QueryConstants.EQUAL);
				queryCriteria =  queryCriteria.and(replicationStatusCriteria);
			}	
			/*-------Filter based on Remote Office Column ---------*/
			if(remoteOfficeId !=null && !(remoteOfficeId.equals("--"))&& !remoteOfficeId.isEmpty()){ //No I18N
				Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
				queryCriteria =  queryCriteria.and(remoteOfficeCriteria);
			}	
			/*-------Filter based on Application Name Column -------------*/	
			if(applicationID !=null && !(applicationID.equals("")) && !(applicationID.equals("-1"))){ //No I18N
				Criteria packageCriteria= new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"),applicationID, QueryConstants.EQUAL);
				queryCriteria =  queryCriteria.and(packageCriteria);
			}		
			query.setCriteria(queryCriteria); 
			request.setAttribute("replicationStatus", replicationStatus); //No i18n
			request.setAttribute("remoteOfficeID", remoteOfficeId); //No i18n
			request.setAttribute("applicationID", applicationID); //No i18n
			
		}catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught Exception in PackageReplicationTRAction...", e);
		}
		super.setCriteria(query,viewCtx);
	}

}
