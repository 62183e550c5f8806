/*
 * Reassigns the software type of a batch of discovered software entries with one update query on
 * SoftwareList and logs the change. Callers share one lazily created instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Changes on the discovered software list (SoftwareList).
 */
public class SoftwareAPIUtil {
	private static final Logger LOGGER = Logger.getLogger(SoftwareAPIUtil.class.getName());
	private static SoftwareAPIUtil util = null;

	public static SoftwareAPIUtil getInstance() {
		if (util == null) {
			util = new SoftwareAPIUtil();
		}
		return util;
	}

	/**
	 * Sets the software type (Managed, Prohibited, ...) of the given software.
	 */
	public void updateSoftwareType(Long softwareTypeID, Long[] softwareIDs) throws Exception {
		// A null type, a null id array or an empty id array returns at once, so no update with an
		// empty IN list is ever issued.
		if (softwareTypeID == null || softwareIDs == null || softwareIDs.length == 0) {
			return;
		}
		UpdateQuery updateQuery = new UpdateQueryImpl("SoftwareList");
		updateQuery.setUpdateColumn("SOFTWARETYPEID", softwareTypeID);
		// One IN criteria covers every id, so a single statement updates all rows. For example,
		// ids {5, 9} with type 2 set SOFTWARETYPEID to 2 on both rows.
		updateQuery.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIDs, QueryConstants.IN));
		ResourcesUtil.getInstance().update(updateQuery);
		LOGGER.log(Level.INFO, "Software type of {0} set to {1}", new Object[] { Arrays.toString(softwareIDs), softwareTypeID });
	}
}
