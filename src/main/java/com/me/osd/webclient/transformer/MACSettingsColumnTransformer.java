/*
 * Tells the client, for each MAC settings row, whether any user accounts are configured. For the
 * "User Accounts" column, it queries the settings row and its user-mapping tables by
 * MAC_SETTINGS_ID and puts an isUsersConfigured flag in the payload. Export mode hides the action,
 * checkbox and user-account columns. Outside export, the Action and checkbox columns require a
 * deployment or imaging write role. Failures are logged without the exception.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MACSettingsColumnTransformer extends DefaultTransformer {

	static Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void renderCell(TransformerContext tc) {
		try {
			super.renderCell(tc);
			HttpServletRequest request = tc.getViewContext().getRequest();
			String isExport = request.getParameter("isExport");
			HashMap columnProperties = tc.getRenderedAttributes();
			String columnName = tc.getPropertyName();
			// Read for every cell; it becomes the only filter of the user query below.
			Long macSettingsId = (Long) tc.getAssociatedPropertyValue("MAC_SETTINGS_ID");
			if (columnName.equalsIgnoreCase("User Accounts")) {
				SelectQuery getUsersQuery = new SelectQueryImpl(new Table("MACToComputerSettings"));
				// Left joins make the query return the settings row even when a mapping table has
				// no rows, so each count below can be zero.
				getUsersQuery.addJoin(new Join("MACToComputerSettings", "MacToUserMapping", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
				getUsersQuery.addJoin(new Join("MACToComputerSettings", "MacToDomainUserMapping", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
				getUsersQuery.addJoin(new Join("MACToComputerSettings", "USMTBackupToMacRel", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
				getUsersQuery.addJoin(new Join("MACToComputerSettings", "UserProfileToMacRel", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
				// Selecting every column brings each joined table's rows into the DataObject,
				// where they can be counted per table.
				getUsersQuery.addSelectColumn(Column.getColumn(null, "*"));
				getUsersQuery.setCriteria(new Criteria(Column.getColumn("MACToComputerSettings", "MAC_SETTINGS_ID"),macSettingsId,QueryConstants.EQUAL));
				
				DataObject users = SyMUtil.getPersistence().get(getUsersQuery);
				int auserLinkUseraCount = users.size("MacToUserMapping");
				int domainLinkUseraCount = users.size("MacToDomainUserMapping");
				// UserProfileToMacRel rows are counted only when USMTBackupToMacRel rows are
				// present in the result. For example, with no local users, no domain users, a
				// backup row and 2 profile rows, the flag becomes true.
				int preservedUseraCount = users.containsTable("USMTBackupToMacRel") ? users.size("UserProfileToMacRel") : 0;
				Boolean isUserConfigured = auserLinkUseraCount > 0 || domainLinkUseraCount > 0 || preservedUseraCount > 0;
				JSONObject value = new JSONObject().put("isUsersConfigured",isUserConfigured);
				columnProperties.put("PAYLOAD", value);
			}
		}
		catch (Exception e) {
			// Unlike the image transformer, this logs without the exception, so the cause does not
			// reach the log.
			osdLogger.log(Level.WARNING, "Exception in MACSettingsColumnTransformer : renderCell");
		}
	}

	@Override
	public void renderHeader(TransformerContext tc) {
		try {
			super.renderHeader(tc);
			HttpServletRequest request = tc.getViewContext().getRequest();
			String isExport = request.getParameter("isExport");
			HashMap columnProperties = tc.getRenderedAttributes();
			String displayName = tc.getDisplayName();
		}
		catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in MACSettingsColumnTransformer : renderHeader");
		}

	}

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		String colAlias = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		String isExport = request.getParameter("isExport");
		if ((isExport != null && isExport.equalsIgnoreCase("true") && 
				(colAlias.equalsIgnoreCase("Action") || colAlias.equalsIgnoreCase("checkbox") || colAlias.equalsIgnoreCase("User Accounts")))) {
			return false;
		}
		if(colAlias.equalsIgnoreCase("Action") || colAlias.equalsIgnoreCase("checkbox")) {
			// Either write role is enough to show the Action and checkbox columns.
			return request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write");
		}
		return super.checkIfColumnRendererable(tableContext);
	}
}
