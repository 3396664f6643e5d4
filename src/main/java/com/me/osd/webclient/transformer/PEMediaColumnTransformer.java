/*
 * Renders each cell of a bootable media table. For every cell it first applies the default
 * rendering and reads the row's media type, status and ID. It then branches on the column's
 * property name and overwrites the cell's rendered attributes, putting either display text under
 * VALUE or a JSON object under PAYLOAD. When the request carries isExport, several columns switch
 * to plain text, and checkIfColumnRendererable hides some columns. That check also hides the
 * standalone-only column when that deployment mode is off and ties the Action and checkbox columns
 * to write roles. Exceptions in renderCell are logged and swallowed, so a failed cell keeps the
 * default rendering.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.osd.common.api.v1.service.MediaService;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PEMediaColumnTransformer extends DefaultTransformer {

    /**
     * Shared by all instances; renderCell logs failures with the stack trace, while renderHeader
     * logs only a message.
     */
    static Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    /**
     * Key in the rendered attribute map that holds the text shown for a cell; some branches use
     * the same literal "VALUE" directly instead of this constant.
     */
    public static final String VALUE = "VALUE";

    /**
     * Row property holding the media's numeric error code; it is read only when rendering the
     * remarks column outside export.
     */
    public static final String ERROR_CODE = "PEMediaErrorCode.INTERNAL_ERROR_CODE";
    public static final String MEDIA_REMARKS = "PEMediaDetails.REMARKS";

    /**
     * Each transformer instance creates its own service, which is used here only to look up the
     * remote offices a PXE media is published to.
     */
    MediaService mediaService = new MediaService();

    /**
     * The three row values below are parsed for every column, before the column is known. A row
     * missing any of them throws, the exception is logged, and the cell keeps only what
     * super.renderCell produced.
     */
    public void renderCell(TransformerContext tableContext) {
        try {
            // Runs first so the branches below overwrite the defaults it put in the rendered
            // attribute map, rather than being overwritten by them.
            super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();

            // Type 1 is treated as PXE below, 2 as USB and 3 as ISO; parsing through toString
            // accepts both numeric and string property values.
            Long peMediaType = Long.parseLong(tableContext.getAssociatedPropertyValue("PEMediaDetails.PE_MEDIA_TYPE").toString());
            int peMediaStatus = Integer.parseInt(tableContext.getAssociatedPropertyValue("PEMediaDetails.MEDIA_STATUS").toString());
            long mediaId = Long.parseLong(tableContext.getAssociatedPropertyValue("PEMediaDetails.PE_MEDIA_ID").toString());
            // Starts empty, so non-PXE rows leave the checkbox enabled and publish nothing. For
            // type 1 rows the published remote office IDs are fetched once per cell, for every
            // column.
            List<Long> roIdsList = new ArrayList();
            if(peMediaType == OSDConstants.LONG_ONE){
                roIdsList = mediaService.getPublishedRoIds(mediaId);
            }
            
            if (columnName.equalsIgnoreCase("PEMediaDetails.PE_MEDIA_ARCHITECTURE")) {
                // An architecture ID of 1 shows the x86 label and 2 shows the AMD64 label; any
                // other ID keeps "--".
                Long peMediaArchID = Long.parseLong(tableContext.getAssociatedPropertyValue(columnName).toString());
                String peMediaArchitecture = "--";
                if (peMediaArchID == OSDConstants.LONG_ONE) {
                    peMediaArchitecture = I18N.getMsg("osd.media.common.X_86");//No i18n
                } else if (peMediaArchID == OSDConstants.LONG_TWO) {
                    peMediaArchitecture = I18N.getMsg("osd.media.common.AMD_64");//No i18n
                }
                columnProperties.put(VALUE, peMediaArchitecture);
            } else if(columnName.equalsIgnoreCase("PEMediaDetails.MEDIA_STATUS")) {
                JSONObject mediaJSON = new JSONObject();
                // The payload is added only when a remote office ID for download is found; when
                // the lookup returns null, the column gets no PAYLOAD.
                Long roId = OSDPEMediaUtil.getInstance().getRoIdForDownload(mediaId);
                if (roId != null) {
                    mediaJSON.put("roId", roId);
                    columnProperties.put("PAYLOAD", mediaJSON);
                }
                
                // on export the numeric media status is written out as text
                if(isExport != null && isExport.equalsIgnoreCase("true")){
                    String value=""; 
                    // Status codes map to labels as follows: 1, 4 and 7 are in progress; -1 and -2
                    // are update; 2, 5 and 9 are completed; 3, 6 and 8 are failed; 12 is download;
                    // 13 and 14 are creating zip. Any other code, such as 10, leaves value empty,
                    // so the exported cell is blank.
                    if(peMediaStatus == 1 || peMediaStatus == 4 || peMediaStatus == 7) {
                        value= I18N.getMsg("osd.common.IN_PROGRESS");//No i18n                                                
                    }else if(peMediaStatus == -1 || peMediaStatus == -2) {
                        value= I18N.getMsg("osd.common.UPDATE");
                    }else if(peMediaStatus == 2 || (peMediaStatus == 5)|| (peMediaStatus == 9) ) {
                        value= I18N.getMsg("osd.common.COMPLETED");//No i18n 
                    }else if(peMediaStatus == 3 || peMediaStatus == 6 || (peMediaStatus == 8)){
                        value= I18N.getMsg("osd.common.FAILED");//No i18n 
                    }else if(peMediaStatus == 12){                                
                        value= I18N.getMsg("osd.media.usb.DOWNLOAD");//No i18n                                            
                    }else if((peMediaStatus == 13) || (peMediaStatus == 14)){                                
                        value= I18N.getMsg("osd.ro.pxemedia.CREATING_ZIP");//No i18n                                            
                    }
                columnProperties.put("VALUE",value);//No i18n
                }
            } else if (columnName.equalsIgnoreCase("PEMediaDetails.CREATED_TIME")) {
                // The value is cast rather than parsed, so the property must already be a Long; -1
                // skips formatting and leaves the default rendering.
                Long createdTime = (Long)tableContext.getAssociatedPropertyValue(columnName);
                if(createdTime != -1) {
                    columnProperties.put(VALUE, OSDUtil.getInstance().getDateString(createdTime));
                }
            } else if(columnName.equalsIgnoreCase("PEMediaDetails.PE_MEDIA_TYPE")){
                // Types other than 1, 2 and 3 leave the default text set by super.renderCell.
                if (peMediaType == OSDConstants.LONG_ONE) {
                    columnProperties.put("VALUE", I18N.getMsg("osd.media.common.PXE"));//No i18n
                } else if (peMediaType == OSDConstants.LONG_TWO) {
                    columnProperties.put("VALUE", I18N.getMsg("osd.media.common.USB"));//No i18n
                }
                else if (peMediaType == OSDConstants.LONG_THREE) {
                   columnProperties.put("VALUE", I18N.getMsg("osd.media.common.ISO"));
                }
            } else if (columnName.equals("Action") ) {
                JSONObject mediaJSON = new JSONObject();
                boolean isPXEHosted=false;
                // isPXEHosted comes from the row's hosted flag and is set only for PXE rows; for
                // other types the key is omitted from the payload rather than sent as false.
                if ((peMediaType == OSDConstants.LONG_ONE) && Boolean.parseBoolean(tableContext.getAssociatedPropertyValue("PXEPEMedia.IS_HOSTED").toString())) {
                    isPXEHosted = true;
                }
                if(peMediaType == OSDConstants.LONG_ONE) {
                    mediaJSON.put("isPXEHosted", isPXEHosted);
                }
                // Both the media currently in progress, as reported by the utility, and this row's
                // own status are sent, so the client side has both values.
                mediaJSON.put("mediaCurrentStatus", OSDPEMediaUtil.getInstance().getMediaInProgress());
                mediaJSON.put("mediaStatus", peMediaStatus);
                columnProperties.put("PAYLOAD", mediaJSON);
            } else if(columnName.equalsIgnoreCase("checkbox")) {
                JSONObject mediaJSON = new JSONObject();
                boolean isPXEHosted=false;
                boolean isDisabled=false;
                
                // A PXE media already published to at least one remote office is marked hosted and
                // gets a disabled checkbox. Here isPXEHosted follows publication, not the
                // IS_HOSTED row flag used by the Action column.
                if(peMediaType == OSDConstants.LONG_ONE && (!roIdsList.isEmpty())){
                    isPXEHosted=true;
                    isDisabled=true;
                }
                
                if(peMediaType == OSDConstants.LONG_ONE) {
                    mediaJSON.put("isPXEHosted", isPXEHosted);
                }
                
                // media in these states cannot be selected
                Integer[] mediaStatusArray = {
                    1,
                    4,
                    10,
                    11
                };
                // contains works because peMediaStatus is autoboxed to Integer and compared with
                // equals. For example, status 10 disables the checkbox, while status 2 leaves it
                // as set above.
                List mediaStatusList = new ArrayList(Arrays.asList(mediaStatusArray));
                
                if(mediaStatusList.contains(peMediaStatus)) {
                    isDisabled=true;
                }
                mediaJSON.put("mediaCurrentStatus", OSDPEMediaUtil.getInstance().getMediaInProgress());
                mediaJSON.put("mediaStatus", peMediaStatus);
                mediaJSON.put("isDisabled", isDisabled);
                columnProperties.put("PAYLOAD", mediaJSON);
            }else if(columnName.equalsIgnoreCase("publishedRemoteOffice") && peMediaType == 1) {
                JSONObject roJSON = new JSONObject();
                roJSON.put("roIds", roIdsList);
                columnProperties.put("PAYLOAD", roJSON);
            }else if(columnName.equalsIgnoreCase("MappedSDTasks")){
                // The count is taken from the sdTaskCount key of the returned table. This column
                // is rendered only when standalone deployment is enabled and the request is not an
                // export.
                Hashtable mappedSDTaskCountHash = OSDPEMediaUtil.getInstance().getMediaAssociatedSDTaskCount(mediaId);
                JSONObject mappedSDTasksJSON = new JSONObject();
                mappedSDTasksJSON.put("mappedSDTasksCount", mappedSDTaskCountHash.get("sdTaskCount"));
                columnProperties.put("PAYLOAD", mappedSDTasksJSON);
            }else if(columnName.equalsIgnoreCase("MappedZeroTouchTasks")){
                int zeroTouchTaskCount = OSDPEMediaUtil.getInstance().getMediaAssociatedZeroTouchTaskCount(mediaId);
                JSONObject mappedSDTasksJSON = new JSONObject();
                mappedSDTasksJSON.put("mappedZeroTouchTasks", zeroTouchTaskCount);
                columnProperties.put("PAYLOAD", mappedSDTasksJSON);
            }else if(columnName.equalsIgnoreCase(MEDIA_REMARKS)){
                String value = tableContext.getAssociatedPropertyValue(columnName).toString();
                // Export here means isExport is present and not "false", so any other value, not
                // just "true", gets the raw remarks as text.
                if((isExport != null) && !(isExport.equalsIgnoreCase("false"))){
                    columnProperties.put(VALUE, value);
                } else {
                    // Outside export, the remarks keep their default rendering and a payload is
                    // always set. The payload carries readKBURL only when the row has an error
                    // code and the lookup for the bootable media category returns a non-empty
                    // link.
                    Object errorCode = tableContext.getAssociatedPropertyValue(ERROR_CODE);
                    String readKBURL = "";
                    JSONObject payload = new JSONObject();
                    if (errorCode != null) {
                        readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(Integer.parseInt(errorCode.toString()), "BOOTABLE MEDIA");
                        if (!readKBURL.equalsIgnoreCase("")) {
                            payload.put("readKBURL", readKBURL);
                        }
                    }
                    columnProperties.put("PAYLOAD", payload);
                }
            }
        } catch (Exception e) {
            // Logging here ends the call, so any columnProperties entries set before the failure
            // remain in place.
            mediaLogger.log(Level.WARNING, "Exception in PEMediaColumnTransformer : renderCell", e);
        }
    }

    public void renderHeader(TransformerContext tableContext) {
        try {
            // Only the default header rendering takes effect; a failure here is logged without its
            // stack trace.
            super.renderHeader(tableContext);
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getDisplayName();
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in PEMediaColumnTransformer : renderHeader");
        }
    }

    /**
     * Checks run in order and the first match wins. Export hides the non-export columns, a
     * disabled standalone deployment hides the standalone-only column, and Action and checkbox
     * need either write role. Every other column falls back to the default decision.
     */
    protected boolean checkIfColumnRendererable(
            TransformerContext tableContext) throws Exception {
        String columnAlias = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        String isExport = request.getParameter("isExport");

        String[] standaloneDeploymentColumns = {
            "MappedSDTasks"
        };

        String[] nonExportColumns = {
            "publishedRemoteOffice",
            "Action", 
            "PEMediaDetails.PE_MEDIA_ID",
            "checkbox",
            "MappedSDTasks",
            "MappedZeroTouchTasks"
        };

        // Column matching here is exact and case-sensitive through List.contains, unlike the
        // case-insensitive comparisons in renderCell.
        if ((isExport != null) && (isExport.equalsIgnoreCase("true"))) {
            if (Arrays.asList(nonExportColumns).contains(columnAlias)) {
                return false;
            }
        }
        
        if(!OSDUtil.getInstance().isStandaloneDeploymentEnabled()) {
            if(Arrays.asList(standaloneDeploymentColumns).contains(columnAlias)) {
                return false;
            }
        }

        if (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("checkbox")) {
            // Either role is enough. A user with neither gets no Action or checkbox column, and
            // the default check is not consulted.
            return request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write"); //NO I18N     
        }
        return (super.checkIfColumnRendererable(tableContext));
    }

}
