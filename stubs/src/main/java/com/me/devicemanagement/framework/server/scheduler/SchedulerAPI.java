// Stand-in for the host server: runs scheduler tasks on a ScheduledExecutorService and keeps the schedule records in memory.
package com.me.devicemanagement.framework.server.scheduler;

import com.me.devicemanagement.framework.server.util.HostSettings;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Named schedules come from the code (createScheduleFromJson) or from the settings:
 * scheduler.&lt;name&gt;=&lt;class&gt; names the SchedulerExecutionInterface of a schedule, and an
 * optional scheduler.&lt;name&gt;.interval.minutes=&lt;n&gt; runs it every n minutes (first run after n
 * minutes). A task is handed the schedule id as "schedulerClassID" and the schedule name as
 * "scheduleName", plus the properties the caller gave.
 */
public class SchedulerAPI {

    private static final Logger LOGGER = Logger.getLogger(SchedulerAPI.class.getName());
    private static final String PREFIX = "scheduler.";
    private static final String INTERVAL_SUFFIX = ".interval.minutes";
    private static volatile SchedulerAPI instance;

    private final ScheduledExecutorService executor;
    private final AtomicLong scheduleIds = new AtomicLong(1);
    private final Map<String, Schedule> schedulesByName = new ConcurrentHashMap<>();
    private final Map<Long, Schedule> schedulesById = new ConcurrentHashMap<>();
    private final Map<Object, Map<String, Object>> scheduleInputs = new ConcurrentHashMap<>();

    private static final class Schedule {
        Long id;
        String name;
        String className;
        String taskType;
        Long customerID;
        JSONObject json = new JSONObject();
        Properties userProps = new Properties();
        boolean disabled;
        long intervalMillis = -1;
        long nextRun = -1;
        ScheduledFuture<?> future;
    }

    public static SchedulerAPI getInstance() {
        if (instance == null) {
            synchronized (SchedulerAPI.class) {
                if (instance == null) {
                    instance = new SchedulerAPI();
                }
            }
        }
        return instance;
    }

