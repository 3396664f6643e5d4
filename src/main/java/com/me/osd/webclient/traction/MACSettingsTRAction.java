/*
 * Retriever action for a settings table that adds no criteria: setCriteria only reads the request,
 * which has no effect on the query, and then lets DMViewRetrieverAction apply the view's own
 * query.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MACSettingsTRAction extends DMViewRetrieverAction
{
    private Logger osdLogger = Logger.getLogger("OSDLogger");

  public MACSettingsTRAction()
  {
  }
 
  /**
   * setCriteria
   *
   * @param query SelectQuery
   * @param viewCtx ViewContext
   */
  public void setCriteria(SelectQuery query, ViewContext viewCtx)
  {
    try
      {
          viewCtx.getRequest();
     }
      catch (Exception e)
      {
          osdLogger.log(Level.WARNING, "Caught Exception in MACSettingsTRAction...", e);
      }
    super.setCriteria(query, viewCtx);

  }

}
