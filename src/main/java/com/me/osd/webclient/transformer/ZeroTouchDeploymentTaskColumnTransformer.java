/*
 * Renders cells of a deployment-task table. renderCell first applies the default rendering. It
 * then replaces the cell's VALUE with localized text for the broadcast, wait-time and status
 * columns, or adds a JSON PAYLOAD of flags for the Action, checkbox and MappedRemoteOffices
 * columns. checkIfColumnRendererable drops the Action, checkbox and auth-code columns from
 * exports, and otherwise shows them only to users holding either write role. Any exception while
 * rendering is logged, and the cell keeps whatever the default rendering produced.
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

public class ZeroTouchDeploymentTaskColumnTransformer extends DefaultTransformer {

    static Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void renderCell(TransformerContext tableContext) {

        try {
            // Default rendering runs first, so each branch below only overwrites VALUE or adds
            // PAYLOAD in the same rendered-attribute map.
            super.renderCell(tableContext);

            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            // The task id is read for every column, but only the Action and checkbox branches use
            // it.
            Long taskID = (Long) tableContext.getAssociatedPropertyValue("OSDDeploymentTaskInfo.DEPLOYMENT_TASK_ID");
            if (columnName.equalsIgnoreCase("OSDTaskSettings.BROADCAST")) {
                // A null column value fails on toString and lands in the outer catch, leaving the
                // default rendering in place.
                Long value = Long.valueOf(tableContext.getAssociatedPropertyValue(columnName).toString());
                // Any code other than 0, 1 or 2 is shown as "--".
                String broadCast = "--";
                if (value == 0) {
                    broadCast = I18N.getMsg("osd.common.IMAGE_REPOSITORY");
                } else if (value == 1) {
                    broadCast = I18N.getMsg("osd.task.deployment.ENABLE_UNICAST");
                } else if (value == 2) {
                    broadCast = I18N.getMsg("osd.task.deployment.ENABLE_MULTICAST");
                }
                columnProperties.put("VALUE", broadCast);
            } else if (columnName.equals("OSDTaskSettings.INITIATION_WAIT_TIME")) {
                Long value = Long.valueOf(tableContext.getAssociatedPropertyValue(columnName).toString());
                // Zero and negative waits show "0" joined directly to the minutes text, with no
                // space.
                String timeOut = 0 + I18N.getMsg("osd.common.MINUTES");
                // Exactly 60 stays in minutes, so it shows "60" plus the minutes text rather than
                // one hour.
                if (value > 0 && value <= 60) {
                    timeOut = value + " " + I18N.getMsg("osd.common.MINUTES");
                } else if (value > 60) {
                    // Example: 135 gives 135/60 = 2, shown as "2" plus the hours text; the
                    // remainder 15 is then appended with no separating space. A value of 120 shows
                    // only the hours part.
                    timeOut = (value / 60) + " " + I18N.getMsg("osd.common.HOURS");
                    if ((value % 60 > 0)) {
                        timeOut = timeOut + ((value) % 60) + " " + I18N.getMsg("osd.common.MINUTES");
                    }
                }
                columnProperties.put("VALUE", timeOut);
            } else if (columnName.equals("Action")) {
                // Four booleans, for running state, free-to-stop, thread-pool limit and bootable
                // media, are sent to the cell as PAYLOAD.
                JSONObject taskActionJSON = new JSONObject();
                taskActionJSON.put("isTaskRunning", OSDTaskConfigUtil.getInstance().isTaskRunning(taskID));
                taskActionJSON.put("isTaskFreeToStop", OSDDeploymentActionTasks.getInstance().isTaskFree(taskID));
                taskActionJSON.put("isThreadPoolLimitReached", OSDApiFactoryProvider.getOSDUtilAPI().isThreadPoolLimitReached("osdPool"));
                taskActionJSON.put("isMediaCreatedSuccessfully",OSDPEMediaUtil.getInstance().isBootableMediaCreated());
                columnProperties.put("PAYLOAD", taskActionJSON);
            } else if (columnName.equalsIgnoreCase("Status")) {
                String status;
                status = I18N.getMsg("osd.task.status.SCHEDULED");
                // The completion time may be null; comparing it below then unboxes null and
                // throws, which the inner catch handles.
                Long endTime = (Long) tableContext.getAssociatedPropertyValue("OSDDeploymentTaskStatus.TASK_COMPLETED_AT");

                Long currentTime = System.currentTimeMillis();
                try {
                    // A future completion time means in progress, -2 means paused, and a past time
                    // means scheduled unless the schedule type is 0. A time exactly equal to now
                    // keeps "scheduled".
                    if (endTime > currentTime) {
                        status = I18N.getMsg("osd.common.IN_PROGRESS");
                    } else if (endTime == -2L) {
                        status = I18N.getMsg("osd.task.status.PAUSED");
                    } else if (endTime < currentTime) {
                        int scheduleType = Integer.parseInt(tableContext.getAssociatedPropertyValue("OSDDeploymentTaskInfo.SCHEDULE_TYPE").toString());
                        if (scheduleType == 0) {
                            status = I18N.getMsg("osd.task.status.NOT_SCHEDULED");
                        }
                    }
                } catch (NullPointerException ne) {
                    // A missing completion time gets the same schedule-type check as a past one.
                    int scheduleType = Integer.parseInt(tableContext.getAssociatedPropertyValue("OSDDeploymentTaskInfo.SCHEDULE_TYPE").toString());
                    if (scheduleType == 0) {
                        status = I18N.getMsg("osd.task.status.NOT_SCHEDULED");
                    }
                } finally {
                    // The finally block writes the status even when parsing the schedule type
                    // throws; that exception then reaches the outer catch after VALUE is already
                    // set.
                    columnProperties.put("VALUE", status);
                }
            } else if (columnName.equalsIgnoreCase("MappedRemoteOffices")) {
                Long imageID = (Long) tableContext.getAssociatedPropertyValue("ImageDetails.IMAGE_ID");
                Long remoteOfficeCount = OSDImagingUtil.getInstance().getImageReplicatedRoCount(imageID, true);
                // Example: an image replicated to 3 remote offices that is not a local-office
                // image reports 4. A count of 0 stays 0 whatever the image's origin.
                if (remoteOfficeCount != 0) {
                    if (!OSDImagingUtil.getInstance().isLocalOfficeImage(imageID)) {
                        remoteOfficeCount++;
                    }
                }
                JSONObject remoteOfficeJSON = new JSONObject();
                remoteOfficeJSON.put("remoteOfficeCount", remoteOfficeCount);
                columnProperties.put("PAYLOAD", remoteOfficeJSON);
            } else if (columnName.equals("checkbox")) {
                JSONObject payloadJSON = new JSONObject();
                // The row's checkbox is disabled while its task is running.
                payloadJSON.put("isDisabled", OSDTaskConfigUtil.getInstance().isTaskRunning(taskID));
                columnProperties.put("PAYLOAD", payloadJSON);
            }
        } catch (Exception e) {
            // Rendering errors are logged only; the table still renders.
            osdLogger.log(Level.WARNING, "Exception in SDTaskColumnTransformer : renderCell", e);
        }
    }

    @Override
  protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception 
  {
    String columnAlias = tableContext.getPropertyName();
    HttpServletRequest request = tableContext.getViewContext().getRequest();
    String isExport = request.getParameter("isExport");

    // Export requests drop these three columns regardless of the user's roles.
    if ((isExport != null) && (isExport.equalsIgnoreCase("true"))) {
      if (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("SDTaskDetails.AUTH_CODE") || columnAlias.equalsIgnoreCase("checkbox")) {
        return false;
      }
    }

    if (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("checkbox") || columnAlias.equalsIgnoreCase("SDTaskDetails.AUTH_CODE")) {
      // Outside an export, either the deployment or the imaging write role is enough to show these
      // columns.
      return request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write");
    }
    return super.checkIfColumnRendererable(tableContext);
  }
}
