// Stand-in for the host server: the interface of a task the scheduler runs, handed the schedule's properties.
package com.me.devicemanagement.framework.server.scheduler;

import java.util.Properties;

public interface SchedulerExecutionInterface {

    void executeTask(Properties taskProps);
}
