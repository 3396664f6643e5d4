/*
 * Filters the deployment task table view by PE media and template request parameters. Each
 * dimension accepts either a single ID ("media", "template") or a comma-separated list
 * ("mediaIDs", "templateIDs"); the resulting criteria are ANDed onto the query's existing ones and
 * the values are stored as request attributes for the view. Exceptions are logged and
 * super.setCriteria runs regardless.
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

public class SDTaskTRAction extends DMViewRetrieverAction{
	
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {   
        	
        	HttpServletRequest request=viewCtx.getRequest();
        	
        	String mediaID = request.getParameter("media");//No I18N
        	String mediaIDs = request.getParameter("mediaIDs");//No I18N
        	String templateID = request.getParameter("template");//No I18N
        	String templateIDs = request.getParameter("templateIDs");//No I18N
        	Criteria templateCriteria = null;
        	Criteria mediaCriteria = null;
        	Criteria queryCriteria =  selectQuery.getCriteria();
        	// Empty, "--" and "-1" are placeholder values that leave the media filter off.
        	if(mediaID !=null && !(mediaID.equals("")) && !(mediaID.equals("--")) && !(mediaID.equals("-1"))){
        		mediaID = mediaID.trim();
        		mediaCriteria = new Criteria(Column.getColumn("SDTaskDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
        	}
        	
        	// Checked after the single ID, so when both parameters are given the list criterion
        	// overwrites the single one; for example mediaIDs="4,9" becomes IN {"4","9"}.
        	if(mediaIDs !=null && !(mediaIDs.equals("")) && !(mediaIDs.equals("--")) && !(mediaIDs.equals("-1"))){         		
             	mediaIDs = mediaIDs.trim();
             	mediaCriteria = new Criteria(Column.getColumn("SDTaskDetails", "PE_MEDIA_ID"), mediaIDs.split(","), QueryConstants.IN);         	
         }
        	// Skipped when neither media parameter qualified, leaving the criteria as they were.
        	if(mediaCriteria != null){        		
        		queryCriteria =  queryCriteria != null ? queryCriteria.and(mediaCriteria) : mediaCriteria;
        	}
            if(templateID !=null && !(templateID.equals("")) && !(templateID.equals("--")) && !(templateID.equals("-1"))){
            	templateID = templateID.trim();
            	templateCriteria = new Criteria(Column.getColumn("SDTaskDetails", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
            }
            // Same rule for templates: a usable templateIDs list replaces any criterion built from
            // the template parameter.
            if(templateIDs !=null && !(templateIDs.equals("")) && !(templateIDs.equals("--")) && !(templateIDs.equals("-1"))){
            	templateIDs = templateIDs.trim();
            	templateCriteria = new Criteria(Column.getColumn("SDTaskDetails", "TEMPLATE_ID"), templateIDs.split(","), QueryConstants.IN);            	
            }
            if(templateCriteria != null){
            	queryCriteria =  queryCriteria != null ? queryCriteria.and(templateCriteria) : templateCriteria;
            }            
            // If the query had no criteria and neither filter applied, this sets null back,
            // leaving the query unfiltered.
            selectQuery.setCriteria(queryCriteria);            
            // The attributes hold the trimmed values when a filter applied and the raw parameters
            // otherwise.
            request.setAttribute("media", mediaID);//No i18n
            request.setAttribute("template", templateID);//No i18n
            request.setAttribute("mediaIDs", mediaIDs);//No i18n
            request.setAttribute("templateIDs", templateIDs);//No i18n
            
           }catch (Exception e) {
            	osdLogger.log(Level.WARNING, "Caught Exception in SDTaskTRAction...", e);   //No I18N         
           }
            super.setCriteria(selectQuery,viewCtx);
     }


}
