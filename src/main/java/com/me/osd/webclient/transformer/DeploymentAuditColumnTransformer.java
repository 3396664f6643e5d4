/*
 * Renders cells of a deployment audit table and decides which of its columns appear. renderCell
 * runs the base renderer, then works by column name. It sets a selectable-checkbox flag, formats
 * the start time and duration, and labels how the task was run. It also attaches a knowledge-base
 * link to failure remarks, flags retry for status 25 and passes in-progress post-deployment
 * remarks. Several columns swap in export strings when isExport is "true".
 * checkIfColumnRendererable reads the task's target type from persistence, hides action columns on
 * export or without a write role, and can hide the template name column.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DeploymentAuditColumnTransformer extends DefaultTransformer
{
	static Logger osdLogger = Logger.getLogger("OSDLogger");
	public static final String DEPLOYMENT_START_TIME							= "DeploymentDetails.START_TIME";
	public static final String DEPLOYMENT_COMPLETED_TIME						= "DeploymentDetails.COMPLETED_TIME";
	public static final String DEPLOYMENT_TYPE									= "DeploymentDetails.DEPLOYMENT_TYPE";
	public static final String DEPLOYMENT_REMARKS								= "DeploymentDetails.REMARKS";
	public static final String PD_INPROGRESS_REMARKS							= "DeploymentDetails.PD_INPROGRESS_REMARKS";
	public static final String ERROR_CODE										= "DeploymentErrorCode.SYSTEM_ERROR_CODE";
	public static final String DEPLOYMENT_STATUS								= "DeploymentDetails.DEPLOYMENT_STATUS";
	public static final String POST_DEPLOYMENT_STATUS							= "PostDeploymentStatus";
	
	/**
	 * These statuses count as failures when remarks are rendered; a match adds a readKBURL payload
	 * for the row's error code.
	 */
	public static final int[]  DEPLOYMENT_FAILURE_STATUS						= {-3, 0, 25, 27, 30, 33, 34};

	@Override
	public void renderCell(TransformerContext tableContext)
	{
		try
		{
			super.renderCell(tableContext);
			HttpServletRequest request          = tableContext.getViewContext().getRequest();
			String isExport						= request.getParameter("isExport");
			HashMap columnProperties        	= tableContext.getRenderedAttributes();
			String columnName 					= tableContext.getPropertyName();
			if(columnName.equalsIgnoreCase("checkbox")){
				// The cast needs an Integer value; anything else throws and is logged, so the cell
				// keeps its base rendering.
				int deploymentStatus					= (int)tableContext.getAssociatedPropertyValue(DEPLOYMENT_STATUS);
				JSONObject deploymentJSON				= new JSONObject();
				// Statuses for which the deployment target can be selected
				ArrayList<Integer> terminateTargetStatuses						= new ArrayList<Integer> (Arrays.asList(-3, -2, 0, 1, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 17, 19, 20, 21, 25, 22, 27, 30, 33, 34, 35, 37));
				// A status outside the list disables the checkbox: status 2 gives isDisabled true,
				// and status 25 gives false.
				deploymentJSON.put("isDisabled", !terminateTargetStatuses.contains(deploymentStatus));
				columnProperties.put("PAYLOAD",deploymentJSON);
			}
			else if(columnName.equalsIgnoreCase(DEPLOYMENT_START_TIME)){
					Long initiatedTime		= (Long)tableContext.getAssociatedPropertyValue(DEPLOYMENT_START_TIME);
					columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(initiatedTime));
			}
			else if(columnName.equalsIgnoreCase("Duration")){
				Long initiatedTime		= (Long)tableContext.getAssociatedPropertyValue(DEPLOYMENT_START_TIME);
				Long createdTime		= (Long)tableContext.getAssociatedPropertyValue(DEPLOYMENT_COMPLETED_TIME);
				// A negative completed time measures from the start to now instead. Start 1000 and
				// completed 61000 give 60000 ms, while completed -1 gives the current time minus
				// 1000.
				Long duration			= createdTime >=0 ? (createdTime - initiatedTime) : (System.currentTimeMillis()-initiatedTime);
				String durationStr		= OSDUtil.getInstance().getDurationString(duration);
				columnProperties.put("VALUE", durationStr);
			}
			else if(columnName.equals("OSDDeploymentTaskStatus.TASK_COMPLETED_AT")){
			Long completedVal = 0l;
			String value = "";
			try{
				Object deploymentType= tableContext.getAssociatedPropertyValue(DEPLOYMENT_TYPE);
				// Types 4 and 3 get fixed labels. Any other type falls back to the completion
				// column, where -3 gives the live-task label and any other number the scheduled
				// label.
				if(deploymentType != null && Long.parseLong(deploymentType.toString()) == 4){
					value = I18N.getMsg("osd.zero.touch.DEPLOYMENT");
				} 
				else if(deploymentType != null && Long.parseLong(deploymentType.toString()) == 3){
					value = I18N.getMsg("osd.deployment.type.STANDALONE_DEPLOYMENT");
				}else{
					value = tableContext.getAssociatedPropertyValue(columnName).toString();
					completedVal = Long.parseLong(value);
					if(completedVal == -3){
						value = I18N.getMsg("osd.task.persistent.LIVE_TASK");
					}
					else{
						value = I18N.getMsg("osd.deployment.type.SCHEDULED_DEPLOYMENT");
					}
				}
			}catch(NullPointerException nullEx){
				Object deploymentType= tableContext.getAssociatedPropertyValue(DEPLOYMENT_TYPE);
				if(deploymentType != null && Long.parseLong(deploymentType.toString()) == 4){
					value = I18N.getMsg("osd.zero.touch.DEPLOYMENT");
				} 
				else if(deploymentType != null && Long.parseLong(deploymentType.toString()) == 3){
					value = I18N.getMsg("osd.deployment.type.STANDALONE_DEPLOYMENT");
				}else{
					value = I18N.getMsg("osd.deployment.type.MANUAL_DEPLOYMENT");
				}
			}
			columnProperties.put("VALUE", value);
		}
			else if(columnName.equals(DEPLOYMENT_REMARKS)){
					Object deploymentStatus = tableContext.getAssociatedPropertyValue(DEPLOYMENT_STATUS);
					String value = tableContext.getAssociatedPropertyValue(columnName).toString();
					// Any isExport other than "false" (when present) counts as export and gets the
					// plain remark without a link.
					if(isExport!=null && !isExport.equalsIgnoreCase("false")){
						columnProperties.put("VALUE", value);
					}
					else {
						if(Arrays.stream(DEPLOYMENT_FAILURE_STATUS)
								.anyMatch(status -> status == (int)deploymentStatus)){
							Object errorCode = tableContext.getAssociatedPropertyValue(ERROR_CODE);
							String readKBURL = "";
							if(errorCode != null){
								// Status 25 looks the code up under the agent-installation
								// category and other failures under the deployment category. A
								// null error code leaves readKBURL empty, but the payload is still
								// attached.
								if(Integer.parseInt(deploymentStatus.toString()) == 25){
									readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(Integer.parseInt(errorCode.toString()),"AGENT INSTALLATION");
								}
								else{
									readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(Integer.parseInt(errorCode.toString()),"DEPLOYMENT");
								}
								
							}
							JSONObject payload = new JSONObject();
							payload.put("readKBURL", readKBURL);
							columnProperties.put("PAYLOAD",payload);
						}
						columnProperties.put("VALUE", value);
					}
			}
			else if(columnName.equalsIgnoreCase(DEPLOYMENT_STATUS)){
				tableContext.getAssociatedPropertyValue(ERROR_CODE);
				boolean isRetry = false;
				JSONObject payload = new JSONObject();
				String showRetryParam = request.getParameter("showRetry");
				int deploymentStatus = (Integer)tableContext.getAssociatedPropertyValue(DEPLOYMENT_STATUS);
				Boolean showRetry = false;
				// showRetry is true only for the text "true" in any letter case, and isRetry needs
				// it together with status 25.
				if(showRetryParam != null){
					showRetry = Boolean.parseBoolean(showRetryParam);
				}
				if(showRetry && (deploymentStatus == 25) ){
					isRetry = true;
				}
				payload.put("isRetry", isRetry);
				columnProperties.put("PAYLOAD",payload);
				if(isExport != null && isExport.equalsIgnoreCase("true")){
					columnProperties.put("VALUE", OSDDeploymentUtil.getInstance().getDeploymentStatusExportHTMLString(tableContext));
				}
			}
			else if(columnName.equalsIgnoreCase(POST_DEPLOYMENT_STATUS)){
				int deploymentStatus				= (int)tableContext.getAssociatedPropertyValue(DEPLOYMENT_STATUS);
				// Only status 6 gets a payload, and it is the plain remarks string rather than a
				// JSON object; a null remark throws and is logged.
				if(deploymentStatus == 6){
					columnProperties.put("PAYLOAD",tableContext.getAssociatedPropertyValue(PD_INPROGRESS_REMARKS).toString());
				}
				if(isExport != null && isExport.equalsIgnoreCase("true")){
					columnProperties.put("VALUE", OSDDeploymentUtil.getInstance().getPostDeploymentStatusExportHTMLString(tableContext));
				}
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception in DeploymentAuditColumnTransformer : renderCell",e);
		}
	}
	@Override
	public void renderHeader(TransformerContext tableContext){
		try {
			// Only the base header rendering has an effect, and a failure is logged without its
			// stack trace.
			super.renderHeader(tableContext);
			HttpServletRequest request          = tableContext.getViewContext().getRequest();
			request.getParameter("isExport");
			tableContext.getRenderedAttributes();
			tableContext.getDisplayName();
		}
		catch (Exception e){
			osdLogger.log(Level.WARNING,"Exception in DeploymentAuditColumnTransformer : renderHeader");
		}
	}
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		// Unlike renderCell, this method has no catch, so a non-numeric taskID or a failed task
		// lookup propagates to the caller.
		String columnAlias 			= tableContext.getPropertyName();
		HttpServletRequest request	= tableContext.getViewContext().getRequest();
		String isExport				= request.getParameter("isExport");
		String showDeployedTemplate				= request.getParameter("showDeployedTemplate");
		String deploymentTaskID			= request.getParameter("taskID");
		if(deploymentTaskID != null){
			Long taskID = Long.parseLong(deploymentTaskID);
			Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
			DataObject taskDO = SyMUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", taskCriteria);
			int taskTargetType = Integer.parseInt(taskDO.getFirstRow("OSDDeploymentTaskInfo").get("TARGET_TYPE").toString());
			// Computer name column is shown only for device-targeted tasks (target type 2)
			if(taskTargetType != 2){
				if(columnAlias.equalsIgnoreCase("OSDResource.COMPUTER_NAME")){
					return false;
				}
			}
		}
		// Export is checked before roles, so Action and checkbox never appear in an export,
		// whatever the user's roles.
		if(isExport != null && isExport.equalsIgnoreCase("true") && (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("checkbox"))){
			return false;
		}
		if(((columnAlias.equalsIgnoreCase("Action")) || (columnAlias.equalsIgnoreCase("checkbox")))){
			// Outside export these two columns depend only on holding either write role; the base
			// check is not consulted for them.
			return request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write");
		}
		// Only the text "false" in any letter case hides the template name; absent or other values
		// leave it to the base check.
		if(showDeployedTemplate != null && showDeployedTemplate.equalsIgnoreCase("false") && columnAlias.equalsIgnoreCase("DeploymentTemplate.TEMPLATE_NAME")){
			return false;
			
		}
		return super.checkIfColumnRendererable(tableContext);
	}
}
