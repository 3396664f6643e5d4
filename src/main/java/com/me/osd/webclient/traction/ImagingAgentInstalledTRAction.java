/*
 * Table retriever action whose criteria hook adds no filter of its own: setCriteria passes the
 * query and view context straight to DCTableRetrieverAction, so the view's configured query runs
 * unchanged.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Logger;

public class ImagingAgentInstalledTRAction extends DCTableRetrieverAction
{
    private Logger osdLogger = Logger.getLogger("OSDLogger");

  public ImagingAgentInstalledTRAction()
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
    super.setCriteria(query, viewCtx);

  }

}
