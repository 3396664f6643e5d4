// Stand-in for the host server: the description of one host API entry (module, entity, URI) as the API mapper hands it out.
package com.me.devicemanagement.framework.webclient.api.mapper;

public class RequestMapper {

    public static class Entity {

        public static class Request {

            private final String module;
            private final String entity;
            private final String uri;

            public Request(String module, String entity, String uri) {
                this.module = module;
                this.entity = entity;
                this.uri = uri;
            }

            public String getModule() {
                return module;
            }

            public String getUri() {
                return uri;
            }
        }
    }
}
