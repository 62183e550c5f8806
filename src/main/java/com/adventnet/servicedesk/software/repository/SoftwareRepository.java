/*
 * Maps a software type name to its SOFTWARETYPEID by looking it up in SoftwareType. SoftwareUtil
 * uses it to find the id of the Managed type.
 */
package com.adventnet.servicedesk.software.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Software types (Managed, UnIdentified, Prohibited...).
 */
public class SoftwareRepository
{
	public Long getSoftwareTypeId(String softwareType) throws Exception
	{
		DataObject typeDO = DataAccessUtil.getInstance().get("SoftwareType", new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), softwareType, QueryConstants.EQUAL, false));
		// Gives null when no type has that name, checked with containsTable before reading the
		// first value.
		return typeDO.containsTable("SoftwareType") ? (Long) typeDO.getFirstValue("SoftwareType", "SOFTWARETYPEID") : null;
	}
}
