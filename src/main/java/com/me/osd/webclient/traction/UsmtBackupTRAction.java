/*
 * Builds the criteria for the USMT backup table view: it keeps only rows whose
 * USMTBackupVersionDetails STATUS is 1 and whose USMT_BACKUP_USER_ID is in a list of -1 and null,
 * then adds an optional USMT_BACKUP_STATUS filter from the backupStatus parameter. Status codes 0,
 * -1 and 2 each stand for a group of stored values; other codes match exactly. Exceptions are
 * logged and super.setCriteria runs afterwards.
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

/**
 * 
 * UsmtBackupTRAction is used for retrieving records having Usmt backup action in Usmt backup state table viewer.
 *
 */
public class UsmtBackupTRAction extends DMViewRetrieverAction {

    private Logger osdLogger = Logger.getLogger("OSDLogger");
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            HttpServletRequest request=viewCtx.getRequest();            
            String backupStatus	= request.getParameter("backupStatus");//No I18N 
            Criteria backupStatusCriteria = null;

            Criteria queryCriteria = query.getCriteria();
            Criteria usmtActiveStateCriteria = new Criteria(Column.getColumn("USMTBackupVersionDetails", "STATUS"),1,QueryConstants.EQUAL);//No i18n
            // Seeding queryCriteria with the STATUS 1 test makes it non-null for the and calls
            // that follow.
            queryCriteria    =  queryCriteria == null ? usmtActiveStateCriteria : queryCriteria.and(usmtActiveStateCriteria);
            // The IN list holds -1 and a null element; the cast gives the null the Long type the
            // array needs.
            Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupInProgress", "USMT_BACKUP_USER_ID"),new Long[]{-1L, (Long)null},QueryConstants.IN);//No i18n
            queryCriteria    =  queryCriteria.and(usmtBackupCriteria);

            // An empty value or "-4" disables the status filter.
            if(backupStatus!=null && !backupStatus.equals("") && !backupStatus.equals(Integer.toString(-4))){
                backupStatus = backupStatus.trim();
                // Worked cases: "0" selects statuses 0, -2 and -3, "-1" selects -1, 14, 11 and 10,
                // "2" selects 2, 12 and 13, and any other value such as "5" is matched with
                // equality as the string "5".
                if(backupStatus.equals(Integer.toString(0))){
                    int[] usmtFailedList  = new int[]{0,-2,-3};
                    backupStatusCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), usmtFailedList,QueryConstants.IN);
                    queryCriteria = queryCriteria.and(backupStatusCriteria);
                }else if(backupStatus.equals(Integer.toString(-1))){                	
                    int[] usmtYettoStartList  = new int[]{-1,14,11,10};
                    backupStatusCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), usmtYettoStartList,QueryConstants.IN);
                    queryCriteria = queryCriteria.and(backupStatusCriteria);
                }else if(backupStatus.equals(Integer.toString(2))){                	
                    int[] usmtInprogressList  = new int[]{2,12,13};
                    backupStatusCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), usmtInprogressList,QueryConstants.IN);
                    queryCriteria = queryCriteria.and(backupStatusCriteria);
                }else{
                    backupStatusCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), backupStatus,QueryConstants.EQUAL);
                    queryCriteria = queryCriteria.and(backupStatusCriteria);
                }
            }
            query.setCriteria(queryCriteria); 
            // Stores the trimmed value when a filter applied, or the raw parameter, possibly null,
            // otherwise.
            request.setAttribute("backupStatus", backupStatus);//No i18n
        }catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in UsmtBackupTRAction...", e);//NO I18N
        }
        super.setCriteria(query,viewCtx);
    }
}
