/*
 * Fills the cells of a driver table from request parameters and row values. A driver counts as
 * failed when its ID is in the comma-separated failedDrivers parameter. Manufacturer and model
 * cells show the row's ManufacturerNames and ModelNames values. The Remarks cell builds a JSON
 * payload whose text comes from a cached timestamp lookup through DriverService, from the selected
 * PE driver row values when a mediaID is given, or from a default not-started message. The
 * checkbox column is hidden on the media details page, and any exception while rendering a cell is
 * logged as a warning and swallowed.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.osd.common.api.v1.service.DriverService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MediaDriversSelectedColumnTransformer extends DefaultTransformer {
	static Logger osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * Row keys for the selected PE driver's status and remarks, read only by the Remarks branch
	 * when a mediaID parameter is present.
	 */
	public static final String SELECTED_PE_DRIVERS_STATUS = "SelectedPEDrivers.STATUS";
	public static final String SELECTED_PE_DRIVERS_REMARKS = "SelectedPEDrivers.REMARKS";

	@Override
	public void renderCell(TransformerContext tablecontext) {
		try {
			// The superclass renders first, so each branch below only overwrites VALUE or adds
			// PAYLOAD on top of the default rendering.
			super.renderCell(tablecontext);

			HttpServletRequest request = tablecontext.getViewContext().getRequest();
			String failedDriver = request.getParameter("failedDrivers");

			// Missing or empty input becomes "", and "".split(",") yields [""], so no driver ID
			// can match the list.
			if (failedDriver == null || failedDriver.equalsIgnoreCase("")) {
				failedDriver = "";
			}

			// For example "12,34" gives ["12","34"]; matching compares String.valueOf(driverID),
			// so an entry with a space, such as " 34", matches nothing.
			String[] failedDrivers = failedDriver.split(",");
			List<String> failedDriversList = Arrays.asList(failedDrivers);
			String driverCache = request.getParameter("driverCacheTimestamp");
			String mediaID = request.getParameter("mediaID");
		
			HashMap columnProperties =  tablecontext.getRenderedAttributes();
			String columnName = tablecontext.getPropertyName();
			Long driverID = (Long) tablecontext.getAssociatedPropertyValue("DriverLibraryDetails.DRIVER_DETAILS_ID");
			// Column names are compared case-insensitively, and only the four names below get
			// special content.
			if(columnName.equalsIgnoreCase("DriverLibraryDetails.DRIVER_INF_FILE_NAME")) {
				JSONObject driverRepoJSON = new JSONObject();
				driverRepoJSON.put("isFailedDriver", failedDriversList.contains(String.valueOf(driverID)));
				
				columnProperties.put("PAYLOAD", driverRepoJSON);
			}else if (columnName.equalsIgnoreCase("Manufacturer.MANUFACTURER_NAME")) {
				String value = "";
				if(tablecontext.getAssociatedPropertyValue("ManufacturerNames") != null)
					value = tablecontext.getAssociatedPropertyValue("ManufacturerNames").toString();
				columnProperties.put("VALUE", value);
			} else if (columnName.equalsIgnoreCase("Model.MODEL_NAME")) {
				String value = "";
				if(tablecontext.getAssociatedPropertyValue("ModelNames") != null)
					value = tablecontext.getAssociatedPropertyValue("ModelNames").toString();
				columnProperties.put("VALUE", value);
			} else if (columnName.equalsIgnoreCase("Remarks")) {

				JSONObject driverRemarks = new JSONObject();
				// Default remarks text, kept when no timestamp cache is given and no mediaID is
				// given.
				String value = I18N.getMsg("osd.common.NOT_STARTED");
				boolean isFailedDriver = failedDriversList.contains(String.valueOf(driverID));
				HashMap driversWithRemarks = null;

				// driverCache must be numeric text; anything else makes Long.parseLong throw, and
				// the outer catch then leaves this cell without a PAYLOAD.
				if (driverCache != null && !driverCache.equalsIgnoreCase("")) {
					driversWithRemarks = new DriverService().getDriverTimestampData(Long.parseLong(driverCache));
				}

				// The cache lookup takes precedence over the media row; a driver that is present
				// in the cache with a null value shows "--".
				if (driversWithRemarks != null && driversWithRemarks.containsKey(driverID)) {
					value = "--";
					if (driversWithRemarks.get(driverID) != null) {
						value = driversWithRemarks.get(driverID).toString();
					}
				} else if (mediaID != null && !mediaID.equalsIgnoreCase("")) {
					// Status defaults to -1 when absent and remarks default to "--". Status 1
					// forces the failed flag on even if the ID is not in failedDrivers; otherwise
					// the flag derived from the list is kept.
					int driverStatus	= -1;
					if(tablecontext.getAssociatedPropertyValue(MediaDriversSelectedColumnTransformer.SELECTED_PE_DRIVERS_STATUS) != null){
						driverStatus	= (Integer) tablecontext.getAssociatedPropertyValue(MediaDriversSelectedColumnTransformer.SELECTED_PE_DRIVERS_STATUS);
					}
					value				= tablecontext.getAssociatedPropertyValue(MediaDriversSelectedColumnTransformer.SELECTED_PE_DRIVERS_REMARKS) != null ?	tablecontext.getAssociatedPropertyValue(MediaDriversSelectedColumnTransformer.SELECTED_PE_DRIVERS_REMARKS).toString() : "--"; 
					if(driverStatus == 1){
						isFailedDriver	= true; 
					}
				}

				// The payload always carries both keys, whichever source supplied the remarks.
				driverRemarks.put("isFailedDriver", isFailedDriver);
				driverRemarks.put("remarks", value);
				columnProperties.put("PAYLOAD", driverRemarks);

			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in MediaDriversSelectedColumnTransformer : renderCell", e);
		}
	}

	@Override
	public void renderHeader(TransformerContext tablecontext) {
		try {
			super.renderHeader(tablecontext);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in MediaDriversSelectedColumnTransformer : renderHeader", e);
		}
	}

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tablecontext) throws Exception {
		String columnAlias = tablecontext.getPropertyName();
		HttpServletRequest request = tablecontext.getViewContext().getRequest();
		String isMediaDetailsPage = request.getParameter("isMediaDetailsPage");

		// Only the value "true", in any case, hides the checkbox column; every other column still
		// goes through the superclass check.
		if (isMediaDetailsPage != null && isMediaDetailsPage.equalsIgnoreCase("true") ){
			if(columnAlias.equalsIgnoreCase("checkbox")){
				return false;
			}
		}

		return super.checkIfColumnRendererable(tablecontext);

	}
}
