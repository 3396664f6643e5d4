/*
 * Fills the task name column of a missed driver deployments table with a deployment type label,
 * leaving all other columns to the base transformer.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DriverMissedDeploymentsColumnTransformer extends DefaultTransformer {
    static Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");
    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getViewContext().getRequest();
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            if (columnName.equalsIgnoreCase("OSDDeploymentTaskInfo.TASK_NAME")) {
                Object objectValue = tableContext.getAssociatedPropertyValue(columnName);
                String value;
                // A task name marks a scheduled deployment and is appended in parentheses, e.g.
                // task "Weekly" gives the scheduled label followed by " (Weekly)". A null name
                // shows only the manual deployment label.
                if (objectValue != null) {
                    value = I18N.getMsg("osd.deployment.type.SCHEDULED_DEPLOYMENT") + " (" + objectValue.toString() + ")";
                } else {
                    value = I18N.getMsg("osd.deployment.type.MANUAL_DEPLOYMENT");
                }
                columnProperties.put("VALUE", value);
            }

        }catch (Exception e) {
            // The exception is passed to the logger, so its stack trace is recorded with the
            // warning.
            osdDriverLogger.log(Level.WARNING,"Exception in DriverMissedDeploymentsColumnTransformer : renderCell", e);
        }
    }
}
