/*
 * Sets up the thread context of a scheduled run and syncs the users of all Azure domains, full or
 * delta as isFullSync says.
 */
package com.calvodex.servicedesk.azure.task;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.azure.UserSyncUtil;

/**
 * Task of the AzureFullUserSyncTemplate template (AzureFullUserSyncSchedule, saved from the Azure
 * schedule settings): imports the users of every Azure domain afresh, in the default helpdesk as
 * the System user, as a scheduled run.
 */
public class AzureFullUserSyncTask implements Task
{
	private static final Logger LOGGER = Logger.getLogger(AzureFullUserSyncTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try {
			// Helpdesk, acting user and schedule flag are set before the sync, which runs in this
			// thread's context.
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
			MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
			UserSyncUtil.getInstance().syncUsersFromAllAzureDomains(isFullSync());
		}
		catch (Exception ex) {
			// A failed sync is logged and the task still ends normally.
			LOGGER.log(Level.WARNING, "Azure user sync failed", ex);
		}
		finally {
			// Cleared in finally so that the task thread carries no helpdesk or user into its next
			// job.
			MDHThreadLocal.remove();
		}
	}

	/**
	 * Overridden by the delta task to return false.
	 */
	protected boolean isFullSync()
	{
		return true;
	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
	}
}
