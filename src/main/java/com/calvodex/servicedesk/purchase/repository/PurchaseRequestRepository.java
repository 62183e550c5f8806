package com.calvodex.servicedesk.purchase.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import com.adventnet.db.api.RelationalAPI;

/**
 * Purchase request lookups.
 */
public class PurchaseRequestRepository
{
	/** Of the given software names, those known with a software type other than Managed. */
	public ArrayList<String> getUnManagedSoftware(String[] softwareNames) throws Exception
	{
		ArrayList<String> unManaged = new ArrayList<String>();
		if (softwareNames == null) {
			return unManaged;
		}
		String sql = "SELECT sl.SOFTWARENAME FROM SoftwareList sl JOIN SoftwareType st ON st.SOFTWARETYPEID = sl.SOFTWARETYPEID WHERE LOWER(sl.SOFTWARENAME) = LOWER(?) AND st.SOFTWARETYPE <> ?";
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (String name : softwareNames) {
				ps.setString(1, name.trim());
				ps.setString(2, "Managed");
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next() && !unManaged.contains(name.trim())) {
						unManaged.add(name.trim());
					}
				}
			}
		}
		return unManaged;
	}
}
