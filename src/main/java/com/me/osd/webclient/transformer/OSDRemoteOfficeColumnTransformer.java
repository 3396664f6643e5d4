/*
 * Renders the columns of a remote office table. The OSD remarks cell picks text from the
 * distribution server's status and its i18n-encoded remarks. Image replication status comes from
 * OSDRemoteOfficeUtil counts, the next replication cell comes from the linked policy's window
 * settings, and the policy column reads "configured" or "not configured". The column visibility
 * check hides columns for export, for SAS mode and for users without the deployment write role. A
 * null policy ID, meaning no policy is linked to the office, drives three of the branches.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class OSDRemoteOfficeColumnTransformer extends DefaultTransformer {
	static Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void renderCell(TransformerContext tablecontext) {
		try {
			super.renderCell(tablecontext);
			HttpServletRequest request				= tablecontext.getViewContext().getRequest();
			String osdReplicationPolicyIdColumn		= "OSDPolicyToBranchOfficeRel.POLICY_ID";
			String remoteOfficeIdColumn				= "BranchOfficeDetails.BRANCH_OFFICE_ID";
			String osdDsRemarksColumn				= "OSDDSDetails.REMARKS";
			String imageReplicationStatus			= "ImageReplicationStatus";
			String nextReplicationSchedule			= "nextReplicationSchedule";
			String columnName						= tablecontext.getPropertyName();
			String isExport							= request.getParameter("isExport");
			String value							= "--";
			// Codes compared against DisServerDetails.DS_STATUS in the remarks branch.
			int AGENT_INSTALLATION_FAILURE			= 29;
			int AGENT_UNINSTALLATION_FAILURE		= 31;
			int AGENT_INSTALL_INPROGRESS			= 27;
			HashMap columnProperties				= tablecontext.getRenderedAttributes();
			// Both row values are read once per cell and shared by every branch below.
			Long remoteOfficeId						= (Long) tablecontext.getAssociatedPropertyValue(remoteOfficeIdColumn);
			Object osdReplicationPolicyId			= tablecontext.getAssociatedPropertyValue(osdReplicationPolicyIdColumn);
			if (columnName.equalsIgnoreCase(osdDsRemarksColumn)) {
				Integer status								= (Integer) tablecontext.getAssociatedPropertyValue("DisServerDetails.DS_STATUS");
				Object dcDSRemarks							= tablecontext.getAssociatedPropertyValue("DisServerDetails.REMARKS");
				String dcDSRemarksString					= null;
				// Stored remarks are an i18n string: parseI18NString splits them, element 0 is the
				// message key, and element 1, when present, is passed as the message argument.
				if(dcDSRemarks != null) {
					dcDSRemarksString						= dcDSRemarks.toString();
					String[] remarks						= I18NUtil.parseI18NString(dcDSRemarksString);
					dcDSRemarksString						= I18N.getMsg(remarks[0]);
					if(remarks.length > 1) {
						dcDSRemarksString					= I18N.getMsg(remarks[0], remarks[1]);
					}
				}
				boolean isInstallationFailed = false;
				// Precedence is install in progress, then install or uninstall failure, but only
				// when remarks text exists, then no policy, then the raw column value. For
				// example, status 29 with null remarks falls through to the policy check.
				if (status != null && status==AGENT_INSTALL_INPROGRESS) {
						value = I18N.getMsg("dc.admin.RO.DS_Install_InProgress");
				}else if (status != null && dcDSRemarksString != null && ((status == AGENT_INSTALLATION_FAILURE) || (status == AGENT_UNINSTALLATION_FAILURE))) {
						value = dcDSRemarksString;
						isInstallationFailed = true;
				} else if (osdReplicationPolicyId == null) {
					value = I18N.getMsg("osd.ro.settings.YET_TO_ENABLE_OSD");
				} else {
					// A null column value makes toString throw; the catch below logs it and the
					// cell keeps the superclass rendering without a PAYLOAD.
					value = tablecontext.getAssociatedPropertyValue(columnName).toString();
				}
				JSONObject payloadJSON = new JSONObject();
				payloadJSON.put("remarks", value);
				payloadJSON.put("isInstallationFailed", isInstallationFailed);
				columnProperties.put("PAYLOAD", payloadJSON);
				// The same text goes into both PAYLOAD and VALUE.
				columnProperties.put("VALUE", value);
				
			} else if (columnName.equalsIgnoreCase(imageReplicationStatus)) {
				// Counts are fetched for each row, then passed back to derive a single status
				// code; the payload holds both the code and the counts.
				JSONObject popOverDetails = OSDRemoteOfficeUtil.getInstance().getImageReplicationCount(remoteOfficeId);
					int replicationStatus = OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(popOverDetails);
					JSONObject replicationStatusPayload = new JSONObject();
					replicationStatusPayload.put("imageReplicationStatus", replicationStatus);
					replicationStatusPayload.put("imageReplicationStatusDetails", popOverDetails);
					columnProperties.put("PAYLOAD", replicationStatusPayload);
			} else if (columnName.equalsIgnoreCase(nextReplicationSchedule)) {
				// Without a linked policy, VALUE keeps its "--" default.
				if (osdReplicationPolicyId != null) {
					Hashtable<String, Object> replicationPolicyHash = DCOSDUtil.getInstance().getReplicationPolicyDetails((Long)osdReplicationPolicyId);
					// The policy hash must contain the day and window keys, or toString throws.
					// The open check uses the days plus the start and end times, while the next
					// period is computed from the days and the start time only.
					if (OSDRemoteOfficeUtil.getInstance().isReplicationPolicyWindowOpen(replicationPolicyHash.get("REP_DAYS_OF_WEEK").toString(),
							replicationPolicyHash.get("REP_WINDOW_START_TIME").toString(), replicationPolicyHash.get("REP_WINDOW_END_TIME").toString())) {
						value = I18N.getMsg("osd.ro.common.REPLICATION_WINDOW_OPEN");
					} else {
						value = OSDRemoteOfficeUtil.getInstance().getNextReplicationPeriod(replicationPolicyHash.get("REP_DAYS_OF_WEEK").toString(), replicationPolicyHash.get("REP_WINDOW_START_TIME").toString());
					}
				}
				columnProperties.put("VALUE", value);
			} else if(columnName.equalsIgnoreCase(osdReplicationPolicyIdColumn)) {
				columnProperties.put("VALUE", osdReplicationPolicyId != null ? I18N.getMsg("osd.common.CONFIGURED"):I18N.getMsg("osd.common.NOT_CONFIGURED"));
			} 
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Exception in OSDRemoteOfficeColumnTransformer : renderCell",
							e);
		}
	}

	@Override
	public void renderHeader(TransformerContext tablecontext) {
		try {
			super.renderHeader(tablecontext);
			HttpServletRequest request = tablecontext.getViewContext()
					.getRequest();
			String isExport = request.getParameter("isExport");
			HashMap columnProperties = tablecontext.getRenderedAttributes();
			String value = tablecontext.getDisplayName();
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Exception in OSDRemoteOfficeColumnTransformer : renderHeader",
							e);
		}
	}

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tablecontext)
			throws Exception {
		try {
			String columnAlias = tablecontext.getPropertyName();
			HttpServletRequest request = tablecontext.getViewContext().getRequest();
			String isExport = request.getParameter("isExport");
			String[] replicationDetailsColumns = new String[]{"nextReplicationSchedule", "ImageReplicationStatus", "ReplicationPolicyDetails.POLICY_NAME"};
			// During export, Action and the image replication column are hidden; the
			// case-insensitive check also matches "ImageReplicationStatus".
			if (isExport != null && isExport.equalsIgnoreCase("true") && (columnAlias
					.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("imageReplicationStatus"))) {
				return false;
			} 
			else if (CustomerInfoUtil.isSAS && Arrays.asList(replicationDetailsColumns).contains(columnAlias.trim())) {
				return Boolean.FALSE;
			}
			else if (columnAlias.equalsIgnoreCase("Action")) {
				// Action is shown only to users in the deployment write role.
				return request.isUserInRole("OSD_Deployment_Write");
			}
		} catch (Exception ex) {

			osdLogger
					.log(Level.WARNING,
							"Exception in OSDRemoteOfficeColumnTransformer : checkIfColumnRendererable "
									, ex);
		}
		// Reached for every other column and after a caught exception.
		return super.checkIfColumnRendererable(tablecontext);
	}

}
