// Stand-in for the host server: keeps the component listeners the module registers.
package com.me.devicemanagement.framework.server.components;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentUpgrade {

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
}
