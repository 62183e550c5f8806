/*
 * Support methods for the user and technician endpoints, each standing on its own. Each one runs
 * its own query or reads settings, licence or thread-local context, and either returns a value or
 * throws SDPAPIException with an error code and the offending field. The comparison helpers pull
 * ids or values out of JSON beans, so a change is detected regardless of array order or of whether
 * a value is wrapped in an object. The fields are constant lists and one compiled pattern, and
 * callers share one lazily created instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Checks and look-ups behind the user and technician APIs: roles, field restrictions, licence
 * counts, site access and comparisons of user beans.
 */
public class UserAPIUtil {
	private static final Logger LOGGER = Logger.getLogger(UserAPIUtil.class.getName());
	private static UserAPIUtil util = null;

	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
	/** Roles that make a technician an endpoint-management (DC) user. */
	private static final List<String> DC_ROLES = Arrays.asList("DCAdmin");
	/**
	 * These names are counted by isValidateRoles. getAdminRoles hands out only clones of this
	 * array.
	 */
	private static final String[] ADMIN_ROLES = { "SDAdmin", "SDSiteAdmin", "SDOrgAdmin" };
	/** User fields an administrator may hide from requesters or technicians (UserFieldSettings). */
	private static final List<String> USER_CONFIGURABLE_KEYS = Arrays.asList("email_id", "phone", "mobile", "department", "jobtitle", "employee_id", "reporting_to", "associated_sites", "is_vipuser", "description");
	/**
	 * Holds the requester list plus cost_per_hour and support_groups. Its order becomes the
	 * display order through the LinkedHashMap in getConfigurableAPIKeysToDisplayName.
	 */
	private static final List<String> TECH_CONFIGURABLE_KEYS = Arrays.asList("email_id", "phone", "mobile", "department", "jobtitle", "employee_id", "reporting_to", "associated_sites", "is_vipuser", "description", "cost_per_hour", "support_groups");
	/** User fields the asset edition has no use for. */
	private static final List<String> AE_RESTRICTED_KEYS = Arrays.asList("cost_per_hour", "service_request_approver", "purchase_approver", "purchase_approval_limit", "support_groups", "project_roles", "is_vipuser", "org_user_status");
	private static final List<String> AE_USER_RESTRICTED_KEYS = Arrays.asList("associated_roles", "requester_allowed_to_view", "reporting_to");

	public static UserAPIUtil getInstance() {
		if (util == null) {
			util = new UserAPIUtil();
		}
		return util;
	}

	public Long getRoleId(String roleName) throws Exception {
		return UserAdminUtil.getInstance().getRoleId(roleName);
	}

	public String getRoleName(Long roleID) throws Exception {
		// A null role id returns null without a look-up; any other id is passed on as a string.
		return roleID == null ? null : UserAdminUtil.getInstance().getRoleName(roleID.toString());
	}

	public String[] getAdminRoles() {
		return ADMIN_ROLES.clone();
	}

