/*
 * Builds schedules that run on calendar patterns. addSchedule writes one Schedule row and one
 * Calendar row per weekday or month in the pattern, works out the earliest coming run, and
 * registers an enabled task input for it. The static helpers find schedules by exact name, or by
 * prefix when the name has a trailing *. They then delete those schedules, report whether any task
 * input is still live, or switch inputs between enabled and suspended through the task engine. The
 * string helpers turn "HH:mm" times and "dd-MM-yyyy" dates into the seconds, day, zero-based month
 * and year values that the properties expect.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calendar schedules (once, daily, weekly, monthly at a time of day) kept in the Schedule and
 * Calendar tables, with their task run through the task engine. A schedule is enabled while it
 * has a task input that is not suspended (Task_Input ADMIN_STATUS 3 enabled, 4 suspended). TIME_OF_DAY is seconds from midnight; MONTH_OF_YEAR is zero-based and
 * DAY_OF_WEEK follows java.util.Calendar (1 is Sunday).
 */
public class CalendarScheduler
{
	private static final Logger LOGGER = Logger.getLogger(CalendarScheduler.class.getName());
	/**
	 * These status values are written both on new task inputs and when existing inputs are
	 * switched.
	 */
	private static final int ENABLED = 3;
	private static final int SUSPENDED = 4;

	// Keys: scheduleName, workflowName, scheduleType, timeOfDay, and by type dateOfMonth,
	// monthOfYear, yearOfDecade, daysOfWeek (list), monthsList (list), dayOfWeek; threadPool optional
	public DataObject addSchedule(Properties prop)
	{
		String scheduleName = prop.getProperty("scheduleName");
		try {
			// A missing type means Once and a missing timeOfDay means midnight. Example: a
			// timeOfDay of 52200 is 14:30.
			String type = prop.getProperty("scheduleType", "Once");
			long timeOfDay = Long.parseLong(prop.getProperty("timeOfDay", "0"));
			DataObject scheduleDO = DataAccessUtil.getInstance().constructDataObject();
			Row scheduleRow = new Row("Schedule");
			scheduleRow.set("SCHEDULE_NAME", scheduleName);
			scheduleDO.addRow(scheduleRow);
			// The Schedule row is added first so its SCHEDULE_ID can key the Calendar rows.
			scheduleDO = DataAccessUtil.getInstance().add(scheduleDO);
			Long scheduleId = (Long) scheduleDO.getFirstValue("Schedule", "SCHEDULE_ID");

			DataObject calendarDO = DataAccessUtil.getInstance().constructDataObject();
			long nextRun = Long.MAX_VALUE;
			for (int[] entry : getEntries(type, prop)) {
				Row row = new Row("Calendar");
				row.set("SCHEDULE_ID", scheduleId);
				row.set("REPEAT_FREQUENCY", type);
				row.set("TIME_OF_DAY", timeOfDay);
				row.set("DAY_OF_WEEK", entry[0]);
				row.set("DATE_OF_MONTH", entry[1]);
				// Weekly rows get a WEEK of -1 and every other type gets 0.
				row.set("WEEK", "Weekly".equals(type) ? -1L : 0L);
				row.set("MONTH_OF_YEAR", entry[2]);
				row.set("YEAR_OF_DECADE", entry[3]);
				row.set("USE_DATE_IN_REVERSE", Boolean.FALSE);
				calendarDO.addRow(row);
				// The task gets the earliest run across all rows. Example: Monday and Thursday at
				// 09:00, saved on a Tuesday, first runs on Thursday.
				nextRun = Math.min(nextRun, getNextRun(type, timeOfDay, entry));
			}
			DataAccessUtil.getInstance().add(calendarDO);
			scheduleDO.merge(calendarDO);
			// When no run is coming, the schedule is stored without a task input and
			// isScheduleEnabled reports it as off. This happens for a Once time already past, an
			// empty day list, or no match within 400 days.
			if (nextRun != Long.MAX_VALUE) {
				DataObject taskInput = DataAccessUtil.getInstance().constructDataObject();
				Row inputRow = new Row("Task_Input");
				inputRow.set("SCHEDULE_TIME", new Timestamp(nextRun));
				inputRow.set("ADMIN_STATUS", ENABLED);
				taskInput.addRow(inputRow);
				// The thread pool defaults to Asset.
				taskInput = ResourcesUtil.getInstance().getTaskEngine().scheduleTask(scheduleName, prop.getProperty("workflowName"), taskInput, 1, 500, -1, prop.getProperty("threadPool", "Asset"));
				scheduleDO.merge(taskInput);
			}
			LOGGER.log(Level.INFO, "Calendar schedule {0} added, next run {1}", new Object[]{scheduleName, nextRun == Long.MAX_VALUE ? "none" : new Timestamp(nextRun)});
			return scheduleDO;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to add the calendar schedule " + scheduleName, e);
			// Any failure is logged and null is returned, so callers must check for null.
			return null;
		}
	}

