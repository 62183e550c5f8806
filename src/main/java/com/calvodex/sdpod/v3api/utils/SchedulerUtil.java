/*
 * Resolves a task-engine schedule's id from its name with a single data-access read. Callers share
 * one lazily created instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Look-ups on the task engine's schedules (Schedule table).
 */
public class SchedulerUtil {
	private static SchedulerUtil util = null;

	public static SchedulerUtil getInstance() {
		if (util == null) {
			util = new SchedulerUtil();
		}
		return util;
	}

	/**
	 * SCHEDULE_ID of the schedule with this name, or null when there is none.
	 */
	public Long getScheduleIDByName(String scheduleName) throws Exception {
		DataObject dataObject = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
		// A null result or an absent Schedule table gives null instead of throwing. If several
		// schedules share the name, the first row's id is returned.
		if (dataObject == null || !dataObject.containsTable("Schedule")) {
			return null;
		}
		return (Long) dataObject.getFirstValue("Schedule", "SCHEDULE_ID");
	}
}
