/*
 * Answers user and role questions and ends signed-in sessions. SessionTracker fills the static
 * SESSIONS map whenever a Credential is bound to or unbound from a session, and invalidateSessions
 * and invalidateUserSessions read that map to end all of a user's sessions. Look-ups use either
 * DataAccessUtil queries built from Criteria and Join, or raw SQL through queryLong, which returns
 * the first column of the first row. The technician queries share getTechnicianQuery, which joins
 * each user through login and account down to roles.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User and role look-ups over the user tables (AaaUser, AaaLogin, AaaAccount, AaaRole,
 * AaaAuthorizedRole, SDUser, PortalTechnicians): technicians are the users with a
 * PortalTechnicians row, everyone else is a requester.
 */
public class UserAdminUtil
{
	private static final Logger LOGGER = Logger.getLogger(UserAdminUtil.class.getName());
	private static UserAdminUtil instance = null;

	// Signed-in sessions by user id, kept by SessionTracker
	private static final Map<Long, Set<HttpSession>> SESSIONS = new ConcurrentHashMap<Long, Set<HttpSession>>();

	public static synchronized UserAdminUtil getInstance()
	{
		if (instance == null) {
			instance = new UserAdminUtil();
		}
		return instance;
	}

	/** Session listener (declared in web.xml) that records which user each session signed in. */
	public static class SessionTracker implements HttpSessionAttributeListener, HttpSessionListener
	{
		/**
		 * A user's sessions are kept in a concurrent set created at first sign-in, so listeners
		 * running on different request threads can add to it at the same time.
		 */
		public void attributeAdded(HttpSessionBindingEvent event)
		{
			if (AuthUtil.CREDENTIAL.equals(event.getName()) && event.getValue() instanceof Credential) {
				SESSIONS.computeIfAbsent(((Credential) event.getValue()).getUserId(), k -> ConcurrentHashMap.newKeySet()).add(event.getSession());
			}
		}

		/**
		 * Only this session is taken out; the user's set stays in the map even when it becomes
		 * empty.
		 */
		public void attributeRemoved(HttpSessionBindingEvent event)
		{
			if (AuthUtil.CREDENTIAL.equals(event.getName()) && event.getValue() instanceof Credential) {
				Set<HttpSession> sessions = SESSIONS.get(((Credential) event.getValue()).getUserId());
				if (sessions != null) {
					sessions.remove(event.getSession());
				}
			}
		}

		/**
		 * For a replacement the event carries the old value, so the old user's entry is removed
		 * first; the new value is then read back from the session and added.
		 */
		public void attributeReplaced(HttpSessionBindingEvent event)
		{
			attributeRemoved(event);
			Object value = event.getSession().getAttribute(event.getName());
			if (value != null) {
				attributeAdded(new HttpSessionBindingEvent(event.getSession(), event.getName(), value));
			}
		}

		public void sessionCreated(HttpSessionEvent event)
		{
		}

		/**
		 * The session is removed from every user's set, so its user need not be known when it
		 * ends.
		 */
		public void sessionDestroyed(HttpSessionEvent event)
		{
			for (Set<HttpSession> sessions : SESSIONS.values()) {
				sessions.remove(event.getSession());
			}
		}
	}

	// Ends every session of the account's user, so new roles apply at the next sign-in
	public void invalidateSessions(Long accountId) throws Exception
	{
		// The account is mapped to its user through its login; an unknown account ends nothing.
		Long userId = queryLong("SELECT l.USER_ID FROM AaaAccount a JOIN AaaLogin l ON a.LOGIN_ID = l.LOGIN_ID WHERE a.ACCOUNT_ID = ?", accountId);
		if (userId != null) {
			invalidateUserSessions(userId);
		}
	}

	// Ends every signed-in session of the user
	public void invalidateUserSessions(Long userId)
	{
		// The entry leaves the map before any session is invalidated. The sessionDestroyed
		// callbacks that invalidate triggers therefore find nothing of this user to clean, and a
		// sign-in after this point starts a new set.
		Set<HttpSession> sessions = SESSIONS.remove(userId);
		if (sessions != null) {
			for (HttpSession session : sessions) {
				try {
					session.invalidate();
				}
				catch (IllegalStateException e) {
					LOGGER.log(Level.FINE, "Session already invalidated");
				}
			}
		}
	}