	// Each entry is {dayOfWeek, dateOfMonth, monthOfYear, year}, -1 where it does not apply
	private List<int[]> getEntries(String type, Properties prop)
	{
		List<int[]> entries = new ArrayList<int[]>();
		int date = toInt(prop.getProperty("dateOfMonth"));
		int month = toInt(prop.getProperty("monthOfYear"));
		int year = toInt(prop.getProperty("yearOfDecade"));
		if ("Weekly".equals(type)) {
			// daysOfWeek and monthsList are read as List objects from the Properties map itself,
			// not as strings, and each item is converted through its string form.
			for (Object day : (List) prop.get("daysOfWeek")) {
				entries.add(new int[]{toInt(String.valueOf(day)), -1, -1, -1});
			}
		}
		else if ("Monthly".equals(type)) {
			// Monthly uses either dayOfWeek, meaning the first such weekday of the month, or
			// dateOfMonth. Each listed month gets its own row.
			int dayOfWeek = toInt(prop.getProperty("dayOfWeek"));
			for (Object mon : (List) prop.get("monthsList")) {
				entries.add(new int[]{dayOfWeek, date, toInt(String.valueOf(mon)), -1});
			}
		}
		else {
			// Once and Daily keep the single date, with -1 wherever a field was not given.
			entries.add(new int[]{-1, date, month, year});
		}
		return entries;
	}

