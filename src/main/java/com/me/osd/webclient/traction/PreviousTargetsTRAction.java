/*
 * Lists machines from earlier deployments that are not yet targets of the task named by the taskID
 * parameter. setCriteria rewrites the view's query: the column at select index 1 becomes a MAX
 * aggregate, a subquery excludes machines already linked to the task, retired machines are
 * dropped, and rows are grouped per machine, MAC address, IP address and subnet mask. Failures are
 * logged and super.setCriteria runs afterwards.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.osd.server.constants.OSDConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PreviousTargetsTRAction extends DMViewRetrieverAction {

	private Logger osdLogger = Logger.getLogger("OSDLogger");
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try {
			HttpServletRequest request = viewCtx.getRequest();
			String taskID				= request.getParameter("taskID");
			Criteria macAddressCriteria = null; 
			Criteria queryCriteria = query.getCriteria();
			// Whatever column sits at index 1 is replaced by MAX of TARGET_MACHINE_ID under the
			// same alias, so grouping can collapse several target rows for one machine into one
			// while the view still finds the column by its usual name.
			query.removeSelectColumn(1);
			Column maxCol = new Column("OSDTaskTargetMachines", "TARGET_MACHINE_ID", "OSDTaskTargetMachines.TARGET_MACHINE_ID").maximum();
			maxCol.setColumnAlias("OSDTaskTargetMachines.TARGET_MACHINE_ID");
			query.addSelectColumn(maxCol, 1);
			
			SelectQuery subSQ = new SelectQueryImpl(Table.getTable("OSDTaskTargetMachines"));//No I18N
			Column col=new Column("OSDTaskTargetMachines","MACHINE_ID","macaddress");//No I18N
			// The subquery yields every MACHINE_ID recorded for this deployment task, and the NOT
			// IN below removes those machines from the list.
			subSQ.setCriteria(new Criteria(Column.getColumn("OSDTaskTargetMachines","DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL));
			subSQ.addSelectColumn(col);
			
			// exclude machines already targeted by this task
			macAddressCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines","MACHINE_ID"), new DerivedColumn("macaddress", subSQ), QueryConstants.NOT_IN );//No I18N
			
			// Only machines whose LIVE_STATUS differs from OSDConstants.TARGET_RETIRED_STATUS are
			// kept.
			macAddressCriteria = macAddressCriteria.and(Column.getColumn("DeployedMachines","LIVE_STATUS"),OSDConstants.TARGET_RETIRED_STATUS,QueryConstants.NOT_EQUAL);
			
			if(queryCriteria!=null)
			{
				queryCriteria = queryCriteria.and(macAddressCriteria);
			}
			else
			{
				queryCriteria = macAddressCriteria;
			}
			// The grouped columns are the non-aggregated ones, so each machine, MAC, IP and subnet
			// combination appears once.
			List groupList = new ArrayList();
			groupList.add(new Column("OSDTaskTargetMachines","MACHINE_ID"));//No I18N
			groupList.add(new Column("DeployedMACAddresses","MAC_ADDRESS"));//No I18N
			groupList.add(new Column("MACAddressToIPAddress","IP_ADDRESS"));//No I18N
			groupList.add(new Column("MACAddressToIPAddress","SUBNET_MASK"));//No I18N
			GroupByClause groupByClause = new GroupByClause(groupList);
			query.setGroupByClause(groupByClause);
			query.setCriteria(queryCriteria);
			request.setAttribute("taskID", taskID);

		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught Exception in PreviousTargetsTRAction...", e);//No I18N
		}
		super.setCriteria(query, viewCtx);
	}

}
