/*
 * Controls the columns of a task-target machines table. renderCell and renderHeader delegate to
 * the default transformer inside a try block that logs any exception at WARNING instead of letting
 * it break the table. checkIfColumnRendererable decides column visibility. The Action and checkbox
 * columns never appear in an export, which is signalled by an "isExport" parameter equal to "true"
 * in any case. Otherwise those columns appear only for users holding OSD_Deployment_Write or
 * OSD_Imaging_Write, and every other column follows the default rule.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TaskTargetsColumnTransformer extends DefaultTransformer{
    static Logger osdLogger =Logger.getLogger("OSDLogger");
    
    public TaskTargetsColumnTransformer() {
        super();
    }
    
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            String isExport = request.getParameter("isExport");
            HashMap params = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            // The cast throws ClassCastException if the property holds a non-Long value; the catch
            // logs it and the default rendering stays.
            Long targetID = (Long) tableContext.getAssociatedPropertyValue("OSDTaskTargetMachines.TARGET_MACHINE_ID");
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in TaskTargetsColumnTransformer : renderCell");
        }
    }
    
    public void renderHeader(TransformerContext tableContext) {
        try {
            super.renderHeader(tableContext);
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            String isExport = request.getParameter("isExport");
            HashMap params = tableContext.getRenderedAttributes();
            String displayName = tableContext.getDisplayName();
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in TaskTargetsColumnTransformer : renderHeader");
        }
    }
    
    protected boolean checkIfColumnRendererable(TransformerContext tableContext)
            throws Exception {
        String columnAlias = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        // Starts false, so a role-gated column is hidden unless one of the two write roles is
        // found.
        boolean isRendererable = false;
        String isExport = request.getParameter("isExport");
        if( isExport != null && isExport.equalsIgnoreCase("true")
            && (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("checkbox"))){
            // Export wins over roles: even a user holding both write roles gets no Action or
            // checkbox column in an export.
            return false;
        }
        if((columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("checkbox"))){
            if(request.isUserInRole("OSD_Deployment_Write")
                    || request.isUserInRole("OSD_Imaging_Write")){
                isRendererable = true;
            }
        }
        else{
            isRendererable = super.checkIfColumnRendererable(tableContext);
        }
        return isRendererable;
    }
}
