/*
 * Resolves site and department names from imported records to ids, inserting rows when a name is
 * new. A site is stored as an SDOrganization row, and its generated ORG_ID is reused as the
 * SiteDefinition key. Departments are looked up by name within one site, or among those with no
 * site, before one is created. The lazily created singleton keeps no state between calls.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sites and departments named in imported data, created when they do not exist yet.
 */
public class CSVUtil
{
	private static final Logger LOGGER = Logger.getLogger(CSVUtil.class.getName());
	private static CSVUtil instance = null;

	public static synchronized CSVUtil getInstance()
	{
		if (instance == null) {
			instance = new CSVUtil();
		}
		return instance;
	}

	// A new site: its organisation row and its site row share the id
	public Long addSite(String siteName) throws Exception
	{
		DataObject orgDO = DataAccessUtil.getInstance().constructDataObject();
		Row org = new Row("SDOrganization");
		// The name is trimmed before storing, matching the trimmed lookup in getSiteId.
		org.set("NAME", siteName.trim());
		orgDO.addRow(org);
		orgDO = DataAccessUtil.getInstance().add(orgDO);
		// The id is read from the DataObject returned by add, which carries the generated ORG_ID,
		// so the site row can only be built after this insert.
		Long siteId = (Long) orgDO.getFirstValue("SDOrganization", "ORG_ID");
		DataObject siteDO = DataAccessUtil.getInstance().constructDataObject();
		Row site = new Row("SiteDefinition");
		site.set("SITEID", siteId);
		site.set("ISDELETED", Boolean.FALSE);
		siteDO.addRow(site);
		DataAccessUtil.getInstance().add(siteDO);
		LOGGER.log(Level.INFO, "Site {0} added from an import", siteName);
		return siteId;
	}

	private Long getSiteId(String siteName) throws Exception
	{
		DataObject orgDO = DataAccessUtil.getInstance().get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName.trim(), QueryConstants.EQUAL, false));
		// With several organisations of the same name, the first row's id is returned.
		return orgDO.containsTable("SDOrganization") ? (Long) orgDO.getFirstValue("SDOrganization", "ORG_ID") : null;
	}

	/**
	 * The id of the department in the site (no site: departments outside any site), added when
	 * missing; "None" when no department is named or the named site does not exist.
	 */
	public String getDepartmentID(String department, String site, String accountId, String siteId, String accountName, String source) throws Exception
	{
		if (department == null || "".equals(department.trim())) {
			return "None";
		}
		// An explicit siteId wins over the site name and is parsed without checking that the site
		// exists; for example, siteId "5" uses 5 even if site names another site.
		Long site_id = siteId != null ? Long.valueOf(siteId) : (site == null || "".equals(site.trim()) ? null : getSiteId(site));
		if (site != null && !"".equals(site.trim()) && site_id == null) {
			return "None";
		}
		// Deleted departments never match, so a name that exists only as a deleted department gets
		// a new row.
		Criteria crit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), department.trim(), QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), site_id, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
		DataObject deptDO = DataAccessUtil.getInstance().get("DepartmentDefinition", crit);
		if (deptDO.containsTable("DepartmentDefinition")) {
			return String.valueOf(deptDO.getFirstValue("DepartmentDefinition", "DEPTID"));
		}
		Row row = new Row("DepartmentDefinition");
		row.set("DEPTNAME", department.trim());
		row.set("SITEID", site_id);
		row.set("ISDELETED", Boolean.FALSE);
		// The new row is added to the empty lookup result and that object is saved, so the
		// returned DataObject holds the generated DEPTID that is read below.
		deptDO.addRow(row);
		deptDO = DataAccessUtil.getInstance().add(deptDO);
		LOGGER.log(Level.INFO, "Department {0} added by {1}{2}", new Object[]{department, source, accountName == null ? "" : " for " + accountName + " (" + accountId + ")"});
		return String.valueOf(deptDO.getFirstValue("DepartmentDefinition", "DEPTID"));
	}
}
