/*
 * Decides whether a set of software records, given as id strings, all share one manufacturer. It
 * reads their SoftwareList rows in a single IN query and compares the SWMANUFACTURERID of each
 * row.
 */
package com.adventnet.servicedesk.software.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;

/**
 * Checks across several software entries.
 */
public class SoftwareFactory
{
	// The manufacturer shared by all the software, or null when they differ or one has none
	public static Long isSameManufacturer(String[] softwareIds) throws Exception
	{
		Long[] ids = new Long[softwareIds.length];
		for (int i = 0; i < ids.length; i++) {
			// Each id is trimmed before parsing, so a blank or non-numeric entry throws
			// NumberFormatException before any query runs.
			ids[i] = Long.valueOf(softwareIds[i].trim());
		}
		DataObject swDO = DataAccessUtil.getInstance().get("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), ids, QueryConstants.IN));
		Long manufacturerId = null;
		int count = 0;
		for (Iterator it = swDO.getRows("SoftwareList"); it.hasNext(); count++) {
			Long id = (Long) ((Row) it.next()).get("SWMANUFACTURERID");
			// The first row with no manufacturer, or the first that differs from those before it,
			// ends the scan with null.
			if (id == null || (manufacturerId != null && !manufacturerId.equals(id))) {
				return null;
			}
			manufacturerId = id;
		}
		// With no matching rows the loop never runs, so an empty list gives null. Ids with no row
		// are ignored: for ids 1 and 2 where only 1 exists, with manufacturer 7, the result is 7.
		return count == 0 ? null : manufacturerId;
	}
}
