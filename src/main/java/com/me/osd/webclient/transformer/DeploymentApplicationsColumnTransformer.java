/*
 * Customises cells of a deployment-applications table after the default rendering. The
 * package-type column becomes a localised driver or application label. The four download and
 * installation status and time columns get a payload naming the column, plus an export string when
 * the request asks for export. checkIfColumnRendererable hides the replication-status column for
 * the local office and hides the status columns for certain deployment statuses, then defers to
 * the base check. Exceptions are logged and the cell keeps whatever the base renderer produced.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDeploymentUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DeploymentApplicationsColumnTransformer extends DefaultTransformer {
	
	static Logger osdLogger = Logger.getLogger("OSDLogger");
	public static final String DEPLOYMENT_STATUS								= "DeploymentDetails.DEPLOYMENT_STATUS";
	
	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			
			// The base renderer runs first, so the entries put below replace any it set under the
			// same keys.
			super.renderCell(tableContext);
			HttpServletRequest request          = tableContext.getViewContext().getRequest();
			HashMap columnProperties        	= tableContext.getRenderedAttributes();
			String isExport						= request.getParameter("isExport");
			String columnName 					= tableContext.getPropertyName();
			if(columnName.equals("OSDPackage.PACKAGE_TYPE")) {
				// Types other than 1 and 2 keep the "--" label. A null or non-numeric value throws
				// and is logged, leaving the base value.
				int packageType			= Integer.parseInt(tableContext.getAssociatedPropertyValue(columnName).toString());
				String applicationType	= "--";
				// 1 = driver package, 2 = application package
				if(packageType == 1){
					applicationType	= I18N.getMsg("osd.package.DRIVER_PACKAGE");
				} else if(packageType == 2){
					applicationType	= I18N.getMsg("osd.package.APPLICATION_PACKAGE");
				}
				columnProperties.put("VALUE", applicationType);
			}
			else if(columnName.equalsIgnoreCase("DownloadStatus") || columnName.equalsIgnoreCase("InstallationStatus") || columnName.equalsIgnoreCase("InstallationTimeTaken") || columnName.equalsIgnoreCase("DownloadTimeTaken")){
				JSONObject payload	= new JSONObject();
				payload.put("isFrom", columnName);
				// The payload only tells the client which column this is, e.g.
				// {"isFrom":"DownloadStatus"}. The cell value itself is replaced only when
				// isExport is "true" in any letter case.
				columnProperties.put("PAYLOAD", payload);
				if(isExport != null && isExport.equalsIgnoreCase("true")){
					columnProperties.put("VALUE", OSDDeploymentUtil.getInstance().getDeploymentApplicationStatusExportHTLMString(tableContext, columnName));
				}
			}
			
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception in DeploymentApplicationsColumnTransformer : renderCell",e);
		}
	}
	@Override
	public void renderHeader(TransformerContext tableContext){
		try {
			super.renderHeader(tableContext);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception in DeploymentApplicationsColumnTransformer : renderHeader");
		}
	}
	
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		try {
			String columnAlias 					= tableContext.getPropertyName();
			HttpServletRequest request          = tableContext.getViewContext().getRequest();
			request.getParameter("isExport");
			if(request.getParameter("remoteOfficeID") != null){
				// A non-numeric remoteOfficeID throws here, and the catch skips the status check
				// below, falling straight to the base check.
				Long remoteOfficeId = Long.parseLong(request.getParameter("remoteOfficeID"));
				boolean isLocalOffice = remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE);
				if(columnAlias.equalsIgnoreCase("PACKAGE_REPLICATION_STATUS") && isLocalOffice){
					return false;
				}
			}
			
			if((columnAlias.equalsIgnoreCase("DownloadStatus") || columnAlias.equalsIgnoreCase("InstallationStatus") || columnAlias.equalsIgnoreCase("InstallationTimeTaken") || columnAlias.equalsIgnoreCase("DownloadTimeTaken") || columnAlias.equalsIgnoreCase("PACKAGE_REPLICATION_STATUS"))) {
				Integer deploymentStatus = Integer.parseInt(tableContext.getAssociatedPropertyValue(DEPLOYMENT_STATUS).toString());
				// Deployment statuses for which application details are not shown
				if((deploymentStatus == -3) || (deploymentStatus == 0) || (deploymentStatus == 5) || (deploymentStatus == 17) || (deploymentStatus == 15) || (deploymentStatus == 35)) {
					return false;					
				}
			}
		}
		catch (Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in DeploymentApplicationsColumnTransformer : checkIfColumnRendererable ",ex);
		}
		
		return super.checkIfColumnRendererable(tableContext);
	}
	
}
