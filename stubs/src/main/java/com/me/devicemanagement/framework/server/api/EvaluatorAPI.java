// Stand-in for the host server: counts feature clicks of trial users in memory and the log.
package com.me.devicemanagement.framework.server.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EvaluatorAPI {

    private static final Logger LOGGER = Logger.getLogger(EvaluatorAPI.class.getName());
    private final Map<String, Integer> clicks = new ConcurrentHashMap<>();

    public void addOrIncrementClickCountForTrialUsers(String module, String feature) {
        int count = clicks.merge(module + ":" + feature, 1, Integer::sum);
        LOGGER.log(Level.FINE, "Click on {0}/{1}: {2}", new Object[]{module, feature, count});
    }
}
