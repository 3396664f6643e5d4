/*
 * Formats cells of a task table. The created time and data transfer rate become text, and the
 * checkbox column gets a JSON payload telling the client whether the row can be selected.
 * checkIfColumnRendererable hides the Action, auth code and checkbox columns on export and
 * otherwise shows them only to users with either write role. Any exception in renderCell is
 * logged, and the cell keeps its default rendering.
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

import org.json.JSONObject;

/** 
 *
 *  This class is invoked by the view in order to transform the view.
 *
 *  @see TransformerContext
 **/
public class SDTaskColumnTransformer extends DefaultTransformer
{
     static Logger osdLogger = Logger.getLogger("OSDLogger");
     
     /* 
     *  method is called for each cell in the table. 
     */

     public void renderCell (TransformerContext tableContext)
     {
         try
         {
         // Runs first so the branches below overwrite the default attributes rather than being
         // replaced by them.
         super.renderCell(tableContext);
         HttpServletRequest request = tableContext.getViewContext().getRequest();
         String isExport = request.getParameter("isExport");   
         HashMap columnProperties = tableContext.getRenderedAttributes();
         String columnName = tableContext.getPropertyName();
         String uniqueId = tableContext.getViewContext().getUniqueId() ;
         Long sdTaskID = (Long)tableContext.getAssociatedPropertyValue("SDTaskDetails.SD_TASK_ID");
         if(columnName.equalsIgnoreCase("SDTaskDetails.CREATED_TIME")) {
             // The value is cast rather than parsed, so the property must already be a Long or the
             // cast throws and is logged.
             Long initiatedTime = (Long)tableContext.getAssociatedPropertyValue("SDTaskDetails.CREATED_TIME");
             columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(initiatedTime));    //NO I18N
         } else if(columnName.equalsIgnoreCase("SDTaskDetails.DATA_TRANSFER_RATE")) {
             String dataRate = tableContext.getAssociatedPropertyValue("SDTaskDetails.DATA_TRANSFER_RATE").toString();
             // Only the exact string "0" means unlimited, which renders as the unlimited label
             // followed by a space and the per-second label. Any other value is shown as is; for
             // example, "256" renders as "256" plus that label.
             if(dataRate.equalsIgnoreCase("0")) {
                 dataRate = I18N.getMsg("osd.common.UNLIMITED");
             }
             columnProperties.put("VALUE", dataRate+" "+I18N.getMsg("osd.common.KB_PER_SEC"));
         }else if(columnName.equalsIgnoreCase("checkbox")) {
             JSONObject taskJSON = new JSONObject();
             boolean isDisabled=false;
             // The status is parsed through toString, so a null status throws; the exception is
             // logged and the checkbox gets no payload.
             int mediaStatus = Integer.parseInt(tableContext.getAssociatedPropertyValue("SDTaskDetails.MEDIA_STATUS").toString());
                
             // tasks whose media is in status 15 cannot be selected
             if(mediaStatus == 15){
                 isDisabled =true;
             }
             // The flag is always sent, as false for any status other than 15, so the client never
             // has to handle a missing key.
             taskJSON.put("isDisabled", isDisabled);
             columnProperties.put("PAYLOAD", taskJSON);
         }
             
         } catch(Exception e) {
            osdLogger.log(Level.WARNING,"Exception in SDTaskColumnTransformer : renderCell",e);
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
        
        // The export check comes first, so on export these three columns are hidden even for users
        // holding write roles.
        if( (isExport != null) && (isExport.equalsIgnoreCase("true")) && ( (columnAlias.equalsIgnoreCase("Action")) || columnAlias.equalsIgnoreCase("SDTaskDetails.AUTH_CODE") || (columnAlias.equalsIgnoreCase("checkbox"))) ){
            return false ;
        }
        else if( ( columnAlias.equalsIgnoreCase("Action")) || columnAlias.equalsIgnoreCase("checkbox") || columnAlias.equalsIgnoreCase("SDTaskDetails.AUTH_CODE") ){
            // Either role is enough to show these columns; all other columns use the default
            // decision.
            return  ( (request.isUserInRole("OSD_Deployment_Write")) || 
                    (request.isUserInRole("OSD_Imaging_Write"))                    
                    );//NO I18N 
        }
        return (super.checkIfColumnRendererable( tableContext ) ) ;
        
     }

}
