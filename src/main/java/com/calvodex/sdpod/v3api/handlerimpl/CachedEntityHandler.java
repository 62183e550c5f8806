/*
 * Keeps the whole table in memory after its first read and drops it after any call that is not a
 * GET, so the next read reloads it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

/** Handler of small, rarely changed entities whose whole table is kept in memory until a write. */
public class CachedEntityHandler extends DefaultEntityHandler
{
	/**
	 * volatile, so a filled or cleared cache is seen across threads. Two threads missing at once
	 * may both load the table, and the last load is kept.
	 */
	private volatile DataObject cache;

	public CachedEntityHandler(Entity entity) {
		super(entity);
	}

	public DataObject getFromCache() throws Exception {
		DataObject d = cache;
		if (d == null) {
			d = DataAccess.get(getTableName(), null);
			cache = d;
		}
		return d;
	}

	public void handleAPICall(APIRequest apiRequest) throws Exception {
		super.handleAPICall(apiRequest);
		// Runs only when the call returns normally; a call that throws leaves the cache as it was.
		if (apiRequest.operation != com.calvodex.sdpod.v3api.EntityOperation.GET) {
			cache = null;
		}
	}
}
