// Stand-in for the host server: the event the host hands to customer listeners, carrying the customer id.
package com.me.devicemanagement.framework.server.customer;

public class CustomerEvent {

    public Long customerID;

    public CustomerEvent(Long customerID) {
        this.customerID = customerID;
    }
}
