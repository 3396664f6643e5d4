/*
 * Customizes how rows of a driver vendor file table are rendered and which columns appear.
 * renderCell lets the base transformer render first, then works by column. It turns the size into
 * a readable size string. For the checkbox it attaches a JSON payload saying whether the row's
 * file ID is in the selectedDriverVendorFile request parameter. When the request has
 * isExport=true, it swaps the numeric status for its localized label. checkIfColumnRendererable
 * drops the checkbox from exports and from the DriverVendorFiles view.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DisplayDriverVendorsColumnTransformer extends DefaultTransformer {
    static Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");
    /**
     * Column keys that are also the property names the row values are read from, so the size and
     * status branches look up the same name they match on.
     */
    public static final String DRIVER_VENDOR_FILE_SIZE = "DriverVendorFiles.SIZE";
    public static final String DRIVER_VENDOR_FILE_STATUS = "DriverVendorFileStatus.STATUS";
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
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            List<String> selectedFileList ;
            // Comma-separated IDs; a missing or empty parameter gives an empty list, so no
            // checkbox is marked. Entries are not trimmed: "12,15" gives "12" and "15", while "12,
            // 15" gives " 15".
            String selectedFile = request.getParameter("selectedDriverVendorFile");
            if (selectedFile != null && !selectedFile.equalsIgnoreCase("")) {
                selectedFileList = Arrays.asList(selectedFile.split(","));
            } else {
                selectedFileList = new ArrayList<>();
            }
            // Read for every column but used only by the checkbox branch; a value that is not a
            // Long makes the cast throw into the catch below.
            Long driverVendorFileID = (Long) tableContext.getAssociatedPropertyValue("DriverVendorFiles.DRIVER_VENDOR_FILE_ID"); // NO I18N
            if(columnName.equalsIgnoreCase(DRIVER_VENDOR_FILE_SIZE)) {
                Object size = tableContext.getAssociatedPropertyValue(DRIVER_VENDOR_FILE_SIZE);
                if(size !=null) {
                    // The size goes through its text, so any numeric type whose text is a whole
                    // number works; decimal text throws NumberFormatException.
                    columnProperties.put("VALUE", OSDUtil.getInstance().getSizeString(Long.valueOf(size.toString()), false));
                } else {
                    columnProperties.put("VALUE", "--"); // NO I18N
                }
            }else if(columnName.equalsIgnoreCase("checkbox")){
                JSONObject driverVendorFileJSON = new JSONObject();
                // The ID is compared as text, so ID 12 is marked selected when the list holds
                // "12".
                driverVendorFileJSON.put("isSelectedDriverVendorFile", selectedFileList.contains(String.valueOf(driverVendorFileID))); //NO I18N
                columnProperties.put("PAYLOAD", driverVendorFileJSON);
            }else if((isExport != null && isExport.equalsIgnoreCase("true")) && columnName.equalsIgnoreCase(DRIVER_VENDOR_FILE_STATUS)){
                Long driverStatus = Long.parseLong(tableContext.getAssociatedPropertyValue(DRIVER_VENDOR_FILE_STATUS).toString());
                String value="";
                // Status codes 1 to 8 map to message keys; any other code, such as 9, leaves the
                // exported cell as an empty string.
                if(driverStatus == 1){
                    value = I18N.getMsg("osd.common.YET_TO_DOWNLOAD");
                }else if(driverStatus == 2){
                    value = I18N.getMsg("osd.common.DOWNLOAD_IN_PROGRESS");
                }else if(driverStatus == 3){
                    value = I18N.getMsg("osd.common.YET_TO_EXTRACT");
                }else if(driverStatus == 4){
                    value = I18N.getMsg("osd.common.DOWNLOAD_FAILED");
                }else if(driverStatus == 5){
                    value = I18N.getMsg("osd.common.DRIVER_EXTRACTION_IN_PROGRESS");
                }else if(driverStatus == 6){
                    value = I18N.getMsg("osd.common.DRIVER_EXTRACTION_FAILED");
                }else if(driverStatus == 7){
                    value = I18N.getMsg("osd.common.DOWNLOADED");
                }else if(driverStatus == 8){
                    value = I18N.getMsg("osd.common.UPDATE_AVAILABLE");
                }
                columnProperties.put("VALUE", value);
            }


        } catch (Exception e) {
            // Any failure above is logged without its stack trace and does not leave renderCell;
            // the cell keeps whatever was set before the failure.
            osdDriverLogger.log(Level.WARNING,"Exception in DriverVendorFilesColumnTransformer : renderCell");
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
            // Header rendering is left entirely to the base class; only a failure there is caught
            // and logged.
            super.renderHeader(tableContext);
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getDisplayName();

        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING,"Exception in DriverVendorFilesColumnTransformer : renderHeader");
        }
    }

    /**
     * Method is used to hide/display the column header from the list of columns in the table
     *
     * @param tableContext
     * @return {@link Boolean} whether to render column
     * @throws Exception
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
    {
        String columnAlias = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        String isExport = request.getParameter("isExport");

        // Export output never includes the selection checkbox, whatever the base class decides.
        if(isExport != null && isExport.equalsIgnoreCase("true")){
            if((columnAlias.equalsIgnoreCase("checkbox")) ){ //NO I18N
                return false;
            }
        }
        // The checkbox is also hidden in the view whose unique ID is DriverVendorFiles, matched
        // ignoring case; all other columns defer to the base rule.
        if(columnAlias.equalsIgnoreCase("checkbox") && (tableContext.getViewContext().getUniqueId().equalsIgnoreCase("DriverVendorFiles"))){
            return false;
        }
        return super.checkIfColumnRendererable(tableContext);
    }
}
