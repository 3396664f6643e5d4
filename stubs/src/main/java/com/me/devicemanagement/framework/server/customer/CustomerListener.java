// Stand-in for the host server: the listener interface the host calls when a customer is added, updated or deleted.
package com.me.devicemanagement.framework.server.customer;

public interface CustomerListener {

    void customerAdded(CustomerEvent customerEvent);

    void customerDeleted(CustomerEvent customerEvent);

    void customerUpdated(CustomerEvent customerEvent);

    void firstCustomerAdded(CustomerEvent customerEvent);
}
