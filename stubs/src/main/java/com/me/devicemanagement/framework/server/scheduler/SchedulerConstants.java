// Stand-in for the host server: holder of the scheduler's constants; the module adds its own in a subclass.
package com.me.devicemanagement.framework.server.scheduler;

public class SchedulerConstants {
}
