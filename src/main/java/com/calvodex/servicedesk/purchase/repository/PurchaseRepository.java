package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Purchase data lookups.
 */
public class PurchaseRepository
{
	/** STATUSID of the purchase quote status with this name (e.g. Expired), or null. */
	public Long getQuoteStatusID(String statusName) throws Exception
	{
		DataObject dObj = DataAccessUtil.getInstance().get("PurchaseQuoteStatus", new Criteria(Column.getColumn("PurchaseQuoteStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL, false));
		return dObj.containsTable("PurchaseQuoteStatus") ? (Long) dObj.getFirstRow("PurchaseQuoteStatus").get("STATUSID") : null;
	}
}
