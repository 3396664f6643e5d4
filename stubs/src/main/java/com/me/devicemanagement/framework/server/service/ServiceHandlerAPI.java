// Stand-in for the host server: the interface of an edition's service handler that the module's service starts.
package com.me.devicemanagement.framework.server.service;

public interface ServiceHandlerAPI {

    void initialize() throws Exception;

    void synchronousInitiate() throws Exception;

    void asynchronousInitiate() throws Exception;
}
