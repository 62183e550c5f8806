/*
 * Reads the ServiceInfo table through DataAccessUtil: either every row, or which of a set of names
 * belong to rows flagged ISDELETED.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Services that vendors offer (ServiceInfo); a deleted service is inactive.
 */
public class VendorServicesUtil
{
	private static VendorServicesUtil instance = null;

	public static synchronized VendorServicesUtil getInstance()
	{
		if (instance == null) {
			instance = new VendorServicesUtil();
		}
		return instance;
	}

	/**
	 * A null criteria selects every row.
	 */
	public DataObject getAllServicesInfo() throws Exception
	{
		return DataAccessUtil.getInstance().get("ServiceInfo", (Criteria) null);
	}

	// The given names that belong to inactive services
	public ArrayList<String> getAllInActiveServices(String[] serviceNames) throws Exception
	{
		ArrayList<String> inactive = new ArrayList<String>();
		// Names are trimmed into a copy, so the caller's array stays as it was; a null element
		// throws NullPointerException.
		String[] names = new String[serviceNames.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = serviceNames[i].trim();
		}
		// Names without a row, or whose row is not deleted, are simply absent from the result.
		Criteria crit = new Criteria(Column.getColumn("ServiceInfo", "SERVICENAME"), names, QueryConstants.IN).and(new Criteria(Column.getColumn("ServiceInfo", "ISDELETED"), Boolean.TRUE, QueryConstants.EQUAL));
		DataObject serviceDO = DataAccessUtil.getInstance().get("ServiceInfo", crit);
		for (Iterator it = serviceDO.getRows("ServiceInfo"); it.hasNext();) {
			// Each matching row adds its stored SERVICENAME, in the order the DataObject yields
			// the rows.
			inactive.add((String) ((Row) it.next()).get("SERVICENAME"));
		}
		return inactive;
	}
}
