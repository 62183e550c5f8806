/*
 * Answers which sites and technicians a user may reach. It builds site lists from UserSiteMapping
 * rows, widens them once through SiteAssociation and turns them into query criteria. The shared
 * singleton keeps no state, so every call reads the tables again. Most public methods first check
 * isAdministrator, which opens every site or lifts the limit; otherwise they rely on
 * getAssociatedAndReferencedSites.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Which sites a technician works in: UserSiteMapping (technician to site, no site = not in any site), the
 * sites a site refers to (SiteAssociation) and the technicians of support groups (Queue_Technician).
 * Administrators see every site.
 */
public class TechSiteMappingUtil
{
	private static final Logger logger = Logger.getLogger(TechSiteMappingUtil.class.getName());
	private static final TechSiteMappingUtil INSTANCE = new TechSiteMappingUtil();

	public static TechSiteMappingUtil getInstance()
	{
		return INSTANCE;
	}

	private ArrayList<Long> getMappedSites(Long userId) throws Exception
	{
		// Only direct mappings count here: null site ids (a technician in no site) are dropped,
		// and repeated rows yield one id, in row order.
		ArrayList<Long> sites = new ArrayList<Long>();
		DataObject dobj = DataAccessUtil.getInstance().get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL));
		for (Iterator it = dobj.getRows("UserSiteMapping"); it.hasNext();) {
			Long siteId = ((Row) it.next()).getLong("SITEID");
			if (siteId != null && !sites.contains(siteId)) {
				sites.add(siteId);
			}
		}
		return sites;
	}

	/** The technician's sites and the sites those refer to. */
	public ArrayList<Long> getAssociatedAndReferencedSites(Long userId) throws Exception
	{
		ArrayList<Long> sites = getMappedSites(userId);
		// The IN query is skipped for a user in no site, so the empty list is returned as is.
		if (!sites.isEmpty()) {
			// One level only, so sites referred to by the referred sites are not added. Example: a
			// user mapped to 1 and 2, with associations 1 to 3 and 2 to 1, gets [1, 2, 3].
			DataObject dobj = DataAccessUtil.getInstance().get("SiteAssociation", new Criteria(Column.getColumn("SiteAssociation", "SITEID"), sites.toArray(), QueryConstants.IN));
			for (Iterator it = dobj.getRows("SiteAssociation"); it.hasNext();) {
				Long referred = ((Row) it.next()).getLong("ASSOCIATED_SITEID");
				if (referred != null && !sites.contains(referred)) {
					sites.add(referred);
				}
			}
		}
		return sites;
	}

	/** The sites whose records of the module the user may see: every live site for an administrator, else the user's own. */
	public ArrayList<Long> getAccessibleSites(Long userId, String module) throws Exception
	{
		if (!isAdministrator(userId)) {
			return getAssociatedAndReferencedSites(userId);
		}
		ArrayList<Long> sites = new ArrayList<Long>();
		// For an administrator every site whose ISDELETED is not TRUE is listed, whether or not
		// the user is mapped to it.
		DataObject dobj = DataAccessUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
		for (Iterator it = dobj.getRows("SiteDefinition"); it.hasNext();) {
			sites.add(((Row) it.next()).getLong("SITEID"));
		}
		return sites;
	}

	private boolean isAdministrator(Long userId) throws Exception
	{
		// True only when the id is the logged-in user's own and the session holds the SDAdmin
		// role; any other id gives false, so other users are always treated as non administrators.
		return userId != null && userId.equals(ServiceDeskUtil.getInstance().getUserId()) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
	}

	/** Technician id to login name of the technicians mapped to the site. */
	public Map<Long, String> getAssociatedTechNames(Long siteId) throws Exception
	{
		// Insertion order follows the rows; a technician mapped twice appears once, and a missing
		// login name becomes the text "null" through String.valueOf.
		Map<Long, String> techs = new LinkedHashMap<Long, String>();
		DataObject dobj = DataAccessUtil.getInstance().get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL));
		for (Iterator it = dobj.getRows("UserSiteMapping"); it.hasNext();) {
			Long techId = ((Row) it.next()).getLong("USERID");
			techs.put(techId, String.valueOf(ServiceDeskUtil.getInstance().getLoginNameFor(techId)));
		}
		return techs;
	}

	/**
	 * Limits table.column to records of the user's sites and records in no site; null (no limit) for an
	 * administrator.
	 */
	public Criteria getSiteRestrictedCriteria(Long userId, String tableName, String columnName) throws Exception
	{
		if (isAdministrator(userId)) {
			return null;
		}
		// Records with no site in the column always stay visible.
		Criteria noSite = new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL);
		ArrayList<Long> sites = getAssociatedAndReferencedSites(userId);
		// Example: sites [1, 3] give column IN (1, 3) OR column = null, while a user in no site
		// sees only records with no site.
		return sites.isEmpty() ? noSite : new Criteria(Column.getColumn(tableName, columnName), sites.toArray(), QueryConstants.IN).or(noSite);
	}

	public Criteria getSiteRestrictedCriteria(String tableName, String columnName) throws Exception
	{
		// Uses the logged-in user, for whom the administrator check can pass and return null.
		return getSiteRestrictedCriteria(ServiceDeskUtil.getInstance().getUserId(), tableName, columnName);
	}

	/** Limits table.column (a technician) to technicians sharing a site with the user (and, with includeSelf, the user). */
	public Criteria getLogicalTechForLoggedInTech(Long userId, String tableName, String columnName, Boolean includeSelf) throws Exception
	{
		ArrayList<Long> techs = new ArrayList<Long>();
		ArrayList<Long> sites = getAssociatedAndReferencedSites(userId);
		if (!sites.isEmpty()) {
			DataObject dobj = DataAccessUtil.getInstance().get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), sites.toArray(), QueryConstants.IN));
			for (Iterator it = dobj.getRows("UserSiteMapping"); it.hasNext();) {
				Long techId = ((Row) it.next()).getLong("USERID");
				// A technician sharing several sites is added once; the user's own id is dropped
				// unless includeSelf is TRUE, and null counts as false.
				if (!techs.contains(techId) && (Boolean.TRUE.equals(includeSelf) || !techId.equals(userId))) {
					techs.add(techId);
				}
			}
		}
		// With includeSelf the user is added even when in no site, so the criteria then holds at
		// least the user.
		if (Boolean.TRUE.equals(includeSelf) && !techs.contains(userId)) {
			techs.add(userId);
		}
		return new Criteria(Column.getColumn(tableName, columnName), techs.toArray(), QueryConstants.IN);
	}

	/** Whether the logged in technician may work in the site. */
	public boolean siteTechAccessibility(Long siteId) throws Exception
	{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Administrators pass for any site; others need the site among their own or referred
		// sites.
		return isAdministrator(userId) || getAssociatedAndReferencedSites(userId).contains(siteId);
	}

	public Boolean validateGroupTech(Long queueId, Long techId) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), techId, QueryConstants.EQUAL));
		// True when a Queue_Technician row links the technician to that group.
		return !DataAccessUtil.getInstance().get("Queue_Technician", crit).isEmpty();
	}

	public boolean validateSiteTech(Long siteId, Long userId) throws Exception
	{
		// Checks direct mappings only, unlike siteTechAccessibility, so a referred site or the
		// administrator role does not count.
		return getMappedSites(userId).contains(siteId);
	}

	/** A new mapping row of the technician to the site (none: not in any site). */
	public Row setAndReturnUserSitemappingRow(Long technicianId, Long siteId, Long mappingId)
	{
		// The row is only built, not stored; callers add it to their own DataObject.
		Row row = new Row("UserSiteMapping");
		// Without a mapping id the id column is left unset.
		if (mappingId != null) {
			row.set("USERSITEMAPPINGID", mappingId);
		}
		row.set("USERID", technicianId);
		row.set("SITEID", siteId);
		return row;
	}
}
