/*
 * Answers role and membership questions for users. getUserRoles resolves the user's login to an
 * account id and reads that account's role ids from SDAuthorizedRole. It then expands them through
 * AaaImpliedRole until no new role appears and turns the ids into AaaRole names. Both the account
 * id and the role names are cached per user, so the removal methods must run when logins or role
 * grants change. A per-thread key role set overrides the stored roles for the thread's own user.
 * The portal checks query PortalUsers and PortalTechnicians, narrowed by the helpdesk held in
 * MDHThreadLocal.
 */
package com.calvodex.mdh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The users' roles and accounts: roles granted to the user's account (AaaLogin, AaaAccount,
 * AaaAuthorizedRole, AaaRole) plus the roles those imply (AaaImpliedRole), kept in a small
 * least-recently-used cache per user.
 */
public class MDHUsers
{
	private static final Logger LOGGER = Logger.getLogger(MDHUsers.class.getName());
	private static final MDHUsers INSTANCE = new MDHUsers();
	private static final int CACHE_SIZE = 500;
	/**
	 * The third argument makes the map access-ordered, so every read moves an entry to the end.
	 * removeEldestEntry then drops the least recently used user once a put brings it to 501
	 * entries. The map is wrapped as synchronized because request threads share it.
	 */
	private final Map<Long, Set<String>> roleCache = Collections.synchronizedMap(new LinkedHashMap<Long, Set<String>>(16, 0.75f, true)
	{
		protected boolean removeEldestEntry(Map.Entry<Long, Set<String>> eldest)
		{
			return size() > CACHE_SIZE;
		}
	});
	/**
	 * This map has no size bound; entries leave it only through removeAccountIdCache.
	 */
	private final Map<Long, Long> accountIdCache = new ConcurrentHashMap<>();
	/** The roles the thread's user acts with when its request signed in with an integration key, else null. */
	private static final ThreadLocal<Set<String>> KEY_ROLES = new ThreadLocal<>();

	public static MDHUsers getInstance()
	{
		return INSTANCE;
	}

	public Long getUserId()
	{
		return ServiceDeskUtil.getInstance().getUserId();
	}

