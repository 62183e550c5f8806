/*
 * Delegates the scan history cleanup to ScanUtil.cleanupAuditRecords in one call. Any exception is
 * logged at WARNING and swallowed, so executeTask never throws and the next scheduled run still
 * happens; stopTask does nothing.
 */
package com.adventnet.servicedesk.asset.task;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.asset.util.ScanUtil;

/**
 * Task of the CleanupAudit template (CleanupAuditSchedule, set on the scan schedule page): deletes
 * the scan history older than the configured cleanup interval.
 */
public class CleanupAuditTask implements Task
{
	private static final Logger logger = Logger.getLogger(CleanupAuditTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try {
			ScanUtil.getInstance().cleanupAuditRecords();
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Scan history cleanup failed", ex);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
	}
}
