/*
 * Starts workstation rediscovery by calling NodeDiscovery.rediscoverWorkstations once. Exceptions
 * are logged at WARNING and not rethrown, so a failed run ends normally as far as the caller can
 * see; stopTask does nothing, so a run in progress is not interrupted.
 */
package com.adventnet.servicedesk.asset.task;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

/**
 * Task of the RediscoverWorkstation template (WorkstationRediscovery schedule, set on the scan
 * schedule page): discovers the new workstations of the configured domains and networks.
 */
public class RediscoverWorkstationTask implements Task
{
	private static final Logger logger = Logger.getLogger(RediscoverWorkstationTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try {
			NodeDiscovery.getInstance().rediscoverWorkstations();
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Workstation rediscovery failed", ex);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
	}
}
