/*
 * Formats the cells of an OSD package table. A modified time becomes a date string, and package
 * type and OS platform codes become localized labels. The package path cell shows the size
 * computed from the HTTP repository base directory and the package's file names. The Action cell
 * gets a payload carrying the repository edit flag. Action and checkbox columns are hidden on
 * export and otherwise require either the deployment or the imaging write role. Exceptions are
 * logged as warnings and swallowed.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.osd.customizedeployment.core.ApplicationsUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDHttpRepositoryUtil;
import com.me.osd.server.util.OSDPackageUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class OsdPackagesColumnTransformer extends DefaultTransformer {
	static Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void renderCell(TransformerContext tablecontext) {
		try {
			super.renderCell(tablecontext);
			HttpServletRequest request = tablecontext.getViewContext().getRequest();
			String isExport = request.getParameter("isExport");
			HashMap columnProperties = tablecontext.getRenderedAttributes();
			String columnName = tablecontext.getPropertyName();
			// The package ID is used only by the PACKAGE_PATH branch, to list that package's file
			// names.
			Long packageID = (Long) tablecontext.getAssociatedPropertyValue("OSDPackage.PACKAGE_ID");
			// Column matching here uses case-sensitive equals, unlike the visibility check below.
			if (columnName.equals("OSDPackage.MODIFIED_TIME")) {

				Long modifiedTime = (Long) tablecontext
						.getAssociatedPropertyValue(columnName);
				// A value of -1 leaves the superclass rendering in place instead of a formatted
				// date.
				if (modifiedTime != (long) -1) {
					columnProperties.put("VALUE", OSDUtil.getInstance().getDateString(modifiedTime));
				}
			} else if (columnName.equals("OSDPackage.PACKAGE_TYPE")) {
				// The value is parsed from its text form, so any numeric type stored in the row
				// works; codes other than the two matched show "--".
				Long packageType = Long.parseLong(tablecontext.getAssociatedPropertyValue(columnName).toString());
				String applicationType = "--";
				if (packageType == OSDConstants.LONG_ONE) {
					applicationType = I18N
							.getMsg("osd.package.DRIVER_PACKAGE");
				} else if (packageType == OSDConstants.LONG_TWO) {
					applicationType = I18N
							.getMsg("osd.package.APPLICATION_PACKAGE");
				}
				columnProperties.put("VALUE", applicationType);
			} else if (columnName.equals("OSDPackage.PACKAGE_PATH")) {
			String packagePath = (String) tablecontext.getAssociatedPropertyValue(columnName);
				// The full path joins the repository base directory, the platform file separator
				// and the stored relative path, and the size covers only the file names recorded
				// for this package.
				columnProperties.put("VALUE", ApplicationsUtil.getInstance().getApplicationsSize(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir() + File.separator + packagePath, OSDPackageUtil.getInstance().getPackageFileNames(packageID)));
			} else if (columnName.equals("OSDPackage.OS_PLATFORM")) {
				// Three platform codes are mapped; any other code shows "--".
				Long osPlatform = Long.parseLong(tablecontext.getAssociatedPropertyValue(columnName).toString());
				String os = "--";
				if (osPlatform == OSDConstants.LONG_ONE) {
					os = I18N.getMsg("osd.common.WINDOWS");
				} else if (osPlatform == OSDConstants.LONG_TWO) {
					os = I18N.getMsg("osd.common.MAC");
				} else if (osPlatform == OSDConstants.LONG_THREE) {
					os = I18N.getMsg("osd.common.LINUX");
				}
				columnProperties.put("VALUE", os);
			}else if(columnName.equals("Action")) {
				JSONObject payload = new JSONObject();
				// The stored OSD parameter is passed through as it is, so the client decides how
				// an edit in progress affects the actions.
				payload.put("httpRepoEditInProgress", OSDUtil.getInstance().getOSDParameter("http_repo_edit_in_progress"));
				columnProperties.put("PAYLOAD", payload);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in OsdPackagesColumnTransformer : renderCell");
		}
	}

	@Override
	public void renderHeader(TransformerContext tablecontext) {
		try {
			super.renderHeader(tablecontext);
			HttpServletRequest request = tablecontext.getViewContext().getRequest();
			String isExport = request.getParameter("isExport");
			HashMap columnProperties = tablecontext.getRenderedAttributes();
			String value = tablecontext.getDisplayName();
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in OsdPackagesColumnTransformer : renderHeader");
		}
	}

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tablecontext) throws Exception {
		
		String columnAlias = tablecontext.getPropertyName();
		HttpServletRequest request = tablecontext.getViewContext().getRequest();
		String isExport = request.getParameter("isExport");
		// Export hides both columns regardless of role; outside export either write role is
		// enough, and every other column defers to the superclass.
		if (isExport != null && isExport.equalsIgnoreCase("true") && (columnAlias.equalsIgnoreCase("Action") || columnAlias
				.equalsIgnoreCase("checkbox"))) {
			return false;
		}else if(columnAlias.equalsIgnoreCase("Action") || columnAlias
				.equalsIgnoreCase("checkbox")) {
			return request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write");
		} else {
			return super.checkIfColumnRendererable(tablecontext);
		}
	}

}