    private SchedulerAPI() {
        AtomicInteger threadCount = new AtomicInteger();
        executor = Executors.newScheduledThreadPool(HostSettings.getInt("scheduler.threads", 4), runnable -> {
            Thread thread = new Thread(runnable, "host-scheduler-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        for (String key : HostSettings.keysWithPrefix(PREFIX)) {
            String name = key.substring(PREFIX.length());
            if (name.isEmpty() || name.equals("threads") || name.endsWith(INTERVAL_SUFFIX)) {
                continue;
            }
            Schedule schedule = new Schedule();
            schedule.id = scheduleIds.getAndIncrement();
            schedule.name = name;
            schedule.className = HostSettings.get(key);
            long minutes = HostSettings.getInt(key + INTERVAL_SUFFIX, -1);
            if (minutes > 0) {
                schedule.intervalMillis = TimeUnit.MINUTES.toMillis(minutes);
            }
            register(schedule);
            arm(schedule);
        }
    }

    // ---- one-time runs ----

    /** Runs the class once, at taskInfo "schedulerTime" (millis) or now; the pool name is not used. */
    public void executeAsynchronously(String className, Map taskInfo, Properties taskProps, String poolName) {
        runOnce(className, taskInfo, taskProps);
    }

    public void executeAsynchronousWithDelay(String className, Map taskInfo, Properties taskProps) {
        runOnce(className, taskInfo, taskProps);
    }

    private void runOnce(String className, Map taskInfo, Properties taskProps) {
        long delay = 0;
        Object time = taskInfo == null ? null : taskInfo.get("schedulerTime");
        if (time != null) {
            try {
                delay = Math.max(0, Long.parseLong(time.toString()) - System.currentTimeMillis());
            } catch (NumberFormatException e) {
                LOGGER.log(Level.WARNING, "schedulerTime {0} is not a time in millis; running now", time);
            }
        }
        Object taskName = taskInfo == null ? null : taskInfo.get("taskName");
        String resolved = className != null ? className : (taskName == null ? null : HostSettings.get(PREFIX + taskName));
        Properties props = taskProps == null ? new Properties() : taskProps;
        executor.schedule(() -> runTask(resolved, props, taskName), delay, TimeUnit.MILLISECONDS);
    }

    // ---- named schedules ----

    /**
     * Creates the schedule (or replaces the one with scheduledTaskID) and returns its id. The JSON
     * says when it runs: scheduleType Once / Daily / Weekly / Monthly with the time fields the
     * console sends (startTime, dailyTime, weeklyTime + daysOfWeek, monthlyTime + monthsList +
     * monthlyDay or monthlyWeekNum / monthlyWeekDay); taskTimeZone is used when given.
     */
    public Long createScheduleFromJson(JSONObject scheduleJson, String taskType, String scheduleName, String taskName,
                                       String description, String className, Properties userProps, String poolName,
                                       String auditInfo, Long customerID, Long scheduledTaskID, boolean isTemplate) {
        Schedule schedule = scheduledTaskID == null ? null : schedulesById.get(scheduledTaskID);
        if (schedule == null) {
            schedule = schedulesByName.get(scheduleName);
        }
        if (schedule != null) {
            cancel(schedule);
            schedulesByName.remove(schedule.name);
        } else {
            schedule = new Schedule();
            schedule.id = scheduledTaskID != null ? scheduledTaskID : scheduleIds.getAndIncrement();
            if (scheduledTaskID != null) {
                scheduleIds.accumulateAndGet(scheduledTaskID + 1, Math::max);
            }
        }
        schedule.name = scheduleName;
        schedule.className = className;
        schedule.taskType = taskType;
        schedule.customerID = customerID;
        schedule.json = scheduleJson == null ? new JSONObject() : new JSONObject(scheduleJson.toString());
        schedule.userProps = userProps == null ? new Properties() : userProps;
        schedule.disabled = schedule.json.optBoolean("schedulerDisabled", false);
        register(schedule);
        arm(schedule);
        return schedule.id;
    }

    public void removeScheduler(String scheduleName) {
        Schedule schedule = schedulesByName.remove(scheduleName);
        if (schedule != null) {
            cancel(schedule);
            schedulesById.remove(schedule.id);
        }
    }

    /** Enables (true) or disables (false) the named schedule. */
    public void setSchedulerState(boolean enabled, String scheduleName) {
        Schedule schedule = schedulesByName.get(scheduleName);
        if (schedule == null) {
            return;
        }
        schedule.disabled = !enabled;
        cancel(schedule);
        arm(schedule);
    }

    public boolean isSchedulerDisabled(String scheduleName) {
        Schedule schedule = schedulesByName.get(scheduleName);
        return schedule != null && schedule.disabled;
    }

    /** The next run of the named schedule in millis, -1 when it will not run. */
    public Long getNextExecutionTimeForSchedule(String scheduleName) {
        Schedule schedule = schedulesByName.get(scheduleName);
        return schedule == null || schedule.disabled ? -1L : schedule.nextRun;
    }

    public Long getNextExecutionTimeForTask(Long scheduledTaskID) {
        Schedule schedule = scheduledTaskID == null ? null : schedulesById.get(scheduledTaskID);
        return schedule == null || schedule.disabled ? -1L : schedule.nextRun;
    }

    public String getScheduleNameForTask(Long scheduledTaskID) {
        Schedule schedule = scheduledTaskID == null ? null : schedulesById.get(scheduledTaskID);
        return schedule == null ? null : schedule.name;
    }

    /** The task of a schedule: a schedule and its task share one id here. */
    public Long getTaskIDForSchedule(Long schedulerClassID) {
        return schedulerClassID != null && schedulesById.containsKey(schedulerClassID) ? schedulerClassID : null;
    }

    /** The JSON the schedule was made from, with the flags asked for and its next run; empty for an unknown name. */
    public JSONObject getScheduleJsonValues(String scheduleName, boolean isOnceScheduleReq, boolean removeScheduleReq,
                                            boolean schedulerDisabled, boolean withTimeTexts, long currentTime) {
        Schedule schedule = schedulesByName.get(scheduleName);
        if (schedule == null) {
            return new JSONObject();
        }
        JSONObject values = new JSONObject(schedule.json.toString());
        values.put("isOnceScheduleReq", isOnceScheduleReq);
        values.put("removeScheduleReq", removeScheduleReq);
        values.put("schedulerDisabled", schedulerDisabled || schedule.disabled);
        if (withTimeTexts) {
            DateTimeFormatter format = DateTimeFormatter.ofPattern("MMM d, yyyy hh:mm a", Locale.ENGLISH);
            ZoneId zone = zoneOf(schedule.json);
            if (schedule.nextRun > 0 && !schedule.disabled) {
                values.put("nextRunTime", format.format(Instant.ofEpochMilli(schedule.nextRun).atZone(zone)));
            }
            Long start = parseDateTime(firstString(schedule.json, "startTime", "startDate", "onceTime"), zone);
            if (start != null) {
                values.put("startTimeText", format.format(Instant.ofEpochMilli(start).atZone(zone)));
            }
        }
        return values;
    }

    /** Keeps an input value of a task's schedule (in memory). */
    public void addOrUpdateScheduleSpecificInput(Object taskID, String inputName, Object value) {
        scheduleInputs.computeIfAbsent(taskID, id -> new ConcurrentHashMap<>()).put(inputName, value == null ? "" : value);
    }

    // ---- running ----

    private void register(Schedule schedule) {
        schedulesByName.put(schedule.name, schedule);
        schedulesById.put(schedule.id, schedule);
    }

    private synchronized void arm(Schedule schedule) {
        schedule.nextRun = -1;
        if (schedule.disabled) {
            return;
        }
        long next = schedule.intervalMillis > 0
                ? System.currentTimeMillis() + schedule.intervalMillis
                : nextRunAfter(schedule.json, System.currentTimeMillis());
        if (next < 0) {
            return;
        }
        schedule.nextRun = next;
        schedule.future = executor.schedule(() -> fire(schedule), Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    private void cancel(Schedule schedule) {
        if (schedule.future != null) {
            schedule.future.cancel(false);
            schedule.future = null;
        }
        schedule.nextRun = -1;
    }

    private void fire(Schedule schedule) {
        if (schedulesById.get(schedule.id) != schedule || schedule.disabled) {
            return;
        }
        Properties props = new Properties();
        props.putAll(schedule.userProps);
        props.setProperty("schedulerClassID", String.valueOf(schedule.id));
        props.setProperty("scheduleName", schedule.name);
        try {
            runTask(schedule.className, props, schedule.name);
        } finally {
            if (schedulesById.get(schedule.id) == schedule) {
                arm(schedule);
            }
        }
    }

    private void runTask(String className, Properties props, Object name) {
        if (className == null || className.isEmpty()) {
            LOGGER.log(Level.WARNING, "No task class for schedule {0}", name);
            return;
        }
        try {
            SchedulerExecutionInterface task = (SchedulerExecutionInterface) Class.forName(className).getDeclaredConstructor().newInstance();
            task.executeTask(props);
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING, "Scheduled task " + className + " (" + name + ") failed", e);
        }
    }

    // ---- next run from the schedule JSON ----

    static long nextRunAfter(JSONObject json, long now) {
        ZoneId zone = zoneOf(json);
        String type = json.optString("scheduleType", "Once").trim().toLowerCase(Locale.ENGLISH);
        ZonedDateTime after = Instant.ofEpochMilli(now).atZone(zone);
        switch (type) {
            case "daily": {
                LocalTime time = parseTime(firstString(json, "dailyTime", "startTime"));
                boolean weekdaysOnly = json.optString("dailyIntervalType", "").toLowerCase(Locale.ENGLISH).contains("week");
                for (int day = 0; day <= 8; day++) {
                    ZonedDateTime candidate = after.toLocalDate().plusDays(day).atTime(time).atZone(zone);
                    DayOfWeek dow = candidate.getDayOfWeek();
                    if (candidate.isAfter(after) && (!weekdaysOnly || (dow != DayOfWeek.SATURDAY && dow != DayOfWeek.SUNDAY))) {
                        return candidate.toInstant().toEpochMilli();
                    }
                }
                return -1;
            }
            case "weekly": {
                LocalTime time = parseTime(firstString(json, "weeklyTime", "startTime"));
                List<DayOfWeek> days = new ArrayList<>();
                for (String day : listOf(json.opt("daysOfWeek"))) {
                    DayOfWeek parsed = parseDayOfWeek(day);
                    if (parsed != null) {
                        days.add(parsed);
                    }
                }
                for (int day = 0; day <= 8; day++) {
                    ZonedDateTime candidate = after.toLocalDate().plusDays(day).atTime(time).atZone(zone);
                    if (candidate.isAfter(after) && (days.isEmpty() || days.contains(candidate.getDayOfWeek()))) {
                        return candidate.toInstant().toEpochMilli();
                    }
                }
                return -1;
            }
            case "monthly": {
                LocalTime time = parseTime(firstString(json, "monthlyTime", "startTime"));
                List<Integer> months = new ArrayList<>();
                for (String month : listOf(json.opt("monthsList"))) {
                    Integer parsed = parseMonth(month);
                    if (parsed != null) {
                        months.add(parsed);
                    }
                }
                boolean byWeekday = "weekday".equalsIgnoreCase(json.optString("monthlyPerform", ""));
                List<String> weekNumbers = listOf(json.opt("monthlyWeekNum"));
                DayOfWeek weekDay = parseDayOfWeek(json.optString("monthlyWeekDay", ""));
                int monthDay = json.optInt("monthlyDay", 1);
                LocalDate first = after.toLocalDate().withDayOfMonth(1);
                for (int m = 0; m <= 24; m++) {
                    LocalDate month = first.plusMonths(m);
                    if (!months.isEmpty() && !months.contains(month.getMonthValue())) {
                        continue;
                    }
                    for (int d = 1; d <= month.lengthOfMonth(); d++) {
                        LocalDate date = month.withDayOfMonth(d);
                        boolean matches = byWeekday
                                ? weekDay != null && date.getDayOfWeek() == weekDay && weekNumberMatches(weekNumbers, date)
                                : d == Math.min(monthDay, month.lengthOfMonth());
                        ZonedDateTime candidate = date.atTime(time).atZone(zone);
                        if (matches && candidate.isAfter(after)) {
                            return candidate.toInstant().toEpochMilli();
                        }
                    }
                }
                return -1;
            }
            default: {
                Long once = parseDateTime(firstString(json, "startTime", "startDate", "onceTime"), zone);
                return once == null || once <= now ? -1 : once;
            }
        }
    }

    private static boolean weekNumberMatches(List<String> weekNumbers, LocalDate date) {
        if (weekNumbers.isEmpty()) {
            return true;
        }
        int week = (date.getDayOfMonth() - 1) / 7 + 1;
        boolean last = date.plusDays(7).getMonth() != date.getMonth();
        for (String number : weekNumbers) {
            String n = number.trim().toLowerCase(Locale.ENGLISH);
            if (n.equals(String.valueOf(week)) || (last && (n.equals("5") || n.startsWith("last")))) {
                return true;
            }
        }
        return false;
    }

    private static ZoneId zoneOf(JSONObject json) {
        String zone = json.optString("taskTimeZone", "");
        try {
            return zone.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(zone);
        } catch (Exception e) {
            return ZoneId.systemDefault();
        }
    }

    private static String firstString(JSONObject json, String... keys) {
        for (String key : keys) {
            Object value = json.opt(key);
            if (value != null && !JSONObject.NULL.equals(value) && !value.toString().trim().isEmpty()) {
                return value.toString().trim();
            }
        }
        return null;
    }

    private static List<String> listOf(Object value) {
        List<String> items = new ArrayList<>();
        if (value == null || JSONObject.NULL.equals(value)) {
            return items;
        }
        if (value instanceof org.json.JSONArray) {
            Iterator<Object> it = ((org.json.JSONArray) value).iterator();
            while (it.hasNext()) {
                items.add(String.valueOf(it.next()).trim());
            }
            return items;
        }
        for (String item : value.toString().replace("[", "").replace("]", "").split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /** 1 = Sunday ... 7 = Saturday, or a day name. */
    private static DayOfWeek parseDayOfWeek(String day) {
        if (day == null || day.trim().isEmpty()) {
            return null;
        }
        String d = day.trim();
        try {
            int n = Integer.parseInt(d);
            return n >= 1 && n <= 7 ? DayOfWeek.SUNDAY.plus(n - 1L) : null;
        } catch (NumberFormatException e) {
            for (DayOfWeek dow : DayOfWeek.values()) {
                if (dow.getDisplayName(TextStyle.FULL, Locale.ENGLISH).regionMatches(true, 0, d, 0, Math.min(3, d.length()))) {
                    return dow;
                }
            }
            return null;
        }
    }

    /** 1 = January ... 12 = December, or a month name. */
    private static Integer parseMonth(String month) {
        String m = month.trim();
        try {
            int n = Integer.parseInt(m);
            return n >= 1 && n <= 12 ? n : null;
        } catch (NumberFormatException e) {
            for (java.time.Month candidate : java.time.Month.values()) {
                if (candidate.getDisplayName(TextStyle.FULL, Locale.ENGLISH).regionMatches(true, 0, m, 0, Math.min(3, m.length()))) {
                    return candidate.getValue();
                }
            }
            return null;
        }
    }

    private static final String[] TIME_PATTERNS = {"HH:mm:ss", "HH:mm", "hh:mm a", "h:mm a", "hh:mm:ss a"};
    private static final String[] DATE_TIME_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm", "MM/dd/yyyy HH:mm", "MM/dd/yyyy, HH:mm", "MM/dd/yyyy hh:mm a", "MM/dd/yyyy, hh:mm a",
        "dd/MM/yyyy HH:mm", "MMM d, yyyy hh:mm a", "MMM dd, yyyy hh:mm a"};

    /** A time of day; a full date-time or millis gives its time part; midnight when missing. */
    private static LocalTime parseTime(String text) {
        if (text == null) {
            return LocalTime.MIDNIGHT;
        }
        for (String pattern : TIME_PATTERNS) {
            try {
                return LocalTime.parse(text.toUpperCase(Locale.ENGLISH), DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
            } catch (Exception e) {
                // next pattern
            }
        }
        Long millis = parseDateTime(text, ZoneId.systemDefault());
        return millis == null ? LocalTime.MIDNIGHT : Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalTime();
    }

    /** Millis, or a date-time in one of the usual console forms, in the zone. */
    private static Long parseDateTime(String text, ZoneId zone) {
        if (text == null) {
            return null;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            // not millis
        }
        for (String pattern : DATE_TIME_PATTERNS) {
            try {
                return LocalDateTime.parse(text, DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH)).atZone(zone).toInstant().toEpochMilli();
            } catch (Exception e) {
                // next pattern
            }
        }
        return null;
    }
}
