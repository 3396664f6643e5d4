// Stand-in for the host server: the interface of a component whose versions the host tracks and upgrades.
package com.me.devicemanagement.framework.server.components;

import java.util.HashMap;
import java.util.logging.Logger;

public interface ComponentVersionsAPI {

    /** The logger the component handlers write to (they use it as an inherited constant). */
    Logger logger = Logger.getLogger("ComponentUpgradeLogger");

    Boolean upgrade(HashMap<String, String> componentDetails);

    HashMap<String, String> getCustomerComponentDetails();
}
