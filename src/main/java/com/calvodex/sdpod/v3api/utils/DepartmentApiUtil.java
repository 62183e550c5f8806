/*
 * Answers questions about one department: its display name with its site, whether a user may see
 * it, and whether it is marked deleted. All three go through getDepartment, which loads the
 * DepartmentDefinition row joined to its site's SDOrganization row, optionally narrowed by extra
 * criteria. A department that fails the criteria comes back without a DepartmentDefinition table,
 * which each caller treats as not found.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

/**
 * Department look-ups (DepartmentDefinition, its site's name in SDOrganization).
 */
public class DepartmentApiUtil {
	private static DepartmentApiUtil util = null;

	public static DepartmentApiUtil getInstance() {
		if (util == null) {
			util = new DepartmentApiUtil();
		}
		return util;
	}

	/**
	 * extraCriteria, when given, is ANDed with the department id, so the row is returned only if
	 * it also passes that filter.
	 */
	private DataObject getDepartment(Long deptID, Criteria extraCriteria) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		// A left join keeps departments with no site, or an unknown SITEID, and gives them no
		// SDOrganization row.
		selectQuery.addJoin(new Join("DepartmentDefinition", "SDOrganization", new String[] { "SITEID" }, new String[] { "ORG_ID" }, Join.LEFT_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		selectQuery.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptID, QueryConstants.EQUAL);
		selectQuery.setCriteria(extraCriteria == null ? criteria : criteria.and(extraCriteria));
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(selectQuery);
	}

	/**
	 * "Department, Site", or the department name alone when it has no site; null for an unknown
	 * department.
	 */
	public String getDepartmentSiteName(Long deptID) throws Exception {
		DataObject dataObject = getDepartment(deptID, null);
		if (dataObject == null || !dataObject.containsTable("DepartmentDefinition")) {
			return null;
		}
		String deptName = (String) dataObject.getFirstValue("DepartmentDefinition", "DEPTNAME");
		String siteName = dataObject.containsTable("SDOrganization") ? (String) dataObject.getFirstValue("SDOrganization", "NAME") : null;
		// Example: department "Sales" in site "North" gives "Sales, North"; with no site it gives
		// "Sales".
		return siteName == null ? deptName : deptName + ", " + siteName;
	}

	/**
	 * True when the department lies in a site the user may see. A userID of 0 (or null) stands for
	 * the logged-in user.
	 */
	public boolean isUserAllowedForDepartment(Long userID, Long deptID) throws Exception {
		// Example: a userID of 0 and a null userID both check the logged-in user; a userID of 7
		// checks user 7.
		Long user = (userID == null || userID == 0L) ? ServiceDeskUtil.getInstance().getUserId() : userID;
		// The site restriction for that user is applied to DepartmentDefinition.SITEID, so a
		// department outside the user's sites yields no row.
		Criteria siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(user, "DepartmentDefinition", "SITEID");
		DataObject dataObject = getDepartment(deptID, siteCriteria);
		return dataObject != null && dataObject.containsTable("DepartmentDefinition");
	}

	public Boolean isInActiveDepartment(Long deptID) throws Exception {
		DataObject dataObject = getDepartment(deptID, null);
		// True only when the department exists and ISDELETED is Boolean.TRUE. An unknown
		// department, or an ISDELETED of false or null, gives false, never null.
		return dataObject != null && dataObject.containsTable("DepartmentDefinition") && Boolean.TRUE.equals(dataObject.getFirstValue("DepartmentDefinition", "ISDELETED"));
	}
}
