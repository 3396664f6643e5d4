// Stand-in for the host server (edition glue stand-in): the module's on-premise service handler; it logs each start-up step it is asked to do, registers the deployment listeners named by listener.deployment, and lets start-up complete.
package com.me.osdonpremise.server.service;

import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.devicemanagement.framework.server.util.HostSettings;
import com.me.osd.server.listeners.DeploymentListener;
import com.me.osd.server.util.OSDAgentUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDServiceHandler implements ServiceHandlerAPI {

    private static final Logger LOGGER = Logger.getLogger("OSDLogger");

    @Override
    public void initialize() {
        LOGGER.log(Level.INFO, "On-premise OSD service handler: initialize");
    }

    @Override
    public void synchronousInitiate() {
        LOGGER.log(Level.INFO, "On-premise OSD service handler: synchronous initiate");
        for (Object listener : HostSettings.newInstances("listener.deployment")) {
            OSDAgentUtil.getInstance().addDeploymentListeners((DeploymentListener) listener);
        }
    }

    @Override
    public void asynchronousInitiate() {
        LOGGER.log(Level.INFO, "On-premise OSD service handler: asynchronous initiate");
    }
}
