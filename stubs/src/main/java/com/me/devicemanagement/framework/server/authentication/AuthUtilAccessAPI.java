// Stand-in for the host server: the signed-in user is always the one administrator.
package com.me.devicemanagement.framework.server.authentication;

public class AuthUtilAccessAPI {

    public String getLoginName() {
        return DMUserHandler.ADMIN_LOGIN_NAME;
    }

    public Long getLoginID() {
        return DMUserHandler.ADMIN_LOGIN_ID;
    }

    public String getSystemUserName() {
        return DMUserHandler.ADMIN_LOGIN_NAME;
    }
}
