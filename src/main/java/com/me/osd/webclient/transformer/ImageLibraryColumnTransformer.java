/*
 * Fills in the image-library table cell by cell. renderCell first lets the default renderer fill
 * the rendered-attributes map. It then uses the column's property name to pick a branch, which
 * either overwrites "VALUE" with localized or formatted text or adds a JSON "PAYLOAD" for the
 * client. The request parameter isExport changes what is produced: status columns become text
 * labels, remarks become plain text, and checkIfColumnRendererable drops the interactive columns.
 * Any exception is logged as a warning and swallowed, so the cell keeps whatever was filled in
 * before the failure.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ImageLibraryColumnTransformer extends DefaultTransformer {

	/**
	 * All three transformers here look up the logger by the same name, so they write to one
	 * "OSDLogger" log.
	 */
	static Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void renderCell(TransformerContext tc) {
		try {
			// Runs first because the branches below overwrite or add entries in the map the
			// default renderer has already filled.
			super.renderCell(tc);
			HttpServletRequest request = tc.getViewContext().getRequest();
			String isExport = request.getParameter("isExport");
			// This map is changed in place; renderCell returns nothing, so these entries are its
			// only output.
			HashMap columnProperties = tc.getRenderedAttributes();
			String columnName = tc.getPropertyName();
			tc.getViewContext().getUniqueId();
			// Read for every column, though only the MappedTemplates and ImageReplication branches
			// use it.
			Long imageID = (Long) tc.getAssociatedPropertyValue("ImageDetails.IMAGE_ID");
			if (columnName.equalsIgnoreCase("ImageDetails.IMAGE_TYPE")) {
				String columnVal = "";
				// 1 gives the online label and 2 the offline label; any other code leaves an empty
				// string as the value.
				int state = (int) tc.getAssociatedPropertyValue(columnName);
				if (state == 1) {
					columnVal = I18N.getMsg("osd.common.ONLINE");
				}
				else if (state == 2) {
					columnVal = I18N.getMsg("osd.common.OFFLINE");
				}
				columnProperties.put("VALUE", columnVal);
			}
			else if (columnName.equalsIgnoreCase("ImageDetails.IMAGE_SIZE")) {
				String columnVal = "";
				long state = (long) tc.getAssociatedPropertyValue(columnName);
				columnVal = OSDUtil.getInstance().getSizeString(state, false);
				columnProperties.put("VALUE", columnVal);
			}
			else if (columnName.equalsIgnoreCase("ImageDetails.IMAGE_INITIATED_TIME")) {
				Long imageStartedTime = (Long) tc.getAssociatedPropertyValue("ImageDetails.IMAGE_INITIATED_TIME");
				columnProperties.put("VALUE",OSDUtil.getInstance().getTimeForTransformer(imageStartedTime));
			}
			else if (columnName.equalsIgnoreCase("Duration")) {
				Long imageStartedTime = (Long) tc.getAssociatedPropertyValue("ImageDetails.IMAGE_INITIATED_TIME");
				Long imageFinishedTime = (Long) tc.getAssociatedPropertyValue("ImageDetails.IMAGE_CREATED_TIME");
				// A negative created time means the image is not finished, so the duration runs to
				// the current time. For example, a start of 1000, a created time of -1 and a
				// current time of 61000 give 60000; a created time of 5000 gives 4000.
				Long duration = imageFinishedTime >= 0 ? (imageFinishedTime - imageStartedTime) : (System.currentTimeMillis() - imageStartedTime);
				String columnVal = OSDUtil.getInstance().getDurationString(duration);
				columnProperties.put("VALUE", columnVal);
			}
			else if (columnName.equals("ImageDetails.REMARKS")) {
				String columnVal = tc.getAssociatedPropertyValue(columnName).toString();
				// Any isExport value other than "false", in any case, counts as export here, while
				// the status branches below need exactly "true".
				if (isExport != null && !isExport.equalsIgnoreCase("false")) {
					columnProperties.put("VALUE", columnVal);
				}
				else {
					// Outside export, "VALUE" keeps the default renderer's text, and the payload
					// carries a knowledge-base URL for the row's error code, or an empty string
					// when there is no code.
					Object systemErrorCode = tc.getAssociatedPropertyValue("ImageErrorCode.SYSTEM_ERROR_CODE");
					String readKBURL = "";
					if (systemErrorCode != null) {
						// If the code is not numeric, parseInt throws, and the catch below skips
						// the payload.
						readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(Integer.parseInt(systemErrorCode.toString()), "IMAGE CREATION");
					}
					JSONObject readKBJSObject = new JSONObject();
					readKBJSObject.put("readKBURL", readKBURL);
					columnProperties.put("PAYLOAD", readKBJSObject);
				}
			}
			else if (columnName.equals("MappedTemplates")) {
				DataObject tempDO = OSDImagingUtil.getInstance().getTemplateDOForImage(imageID);
				JSONObject templateJSON = new JSONObject();
				// An empty DataObject is reported as 0; otherwise the count is the number of
				// DeploymentTemplate rows linked to this image.
				templateJSON.put("templateCount",tempDO.isEmpty()? 0 : tempDO.size("DeploymentTemplate"));
				columnProperties.put("PAYLOAD", templateJSON);
			}
			else if (columnName.equalsIgnoreCase("ImageReplication")) {
				Long roCount = OSDImagingUtil.getInstance().getImageReplicatedRoCount(imageID, false);
				JSONObject roJSON = new JSONObject();
				roJSON.put("remoteOfficeCount", roCount);
				columnProperties.put("PAYLOAD", roJSON);
			}
			else if (columnName.equals("checkbox")) {
				int imageStatus = (int) tc.getAssociatedPropertyValue("ImageDetails.IMAGE_STATUS");
				JSONObject jsObject = new JSONObject();
				// Starts disabled and becomes selectable only for status 1, 0 or 5.
				Boolean isButtonDisabled = true;
				// selectable only for completed, failed and stopped images
				if(imageStatus == 1 || imageStatus == 0 || imageStatus == 5) {
					isButtonDisabled = false;
				}
				jsObject.put("isDisabled", isButtonDisabled);
				columnProperties.put("PAYLOAD", jsObject);
			}
			else if (columnName.equalsIgnoreCase("Action")) {
				int imageStatus = (int) tc.getAssociatedPropertyValue("ImageDetails.IMAGE_STATUS");
				JSONObject jsObject = new JSONObject();
				// Enabled only for status codes -1 to 5. For example, 6 is disabled, while -1 and
				// 5 are enabled.
				jsObject.put("isDisabled", (imageStatus < -1 || imageStatus > 5));
				columnProperties.put("PAYLOAD", jsObject);
			}				
			else if((columnName.equalsIgnoreCase("ImageDetails.IMAGE_STATUS")) && (isExport!=null) && (isExport.equalsIgnoreCase("true"))){
				
				String columnVal = "";
				int state = (int) tc.getAssociatedPropertyValue(columnName);
				// Maps image status codes -1 to 9 to labels; any other code gives an empty string.
				if(state == -1) {
					columnVal = I18N.getMsg("osd.common.NOT_STARTED");
				}
				else if(state == 0) {
					columnVal = I18N.getMsg("osd.common.FAILED");
				}
				else if(state == 1) {
					columnVal = I18N.getMsg("osd.common.COMPLETED");
				}
				else if(state == 2) {
					Float completedPercent = (Float) tc.getAssociatedPropertyValue("ImageInProgress.COMPLETED_PERCENT");

			
					// Rounds to two decimals, then parses back to Float so trailing zeros drop.
					// For example, 42.5 becomes "42.50", then 42.5, then "42.5 %".
					String percent = String.format("%.2f", completedPercent);
					completedPercent = Float.parseFloat(percent);
					columnVal = completedPercent +  " %";
				}
				else if(state == 3) {
					columnVal = I18N.getMsg("osd.common.INTERRUPTED");
				}
				else if(state == 4) {
					columnVal = I18N.getMsg("osd.common.PAUSED");
				}
				else if(state == 5) {
					columnVal = I18N.getMsg("osd.common.STOPPED");
				}
				else if(state == 6) {
					columnVal = I18N.getMsg("osd.common.PAUSING");
				}
				else if(state == 7) {
					columnVal = I18N.getMsg("osd.common.STOPPING");
				}
				else if(state == 8) {
					columnVal = I18N.getMsg("osd.common.RESUMING");	
				}
				else if(state == 9) {
					columnVal = I18N.getMsg("osd.common.RETRYING");	
				}
				columnProperties.put("VALUE", columnVal);
			}
			else if((columnName.equalsIgnoreCase("ImageReplicationDetails.REPLICATION_STATUS")) && (isExport!=null) && (isExport.equalsIgnoreCase("true"))){
				
				String columnVal = "";
				int state = (int) tc.getAssociatedPropertyValue(columnName);
				
				if(state == -1) {
					columnVal = I18N.getMsg("osd.common.NOT_STARTED");
				}
				else if(state == 0) {
					columnVal = I18N.getMsg("osd.common.FAILED");
				}
				else if(state == 1) {
					columnVal = I18N.getMsg("osd.common.COMPLETED");
				}
				else if(state == 2) {
					Float completedPercent = (Float) tc.getAssociatedPropertyValue("ImageReplicationProgress.COMPLETED_PERCENT");
					// A missing progress row counts as 0, which gives "0.0 %".
					completedPercent = (completedPercent == null ? 0 : completedPercent);
					String percent = String.format("%.2f", completedPercent);
					completedPercent = Float.parseFloat(percent);
					columnVal = completedPercent +  " %";
				}
				else if(state == 3) {
					columnVal = I18N.getMsg("osd.common.STOPPED");
				}
				else if(state == 4) {
					columnVal = I18N.getMsg("osd.common.PAUSED");
				}
				else if(state == 5) {
					columnVal = I18N.getMsg("osd.common.STOPPING");
				}
				else if(state == 6) {
					columnVal = I18N.getMsg("osd.common.PAUSING");
				}
				else if(state == 7) {
					columnVal = I18N.getMsg("osd.common.RESUMING");	
				}
				columnProperties.put("VALUE", columnVal);
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in ImageLibraryColumnTransformer : renderCell", e);
		}
	}

	/**
	 * Defers to the default header rendering; a failure is logged without the exception.
	 */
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
			osdLogger.log(Level.WARNING, "Exception in ImageLibraryColumnTransformer : renderHeader");
		}

	}

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		String colAlias = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		String isExport = request.getParameter("isExport");
		// In export mode, the Action, checkbox, MappedTemplates and ImageReplication columns are
		// left out.
		if ((isExport != null && isExport.equalsIgnoreCase("true") && 
				(colAlias.equalsIgnoreCase("Action") || colAlias.equalsIgnoreCase("checkbox") || colAlias.equalsIgnoreCase("MappedTemplates") || colAlias.equalsIgnoreCase("ImageReplication")))) {
			return false;
		}
		// Outside export, the Action and checkbox columns appear only for users in the
		// OSD_Imaging_Write role; other columns follow the default rule.
		if(colAlias.equalsIgnoreCase("Action") || colAlias.equalsIgnoreCase("checkbox")) {
			return request.isUserInRole("OSD_Imaging_Write");
		}
		return super.checkIfColumnRendererable(tableContext);
	}
}
