// Stand-in for the host server: task status kept in the store's TaskDetails table (TASK_ID plus the columns the callers set).
package com.me.devicemanagement.framework.server.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;

public class DeviceMgmtTaskUtil {

    private static final DeviceMgmtTaskUtil INSTANCE = new DeviceMgmtTaskUtil();

    public static DeviceMgmtTaskUtil getInstance() {
        return INSTANCE;
    }

    /** Sets the given columns (e.g. STATUS, STARTTIME) on the task's TaskDetails row, adding the row when missing. */
    public synchronized void updateTaskDetails(Long taskID, Properties taskProperties) throws DataAccessException {
        DataObject taskDO = SyMUtil.getPersistence().get("TaskDetails",
                new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskID, QueryConstants.EQUAL));
        Row row = taskDO.isEmpty() ? null : taskDO.getFirstRow("TaskDetails");
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("TaskDetails");
            row.set("TASK_ID", taskID);
        }
        for (Object key : taskProperties.keySet()) {
            row.set(key.toString(), taskProperties.get(key));
        }
        if (isNew) {
            taskDO.addRow(row);
            SyMUtil.getPersistence().add(taskDO);
        } else {
            taskDO.updateRow(row);
            SyMUtil.getPersistence().update(taskDO);
        }
    }
}
