// Stand-in for the host server: runs an in-process host API call; the host has no other modules (no inventory, no agents), so every call answers an empty JSON list.
package com.me.devicemanagement.framework.webclient.api.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class APIUtil {

    private static final Logger LOGGER = Logger.getLogger(APIUtil.class.getName());

    private final StringBuilder output = new StringBuilder();

    public void handleMethodInvocation(APIRequest apiRequest) {
        LOGGER.log(Level.INFO, "Host API {0}/{1} has no provider on this host; answering an empty list",
                new Object[]{apiRequest.getRequest() == null ? null : apiRequest.getRequest().getModule(),
                        apiRequest.getRequest() == null ? null : apiRequest.getRequest().getUri()});
        output.setLength(0);
        output.append("[]");
    }

    public Object getOutput() {
        return output;
    }
}
