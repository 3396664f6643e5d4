// Stand-in for the host server: keeps the component listeners the module registers and hands them a version change.
package com.me.devicemanagement.framework.server.components;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComponentUpgrade {

    private static final Logger LOGGER = Logger.getLogger(ComponentUpgrade.class.getName());
    private static final ComponentUpgrade INSTANCE = new ComponentUpgrade();
    private static final Map<String, ComponentVersionsAPI> COMPONENTS = new ConcurrentHashMap<>();

    public static ComponentUpgrade getInstance() {
        return INSTANCE;
    }

    public void setMultiVersionSupportComponents(String componentName, ComponentVersionsAPI listener) {
        COMPONENTS.put(componentName, listener);
    }

    /** The listener registered for the component, or null. */
    public static ComponentVersionsAPI getComponentDetailsAPI(String componentName) {
        return COMPONENTS.get(componentName);
    }

    /** What the host does when a component's version changes: hands the new details to its listener. */
    public Boolean notifyVersionChange(String componentName, HashMap<String, String> componentDetails) {
        ComponentVersionsAPI listener = COMPONENTS.get(componentName);
        if (listener == null) {
            LOGGER.log(Level.INFO, "No listener for component {0}", componentName);
            return Boolean.FALSE;
        }
        return listener.upgrade(componentDetails);
    }
}
