// Stand-in for the host server: listener type for task progress; the module only declares a field of it.
package com.me.devicemanagement.framework.server.scheduler;

public interface DCTaskListener {
}
