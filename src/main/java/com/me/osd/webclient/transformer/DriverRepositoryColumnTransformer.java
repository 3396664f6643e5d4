/*
 * Renders the driver repository table and decides which of its columns are shown. renderCell lets
 * the base transformer render first and takes the text of the column's own row value. It then
 * formats sizes, times, credentials and storage types by column. For the name, Action and checkbox
 * columns it builds JSON payloads from the repository's state in OSDDriverLibrary and the
 * single-repository setting. checkIfColumnRendererable drops Action and checkbox from exports and
 * otherwise shows them only to users with one of two write roles.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DriverRepositoryColumnTransformer extends DefaultTransformer {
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
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            // Defaults to an empty string when the row value is null. The size, storage type and
            // scan time branches then fail to parse it, the exception is logged, and the cell
            // keeps its base rendering.
            String value = "";
            if(!columnName.equalsIgnoreCase("Action") && !columnName.equalsIgnoreCase("checkbox") && tableContext.getAssociatedPropertyValue(columnName) != null){
                value = tableContext.getAssociatedPropertyValue(columnName).toString();
            }

            if(columnName.equalsIgnoreCase("ShareRepository.SHARE_REPOSITORY_NAME")){
                JSONObject driverRepoJSON = new JSONObject();
                // Unboxing into a long throws on a null ID. The payload flag is true only when
                // this repository is the current driver library returned for the row's branch
                // office.
                long repositoryID = (Long) tableContext.getAssociatedPropertyValue("ShareRepository.SHARE_REPOSITORY_ID");               // No I18N
                Long remoteOfficeID = Long.valueOf(tableContext.getAssociatedPropertyValue("BranchOfficeDetails.BRANCH_OFFICE_ID").toString());           // NO I18N
                driverRepoJSON.put("isCurrentAutoDriverRepo", repositoryID == OSDDriverLibrary.getInstance().getCurrentDriverLibraryIDForRO(remoteOfficeID));              // NO I18N
                columnProperties.put("PAYLOAD", driverRepoJSON);
            } else if (columnName.equalsIgnoreCase("ShareRepository.REPOSITORY_FREE_SIZE")) {
                columnProperties.put("VALUE", OSDUtil.getInstance().getSizeString(Long.parseLong(value), false));
            } else if (columnName.equalsIgnoreCase("Credential.CREDENTIAL_NAME")) {
                String userName = tableContext.getAssociatedPropertyValue("Credential.CRD_USERNAME").toString();
                // The username is appended only when isExport is absent or exactly "false"
                // (case-sensitive), e.g. name "Share" and user "svc" give "Share / svc"; exports
                // show the name alone. The username is read before this check, so a null username
                // throws even for exports.
                if(isExport == null || isExport.equals("false")){
                    value = value+" / "+userName;
                }
                columnProperties.put("VALUE", value);
            }else if(columnName.equals("Action")){
                // The page receives three flags: whether this is the branch office's current
                // driver library, whether the repository is used in a migration, and whether
                // single driver repository mode is on.
                JSONObject driverRepoJSON = new JSONObject();
                Long remoteOfficeID = Long.valueOf(tableContext.getAssociatedPropertyValue("BranchOfficeDetails.BRANCH_OFFICE_ID").toString());           // NO I18N
                long repositoryID = (Long) tableContext.getAssociatedPropertyValue("ShareRepository.SHARE_REPOSITORY_ID");               // No I18N
                driverRepoJSON.put("isCurrentAutoDriverRepo", repositoryID == OSDDriverLibrary.getInstance().getCurrentDriverLibraryIDForRO(remoteOfficeID));              // NO I18N
                driverRepoJSON.put("isUsedInMigration", OSDDriverLibrary.getInstance().isDriverRepoInMigration(repositoryID));              // NO I18N
                driverRepoJSON.put("isSingleDriverRepo", OSDUtil.getInstance().isSingleDriverRepositoryEnabled());              // NO I18N
                columnProperties.put("PAYLOAD", driverRepoJSON);
            }else if(columnName.equalsIgnoreCase("ShareRepository.STORAGE_TYPE")){
                Boolean isSingleDriverRepoEnabled = OSDUtil.getInstance().isSingleDriverRepositoryEnabled();
                int storageType = Integer.parseInt(value);
                // Storage type 1 is the secondary collection when single repository mode is on and
                // the manual collection otherwise. Every other value, such as 0 or 2, maps to
                // primary or automatic.
                if(storageType == 1){
                    columnProperties.put("VALUE", (isSingleDriverRepoEnabled)? I18N.getMsg("osd.common.SECONDARY_DRIVER_COLLECTION"): I18N.getMsg("osd.common.MANUAL_DRIVER_COLLECTION"));
                }else{
                    columnProperties.put("VALUE", (isSingleDriverRepoEnabled)? I18N.getMsg("osd.common.PRIMARY_DRIVER_COLLECTION"): I18N.getMsg("osd.common.AUTOMATIC_DRIVER_COLLECTION"));
                }
            }else if(columnName.equalsIgnoreCase("ShareRepository.LAST_SCANNED_TIME")){
                columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(Long.valueOf(value)));
            }else if(columnName.equals("checkbox")){
                // The scan status must be boxed as an Integer for this cast; a null or any other
                // type throws and lands in the catch.
                int scanStatus = (int) tableContext.getAssociatedPropertyValue("ShareRepository.SCAN_STATUS");
                JSONObject driverRepoJSON = new JSONObject();
                Boolean hideCheckbox = Boolean.FALSE;
                String hideCheckboxRemarks="";
                // A status listed in DRIVER_REPO_SKIP_SCAN_STATUS disables the row's checkbox and
                // supplies a scan-in-progress remark. Any other status leaves it enabled with an
                // empty remark.
                if(Arrays.stream(OSDConstants.DRIVER_REPO_SKIP_SCAN_STATUS).anyMatch(scanSkipStatus -> scanSkipStatus == scanStatus)) {
                    hideCheckbox =Boolean.TRUE;
                    hideCheckboxRemarks = I18N.getMsg("osd.repository.driver.DRIVER_REPO_SCAN_STARTED_IN_PROGRESS_MSG");
                }
                driverRepoJSON.put("isDisabled", hideCheckbox);              // NO I18N
                driverRepoJSON.put("remarks", hideCheckboxRemarks);              // NO I18N
                columnProperties.put("PAYLOAD", driverRepoJSON);
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING,"Exception in DriverRepositoryColumnTransformer : renderCell", e);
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
            // Header rendering comes from the base class; only failures are logged.
            super.renderHeader(tableContext);
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getDisplayName();

        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING,"Exception in DriverRepositoryColumnTransformer : renderHeader");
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

        // Exports never contain the Action or checkbox columns, regardless of roles.
        if(isExport != null && isExport.equalsIgnoreCase("true")){
            if((columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("checkbox")) ){ //NO I18N
                return false;
            }
        }
        // Outside exports these columns show only for a user in OSD_Deployment_Write or
        // OSD_Imaging_Write; other columns defer to the base rule.
        if(columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("checkbox")){
            return request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write");
        }
        return super.checkIfColumnRendererable(tableContext);
    }
}