	/** The account id of the user's login, cached. */
	public Long getAccountId(Long userId) throws Exception
	{
		Long accountId = accountIdCache.get(userId);
		if(accountId == null)
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
			DataObject dataObject = DataAccessUtil.getInstance().get(query);
			// A user without a login row gets null, which is not cached, so every call for that
			// user queries again.
			accountId = dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("AaaAccount", "ACCOUNT_ID");
			if(accountId != null)
			{
				accountIdCache.put(userId, accountId);
			}
		}
		return accountId;
	}

	public void removeAccountIdCache(Long userId)
	{
		accountIdCache.remove(userId);
		roleCache.remove(userId);
	}

	/** The names of all roles the user holds, directly or implied. */
	public Set<String> getUserRoles(Long userId)
	{
		if(userId == null)
		{
			return Collections.emptySet();
		}
		// Key roles apply only when the question is about the thread's own user; other users still
		// get their stored roles.
		if(KEY_ROLES.get() != null && userId.equals(getUserId()))
		{
			return KEY_ROLES.get();
		}
		Set<String> roles = roleCache.get(userId);
		if(roles == null)
		{
			try
			{
				roles = readRoles(userId);
				// The result is cached only after a successful read. After a failure the empty set
				// below is not cached, so the next call retries.
				roleCache.put(userId, roles);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "Unable to read the roles of user " + userId, e);
				return Collections.emptySet();
			}
		}
		return roles;
	}

	private Set<String> readRoles(Long userId) throws Exception
	{
		Set<Long> roleIds = new HashSet<>();
		Long accountId = getAccountId(userId);
		if(accountId != null)
		{
			// With no account there are no direct roles, and withImplied then returns an empty set
			// without querying.
			Iterator it = DataAccessUtil.getInstance().get("SDAuthorizedRole", new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL)).getRows("SDAuthorizedRole");
			while(it.hasNext())
			{
				roleIds.add((Long) ((Row) it.next()).get("ROLE_ID"));
			}
		}
		return withImplied(roleIds);
	}

	/** Makes the thread's user act with the given roles (an integration key's) and those they imply instead of its own; null ends that. */
	public void setKeyRoles(List<String> roles)
	{
		if(roles == null)
		{
			KEY_ROLES.remove();
			return;
		}
		Set<Long> roleIds = new HashSet<>();
		try
		{
			// An empty list skips the query, which avoids an IN with no values. It leaves an empty
			// set, which still overrides the user's own roles rather than ending the override.
			Iterator it = roles.isEmpty() ? Collections.emptyIterator() : DataAccessUtil.getInstance().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roles.toArray(new String[0]), QueryConstants.IN)).getRows("AaaRole");
			while(it.hasNext())
			{
				roleIds.add((Long) ((Row) it.next()).get("ROLE_ID"));
			}
			KEY_ROLES.set(withImplied(roleIds));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Unable to read the roles of an integration key", e);
			// A failed lookup leaves the thread's user with no roles at all, not with its stored
			// ones.
			KEY_ROLES.set(Collections.emptySet());
		}
	}

	/** The names of the roles and of all the roles they imply. */
	private Set<String> withImplied(Set<Long> roleIds) throws Exception
	{
		// Adds every implied id to the caller's set in place, with one query per level. Example:
		// start with {1}, where 1 implies 2, and 2 implies 1 and 3. The first pass adds 2. The
		// second adds 3 and skips 1 as already present. The third finds nothing and ends the loop,
		// giving {1,2,3}. Only new ids are queued, so a cycle cannot loop forever.
		List<Long> pending = new ArrayList<>(roleIds);
		while(!pending.isEmpty())
		{
			Iterator it = DataAccessUtil.getInstance().get("AaaImpliedRole", new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), pending.toArray(new Long[0]), QueryConstants.IN)).getRows("AaaImpliedRole");
			pending.clear();
			while(it.hasNext())
			{
				Long implied = (Long) ((Row) it.next()).get("IMPLIEDROLE_ID");
				if(roleIds.add(implied))
				{
					pending.add(implied);
				}
			}
		}
		Set<String> names = new HashSet<>();
		// An empty id set skips the name query and gives an empty set.
		if(!roleIds.isEmpty())
		{
			Iterator it = DataAccessUtil.getInstance().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleIds.toArray(new Long[0]), QueryConstants.IN)).getRows("AaaRole");
			while(it.hasNext())
			{
				names.add((String) ((Row) it.next()).get("NAME"));
			}
		}
		return names;
	}

	public boolean isUserContainsRole(String role)
	{
		// With no current user, getUserRoles returns an empty set, so this gives false.
		return getUserRoles(getUserId()).contains(role);
	}

	/** The users whose accounts hold the role directly. */
	public List<Long> getUsersWithRole(String role) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		query.addSelectColumn(Column.getColumn("SDAuthorizedRole", "*"));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
		// Only direct grants match here; a user who has the role only as an implied role is not
		// listed.
		query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), role, QueryConstants.EQUAL));
		List<Long> users = new ArrayList<>();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows("AaaLogin");
		while(it.hasNext())
		{
			users.add((Long) ((Row) it.next()).get("USER_ID"));
		}
		return users;
	}

	/** Drops the cached roles of the account's user (after a role of the helpdesk changed). */
	public void removeUserRolesFromLRU(Long accountId, Long helpdeskId)
	{
		for(Map.Entry<Long, Long> e : accountIdCache.entrySet())
		{
			if(e.getValue().equals(accountId))
			{
				roleCache.remove(e.getKey());
			}
		}
		if(!accountIdCache.containsValue(accountId))
		{
			// When the account's user is not in the id cache, its roles cannot be located, so
			// every cached role set is dropped.
			roleCache.clear();
		}
	}

	/** True when the user belongs to the current helpdesk (PortalUsers). */
	public boolean isPortalUser(Long userId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL);
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		// Without a helpdesk, or in the ESM directory, the check matches membership in any
		// helpdesk.
		if(helpdeskId != null && !MDHThreadLocal.isESMDirectory())
		{
			criteria = criteria.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
		}
		return !DataAccessUtil.getInstance().get("PortalUsers", criteria).isEmpty();
	}

	public boolean isPortalTechnician(Long userId, Long helpdeskId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("PortalTechnicians", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
		return !DataAccessUtil.getInstance().get("PortalTechnicians", criteria).isEmpty();
	}

	public void dropUserRolesLRUCache()
	{
		roleCache.clear();
	}

	/** True when the user is a technician of the current helpdesk (of any helpdesk outside an MDH setup). */
	public boolean isPortalTechnician(Long userId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, QueryConstants.EQUAL);
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		// The helpdesk filter also needs an MDH setup; otherwise any PortalTechnicians row for the
		// user counts.
		if(helpdeskId != null && !MDHThreadLocal.isESMDirectory() && MDHSettings.getInstance().isMDHSetup())
		{
			criteria = criteria.and(new Criteria(Column.getColumn("PortalTechnicians", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
		}
		return !DataAccessUtil.getInstance().get("PortalTechnicians", criteria).isEmpty();
	}
}
