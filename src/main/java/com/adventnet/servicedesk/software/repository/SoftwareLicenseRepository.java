/*
 * Fetches the SoftwareLicenseTypes rows matching one licence type id through DataAccessUtil and
 * returns them as a DataObject for callers to read the type's fields.
 */
package com.adventnet.servicedesk.software.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Software licence types.
 */
public class SoftwareLicenseRepository
{
	public DataObject getSoftwareLicenseTypeDetails(Long licenseTypeId) throws Exception
	{
		return DataAccessUtil.getInstance().get("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL));
	}
}
