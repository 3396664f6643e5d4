/*
 * Filters the PE media table view by type, architecture and status request parameters, combining
 * every condition with AND through setQueryCriteria. Each filter falls back to a broad exclusion
 * when its parameter is absent or a placeholder, and on every successful pass MEDIA_STATUS -3 is
 * excluded as well. After the criteria are set, the raw parameters are copied to request
 * attributes and the request is handed to OSDPEMediaUtil.checkForUpdatedMedias. A parse failure
 * throws before the query's criteria are replaced, so the view then keeps its original criteria;
 * super.setCriteria runs either way.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.osd.server.util.OSDPEMediaUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

//Translator Action for the PE media view filters

public class PEMediaTRAction extends DMViewRetrieverAction 
{   
    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
    public void setCriteria(SelectQuery query, ViewContext viewCtx) 
    {    	    	
    	try {
    		
    		HttpServletRequest request=viewCtx.getRequest();    		
    		String mediaType =  request.getParameter("mediaType");
    		Criteria mediaTypeCriteria = null;
    		Criteria mediaArchitectureCriteria = null;
    		Criteria mediaStatusCriteria = null;
    		
    		Criteria queryCriteria = query.getCriteria();
    		query.setDistinct(true); //No I18N
    		// Only types 1 to 3 are matched exactly; an absent, empty or "--" value, or a number
    		// such as 0 or 4, falls to the else branch, which only excludes rows whose type is -1.
    		if(mediaType != null && !mediaType.equals("") && !mediaType.equals("--") && Integer.parseInt(mediaType) < 4 && Integer.parseInt(mediaType) > 0){   	     			
    			mediaTypeCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), Integer.parseInt(mediaType), QueryConstants.EQUAL); //No I18N
    			queryCriteria    =  setQueryCriteria(queryCriteria, mediaTypeCriteria);    			    			
    		}else{
    			mediaTypeCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), -1, QueryConstants.NOT_EQUAL); //No I18N
    			queryCriteria    =  setQueryCriteria(queryCriteria, mediaTypeCriteria);    			    	
    		}
    		
    		
    		if(request.getParameter("mediaArchitecture")!=null)
    		{    		
    			String mediaArchitecture =  request.getParameter("mediaArchitecture").trim();
    			// Only 1 or 2 add an equality filter, compared with the trimmed string; another
    			// number such as 3 adds nothing here, while a present but non-numeric value
    			// throws.
    			if (mediaArchitecture!=null && !mediaArchitecture.equals("") && !mediaArchitecture.equals("--") && (Integer.parseInt(mediaArchitecture) == 1 || Integer.parseInt(mediaArchitecture)==2))
    			{
    				mediaArchitectureCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ARCHITECTURE"), mediaArchitecture, QueryConstants.EQUAL); //No I18N
    				queryCriteria = setQueryCriteria(queryCriteria, mediaArchitectureCriteria);
    			}
    			// This trimmed value is replaced by the raw parameter when the attributes are
    			// copied after the criteria are set.
    			request.setAttribute("mediaArchitecture", mediaArchitecture);
    		}
    		else
    		{
    			mediaArchitectureCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ARCHITECTURE"), -1, QueryConstants.NOT_EQUAL); //No I18N
				queryCriteria    =  setQueryCriteria(queryCriteria, mediaArchitectureCriteria);
    		}
    		
    		if (request.getParameter("mediaStatus") != null)
    		{
    			String mediaStatus = request.getParameter("mediaStatus").trim(); //No I18N
				if (!mediaStatus.isEmpty() && !mediaStatus.equalsIgnoreCase("--")) { //No I18N
					// Only the grouped codes -14 to -11 add an IN filter; for example
					// mediaStatus=-12 keeps rows with MEDIA_STATUS 3 or 6, while an ordinary code
					// such as 5 leaves status unfiltered apart from the fixed -3 exclusion.
					int mediaSate = Integer.valueOf(mediaStatus);
					// each grouped status filter maps to a set of media status values
					switch (mediaSate) {
						case -14:
							mediaStatusCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new int[] {2, 5, 9}, QueryConstants.IN); //No I18N
							break;
						case -13:
							mediaStatusCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new int[] {1, 4, 7, 14, 13}, QueryConstants.IN); //No I18N
							break;
						case -12:
							mediaStatusCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new int[] {3, 6}, QueryConstants.IN); //No I18N
							break;
						case -11:
							mediaStatusCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new int[] {-1, -2, 8}, QueryConstants.IN); //No I18N
							break;
							default : 
								break;
					}
					if (mediaStatusCriteria != null) {
						queryCriteria = setQueryCriteria(queryCriteria,
								mediaStatusCriteria);
					}

				}
				else
				{
					// An empty or "--" status behaves like an absent parameter and only excludes
					// status 0.
					mediaStatusCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), 0, QueryConstants.NOT_EQUAL); //No I18N
					queryCriteria = setQueryCriteria(queryCriteria, mediaStatusCriteria);
				}

    		}
    		else
    		{
    			mediaStatusCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), 0, QueryConstants.NOT_EQUAL); //No I18N
    			
    			queryCriteria = setQueryCriteria(queryCriteria, mediaStatusCriteria);
    		}
    		// Added after every status branch, so rows with MEDIA_STATUS -3 are left out whatever
    		// filter was chosen.
    		mediaStatusCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), -3, QueryConstants.NOT_EQUAL); //No I18N
    		queryCriteria = setQueryCriteria(queryCriteria, mediaStatusCriteria);
    		if(queryCriteria != null) {    			
    			query.setCriteria(queryCriteria);
    		}    		
    		request.setAttribute("mediaType", mediaType); //No I18N
			request.setAttribute("mediaStatus", request.getParameter("mediaStatus")); //No I18N
			request.setAttribute("mediaArchitecture", request.getParameter("mediaArchitecture")); //No I18N
			OSDPEMediaUtil.getInstance().checkForUpdatedMedias(request);    		
            }catch (Exception e) {
                mediaLogger.log(Level.WARNING, "Caught Exception in PEMediaTRAction... {0}", e);//No I18N
            }
         super.setCriteria(query,viewCtx);
     }
    
	/**
	 * Appends newCriteria with AND to the existing criteria, or starts from newCriteria when there
	 * is none yet, so the first filter never calls and on null.
	 */
	private Criteria setQueryCriteria(Criteria existingQueryCriteria,
			Criteria newCriteria) {
		if (existingQueryCriteria != null) {
			existingQueryCriteria = existingQueryCriteria.and(newCriteria);
		} else {
			existingQueryCriteria = newCriteria;
		}
		return existingQueryCriteria;
	}
}
