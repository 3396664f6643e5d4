/*
 * Limits the share repository table view to repositories whose STATUS is 0 or -2 and whose
 * STORAGE_TYPE equals OSDConstants.STORAGE_TYPE_SHARE; the request is not read.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.osd.server.constants.OSDConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ShareRepositoryTRAction extends DMViewRetrieverAction {
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try {
			int[] repositoryStatus = { 0, -2 };
			Criteria enabledRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), repositoryStatus, QueryConstants.IN);
			enabledRepoCriteria = enabledRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_SHARE, QueryConstants.EQUAL));
			// The query's criteria are replaced rather than extended, so any criteria the view
			// already held are dropped; on an exception they stay as they were.
			query.setCriteria(enabledRepoCriteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught Exception in ShareRepositoryTRAction...", e);//NO I18N
		}
		super.setCriteria(query, viewCtx);
	}

}
