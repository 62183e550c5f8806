/*
 * Keeps a user's login, contact, portal, site, department and role rows in step with the user
 * entity's events. beforeDBEvent clears every dependent row on delete. afterDBEvent writes them
 * after an add or edit, mostly only for the fields named in event.differingValues. Static helpers
 * load rows by a user, account or login key through DataAccess and add, update or delete them one
 * table at a time. Deletes remove child rows before their parents, and adds store the parent first
 * so its generated key can go into the child.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.UserUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listener for users. Keeps the rows beside AaaUser in step with it: SDUser (ACTIVE, the user's domain and the fields
 * the entity keeps in SDUser), the e-mail and the fields kept in AaaContactInfo (with AaaUserContactInfo) and, for a login name with a password, AaaLogin, AaaAccount,
 * AaaPassword and AaaAccPassword. All of them go with the user on delete.
 * Also the user's active PortalUsers row in the helpdesk it is added in, its domain (SDUser) and department
 * (UserDepartment); a changed login name renames the login, none removes it. A technician also gets its
 * PortalTechnicians row, its sites (UserSiteMapping, none for site -1) and the roles of its account (SDAuthorizedRole,
 * AaaAuthorizedRole). UserUtil does the rest of the follow-up of each add, edit and delete.
 */
public class UserLoginListener implements EntityListener
{
	private static final Logger LOGGER = Logger.getLogger(UserLoginListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		// UserUtil's own cleanup runs first, then each dependent table is emptied for the user;
		// deleteLogin removes passwords and roles before accounts and logins.
		if (event.getType() == EventType.DELETE) {
			Long userId = event.old_ro_beanobj.getId();
			UserUtil.getInstance().beforeDeleteUserFromApp(userId);
			deleteLogin(userId);
			deleteContactInfo(userId);
			DataAccess.delete(new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL));
			DataAccess.delete(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL));
			DataAccess.delete(new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, QueryConstants.EQUAL));
			DataAccess.delete(new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL));
			DataAccess.delete(new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		String entityName = event.getEntity().getName();
		// A delete ends here: its rows were already cleared in beforeDBEvent, so only the
		// application-level removal remains.
		if (event.getType() == EventType.DELETE) {
			UserUtil.getInstance().deleteUserFromApplication(new Long[]{event.old_ro_beanobj.getId()});
			return;
		}
		UserBean bean = (UserBean) event.new_beanobj;
		Long userId = bean.getId();
		Long helpdeskId = null;
		// Only an add creates the SDUser, PortalUsers and PortalTechnicians rows; helpdeskId stays
		// null on an edit and is only used by addUserToPortal on add.
		if (event.getType() == EventType.ADD) {
			Row sdUser = new Row("SDUser");
			sdUser.set("USERID", userId);
			sdUser.set("STATUS", "ACTIVE");
			addRow(sdUser, null);
			// The default helpdesk is used when the thread has no helpdesk or runs in the ESM
			// directory.
			helpdeskId = MDHThreadLocal.getHelpdesk() == null || MDHThreadLocal.isESMDirectory() ? MDHSettings.getInstance().getDefaultHelpdeskId() : MDHThreadLocal.getHelpdesk();
			Row portalUser = new Row("PortalUsers");
			portalUser.set("USERID", userId);
			portalUser.set("HELPDESKID", helpdeskId);
			portalUser.set("STATUS", "ACTIVE");
			// The PortalUsers row's generated ID is reused as the PortalTechnicians ID, so the two
			// rows share a key.
			Long portalUserId = addRow(portalUser, "ID");
			if ("technician".equals(entityName)) {
				Row portalTechnician = new Row("PortalTechnicians");
				portalTechnician.set("ID", portalUserId);
				portalTechnician.set("USERID", userId);
				portalTechnician.set("HELPDESKID", helpdeskId);
				addRow(portalTechnician, null);
			}
		}
		// Sites are replaced whole: all mappings go, then one row per distinct id is added, site
		// -1 becoming a mapping with a null site; an empty list leaves no mapping rows.
		if ("technician".equals(entityName) && event.differingValues.containsKey("associated_sites")) {
			DataAccess.delete(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL));
			DataObject sites = new WritableDataObject();
			for (Object siteId : ids(bean.getAssociatedSites(), false)) {
				sites.addRow(TechSiteMappingUtil.getInstance().setAndReturnUserSitemappingRow(userId, Long.valueOf(-1L).equals(siteId) ? null : (Long) siteId, null));
			}
			if (!sites.isEmpty()) {
				DataAccess.add(sites);
			}
		}
		if (event.differingValues.containsKey("domain")) {
			EntityBeanObject domain = bean.getEntityBeanObject("domain");
			// A null domain clears DOMAIN_ID on the user's SDUser rows.
			setColumn("SDUser", "USERID", userId, "DOMAIN_ID", domain == null ? null : domain.getId());
		}
		if (event.differingValues.containsKey("department")) {
			// The department link is replaced; a missing department or one without an id leaves
			// the user with none.
			DataAccess.delete(new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL));
			EntityBeanObject department = bean.getEntityBeanObject("department");
			if (department != null && department.getId() != null) {
				Row userDepartment = new Row("UserDepartment");
				userDepartment.set("USERID", userId);
				userDepartment.set("DEPTID", department.getId());
				addRow(userDepartment, null);
			}
		}
		// An add always rewrites contact info; an edit only when the e-mail or a field kept in
		// AaaContactInfo differs.
		boolean contactChanged = event.getType() == EventType.ADD || event.differingValues.containsKey("email_id");
		Row contact = new Row("AaaContactInfo");
		// an edit starts from the user's contact row: only the columns the entity in use declares change
		for (Object contactId : values("AaaUserContactInfo", "CONTACTINFO_ID", "USER_ID", userId)) {
			// Every column but the key is copied from each linked contact row, so a later linked
			// row overwrites an earlier one's values; a missing row adds nothing.
			Row kept = DataAccess.get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactId, QueryConstants.EQUAL)).getFirstRow("AaaContactInfo");
			for (String column : kept == null ? new ArrayList<String>() : kept.getColumns()) {
				if (!"CONTACTINFO_ID".equalsIgnoreCase(column)) {
					contact.set(column, kept.get(column));
				}
			}
		}
		String email = bean.getEmail().trim();
		// The trimmed e-mail is stored as null when empty, so "  " counts as no e-mail.
		contact.set("EMAILID", email.isEmpty() ? null : email);
		// Only single-valued fields with a column in SDUser or AaaContactInfo are copied; a
		// reference object gives its id, and JSON null or an empty string become null.
		for (Field f : event.getEntity().getFields()) {
			if (f.getColumnName() == null || f.isCollection() || !("SDUser".equals(f.getTableName()) || "AaaContactInfo".equals(f.getTableName()))) {
				continue;
			}
			Object value = bean.opt(f.getName());
			value = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
			value = value == JSONObject.NULL || "".equals(value) ? null : value;
			// SDUser columns are updated in place and only when the field changed; contact fields
			// are always copied, since the rebuilt contact row replaces the old one whole.
			if ("SDUser".equals(f.getTableName()) && event.differingValues.containsKey(f.getName())) {
				setColumn("SDUser", "USERID", userId, f.getColumnName(), value);
			}
			else if ("AaaContactInfo".equals(f.getTableName())) {
				contact.set(f.getColumnName(), value);
				contactChanged |= event.differingValues.containsKey(f.getName());
			}
		}
		// The old contact rows are dropped, and a new one is added only when some column besides
		// the key holds a value, so a user with no e-mail and no contact fields ends with no
		// contact rows.
		if (contactChanged) {
			deleteContactInfo(userId);
			boolean hasContact = false;
			for (String column : contact.getColumns()) {
				hasContact |= !"CONTACTINFO_ID".equalsIgnoreCase(column) && contact.get(column) != null;
			}
			if (hasContact) {
				Long contactId = addRow(contact, "CONTACTINFO_ID");
				Row userContact = new Row("AaaUserContactInfo");
				userContact.set("USER_ID", userId);
				userContact.set("CONTACTINFO_ID", contactId);
				addRow(userContact, null);
			}
		}
		// accountId is null when the user has no account; after a login name change with login
		// disabled it is set to null, so the password and role steps below see no account.
		Long accountId = MDHUsers.getInstance().getAccountId(userId);
		if (accountId != null && event.differingValues.containsKey("login_name")) {
			if (bean.isLoginEnabled()) {
				setColumn("AaaLogin", "USER_ID", userId, "NAME", bean.getString("login_name"));
			}
			else {
				deleteLogin(userId);
				accountId = null;
			}
		}
		// A password is stored only when one is given and the user has login enabled or still has
		// an account. Without an account, a login (domain "-" when none) and an account are
		// created first; with one, its old passwords are removed so that only the new one stays.
		if ((bean.isLoginEnabled() || accountId != null) && bean.has("password") && !bean.isNull("password")) {
			if (accountId == null) {
				String domain = bean.getDomainName();
				Row login = new Row("AaaLogin");
				login.set("USER_ID", userId);
				login.set("NAME", bean.getString("login_name"));
				login.set("DOMAINNAME", domain == null || domain.isEmpty() ? "-" : domain);
				Row account = new Row("AaaAccount");
				account.set("LOGIN_ID", addRow(login, "LOGIN_ID"));
				accountId = addRow(account, "ACCOUNT_ID");
			}
			else {
				deletePasswords(accountId);
			}
			// A fresh 16-byte random salt, hex-encoded to 32 characters, is stored beside the
			// PBKDF2WithHmacSHA256 key derived from the given password and that salt.
			byte[] saltBytes = new byte[16];
			new SecureRandom().nextBytes(saltBytes);
			String salt = Hex.encodeHexString(saltBytes);
			Row password = new Row("AaaPassword");
			password.set("PASSWORD", AuthenticationUtil.passwordKey("PBKDF2WithHmacSHA256", bean.get("password").toString(), salt));
			password.set("SALT", salt);
			password.set("ALGORITHM", "PBKDF2WithHmacSHA256");
			password.set("CREATEDTIME", System.currentTimeMillis());
			Row accPassword = new Row("AaaAccPassword");
			accPassword.set("ACCOUNT_ID", accountId);
			accPassword.set("PASSWORD_ID", addRow(password, "PASSWORD_ID"));
			addRow(accPassword, null);
			LOGGER.fine("Login stored for user " + userId);
		}
		// Roles need an account: both role tables are cleared for it and each distinct role id is
		// written to both, then MDHUsers' cache entry for the user is removed.
		if ("technician".equals(entityName) && accountId != null && event.differingValues.containsKey("associated_roles")) {
			DataAccess.delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			DataAccess.delete(new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			for (Object roleId : ids(bean.getAssociatedRoles(), true)) {
				for (String table : new String[]{"AaaAuthorizedRole", "SDAuthorizedRole"}) {
					Row role = new Row(table);
					role.set("ACCOUNT_ID", accountId);
					role.set("ROLE_ID", roleId);
					addRow(role, null);
				}
			}
			MDHUsers.getInstance().removeAccountIdCache(userId);
		}
		// UserUtil's follow-up runs only after all the rows above are written; an add also puts
		// the user in the portal of helpdeskId.
		if (event.getType() == EventType.ADD) {
			UserUtil.getInstance().addUser(bean, entityName, userId);
			UserUtil.getInstance().addUserToPortal(userId, helpdeskId);
		}
		else {
			UserUtil.getInstance().updateUser(bean, event.old_ro_beanobj, entityName, userId);
		}
	}

	/** Adds the row alone and gives back its generated key (keyColumn), or null when none is asked. */
	private static Long addRow(Row row, String keyColumn) throws Exception
	{
		DataObject dobj = new WritableDataObject();
		dobj.addRow(row);
		DataAccess.add(dobj);
		// The generated key is read back from the same DataObject after the add; a null keyColumn
		// skips that step.
		return keyColumn == null ? null : Long.valueOf(dobj.getFirstValue(row.getTableName(), keyColumn).toString());
	}

	/** The distinct ids of a list of {"id": ...} objects (a role may be named instead: {"name": ...}). */
	private static Set<Long> ids(JSONArray list, boolean roles) throws Exception
	{
		Set<Long> ids = new LinkedHashSet<>();
		// A null list gives an empty set. Items that are not objects, or have no id (and, for
		// roles, no name), are skipped. Example: [{id:5},{id:"5"},{name:"X"}] with roles gives {5,
		// X's id}, first order kept.
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			Object id = item == null ? null : item.opt("id");
			if ((id == null || id == JSONObject.NULL) && roles && item != null && item.has("name")) {
				id = UserAPIUtil.getInstance().getRoleId(item.getString("name"));
			}
			if (id != null && id != JSONObject.NULL) {
				ids.add(Long.valueOf(id.toString()));
			}
		}
		return ids;
	}

	/** Sets the column of the table's rows that belong to the user (userColumn holds the user's id). */
	private static void setColumn(String table, String userColumn, Long userId, String column, Object value) throws Exception
	{
		// Loads every row of the table for the user, sets the column on each and writes them back
		// in one update; with no rows nothing changes.
		DataObject dobj = DataAccess.get(table, new Criteria(Column.getColumn(table, userColumn), userId, QueryConstants.EQUAL));
		for (Iterator it = dobj.getRows(table); it.hasNext();) {
			Row row = (Row) it.next();
			row.set(column, value);
			dobj.updateRow(row);
		}
		DataAccess.update(dobj);
	}

	/**
	 * Gives the column's value from each row whose keyColumn equals key, in row order; the list is
	 * empty when none match.
	 */
	private static List<Object> values(String table, String column, String keyColumn, Object key) throws Exception
	{
		List<Object> list = new ArrayList<>();
		DataObject dobj = DataAccess.get(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
		for (Iterator it = dobj.getRows(table); it.hasNext();) {
			list.add(((Row) it.next()).get(column));
		}
		return list;
	}

	private static void deletePasswords(Object accountId) throws Exception
	{
		// Password rows go first, found through the link table, then the account's link rows.
		for (Object passwordId : values("AaaAccPassword", "PASSWORD_ID", "ACCOUNT_ID", accountId)) {
			DataAccess.delete(new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), passwordId, QueryConstants.EQUAL));
		}
		DataAccess.delete(new Criteria(Column.getColumn("AaaAccPassword", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
	}

	private static void deleteLogin(Long userId) throws Exception
	{
		// Each login's accounts lose their passwords and roles before the accounts go, then the
		// logins; a user without a login changes nothing.
		for (Object loginId : values("AaaLogin", "LOGIN_ID", "USER_ID", userId)) {
			for (Object accountId : values("AaaAccount", "ACCOUNT_ID", "LOGIN_ID", loginId)) {
				deletePasswords(accountId);
				DataAccess.delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
				DataAccess.delete(new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			}
			DataAccess.delete(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		}
		DataAccess.delete(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
	}

	private static void deleteContactInfo(Long userId) throws Exception
	{
		// Contact rows are found through the links and removed before the links themselves.
		for (Object contactId : values("AaaUserContactInfo", "CONTACTINFO_ID", "USER_ID", userId)) {
			DataAccess.delete(new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactId, QueryConstants.EQUAL));
		}
		DataAccess.delete(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
	}
}
