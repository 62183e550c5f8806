/*
 * Consumes queued sync messages entry by entry. For each entry it switches the thread-local
 * helpdesk and user to the entry's values, initialises and fills DataSyncUtil's per-entry sync
 * context, and hands the entry to consumeMQueueData. After every entry, whether it worked or
 * failed, the context is reset and the earlier helpdesk and user are restored.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.mfw.message.MessageListener;
import com.calvodex.mdh.MDHThreadLocal;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listener of the "Sync_Queue" topic: each message is the JSONArray that DataSyncUtil publishes,
 * and each entry is run by DataSyncUtil.consumeMQueueData in the helpdesk and as the user it was
 * queued for.
 */
public class SyncConsumer implements MessageListener {
	private static final Logger LOGGER = Logger.getLogger(SyncConsumer.class.getName());

	@Override
	public void onMessage(Object message) {
		// A message that is not an array is wrapped as a one-element array, so both shapes go
		// through the same loop.
		JSONArray syncObjects = message instanceof JSONArray ? (JSONArray) message : new JSONArray().put(message);
		// The caller's values are captured once before the loop and put back after each entry, so
		// one entry's ids do not carry into the next.
		Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
		Long oldUserID = MDHThreadLocal.getUserId();
		for (int i = 0; i < syncObjects.length(); i++) {
			JSONObject syncObject = syncObjects.optJSONObject(i);
			if (syncObject == null) {
				continue;
			}
			try {
				if (syncObject.has("helpdesk") && !syncObject.isNull("helpdesk")) {
					MDHThreadLocal.setHelpdeskId(syncObject.getLong("helpdesk"));
				}
				if (syncObject.has("userid") && !syncObject.isNull("userid")) {
					MDHThreadLocal.setUserId(syncObject.getLong("userid"));
				}
				// the sync context (rule, operation, instance) that the triggers set and an error log row reads
				DataSyncUtil.getInstance().initCurrentSyncObject();
				DataSyncUtil.getInstance().setSourceModuleID(syncObject.getLong("source_module"));
				DataSyncUtil.getInstance().setHelpdeskID(MDHThreadLocal.getHelpdesk());
				DataSyncUtil.getInstance().setUserID(MDHThreadLocal.getUserId());
				// A missing source_module or currentbean throws a JSONException. The catch below
				// logs it, that entry is skipped and the following entries still run.
				DataSyncUtil.getInstance().setInstanceID(syncObject.getJSONObject("currentbean").optLong("id"));
				DataSyncUtil.getInstance().consumeMQueueData(syncObject);
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Unable to sync " + syncObject.opt("source_module") + " " + syncObject.opt("operation"), e);
			}
			finally {
				DataSyncUtil.getInstance().resetCurrentSyncObject();
				MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
				MDHThreadLocal.setUserId(oldUserID);
			}
		}
	}
}
