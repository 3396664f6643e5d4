/*
 * Renders cells of a deployment drivers table. It turns a numeric driver installation status into
 * a remark, and folds a comma-separated list of replication statuses into one overall code.
 * renderCell lets the base transformer render first. For the two handled columns it then
 * overwrites VALUE with plain text when the request has isExport=true, or PAYLOAD with a JSON
 * object otherwise. checkIfColumnRendererable decides which columns appear: it hides some for
 * export, SAS mode or the local office, and defers the rest to the base class.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDriverLibraryUtil;
import com.me.osd.server.util.OSDDriverRemoteRepositoryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DeploymentDriversColumnTransformer extends DefaultTransformer{

	static Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			// The base rendering runs first, so the entries put below replace its VALUE or PAYLOAD
			// for the two handled columns; every other column keeps the base output.
			super.renderCell(tableContext);
			HttpServletRequest request = tableContext.getViewContext().getRequest();
			String isExport = request.getParameter("isExport");
			HashMap columnProperties = tableContext.getRenderedAttributes();
			String columnName = tableContext.getPropertyName();
			if(columnName.equalsIgnoreCase("PDDriverInstallation.STATUS")){
				// A null or non-numeric status throws here; the outer catch logs a warning and the
				// cell keeps the base rendering.
				int status = Integer.valueOf(tableContext.getAssociatedPropertyValue(columnName).toString());
				String remarks = OSDDriverLibraryUtil.getInstance().getRemarksForDeviceStatus(status);
				// Export output is plain text, so only the remark is written; the on-screen view
				// gets both the raw code and the remark as JSON.
				if(isExport != null && isExport.equals("true")){
					columnProperties.put("VALUE", remarks);
				}
				else{
					JSONObject deviceDriverInstallationStatusJSON = new JSONObject();
					deviceDriverInstallationStatusJSON.put("installationStatus", status);
					deviceDriverInstallationStatusJSON.put("remarks", remarks);
					columnProperties.put("PAYLOAD", deviceDriverInstallationStatusJSON);
				}
			}
			if(columnName.equalsIgnoreCase("DriverReplicationStatus")){
				int replicationStatus;
				Object columnValue = tableContext.getAssociatedPropertyValue(columnName);
				ArrayList<String> replicationStatuses = new ArrayList<>();
				// A null column value leaves the list empty, which fails every check below and
				// ends at status 3.
				if(columnValue != null){
					// Tokens are compared as exact strings, so "1, 2" yields the token " 2", which
					// does not match "2".
					replicationStatuses = new ArrayList<>(Arrays.asList(tableContext.getAssociatedPropertyValue(columnName).toString().split(",")));
				}
				// Combine the comma separated per-office statuses into one overall status
				if(replicationStatuses.contains(String.valueOf(0))){
					// Any 0 wins over everything else, e.g. "1,0,-1" gives 0.
					replicationStatus = 0;
				}
				else if(replicationStatuses.contains(String.valueOf(1)) && !replicationStatuses.contains(String.valueOf(-1)) && !replicationStatuses.contains(String.valueOf(0))){
					// A 1 counts only when no -1 is present: "1,2" gives 1, but "1,-1" falls
					// through to -1.
					replicationStatus = 1;
				}
				else if(replicationStatuses.contains(String.valueOf(2)) && !replicationStatuses.contains(String.valueOf(-1)) && !replicationStatuses.contains(String.valueOf(0)) && !replicationStatuses.contains(String.valueOf(1))){
					// 2 is chosen only when no 0, 1 or -1 appears, e.g. "2,2" or "2,5"; "2,-1"
					// falls through to -1.
					replicationStatus = 2;
				}
				else if(replicationStatuses.contains(String.valueOf(-1))){
					replicationStatus = -1;
				}
				else{
					// Reached for an empty list or for tokens that are none of 0, 1, 2 and -1,
					// e.g. "5".
					replicationStatus = 3;
				}
				if(isExport != null && isExport.equals("true")){
					columnProperties.put("VALUE",OSDDriverRemoteRepositoryUtil.getInstance().getDriverReplicationRemarks(replicationStatus));
				}
				else{
					JSONObject driverReplicationStatusJSON = new JSONObject();
					driverReplicationStatusJSON.put("replicationStatus", replicationStatus);
					columnProperties.put("PAYLOAD", driverReplicationStatusJSON);
				}
			}
		}
		catch(Exception e){
			osdDriverLogger.log(Level.WARNING, "Exception in DeploymentDriversColumnTransformer : renderCell");
		}
	}
	@Override
	public void renderHeader(TransformerContext tableContext){
		try{
			super.renderHeader(tableContext);
			HttpServletRequest request = tableContext.getViewContext().getRequest();
			String isExport = request.getParameter("isExport");
			HashMap columnProperties = tableContext.getRenderedAttributes();
			String columnDisplayName = tableContext.getDisplayName();
		}
		catch(Exception e){
			osdDriverLogger.log(Level.WARNING, "Exception in DeploymentDriversColumnTransformer : renderHeader");
		}
	}
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception{
		String columnAlias = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		String isExport = request.getParameter("isExport");
		String remoteOfficeId = request.getParameter("remoteOfficeID");
		// MissedDeployments never appears in exports, whatever the base class would decide.
		if (isExport != null && isExport.equalsIgnoreCase("true") 
				&& (columnAlias.equalsIgnoreCase("MissedDeployments") )){
			return false;
		}
		if(columnAlias.equalsIgnoreCase("DriverReplicationStatus")){
			// Replication status is hidden under SAS and when the requested office is the local
			// office; a non-numeric remoteOfficeID makes Long.valueOf throw NumberFormatException
			// out of this method.
			if (CustomerInfoUtil.isSAS() || (remoteOfficeId != null && Long.valueOf(remoteOfficeId).equals(OSDConstants.LOCAL_OFFICE))) {
				return false;
			}
		}
		// Columns not hidden above defer to the base class check.
		return super.checkIfColumnRendererable(tableContext);
	}

}
