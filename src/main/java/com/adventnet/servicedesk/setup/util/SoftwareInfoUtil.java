/*
 * Fetches one SoftwareType or SoftwareCategory row by an id given as text. The class keeps no
 * shared instance and is created directly.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Software type and category details for the settings pages.
 */
public class SoftwareInfoUtil
{
	public DataObject getSwTypeDetails(String softwareTypeId) throws Exception
	{
		// Long.valueOf throws NumberFormatException for a null or non-numeric id, and the same
		// holds for the category look-up below.
		return DataAccessUtil.getInstance().get("SoftwareType", new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPEID"), Long.valueOf(softwareTypeId), QueryConstants.EQUAL));
	}

	public DataObject getSWCategoryDetails(String softwareCategoryId) throws Exception
	{
		return DataAccessUtil.getInstance().get("SoftwareCategory", new Criteria(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"), Long.valueOf(softwareCategoryId), QueryConstants.EQUAL));
	}
}
