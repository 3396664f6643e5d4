/*
 * Renders cells of a deployment task table, turning stored codes and times into localized text or
 * JSON payloads. renderCell takes the base rendering first. For each recognized column it then
 * replaces VALUE with display text (broadcast mode, wait time, status), or PAYLOAD with flags and
 * counts for the action, checkbox and remote office cells. An exception inside is logged as a
 * warning, leaving whatever had been set so far. checkIfColumnRendererable hides action, selection
 * and several detail columns in exports, and ties action and selection to the deployment write
 * role.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.osd.server.admin.OSDDeploymentActionTasks;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DeploymentTaskColumnTransformer extends DefaultTransformer {

  static Logger osdLogger = Logger.getLogger("OSDLogger");

  @Override
  public void renderCell(TransformerContext tableContext) {
    try {
      super.renderCell(tableContext);
      HttpServletRequest request = tableContext.getViewContext().getRequest();
      String isExport = request.getParameter("isExport");
      HashMap columnProperties = tableContext.getRenderedAttributes();
      String columnName = tableContext.getPropertyName();
      // Read for every column but used only by the Action and checkbox branches; a value that is
      // not a Long throws ClassCastException, which the outer catch logs.
      Long taskID = (Long) tableContext.getAssociatedPropertyValue("OSDDeploymentTaskInfo.DEPLOYMENT_TASK_ID");
      if(columnName.equalsIgnoreCase("OSDTaskSettings.BROADCAST")){
    	// Code 0 shows the image repository text, 1 unicast and 2 multicast; any other value keeps
    	// "--". A null value throws here and is logged.
    	Long value = Long.valueOf(tableContext.getAssociatedPropertyValue(columnName).toString());
    	String broadCast = "--";
		if (value == 0) {
			broadCast = I18N.getMsg("osd.common.IMAGE_REPOSITORY");
		} else if (value == 1) {
			broadCast = I18N.getMsg("osd.task.deployment.ENABLE_UNICAST");
		} else if (value == 2) {
			broadCast = I18N.getMsg("osd.task.deployment.ENABLE_MULTICAST");
		}
        columnProperties.put("VALUE", broadCast);
      }
      else if(columnName.equals("OSDTaskSettings.INITIATION_WAIT_TIME")){
    	Long value = Long.valueOf(tableContext.getAssociatedPropertyValue(columnName).toString());
    	// A zero or negative wait shows "0" minutes; 1 through 60 show that many minutes, so
    	// exactly 60 stays "60" minutes.
    	String timeOut = 0 + " " + I18N.getMsg("osd.common.MINUTES");
		if (value > 0 && value <= 60) {
			timeOut = value + " " + I18N.getMsg("osd.common.MINUTES");
		} else if (value > 60) {
			// Above 60 the value splits into whole hours plus leftover minutes: 125 gives "2"
			// hours "5" minutes, while 120 gives just "2" hours.
			timeOut = (value/60) + " " + I18N.getMsg("osd.common.HOURS");
			if (value % 60 > 0) {
				timeOut += (" " + (value % 60) + " " + I18N.getMsg("osd.common.MINUTES"));
			}
		}
        columnProperties.put("VALUE", timeOut);
      }
      else if(columnName.equals("Action")){
          // Collects four flags for the action cell: whether the task is running, whether it is
          // free to stop, whether the osdPool thread pool is at its limit, and whether bootable
          // media has been created.
          JSONObject taskActionJSON = new JSONObject();
          taskActionJSON.put("isTaskRunning", OSDTaskConfigUtil.getInstance().isTaskRunning(taskID));
          taskActionJSON.put("isTaskFreeToStop", OSDDeploymentActionTasks.getInstance().isTaskFree(taskID));
          taskActionJSON.put("isThreadPoolLimitReached", OSDApiFactoryProvider.getOSDUtilAPI().isThreadPoolLimitReached("osdPool"));
          taskActionJSON.put("isMediaCreatedSuccessfully", OSDPEMediaUtil.getInstance().isBootableMediaCreated());
          columnProperties.put("PAYLOAD", taskActionJSON);
      }
      else if(columnName.equalsIgnoreCase("Status")){
    	Long endTime = (Long) tableContext.getAssociatedPropertyValue("OSDDeploymentTaskStatus.TASK_COMPLETED_AT");
    	Long currentTime = System.currentTimeMillis();
    	// SCHEDULED is the default that stays when no branch below changes it.
    	String status = I18N.getMsg("osd.task.status.SCHEDULED");
    	try{
    		// A null completion time makes this unboxing throw NullPointerException, which the
    		// inner catch handles.
    		if(endTime > currentTime){
    			status = I18N.getMsg("osd.common.IN_PROGRESS");
    		}
    		else if(endTime == -2) {
    			status = I18N.getMsg("osd.task.status.PAUSED");
    		}
    		else if(endTime < currentTime){
    			int scheduleType = Integer.parseInt(tableContext.getAssociatedPropertyValue("OSDDeploymentTaskInfo.SCHEDULE_TYPE").toString());
    			if(scheduleType == 0){
    				status = I18N.getMsg("osd.task.status.NOT_SCHEDULED");
    			}
    		}
    	}
    	catch(NullPointerException ne){
    		// No completion time recorded yet
    		int scheduleType = Integer.parseInt(tableContext.getAssociatedPropertyValue("OSDDeploymentTaskInfo.SCHEDULE_TYPE").toString());
			if(scheduleType == 0){
				status = I18N.getMsg("osd.task.status.NOT_SCHEDULED");
			}
    	}
    	finally{
    		// Runs even if the catch block itself throws, e.g. on a null schedule type, so the
    		// cell gets the status computed so far before the outer catch logs the error.
    		columnProperties.put("VALUE", status);
    	}
      }
      else if(columnName.equalsIgnoreCase("MappedRemoteOffices")){
    	Long imageID = (Long) tableContext.getAssociatedPropertyValue("ImageDetails.IMAGE_ID");
		Long remoteOfficeCount = OSDImagingUtil.getInstance().getImageReplicatedRoCount(imageID, true);
    	// The replicated office count gets one added when it is nonzero and the image does not
    	// belong to the local office, so 3 becomes 4 while 0 stays 0; a null count throws on
    	// unboxing.
    	if(remoteOfficeCount != 0 && !OSDImagingUtil.getInstance().isLocalOfficeImage(imageID)) {
			Long previousRemoteOfficeCount = remoteOfficeCount;
			remoteOfficeCount = previousRemoteOfficeCount + 1;
		}
    	JSONObject remoteOfficeJSON = new JSONObject();
    	remoteOfficeJSON.put("remoteOfficeCount", remoteOfficeCount);
    	columnProperties.put("PAYLOAD", remoteOfficeJSON);
      }
      else if(columnName.equals("checkbox")){
    	JSONObject payloadJSON = new JSONObject();
    	// Selection is disabled while the task is running.
    	payloadJSON.put("isDisabled", OSDTaskConfigUtil.getInstance().isTaskRunning(taskID));
        columnProperties.put("PAYLOAD", payloadJSON);
      }
    } catch (Exception e) {
      osdLogger.log(Level.WARNING, "Exception in DeploymentTaskColumnTransformer : renderCell", e);
    }

  }

  @Override
  public void renderHeader(TransformerContext tableContext) {

    try {
      super.renderHeader(tableContext);
      HttpServletRequest request = tableContext.getViewContext().getRequest();
      String isExport = request.getParameter("isExport");
      HashMap columnProperties = tableContext.getRenderedAttributes();
      String columnDisplayName = tableContext.getDisplayName();
    } catch (Exception e) {
      osdLogger.log(Level.WARNING, "Exception in DeploymentTaskColumnTransformer : renderHeader", e);
    }

  }

  @Override
  protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
    String columnAlias = tableContext.getPropertyName();
    HttpServletRequest request = tableContext.getViewContext().getRequest();
    String isExport = request.getParameter("isExport");
    
    // Hide action, selection and other non-exportable columns when exporting
    
    if (isExport != null && isExport.equalsIgnoreCase("true") 
    		&& (columnAlias.equalsIgnoreCase("Action")
            || columnAlias.equalsIgnoreCase("checkbox")
            || columnAlias.equalsIgnoreCase("OSDDeploymentTaskInfo.TASK_AUTH_CODE")
            || columnAlias.equalsIgnoreCase("MappedRemoteOffices")
            || columnAlias.equalsIgnoreCase("OSDTaskSettings.WAKE_ON_LAN"))) {
      return false;
    }

    // Action and checkbox bypass the base check entirely; outside exports their visibility depends
    // only on the OSD_Deployment_Write role.
    if (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("checkbox")) {
    	return request.isUserInRole("OSD_Deployment_Write");
    }
    // All other columns defer to the base class check.
    return super.checkIfColumnRendererable(tableContext);
  }
}
