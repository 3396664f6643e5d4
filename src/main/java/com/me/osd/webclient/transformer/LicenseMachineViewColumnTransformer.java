/*
 * Renders the machine license view. Deployment-status and machine-type codes become localized
 * labels, and a blank value becomes "--". The checkbox column gets a JSON payload saying whether
 * the row may be selected and, if not, why. The UEMDetail column labels each machine by whether it
 * is managed. These decisions read the licenseStatus parameter and request attributes
 * (managedMachines, blockedMachinesIds, limit flags, RetrievalPolicy) that must already be set
 * before rendering. If a needed one is missing, an exception is thrown, logged and swallowed, and
 * the cell keeps the default rendering.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.osd.server.constants.OSDConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class LicenseMachineViewColumnTransformer extends DefaultTransformer {

    static Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void renderCell(TransformerContext tc) {
        try {
            super.renderCell(tc);
            HttpServletRequest request = tc.getViewContext().getRequest();
            HashMap columnProperties = tc.getRenderedAttributes();
            String columnName = tc.getPropertyName();
            if (columnName.equals("DeployedMachines.LIVE_STATUS")) {
                // Reads the value the default renderer put in "VALUE", so super.renderCell must
                // run first. Codes that match neither the deployed nor the retired constant keep
                // their raw number.
                if (columnProperties.get("VALUE") == null || columnProperties.get("VALUE").toString().equals("")) {
                    columnProperties.put("VALUE", "--"); 
                } else if (Integer.parseInt(columnProperties.get("VALUE").toString()) == OSDConstants.TARGET_DEPLOYED_STATUS) {
                    columnProperties.put("VALUE", I18N.getMsg("osd.license.DEPLOYED"));
                } else if (Integer.parseInt(columnProperties.get("VALUE").toString()) == OSDConstants.TARGET_RETIRED_STATUS) {
                    columnProperties.put("VALUE", I18N.getMsg("osd.license.RETIRED"));
                }
            } else if (columnName.equals("DeployedMachines.MACHINE_TYPE")) {
                if (columnProperties.get("VALUE") == null || columnProperties.get("VALUE").toString().equals("")) {
                    columnProperties.put("VALUE", "--"); 
                } else if (Integer.parseInt(columnProperties.get("VALUE").toString()) == OSDConstants.SERVER_OS_STATUS) {
                    columnProperties.put("VALUE", I18N.getMsg("osd.license.SERVER"));
                } else if (Integer.parseInt(columnProperties.get("VALUE").toString()) == OSDConstants.DESKTOP_OS_STATUS) {
                    columnProperties.put("VALUE", I18N.getMsg("osd.license.WORKSTATION"));
                }
            } else if (columnName.equals("checkbox")) {
                JSONObject jsObject = new JSONObject();
                Boolean isButtonDisabled = Boolean.FALSE;
                String remarks = "";
                // The licenseStatus parameter chooses which set of checks applies. If it is
                // missing or not numeric, valueOf throws and the cell falls to the catch.
                Integer deploymentStatus = Integer.valueOf(request.getParameter("licenseStatus"));
                String retrievalPolicy = String.valueOf(request.getAttribute("RetrievalPolicy"));
                Boolean isUEMLicensed = LicenseProvider.getInstance().isEndpointServiceEnabled();
                // For deployed machines, up to three checks run in order, and each match
                // overwrites remarks, so the last matching reason is shown. For example, a managed
                // machine when the retire limit is exceeded shows RETIRE_LIMIT_REACHED.
                if (deploymentStatus == OSDConstants.TARGET_DEPLOYED_STATUS) {
                    Boolean isRetireLimitExceeded = Boolean.valueOf(request.getAttribute("isRetireLimitExceeded").toString());
                    Long resourceId = (Long) tc.getAssociatedPropertyValue("DeployedMachines.MACHINE_ID");
                    HashSet managedMachines = (HashSet) request.getAttribute("managedMachines");
                    // Managed machines are blocked only while the endpoint service is enabled.
                    if(isUEMLicensed && managedMachines.contains(resourceId)) {
                        isButtonDisabled = Boolean.TRUE;
                        remarks = I18N.getMsg("osd.license.MANAGED_COMPUTERS");
                    }
                    List blockedMachineIds = (List) request.getAttribute("blockedMachinesIds");
                    // Because of short-circuit evaluation, the blocked list is consulted only
                    // under RETRIEVAL_ENABLED_WITH_LIMIT.
                    if (retrievalPolicy.equalsIgnoreCase("RETRIEVAL_ENABLED_WITH_LIMIT") && blockedMachineIds.contains(resourceId)) {
                        isButtonDisabled = Boolean.TRUE;
                        remarks = I18N.getMsg("osd.license.MACHINE_RETIREMENT_LIMIT_EXCEEDED");
                    }
                    if (isRetireLimitExceeded) {
                        isButtonDisabled = Boolean.TRUE;
                        remarks = I18N.getMsg("osd.license.RETIRE_LIMIT_REACHED");
                    }
                } else if (deploymentStatus == OSDConstants.TARGET_RETIRED_STATUS) {
                    // For retired machines, the machine type chooses the flag: the desktop type
                    // reads workstationLicenseLimitExceeded, and any other type reads
                    // serverLicenseLimitExceeded.
                    Integer machineType = Integer.valueOf(String.valueOf(tc.getAssociatedPropertyValue("DeployedMachines.MACHINE_TYPE")));
                    Boolean isAllowedRetirementLicense = Boolean.valueOf(machineType == OSDConstants.DESKTOP_OS_STATUS ? request.getAttribute("workstationLicenseLimitExceeded"
                            ).toString() : request.getAttribute("serverLicenseLimitExceeded").toString());
                    if (isAllowedRetirementLicense) {
                        isButtonDisabled = Boolean.TRUE;
                        // The server type gets the server message and any other type the
                        // workstation message. Both are replaced by the endpoint message when the
                        // endpoint service is enabled and the server property is absent.
                        remarks = machineType == OSDConstants.SERVER_OS_STATUS ? I18N.getMsg("osd.license.NO_FREE_SERVER_LICENSE"):I18N.getMsg("osd.license.NO_FREE_WORKSTATION_LICENSE");
                        if (isUEMLicensed && !LicenseProvider.getInstance().isServerPropertyPresent()) {
                            remarks = I18N.getMsg("osd.license.NO_FREE_ENDPOINT_LICENSE");
                        }
                    }
                    // A retrieval policy of RETRIEVAL_DISABLED overrides any earlier reason.
                    // Statuses other than deployed or retired skip every check and stay enabled
                    // with empty remarks.
                    if (retrievalPolicy.equalsIgnoreCase("RETRIEVAL_DISABLED")) {
                        isButtonDisabled = Boolean.TRUE;
                        remarks = I18N.getMsg("osd.license.RETRIEVAL_DISABLED");
                    }
                }
                jsObject.put("isDisabled", isButtonDisabled);
                jsObject.put("remarks", remarks);
                columnProperties.put("PAYLOAD", jsObject);
            } else if (columnName.equals("UEMDetail")) {
                // used for showing UEM related data in machine view
                Long machineId = Long.valueOf(tc.getAssociatedPropertyValue("DeployedMachines.MACHINE_ID").toString());
                String value = I18N.getMsg("osd.common.OS_DEPLOYER");
                HashSet managedMachines = (HashSet) request.getAttribute("managedMachines");
                // A machine is labelled OS_DEPLOYER unless it is in the managed set, in which case
                // it is labelled SOM.
                if(managedMachines.contains(machineId)) {
                    value = I18N.getMsg("osd.common.SOM");
                }
                columnProperties.put("VALUE", value);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in LicenseMachineViewColmnTransformer : renderCell", e);
        }
    }

    /**
     * Defers to the default header rendering; a failure is logged without the exception.
     */
    @Override
    public void renderHeader(TransformerContext tc) {
        try {
            super.renderHeader(tc);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in LicenseMachineViewColumnTransformer : renderHeader");
        }

    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        String colAlias = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        String isExport = request.getParameter("isExport");
        // The "checkBox" column is dropped in export, and the match ignores case, so "checkbox" is
        // dropped too. UEMDetail is always dropped for the OSD product.
        if ((isExport != null && isExport.equalsIgnoreCase("true") && colAlias.equalsIgnoreCase("checkBox")) || (CustomerInfoUtil.isOSDProduct() && colAlias.equalsIgnoreCase("UEMDetail"))) {
            return false;
        }
        return super.checkIfColumnRendererable(tableContext);
    }
}
