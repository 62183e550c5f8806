/*
 * Creates one daily schedule per call. It checks that the reminder task template exists and works
 * out the next start time. It then adds a Schedule row and a one-day Periodic row linked by
 * SCHEDULE_ID, and passes the schedule name and template to the task engine.
 */
package com.adventnet.servicedesk.utils;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Schedules the daily approval reminder tasks: a Schedule with a one-day Periodic starting at the
 * next given hour and minute, run by the task engine with the reminder template (the
 * clarification reminder for clarification schedules).
 */
public class AEApprovalReminderUtil
{
	private static final Logger LOGGER = Logger.getLogger(AEApprovalReminderUtil.class.getName());
	private static final AEApprovalReminderUtil INSTANCE = new AEApprovalReminderUtil();

	public static AEApprovalReminderUtil getInstance()
	{
		return INSTANCE;
	}

	public void scheduleDaily(String scheduleName, int hour, int minute) throws Exception
	{
		// Names that begin with "ApprovalClarification" use the clarification template, and all
		// other names use the approval template.
		String template = scheduleName.startsWith("ApprovalClarification") ? "ApprovalClarificationReminderTemplate" : "ApprovalReminderTemplate";
		// The template is checked before any row is written, so a missing template leaves no
		// Schedule or Periodic rows behind.
		if(DataAccessUtil.getInstance().get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), template, QueryConstants.EQUAL)).isEmpty())
		{
			throw new Exception("No task template " + template);
		}
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, hour);
		start.set(Calendar.MINUTE, minute);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		// The start is today at the given time with seconds cleared; if that is not after now, it
		// moves to tomorrow. For example, a call at 10:00 for 9:30 starts tomorrow at 9:30.
		if(start.getTimeInMillis() <= System.currentTimeMillis())
		{
			start.add(Calendar.DAY_OF_MONTH, 1);
		}
		DataObject schedule = DataAccessUtil.getInstance().constructDataObject();
		Row scheduleRow = new Row("Schedule");
		scheduleRow.set("SCHEDULE_NAME", scheduleName);
		schedule.addRow(scheduleRow);
		// The Schedule row must be added first, because the Periodic row below reads SCHEDULE_ID
		// from it.
		DataAccessUtil.getInstance().add(schedule);
		DataObject periodic = DataAccessUtil.getInstance().constructDataObject();
		Row periodicRow = new Row("Periodic");
		periodicRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
		periodicRow.set("TIME_PERIOD", 1);
		periodicRow.set("UNIT_OF_TIME", "days");
		periodicRow.set("START_DATE", new Timestamp(start.getTimeInMillis()));
		periodic.addRow(periodicRow);
		DataAccessUtil.getInstance().add(periodic);
		DataObject taskInput = DataAccessUtil.getInstance().constructDataObject();
		taskInput.addRow(new Row("Task_Input"));
		ResourcesUtil.getInstance().getTaskEngine().scheduleTask(scheduleName, template, taskInput, 2, 500, -1, "CommonActivities");
		LOGGER.info("Scheduled " + scheduleName + " daily at " + hour + ":" + minute);
	}
}
