// Stand-in for the host server: per-thread customer context (customer id and filter flags) kept in ThreadLocals.
package com.me.devicemanagement.framework.server.customer;

public class CustomerInfoThreadLocal {

    private static final ThreadLocal<String> CUSTOMER_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> SKIP_CUSTOMER_FILTER = new ThreadLocal<>();
    private static final ThreadLocal<String> IS_CLIENT_CALL = new ThreadLocal<>();
    private static final ThreadLocal<String> SUMMARY_PAGE = new ThreadLocal<>();

    public static void setCustomerId(String customerId) {
        CUSTOMER_ID.set(customerId);
    }

    public static String getCustomerId() {
        return CUSTOMER_ID.get();
    }

    public static void setSkipCustomerFilter(String skipCustomerFilter) {
        SKIP_CUSTOMER_FILTER.set(skipCustomerFilter);
    }

    public static void setIsClientCall(String isClientCall) {
        IS_CLIENT_CALL.set(isClientCall);
    }

    public static void setSummaryPage(String isSummaryPage) {
        SUMMARY_PAGE.set(isSummaryPage);
    }
}
