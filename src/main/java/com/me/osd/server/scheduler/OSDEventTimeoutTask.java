/*
 * Runs the follow-up check for a timed-out OSD event and decides whether to schedule it again. The
 * scheduler's "task" property holds a JSON object with an "id" array, and the "action" property
 * holds an integer code that selects one utility check per switch case. A check that returns false
 * hands the same ids and action back to OSDUtil.invokeEventTimeoutScheduler, so the task keeps
 * repeating until its check reports true. Case 10 can swap both the ids and the action before that
 * decision. Any exception ends the run with a warning and no rescheduling.
 */
package com.me.osd.server.scheduler;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDDriverRemoteRepositoryUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDPackageUtil;
import com.me.osd.server.util.OSDPasscodePolicyUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDEventTimeoutTask implements SchedulerExecutionInterface {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public void executeTask(final Properties props) {
        try {
            // A missing "task" property or invalid JSON throws here. The catch below then ends the
            // run without rescheduling.
            final JSONObject taskObject = new JSONObject(props.getProperty("task"));
            List<Long> ids = new ArrayList<Long>();
            JSONArray idArray = taskObject.getJSONArray("id");
            for (int i = 0; i < idArray.length(); i++) {
                // getLong converts each array element, so {"id":[5,7]} gives the list [5, 7].
                ids.add(idArray.getLong(i));
            }
            // A missing or non-numeric "action" makes valueOf throw, which is handled by the same
            // catch.
            Integer action = Integer.valueOf(props.getProperty("action"));
            osdLogger.log(Level.INFO, "Executing timeout task with id:" + ids + ",action:" + action + ",currentmillis:" + System.currentTimeMillis());
            // False means "not finished yet" and leads to rescheduling. A code outside 1–11 leaves
            // it false, so that task is scheduled again unchanged.
            boolean isEventTerminated = false;
            switch (action.intValue()) {
                case 1:
                    isEventTerminated = OSDImagingUtil.getInstance().checkForUnprocessedImages(ids);
                    break;
                case 2:
                    isEventTerminated = OSDDeploymentUtil.getInstance().terminateNonResponsiveTargets(ids);
                    // The post-deployment and zero-touch checks run only when the non-responsive
                    // termination returned true. The final result then comes from the
                    // post-deployment check, and the zero-touch call's result is not used.
                    if (isEventTerminated) {
                        isEventTerminated = OSDDeploymentUtil.getInstance().checkAndUpdateOverAllPostDeploymentTimeout(ids);
                        OSDDeploymentUtil.getInstance().checkAndTerminateZeroTouchDeploymentTask(ids);
                    }
                    break;
                case 3:
                    isEventTerminated = OSDDriverRemoteRepositoryUtil.getInstance().checkAndUpdateUnScannedDriverRepository(ids);
                    break;
                case 4:
                    isEventTerminated = OSDDriverRemoteRepositoryUtil.getInstance().checkAndUpdateDriverMigration(ids);
                    break;
                case 5:
                    isEventTerminated = OSDPEMediaUtil.getInstance().checkAndUpdateUnprocessedMedia(ids);
                    break;
                case 6:
                    isEventTerminated = OSDPackageUtil.getInstance().timeoutUnProcessedPackageReplications(ids);
                    break;
                case 7:
                    isEventTerminated = OSDPEMediaUtil.getInstance().checkAndUpdateUnprocessedADKToolInstallations(ids, true);
                    break;
                case 8:
                    osdLogger.log(Level.INFO, "Scheduler created");
                    // Action 8 ignores the ids and checks the passcode lock status on its own.
                    isEventTerminated = OSDPasscodePolicyUtil.getInstance().checkPasscodeLockStatus();
                    break;
                case 9:
                    isEventTerminated = OSDPEMediaUtil.getInstance().checkAndTimeoutPXEMediaPublish(ids);
                    break;
                case 10:
                    // The returned table must hold "action", "ids" and "isEventTerminated". Its
                    // ids must be an ArrayList and its flag a Boolean, because the casts and
                    // unboxing below throw otherwise.
                    final Hashtable data = OSDTaskProcessUtil.getInstance().checkAndUpdateUnProcessedZeroTouchTasks(ids, action);
                    action = Integer.parseInt(data.get("action").toString());
                    ids = (ArrayList<Long>) data.get("ids");
                    isEventTerminated = (Boolean) data.get("isEventTerminated");
                    break;
                case 11:
                    isEventTerminated = OSDRemoteOfficeUtil.getInstance().triggerSGSSyncCompletedImageReplications(ids);
                    break;
                default:
                    break;
            }
            // The ids and action used here may be the replacements set by case 10, not the values
            // that were read in.
            if (!isEventTerminated) {
                osdLogger.log(Level.INFO, "Invoking timeout task again with id:" + ids + ",action:" + action);
                OSDUtil.getInstance().invokeEventTimeoutScheduler(ids, action);
            } else {
                osdLogger.log(Level.INFO, "Timeout task completed with id:" + ids + ",action:" + action);
            }
        } catch (final Exception e) {
            // Only the exception's string is logged, not its stack trace.
            osdLogger.log(Level.WARNING, "Exception in executeTask : OSDEventTimeoutTask" + e);
        }
    }
}
