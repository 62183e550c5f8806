/*
 * Runs the same sync as the full task but passes false, so only changes since the last sync are
 * imported.
 */
package com.calvodex.servicedesk.azure.task;

/**
 * Task of the AzureDeltaUserSyncTemplate template (hourly AzureDeltaUserSyncSchedule): imports the
 * users added, changed or removed in every Azure domain since the last sync.
 */
public class AzureDeltaUserSyncTask extends AzureFullUserSyncTask
{
	@Override
	protected boolean isFullSync()
	{
		return false;
	}
}
