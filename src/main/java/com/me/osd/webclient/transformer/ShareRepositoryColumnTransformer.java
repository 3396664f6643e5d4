/*
 * Adjusts how cells of a share-repository table are shown and decides which of its columns appear.
 * renderCell lets the default transformer fill the rendered attributes first. It then replaces the
 * "VALUE" entry for a few columns with joined, size-formatted or time-formatted text.
 * checkIfColumnRendererable hides the Action column during export and from users without the
 * OSD_Imaging_Write role. Both methods read the "isExport" request parameter, but renderCell
 * treats any non-null value other than "false" as export, while the visibility check needs "true"
 * in any case.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ShareRepositoryColumnTransformer extends DefaultTransformer
     {
    /**
     * Logger.getLogger returns one shared instance per name, so every transformer here logs into
     * the same "OSDLogger".
     */
    static Logger osdLogger =Logger.getLogger("OSDLogger");
     
	public void renderCell(TransformerContext tableContext)
         {
        try {
            super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            String isExport = request.getParameter("isExport");
            HashMap params = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            String value="";
            // Action and ConsumedSize are computed columns whose own property is not read, so
            // value stays empty for them. For any other column, a null property throws here and
            // the catch keeps the default rendering.
            if (!columnName.equalsIgnoreCase("Action") && !columnName.equalsIgnoreCase("ConsumedSize")) {
            Object obj = tableContext.getAssociatedPropertyValue(columnName);
            value = obj.toString();
            }
            
            if (columnName.equalsIgnoreCase("Credential.CREDENTIAL_NAME")) {
                String userName = tableContext.getAssociatedPropertyValue("Credential.CRD_USERNAME").toString();
                if (isExport == null || isExport.equals("false")) {
                    // For example, a credential named "Domain" with user "svc" shows as "Domain /
                    // svc" on screen, while exports keep only the name.
                    value = value + " / " + userName;
                }
                params.put("VALUE",value);
            } else if (columnName.equalsIgnoreCase("ShareRepository.REPOSITORY_FREE_SIZE")) {
                
                params.put("VALUE", OSDUtil.getInstance().getSizeString(Long.parseLong(value),false));
                
            } else if (columnName.equalsIgnoreCase("ConsumedSize")) {
                long consumedSize = 0;
                Object shareRepoIDObj = tableContext.getAssociatedPropertyValue("ShareRepository.SHARE_REPOSITORY_ID");
                // Without a repository ID the consumed size stays 0 and is still passed through
                // getSizeString, so the cell shows the formatted size of zero.
                if(shareRepoIDObj != null){
                    Long shareRepoID = Long.parseLong(shareRepoIDObj.toString());
                    consumedSize = OSDImagingUtil.getInstance().getConsumedSizeForImageRepository(shareRepoID);
                }
                params.put("VALUE", OSDUtil.getInstance().getSizeString(consumedSize,false));
            }else if (columnName.equalsIgnoreCase("ShareRepository.CREATED_TIME") ) {
                params.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(Long.valueOf(value)));
            }  
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in ShareRepositoryColumnTransformer : renderCell"+ex);
        }
    }
    
    protected boolean checkIfColumnRendererable(TransformerContext tableContext)
            throws Exception {
        String columnAlias = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        String isExport = request.getParameter("isExport");
        if (isExport != null && isExport.equalsIgnoreCase("true") && columnAlias.equalsIgnoreCase("Action")) {
            return false;
        }
        boolean bRendererable = true;

        if (columnAlias.equalsIgnoreCase("Action")) {
            if (!request.isUserInRole("OSD_Imaging_Write")) {
               return false; 
            }
        }else{
            bRendererable = super.checkIfColumnRendererable(tableContext);
        }
        return bRendererable;
    }
    
}
