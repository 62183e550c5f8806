/*
 * Builds, without running them, the select queries for the admin pages' site list and
 * user-department list. A caller takes the shared instance from getInstance, passes its own
 * Criteria and runs the returned SelectQuery itself. Each query reads every column of each joined
 * table, so a row carries all fields of both sides.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * Select queries of the admin pages.
 */
public class AdminSelectQueryUtil
{
	private static AdminSelectQueryUtil instance = null;

	/**
	 * Synchronized so that two first callers cannot each create an instance; after that every call
	 * returns the same one.
	 */
	public static synchronized AdminSelectQueryUtil getInstance()
	{
		if (instance == null) {
			instance = new AdminSelectQueryUtil();
		}
		return instance;
	}

	// Sites with their organisation row and their configuration settings
	public SelectQuery getSiteList(Criteria criteria)
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		sq.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
		// Inner join on SITEID = ORG_ID, so a site with no matching SDOrganization row is left out
		// of the list.
		sq.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
		// Left join keeps sites that have no settings row; their SiteConfigSettings columns come
		// back empty.
		sq.addJoin(new Join("SiteDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
		sq.setCriteria(criteria);
		return sq;
	}

	// Users with the departments they belong to
	public SelectQuery getUserSiteAssociation(Criteria criteria)
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("UserDepartment"));
		sq.addSelectColumn(Column.getColumn("UserDepartment", "*"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		// Inner join, so a UserDepartment row whose DEPTID has no department definition is not
		// returned.
		sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
		sq.setCriteria(criteria);
		return sq;
	}
}
