// Stand-in for the host server: the event log, written to the store's EventLog table and to java.util.logging.
package com.me.devicemanagement.framework.server.eventlog;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Table EventLog (the schema must list it):
 *   EVENT_LOG_ID BIGINT PK GENERATED, EVENT_ID INTEGER, LOGIN_NAME CHAR, REMARKS CHAR,
 *   REMARKS_ARGS CHAR, IS_PUBLIC BOOLEAN, CUSTOMER_ID BIGINT, EVENT_TIME TIMESTAMP.
 * REMARKS holds the message key, REMARKS_ARGS its arguments joined by "@@@".
 */
public class DCEventLogUtil {

    private static final Logger EVENT_LOGGER = Logger.getLogger("EventLog");
    private static final DCEventLogUtil INSTANCE = new DCEventLogUtil();

    public static DCEventLogUtil getInstance() {
        return INSTANCE;
    }

    public void addEvent(int eventID, String loginName, Object resourceDetails, String remarksKey, Object remarksArgs, boolean isPublic) {
        addEvent(eventID, loginName, resourceDetails, remarksKey, remarksArgs, isPublic, CustomerInfoUtil.getInstance().getCustomerId());
    }

    /** Records the event; a failure to store it is logged, never thrown. */
    public void addEvent(int eventID, String loginName, Object resourceDetails, String remarksKey, Object remarksArgs, boolean isPublic, Long customerID) {
        String args = argsText(remarksArgs);
        EVENT_LOGGER.log(Level.INFO, "Event {0} by {1} for customer {2}: {3} {4}", new Object[]{String.valueOf(eventID), loginName, String.valueOf(customerID), remarksKey, args});
        try {
            DataObject eventDO = SyMUtil.getPersistence().constructDataObject();
            Row row = new Row("EventLog");
            row.set("EVENT_ID", eventID);
            row.set("LOGIN_NAME", loginName);
            row.set("REMARKS", remarksKey);
            row.set("REMARKS_ARGS", args);
            row.set("IS_PUBLIC", isPublic);
            row.set("CUSTOMER_ID", customerID);
            row.set("EVENT_TIME", System.currentTimeMillis());
            eventDO.addRow(row);
            SyMUtil.getPersistence().add(eventDO);
        } catch (Exception e) {
            EVENT_LOGGER.log(Level.WARNING, "Could not store event " + eventID, e);
        }
    }

    private static String argsText(Object remarksArgs) {
        if (remarksArgs == null) {
            return null;
        }
        if (remarksArgs instanceof Object[]) {
            StringBuilder text = new StringBuilder();
            for (Object arg : (Object[]) remarksArgs) {
                if (text.length() > 0) {
                    text.append("@@@");
                }
                text.append(arg);
            }
            return text.toString();
        }
        return remarksArgs.toString();
    }
}
