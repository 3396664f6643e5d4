// Stand-in for the host server: one on-premise customer (id 1, not SAS, not MSP) kept in the store's CustomerInfo table.
package com.me.devicemanagement.framework.server.customer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.HostSettings;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The host table CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME, MSP_NAME, ...) gets its one row the
 * first time the customers are read; the listeners named by listener.customer are then told of
 * the new customer, as the host does when it creates a customer.
 */
public class CustomerInfoUtil {

    private static final Logger LOGGER = Logger.getLogger(CustomerInfoUtil.class.getName());
    private static final Long DEFAULT_CUSTOMER_ID = 1L;
    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    /** On-premise: never the cloud (SAS) edition. */
    public static final boolean isSAS = false;

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    /** On-premise: never the cloud (SAS) edition. */
    public static boolean isSAS() {
        return false;
    }

    public static boolean isMSP() {
        return false;
    }

    /** The host is the device-management server (not a stand-alone OS deployment server). */
    public static boolean isDC() {
        return true;
    }

    public static boolean isOSDProduct() {
        return false;
    }

    /** The customer of this thread (CustomerInfoThreadLocal) or else the one customer. */
    public Long getCustomerId() {
        String threadCustomer = CustomerInfoThreadLocal.getCustomerId();
        if (threadCustomer != null) {
            try {
                return Long.valueOf(threadCustomer.trim());
            } catch (NumberFormatException e) {
                LOGGER.log(Level.FINE, "Thread customer id {0} is not a number", threadCustomer);
            }
        }
        return DEFAULT_CUSTOMER_ID;
    }

    public Long getDefaultCustomer() throws SyMException {
        ensureDefaultCustomer();
        return DEFAULT_CUSTOMER_ID;
    }

    public Long[] getCustomerIdsFromDB() throws SyMException {
        ensureDefaultCustomer();
        try {
            DataObject customerDO = SyMUtil.getPersistence().get("CustomerInfo", (Criteria) null);
            List<Long> ids = new ArrayList<>();
            Iterator rows = customerDO.getRows("CustomerInfo");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                ids.add(Long.valueOf(row.get("CUSTOMER_ID").toString()));
            }
            return ids.toArray(new Long[0]);
        } catch (Exception e) {
            throw new SyMException(1001, e);
        }
    }

    /** The customer's CustomerInfo row as properties (column name to value). */
    public Properties getCustomerInfo(Long customerID) throws SyMException {
        ensureDefaultCustomer();
        try {
            Properties props = new Properties();
            DataObject customerDO = SyMUtil.getPersistence().get("CustomerInfo",
                    new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            Row row = customerDO.getFirstRow("CustomerInfo");
            if (row != null) {
                for (Object column : row.getColumns()) {
                    Object value = row.get(column.toString());
                    if (value != null) {
                        props.put(column.toString(), value);
                    }
                }
            }
            return props;
        } catch (Exception e) {
            throw new SyMException(1001, e);
        }
    }

    private static void ensureDefaultCustomer() throws SyMException {
        boolean added = false;
        synchronized (CustomerInfoUtil.class) {
            try {
                DataObject customerDO = SyMUtil.getPersistence().get("CustomerInfo", (Criteria) null);
                if (customerDO.isEmpty()) {
                    Row row = new Row("CustomerInfo");
                    row.set("CUSTOMER_ID", DEFAULT_CUSTOMER_ID);
                    row.set("CUSTOMER_NAME", HostSettings.get("customer.name", "Default Customer"));
                    row.set("MSP_NAME", "");
                    customerDO.addRow(row);
                    SyMUtil.getPersistence().add(customerDO);
                    added = true;
                }
            } catch (Exception e) {
                throw new SyMException(1001, e);
            }
        }
        if (added) {
            CustomerEvent event = new CustomerEvent(DEFAULT_CUSTOMER_ID);
            for (Object listener : HostSettings.newInstances("listener.customer")) {
                try {
                    ((CustomerListener) listener).firstCustomerAdded(event);
                    ((CustomerListener) listener).customerAdded(event);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Customer listener " + listener.getClass().getName() + " failed", e);
                }
            }
        }
    }
}
