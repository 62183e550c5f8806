/*
 * Lists asset state ids and tells whether a state permits ownership, in both cases by asking
 * ResourceStateInfoUtil. The shared instance keeps no state, so each call reads current data.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Asset states (ResourceState), read through ResourceStateInfoUtil.
 */
public class AssetStateDOUtil {
	private static AssetStateDOUtil util = null;

	public static AssetStateDOUtil getInstance() {
		if (util == null) {
			util = new AssetStateDOUtil();
		}
		return util;
	}

	public Collection<Long> getAllResourceStateIDs() throws Exception {
		Collection<Long> ids = new ArrayList<Long>();
		DataObject dataObject = ResourceStateInfoUtil.getInstance().getAllResourceStateDO();
		// A null DataObject or one without a ResourceState table gives an empty list. Exceptions
		// from the lookup propagate to the caller.
		if (dataObject != null && dataObject.containsTable("ResourceState")) {
			Iterator rows = dataObject.getRows("ResourceState");
			while (rows.hasNext()) {
				ids.add((Long) ((Row) rows.next()).get("RESOURCESTATEID"));
			}
		}
		return ids;
	}

	/**
	 * Whether an asset in this state can have an owner (user or department).
	 */
	public boolean getIsOwnershipAllowed(Long stateID) throws Exception {
		// Boolean.TRUE.equals turns a null answer into false, the same as an explicit false.
		return Boolean.TRUE.equals(ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateID));
	}
}