	/**
	 * Parameters bind in order from index 1. No row gives null, while a SQL NULL in the first
	 * column comes back as 0 from getLong.
	 */
	private static Long queryLong(String sql, Object... params) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}

	private boolean hasRole(Long userId, String roleName) throws Exception
	{
		// COUNT always returns one row, so the result is never null; any of the user's accounts
		// holding the named role counts.
		return queryLong("SELECT COUNT(*) FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE l.USER_ID = ? AND r.NAME = ?", userId, roleName) > 0;
	}

	// Account managers (MSP) are marked after their name
	public String getAccMgrNameWithIcon(String name, Long userId) throws Exception
	{
		if (userId != null && hasRole(userId, "SDAccountAdmin")) {
			// The title attribute carries the name HTML-escaped.
			return name + " <span class=\"acc-manager-icon\" title=\"" + StringEscapeUtils.escapeHtml4(name) + "\"></span>";
		}
		return name;
	}

	public String getRequesterNameWithVIPIcon(String name, Boolean isVIPUser)
	{
		// A null flag counts as not VIP.
		if (Boolean.TRUE.equals(isVIPUser)) {
			return name + " <span class=\"vip-user-icon\" title=\"VIP\"></span>";
		}
		return name;
	}

	/**
	 * All joins are inner, so only users with a PortalTechnicians row, a login, an account and at
	 * least one role come back; callers filter on AaaRole columns.
	 */
	private SelectQuery getTechnicianQuery(Criteria criteria)
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
		sq.addJoin(new Join("AaaUser", "PortalTechnicians", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
		sq.setCriteria(criteria);
		return sq;
	}

	// AaaUser rows of the technicians holding the role
	public DataObject getTechniciansWithRole(Long roleId) throws Exception
	{
		return DataAccessUtil.getInstance().get(getTechnicianQuery(new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleId, QueryConstants.EQUAL)));
	}

	// Input: role_name, required_fields {"name": true, ...}; each technician as {id, name}
	public JSONArray getTechniciansWithRole(JSONObject input) throws Exception
	{
		// getString throws when role_name is missing.
		DataObject techDO = DataAccessUtil.getInstance().get(getTechnicianQuery(new Criteria(Column.getColumn("AaaRole", "NAME"), input.getString("role_name"), QueryConstants.EQUAL)));
		JSONObject required = input.optJSONObject("required_fields");
		JSONArray technicians = new JSONArray();
		if (techDO.containsTable("AaaUser")) {
			for (Iterator it = techDO.getRows("AaaUser"); it.hasNext();) {
				Row row = (Row) it.next();
				JSONObject tech = new JSONObject().put("id", row.get("USER_ID"));
				// Without required_fields the name is included; with it, only a true "name" flag
				// adds FIRST_NAME. The id is always present.
				if (required == null || required.optBoolean("name")) {
					tech.put("name", row.get("FIRST_NAME"));
				}
				technicians.put(tech);
			}
		}
		return technicians;
	}

	public boolean isRequester(Long userId) throws Exception
	{
		// A user with no PortalTechnicians row is a requester.
		return !DataAccessUtil.getInstance().get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, QueryConstants.EQUAL)).containsTable("PortalTechnicians");
	}

	public Long getRoleId(String roleName) throws Exception
	{
		DataObject roleDO = DataAccessUtil.getInstance().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
		// Null when no role has that name.
		return roleDO.containsTable("AaaRole") ? (Long) roleDO.getFirstValue("AaaRole", "ROLE_ID") : null;
	}

	public String getRoleName(String roleId) throws Exception
	{
		// roleId must be numeric text, or Long.valueOf throws.
		DataObject roleDO = DataAccessUtil.getInstance().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), Long.valueOf(roleId), QueryConstants.EQUAL));
		return roleDO.containsTable("AaaRole") ? (String) roleDO.getFirstValue("AaaRole", "NAME") : null;
	}

	// Users with the e-mail address, with their logins and portals; for a password reset link only users who can sign in
	public DataObject getAllPortalUserDO(String emailId, Boolean isPasswordResetLink) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		sq.addSelectColumn(Column.getColumn("PortalUsers", "*"));
		sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Boolean.TRUE.equals(isPasswordResetLink) ? 2 : 1));
		sq.addJoin(new Join("AaaUser", "PortalUsers", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, QueryConstants.EQUAL, false));
		return DataAccessUtil.getInstance().get(sq);
	}

	public Long getUserSite(Long userId) throws Exception
	{
		DataObject siteDO = DataAccessUtil.getInstance().get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL));
		// When a user has several mapping rows, the first one decides; null when none exists.
		return siteDO.containsTable("UserSiteMapping") ? (Long) siteDO.getFirstValue("UserSiteMapping", "SITEID") : null;
	}

	public Long getUserIdForUserDomainNames(String loginName, String domainName, Long accountId) throws Exception
	{
		// Both login name and domain must match; the user of the first matching login is returned.
		Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
		DataObject loginDO = DataAccessUtil.getInstance().get("AaaLogin", crit);
		return loginDO.containsTable("AaaLogin") ? (Long) loginDO.getFirstValue("AaaLogin", "USER_ID") : null;
	}

	// The user with the login in the domain, else the one with the e-mail address
	public Long getUserIdToUpdate(String email, String loginName, String domainName, Long accountId, String source) throws Exception
	{
		// A null or empty login name skips the login look-up and goes straight to the e-mail
		// match.
		Long userId = (loginName == null || "".equals(loginName)) ? null : getUserIdForUserDomainNames(loginName, domainName, accountId);
		if (userId == null && email != null && !"".equals(email.trim())) {
			// The address is trimmed and both sides are lower-cased, so case is ignored.
			userId = queryLong("SELECT uc.USER_ID FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID WHERE LOWER(c.EMAILID) = LOWER(?)", email.trim());
		}
		LOGGER.log(Level.FINE, "{0} user {1} matched to {2}", new Object[]{source, loginName, userId});
		return userId;
	}

	// Technicians who can sign in, each taking a licence
	public int getTechnicianCount() throws Exception
	{
		// DISTINCT counts a technician with several logins once, and a technician without any
		// login is not counted.
		return queryLong("SELECT COUNT(DISTINCT p.USERID) FROM PortalTechnicians p JOIN AaaLogin l ON l.USER_ID = p.USERID").intValue();
	}

	// After an Azure AD import deleted users, the stored user and technician counts are refreshed
	public void updateDeletedUserAndTechCountForAzure() throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("TECHNICIAN_COUNT", "UserCount", String.valueOf(getTechnicianCount()));
		// The user count is the number of SDUser rows whose STATUS is "ACTIVE".
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("USER_COUNT", "UserCount", String.valueOf(queryLong("SELECT COUNT(*) FROM SDUser WHERE STATUS = ?", "ACTIVE")));
	}
}
