/*
 * Turns the OSD resource ID column of an imaging-agent table into a Create Image button. Clicking
 * it calls startImage with the row's resource ID and then closeDialog.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ImageAgentInstalledColumnTransformer extends DefaultTransformer {
    static Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void renderCell(TransformerContext context)
    {
        try {
            super.renderCell(context);
            HttpServletRequest request = context.getViewContext().getRequest();
            HashMap renderedAttributes = context.getRenderedAttributes();
            String uniqueID = context.getPropertyName();
            String buttonName = I18N.getMsg("osd.common.CREATE_IMAGE");
            // Read before the column check, so a null resource ID throws for every column and each
            // cell keeps its base rendering after the warning.
            String resourceID = context.getAssociatedPropertyValue("ImagingAgentInstalled.OSD_RESOURCE_ID").toString();
            if (uniqueID.equalsIgnoreCase("OSDResource.OSD_RESOURCE_ID")) {
                // The ID goes into the onclick handler unquoted, e.g. 42 gives
                // startImage(42);closeDialog().
                String code = "<input name=\"OK\" class=\"primaryActionBtn\" value=\"" + buttonName + "\" type=\"button\" id=\"submitButton\" onclick=\"startImage("+resourceID+");closeDialog()\">";
                renderedAttributes.put("VALUE", code);
            }

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in ImageLibraryColumnTransformer : renderCell"+e);
        }
    }
}
