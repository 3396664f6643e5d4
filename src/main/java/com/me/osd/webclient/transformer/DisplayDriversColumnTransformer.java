/*
 * Renders cells of a driver table after the base transformer has run. The driver creation time is
 * formatted as a date. The checkbox payload is marked selected when the row's driver ID is in the
 * comma-separated selectedDrivers request parameter. The manufacturer and model columns are filled
 * from the aggregated ManufacturerNames and ModelNames values, not from the columns' own values.
 * Header rendering is passed to the base class, and failures there are only logged.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DisplayDriversColumnTransformer extends DefaultTransformer {
    static Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

    /** This method is used to modify the properties of a cell in the Table
     *
     * @param tableContext
     */
    @Override
    public void renderCell(TransformerContext tableContext)
    {
        try {
            super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            // A missing or empty parameter gives an empty list, so no row is marked selected;
            // otherwise "3,7" gives the list ["3","7"].
            String selectedDrivers= request.getParameter("selectedDrivers");
            List<String> selectedDriversList ;
            if(selectedDrivers != null && !selectedDrivers.equalsIgnoreCase("")) {
                String[] selectedDriversArray = selectedDrivers.split(",");
                selectedDriversList = Arrays.asList(selectedDriversArray);
            } else {
                selectedDriversList = new ArrayList<>();
            }
            // Must be a Long or the cast throws and the whole cell falls into the catch, even for
            // columns that never use the ID.
            Long driverID = (Long) tableContext.getAssociatedPropertyValue("DriverLibraryDetails.DRIVER_DETAILS_ID");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();

            if (columnName.equalsIgnoreCase("HardwareTargetOSMapping.DRIVER_CREATED_TIME")) {
                // The time is read as text and parsed, so a null value throws NullPointerException
                // and the cell keeps its base rendering.
                columnProperties.put("VALUE", OSDUtil.getInstance().getDateString(Long.parseLong(tableContext.getAssociatedPropertyValue("HardwareTargetOSMapping.DRIVER_CREATED_TIME").toString())));
            }else if(columnName.equalsIgnoreCase("checkbox")){
                JSONObject driverRepoJSON = new JSONObject();
                // Compared as text: driver ID 7 is selected when the list holds "7".
                driverRepoJSON.put("isSelectedDriver", selectedDriversList.contains(String.valueOf(driverID)));
                columnProperties.put("PAYLOAD", driverRepoJSON);
            } else if (columnName.equalsIgnoreCase("Manufacturer.MANUFACTURER_NAME")) {
                // The cell shows the row's ManufacturerNames value rather than the column's own,
                // or an empty string when it is null.
                String value = (tableContext.getAssociatedPropertyValue("ManufacturerNames") != null)? tableContext.getAssociatedPropertyValue("ManufacturerNames").toString() : "";
                columnProperties.put("VALUE", value);
            } else if (columnName.equalsIgnoreCase("Model.MODEL_NAME")) {
                String value = (tableContext.getAssociatedPropertyValue("ModelNames") != null)? tableContext.getAssociatedPropertyValue("ModelNames").toString() : "";
                columnProperties.put("VALUE", value);
            }

        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING,"Exception in DisplayDriversColumnTransformer : renderCell");
        }
    }

    /** This method is used to modify the properties of the header present in the Table
     *
     * @param tableContext
     */
    @Override
    public void renderHeader(TransformerContext tableContext)
    {
        try {
            super.renderHeader(tableContext);

        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING,"Exception in DisplayDriversColumnTransformer : renderHeader");
        }
    }
}
