// Stand-in for the host server: the part that sends an on-demand job to a distribution server or a device agent, which the module loads by name (DCOSDUtil); none answers on this machine, so each job is logged and not sent.
package com.adventnet.sym.server.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteResourceUtil {

    private static final Logger LOGGER = Logger.getLogger(RemoteResourceUtil.class.getName());

    public Boolean executeOSDImageReplication(final Long resourceID) {
        return notSent("on-demand image replication", resourceID);
    }

    public Boolean executeOSDImageCreatorInstall(final Long resourceID) {
        return notSent("image creator install", resourceID);
    }

    public Boolean executeOSDDriverCollectorInstall(final Long resourceID) {
        return notSent("driver collector install", resourceID);
    }

    private Boolean notSent(final String job, final Long resourceID) {
        LOGGER.log(Level.INFO, "No distribution server or agent answers here: " + job + " for resource " + resourceID + " not sent");
        return false;
    }
}
