/*
 * Runs one queued run-through job as its initiating user, then deletes the job's
 * SyncRunThroughJobDetails row. The caller's thread-local user is put back whatever the outcome.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import org.json.JSONObject;

/**
 * Executor of the SYNC_RUN_THROUGH job that DataSyncUtil.addJobForRunThroughFilter queues: runs the
 * rule over the source module's records from the job's start index, as the user who started it. A run
 * that ends removes its job row, so the rule is no longer marked running (a handed-over run has
 * removed it already); a failed run keeps it.
 */
public class SyncRunThroughExecutor implements Consumer<JSONObject> {
	private static final Logger LOGGER = Logger.getLogger(SyncRunThroughExecutor.class.getName());

	@Override
	public void accept(JSONObject job) {
		Long oldUserID = MDHThreadLocal.getUserId();
		try {
			MDHThreadLocal.setUserId(job.getLong("initated_user"));
			DataSyncUtil.getInstance().handleRunThroughFilter(job.getLong("initated_user"), job.getLong("rule_id"),
					job.getInt("start_index"), job.getLong("job_id"));
			ResourcesUtil.getInstance().delete(
					new Criteria(Column.getColumn("SyncRunThroughJobDetails", "JOBID"), job.getLong("job_id"), QueryConstants.EQUAL));
		} catch (Exception e) {
			// Exceptions, including a JSONException from a missing job key, are logged and
			// swallowed, so nothing is rethrown to the queue. opt keeps the log line working even
			// without a rule_id.
			LOGGER.log(Level.SEVERE, "Run through filter failed for sync rule " + job.opt("rule_id"), e);
		} finally {
			// Doing this in finally restores the earlier user even when the job or the delete
			// throws.
			MDHThreadLocal.setUserId(oldUserID);
		}
	}
}
