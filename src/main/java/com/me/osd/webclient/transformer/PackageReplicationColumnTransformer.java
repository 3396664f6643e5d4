/*
 * Formats cells of a package replication table by column. The transfer rate, initiation time and
 * total size become readable text, and the replication status becomes a label only for export
 * requests. checkIfColumnRendererable hides columns based on the applicationID, remoteOfficeID and
 * isExport request parameters and gates the checkbox on a write role. Any exception in either
 * method is logged. In renderCell the cell then keeps its default rendering, and in the visibility
 * check the decision falls to the superclass.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/** 
 *
 *  This class is invoked by the view in order to transform the view.
 *
 *  @see TransformerContext
 **/
public class PackageReplicationColumnTransformer extends DefaultTransformer
{
     static Logger osdLogger = Logger.getLogger("OSDLogger");
     
     /* 
     *  method is called for each cell in the table. 
     */

     public void renderCell (TransformerContext tableContext)
     {
         try
         {
         // Runs first so the formatted values below replace the defaults it put in the rendered
         // attribute map.
         super.renderCell(tableContext);
         HttpServletRequest request = tableContext.getViewContext().getRequest();
         HashMap columnProperties = tableContext.getRenderedAttributes();
         String isExport = request.getParameter("isExport");
         String columnName = tableContext.getPropertyName();
         if(columnName.equals("PackageReplicationDetails.DATA_TRANSFER_RATE")) {
             Long dataTransferRate = Long.valueOf(tableContext.getAssociatedPropertyValue(columnName).toString());
             // A positive rate is shown as the number followed by the KB label; for example, 512
             // becomes "512" plus that label, with no space between them. A rate of 0 or below
             // shows the unlimited label.
             columnProperties.put("VALUE",(dataTransferRate) > 0 ?  (dataTransferRate+I18N.getMsg("osd.common.KB")) :I18N.getMsg("osd.common.UNLIMITED"));   //No I18N       
         }
         else if(columnName.equalsIgnoreCase("REPLICATION_INITIATED_TIME")) {
             // Read by the unqualified alias rather than a table column name; a null value throws
             // on toString, and the cell keeps its default rendering.
             Object replicationInitiatedTime = tableContext.getAssociatedPropertyValue("REPLICATION_INITIATED_TIME");
             Long initiatedTime = Long.valueOf(replicationInitiatedTime.toString());
             columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(initiatedTime));    //NO I18N
         }else if(columnName.equalsIgnoreCase("PackageReplicationDetails.TOTAL_SIZE")){
             Long totalSize = Long.valueOf(tableContext.getAssociatedPropertyValue(columnName).toString());
             columnProperties.put("VALUE", OSDUtil.getInstance().getSizeString(totalSize,false));    //NO I18N
         }else if ((isExport != null) && isExport.equalsIgnoreCase("true") && columnName.equalsIgnoreCase("PackageReplicationDetails.REPLICATION_STATUS")) {
             int replicationStatus = Integer.parseInt(tableContext.getAssociatedPropertyValue(columnName).toString());
             String packageReplicationStatus = null;
             // -1 is not started, 0 is failed, 1 is completed and 2 is in progress; any other
             // code, such as 3, exports as "--".
             switch(replicationStatus){
                 case -1:
                     packageReplicationStatus=I18N.getMsg("osd.common.NOT_STARTED");
                     break;
                 case 0:
                     packageReplicationStatus=I18N.getMsg("osd.common.FAILED");
                     break;
                 case 1:
                     packageReplicationStatus = I18N.getMsg("osd.common.COMPLETED");
                     break;
                 case 2 :
                     packageReplicationStatus = I18N.getMsg("osd.common.INPROGRESS");
                     break;
                 default:
                     packageReplicationStatus = "--";//No I18N
             }
             columnProperties.put("VALUE", packageReplicationStatus);
         } 
             
         }catch(Exception e) {
        osdLogger.log(Level.WARNING,"Exception in PackageReplicationColumnTransformer : renderCell",e);
        }
     }
    
     /* 
     * This method is invoked for each column in the table. 
     */

     public void renderHeader (TransformerContext tableContext)
     {
         
         try
        {
         super.renderHeader(tableContext);
         
        }catch(Exception e) {
            osdLogger.log(Level.WARNING,"Exception in PackageReplicationColumnTransformer : renderHeader");
        }             
     }

     /* 
     * Overrides the super class's method. Used to decide 
     * whether a particular column in the table has to be 
     * rendered. Returns true if the column is to be rendered 
     * else returns false. 
     */ 

     protected boolean checkIfColumnRendererable (TransformerContext tableContext)
         throws Exception
     {
        // Any exception in these checks is logged, and the decision falls through to the
        // superclass's default.
        try{
        String columnAlias = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        String isExport = request.getParameter("isExport") ;
        request.getParameter("replicationStatus");
        String remoteOfficeId = request.getParameter("remoteOfficeID");
        String applicationID = request.getParameter("applicationID");
        // Without an applicationID, the checkbox and branch office name columns are always hidden,
        // before export or role are considered.
        if(applicationID == null){
            if(columnAlias.equals("checkbox") || columnAlias.equals("BranchOfficeDetails.BRANCH_OFFICE_NAME")){
                 return false ;
            }
        }
        // Without a remoteOfficeID, the package name and total size columns are hidden.
        if(remoteOfficeId == null && (columnAlias.equals("OSDPackage.PACKAGE_NAME") || columnAlias.equals("PackageReplicationDetails.TOTAL_SIZE"))){
            return false ;
        }
        // For example, with an applicationID present, no remoteOfficeID and no export, the
        // checkbox is shown only to users with OSD_Deployment_Write. With a remoteOfficeID
        // present, the checkbox goes to the default decision instead.
        if(isExport != null && (isExport.equalsIgnoreCase("true")) && (columnAlias.equalsIgnoreCase("checkbox")) ){
            return false ;
        }else if(remoteOfficeId == null && (columnAlias.equalsIgnoreCase("checkbox"))){
            return (request.isUserInRole("OSD_Deployment_Write"));//NO I18N 
        }
        }catch(Exception ex){
            osdLogger.log(Level.WARNING,"Exception in PackageReplicationColumnTransformer : checkIfColumnRendererable ",ex);
        }
        return (super.checkIfColumnRendererable(tableContext));
     }

}
