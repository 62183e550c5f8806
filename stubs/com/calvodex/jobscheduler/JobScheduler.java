// Stand-in for the job scheduler worker: takes queued jobs and runs each with its kind's executor class (setting jobscheduler.executor.<KIND>).
package com.calvodex.jobscheduler;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class JobScheduler implements Runnable
{
	private static final Logger LOGGER = Logger.getLogger(JobScheduler.class.getName());
	static final AtomicBoolean RUNNING = new AtomicBoolean();

	@Override
	public void run()
	{
		if(!RUNNING.compareAndSet(false, true))
		{
			return;
		}
		Properties settings = new Properties();
		try(InputStream in = JobScheduler.class.getResourceAsStream("/servicedesk.properties"))
		{
			if(in != null)
			{
				settings.load(in);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Settings not read", e);
		}
		try
		{
			while(true)
			{
				Object[] job = JobQueue.JOBS.take();
				JobInput input = (JobInput) job[0];
				String executor = settings.getProperty("jobscheduler.executor." + job[1], "").trim();
				if(executor.isEmpty())
				{
					LOGGER.log(Level.WARNING, "No executor configured for {0}; job dropped: {1}", new Object[]{job[1], input.data});
					continue;
				}
				try
				{
					((Consumer<JSONObject>) Class.forName(executor).getDeclaredConstructor().newInstance()).accept(input.data);
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE, "Job " + job[1] + " failed", e);
				}
			}
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		finally
		{
			RUNNING.set(false);
		}
	}
}
