/*
 * Scheduled task body that first runs the licence expiry checks and then marks expired quotes,
 * both through the shared LicenseExpiryNotification instance.
 */
package com.adventnet.servicedesk.software.task;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.software.util.LicenseExpiryNotification;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

/**
 * Task of the LicenseNotificationTemplate template (daily SoftwareLicenseNotification schedule, set
 * at start): mails the expiry notices of licence agreements, marks expired agreements and software
 * licences, and marks expired purchase quotes.
 */
public class LicenseNotificationTask implements Task
{
	private static final Logger logger = Logger.getLogger(LicenseNotificationTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		// Any failure is logged and swallowed, so the task engine never receives a
		// TaskExecutionException from a run. If checkForExpiredLicenses throws, markExpiredQuotes
		// is skipped for that run.
		try {
			LicenseExpiryNotification notification = LicenseExpiryNotification.getInstance();
			notification.checkForExpiredLicenses();
			notification.markExpiredQuotes();
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Licence expiry checks failed", ex);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
	}
}
