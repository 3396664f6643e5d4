// Stand-in for the host server: base class of the processors the host queues hand their items to.
package com.me.devicemanagement.framework.server.queue;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DCQueueDataProcessor {

    public abstract void processData(DCQueueData qData);

    /** Called for an item whose payload failed the host's checks (this stand-in makes none). */
    public void processSecurityValidationFailure(DCQueueData qData) {
        Logger.getLogger(DCQueueDataProcessor.class.getName()).log(Level.WARNING, "Payload rejected: {0}", qData.fileName);
    }
}
