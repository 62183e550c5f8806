// Stand-in for the task engine: runs Task classes in-process (ScheduledExecutorService) when their Task_Input SCHEDULE_TIME comes, then moves it to the schedule's next time (Periodic/Calendar).
package com.adventnet.taskengine;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class Scheduler
{
	private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
	private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(4, r -> {
		Thread t = new Thread(r, "TaskEngine");
		t.setDaemon(true);
		return t;
	});
	/** Task_Input ADMIN_STATUS values: an enabled input runs at its time, a suspended one does not. */
	private static final int ENABLED = 3;
	private static final int SUSPENDED = 4;
	private static final AtomicBoolean STARTED = new AtomicBoolean();
	/** Task_Input rows (INSTANCE_ID) whose run has not finished. */
	private static final Set<Object> RUNNING = ConcurrentHashMap.newKeySet();

	/** The first Scheduler made in this process starts checking the stored task inputs every 5 seconds. */
	public Scheduler()
	{
		if(STARTED.compareAndSet(false, true))
		{
			EXECUTOR.scheduleWithFixedDelay(Scheduler::runDueTasks, 5, 5, TimeUnit.SECONDS);
		}
	}

	/**
	 * Schedules the task of the template for the schedule: the Task_Input row of taskInput gets the
	 * task and schedule ids and its first run time (its own SCHEDULE_TIME, else the schedule's next
	 * time, else now) and is stored; the task then runs at that time and at each next time of the
	 * schedule.
	 */
	public DataObject scheduleTask(String scheduleName, String templateName, DataObject taskInput, int rescheduleMode, int priority, int transactionTimeout, String threadPool) throws Exception
	{
		Row task = getRow("TaskEngine_Task", "TASK_NAME", templateName);
		Row schedule = getRow("Schedule", "SCHEDULE_NAME", scheduleName);
		if(task == null || schedule == null)
		{
			throw new Exception("No task template " + templateName + " or schedule " + scheduleName);
		}
		Long scheduleId = (Long) schedule.get("SCHEDULE_ID");
		Row input = taskInput.getFirstRow("Task_Input");
		input.set("TASK_ID", task.get("TASK_ID"));
		input.set("SCHEDULE_ID", scheduleId);
		if(input.get("ADMIN_STATUS") == null)
		{
			input.set("ADMIN_STATUS", ENABLED);
		}
		if(input.get("SCHEDULE_TIME") == null)
		{
			long next = nextRun(scheduleId, System.currentTimeMillis() - 1);
			input.set("SCHEDULE_TIME", new Timestamp(next == Long.MAX_VALUE ? System.currentTimeMillis() : next));
		}
		DataAccess.add(taskInput);
		LOGGER.log(Level.INFO, "Scheduled {0} ({1}) for {2}", new Object[]{templateName, scheduleName, input.get("SCHEDULE_TIME")});
		return taskInput;
	}

	/** Runs the task class once, delay seconds from now, with userObject in its TaskContext. */
	public void forceExecuteTask(String className, long delay, Object calendar, Object periodic, int timeout, Object userObject, String threadPool) throws Exception
	{
		Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
		EXECUTOR.schedule(() -> run(task, userObject), delay, TimeUnit.SECONDS);
	}

	public void executeAsynchronously(String className, long delay, Object calendar, Object periodic, int timeout, Object userObject, String threadPool) throws Exception
	{
		forceExecuteTask(className, delay, calendar, periodic, timeout, userObject, threadPool);
	}

	/**
	 * Enables (3) or suspends (4) the stored task input; one enabled again after its time has passed
	 * next runs at its schedule's next time.
	 */
	public void setTaskInputAdminStatus(Long instanceId, int status) throws Exception
	{
		DataObject dobj = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
		if(!dobj.containsTable("Task_Input"))
		{
			throw new Exception("No task input " + instanceId);
		}
		Row input = dobj.getFirstRow("Task_Input");
		input.set("ADMIN_STATUS", status);
		java.util.Date at = (java.util.Date) input.get("SCHEDULE_TIME");
		if(status == ENABLED && at != null && at.getTime() < System.currentTimeMillis() && input.get("SCHEDULE_ID") != null)
		{
			long next = nextRun((Long) input.get("SCHEDULE_ID"), System.currentTimeMillis());
			input.set("SCHEDULE_TIME", next == Long.MAX_VALUE ? null : new Timestamp(next));
		}
		dobj.updateRow(input);
		DataAccess.update(dobj);
	}

	/**
	 * Starts each enabled stored task input whose SCHEDULE_TIME has come, after moving its SCHEDULE_TIME to
	 * the schedule's next time (null when there is none, so a one-time task runs once).
	 */
	private static void runDueTasks()
	{
		try
		{
			DataObject inputs = DataAccess.get("Task_Input", (Criteria) null);
			Iterator it = inputs.getRows("Task_Input");
			while(it.hasNext())
			{
				Row input = (Row) it.next();
				java.util.Date at = (java.util.Date) input.get("SCHEDULE_TIME");
				Object id = input.get("INSTANCE_ID");
				Object status = input.get("ADMIN_STATUS");
				if(at == null || at.getTime() > System.currentTimeMillis() || input.get("TASK_ID") == null || RUNNING.contains(id)
					|| (status != null && ((Number) status).intValue() == SUSPENDED))
				{
					continue;
				}
				Long scheduleId = (Long) input.get("SCHEDULE_ID");
				long next = scheduleId == null ? Long.MAX_VALUE : nextRun(scheduleId, System.currentTimeMillis());
				DataObject dobj = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), id, QueryConstants.EQUAL));
				Row stored = dobj.getFirstRow("Task_Input");
				stored.set("SCHEDULE_TIME", next == Long.MAX_VALUE ? null : new Timestamp(next));
				dobj.updateRow(stored);
				DataAccess.update(dobj);
				String className = (String) getRow("TaskEngine_Task", "TASK_ID", input.get("TASK_ID")).get("CLASS_NAME");
				Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
				RUNNING.add(id);
				EXECUTOR.execute(() -> {
					try
					{
						run(task, null);
					}
					finally
					{
						RUNNING.remove(id);
					}
				});
			}
		}
		catch(Throwable e)
		{
			LOGGER.log(Level.WARNING, "Stored task inputs not checked", e);
		}
	}

	private static void run(Task task, Object userObject)
	{
		TaskContext context = new TaskContext();
		context.setUserObject(userObject);
		try
		{
			task.executeTask(context);
		}
		catch(Throwable e)
		{
			LOGGER.log(Level.SEVERE, "Task " + task.getClass().getName() + " failed", e);
		}
	}

	/**
	 * The schedule's first time after 'after': every TIME_PERIOD UNIT_OF_TIME from the Periodic
	 * START_DATE, or the next day that a Daily, Weekly or Monthly Calendar row falls on (at its
	 * TIME_OF_DAY, seconds from midnight; MONTH_OF_YEAR zero-based); Long.MAX_VALUE when none.
	 */
	private static long nextRun(Long scheduleId, long after) throws Exception
	{
		Row periodic = getRow("Periodic", "SCHEDULE_ID", scheduleId);
		if(periodic != null)
		{
			String unit = String.valueOf(periodic.get("UNIT_OF_TIME")).toUpperCase();
			TimeUnit u = unit.startsWith("SEC") ? TimeUnit.SECONDS : unit.startsWith("MIN") ? TimeUnit.MINUTES : unit.startsWith("HOUR") ? TimeUnit.HOURS : TimeUnit.DAYS;
			long period = Math.max(1000, u.toMillis(((Number) periodic.get("TIME_PERIOD")).longValue()));
			Object start = periodic.get("START_DATE");
			long next = start == null ? after : ((java.util.Date) start).getTime();
			return next > after ? next : next + ((after - next) / period + 1) * period;
		}
		long best = Long.MAX_VALUE;
		DataObject calendars = DataAccess.get("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		Iterator it = calendars.getRows("Calendar");
		while(it.hasNext())
		{
			Row c = (Row) it.next();
			String type = String.valueOf(c.get("REPEAT_FREQUENCY"));
			int dow = ((Number) c.get("DAY_OF_WEEK")).intValue();
			int date = ((Number) c.get("DATE_OF_MONTH")).intValue();
			int month = ((Number) c.get("MONTH_OF_YEAR")).intValue();
			long time = ((Number) c.get("TIME_OF_DAY")).longValue();
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(after);
			day.set(Calendar.HOUR_OF_DAY, (int) (time / 3600));
			day.set(Calendar.MINUTE, (int) (time % 3600 / 60));
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			for(int i = 0; i < 400 && !"Once".equals(type); i++, day.add(Calendar.DAY_OF_MONTH, 1))
			{
				boolean matches = "Daily".equals(type)
					|| ("Weekly".equals(type) && day.get(Calendar.DAY_OF_WEEK) == dow)
					|| ("Monthly".equals(type) && day.get(Calendar.MONTH) == month
						&& (dow > 0 ? day.get(Calendar.DAY_OF_WEEK) == dow && day.get(Calendar.DAY_OF_MONTH) <= 7 : day.get(Calendar.DAY_OF_MONTH) == date));
				if(matches && day.getTimeInMillis() > after)
				{
					best = Math.min(best, day.getTimeInMillis());
					break;
				}
			}
		}
		return best;
	}

	private static Row getRow(String table, String column, Object value) throws Exception
	{
		DataObject dobj = DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
		return dobj.containsTable(table) ? dobj.getFirstRow(table) : null;
	}
}
