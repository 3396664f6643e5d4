// Stand-in for the host server: holder of the event-type ids; the module adds its own in a subclass.
package com.me.devicemanagement.framework.server.eventlog;

public class EventConstant {
}