	public boolean isUserExistInDomain(Long domainID) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SDUser"));
		selectQuery.addSelectColumn(Column.getColumn("SDUser", "USERID").count());
		selectQuery.setCriteria(new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainID, QueryConstants.EQUAL));
		// Counts the domain's users instead of fetching their rows. Any count above zero means the
		// domain still has users.
		return DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1) > 0;
	}

	public Long getDeptIDForUser(Long userID) throws Exception {
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userID, QueryConstants.EQUAL));
		// Only the first UserDepartment row is read, so a user in several departments yields just
		// one department id. A user with no row gives null.
		return dataObject != null && dataObject.containsTable("UserDepartment") ? (Long) dataObject.getFirstValue("UserDepartment", "DEPTID") : null;
	}

	public Long getSiteIDForDepartment(Long deptID) throws Exception {
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptID, QueryConstants.EQUAL));
		return dataObject != null && dataObject.containsTable("DepartmentDefinition") ? (Long) dataObject.getFirstValue("DepartmentDefinition", "SITEID") : null;
	}

	/**
	 * The logged-in technician may see the user (by the sites of the user's departments).
	 */
	public boolean isUserAllowedForSite(Long userID) throws Exception {
		return AssetApiUtil.getInstance().isLoggedUserAllowedForUser(userID);
	}

	/**
	 * Every UserFieldSettings row (USER_TYPE, RESTRICTED_TYPE "all" or a list, RESTRICTED_FIELDS).
	 */
	public DataObject getUserFieldSettingsCacheDo() throws Exception {
		// A null criteria reads the whole table. getAllowedAPIKeys then picks out the row for the
		// user's type.
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("UserFieldSettings", (Criteria) null);
	}

	/**
	 * The user fields that can be hidden, api key to display name, for "userRestrictedFields"
	 * (hidden from requesters) or "techRestrictedFields" (hidden from technicians).
	 */
	public Map<String, String> getConfigurableAPIKeysToDisplayName(String restrictedFor) throws Exception {
		Map<String, String> keys = new LinkedHashMap<String, String>();
		// Any value other than "techRestrictedFields", null included, selects the requester list.
		// Each display name comes from the i18n key sdp.admin.user.field.<key>; for example, phone
		// reads sdp.admin.user.field.phone.
		for (String key : "techRestrictedFields".equals(restrictedFor) ? TECH_CONFIGURABLE_KEYS : USER_CONFIGURABLE_KEYS) {
			keys.put(key, SDResourceBundle.getI18nMsg("sdp.admin.user.field." + key));
		}
		return keys;
	}

	/**
	 * The configurable user fields the logged-in user may see: all of them for an SDAdmin, else
	 * those not hidden for the user's type (Requester or Technician).
	 */
	public Set<String> getAllowedAPIKeys() throws Exception {
		boolean isRequester = "Requester".equals(ServiceDeskUtil.getInstance().getUserType());
		// Starts from every configurable field of the user's type; the settings row can only
		// shrink this set.
		Set<String> allowed = new HashSet<String>(getConfigurableAPIKeysToDisplayName(isRequester ? "userRestrictedFields" : "techRestrictedFields").keySet());
		// Technicians holding SDAdmin skip the settings altogether. A requester never takes this
		// shortcut, even with that role.
		if (!isRequester && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			return allowed;
		}
		DataObject settings = getUserFieldSettingsCacheDo();
		Row row = settings == null || !settings.containsTable("UserFieldSettings") ? null : settings.getRow("UserFieldSettings", new Criteria(Column.getColumn("UserFieldSettings", "USER_TYPE"), isRequester ? "Requester" : "Technician", QueryConstants.EQUAL));
		// "all" shows every field, "include" only the listed ones, "exclude" all but the listed ones
		if (row != null && row.get("RESTRICTED_FIELDS") != null) {
			// The list is split on commas without trimming, so listed names must match the keys
			// exactly. For example, include with "phone,mobile" leaves {phone, mobile}, while
			// exclude with the same list keeps every other field. Any other type, or no row at
			// all, leaves the full set.
			List<String> listed = Arrays.asList(((String) row.get("RESTRICTED_FIELDS")).split(","));
			if ("include".equals(row.get("RESTRICTED_TYPE"))) {
				allowed.retainAll(listed);
			}
			else if ("exclude".equals(row.get("RESTRICTED_TYPE"))) {
				allowed.removeAll(listed);
			}
		}
		return allowed;
	}

	/**
	 * email_id and each secondary e-mail id, when given, must look like an e-mail address.
	 */
	public void emailValidation(EntityBeanObject bean) throws Exception {
		if (bean.has("email_id") && !bean.isNull("email_id") && !bean.getString("email_id").trim().isEmpty() && !EMAIL_PATTERN.matcher(bean.getString("email_id").trim()).matches()) {
			throw new SDPAPIException("sdp.api.user.invalid.email", 4001, "email_id");
		}
		JSONArray secondary = bean.optJSONArray("secondary_emailids");
		for (int i = 0; secondary != null && i < secondary.length(); i++) {
			// Secondary entries get no blank exemption: a null or empty entry becomes "" and
			// fails. The first bad entry stops the check with error 4001 on secondary_emailids.
			if (!EMAIL_PATTERN.matcher(secondary.optString(i).trim()).matches()) {
				throw new SDPAPIException("sdp.api.user.invalid.email", 4001, "secondary_emailids");
			}
		}
	}

	/**
	 * Name of the first DC role among the given role beans, or null.
	 */
	public String getDCRoleFromArray(JSONArray roles) throws Exception {
		for (int i = 0; i < roles.length(); i++) {
			JSONObject role = roles.optJSONObject(i);
			if (role == null) {
				continue;
			}
			// A role given by name is checked directly. Otherwise its id is mapped to a name
			// through getRoleName, and a role with neither name nor id gives null and is skipped.
			String name = role.has("name") && !role.isNull("name") ? role.getString("name") : getRoleName(role.has("id") ? Long.valueOf(role.get("id").toString()) : null);
			if (name != null && DC_ROLES.contains(name)) {
				return name;
			}
		}
		return null;
	}

	public boolean jsonKeyExistCheck(JSONObject bean, String key) {
		return bean != null && bean.has(key) && !bean.isNull(key);
	}

	/**
	 * True when an object with this id is in the array.
	 */
	public Boolean isDataExistInInput(Long id, JSONArray array) {
		// The id list is rebuilt on every call. A null id or a null array gives false.
		return id != null && array != null && getJSONArrayObjIDsList(array).contains(id);
	}

	public ArrayList<Long> getJSONArrayObjIDsList(JSONArray array) {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			if (object != null && object.has("id") && !object.isNull("id")) {
				// Ids are parsed from their string form, so 5 and "5" both become 5L. Objects
				// without an id, or with a null id, are skipped, and a non-numeric id throws
				// NumberFormatException.
				ids.add(Long.valueOf(object.get("id").toString()));
			}
		}
		return ids;
	}

	/**
	 * True when the two arrays hold different ids.
	 */
	public Boolean compareJSONArray(JSONArray newArray, JSONArray oldArray) {
		// The ids are compared as sets, so order and duplicates are ignored: [1,2] against [2,1,1]
		// gives false. A null array counts as empty.
		return !new HashSet<Long>(getJSONArrayObjIDsList(newArray)).equals(new HashSet<Long>(getJSONArrayObjIDsList(oldArray)));
	}

	/**
	 * True when the new bean carries the lookup field and it refers to another record than the old.
	 */
	public boolean compareLookUPFields(JSONObject newBean, JSONObject oldBean, String key) {
		if (newBean == null || !newBean.has(key)) {
			return false;
		}
		// Both ids are compared as strings, so {"id":3} against a plain 3 counts as unchanged. A
		// missing or null old value becomes the string "null", so any non-null new id differs from
		// it.
		return !String.valueOf(getLookUpID(newBean, key)).equals(String.valueOf(getLookUpID(oldBean, key)));
	}

	private Object getLookUpID(JSONObject bean, String key) {
		if (bean == null || !bean.has(key) || bean.isNull(key)) {
			return null;
		}
		JSONObject value = bean.optJSONObject(key);
		// Handles both shapes: an object yields its id member, and a plain value is taken as the
		// id itself.
		return value == null ? bean.get(key) : value.opt("id");
	}

	/**
	 * True when the new bean carries the multi-value field with other values than the old.
	 */
	public boolean compareStringList(JSONObject newBean, JSONObject oldBean, String key) {
		if (newBean == null || !newBean.has(key)) {
			return false;
		}
		// Order and duplicates are ignored. An absent or null old field is an empty set, so
		// sending an empty array against it reports no change.
		return !getStrings(newBean, key).equals(getStrings(oldBean, key));
	}

	private Set<String> getStrings(JSONObject bean, String key) {
		Set<String> values = new HashSet<String>();
		JSONArray array = bean == null ? null : bean.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			values.add(array.optString(i));
		}
		return values;
	}

	/**
	 * True when the new bean carries the date field with another time (value) than the old.
	 */
	public boolean compareDateFields(JSONObject newBean, JSONObject oldBean, String key) {
		if (newBean == null || !newBean.has(key)) {
			return false;
		}
		return !String.valueOf(getDateValue(newBean, key)).equals(String.valueOf(getDateValue(oldBean, key)));
	}

	private Object getDateValue(JSONObject bean, String key) {
		if (bean == null || !bean.has(key) || bean.isNull(key)) {
			return null;
		}
		JSONObject value = bean.optJSONObject(key);
		// A date sent as an object is compared by its value member, and a bare value is compared
		// as it stands. Both sides are turned into strings in compareDateFields.
		return value == null ? bean.get(key) : value.opt("value");
	}

	/**
	 * The users of the organization-wide ESM directory: entity "orguser", and outside MDH setups
	 * "user" as well, as SiteUtil updates the directory's users.
	 */
	public boolean isEsmDirectory(String entityName) {
		return "orguser".equals(entityName) || ("user".equals(entityName) && !MDHSettings.getInstance().isMDHSetup());
	}

	/**
	 * A technician who is no administrator may only give users sites (directly or through the
	 * department) that the technician may see; anything else is refused.
	 */
	public void isSDSiteAdminAllowed(EntityBeanObject bean, Long loggedInUserID) throws Exception {
		// Collects every requested site: the associated_sites ids plus the site of the given
		// department. null entries, such as a department without a site, and -1 are dropped before
		// the check.
		Set<Long> siteIDs = new HashSet<Long>(getJSONArrayObjIDsList(bean.optJSONArray("associated_sites")));
		Object department = getLookUpID(bean, "department");
		if (department != null) {
			siteIDs.add(getSiteIDForDepartment(Long.valueOf(department.toString())));
		}
		siteIDs.remove(null);
		siteIDs.remove(-1L);
		if (siteIDs.isEmpty()) {
			return;
		}
		// When TechSiteMappingUtil returns no criteria, the check passes without any query.
		Criteria siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(loggedInUserID, "SiteDefinition", "SITEID");
		if (siteCriteria == null) {
			return;
		}
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		selectQuery.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID").count());
		selectQuery.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteIDs.toArray(new Long[siteIDs.size()]), QueryConstants.IN).and(siteCriteria));
		// The number of requested sites that also meet the technician's site criteria must equal
		// the number requested. For example, asking for {2, 7} when only 2 is visible counts 1,
		// which is less than 2, so the request is refused with 4002.
		if (DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1) < siteIDs.size()) {
			throw new SDPAPIException("sdp.common.noprivilege", 4002, "associated_sites");
		}
	}

	/**
	 * At most one administrator role (SDAdmin, SDSiteAdmin, SDOrgAdmin) among the user's roles.
	 */
	public Boolean isValidateRoles(UserBean bean) throws Exception {
		ArrayList<Long> roleIDs = getJSONArrayObjIDsList(bean.getAssociatedRoles());
		int adminRoles = 0;
		for (String roleName : ADMIN_ROLES) {
			// Each admin role name is resolved to its id on every call, and a name with no id is
			// ignored. For example, holding SDAdmin and SDSiteAdmin counts 2 and gives false,
			// while holding none or one gives true.
			Long roleID = getRoleId(roleName);
			if (roleID != null && roleIDs.contains(roleID)) {
				adminRoles++;
			}
		}
		return adminRoles <= 1;
	}

	private int getLicensedTechnicians(Long helpdeskID) {
		// NoOfUsers is read as text. A missing value gives 0, and unreadable text is logged and
		// also gives 0, so no technician count of zero or more is below it.
		Object count = ServiceDeskUtil.getInstance().getLicenseDetails(null, helpdeskID).opt("NoOfUsers");
		try {
			return count == null ? 0 : Integer.parseInt(count.toString().trim());
		}
		catch (NumberFormatException e) {
			LOGGER.log(Level.WARNING, "Unreadable technician count in the licence : {0}", count);
			return 0;
		}
	}

	/**
	 * True while the technicians who can sign in are fewer than the licence allows.
	 */
	public boolean isLicenseCountAvailable() throws Exception {
		// Uses the licence of the current thread-local helpdesk. For example, 10 technicians
		// against a limit of 10 gives false.
		return UserAdminUtil.getInstance().getTechnicianCount() < getLicensedTechnicians(MDHThreadLocal.getHelpdesk());
	}

	/**
	 * Names of the portals where the user is a technician and the licence has no technician left.
	 */
	public ArrayList getLicenseNotAvailablePortals(Long userID) throws Exception {
		ArrayList<String> portals = new ArrayList<String>();
		DataObject helpdesks = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
		if (helpdesks == null || !helpdesks.containsTable("HelpDeskDetails")) {
			return portals;
		}
		// The technician count is read once and compared with each portal's own limit. A portal is
		// listed only when the user is a technician there and the count has reached that limit.
		int technicians = UserAdminUtil.getInstance().getTechnicianCount();
		Iterator rows = helpdesks.getRows("HelpDeskDetails");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Long helpdeskID = (Long) row.get("ID");
			if (MDHUsers.getInstance().isPortalTechnician(userID, helpdeskID) && technicians >= getLicensedTechnicians(helpdeskID)) {
				portals.add((String) row.get("NAME"));
			}
		}
		return portals;
	}

	/**
	 * User fields whose module the licence does not hold.
	 */
	public JSONArray getRestrictedKeysBasedOnLicense() throws Exception {
		JSONArray keys = new JSONArray();
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		// Each disabled module adds its fields, so with all three modules enabled the array is
		// empty.
		if (!sdUtil.isModuleEnabled("Purchase")) {
			keys.put("purchase_approver").put("purchase_approval_limit");
		}
		if (!sdUtil.isModuleEnabled("ServiceCatalog")) {
			keys.put("service_request_approver");
		}
		if (!sdUtil.isModuleEnabled("Projects")) {
			keys.put("project_roles");
		}
		return keys;
	}

	public Collection<String> getRestrickedKeysForAE() {
		// A new list is returned on every call, so callers can change it without touching the
		// constant.
		return new ArrayList<String>(AE_RESTRICTED_KEYS);
	}

	public Collection<String> getUserEntiryRestrictedKeysForAE() {
		return new ArrayList<String>(AE_USER_RESTRICTED_KEYS);
	}

	/**
	 * An administrator, or a technician marked allowed to view cost in the current portal.
	 */
	public boolean isTechAllowedToViewCost(Long userID) throws Exception {
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID)) {
			return true;
		}
		// Without a current helpdesk the look-up covers the user's rows in every portal, and the
		// first row found decides.
		Criteria criteria = new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userID, QueryConstants.EQUAL);
		if (MDHThreadLocal.getHelpdesk() != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("PortalTechnicians", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
		}
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("PortalTechnicians", criteria);
		// Only a stored TRUE allows; a missing row or a null flag gives false.
		return dataObject != null && dataObject.containsTable("PortalTechnicians") && Boolean.TRUE.equals(dataObject.getFirstValue("PortalTechnicians", "ALLOWEDTOVIEWCOST"));
	}

	/**
	 * AI agents are technicians holding the AIAgent role.
	 */
	public boolean isAIAgentTech(Long userID) throws Exception {
		return userID != null && ServiceDeskUtil.getInstance().isUserContainsRole("AIAgent", userID);
	}

	/**
	 * A login name is taken when a login of that name (any case) exists in the domain (or with no
	 * domain, stored as "-" or empty, when none is given).
	 */
	public boolean checkExistingLoginName(String loginName, String domainName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
		boolean noDomain = domainName == null || domainName.isEmpty() || "-".equals(domainName);
		// null, "" and "-" all mean no domain, and rows stored with "-" or a null domain then both
		// count as taken.
		Criteria domainCriteria = noDomain ? new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", QueryConstants.EQUAL).or(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), null, QueryConstants.EQUAL)) : new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false);
		criteria = criteria.and(domainCriteria);
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("AaaLogin", criteria);
		return dataObject != null && dataObject.containsTable("AaaLogin");
	}

	/**
	 * A new or changed password must satisfy the password policy.
	 */
	public void doPasswordPolicyCheck(UserBean newBean, UserBean oldBean, APIRequest apiRequest) throws Exception {
		if (!newBean.has("password") || newBean.isNull("password")) {
			return;
		}
		String password = newBean.get("password").toString();
		// A password equal to the old bean's password is not re-validated, so an unchanged
		// password sent back on update passes even under a stricter policy.
		if (oldBean != null && oldBean.has("password") && password.equals(oldBean.optString("password"))) {
			return;
		}
		// The policy check receives the candidate under the key newPwd. A failure is reported as
		// 4001 on password.
		if (!SecuritySettingsUtil.validateNewPassword(new JSONObject().put("newPwd", password))) {
			throw new SDPAPIException("sdp.api.user.password.policy.failed", 4001, "password");
		}
	}

	/**
	 * Queues the technician for the next sync to the endpoint-management (DC) server
	 * (SDPDCTechnicianSyncBacklog, one row a user).
	 */
	public void addUserToDCBacklog(Long userID) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("SDPDCTechnicianSyncBacklog", "USERID"), userID, QueryConstants.EQUAL);
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("SDPDCTechnicianSyncBacklog", criteria);
		// Checking first means a repeated call for a user who is already queued neither adds a row
		// nor logs.
		if (dataObject != null && dataObject.containsTable("SDPDCTechnicianSyncBacklog")) {
			return;
		}
		DataObject backlog = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("SDPDCTechnicianSyncBacklog");
		row.set("USERID", userID);
		row.set("ADDEDTIME", System.currentTimeMillis());
		backlog.addRow(row);
		com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().add(backlog);
		LOGGER.log(Level.INFO, "Technician {0} added to the DC sync backlog", userID);
	}

	/**
	 * The same for the user held in a user DataObject (AaaUser or SDUser row).
	 */
	public void addUserToDCBacklog(DataObject userDO) throws Exception {
		// AaaUser wins when both tables are present. With neither table the call throws before any
		// query.
		Object userID = userDO.containsTable("AaaUser") ? userDO.getFirstValue("AaaUser", "USER_ID") : userDO.containsTable("SDUser") ? userDO.getFirstValue("SDUser", "USERID") : null;
		if (userID == null) {
			throw new Exception("No user in the given data");
		}
		addUserToDCBacklog(Long.valueOf(userID.toString()));
	}
}
