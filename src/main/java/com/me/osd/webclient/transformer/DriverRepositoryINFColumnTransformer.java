/*
 * Shows the aggregated manufacturer and model names in the matching columns of a repository INF
 * table, leaving other columns to the base transformer.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DriverRepositoryINFColumnTransformer extends DefaultTransformer {
    static Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");
    @Override
    public void renderCell(TransformerContext tableContext)
    {
        try {
            super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();

            if (columnName.equalsIgnoreCase("Manufacturer.MANUFACTURER_NAME")) {
                // The text of the row's ManufacturerNames value replaces the column's own value; a
                // null value yields an empty cell rather than the base rendering.
                String value = (tableContext.getAssociatedPropertyValue("ManufacturerNames") != null)? tableContext.getAssociatedPropertyValue("ManufacturerNames").toString() : "";
                columnProperties.put("VALUE", value);
            } else if (columnName.equalsIgnoreCase("Model.MODEL_NAME")) {
                // Same rule for models, using the row's ModelNames value.
                String value = (tableContext.getAssociatedPropertyValue("ModelNames") != null)? tableContext.getAssociatedPropertyValue("ModelNames").toString() : "";
                columnProperties.put("VALUE", value);
            }
        } catch(Exception e){
            // Failures are logged at warning level without the exception itself, and the cell
            // keeps what was set before the failure.
            osdDriverLogger.log(Level.WARNING, "Exception in DriverRepositoryDriversColumnTransformer : renderCell");
        }
    }
}
