/*
 * Replaces the driver creation time cell of a driver library table with the text from
 * getTimeForTransformer, leaving other columns to the base transformer and logging any failure.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DriverLibraryColumnTransformer extends DefaultTransformer {
    static Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

    @Override
    public void renderCell(TransformerContext tableContext)
    {
        try {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();

            if (columnName.equalsIgnoreCase("HardwareTargetOSMapping.DRIVER_CREATED_TIME")) {
                // The stored time must be a Long; any other type makes the cast throw, which the
                // catch logs, leaving the base rendering in place.
                Long initiatedTime = (Long)tableContext.getAssociatedPropertyValue("HardwareTargetOSMapping.DRIVER_CREATED_TIME");
                columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(initiatedTime));
            }

        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in DriverLibraryColumnTransformer : renderCell");
        }
    }
}
