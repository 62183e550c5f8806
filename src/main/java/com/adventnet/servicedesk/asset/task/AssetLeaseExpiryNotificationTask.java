/*
 * Runs the three asset expiry notices once for every helpdesk. For each key of the helpdesk map it
 * binds that helpdesk to the current thread, asks AssetNotificationUtil to send the loan, warranty
 * and asset expiry notices, and always clears the binding afterwards. Failures are logged at three
 * levels (one notice, one helpdesk, the whole run), and none of them leaves executeTask.
 */
package com.adventnet.servicedesk.asset.task;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Task of the AssetLeaseExpiryNotificationTemplate template (daily AssetLeaseExpirySchedule, set at
 * start and moved to now when the asset notifications are saved): for each helpdesk, mails the loan
 * expiry, warranty expiry and asset expiry notices that are turned on.
 */
public class AssetLeaseExpiryNotificationTask implements Task
{
	private static final Logger logger = Logger.getLogger(AssetLeaseExpiryNotificationTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try {
			Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
			// The keys are cast to Long when loaded; a key of another type fails with a
			// ClassCastException inside the per-helpdesk try, so only that helpdesk is skipped.
			for (Object keyObj : helpdeskDetails.keySet()) {
				try {
					// Binds the helpdesk to this thread before the notices run, and the finally
					// block below undoes it.
					MDHThreadLocal.loadHelpdeskDetails((Long) keyObj);
					AssetNotificationUtil util = AssetNotificationUtil.getInstance();
					// The loan and warranty notices each have their own try, so a failure in one
					// still lets the following notices run for the same helpdesk.
					try {
						util.checkAndSendLoanExpiryNotification();
					}
					catch (Exception ex) {
						logger.log(Level.WARNING, "Loan expiry notice failed", ex);
					}
					try {
						util.checkAndSendWarrantyExpiryNotification();
					}
					catch (Exception ex) {
						logger.log(Level.WARNING, "Warranty expiry notice failed", ex);
					}
					// Not wrapped on its own: an exception here reaches the per-helpdesk catch,
					// which logs it and moves on to the next helpdesk.
					util.checkAndSendAssetExpiryNotification();
				}
				catch (Exception ex) {
					logger.log(Level.WARNING, "Asset expiry notices failed for helpdesk " + keyObj, ex);
				}
				finally {
					// Runs on success and on failure, so the next helpdesk, or whatever this
					// thread runs afterwards, never keeps the previous helpdesk's binding.
					MDHThreadLocal.remove();
				}
			}
		}
		catch (Exception ex) {
			// Reached only when the helpdesk map itself cannot be read; the run then ends with a
			// log entry and not with an exception.
			logger.log(Level.WARNING, "Asset expiry notices failed", ex);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
	}
}
