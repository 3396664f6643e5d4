// Stand-in for the host server: hands out the description of a host API entry by module, entity and URI; there is no mapping file to load.
package com.me.devicemanagement.framework.webclient.api.util;

import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;

public class APIRequestMapper {

    private APIRequestMapper() {
    }

    public static void createRequestMapper() {
        // Nothing to load: requests are described on demand by getRequestForUri.
    }

    public static RequestMapper.Entity.Request getRequestForUri(String module, String entity, String uri) {
        return new RequestMapper.Entity.Request(module, entity, uri);
    }
}