	// The first time at or after now that the entry falls on
	private long getNextRun(String type, long timeOfDay, int[] entry)
	{
		long now = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		// The run starts today at the given hour and minute, and leftover seconds are dropped.
		// Example: 52230 gives 14:30.
		cal.set(Calendar.HOUR_OF_DAY, (int) (timeOfDay / 3600));
		cal.set(Calendar.MINUTE, (int) ((timeOfDay % 3600) / 60));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if ("Once".equals(type) || "Daily".equals(type)) {
			// With a year given, the date moves to that year, the zero-based month and the day;
			// without a year it stays on today.
			if (entry[3] > 0) {
				cal.set(entry[3], entry[2], entry[1]);
			}
			if ("Once".equals(type)) {
				// A Once time already in the past never runs, which is signalled by
				// Long.MAX_VALUE.
				return cal.getTimeInMillis() < now ? Long.MAX_VALUE : cal.getTimeInMillis();
			}
			// A Daily start date that has passed is moved to today, and the loop below moves it to
			// tomorrow if today's time is already gone.
			if (cal.getTimeInMillis() < now) {
				Calendar today = Calendar.getInstance();
				cal.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
			}
		}
		// Steps a day at a time; a year covers every weekly and monthly pattern
		for (int i = 0; i < 400; i++) {
			// Daily matches every day, so this returns the first day whose run time is not yet
			// past.
			if (cal.getTimeInMillis() >= now && matches(type, cal, entry)) {
				return cal.getTimeInMillis();
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return Long.MAX_VALUE;
	}

	private boolean matches(String type, Calendar cal, int[] entry)
	{
		if ("Weekly".equals(type)) {
			return cal.get(Calendar.DAY_OF_WEEK) == entry[0];
		}
		if ("Monthly".equals(type)) {
			// With dayOfWeek set, the first such weekday matches, since it always falls on days 1
			// to 7. Otherwise the exact date must match, so a date of 31 never matches in a
			// shorter month. Example: dayOfWeek 2 with month 0 gives the first Monday of January.
			boolean day = entry[0] > 0 ? cal.get(Calendar.DAY_OF_WEEK) == entry[0] && cal.get(Calendar.DAY_OF_MONTH) <= 7 : cal.get(Calendar.DAY_OF_MONTH) == entry[1];
			return day && cal.get(Calendar.MONTH) == entry[2];
		}
		// Once and Daily match any day, because getNextRun has already placed their date.
		return true;
	}

	private static int toInt(String value)
	{
		// Null or blank gives -1, the not-set marker, and a non-number throws
		// NumberFormatException.
		return value == null || "".equals(value.trim()) ? -1 : Integer.parseInt(value.trim());
	}

	private static Criteria nameCriteria(String scheduleName)
	{
		// A trailing * matches every schedule starting with the name
		return new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, scheduleName.contains("*") ? 2 : 0);
	}

	private static List<Long> getScheduleIds(String scheduleName) throws Exception
	{
		// Returns an empty list when no schedule matches the name or pattern.
		List<Long> ids = new ArrayList<Long>();
		DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", nameCriteria(scheduleName));
		if (scheduleDO.containsTable("Schedule")) {
			for (Iterator it = scheduleDO.getRows("Schedule"); it.hasNext();) {
				ids.add((Long) ((Row) it.next()).get("SCHEDULE_ID"));
			}
		}
		return ids;
	}

	// Removes the schedules with the name (or name pattern), their calendar rows and task inputs
	public static void deleteSchedule(String scheduleName)
	{
		try {
			// Task inputs and calendar rows are deleted before the Schedule row they point to.
			// Errors are only logged, so schedules removed before a failure stay removed.
			for (Long id : getScheduleIds(scheduleName)) {
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), id, QueryConstants.EQUAL));
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), id, QueryConstants.EQUAL));
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), id, QueryConstants.EQUAL));
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to delete the schedule " + scheduleName, e);
		}
	}

	public void deleteExistingCalendarSchedules(String scheduleName) throws Exception
	{
		// deleteSchedule logs its own failures, so in practice nothing is thrown from here.
		deleteSchedule(scheduleName);
	}

	private static List<Row> getTaskInputs(String scheduleName) throws Exception
	{
		List<Row> inputs = new ArrayList<Row>();
		for (Long id : getScheduleIds(scheduleName)) {
			DataObject inputDO = DataAccessUtil.getInstance().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), id, QueryConstants.EQUAL));
			if (inputDO.containsTable("Task_Input")) {
				for (Iterator it = inputDO.getRows("Task_Input"); it.hasNext();) {
					inputs.add((Row) it.next());
				}
			}
		}
		return inputs;
	}

	private static boolean isSuspended(Row input)
	{
		Object status = input.get("ADMIN_STATUS");
		// A null status counts as not suspended, so such an input keeps the schedule enabled.
		return status != null && ((Number) status).intValue() == SUSPENDED;
	}

	// Enabled while one of its task inputs is not suspended
	public static boolean isScheduleEnabled(String scheduleName)
	{
		// A schedule with no task inputs, or one whose lookup fails, reads as disabled.
		try {
			for (Row input : getTaskInputs(scheduleName)) {
				if (!isSuspended(input)) {
					return true;
				}
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to read the schedule " + scheduleName, e);
		}
		return false;
	}

	public static void disableTaskInputForSchedule(String scheduleName)
	{
		try {
			for (Row input : getTaskInputs(scheduleName)) {
				// Only inputs that are not already suspended are changed, each by its INSTANCE_ID
				// through the task engine.
				if (!isSuspended(input)) {
					ResourcesUtil.getInstance().getTaskEngine().setTaskInputAdminStatus((Long) input.get("INSTANCE_ID"), SUSPENDED);
				}
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to disable the schedule " + scheduleName, e);
		}
	}

	// Suspended inputs are resumed; a schedule without one gets a new task input
	public static void enableTaskInputForSchedule(String scheduleName, String templateName, String threadPool) throws Exception
	{
		List<Row> inputs = getTaskInputs(scheduleName);
		for (Row input : inputs) {
			if (isSuspended(input)) {
				ResourcesUtil.getInstance().getTaskEngine().setTaskInputAdminStatus((Long) input.get("INSTANCE_ID"), ENABLED);
			}
		}
		// A new input is created only when the schedule exists and has no inputs at all. Inputs
		// that are already enabled are left as they are.
		if (inputs.isEmpty() && !getScheduleIds(scheduleName).isEmpty()) {
			DataObject taskInput = DataAccessUtil.getInstance().constructDataObject();
			Row input = new Row("Task_Input");
			input.set("ADMIN_STATUS", ENABLED);
			taskInput.addRow(input);
			ResourcesUtil.getInstance().getTaskEngine().scheduleTask(scheduleName, templateName, taskInput, 1, 500, -1, threadPool);
		}
	}

	// "14:30" gives "52200"
	public static String getConvertedTime(String time)
	{
		// Expects H:mm or HH:mm; extra parts are ignored and a missing minute part throws.
		String[] parts = time.trim().split(":");
		return getConvertedTime(Integer.valueOf(parts[0].trim()), Integer.valueOf(parts[1].trim()));
	}

	public static String getConvertedTime(Integer hour, Integer minute)
	{
		// The sum is computed in long. Example: hour 1 and minute 5 give "3900".
		return String.valueOf(hour * 3600L + minute * 60L);
	}

	// Dates are "dd-MM-yyyy"; the month comes back zero-based
	public static String getDayOfDate(String date)
	{
		// Leading zeros drop out. Example: a day part of 05 gives "5", and getMonthOfDate turns a
		// month part of 03 into "2".
		return String.valueOf(Integer.parseInt(date.split("-")[0]));
	}

	public static String getMonthOfDate(String date)
	{
		return String.valueOf(Integer.parseInt(date.split("-")[1]) - 1);
	}

	public static String getYearOfDate(String date)
	{
		return String.valueOf(Integer.parseInt(date.split("-")[2]));
	}
}
