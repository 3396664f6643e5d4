// Stand-in for the host server: base of a module service; the launcher calls these lifecycle steps in the host's order.
package com.me.devicemanagement.framework.server.service;

import com.adventnet.persistence.DataObject;

public abstract class AbstractServiceImpl {

    public void synchronousCreate(DataObject viewDO) throws Exception {
    }

    public void synchronousStart() throws Exception {
    }

    public void asynchronousStart() throws Exception {
    }

    public void synchronousStop() throws Exception {
    }

    public void synchronousDestroy() {
    }

    public void handleSystem() {
    }

    public void handleOrg() {
    }
}
