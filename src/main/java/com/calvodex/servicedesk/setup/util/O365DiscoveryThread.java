/*
 * Performs one O365 account sync on its own thread and writes the outcome back onto the account.
 * The constructor captures the account, a label for the logs and the helpdesk and user ids; run
 * sets those ids as thread-local context, calls the sync, and records the status name and sync
 * time from its result, or Failed on any exception.
 */
package com.calvodex.servicedesk.setup.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.calvodex.mdh.MDHThreadLocal;

/**
 * Runs a full Office 365 account scan in the background for the helpdesk and user that asked for
 * it, and records how it ended on the account (Success with the sync time, or Failed).
 */
public class O365DiscoveryThread extends Thread
{
	private static final Logger logger = Logger.getLogger(O365DiscoveryThread.class.getName());
	private final Long accountId;
	private final String operationName;
	private final Long helpdeskId;
	private final Long userId;

	public O365DiscoveryThread(Long accountId, String operationName, Long helpdeskId, Long userId)
	{
		this.accountId = accountId;
		this.operationName = operationName;
		this.helpdeskId = helpdeskId;
		this.userId = userId;
	}

	@Override
	public void run()
	{
		// Thread-local values set on the starting thread do not reach this one, so they are set
		// here before any sync call.
		MDHThreadLocal.setHelpdeskId(helpdeskId);
		MDHThreadLocal.setUserId(userId);
		logger.log(Level.INFO, "O365 {0} started for account {1}", new Object[]{operationName, accountId});
		try {
			JSONObject result = O365Util.getInstance().syncNowOperation(accountId);
			// A result without status.name or last_sync_time throws here and is handled like a
			// failed sync.
			O365Util.getInstance().updateO365AccountStatus(accountId, result.getJSONObject("status").getString("name"), result.getLong("last_sync_time"));
			logger.log(Level.INFO, "O365 {0} for account {1} : {2}", new Object[]{operationName, accountId, result.optString("scan_comments")});
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "O365 " + operationName + " failed for account " + accountId, ex);
			// Nested so that failing to record the Failed status is only logged and never escapes
			// run.
			try {
				O365Util.getInstance().updateO365AccountStatus(accountId, "Failed", null);
			}
			catch (Exception statusEx) {
				logger.log(Level.SEVERE, "Could not mark the O365 account as failed", statusEx);
			}
		}
	}
}
