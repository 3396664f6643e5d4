// Stand-in for the host server: one administrator user (user id 1, login id 1, login "admin") who holds every role.
package com.me.devicemanagement.framework.server.authentication;

public class DMUserHandler {

    public static final Long ADMIN_USER_ID = 1L;
    public static final Long ADMIN_LOGIN_ID = 1L;
    public static final String ADMIN_LOGIN_NAME = "admin";

    /** The host's system user is the one administrator. */
    public static Long getDCSystemUserId() {
        return ADMIN_USER_ID;
    }

    /** The login name of a user id, or null for an unknown user. */
    public static String getDCUser(Long userID) {
        return ADMIN_USER_ID.equals(userID) ? ADMIN_LOGIN_NAME : null;
    }

    public static Long getLoginIdForUserId(Long userID) {
        return ADMIN_USER_ID.equals(userID) ? ADMIN_LOGIN_ID : null;
    }

    /** The administrator holds every role; no other login exists. */
    public static boolean isUserInRole(Long loginID, String roleName) {
        return ADMIN_LOGIN_ID.equals(loginID);
    }
}
