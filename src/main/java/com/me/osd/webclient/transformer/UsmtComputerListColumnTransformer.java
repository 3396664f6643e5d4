/*
 * Fills the credential column of a USMT computer list and decides which columns appear. renderCell
 * lets the default transformer render first. For the ResourceCredentialMapping.CREDENTIAL_ID
 * column, it then looks up the credential mapped to the row's OSD resource and puts its display
 * text both as VALUE and as "currentCredential" in a JSON PAYLOAD. checkIfColumnRendererable
 * removes that column, Action and checkbox from exports, and shows Action and checkbox only to
 * users with OSD_Imaging_Write.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class UsmtComputerListColumnTransformer extends DefaultTransformer
     {
    static Logger osdLogger =Logger.getLogger("OSDLogger");
	public UsmtComputerListColumnTransformer() {
        super();
    }
    
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            String isExport = request.getParameter("isExport");
            HashMap params = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            // The row's resource ID is the key for the credential lookup below.
            Long osdResourceID = (Long) tableContext.getAssociatedPropertyValue("OSDResource.OSD_RESOURCE_ID");
            if(columnName.equalsIgnoreCase("ResourceCredentialMapping.CREDENTIAL_ID")){
                String value = "";
                DataObject resourceCredentialDO = OSDUtil.getInstance().getOSDResourceCredentialDO(osdResourceID);
                // When no mapping exists, the cell shows an empty string in both VALUE and the
                // payload. Otherwise only the first CREDENTIAL_ID in the DataObject is used.
                if(!resourceCredentialDO.isEmpty())
                {
                    Long credentialID = (Long) resourceCredentialDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID");
                    value = OSDUtil.getInstance().getCredentialinDisplayFormat(credentialID);
                }
                
                JSONObject actionJSON =  new JSONObject();
                actionJSON.put("currentCredential", value);
                params.put("PAYLOAD",actionJSON);
                params.put("VALUE",value);
            } 
        }
        catch (Exception ex) {
            // A failing lookup or cast is only logged, and the attributes already set by
            // super.renderCell stay.
            osdLogger.log(Level.WARNING, "Exception in UsmtComputerListColumnTransformer : renderCell");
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
            osdLogger.log(Level.WARNING, "Exception in UsmtComputerListColumnTransformer : renderHeader");
        }
    }
    
    protected boolean checkIfColumnRendererable(TransformerContext tableContext)
            throws Exception {
        String columnAlias = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        boolean isRendererable = false;
        String isExport = request.getParameter("isExport");
        if( isExport != null && isExport.equalsIgnoreCase("true")
            && (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("checkbox")||columnAlias.equalsIgnoreCase("ResourceCredentialMapping.CREDENTIAL_ID"))){
            return false;
        }
        if((columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("checkbox"))){
            if(request.isUserInRole("OSD_Imaging_Write")){
                isRendererable = true;
            }
        }else{
            isRendererable = super.checkIfColumnRendererable(tableContext);
        }
        return isRendererable;
    }
     }
