/*
 * Narrows a deployment-task table to tasks with COMMITTED equal to 0 and ALWAYS_ACTIVE true. From
 * request parameters it can further narrow to one template, a comma-separated set of templates and
 * a branch office. Each condition is ANDed onto the query's existing criteria, and the filter
 * values are copied back into request attributes for the page. Exceptions are logged, and the
 * superclass hook still runs afterwards.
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

public class LiveTaskTRAction extends DMViewRetrieverAction
{
    private Logger osdLogger = Logger.getLogger("OSDLogger");

  public LiveTaskTRAction()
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
          HttpServletRequest request=viewCtx.getRequest();
          String template=request.getParameter("template");
          String templateIDs = request.getParameter("templateIDs");
          String remoteOffice = request.getParameter("remoteOffice");
          Criteria templateCriteria = null;
          Criteria queryCriteria = query.getCriteria();
          // This base condition is always added, so queryCriteria is non-null for every later
          // step.
          Criteria taskCommitCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo","COMMITTED"), 0, QueryConstants.EQUAL);
          taskCommitCrit = taskCommitCrit.and(Column.getColumn("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE"), Boolean.TRUE, QueryConstants.EQUAL);
          if( queryCriteria != null ){
              queryCriteria = queryCriteria.and(taskCommitCrit);
          }else{
              queryCriteria = taskCommitCrit;
          }
          
          // An empty value, -- and -1 all mean no template filter; any other value is matched as a
          // single TEMPLATE_ID.
          if(template!=null && !template.equals("") && !template.equals("--") && !template.equals("-1")) {
              templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"),template, QueryConstants.EQUAL);
              if( queryCriteria != null ){
                  queryCriteria = queryCriteria.and(templateCriteria);
              }else{
                  queryCriteria = templateCriteria;
              }
          }
          // Both template filters can apply together; for example, template=5 and templateIDs=5,7
          // require TEMPLATE_ID to equal 5 and also to be in the set {5, 7}.
          if(templateIDs!=null && !templateIDs.equals("") && !templateIDs.equals("--") && !templateIDs.equals("-1")) {
              // Only the outer string is trimmed, so spaces after the commas stay inside the split
              // values.
              templateIDs = templateIDs.trim();
              templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"),templateIDs.split(","), QueryConstants.IN);
              if( queryCriteria != null ){
                  queryCriteria = queryCriteria.and(templateCriteria);
              }else{
                  queryCriteria = templateCriteria;
              }
          }
          // The literal string null is treated like an absent parameter.
          if(remoteOffice != null && !remoteOffice.equals("-1") && !remoteOffice.isEmpty() && !remoteOffice.equalsIgnoreCase("null")) {
              Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOffice, QueryConstants.EQUAL);
              // queryCriteria is already non-null here, so the branch-office condition is always
              // ANDed in.
              queryCriteria = (queryCriteria != null) ? queryCriteria.and(remoteOfficeCriteria) : queryCriteria;
          }
          query.setCriteria(queryCriteria);          

          // The attribute carries the trimmed templateIDs when that filter applied, and the raw
          // parameter otherwise.
          request.setAttribute("template",template);
          request.setAttribute("templateIDs",templateIDs);
          request.setAttribute("remoteOffice",remoteOffice);

      }
      catch (Exception e)
      {
          osdLogger.log(Level.WARNING, "Caught Exception in LiveTaskTRAction...", e);
      }
    super.setCriteria(query, viewCtx);

  }

}
