/*
 * Tracks which HTTP repository location is current in the HTTPRepositoryHistory table.
 * getCurrentHttpRepoId reads the row flagged as current. When no row is flagged, it records the
 * OSD HTTP base directory as a new history row and reads again. Recording a location first clears
 * the flag on all existing rows.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.OSDHttpRepositoryUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDHttpRepository {
    private static OSDHttpRepository osdHttpRepository = null;
    private static Logger osdLogger = Logger.getLogger("OSDLogger");
    
    public static synchronized OSDHttpRepository getInstance() {
        if (osdHttpRepository == null) {
            osdHttpRepository = new OSDHttpRepository();
        }
        return osdHttpRepository;
    }
    
       /**
        * Null criteria makes the update apply to every row, clearing IS_CURRENT_REPO. Failures are
        * only logged, so the caller carries on.
        */
       private void updateHttpRepoHistory() {
        try {
        	
        	UpdateQuery updateHttpRepositoryQuery = (UpdateQuery) new UpdateQueryImpl("HTTPRepositoryHistory");
            updateHttpRepositoryQuery.setCriteria((Criteria) null);
            updateHttpRepositoryQuery.setUpdateColumn("IS_CURRENT_REPO", Boolean.FALSE);
			SyMUtil.getPersistence().update(updateHttpRepositoryQuery);

        }catch(Exception e){
		     osdLogger.log(Level.SEVERE,"exception in update",e);
		}
       
    }
    
    
    /**
     * Only LOCATION is set on the new row. The flags of older rows are cleared beforehand so they
     * no longer match the current-repo query. Errors are logged and rethrown.
     */
    private void addNewHttpRepoHistory(String newLocation) throws Exception  {
    	try {

    	updateHttpRepoHistory();
        Row newHttpRepo = new Row("HTTPRepositoryHistory");
        newHttpRepo.set("LOCATION", newLocation);
        DataObject dataObject = (DataObject)new WritableDataObject();
        dataObject.addRow(newHttpRepo);
        SyMUtil.getPersistence().add(dataObject);
    	}catch(Exception e){
		     osdLogger.log(Level.SEVERE,"exception in updating new http repository location in the history",e);
		    throw e;
		}
        
    }
    
    public Long getCurrentHttpRepoId() throws Exception {
        try {
        	Criteria criteria = new Criteria(Column.getColumn("HTTPRepositoryHistory", "IS_CURRENT_REPO"), Boolean.valueOf(true), QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("HTTPRepositoryHistory", criteria);

            // When no row is current, the base directory is recorded and the lookup repeats, so
            // the returned ID comes from the stored row.
            if (dataObject.isEmpty()) {
                addNewHttpRepoHistory(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir());
                return this.getCurrentHttpRepoId();
            }
            // If several rows are flagged, the first row in the DataObject supplies the ID.
            Row httpLatestRow = dataObject.getRow("HTTPRepositoryHistory");
            return Long.parseLong(httpLatestRow.get("HTTP_REPOSITORY_ID").toString());
        }
        catch (Exception e1) {
            osdLogger.log(Level.SEVERE, "exception in feching current http id", e1);
            throw e1;
        }
    }
    
}
