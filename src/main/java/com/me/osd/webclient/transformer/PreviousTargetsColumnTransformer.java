package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;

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
public class PreviousTargetsColumnTransformer extends DefaultTransformer
{
     static Logger osdLogger = Logger.getLogger("OSDLogger");
     
     /* 
     *  method is called for each cell in the table. 
     */

     public void renderCell (TransformerContext tableContext)
     {
         try
         {
         // Only the default rendering takes effect; the values read after it are not used.
         super.renderCell(tableContext);
         HttpServletRequest request = tableContext.getViewContext().getRequest();
         String isExport = request.getParameter("isExport");   
         HashMap columnProperties = tableContext.getRenderedAttributes();
         String columnName = tableContext.getPropertyName();
         }catch(Exception e) {
            // The exception is appended as text, so no stack trace is logged.
            osdLogger.log(Level.WARNING,"Exception in PreviousTargetsColumnTransformer : renderCell" + e);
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
         HttpServletRequest request = tableContext.getViewContext().getRequest();
         String isExport = request.getParameter("isExport");   
         HashMap columnProperties = tableContext.getRenderedAttributes();
         String columnName = tableContext.getDisplayName();
         }catch(Exception e) {
            osdLogger.log(Level.WARNING,"Exception in PreviousTargetsColumnTransformer : renderHeader");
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
        String columnAlias = tableContext.getPropertyName() ;
        HttpServletRequest request =  tableContext.getViewContext().getRequest();
        String isExport = request.getParameter("isExport") ;

        // During export the checkbox is always dropped, whatever the role.
        if( (isExport != null) && (isExport.equalsIgnoreCase("true")) && (columnAlias.equalsIgnoreCase("checkbox")) ){
            return false ;
        }
        else if( columnAlias.equalsIgnoreCase("checkbox")){
            return  ( (request.isUserInRole("OSD_Deployment_Write")) || 
                    (request.isUserInRole("OSD_Imaging_Write"))                    
                    );//NO I18N 
        }
        return (super.checkIfColumnRendererable( tableContext ) ) ;
        
     }

}
