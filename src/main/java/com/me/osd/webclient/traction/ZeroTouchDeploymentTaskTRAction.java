/*
 * Builds the criteria for a deployment-task table. Every row is limited to the current or unset
 * execution of tasks that are uncommitted and not always active. Optional media, template and
 * remote-office request parameters add further AND filters. Single-ID parameters use EQUAL and the
 * comma-separated list parameters use IN, while "", "--" and "-1" mean no filter. The final
 * criteria replace the query's, the media and template parameters are echoed as request
 * attributes, and super.setCriteria runs afterwards even if an exception was logged.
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

public class ZeroTouchDeploymentTaskTRAction extends DMViewRetrieverAction {
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		
		try {
			HttpServletRequest request = viewCtx.getRequest();
			
			String mediaID = request.getParameter("media");
			String mediaIDs = request.getParameter("mediaIDs");
			String templateID = request.getParameter("template");
			String templateIDs = request.getParameter("templateIDs");
			String remoteOffice = request.getParameter("remoteOffice");
			
			// Criteria comparators: 0 = EQUAL, 8 = IN
			Criteria templateCriteria = null, mediaCriteria = null;
			Criteria queryCriteria = selectQuery.getCriteria();
			Criteria lastExecutionCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "CURRENT_EXECUTION"), Boolean.valueOf(true), QueryConstants.EQUAL);
			// Rows whose CURRENT_EXECUTION is null pass as well as rows where it is true.
			lastExecutionCrit = lastExecutionCrit.or(Column.getColumn("OSDDeploymentTaskStatus", "CURRENT_EXECUTION"), null, QueryConstants.EQUAL);
			
			Criteria taskCommitCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), Integer.valueOf(0), QueryConstants.EQUAL);
			taskCommitCrit = taskCommitCrit.and(Column.getColumn("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE"), Boolean.FALSE, QueryConstants.EQUAL);
			// The base filter is this execution check ANDed with COMMITTED = 0 and ALWAYS_ACTIVE =
			// false.
			lastExecutionCrit = lastExecutionCrit.and(taskCommitCrit);
			
			if(queryCriteria!=null){
				queryCriteria = queryCriteria.and(lastExecutionCrit);
			}else{
				queryCriteria = lastExecutionCrit;
			}
			
			// media and mediaIDs are independent, so when both are present both filters are ANDed:
			// a row must match the single ID and also appear in the list.
			if(mediaID != null && !mediaID.equals("") && !mediaID.equals("--") && !mediaID.equals("-1")){
				mediaID = mediaID.trim();	
				mediaCriteria = new Criteria(Column.getColumn("TaskToPEMediaRel", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
				queryCriteria = queryCriteria!=null?queryCriteria.and(mediaCriteria):mediaCriteria;
			}
			
			if(mediaIDs != null && !mediaIDs.equals("") && !mediaIDs.equals("--") && !mediaIDs.equals("-1")){
				mediaIDs = mediaIDs.trim();	
				// For example, mediaIDs " 4,9" is trimmed to "4,9" and split into {"4","9"} for
				// the IN comparison.
				mediaCriteria = new Criteria(Column.getColumn("TaskToPEMediaRel", "PE_MEDIA_ID"), mediaIDs.split(","), QueryConstants.IN);
				queryCriteria = queryCriteria!=null?queryCriteria.and(mediaCriteria):mediaCriteria;
			}
			
			if(templateID != null && !templateID.equals("") && !templateID.equals("--") && !templateID.equals("-1")){
				templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
				if(queryCriteria!=null){
					queryCriteria = queryCriteria.and(templateCriteria);
				}
				else{
					queryCriteria = templateCriteria;
				}
			}
			
			if(templateIDs != null && !templateIDs.equals("") && !templateIDs.equals("--") && !templateIDs.equals("-1")){
				templateIDs = templateIDs.trim();	
				templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateIDs.split(","), QueryConstants.IN);
				if(queryCriteria!=null){
					queryCriteria = queryCriteria.and(templateCriteria);
				}
				else{
					queryCriteria = templateCriteria;
				}
			}
			if(remoteOffice!=null && !remoteOffice.equals("-1") && !remoteOffice.isEmpty() && !remoteOffice.equalsIgnoreCase("null")){	
					Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("OSDTaskToRemoteOfficeRel", "BRANCH_OFFICE_ID"), remoteOffice, QueryConstants.EQUAL);
					// queryCriteria is never null here because the base filter was assigned above,
					// so the office filter is always ANDed on. The text "null" in any letter case
					// counts as absent.
					queryCriteria = queryCriteria!=null?queryCriteria.and(remoteOfficeCriteria):queryCriteria;
			}
			selectQuery.setCriteria(queryCriteria);
			// mediaID and mediaIDs are stored trimmed only when their filter applied; otherwise
			// the raw parameter is echoed.
			request.setAttribute("media", mediaID);
			request.setAttribute("template", templateID);
			request.setAttribute("mediaIDs", mediaIDs);
			request.setAttribute("templateIDs", templateIDs);
			
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught Exception in ZeroTouchDeploymentTaskTRAction...", e);
		}
		super.setCriteria(selectQuery, viewCtx);
	}

}
