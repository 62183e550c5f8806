/*
 * Answers common questions about the signed-in user, their roles, sites and departments, the
 * licence, modules, settings, preferences and logs. Most methods run one DataAccessUtil query and
 * return a column of the first row, or null. The current user comes from MDHThreadLocal, else the
 * auth credential, and role checks go through MDHUsers. Settings go through GlobalConfigUtil,
 * which takes (parameter, category) while this class's own methods take (category, parameter).
 * Shared state is the static feature flags, the per-key util instances and the remote-server flag
 * on the singleton.
 */
package com.adventnet.servicedesk.utils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;

/**
 * The product's common answers: who is signed in and what they may do (roles, technician or
 * requester, sites, departments), the licence edition (from the licence reader), enabled modules
 * and features, global settings, user preferences, formats, messages and the system log.
 */
public class ServiceDeskUtil
{
	private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());
	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	/** Product feature switches, set in servicedesk.properties (feature.NAME=true). */
	public static boolean IS_MAPS_ENABLED = feature("IS_MAPS_ENABLED");
	/**
	 * Like the rest of these flags, this is read once when the class loads. A later change to the
	 * property is not seen unless code assigns the public field.
	 */
	public static boolean IS_PRODUCT_ROLES_ENABLED = feature("IS_PRODUCT_ROLES_ENABLED");
	public static boolean IS_TIMESHEET_ENABLED = feature("IS_TIMESHEET_ENABLED");
	public static boolean IS_HEALTHMETER_ENABLED = feature("IS_HEALTHMETER_ENABLED");
	public static boolean IS_EMAIL_BASED_FORGOTPASSWORD = feature("IS_EMAIL_BASED_FORGOTPASSWORD");
	public static boolean IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED = feature("IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED");
	public static boolean isIT360 = feature("IS_IT360");
	/** Set once the start-up services have all started. */
	public static volatile boolean iS_SERVICE_STARTED = false;
	/** The requester home page chosen per helpdesk (helpdesk id as text). */
	public static final Map<String, String> zcRequesterHompage = new ConcurrentHashMap<>();

	/** Modules sold separately: on only when the licence holds them. */
	private static final Set<String> ADD_ON_MODULES = new HashSet<>(Arrays.asList("Fos", "AutomationBundle", "RemoteDesktop", "BillingContract"));
	/**
	 * Keyed by the util key, not the class name: the first instance created for a key is returned
	 * for every later call.
	 */
	private static final Map<String, Object> UTIL_INSTANCES = new ConcurrentHashMap<>();
	/**
	 * A plain field on the shared singleton, changed only through setRemoteServer.
	 */
	private boolean isRemoteServer = false;

	public static ServiceDeskUtil getInstance()
	{
		return INSTANCE;
	}

	private static boolean feature(String name)
	{
		// A missing property parses as false. Only "true" in any case turns a feature on.
		return Boolean.parseBoolean(SDDataManager.getInstance().getProperty("feature." + name));
	}

	// ---------------------------------------------------------------- signed-in user

	/** The user of this thread: the one set for background work, else the signed-in user. */
	public Long getUserId()
	{
		// A thread-local user wins even when the thread also carries a credential, so code run as
		// a job sees the job's user.
		Long userId = MDHThreadLocal.getUserId();
		if(userId != null)
		{
			return userId;
		}
		Credential credential = AuthUtil.getUserCredential();
		return credential == null ? null : credential.getUserId();
	}

	public Long getUserIdFromAPIContext()
	{
		return getUserId();
	}

	public Long getLoggedInUserID(HttpServletRequest request)
	{
		// getSession(false) avoids creating a session just to look. Without a session or a Long
		// attribute, the answer falls back to the thread's user.
		HttpSession session = request == null ? null : request.getSession(false);
		Object userId = session == null ? null : session.getAttribute("userID");
		return userId instanceof Long ? (Long) userId : getUserId();
	}

	public String getLoginName()
	{
		Credential credential = AuthUtil.getUserCredential();
		if(credential != null && credential.getLoginName() != null)
		{
			return credential.getLoginName();
		}
		// Covers threads with no credential, for example a job running as a thread-local user, by
		// reading AaaLogin.
		return getLoginNameFor(getUserId());
	}

	/** The login id (AaaLogin.LOGIN_ID) of the signed-in user. */
	public Long getLoginId() throws Exception
	{
		Row login = getLoginRow(getUserId());
		return login == null ? null : (Long) login.get("LOGIN_ID");
	}

	private Row getLoginRow(Long userId) throws Exception
	{
		// A null user skips the query. With several logins for the user, whichever row comes first
		// is used.
		if(userId == null)
		{
			return null;
		}
		return DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstRow("AaaLogin");
	}

	public String getLoginNameFor(Long userId)
	{
		try
		{
			// Unlike getLoginId, a database failure here is logged and returned as null rather
			// than thrown.
			Row login = getLoginRow(userId);
			return login == null ? null : (String) login.get("NAME");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Unable to read the login of user " + userId, e);
			return null;
		}
	}

	public String getLoginNameFor(String userId)
	{
		// Long.valueOf runs outside the other overload's try block, so non-numeric text throws
		// NumberFormatException to the caller.
		return userId == null ? null : getLoginNameFor(Long.valueOf(userId.trim()));
	}

	public Long getUserIdFromLoginName(String loginName) throws Exception
	{
		// Matched ignoring case, as the false argument is used for the e-mail lookup below.
		Row login = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)).getFirstRow("AaaLogin");
		return login == null ? null : (Long) login.get("USER_ID");
	}

	public String getDomainNameForLogin(String loginName) throws Exception
	{
		Row login = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)).getFirstRow("AaaLogin");
		return login == null ? null : (String) login.get("DOMAINNAME");
	}

	public String getDomainNameForUserId(Long userId) throws Exception
	{
		Row login = getLoginRow(userId);
		return login == null ? null : (String) login.get("DOMAINNAME");
	}

	public String getDomainName(Long domainId) throws Exception
	{
		Row row = DataAccessUtil.getInstance().get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, QueryConstants.EQUAL)).getFirstRow("DomainInfo");
		return row == null ? null : (String) row.get("DOMAINNAME");
	}

	public String getUserName()
	{
		return getUserName(getUserId());
	}

	public String getUserName(Long userId)
	{
		try
		{
			if(userId == null)
			{
				return null;
			}
			Row user = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstRow("AaaUser");
			return user == null ? null : (String) user.get("FIRST_NAME");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Unable to read the name of user " + userId, e);
			return null;
		}
	}

	/** The user id of a user name or login name; null when none matches. */
	public Long getUserID(String name) throws Exception
	{
		Row user = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, QueryConstants.EQUAL, false)).getFirstRow("AaaUser");
		// The name is first tried as a first name and then as a login name. If several users share
		// a first name, the first row wins.
		return user != null ? (Long) user.get("USER_ID") : getUserIdFromLoginName(name);
	}

	private Row getContactRow(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
		// The inner join means a user without a contact row yields null here.
		return DataAccessUtil.getInstance().get(query).getFirstRow("AaaContactInfo");
	}

	public String getUserEMailID(Long userId) throws Exception
	{
		Row contact = userId == null ? null : getContactRow(userId);
		return contact == null ? null : (String) contact.get("EMAILID");
	}

	public String getUserContactNumber(Long userId) throws Exception
	{
		Row contact = userId == null ? null : getContactRow(userId);
		if(contact == null)
		{
			return null;
		}
		// The landline is preferred and the mobile number is the fallback. Null is returned when
		// both are empty.
		return contact.get("LANDLINE") != null ? (String) contact.get("LANDLINE") : (String) contact.get("MOBILE");
	}

	/** The user whose e-mail address this is (ignoring case), or null. */
	public Long getUserIdForMail(String mailId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		query.addJoin(new Join("AaaContactInfo", "AaaUserContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), mailId, QueryConstants.EQUAL, false));
		// An address shared by several users resolves to whichever link row comes first.
		Row row = DataAccessUtil.getInstance().get(query).getFirstRow("AaaUserContactInfo");
		return row == null ? null : (Long) row.get("USER_ID");
	}

	/** The user with SDUser, login, contact and department rows, kept in the LRU cache until these tables change. */
	public DataObject getUserFromLRUCache(Long userId) throws Exception
	{
		// The list serves both as the columns to select and as the tables whose changes drop the
		// cache entry. A new join therefore needs its table added here.
		List<String> tables = Arrays.asList("AaaUser", "SDUser", "AaaLogin", "AaaUserContactInfo", "AaaContactInfo", "UserDepartment", "DepartmentDefinition");
		DataObject user = (DataObject) CacheUtil.getFromCache("USER_DO", userId);
		if(user == null)
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
			for(String table : tables)
			{
				query.addSelectColumn(Column.getColumn(table, "*"));
			}
			// Left joins keep the AaaUser row even when the user has no SD, login, contact or
			// department rows.
			query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
			user = DataAccessUtil.getInstance().get(query);
			// Whatever the query returns is cached, including the result for an id that matches no
			// user.
			CacheUtil.addToCache("USER_DO", userId, user, tables);
		}
		return user;
	}

	public DataObject getUserFromLRUCache(String userId) throws Exception
	{
		// The id text is trimmed first; text that is not numeric throws NumberFormatException.
		return getUserFromLRUCache(Long.valueOf(userId.trim()));
	}

	/** A new random password of 12 letters and digits for users added by import or sync. */
	public String getUserExactPassword()
	{
		// Each of the 12 characters is drawn independently from this 57-character alphabet, giving
		// 57^12 possible passwords.
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
		java.security.SecureRandom random = new java.security.SecureRandom();
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < 12; i++)
		{
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/** Re-reads the signed-in user's roles (after a role change) and keeps the session's credential. */
	public boolean reloadCredentials(HttpServletRequest request)
	{
		Long userId = getLoggedInUserID(request);
		if(userId == null)
		{
			return false;
		}
		// Only the user's account-id cache entry in MDHUsers is dropped, so the next lookup reads
		// it again. The result is false when no user is found.
		MDHUsers.getInstance().removeAccountIdCache(userId);
		return true;
	}

	// ---------------------------------------------------------------- roles

	public boolean isUserContainsRole(String role)
	{
		return MDHUsers.getInstance().getUserRoles(getUserId()).contains(role);
	}

	public boolean isUserContainsRole(String role, Long userId)
	{
		return MDHUsers.getInstance().getUserRoles(userId).contains(role);
	}

	public List<String> getUserRolesForApi(Long userId)
	{
		// The roles are copied before sorting, so callers get an alphabetical list and the set
		// held by MDHUsers is left untouched.
		List<String> roles = new ArrayList<>(MDHUsers.getInstance().getUserRoles(userId));
		Collections.sort(roles);
		return roles;
	}

	public static SDAuthorizationUtil getSDAuthorizationUtil()
	{
		return SDAuthorizationUtil.getInstance();
	}

	/** The id of the product's authentication service (AaaService "System"), owner of its roles. */
	public Long getAaaServiceID() throws Exception
	{
		// Returns null when no service row named "System" exists.
		Row row = DataAccessUtil.getInstance().get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), "System", QueryConstants.EQUAL)).getFirstRow("AaaService");
		return row == null ? null : (Long) row.get("SERVICE_ID");
	}

	/** All roles as [id, name] pairs in name order. */
	public List getRole() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaRole", "NAME"), true));
		List roles = new ArrayList();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows("AaaRole");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			// Each element is a fresh two-item list of id and name, in ascending name order.
			roles.add(new ArrayList(Arrays.asList(row.get("ROLE_ID"), row.get("NAME"))));
		}
		return roles;
	}

	/** The roles granted directly to the user's account, id to name. */
	public Hashtable<Long, String> getAssociatedRolesForUser(Long userId) throws Exception
	{
		Hashtable<Long, String> roles = new Hashtable<>();
		// Roles are granted per account, so a user without an account gets an empty table and no
		// role query runs.
		Long accountId = MDHUsers.getInstance().getAccountId(userId);
		if(accountId == null)
		{
			return roles;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
		query.addSelectColumn(Column.getColumn("SDAuthorizedRole", "*"));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		query.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		Iterator it = DataAccessUtil.getInstance().get(query).getRows("AaaRole");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			roles.put((Long) row.get("ROLE_ID"), (String) row.get("NAME"));
		}
		return roles;
	}

	/** The logins, accounts and authorizations of the users holding the role. */
	public DataObject getUsersforRoleDO(Long roleId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
		query.addSelectColumn(Column.getColumn("SDAuthorizedRole", "*"));
		query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		query.addJoin(new Join("SDAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		// The inner joins mean only authorizations whose account has a login are returned.
		query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query);
	}

	/** The permissions every technician role must hold: the roles the requester role (SDGuest) implies. */
	public static Vector getMandatoryRoles() throws Exception
	{
		Vector roles = new Vector();
		// Returns an empty vector when the SDGuest role does not exist. Otherwise it holds the
		// IMPLIEDROLE_ID values of SDGuest's implied roles.
		Row guest = DataAccessUtil.getInstance().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.EQUAL)).getFirstRow("AaaRole");
		if(guest != null)
		{
			Iterator it = DataAccessUtil.getInstance().get("AaaImpliedRole", new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), guest.get("ROLE_ID"), QueryConstants.EQUAL)).getRows("AaaImpliedRole");
			while(it.hasNext())
			{
				roles.add(((Row) it.next()).get("IMPLIEDROLE_ID"));
			}
		}
		return roles;
	}

	/** The built-in System user (AaaUser named "System", no login) that background work is done as. */
	public Long getSystemUser() throws Exception
	{
		// An exact match on the first name "System"; the first such row is taken.
		Row user = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", QueryConstants.EQUAL)).getFirstRow("AaaUser");
		return user == null ? null : (Long) user.get("USER_ID");
	}

	// ---------------------------------------------------------------- technician or requester

	public boolean isTechnicianCheck(Long userId)
	{
		try
		{
			// A null id is answered without a lookup. Any failure is logged and treated as "not a
			// technician", so getUserType then reports Requester.
			return userId != null && MDHUsers.getInstance().isPortalTechnician(userId);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Unable to check the technician " + userId, e);
			return false;
		}
	}

	public boolean isTechnician()
	{
		return isTechnicianCheck(getUserId());
	}

	public boolean isTechnicianInAPIContext()
	{
		return isTechnicianCheck(getUserIdFromAPIContext());
	}

	public boolean isLoggedInUserRequester()
	{
		// With no user at all this is false, so an anonymous caller counts as neither requester
		// nor technician.
		return getUserId() != null && !isTechnician();
	}

	public String getUserType(Long userId)
	{
		return isTechnicianCheck(userId) ? "Technician" : "Requester";
	}

	public String getUserType()
	{
		return getUserType(getUserId());
	}

	/** True for an MSP/SCP sales representative: a requester holding the SDAccountManager role. */
	public boolean isSalesRepSDUserType()
	{
		// The licence is checked first, so on other licences no role lookup is made.
		return isMSPOrSCP() && !isTechnician() && isUserContainsRole("SDAccountManager");
	}

	/** Active technicians, id to name. */
	public Hashtable<Long, String> getAllTechnician() throws Exception
	{
		// Passing null means no site filter: every active technician.
		return getAllTechnician(null);
	}

	/** Active technicians mapped to the site (all technicians for a null or -1 site), id to name. */
	public Hashtable<Long, String> getAllTechnician(Long siteId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
		query.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addJoin(new Join("PortalTechnicians", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		// The status is compared ignoring case. The inner join to SDUser drops users without an
		// SDUser row.
		Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL, false);
		// Only a real site id adds the mapping join. For example, site 5 keeps the technicians
		// with a UserSiteMapping row for SITEID 5.
		if(siteId != null && siteId != -1L)
		{
			query.addJoin(new Join("PortalTechnicians", "UserSiteMapping", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		Hashtable<Long, String> technicians = new Hashtable<>();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows("AaaUser");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			// Keyed by user id, so a technician reached through several rows appears once.
			technicians.put((Long) row.get("USER_ID"), (String) row.get("FIRST_NAME"));
		}
		return technicians;
	}

	/** Technicians not restricted to their sites (no "Restrict site access" role), id to name. */
	public Map<Long, String> getSDAllAccessTechnicians(Long siteId) throws Exception
	{
		// A TreeMap orders the result by user id, not by name. Each technician costs one role
		// lookup.
		Map<Long, String> technicians = new TreeMap<>();
		for(Map.Entry<Long, String> e : getAllTechnician(siteId).entrySet())
		{
			if(!isUserContainsRole("Restrict site access", e.getKey()))
			{
				technicians.put(e.getKey(), e.getValue());
			}
		}
		return technicians;
	}

	/** A technician holding "Restrict site access" (and not SDAdmin) sees only the sites mapped to them. */
	public boolean isRestrictedAccess()
	{
		// isSiteEnabled runs a site query on every call. Both role checks apply to the thread's
		// user.
		return isSiteEnabled() && isUserContainsRole("Restrict site access") && !isUserContainsRole("SDAdmin");
	}

	public boolean isRestrictedAccess(String module)
	{
		return isRestrictedAccess();
	}

	// ---------------------------------------------------------------- sites and departments

	/** Sites are in use once at least one site exists. */
	public boolean isSiteEnabled()
	{
		try
		{
			// A failure is logged and counted as no sites, which in turn switches restricted
			// access off.
			return getSiteCount() > 0;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Unable to count the sites", e);
			return false;
		}
	}

	private DataObject getSitesDO(Criteria criteria) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		// Site ids double as organization ids; sites without an SDOrganization row are dropped by
		// the inner join.
		query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
		if(criteria != null)
		{
			query.setCriteria(criteria);
		}
		// Sorting by organization name is what gives the callers' LinkedHashMaps their name order.
		query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	private Criteria activeSites()
	{
		// A site counts as active when ISDELETED is false or unset.
		return new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), null, QueryConstants.EQUAL));
	}

	private Map<Long, String> toSiteMap(DataObject sites) throws Exception
	{
		Map<Long, String> map = new LinkedHashMap<>();
		Iterator it = sites.getRows("SDOrganization");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			map.put((Long) row.get("ORG_ID"), (String) row.get("NAME"));
		}
		return map;
	}

	public Integer getSiteCount() throws Exception
	{
		// The count is taken by loading every active site and sizing the map.
		return toSiteMap(getSitesDO(activeSites())).size();
	}

	/** Sites that are not deleted, id to name in name order. */
	public Map<Long, String> getAllActiveSites() throws Exception
	{
		return toSiteMap(getSitesDO(activeSites()));
	}

	public Map<Long, String> getAllSite() throws Exception
	{
		return getAllSite(true);
	}

	/** All sites, id to name; deleted sites too when activeOnly is false. */
	public Map<Long, String> getAllSite(boolean activeOnly) throws Exception
	{
		// With activeOnly false, no criteria are passed and deleted sites are included.
		return toSiteMap(getSitesDO(activeOnly ? activeSites() : null));
	}

	public String getSiteName(Long siteId) throws Exception
	{
		if(siteId == null)
		{
			return null;
		}
		// Reads SDOrganization directly, so a deleted site still resolves to its name.
		Row row = DataAccessUtil.getInstance().get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL)).getFirstRow("SDOrganization");
		return row == null ? null : (String) row.get("NAME");
	}

	public Long getSiteId(String siteName) throws Exception
	{
		// Matched ignoring case and without the active filter, so a deleted site can match. With
		// duplicates, the first name in order wins.
		Iterator it = getSitesDO(new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL, false)).getRows("SDOrganization");
		return it.hasNext() ? (Long) ((Row) it.next()).get("ORG_ID") : null;
	}

	/** The sites the technician is mapped to (UserSiteMapping), id to name; every site for an administrator. */
	public Map<Long, String> getUserSites(Long userId) throws Exception
	{
		// No user, an administrator, or a user without the restriction role gets every active
		// site.
		if(userId == null || isUserContainsRole("SDAdmin", userId) || !isUserContainsRole("Restrict site access", userId))
		{
			return getAllActiveSites();
		}
		Vector mapped = new Vector();
		Iterator it = DataAccessUtil.getInstance().get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL)).getRows("UserSiteMapping");
		while(it.hasNext())
		{
			mapped.add(((Row) it.next()).get("SITEID"));
		}
		Map<Long, String> sites = new LinkedHashMap<>();
		// The mapped ids are intersected with the active sites, which drops deleted sites and
		// keeps name order. For example, mapped {3, 7} with active {3: A, 5: B} gives {3: A}.
		for(Map.Entry<Long, String> e : getAllActiveSites().entrySet())
		{
			if(mapped.contains(e.getKey()))
			{
				sites.put(e.getKey(), e.getValue());
			}
		}
		return sites;
	}

	public Map<Long, String> getUserSites(Long userId, String module) throws Exception
	{
		return getUserSites(userId);
	}

	public Vector getAllUserSites(Long userId, String module) throws Exception
	{
		return new Vector(getUserSites(userId, module).keySet());
	}

	/** The ids of the sites the user (the signed-in user for null) works in. */
	public Vector getSites(Long userId) throws Exception
	{
		// A null user means the thread's user, resolved before the lookup.
		return new Vector(getUserSites(userId == null ? getUserId() : userId).keySet());
	}

	/** The ids of the sites the user may administer: all for SDAdmin, the mapped ones for a site admin. */
	public Vector getSites(Long userId, String purpose) throws Exception
	{
		Long user = userId == null ? getUserId() : userId;
		// Administrators get every active site. Site administrators get their raw UserSiteMapping
		// ids, which are not filtered for deleted sites. Anyone else gets an empty vector.
		if(isUserContainsRole("SDAdmin", user))
		{
			return new Vector(getAllActiveSites().keySet());
		}
		if(!isUserContainsRole("SDSiteAdmin", user))
		{
			return new Vector();
		}
		Vector sites = new Vector();
		Iterator it = DataAccessUtil.getInstance().get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), user, QueryConstants.EQUAL)).getRows("UserSiteMapping");
		while(it.hasNext())
		{
			sites.add(((Row) it.next()).get("SITEID"));
		}
		return sites;
	}

	/** The sites (SiteDefinition, SDOrganization rows) whose settings the user may see for the configuration. */
	public DataObject getSitesForUser(Long userId, int configId, boolean activeOnly) throws Exception
	{
		Criteria criteria = activeOnly ? activeSites() : null;
		if(!isUserContainsRole("SDAdmin", userId))
		{
			Vector sites = getSites(userId, "AdminSettings");
			// An empty list becomes {-1}, so the IN always has a value and, with no sites, matches
			// only a site whose id is -1. Administrators skip this filter entirely.
			Criteria userSites = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), sites.isEmpty() ? new Long[]{-1L} : sites.toArray(), QueryConstants.IN);
			criteria = criteria == null ? userSites : criteria.and(userSites);
		}
		return getSitesDO(criteria);
	}

	/** The site whose settings of this configuration the site uses (REFER_TO_SITE_ID); the site itself when it has its own. */
	public Long getReferedSiteID(Long siteId, int configId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, QueryConstants.EQUAL));
		Row row = DataAccessUtil.getInstance().get("SiteConfigSettings", criteria).getFirstRow("SiteConfigSettings");
		// Only one hop is followed. If site 4 refers to 2 and site 2 refers to 1, the answer for 4
		// is still 2.
		return row == null || row.get("REFER_TO_SITE_ID") == null ? siteId : (Long) row.get("REFER_TO_SITE_ID");
	}

	/** Each active site with the site it refers to for the configuration (null: the default settings). */
	public HashMap getPureReferedSites(Integer configId) throws Exception
	{
		HashMap refers = new HashMap();
		Iterator it = DataAccessUtil.getInstance().get("SiteConfigSettings", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, QueryConstants.EQUAL)).getRows("SiteConfigSettings");
		Map<Long, Long> stored = new HashMap<>();
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			stored.put((Long) row.get("SITEID"), (Long) row.get("REFER_TO_SITE_ID"));
		}
		// Every active site becomes a key, and those without a stored row map to null. Rows stored
		// for deleted sites are ignored.
		for(Long siteId : getAllActiveSites().keySet())
		{
			refers.put(siteId, stored.get(siteId));
		}
		return refers;
	}

	/** The site of a requester: the site of the department the user belongs to; -1 when none. */
	public Long getUserSite(Long userId) throws Exception
	{
		Long deptId = getUserDeptID(userId);
		if(deptId == null)
		{
			// Returns -1 rather than null when there is no department, no department row or no
			// site. getRequesterSite maps -1 back to null.
			return -1L;
		}
		Row dept = DataAccessUtil.getInstance().get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL)).getFirstRow("DepartmentDefinition");
		return dept == null || dept.get("SITEID") == null ? -1L : (Long) dept.get("SITEID");
	}

	public Long getRequesterSite(Long userId) throws Exception
	{
		Long siteId = getUserSite(userId);
		// The unboxing comparison is safe because getUserSite never returns null.
		return siteId == -1L ? null : siteId;
	}

	public String getRequesterSiteName(long userId) throws Exception
	{
		// The long argument is boxed; a requester with no site gives null through getSiteName.
		return getSiteName(getRequesterSite(userId));
	}

	public Long getUserDeptID(Long userId) throws Exception
	{
		if(userId == null)
		{
			return null;
		}
		// A user in several departments gets the first department row found.
		Row row = DataAccessUtil.getInstance().get("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL)).getFirstRow("UserDepartment");
		return row == null ? null : (Long) row.get("DEPTID");
	}

	public String getDepartmentName(Long deptId) throws Exception
	{
		if(deptId == null)
		{
			return null;
		}
		Row row = DataAccessUtil.getInstance().get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL)).getFirstRow("DepartmentDefinition");
		return row == null ? null : (String) row.get("DEPTNAME");
	}

	public String getDeptName(Long deptId) throws Exception
	{
		return getDepartmentName(deptId);
	}

	public String getUserDeptName(Long userId) throws Exception
	{
		return getDepartmentName(getUserDeptID(userId));
	}

	/** Departments matching the criteria, id to "name" or "name, site" when the department has a site. */
	public HashMap getDeptSiteList(Criteria criteria) throws Exception
	{
		Criteria active = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), null, QueryConstants.EQUAL));
		// The not-deleted filter is always added, so a caller's criteria cannot bring back deleted
		// departments.
		DataObject depts = DataAccessUtil.getInstance().get("DepartmentDefinition", criteria == null ? active : criteria.and(active));
		// Site names include deleted sites, so a department in a deleted site still shows its
		// site. An id not in the map leaves the name alone, for example "IT" rather than "IT,
		// North".
		Map<Long, String> sites = getAllSite(false);
		HashMap map = new HashMap();
		Iterator it = depts.getRows("DepartmentDefinition");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			String site = row.get("SITEID") == null ? null : sites.get(row.get("SITEID"));
			map.put(row.get("DEPTID"), site == null ? row.get("DEPTNAME") : row.get("DEPTNAME") + ", " + site);
		}
		return map;
	}

	/** Adds the site tables (Resources→SiteDefinition/SDOrganization by SITEID) to an asset query. */
	public void addSiteTables(SelectQuery query, String keyColumn, String baseTable)
	{
		// Left joins keep rows that have no site, and only the organization name is added to the
		// select list. baseTable must have a SITEID column.
		query.addJoin(new Join(baseTable, "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
	}

	/** Limits the query to the site, or with no site to the sites the user works in (rows in no site too). */
	public void addSiteCriteria(SelectQuery query, Long siteId, Long userId) throws Exception
	{
		// An explicit site always wins through the two-argument overload. With no site and no
		// restriction, the query is left as it is.
		if(siteId != null || !isRestrictedAccess())
		{
			if(siteId != null)
			{
				addSiteCriteria(query, siteId);
			}
			return;
		}
		String table = query.getTableList().get(0).getTableName();
		Vector sites = getSites(userId);
		Criteria site = new Criteria(Column.getColumn(table, "SITEID"), null, QueryConstants.EQUAL);
		if(!sites.isEmpty())
		{
			// The first table of the query is filtered, for example to SITEID IS NULL OR SITEID IN
			// (3, 7). A user with no sites sees only rows in no site.
			site = site.or(new Criteria(Column.getColumn(table, "SITEID"), sites.toArray(), QueryConstants.IN));
		}
		query.setCriteria(query.getCriteria() == null ? site : query.getCriteria().and(site));
	}

	/** Limits the query's base table to the site; a null site means rows in no site. */
	public void addSiteCriteria(SelectQuery query, Long siteId)
	{
		String table = query.getTableList().get(0).getTableName();
		Criteria site = new Criteria(Column.getColumn(table, "SITEID"), siteId, QueryConstants.EQUAL);
		// The condition is ANDed onto the current criteria, so a caller that calls setCriteria
		// afterwards drops it.
		query.setCriteria(query.getCriteria() == null ? site : query.getCriteria().and(site));
	}

	/**
	 * Limits the query to the site, else (restricted access) to the user's sites, on the module's
	 * site column: Resources.SITEID for "CI" (assets), the base table's for others. includeNoSite
	 * also keeps the rows in no site.
	 */
	public void addSiteCriteria(SelectQuery query, Long siteId, Long userId, String module, boolean includeNoSite) throws Exception
	{
		if(siteId == null && !isRestrictedAccess())
		{
			return;
		}
		// For "CI" the Resources table must already be joined into the query; other modules filter
		// the first table.
		String table = "CI".equalsIgnoreCase(module) ? "Resources" : query.getTableList().get(0).getTableName();
		Criteria site;
		if(siteId != null)
		{
			site = new Criteria(Column.getColumn(table, "SITEID"), siteId, QueryConstants.EQUAL);
		}
		else
		{
			Vector sites = getSites(userId);
			// Unlike the three-argument overload, a user with no sites gets IN {-1}, and rows in
			// no site are kept only when includeNoSite is set.
			site = new Criteria(Column.getColumn(table, "SITEID"), sites.isEmpty() ? new Long[]{-1L} : sites.toArray(), QueryConstants.IN);
			if(includeNoSite)
			{
				site = site.or(new Criteria(Column.getColumn(table, "SITEID"), null, QueryConstants.EQUAL));
			}
		}
		query.setCriteria(query.getCriteria() == null ? site : query.getCriteria().and(site));
	}

	// ---------------------------------------------------------------- licence and build

	/** The licence edition from the licence reader, e.g. Standard, Professional or Enterprise. */
	public String getLicenseType()
	{
		return Wield.getInstance().getLicenseTypeString();
	}

	public static boolean isMSPLicense()
	{
		// The product category is compared ignoring case.
		return "MSP".equalsIgnoreCase(MDHLicense.getProductCategory());
	}

	public static boolean isSCPLicense()
	{
		return MDHLicense.isSCPLicense();
	}

	public static boolean isMSPOrSCP()
	{
		return isMSPLicense() || isSCPLicense();
	}

	public boolean isMSPBuild()
	{
		return isMSPLicense();
	}

	public static boolean isIT360()
	{
		return isIT360;
	}

	/** The asset-only product (build.type=AssetExplorer in servicedesk.properties). */
	public boolean isAssetBuild()
	{
		// A missing property counts as not asset-only, so isServiceDeskBuild is then true.
		return "AssetExplorer".equalsIgnoreCase(SDDataManager.getInstance().getProperty("build.type"));
	}

	public boolean isServiceDeskBuild()
	{
		return !isAssetBuild();
	}

	/** The licence's details (LicenseDetails properties of the reader), NoOfDevices always present. */
	public ConcurrentHashMap getLicenseProperties()
	{
		ConcurrentHashMap props = new ConcurrentHashMap();
		Properties details = Wield.getInstance().getModuleProperties("LicenseDetails");
		if(details != null)
		{
			props.putAll(details);
		}
		// NoOfDevices is set to "0" only when the reader gave none. LicenseType is always
		// overwritten with the reader's user type as text.
		props.putIfAbsent("NoOfDevices", "0");
		props.put("LicenseType", String.valueOf(Wield.getInstance().getUserType()));
		return props;
	}

	/** The licences the reader holds for helpdesks (module ESMLicenses: name=Edition,NoOfUsers). */
	public JSONObject getAvailableLicense()
	{
		JSONObject result = new JSONObject();
		Properties licenses = Wield.getInstance().getModuleProperties("ESMLicenses");
		if(licenses != null && !licenses.isEmpty())
		{
			JSONObject all = new JSONObject();
			for(String name : licenses.stringPropertyNames())
			{
				String[] parts = licenses.getProperty(name).split(",");
				// A value such as "Enterprise,50" becomes Edition Enterprise and NoOfUsers 50. A
				// value without a comma gets NoOfUsers "0".
				all.put(name, new JSONObject().put("Edition", parts[0].trim()).put("NoOfUsers", parts.length > 1 ? parts[1].trim() : "0"));
			}
			// All licences sit in one object inside a one-element array. With no licences the
			// result is an empty object.
			result.put("license_details", new JSONArray().put(all));
		}
		return result;
	}

	/** Edition and technician count of the named licence; the base licence's for a name the reader lacks. */
	public JSONObject getLicenseDetails(String licenseName, Long helpdeskId)
	{
		JSONArray available = getAvailableLicense().optJSONArray("license_details");
		// Only the array's first element is searched, matching how getAvailableLicense builds it.
		JSONObject license = available == null || licenseName == null ? null : available.getJSONObject(0).optJSONObject(licenseName);
		if(license == null)
		{
			Map props = getLicenseProperties();
			// The fallback takes the base edition and the LicenseDetails user count, else "0". A
			// missing edition becomes JSONObject.NULL so the key stays present.
			license = new JSONObject().put("Edition", getLicenseType() == null ? JSONObject.NULL : getLicenseType()).put("NoOfUsers", props.containsKey("NoOfUsers") ? props.get("NoOfUsers") : "0");
		}
		// The name and helpdesk id are always added, and a null helpdesk becomes JSON null.
		return license.put("name", licenseName).put("helpdesk_id", helpdeskId == null ? JSONObject.NULL : helpdeskId);
	}

	/**
	 * A module is on unless an administrator turned it off (ModuleSettings.ISENABLED false); a module
	 * sold separately is on only when the licence holds it.
	 */
	public boolean isModuleEnabled(String moduleName)
	{
		// The licence check for add-ons comes before the database, so an unlicensed add-on never
		// reads ModuleSettings.
		if(ADD_ON_MODULES.contains(moduleName) && !Wield.getInstance().isModulePresent(moduleName))
		{
			return false;
		}
		try
		{
			Row row = DataAccessUtil.getInstance().get("ModuleSettings", new Criteria(Column.getColumn("ModuleSettings", "MODULENAME"), moduleName, QueryConstants.EQUAL)).getFirstRow("ModuleSettings");
			// A missing row or an unset ISENABLED counts as on. A read failure, by contrast,
			// counts as off.
			return row == null || !Boolean.FALSE.equals(row.get("ISENABLED"));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Unable to read the module setting of " + moduleName, e);
			return false;
		}
	}

	public boolean isCMDBEnabled(HttpServletRequest request)
	{
		return isModuleEnabled("CMDBModule");
	}

	public boolean isPurchaseRequestEnabled()
	{
		// Both the module switch and the explicit setting "true" are required.
		return isModuleEnabled("Purchase") && "true".equalsIgnoreCase(getGlobalConfigParamValue("Purchase", "PURCHASE_REQUEST_ENABLED"));
	}

	public boolean isCTIEnabled()
	{
		return "true".equalsIgnoreCase(getGlobalConfigParamValue("CTI", "IS_CTI_ENABLED"));
	}

	public boolean isDCSettingsEnabled()
	{
		return isModuleEnabled("Assets") && "true".equalsIgnoreCase(getGlobalConfigParamValue("DCSettings", "IS_DC_SETTINGS_ENABLED"));
	}

	public boolean isJumptoSettingsEnabled()
	{
		// On unless the setting is explicitly "false", so an unset value shows it; CTI, above,
		// needs an explicit "true".
		return !"false".equalsIgnoreCase(getGlobalConfigParamValue("Technician", "JUMP_TO_SETTINGS"));
	}

	/** The modules the signed-in user may open, as header tabs (name and url). */
	public JSONArray getModulesJson(HttpServletRequest request, boolean isRemote)
	{
		// Each entry is module name, tab URL and the role that grants the tab. The array's order
		// is the tab order.
		String[][] modules = {{"Requests", "/WOListView.do", "ViewRequests"}, {"ProblemModule", "/ProblemListView.do", "ViewProblems"}, {"ChangeModule", "/ChangeListView.do", "ViewChanges"}, {"Projects", "/ProjectsList.do", "ViewProjects"}, {"Assets", "/AssetHome.do", "ViewInventoryWS"}, {"CMDBModule", "/CMDBAction.do", "ViewCI"}, {"Purchase", "/PurchaseOrder.do", "ViewPurchaseOrder"}, {"Contracts", "/ContractDef.do", "ViewContract"}, {"Solutions", "/SolutionsHome.do", "ViewSolutions"}, {"Reports", "/Reports.do", "ViewReports"}};
		JSONArray tabs = new JSONArray();
		for(String[] module : modules)
		{
			// A tab needs its module on and either SDAdmin or the tab's role. Assets is never
			// shown when isRemote is set.
			if(isModuleEnabled(module[0]) && (isUserContainsRole("SDAdmin") || isUserContainsRole(module[2])) && !(isRemote && "Assets".equals(module[0])))
			{
				tabs.put(new JSONObject().put("name", module[0]).put("url", module[1]));
			}
		}
		return tabs;
	}

	/** Which sub-modules are on: releases, maintenance, space, service catalog, custom modules. */
	public JSONObject getSubModuleDetails()
	{
		JSONObject details = new JSONObject();
		for(String module : new String[]{"ChangeModule", "Maintenance", "Space", "ServiceCatalog", "Custom_Modules", "Projects", "Purchase", "Contracts"})
		{
			// Each value is the module's isModuleEnabled answer.
			details.put(module, isModuleEnabled(module));
		}
		return details;
	}

	/** The fixes (jar files) applied to this installation: the lib/fjar folder's jars with size and time. */
	public JSONArray getFjarList()
	{
		JSONArray list = new JSONArray();
		// The home directory is joined to "lib" without a separator, so it must already end with
		// one. A missing folder makes listFiles return null, giving an empty list.
		File[] jars = new File(getServerHomeDir() + "lib" + File.separator + "fjar").listFiles((dir, name) -> name.endsWith(".jar"));
		if(jars != null)
		{
			// File sorting is by path name, so the list is alphabetical.
			Arrays.sort(jars);
			for(File jar : jars)
			{
				list.put(new JSONObject().put("name", jar.getName()).put("size", jar.length()).put("modified_time", jar.lastModified()));
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- server

	public String getServerHomeDir()
	{
		return SDDataManager.getInstance().getRootDir();
	}

	public String getAttachmentPath()
	{
		String path = getGlobalConfigParamValue("Attachment", "ATTACHMENT_PATH");
		// As with lib/fjar, the home directory must end with a separator for this default path.
		return path != null ? path : getServerHomeDir() + "fileAttachments";
	}

	public static Integer getPort()
	{
		String port = null;
		try
		{
			// A stored WEB_PORT wins. A failure is logged at FINE and the server.port property is
			// used instead.
			port = GlobalConfigUtil.getInstance().getGlobalConfigValue("WEB_PORT", "Server_Properties");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.FINE, "No stored port", e);
		}
		// Integer.valueOf throws NumberFormatException when the chosen value is missing or not a
		// number.
		return Integer.valueOf(port != null ? port : SDDataManager.getInstance().getProperty("server.port"));
	}

	public String getScheme()
	{
		String scheme = getGlobalConfigParamValue("Server_Properties", "WEB_SCHEME");
		return scheme != null ? scheme : SDDataManager.getInstance().getProperty("server.scheme");
	}

	/** host:port this server is reached at (the configured DNS name, else server.host). */
	public String getSDWebUrl()
	{
		String host = getGlobalConfigParamValue("SDDnsName", "WEB_URL");
		if(host == null || host.isEmpty())
		{
			host = SDDataManager.getInstance().getProperty("server.host");
		}
		// A host that already holds ":" is taken to carry its port. For example, "helpdesk"
		// becomes "helpdesk:8080" when the port is 8080.
		return host.contains(":") ? host : host + ":" + getPort();
	}

	public String getSDWebUrlWithProtocol()
	{
		return getScheme() + "://" + getSDWebUrl();
	}

	/** Stores this server's port and scheme (from servicedesk.properties) as the running configuration. */
	public void setServerConfiguration() throws Exception
	{
		// Overwrites the stored values, so getPort and getScheme return these properties from then
		// on.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("WEB_PORT", "Server_Properties", SDDataManager.getInstance().getProperty("server.port"));
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("WEB_SCHEME", "Server_Properties", SDDataManager.getInstance().getProperty("server.scheme"));
	}

	public boolean isRemoteServer()
	{
		return isRemoteServer;
	}

	public void setRemoteServer(boolean remote)
	{
		isRemoteServer = remote;
	}

	/** Records the build the database was last started with; logs an upgrade when it changed. */
	public void checkGlobalConfigOldAndNewBuildNumber() throws Exception
	{
		// On a first start nothing is stored, so only the current build is saved and nothing is
		// logged. This must run after checkForBuildNumberMisMatch, which would otherwise read the
		// build just saved and never see a newer database.
		String stored = GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER", "SERVER_BUILD");
		String current = SDDataManager.getInstance().getBuildNumber();
		if(stored != null && !stored.equals(current))
		{
			// The previous build is saved as OLD_BUILD_NUMBER before BUILD_NUMBER is overwritten
			// below.
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("OLD_BUILD_NUMBER", "SERVER_BUILD", stored);
			populateSystemLog("Server", "Build", "Build changed from " + stored + " to " + current, "", 2, 2);
		}
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("BUILD_NUMBER", "SERVER_BUILD", current);
	}

	/** Fails when the database belongs to a newer build than this server. */
	public void checkForBuildNumberMisMatch() throws Exception
	{
		String stored = GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER", "SERVER_BUILD");
		String current = SDDataManager.getInstance().getBuildNumber();
		// Only an all-digit pair is compared. A stored 14300 against a current 14200 fails the
		// start, while a non-numeric or missing value skips the check.
		if(stored != null && current != null && stored.matches("\\d+") && current.matches("\\d+") && Long.parseLong(stored) > Long.parseLong(current))
		{
			// The failure is logged to the system log before the exception ends start-up.
			populateStartupFailure("The database belongs to build " + stored + ", newer than this server's build " + current);
			throw new Exception("Build number mismatch: database " + stored + ", server " + current);
		}
	}

	public void populateStartupFailure(String message)
	{
		populateErrorLog("Startup", message, "Server start-up failed");
	}

	// ---------------------------------------------------------------- global settings

	public DataObject getGlobalConfigCache() throws Exception
	{
		List<String> tables = Collections.singletonList("GlobalConfig");
		// The entry is dropped when GlobalConfig changes; until then every parameter comes from
		// this one cached DataObject.
		DataObject config = (DataObject) CacheUtil.getFromCache("GLOBALCONFIG_DO", tables, true);
		if(config == null)
		{
			// The null criteria loads every GlobalConfig row.
			config = DataAccessUtil.getInstance().get("GlobalConfig", (Criteria) null);
			CacheUtil.addToCache("GLOBALCONFIG_DO", config, tables);
		}
		return config;
	}

	/** The GlobalConfig value of the category and parameter (note the order), or null. */
	public String getGlobalConfigParamValue(String category, String parameter)
	{
		try
		{
			// The arguments are swapped into GlobalConfigUtil's order. A failed read returns null,
			// so it looks like an unset value and callers' defaults apply.
			return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Unable to read " + category + "/" + parameter, e);
			return null;
		}
	}

	public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter)
	{
		// Unset or unreadable gives false; only "true" in any case gives true.
		return Boolean.parseBoolean(getGlobalConfigParamValue(category, parameter));
	}

	public static void addOrUpdateGlobalConfig(String category, String parameter, String value) throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, value);
	}

	private String getSetting(String parameter, String defaultValue)
	{
		// Category RequestSettings, used by the request getters and setters below.
		return getSetting("RequestSettings", parameter, defaultValue);
	}

	private String getSetting(String category, String parameter, String defaultValue)
	{
		String value = getGlobalConfigParamValue(category, parameter);
		return value == null ? defaultValue : value;
	}

	private void setSetting(String parameter, String value) throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, "RequestSettings", value);
	}

	/**
	 * Each pair reads a RequestSettings value, with the shown default when unset, and stores the
	 * text as given.
	 */
	public String getReqReOpenOption() { return getSetting("ReqReOpenOption", "true"); }
	public void setReqReOpenOption(String value) throws Exception { setSetting("ReqReOpenOption", value); }
	public String getGlobalReqReOpenOption() { return getSetting("GlobalReqReOpenOption", "true"); }
	public void setGlobalReqReOpenOption(String value) throws Exception { setSetting("GlobalReqReOpenOption", value); }
	public String getReOpenAgingConf() { return getSetting("ReOpenAgingConf", "0"); }
	public void setReOpenAgingConf(String value) throws Exception { setSetting("ReOpenAgingConf", value); }
	public String getReqCloseOption() { return getSetting("ReqCloseOption", "false"); }
	public void setReqCloseOption(String value) throws Exception { setSetting("ReqCloseOption", value); }
	public String getOnholdOption() { return getSetting("OnholdOption", "false"); }
	public void setOnholdOption(String value) throws Exception { setSetting("OnholdOption", value); }
	public String getShowApprovalTab() { return getSetting("ShowApprovalTab", "true"); }
	public void setShowApprovalTab(String value) throws Exception { setSetting("ShowApprovalTab", value); }
	public String getStopTimer() { return getSetting("StopTimer", "false"); }
	public void setStopTimer(String value) throws Exception { setSetting("StopTimer", value); }
	/**
	 * A stored value that is not a number throws NumberFormatException.
	 */
	public Long getStopTimerStatus() { return Long.valueOf(getSetting("StopTimerStatus", "0")); }
	public void setStopTimerStatus(long status) throws Exception { setSetting("StopTimerStatus", String.valueOf(status)); }
	public String getAdvancedApprovalRestriction() { return getSetting("AdvancedApprovalRestriction", "none"); }
	public void setAdvancedApprovalRestriction(String value) throws Exception { setSetting("AdvancedApprovalRestriction", value); }
	public String getGlobalApprovalRestrictionType() { return getSetting("GlobalApprovalRestrictionType", "none"); }
	public void setGlobalApprovalRestrictionType(String value) throws Exception { setSetting("GlobalApprovalRestrictionType", value); }
	public boolean isMandateApprovalComments() { return Boolean.parseBoolean(getSetting("MandateApprovalComments", "false")); }
	public void setMandateApprovalComments(boolean value) throws Exception { setSetting("MandateApprovalComments", String.valueOf(value)); }
	public String getReqDetailOption() { return getSetting("ReqDetailOption", "Conversation"); }
	/**
	 * Unlike its neighbours, this reads the RequesterFeatures category.
	 */
	public String getReqSearchOption() { return getSetting("RequesterFeatures", "RequesterSearch", "All"); }
	/** The week start day that the settings screen saves (GlobalConfig CONFIGURED_WEEK_START_DAY). */
	public String getWeekStartDay()
	{
		// The category is CONFIGURED_WEEK_START_DAY and the parameter WEEK_START_DAY; unset means
		// Sunday.
		String value = getGlobalConfigParamValue("CONFIGURED_WEEK_START_DAY", "WEEK_START_DAY");
		return value == null ? "Sunday" : value;
	}
	public boolean showFreeAnswers() { return Boolean.parseBoolean(getSetting("Other_Solutions", "FREEANSWERS_LINK", "true")); }
	public String showTask() { return getSetting("RequesterFeatures", "RequesterTask", "true"); }
	public Boolean showProjAssociationtoRequester() { return Boolean.valueOf(getSetting("ProjectAssociation", "ShowtoRequester", "false")); }
	public boolean showInvalidRequestRulesInfo() { return Boolean.parseBoolean(getSetting("ShowInvalidRequestRulesInfo", "false")); }

	public static boolean isUnapprovedRequesterEnabled()
	{
		// Static access goes through the singleton; an unset value means off.
		return getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "UNAPPROVED_REQUESTER");
	}

	private String getAuthSetting(String parameter, String defaultValue)
	{
		String value = getGlobalConfigParamValue("Authentication", parameter);
		return value == null ? defaultValue : value;
	}

	/**
	 * All of these live in the Authentication category. Local authentication defaults to true, the
	 * others to false.
	 */
	public boolean isDynamicUserAdditionEnabled() { return Boolean.parseBoolean(getAuthSetting("DynamicUserAddition", "false")); }
	public void setDynamicUserAddition(String value) throws Exception { GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DynamicUserAddition", "Authentication", value); }
	public boolean isDynamicUserLoginEnabled() { return Boolean.parseBoolean(getAuthSetting("DynamicUserLogin", "false")); }
	public void setDynamicUserLogin(String value) throws Exception { GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DynamicUserLogin", "Authentication", value); }
	public boolean isEmailIDBasedUserImportEnabled() { return Boolean.parseBoolean(getAuthSetting("EmailIDBasedUserImport", "false")); }
	public void setEmailIDBasedUserImport(String value) throws Exception { GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EmailIDBasedUserImport", "Authentication", value); }
	public boolean isLocalAuthenticationEnabled() { return Boolean.parseBoolean(getAuthSetting("LocalAuthentication", "true")); }
	public void setLocalAuthentication(String value) throws Exception { GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("LocalAuthentication", "Authentication", value); }

	/** Saves whether local (password) sign-in stays allowed next to SSO, from input_data {"enabled": ...}. */
	public JSONObject getUpdateLocalAuthPass(HttpServletRequest request) throws Exception
	{
		// A missing input_data is treated as "{}", which leads to the failure reply. Text that is
		// not JSON throws JSONException.
		JSONObject input = new JSONObject(request.getParameter("input_data") == null ? "{}" : request.getParameter("input_data"));
		JSONObject result = new JSONObject();
		if(!input.has("enabled"))
		{
			return result.put("status", "Failure").put("message", "enabled is missing");
		}
		// getBoolean accepts a JSON boolean or the strings "true"/"false"; anything else throws
		// before anything is stored.
		setLocalAuthentication(String.valueOf(input.getBoolean("enabled")));
		// The change is logged with the signed-in user's name after it is saved.
		populateSystemLog("Admin", "Local Authentication", "Local authentication " + (input.getBoolean("enabled") ? "enabled" : "disabled") + " by " + getUserName(), "", 2, 2);
		return result.put("status", "Success");
	}

	public String getDefaultCurrency()
	{
		String currency = getGlobalConfigParamValue("Currency", "DEFAULT_CURRENCY");
		// Without a stored currency, the symbol of the JVM default locale's currency is used.
		return currency != null ? currency : java.util.Currency.getInstance(java.util.Locale.getDefault()).getSymbol();
	}

	public String getAttachmentConfigParamValue(String parameter)
	{
		return getGlobalConfigParamValue("AttachmentConfig", parameter);
	}

	/** A UI switch from servicedesk.properties ("ui.NAME"); shown unless set to false. */
	public String getUIConfigurationPropertyValue(String name)
	{
		String value = SDDataManager.getInstance().getProperty("ui." + name);
		// Any stored value is returned as it is; only a missing property becomes "true".
		return value == null ? "true" : value;
	}

	/** The setting configurations (ids) a site administrator may change, from GlobalConfig SiteAdmin/PermittedSettings. */
	public HashSet getSiteAdminPermittedSettings()
	{
		HashSet permitted = new HashSet();
		String value = getGlobalConfigParamValue("SiteAdmin", "PermittedSettings");
		if(value != null)
		{
			for(String id : value.split(","))
			{
				// For example, "12, 15,x" gives {12, 15}: pieces that are not digits are skipped
				// and blank pieces are ignored.
				if(id.trim().matches("\\d+"))
				{
					permitted.add(Integer.valueOf(id.trim()));
				}
			}
		}
		return permitted;
	}

	public String getSystemLanguage()
	{
		return getGlobalConfigParamValue("System", "LANGUAGE");
	}

	public HashMap getSelectedLanguages()
	{
		// The languages are copied into a new HashMap, so callers may change the result.
		return new HashMap(ResourcesUtil.getInstance().setLanguages(null));
	}

	// ---------------------------------------------------------------- user preferences

	public String getUserPreference(HttpServletRequest request, String name) throws Exception
	{
		Long userId = getLoggedInUserID(request);
		if(userId == null)
		{
			// A request without a user returns null and runs no query.
			return null;
		}
		Criteria criteria = new Criteria(Column.getColumn("UserPreference", "USERID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("UserPreference", "PREFNAME"), name, QueryConstants.EQUAL));
		Row row = DataAccessUtil.getInstance().get("UserPreference", criteria).getFirstRow("UserPreference");
		return row == null ? null : (String) row.get("PREFVALUE");
	}

	public void setUserPreference(HttpServletRequest request, String name, String value) throws Exception
	{
		Long userId = getLoggedInUserID(request);
		Criteria criteria = new Criteria(Column.getColumn("UserPreference", "USERID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("UserPreference", "PREFNAME"), name, QueryConstants.EQUAL));
		DataObject dataObject = DataAccessUtil.getInstance().get("UserPreference", criteria);
		Row row = dataObject.getFirstRow("UserPreference");
		// An upsert: the first value for a name adds a row, and later values update it.
		if(row == null)
		{
			row = new Row("UserPreference");
			row.set("USERID", userId);
			row.set("PREFNAME", name);
			row.set("PREFVALUE", value);
			dataObject.addRow(row);
			DataAccessUtil.getInstance().add(dataObject);
		}
		else
		{
			row.set("PREFVALUE", value);
			dataObject.updateRow(row);
			DataAccessUtil.getInstance().update(dataObject);
		}
	}

	/** Removes the preference from every user who set it to this value (e.g. a deleted site). */
	public void removeUserPreference(String name, String value) throws Exception
	{
		// Both name and value must match, and the delete spans every user.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("UserPreference", "PREFNAME"), name, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("UserPreference", "PREFVALUE"), value, QueryConstants.EQUAL)));
	}

	/** A value kept in the user's session (e.g. the list view's count query). */
	public Object getFromLocalCache(String key, HttpServletRequest request)
	{
		// Uses getSession(false), so a request without a session returns null instead of creating
		// one.
		HttpSession session = request.getSession(false);
		return session == null ? null : session.getAttribute(key);
	}

	// ---------------------------------------------------------------- recent items

	/** The user's recently viewed items, newest first, as RECENTITEMS_* maps. */
	public Vector getAllRecentItems(Long userId, HttpServletRequest request) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("RecentItems"));
		query.addSelectColumn(Column.getColumn("RecentItems", "*"));
		query.setCriteria(new Criteria(Column.getColumn("RecentItems", "USERID"), userId, QueryConstants.EQUAL));
		// Newest first by ACCESSEDTIME; the loop stops after RECENT_ITEMS_LIMIT items even though
		// all rows are read.
		query.addSortColumn(new SortColumn(Column.getColumn("RecentItems", "ACCESSEDTIME"), false));
		Vector items = new Vector();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows("RecentItems");
		while(it.hasNext() && items.size() < RECENT_ITEMS_LIMIT)
		{
			Row row = (Row) it.next();
			HashMap<String, String> item = new HashMap<>();
			item.put("RECENTITEMS_URL", (String) row.get("URL"));
			item.put("RECENTITEMS_TITLE", (String) row.get("TITLE"));
			item.put("RECENTITEMS_MODULE", (String) row.get("MODULE"));
			item.put("RECENTITEMS_IMAGE", (String) row.get("IMAGE"));
			// String.valueOf turns a missing DETAILID into the text "null".
			item.put("RECENTITEMS_DETAILID", String.valueOf(row.get("DETAILID")));
			items.add(item);
		}
		return items;
	}

	/**
	 * Shared with pushRecentItemsToDB, so the trim keeps exactly what the list shows.
	 */
	private static final int RECENT_ITEMS_LIMIT = 20;

	/** Keeps only each user's newest recent items; run when the server stops. */
	public void pushRecentItemsToDB() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("RecentItems"));
		query.addSelectColumn(Column.getColumn("RecentItems", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("RecentItems", "ACCESSEDTIME"), false));
		Map<Object, Integer> counts = new HashMap<>();
		List<Long> old = new ArrayList<>();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows("RecentItems");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			// Rows come newest first for all users together. The 21st and later rows of each user
			// are marked, so a user with 23 rows loses the 3 oldest.
			if(counts.merge(row.get("USERID"), 1, Integer::sum) > RECENT_ITEMS_LIMIT)
			{
				old.add((Long) row.get("ITEMID"));
			}
		}
		if(!old.isEmpty())
		{
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RecentItems", "ITEMID"), old.toArray(new Long[0]), QueryConstants.IN));
		}
	}

	// ---------------------------------------------------------------- contact collection (security alert contact)

	/** The security alert contact on record (SecurityAlertContact): name, email and phone. */
	public HashMap getContactCollectionDetailsDO() throws Exception
	{
		HashMap contact = new HashMap();
		// Only the first contact row is read. An empty map means none is on record.
		Row row = DataAccessUtil.getInstance().get("SecurityAlertContact", (Criteria) null).getFirstRow("SecurityAlertContact");
		if(row != null)
		{
			contact.put("name", row.get("NAME"));
			contact.put("email", row.get("EMAILID"));
			contact.put("phone", row.get("PHONE"));
			contact.put("userid", row.get("USERID"));
		}
		return contact;
	}

	public void handleUserDeleteForContactCollection(Long userId) throws Exception
	{
		// Removes the contact row tied to the deleted user, if any.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SecurityAlertContact", "USERID"), userId, QueryConstants.EQUAL));
	}

	// ---------------------------------------------------------------- messages, errors and logs

	private static void appendMessage(HttpServletRequest request, String attribute, String message)
	{
		Object old = request.getAttribute(attribute);
		// Messages accumulate as HTML: two successes give "A<br>B".
		request.setAttribute(attribute, old == null ? message : old + "<br>" + message);
	}

	public static void addSuccessMessage(HttpServletRequest request, String message)
	{
		appendMessage(request, "operation_success", message);
	}

	public static void addInfoMessage(HttpServletRequest request, String message)
	{
		appendMessage(request, "operation_info", message);
	}

	/** Adds a failure message to the page; showErrorIcon marks it to be shown as an error. */
	public static void addFailureMessage(HttpServletRequest request, String message, boolean showErrorIcon)
	{
		appendMessage(request, "operation_failed", message);
		// The flag is per request, so the last failure message added decides the icon for all of
		// them.
		request.setAttribute("show_error_icon", showErrorIcon);
	}

	/** Shows the message the caller prepared for the error (keyed by its error string), else its default message. */
	public void handleException(int errorCode, HttpServletRequest request, Hashtable messages) throws Exception
	{
		// Lookup order: the caller's message for the error string, then its Default_Message, then
		// the table's message for the code.
		String errorString = getAdventNetErrorString(errorCode);
		// Hashtable.get throws on a null key, so an unknown code skips the first lookup.
		Object message = errorString == null ? null : messages.get(errorString);
		if(message == null)
		{
			message = messages.get("Default_Message");
		}
		addFailureMessage(request, message != null ? String.valueOf(message) : getAdventNetErrorMsg(errorCode), true);
	}

	/** Rolls back the thread's transaction if one is open; a failure is logged with the message. */
	public static void rollback(String message)
	{
		try
		{
			javax.transaction.TransactionManager tm = ResourcesUtil.getInstance().getUserTransaction();
			int status = tm.getStatus();
			// Only an active or rollback-marked transaction is rolled back; any other state is
			// left alone. A failure is logged, not rethrown.
			if(status == javax.transaction.Status.STATUS_ACTIVE || status == javax.transaction.Status.STATUS_MARKED_ROLLBACK)
			{
				tm.rollback();
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, message, e);
		}
	}

	private Row getErrorCodeRow(Criteria criteria) throws Exception
	{
		return DataAccessUtil.getInstance().get("AdventNetErrorCode", criteria).getFirstRow("AdventNetErrorCode");
	}

	/** The number of a named error (AdventNetErrorCode table); -1 when unknown. */
	public int getAdventNetErrorCode(String errorString) throws Exception
	{
		Row row = getErrorCodeRow(new Criteria(Column.getColumn("AdventNetErrorCode", "ERRORSTRING"), errorString, QueryConstants.EQUAL));
		// ERRORCODE is read as any Number and narrowed to int.
		return row == null ? -1 : ((Number) row.get("ERRORCODE")).intValue();
	}

	public String getAdventNetErrorString(Integer errorCode) throws Exception
	{
		Row row = getErrorCodeRow(new Criteria(Column.getColumn("AdventNetErrorCode", "ERRORCODE"), errorCode, QueryConstants.EQUAL));
		return row == null ? null : (String) row.get("ERRORSTRING");
	}

	/** The error's message in the signed-in user's language. */
	public String getAdventNetErrorMsg(String errorString) throws Exception
	{
		Row row = getErrorCodeRow(new Criteria(Column.getColumn("AdventNetErrorCode", "ERRORSTRING"), errorString, QueryConstants.EQUAL));
		// The stored message is an i18n key translated for the thread's user. An unknown error
		// string is returned as it is.
		return row == null ? errorString : getI18nMessage((String) row.get("ERRORMESSAGE"));
	}

	public String getAdventNetErrorMsg(int errorCode) throws Exception
	{
		Row row = getErrorCodeRow(new Criteria(Column.getColumn("AdventNetErrorCode", "ERRORCODE"), errorCode, QueryConstants.EQUAL));
		// An unknown code comes back as its number in text.
		return row == null ? String.valueOf(errorCode) : getI18nMessage((String) row.get("ERRORMESSAGE"));
	}

	public String getI18nMessage(String key)
	{
		// A new bundle is built per call; a key without a string comes back unchanged.
		return new SDResourceBundle(getUserId()).getString(key);
	}

	public SDResourceBundle getResourceBundleObject(HttpServletRequest request)
	{
		return new SDResourceBundle(request);
	}

	/** An error entry of the system log, ready to be added. */
	public Row getErrorRow(String message, String module, String probableCause)
	{
		// Uses the same type and operation values as populateErrorLog, plus the thread's helpdesk,
		// so both produce the same kind of entry.
		return ErrorLogUtil.getInstance().getLogRow(module, module, message, probableCause, 1, 0, null, MDHThreadLocal.getHelpdesk());
	}

	public void populateErrorLog(String module, String message, String probableCause)
	{
		// The module is passed as both module and sub-module.
		ErrorLogUtil.getInstance().populateSystemLogRetID(module, module, message, probableCause, 1, 0);
	}

	public void populateSystemLog(String module, String subModule, String message, String probableCause, int type, int operation)
	{
		ErrorLogUtil.getInstance().populateSystemLogRetID(module, subModule, message, probableCause, type, operation);
	}

	public void populateSystemLog(String module, String subModule, String message, String probableCause, int type, int operation, Long initiator)
	{
		ErrorLogUtil.getInstance().populateSystemLogRetID(module, subModule, message, probableCause, type, operation, initiator);
	}

	// ---------------------------------------------------------------- dates, times and numbers

	public static String getDefaultDateFormat()
	{
		String format = getInstance().getGlobalConfigParamValue("DATE_TIME_FORMAT", "DATE_FORMAT");
		return format != null ? format : "dd/MM/yyyy";
	}

	public static String getDefaultTimeFormat()
	{
		String format = getInstance().getGlobalConfigParamValue("DATE_TIME_FORMAT", "TIME_FORMAT");
		return format != null ? format : "hh:mm a";
	}

	/** The user's date-and-time pattern (SDUserProfile.DATEFORMAT), else the default date and time formats. */
	public static String getDateFormatForUser(Long userId) throws Exception
	{
		return ResourcesUtil.getInstance().getUserDateFormat(userId);
	}

	public Iterator getAvailableDateFormat()
	{
		return Arrays.asList("dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "dd-MM-yyyy", "MM-dd-yyyy", "yyyy-MM-dd", "dd.MM.yyyy", "MMM dd, yyyy", "EEE, MMM dd, yyyy").iterator();
	}

	public Iterator getAvailableTimeFormat()
	{
		return Arrays.asList("hh:mm a", "HH:mm", "hh:mm:ss a", "HH:mm:ss").iterator();
	}

	/** The time zones this server knows, id (TimeZoneUtil numbering) to "(GMT+hh:mm) zone". */
	public LinkedHashMap getAllTimeZones()
	{
		// Ids are numbered from 1 in the order TimeZoneUtil returns codes, so the third code gets
		// id 3.
		LinkedHashMap zones = new LinkedHashMap();
		String[] ids = TimeZoneUtil.getInstance().getTimeZoneCodes();
		for(int i = 0; i < ids.length; i++)
		{
			zones.put(Long.valueOf(i + 1), TimeZoneUtil.getInstance().getDisplayName(ids[i]));
		}
		return zones;
	}

	public Long getTimeZoneId(String timeZoneCode)
	{
		return TimeZoneUtil.getInstance().getTimeZoneId(timeZoneCode);
	}

	private static String format(Long userId, long time, String pattern) throws Exception
	{
		// A fresh SimpleDateFormat per call, as that class is not safe to share between threads.
		// An unknown zone id makes TimeZone fall back to GMT.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
		return format.format(new Date(time));
	}

	/** The time in the signed-in user's format and zone; defaultValue for a missing time. */
	public String getDateAsString(Long time, String defaultValue) throws Exception
	{
		return getDateAsString(getUserId(), time, defaultValue);
	}

	public static String getDateAsString(Long userId, Long time, String defaultValue) throws Exception
	{
		// Zero and negative times count as missing, so the epoch itself shows the default.
		return time == null || time <= 0 ? defaultValue : format(userId, time, getDateFormatForUser(userId));
	}

	/**
	 * As above; without withTime only the date part of the user's pattern is shown, and inGMT shows
	 * the day in GMT (dates kept as GMT midnight) instead of the user's zone.
	 */
	public static String getDateAsString(Long userId, Long time, String defaultValue, boolean withTime, boolean inGMT) throws Exception
	{
		if(time == null || time <= 0)
		{
			return defaultValue;
		}
		String pattern = getDateFormatForUser(userId);
		if(!withTime)
		{
			// Cuts from the first time letter (h, H, k, K, m, s, a), with the spaces or commas
			// before it, to the end. "dd/MM/yyyy hh:mm a" becomes "dd/MM/yyyy", and "MMM dd, yyyy,
			// HH:mm" becomes "MMM dd, yyyy".
			pattern = pattern.replaceFirst("[\\s,]*[hHkKmsa].*$", "");
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(inGMT ? TimeZone.getTimeZone("GMT") : TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
		return format.format(new Date(time));
	}

	/** The user's date-and-time pattern. */
	public static String getTimeFormatForUser(Long userId) throws Exception
	{
		return getDateFormatForUser(userId);
	}

	public static String getTimeAsString(Long userId, Long time, String defaultValue) throws Exception
	{
		return time == null || time <= 0 ? defaultValue : format(userId, time, getDateFormatForUser(userId));
	}

	public static String getClientTime(Long userId, Long time, String defaultValue, String pattern) throws Exception
	{
		return time == null || time <= 0 ? defaultValue : format(userId, time, pattern);
	}

	/** "date, time" in the default formats and the server's zone. */
	public String convertLongToDate(Long time) throws Exception
	{
		// The time is unboxed for format, so a null time throws NullPointerException rather than
		// returning a default.
		return format(null, time, getDefaultDateFormat()) + ", " + format(null, time, getDefaultTimeFormat());
	}

	public static Long getLongFromDate(String date, String timeZone, String pattern) throws Exception
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone(timeZone));
		// The text must match the pattern or ParseException is thrown. An unknown zone id parses
		// as GMT.
		return format.parse(date).getTime();
	}

	public static Double getDouble2Dec(Double value)
	{
		// BigDecimal.valueOf uses the double's shortest decimal text, so 2.675 rounds half-up to
		// 2.68.
		return value == null ? null : BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	public static String getDouble2DecStr(Double value)
	{
		// toPlainString keeps both places and avoids exponent notation: 3.1 gives "3.10".
		return value == null ? null : BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/** The number text cut (not rounded) to the given digits after the point. */
	public static String truncate(String number, int digits)
	{
		int dot = number.indexOf('.');
		if(dot < 0)
		{
			return number;
		}
		// truncate("12.3456", 2) gives "12.34", and digits 0 gives "12". Asking for more digits
		// than exist returns the whole text.
		return digits <= 0 ? number.substring(0, dot) : number.substring(0, Math.min(number.length(), dot + 1 + digits));
	}

	public boolean validateEmailID(String email)
	{
		return email != null && email.trim().matches("[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
	}

	public String getHTMLStrippedValue(String html)
	{
		// Integer.MAX_VALUE as the length means the stripped text is never shortened.
		return html == null ? null : com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString(html, Integer.MAX_VALUE);
	}

	public Column addMaxAggregateFunction(Column column)
	{
		Column max = column.maximum();
		max.setColumnName(column.getColumnName());
		// The MAX column keeps the original name and alias, so results are read under the same
		// name as the plain column.
		max.setColumnAlias(column.getColumnName());
		return max;
	}

	// ---------------------------------------------------------------- lists for pages

	/** The map as a list of [key, value] pairs, in the map's order. */
	public static ArrayList getAsArrayList(Map map)
	{
		ArrayList list = new ArrayList();
		for(Object o : map.entrySet())
		{
			Map.Entry e = (Map.Entry) o;
			// Each pair is its own mutable two-item list.
			list.add(new ArrayList(Arrays.asList(e.getKey(), e.getValue())));
		}
		return list;
	}

	/** The map as [key, value] pairs sorted by value, also set on the request under the name. */
	public static ArrayList getAsArrayList(Map map, HttpServletRequest request, String attribute)
	{
		// Sorts by value first, then publishes the same list on the request.
		ArrayList list = getAsArrayList(getInstance().getSortedMap(map));
		request.setAttribute(attribute, list);
		return list;
	}

	/** Like getAsArrayList, keeping the tree map's own key order. */
	public static ArrayList getAsArrayListTM(TreeMap map, HttpServletRequest request, String attribute)
	{
		// No re-sorting is done, so the TreeMap's key order is what the page gets.
		ArrayList list = getAsArrayList(map);
		request.setAttribute(attribute, list);
		return list;
	}

	/** [key, value] pairs sorted by value with the default entry (key defaultKey) first. */
	public static ArrayList getAsArrayListWithDefault(Map map, long defaultKey)
	{
		ArrayList list = new ArrayList();
		LinkedHashMap sorted = getInstance().getSortedMap(map);
		// defaultKey is boxed to Long, so a map keyed by Integer never matches. For example, {1:
		// B, 2: A, 0: Default} with 0 gives [0, Default], [2, A], [1, B].
		if(sorted.containsKey(defaultKey))
		{
			list.add(new ArrayList(Arrays.asList(defaultKey, sorted.remove(defaultKey))));
		}
		list.addAll(getAsArrayList(sorted));
		return list;
	}

	/** The map ordered by its values, alphabetically ignoring case. */
	public LinkedHashMap getSortedMap(Map map)
	{
		List<Map.Entry> entries = new ArrayList<>(map.entrySet());
		AlphabeticSortImpl byName = new AlphabeticSortImpl();
		// List.sort is stable, so equal values keep the map's original order.
		entries.sort((a, b) -> byName.compare(a.getValue(), b.getValue()));
		LinkedHashMap sorted = new LinkedHashMap();
		for(Map.Entry e : entries)
		{
			sorted.put(e.getKey(), e.getValue());
		}
		return sorted;
	}

	/**
	 * The product variant's class for a util (servicedesk.properties "util.class.KEY"), else the
	 * given default class; one instance each. Null when neither is set.
	 */
	public static Object getUtilClassInstance(String key, String defaultClassName)
	{
		String className = SDDataManager.getInstance().getProperty("util.class." + key);
		// A blank property counts as unset, so the default class is used.
		if(className == null || className.trim().isEmpty())
		{
			className = defaultClassName;
		}
		if(className == null)
		{
			return null;
		}
		final String name = className.trim();
		// The instance is cached by key, so later changes to the property or default are not seen.
		// A failure is wrapped in IllegalStateException, nothing is cached, and the next call
		// tries again.
		return UTIL_INSTANCES.computeIfAbsent(key, k -> {
			try
			{
				// Needs an accessible no-argument constructor.
				return Class.forName(name).getDeclaredConstructor().newInstance();
			}
			catch(Exception e)
			{
				throw new IllegalStateException("Unable to create " + name + " for " + k, e);
			}
		});
	}

	// ---------------------------------------------------------------- additional fields (UDF) and views

	/** The additional fields defined for the table (ColumnAliases rows). */
	public DataObject getUDFDO(String tableName) throws Exception
	{
		return DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL));
	}

	/** The table's additional fields, each a map of COLUMNNAME, ALIASNAME (label) and FIELD_TYPE. */
	public Vector getUserDefinedFields(String tableName) throws Exception
	{
		Vector fields = new Vector();
		// Fields are listed in the order ColumnAliases returns them.
		Iterator it = getUDFDO(tableName).getRows("ColumnAliases");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			HashMap field = new HashMap();
			field.put("COLUMNNAME", row.get("COLUMNNAME"));
			field.put("ALIASNAME", row.get("ALIASNAME"));
			field.put("FIELD_TYPE", row.get("FIELD_TYPE"));
			fields.add(field);
		}
		return fields;
	}

	/** The primary key column of a UDF table (e.g. CONTRACTID of Contract_Fields). */
	private static String getUDFKeyColumn(String tableName) throws Exception
	{
		// Each call opens a connection, which try-with-resources closes. The first primary-key
		// column reported for the upper-cased name is used, and a table with none throws.
		try(java.sql.Connection conn = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); java.sql.ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, tableName.toUpperCase()))
		{
			if(rs.next())
			{
				return rs.getString("COLUMN_NAME");
			}
		}
		throw new Exception("No primary key on " + tableName);
	}

	/** The row of a UDF table for the record, found by the table's primary key. */
	private Row getUDFRow(String tableName, Object recordId) throws Exception
	{
		String keyColumn = getUDFKeyColumn(tableName);
		// The record id goes through text to Long, so a non-numeric id throws
		// NumberFormatException.
		return DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, keyColumn), Long.valueOf(String.valueOf(recordId)), QueryConstants.EQUAL)).getFirstRow(tableName);
	}

	/** The table's additional fields with the record's values (VALUE) added. */
	public Vector getUDFWithValues(String tableName, String recordId) throws Exception
	{
		Vector fields = getUserDefinedFields(tableName);
		Row row = getUDFRow(tableName, recordId);
		for(Object o : fields)
		{
			HashMap field = (HashMap) o;
			// A record with no UDF row gets null for every field.
			field.put("VALUE", row == null ? null : row.get((String) field.get("COLUMNNAME")));
		}
		return fields;
	}

	/** Label to value of the given additional fields for the record. */
	public TreeMap getUDFColumValues(String tableName, Vector fields, Long recordId) throws Exception
	{
		TreeMap values = new TreeMap(new com.adventnet.servicedesk.common.CompareImpl());
		Row row = getUDFRow(tableName, recordId);
		for(Object o : fields)
		{
			HashMap field = (HashMap) o;
			Object value = row == null ? null : row.get((String) field.get("COLUMNNAME"));
			// Keyed by label in CompareImpl order; a missing value shows as "-". Two labels that
			// compare equal keep only the later value.
			values.put(field.get("ALIASNAME"), value == null ? "-" : value);
		}
		return values;
	}

	/**
	 * Puts the form's additional field values (getUDF_... getters named by each field's column) into
	 * the record's UDF row: a new row added to the DataObject, or on edit the stored row updated.
	 */
	public DataObject insertUDFProps(Object form, DataObject dataObject, Object recordId, Vector fields, String tableName, boolean isEdit) throws Exception
	{
		// An edit whose record has no stored row is treated as new, so a row is added instead.
		Row row = isEdit ? getUDFRow(tableName, recordId) : null;
		boolean update = row != null;
		if(!update)
		{
			row = new Row(tableName);
			row.set(getUDFKeyColumn(tableName), recordId);
		}
		for(Object o : fields)
		{
			String column = (String) ((HashMap) o).get("COLUMNNAME");
			// Each field needs a public no-argument getter named "get" plus the column name on the
			// form's class.
			Object value = form.getClass().getMethod("get" + column).invoke(form);
			// Blank or whitespace-only values are stored as null.
			row.set(column, value == null || String.valueOf(value).trim().isEmpty() ? null : value);
		}
		if(update)
		{
			// On edit a fresh copy is read, only the field columns are copied over, and the row is
			// saved at once. A new row is only added to the caller's DataObject and is saved when
			// the caller saves it.
			DataObject stored = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, getUDFKeyColumn(tableName)), Long.valueOf(String.valueOf(recordId)), QueryConstants.EQUAL));
			Row storedRow = stored.getFirstRow(tableName);
			for(Object o : fields)
			{
				String column = (String) ((HashMap) o).get("COLUMNNAME");
				storedRow.set(column, row.get(column));
			}
			stored.updateRow(storedRow);
			DataAccessUtil.getInstance().update(stored);
		}
		else
		{
			dataObject.addRow(row);
		}
		return dataObject;
	}

	/** Records that the user opened the item (RecentItems), newest first; a repeat visit moves it to the top. */
	public void updateRecentItemsList(Object itemId, String module, Long userId) throws Exception
	{
		// One row per user, module and item; the id goes through text to Long, so it must be
		// numeric.
		Criteria criteria = new Criteria(Column.getColumn("RecentItems", "USERID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RecentItems", "MODULE"), module, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RecentItems", "DETAILID"), Long.valueOf(String.valueOf(itemId)), QueryConstants.EQUAL));
		DataObject items = DataAccessUtil.getInstance().get("RecentItems", criteria);
		Row row = items.getFirstRow("RecentItems");
		if(row != null)
		{
			// A repeat visit only refreshes ACCESSEDTIME, which moves the item to the top of
			// getAllRecentItems.
			row.set("ACCESSEDTIME", System.currentTimeMillis());
			items.updateRow(row);
			DataAccessUtil.getInstance().update(items);
			return;
		}
		row = new Row("RecentItems");
		row.set("USERID", userId);
		row.set("MODULE", module);
		row.set("DETAILID", Long.valueOf(String.valueOf(itemId)));
		row.set("TITLE", module + " " + itemId);
		// Contract items get their own URL; others follow "/module.do?id=", for example
		// "/Problem.do?id=42".
		row.set("URL", "Contract".equals(module) ? "/ContractDef.do?mode=view&cID=" + itemId : "/" + module + ".do?id=" + itemId);
		row.set("ACCESSEDTIME", System.currentTimeMillis());
		items.addRow(row);
		// Rows are only added here; pushRecentItemsToDB trims them to the limit.
		DataAccessUtil.getInstance().add(items);
	}

	/** Outgoing mail can be sent: an enabled outgoing server (java mail, EWS or Graph) is saved. */
	public boolean isOutgoingMailConfigured() throws Exception
	{
		// Servers are checked in order and the first enabled one answers. Graph servers count only
		// when they are enabled and not marked incoming.
		for(String table : new String[]{"OutgoingMailServer", "OutgoingEWSServer"})
		{
			if(!DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL)).isEmpty())
			{
				return true;
			}
		}
		return !DataAccessUtil.getInstance().get("GraphMailServer", new Criteria(Column.getColumn("GraphMailServer", "ISINCOMING"), Boolean.FALSE, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("GraphMailServer", "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL))).isEmpty();
	}

	/** For a service-provider account: its own outgoing server (ACCOUNTID), else the common one. */
	public boolean isOutgoingMailConfigured(Long accountId) throws Exception
	{
		// The account's own enabled server is checked first; failing that, any enabled server
		// counts.
		if(accountId != null && !DataAccessUtil.getInstance().get("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer", "ACCOUNTID"), accountId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("OutgoingMailServer", "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL))).isEmpty())
		{
			return true;
		}
		return isOutgoingMailConfigured();
	}

	/** The default helpdesk's outgoing mail is configured (checked while working in that helpdesk). */
	public boolean isDefaultHelpDeskOutgoingMailConfigured() throws Exception
	{
		Long current = MDHThreadLocal.getHelpdesk();
		try
		{
			// The thread's helpdesk is switched to the default one only for this check. The
			// finally block restores the previous value even on failure, including a previous
			// null.
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			return isOutgoingMailConfigured();
		}
		finally
		{
			MDHThreadLocal.setHelpdeskId(current);
		}
	}

	/** The pick-list option of the field equal to the value ignoring case (UDFPickListValues); null when it is not an option. */
	public String validateAdditionalPickListValue(String tableName, String columnName, String value, String alias) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("UDFPickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("UDFPickListValues", "COLUMNNAME"), columnName, QueryConstants.EQUAL));
		Iterator it = DataAccessUtil.getInstance().get("UDFPickListValues", criteria).getRows("UDFPickListValues");
		while(it.hasNext())
		{
			String option = (String) ((Row) it.next()).get("VALUE");
			// Both sides are trimmed and compared ignoring case, and the stored option's own
			// spelling is returned: " high " gives "High".
			if(option != null && option.trim().equalsIgnoreCase(value.trim()))
			{
				return option;
			}
		}
		LOGGER.log(Level.INFO, "{0} is not an option of {1}", new Object[]{value, alias});
		return null;
	}

	/** The id (idColumn) of the parent table's row whose nameColumn is the name. */
	public Long getIDFromParentTable(String tableName, String nameColumn, String idColumn, String name) throws Exception
	{
		Row row = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, nameColumn), name, QueryConstants.EQUAL)).getFirstRow(tableName);
		// An exact name match; the id is read as any Number and widened to long.
		return row == null ? null : ((Number) row.get(idColumn)).longValue();
	}

	public Long getColumnConfigListId(String viewName) throws Exception
	{
		return getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", viewName);
	}

	/** id to name of the table's rows named viewName or a personalized copy of it (viewName_...). */
	private static LinkedHashMap<Long, String> getNamedWithPersonalized(String tableName, String nameColumn, String idColumn, String viewName) throws Exception
	{
		LinkedHashMap<Long, String> views = new LinkedHashMap<>();
		// Every row of the table is loaded and filtered here. "Requests" matches "Requests" and
		// "Requests_12" but not "RequestsAll".
		Iterator it = DataAccessUtil.getInstance().get(tableName, (Criteria) null).getRows(tableName);
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			String name = (String) row.get(nameColumn);
			if(name != null && (name.equals(viewName) || name.startsWith(viewName + "_")))
			{
				views.put(((Number) row.get(idColumn)).longValue(), name);
			}
		}
		return views;
	}

	public ArrayList<Long> getAllColumnConfigListIdsIncludingPersonalized(String viewName) throws Exception
	{
		return new ArrayList<>(getNamedWithPersonalized("ACColumnConfigurationList", "NAME", "NAME_NO", viewName).keySet());
	}

	public ArrayList<Long> getAllViewConfigurationIdsIncludingPersonalized(String viewName) throws Exception
	{
		return new ArrayList<>(getAllViewConfigurationMapIncludingPersonalized(viewName).keySet());
	}

	public static HashMap<Long, String> getAllViewConfigurationMapIncludingPersonalized(String viewName) throws Exception
	{
		return new HashMap<>(getNamedWithPersonalized("ViewConfiguration", "VIEWNAME", "VIEWNAME_NO", viewName));
	}

	// ---------------------------------------------------------------- schedules and start/stop work

	private Row getPeriodicRow(DataObject holder, String scheduleName) throws Exception
	{
		Row schedule = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL)).getFirstRow("Schedule");
		// The schedule is looked up by name, then its Periodic row is found within the given
		// DataObject rather than by a new query.
		return schedule == null ? null : holder.getRow("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), schedule.get("SCHEDULE_ID"), QueryConstants.EQUAL));
	}

	private DataObject getPeriodicDO(String scheduleName) throws Exception
	{
		Row schedule = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL)).getFirstRow("Schedule");
		// Null when no schedule has the name, which callers treat as nothing to update.
		return schedule == null ? null : DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), schedule.get("SCHEDULE_ID"), QueryConstants.EQUAL));
	}

	/** Starts a periodic schedule one period from now, so a task added at start-up does not run at once. */
	public void updatePeriodicSchedule(String scheduleName) throws Exception
	{
		DataObject periodic = getPeriodicDO(scheduleName);
		Row row = periodic == null ? null : getPeriodicRow(periodic, scheduleName);
		if(row == null)
		{
			return;
		}
		long period = ((Number) row.get("TIME_PERIOD")).longValue();
		String unit = String.valueOf(row.get("UNIT_OF_TIME")).toUpperCase();
		// The unit is matched by prefix, upper-cased: SEC, MIN and HOUR are recognised, and
		// anything else is read as days. A period of 30 in minutes starts 1,800,000 ms from now.
		java.util.concurrent.TimeUnit u = unit.startsWith("SEC") ? java.util.concurrent.TimeUnit.SECONDS : unit.startsWith("MIN") ? java.util.concurrent.TimeUnit.MINUTES : unit.startsWith("HOUR") ? java.util.concurrent.TimeUnit.HOURS : java.util.concurrent.TimeUnit.DAYS;
		row.set("START_DATE", new java.sql.Timestamp(System.currentTimeMillis() + u.toMillis(period)));
		periodic.updateRow(row);
		DataAccessUtil.getInstance().update(periodic);
	}

	/** Sets the backup schedule's period to the configured days (BACKUPSCHEDULE/BACKUP_INTERVAL_DAYS). */
	public void updateBackupPeriodicTime() throws Exception
	{
		String days = GlobalConfigUtil.getInstance().getGlobalConfigValue("BACKUP_INTERVAL_DAYS", "BACKUPSCHEDULE");
		DataObject periodic = getPeriodicDO("BackupSchedule");
		// Nothing changes when either the interval setting or the schedule is missing.
		Row row = periodic == null || days == null ? null : getPeriodicRow(periodic, "BackupSchedule");
		if(row != null)
		{
			// The stored days must be numeric or NumberFormatException is thrown; the unit is
			// forced to days.
			row.set("TIME_PERIOD", Integer.valueOf(days.trim()));
			row.set("UNIT_OF_TIME", "days");
			periodic.updateRow(row);
			DataAccessUtil.getInstance().update(periodic);
		}
	}

	/** Records whether a backup task is scheduled (BACKUPSCHEDULE/STATUS). */
	public void updateBackupScheduleStatus() throws Exception
	{
		Row schedule = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", QueryConstants.EQUAL)).getFirstRow("Schedule");
		// Counted as scheduled when any Task_Input row exists for the schedule.
		boolean scheduled = schedule != null && !DataAccessUtil.getInstance().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), schedule.get("SCHEDULE_ID"), QueryConstants.EQUAL)).isEmpty();
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("STATUS", "BACKUPSCHEDULE", scheduled ? "Scheduled" : "NotScheduled");
	}

	/** Stores the push-notification service key (conf/fcm-service.json) for the mobile apps, when the file exists. */
	public void loadFCMKeyToDB() throws Exception
	{
		// The conf directory is joined without a separator, so it must end with one. A missing
		// file leaves the stored value unchanged.
		File file = new File(SDDataManager.getInstance().getConfDir() + "fcm-service.json");
		if(file.exists())
		{
			String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
			// Parsing through JSONObject rejects invalid JSON with an exception and stores the
			// compact form.
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("FCM_SERVICE_JSON", "MobileNotification", new JSONObject(json).toString());
		}
	}

	/** Marks the product-usage tracker stopped, with the time, when the server shuts down. */
	public void stopMETracker() throws Exception
	{
		// The stop time is stored as epoch milliseconds in text.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("LAST_STOPPED_TIME", "METracker", String.valueOf(System.currentTimeMillis()));
	}
}
