/*
 * Builds the filter for a deployed-machine license table from request parameters and publishes
 * license state for the page to render. setCriteria first matches DeployedMachines.LIVE_STATUS to
 * the licenseStatus parameter. It then optionally narrows the rows by whether a machine is in the
 * managed set and by machine type, and puts the result on the query. It stores the managed set,
 * retrieval policy, blocked machine IDs and three limit flags as request attributes. Any exception
 * is logged, and the superclass hook still runs afterwards.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.osd.license.core.LicenseUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class LicenseMachineTRAction extends DMViewRetrieverAction
{
    private Logger osdLogger = Logger.getLogger("OSDLogger");

  public LicenseMachineTRAction()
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
          // licenseStatus is required: when it is missing or not numeric, Integer.valueOf throws,
          // the catch logs it, and both the query criteria and the request attributes are left
          // unset.
          Integer licenseStatus =Integer.valueOf(request.getParameter("licenseStatus"));
          String machineTypeFilter=request.getParameter("machineType");//type such as server,workstation etc.
          String licenseAppliedFilter=request.getParameter("licenseApplied");//will filter machine with license applied and license pending
          // The set of machines with deployed or retired target status is used both for the IN or
          // NOT_IN filter and as the managedMachines attribute.
          HashSet<Long> managedMachines = OSDUtil.getInstance().getManagedMachinesSet(
                  new Integer[]{OSDConstants.TARGET_DEPLOYED_STATUS , OSDConstants.TARGET_RETIRED_STATUS });
          
          Criteria baseCrit = new Criteria(Column.getColumn("DeployedMachines","LIVE_STATUS"),licenseStatus,QueryConstants.EQUAL);
                      
          // A licenseApplied of 1 keeps only machines in the managed set and 2 keeps only those
          // outside it; -1, an absent value or any other number adds no condition.
          if (licenseAppliedFilter!=null && Integer.parseInt(licenseAppliedFilter)!=-1) 
          {
              if (Integer.parseInt(licenseAppliedFilter)==1) 
              {
                  Criteria managedMachineCrit = new Criteria(Column.getColumn("DeployedMachines","MACHINE_ID"), managedMachines.toArray(), QueryConstants.IN);
                  baseCrit = baseCrit.and(managedMachineCrit);

              }
              else if(Integer.parseInt(licenseAppliedFilter)==2)
              {
                  Criteria notManagedMachineCrit = new Criteria(Column.getColumn("DeployedMachines","MACHINE_ID"), managedMachines.toArray(), QueryConstants.NOT_IN);
                  baseCrit = baseCrit.and(notManagedMachineCrit);
              }                 
          }
          
          // machineType is parsed only to test it against -1; the criterion compares MACHINE_TYPE
          // with the raw string.
          if (machineTypeFilter!=null && Integer.valueOf(machineTypeFilter)!=-1) 
          {
              Criteria machineTypeCrit = new Criteria(Column.getColumn("DeployedMachines","MACHINE_TYPE"),machineTypeFilter,QueryConstants.EQUAL);
              baseCrit = baseCrit.and(machineTypeCrit);
          }          
          
          // setCriteria replaces whatever criteria the query already had rather than adding to
          // them.
          query.setCriteria(baseCrit);          
           
           String retrievalPolicy = LicenseUtil.getInstance().getTypeOfRetrievalRestriction();
           List blockedMachineIds=null;
           // blockedMachineIds stays null unless the policy is RETRIEVAL_ENABLED_WITH_LIMIT, so
           // with any other policy the page receives a null attribute.
           if (retrievalPolicy.equalsIgnoreCase("RETRIEVAL_ENABLED_WITH_LIMIT"))
           {
              blockedMachineIds = LicenseUtil.getInstance().getLicenseModificationExceededMachineIDS(0, LicenseUtil.getInstance().getLicenseModificationLimitPerMachine());
           }          

          request.setAttribute("managedMachines", managedMachines);
          request.setAttribute("RetrievalPolicy", retrievalPolicy);
          request.setAttribute("blockedMachinesIds",blockedMachineIds);
          request.setAttribute("isRetireLimitExceeded", !OSDLicenseUtil.getInstance().checkIfRetiredEnabled(1));
          request.setAttribute("workstationLicenseLimitExceeded", LicenseUtil.getInstance().isLicenseLimitExceeded(OSDConstants.DESKTOP_OS_STATUS , 1));
          request.setAttribute("serverLicenseLimitExceeded", LicenseUtil.getInstance().isLicenseLimitExceeded(OSDConstants.SERVER_OS_STATUS , 1));

      }
      catch (Exception e)
      {
          osdLogger.log(Level.WARNING, "Caught Exception in LicenseMachineTRAction...", e);
      }
    super.setCriteria(query, viewCtx);

  }

}
