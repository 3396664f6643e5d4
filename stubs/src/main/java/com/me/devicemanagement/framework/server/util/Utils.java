// Stand-in for the host server: date and time formatting in the server's time zone.
package com.me.devicemanagement.framework.server.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class Utils {

    public static String getDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    public static String getTime(Long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /** The time of an event, as "MMM d, yyyy hh:mm a". */
    public static String getEventTime(Long millis) {
        return new SimpleDateFormat("MMM d, yyyy hh:mm a").format(new Date(millis));
    }

    /**
     * "startDate" and "endDate" (millis) of a period: "today", "yesterday", "thisweek", "thismonth";
     * any other name is taken as today.
     */
    public static HashMap getStartAndEndDates(String period) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        String name = period == null ? "" : period.toLowerCase();
        switch (name) {
            case "yesterday":
                start.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case "thisweek":
                start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
                end = (Calendar) start.clone();
                end.add(Calendar.WEEK_OF_YEAR, 1);
                break;
            case "thismonth":
                start.set(Calendar.DAY_OF_MONTH, 1);
                end = (Calendar) start.clone();
                end.add(Calendar.MONTH, 1);
                break;
            default:
                end.add(Calendar.DAY_OF_MONTH, 1);
                break;
        }
        HashMap dates = new HashMap();
        dates.put("startDate", start.getTimeInMillis());
        dates.put("endDate", end.getTimeInMillis() - 1);
        return dates;
    }
}
