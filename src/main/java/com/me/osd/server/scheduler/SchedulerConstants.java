/*
 * Adds the OSD pool name and the component-upgrade scheduler name to the framework's inherited
 * scheduler constants.
 */
package com.me.osd.server.scheduler;

public class SchedulerConstants extends com.me.devicemanagement.framework.server.scheduler.SchedulerConstants {

    public static final String OSD_POOL = "osdPool";

    public static final String OSD_COMPONENT_UPGRADE_SCHEDULER = "OSDComponentUpgradeScheduler";
   
}
