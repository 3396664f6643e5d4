// Stand-in for the host server: the signed-in principal of a REST request; the launcher makes one administrator of the one customer.
package com.me.ems.framework.uac.api.v1.model;

import java.security.Principal;

public class User implements Principal {

    private final Long userID;
    private final Long loginID;
    private final String loginName;
    private final Long customerID;

    public User(Long userID, Long loginID, String loginName, Long customerID) {
        this.userID = userID;
        this.loginID = loginID;
        this.loginName = loginName;
        this.customerID = customerID;
    }

    /** The login name. */
    @Override
    public String getName() {
        return loginName;
    }

    public String getDisplayName() {
        return loginName;
    }

    public Long getUserID() {
        return userID;
    }

    public Long getLoginID() {
        return loginID;
    }

    public Long getCustomerID() {
        return customerID;
    }

    @Override
    public String toString() {
        return loginName;
    }
}
