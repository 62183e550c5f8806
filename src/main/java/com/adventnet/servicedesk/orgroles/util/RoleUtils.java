/*
 * Answers role questions with plain SQL through one helper that opens a connection per call and
 * returns each row as an array of its column values, plus a few DataAccessUtil calls. Users reach
 * roles through AaaLogin, AaaAccount and AaaAuthorizedRole; getImpliedRoles walks AaaImpliedRole
 * from a starting set of role ids and returns role names. Holders of an organisational role are
 * looked up per site in SiteOrgRoles, falling back to the user's mapped site.
 */
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Roles: the permission roles of users (AaaAuthorizedRole, with the roles each implies through
 * AaaImpliedRole) and the organisational roles (OrgRoles) held for a site (SiteOrgRoles).
 */
public class RoleUtils
{
	private static RoleUtils instance = null;

	public static synchronized RoleUtils getInstance()
	{
		if (instance == null) {
			instance = new RoleUtils();
		}
		return instance;
	}

	/**
	 * Parameters bind in order to the ? marks; connection, statement and result set are closed on
	 * every path by try-with-resources.
	 */
	private static List<Object[]> query(String sql, Object... params) throws Exception
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// Columns are read by position, so row[0] is the first column selected.
				int columns = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] row = new Object[columns];
					for (int c = 0; c < columns; c++) {
						row[c] = rs.getObject(c + 1);
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	// Roles of the AI agent technicians, which may not be changed or deleted
	public static boolean isAiAgentTechRole(long roleId) throws Exception
	{
		for (Object[] row : query("SELECT NAME FROM AaaRole WHERE ROLE_ID = ?", roleId)) {
			// A name starting with "AIAgent" marks the role; an unknown id gives no rows and so
			// false.
			if (String.valueOf(row[0]).startsWith("AIAgent")) {
				return true;
			}
		}
		return false;
	}

	// Users holding any of the roles, less the excluded ones
	public ArrayList<Long> getAllUserForRole(ArrayList roleNames, ArrayList<Long> excludeUserIds) throws Exception
	{
		// The set drops a user who holds several of the roles while keeping the order users were
		// first found.
		Set<Long> users = new LinkedHashSet<Long>();
		for (Object roleName : roleNames) {
			// One query runs per role name, each name bound as given.
			for (Object[] row : query("SELECT DISTINCT l.USER_ID FROM AaaRole r JOIN AaaAuthorizedRole ar ON ar.ROLE_ID = r.ROLE_ID JOIN AaaAccount a ON a.ACCOUNT_ID = ar.ACCOUNT_ID JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE r.NAME = ?", roleName)) {
				Long userId = ((Number) row[0]).longValue();
				// contains compares by value, so the excluded ids must be Longs: an Integer 5
				// would not exclude user 5.
				if (!excludeUserIds.contains(userId)) {
					users.add(userId);
				}
			}
		}
		return new ArrayList<Long>(users);
	}

	// Names of the roles and of every role they imply, directly or not
	private ArrayList<String> getImpliedRoles(List<Long> roleIds) throws Exception
	{
		// seen holds every role reached so far, which ends cycles: if A implies B and B implies A,
		// B's query finds A already seen and nothing more is queued.
		Set<Long> seen = new LinkedHashSet<Long>(roleIds);
		List<Long> pending = new ArrayList<Long>(roleIds);
		while (!pending.isEmpty()) {
			// remove(0) takes roles in the order they were found, a breadth-first walk.
			Long roleId = pending.remove(0);
			for (Object[] row : query("SELECT IMPLIEDROLE_ID FROM AaaImpliedRole WHERE ROLE_ID = ?", roleId)) {
				Long implied = ((Number) row[0]).longValue();
				if (seen.add(implied)) {
					pending.add(implied);
				}
			}
		}
		ArrayList<String> names = new ArrayList<String>();
		// The starting roles come first in the names, then implied ones in the order they were
		// found.
		for (Long roleId : seen) {
			for (Object[] row : query("SELECT NAME FROM AaaRole WHERE ROLE_ID = ?", roleId)) {
				names.add((String) row[0]);
			}
		}
		return names;
	}

	// Input: [{"id": roleId}, ...]
	public ArrayList<String> getImpliedRolesForList(JSONArray roles) throws Exception
	{
		List<Long> roleIds = new ArrayList<Long>();
		for (int i = 0; i < roles.length(); i++) {
			// Each element needs a numeric "id"; a missing one makes getLong throw JSONException.
			roleIds.add(roles.getJSONObject(i).getLong("id"));
		}
		return getImpliedRoles(roleIds);
	}

	public ArrayList<String> getImpliedRolesForUserId(Long userId) throws Exception
	{
		List<Long> roleIds = new ArrayList<Long>();
		// A user with no roles gives an empty list and so no names.
		for (Object[] row : query("SELECT DISTINCT ar.ROLE_ID FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID WHERE l.USER_ID = ?", userId)) {
			roleIds.add(((Number) row[0]).longValue());
		}
		return getImpliedRoles(roleIds);
	}

	// Holders of the organisational role in the site (the user's own site when none is given)
	public ArrayList<Long> getOrgRoleUserFor(long userId, Long orgRoleId, Long siteId) throws Exception
	{
		Long site = siteId;
		if (site == null) {
			List<Object[]> sites = query("SELECT SITEID FROM UserSiteMapping WHERE USERID = ?", userId);
			// With several mapping rows the first one is taken; with none, or a null site, the
			// null-site query below runs.
			site = sites.isEmpty() || sites.get(0)[0] == null ? null : ((Number) sites.get(0)[0]).longValue();
		}
		ArrayList<Long> users = new ArrayList<Long>();
		// In SQL "= NULL" never matches, so a missing site needs its own IS NULL query.
		List<Object[]> rows = site == null ? query("SELECT USERID FROM SiteOrgRoles WHERE ORGROLEID = ? AND SITEID IS NULL", orgRoleId) : query("SELECT USERID FROM SiteOrgRoles WHERE ORGROLEID = ? AND SITEID = ?", orgRoleId, site);
		for (Object[] row : rows) {
			users.add(((Number) row[0]).longValue());
		}
		return users;
	}

	public void deleteSiteRoles(Long siteId) throws Exception
	{
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SiteOrgRoles", "SITEID"), siteId, QueryConstants.EQUAL));
	}

	// Organisational role id to name
	public Map getGroupRolesAsMap() throws Exception
	{
		Map<Long, String> roles = new HashMap<Long, String>();
		DataObject rolesDO = DataAccessUtil.getInstance().get("OrgRoles", (Criteria) null);
		// When containsTable is false, the map stays empty.
		if (rolesDO.containsTable("OrgRoles")) {
			for (Iterator it = rolesDO.getRows("OrgRoles"); it.hasNext();) {
				Row row = (Row) it.next();
				roles.put((Long) row.get("ORGROLEID"), (String) row.get("ORGROLENAME"));
			}
		}
		return roles;
	}
}
