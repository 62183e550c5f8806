// Stand-in for the task engine's Task interface: a unit of work the Scheduler runs with a TaskContext.
package com.adventnet.taskengine;

public interface Task
{
	void executeTask(TaskContext context) throws TaskExecutionException;

	void stopTask() throws TaskExecutionException;
}
