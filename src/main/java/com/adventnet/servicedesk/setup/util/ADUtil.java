/*
 * Stores Active Directory settings and records the results of user imports.
 * addOrUpdateDomainDetailsInFWTable first asks the domain controller for its base DN through
 * getDefaultNamingContext; if that fails it derives the DN from the domain name, then writes one
 * row per domain. Every schedule saver passes through savePeriodicSchedule, which replaces the
 * Schedule's Periodic and Task_Input rows and registers a task only when the schedule is enabled.
 * During an import, setManagerAssociations collects users by manager and managerFieldUpdate links
 * them afterwards. Deleted and failed users are reported through the error log,
 * UserOperationNotification rows and a CSV file.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.azure.UserSyncUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Active Directory settings: the directory framework's stored domain connection, the user sync
 * schedules, the deleted-user handling and the manager links made while importing users.
 * Settings are kept as global config values of the ADConfig category.
 */
public class ADUtil
{
	private static final Logger LOGGER = Logger.getLogger(ADUtil.class.getName());
	/**
	 * Every global config key this class reads or writes, such as DELETE_SYNC or SHOW_BANNER, is
	 * filed under this category.
	 */
	private static final String CATEGORY = "ADConfig";
	private static ADUtil instance = null;

	/**
	 * Creates the shared instance on first use. The method is synchronized so that two first
	 * callers cannot each build one; the class keeps no other state.
	 */
	public static synchronized ADUtil getInstance()
	{
		if (instance == null) {
			instance = new ADUtil();
		}
		return instance;
	}

	// Stores the domain's connection in ADSDomainConfiguration; a renamed domain is found by its old name
	public void addOrUpdateDomainDetailsInFWTable(String domainName, String userName, String password, String serverName, String oldDomainName) throws Exception
	{
		// Passes isSSL as false, so this overload always probes and stores a plain LDAP
		// connection.
		addOrUpdateDomainDetailsInFWTable(domainName, userName, password, serverName, oldDomainName, false);
	}

	public void addOrUpdateDomainDetailsInFWTable(String domainName, String userName, String password, String serverName, String oldDomainName, boolean isSSL) throws Exception
	{
		// The lookup uses oldDomainName when one is given, so a renamed domain updates its
		// existing row instead of adding a second row.
		DataObject configDO = getADSDomainConfig(oldDomainName != null ? oldDomainName : domainName, "DOMAIN_NAME");
		// An empty result has no ADSDomainConfiguration table at all, which is how a missing row
		// is detected.
		boolean isNew = !configDO.containsTable("ADSDomainConfiguration");
		Row row = isNew ? new Row("ADSDomainConfiguration") : configDO.getFirstRow("ADSDomainConfiguration");
		row.set("DOMAIN_NAME", domainName);
		row.set("SERVER_NAME", serverName);
		row.set("USER_NAME", userName);
		// On update, a null password leaves the stored password as it was.
		if (password != null) {
			row.set("PASSWORD", password);
		}
		row.set("IS_LDAP_SSL_ENABLED", isSSL);
		String namingContext;
		try {
			// A failed bind or an unreachable controller does not stop the save, because the catch
			// below falls back to a context built from the name.
			namingContext = getDefaultNamingContext(domainName, serverName, userName, password, isSSL);
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "Naming context of {0} not read from the controller, derived from the name: {1}", new Object[]{domainName, e.getMessage()});
			// Example: example.com becomes DC=example,DC=com. A name with no dots gives a single
			// DC= component.
			namingContext = "DC=" + String.join(",DC=", domainName.split("\\."));
		}
		row.set("DEFAULT_NAMING_CONTEXT", namingContext);
		// The same DataObject carries the row either way, so a new row goes through add and an
		// existing row through update.
		if (isNew) {
			configDO.addRow(row);
			DataAccessUtil.getInstance().add(configDO);
		}
		else {
			configDO.updateRow(row);
			DataAccessUtil.getInstance().update(configDO);
		}
	}

	public DataObject getADSDomainConfig(String domainName, String column) throws Exception
	{
		// Returns an empty DataObject when no domain has the name, so callers test containsTable
		// rather than null.
		return DataAccessUtil.getInstance().get("ADSDomainConfiguration", new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
	}

	public String getDefaultNamingContext(String domainName, String domainController, String userName, String password) throws Exception
	{
		return getDefaultNamingContext(domainName, domainController, userName, password, false);
	}

	// Read from the controller's root entry
	public String getDefaultNamingContext(String domainName, String domainController, String userName, String password, boolean isSSL) throws Exception
	{
		// Binds with simple authentication as user@domain, so userName is the bare account name.
		// Null credentials are sent as empty strings, and the 10000 ms connect timeout limits the
		// wait on an unreachable controller.
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, (isSSL ? "ldaps://" : "ldap://") + domainController + (isSSL ? ":636" : ":389"));
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, (userName == null ? "" : userName) + "@" + domainName);
		env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		InitialLdapContext ctx = new InitialLdapContext(env, null);
		try {
			// The empty name addresses the server's root entry, whose defaultNamingContext
			// attribute holds the domain's base DN.
			Attributes attrs = ctx.getAttributes("", new String[]{"defaultNamingContext"});
			Attribute attr = attrs.get("defaultNamingContext");
			// A controller that accepts the bind but lacks the attribute counts as a failure,
			// which sends addOrUpdateDomainDetailsInFWTable to its name-based fallback.
			if (attr == null) {
				throw new Exception("The controller " + domainController + " gave no naming context");
			}
			return String.valueOf(attr.get());
		}
		finally {
			// Closing in finally releases the connection on both the success path and the failure
			// path.
			ctx.close();
		}
	}

	// Columns of the domain's root OU, the one named after the old domain name
	public void updateRootOUColumns(String oldDomainName, Long domainId, Map<String, Object> columnNValues) throws Exception
	{
		// The root OU must be in this domain and still carry the old domain name, so this has to
		// run before that name is changed. If no OU matches, nothing is updated and no error is
		// raised.
		Criteria crit = new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADOrganizationalUnits", "OUNAME"), oldDomainName, QueryConstants.EQUAL, false));
		DataObject ouDO = DataAccessUtil.getInstance().get("ADOrganizationalUnits", crit);
		if (ouDO.containsTable("ADOrganizationalUnits")) {
			Row row = ouDO.getFirstRow("ADOrganizationalUnits");
			// Every map entry is applied to the one row, so the map alone decides which columns
			// change.
			for (Map.Entry<String, Object> entry : columnNValues.entrySet()) {
				row.set(entry.getKey(), entry.getValue());
			}
			ouDO.updateRow(row);
			DataAccessUtil.getInstance().update(ouDO);
		}
	}

	// The parameters each settings action cannot do without
	public boolean validateInput(String action, HttpServletRequest request)
	{
		// saveAD always needs schedule. When schedule is "true" it also needs a positive
		// scheduleDays and some scheduleDate. Example: schedule=true with scheduleDays=0 fails,
		// while schedule=false passes on its own.
		if ("saveAD".equals(action)) {
			String schedule = request.getParameter("schedule");
			if (schedule == null) {
				return false;
			}
			return !"true".equals(schedule) || (isNumber(request.getParameter("scheduleDays")) && request.getParameter("scheduleDate") != null);
		}
		if ("userDeleteSettings".equals(action)) {
			String deleteSync = request.getParameter("deleteSync");
			if (deleteSync == null) {
				return false;
			}
			// deleteOption is required only when deleteSync is "true".
			return !"true".equals(deleteSync) || request.getParameter("deleteOption") != null;
		}
		// Any other action is rejected.
		return false;
	}

	private static boolean isNumber(String value)
	{
		try {
			// Spaces around the number are allowed, but zero, negative numbers and non-numbers all
			// fail. Example: " 7 " passes, while "0" and "7d" fail.
			return value != null && Long.parseLong(value.trim()) > 0;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}

	// Full sync runs every `days` days from startDate; the delta sync (days null) runs hourly, the first time an hour
	// after it is saved, so that it goes on from the full sync instead of importing the same users beside it
	public JSONObject updateSchedule(Boolean schedule, Long days, String startDate, HttpServletRequest request, String templateName, String scheduleName) throws Exception
	{
		JSONObject result = new JSONObject();
		if (days == null) {
			// Example: saved at 10:00, the hourly delta sync first runs at 11:00. The start is
			// passed as epoch millis, which parseDate reads before it tries yyyy-MM-dd.
			savePeriodicSchedule(scheduleName, templateName, Boolean.TRUE.equals(schedule), 1L, "Hours", String.valueOf(System.currentTimeMillis() + 3600000L));
		}
		else {
			savePeriodicSchedule(scheduleName, templateName, Boolean.TRUE.equals(schedule), days, "Days", startDate);
		}
		// A null schedule is stored as false. When scheduleName is ADFullUserSyncSchedule, this is
		// the flag that scheduleBannerNeeded reads.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(scheduleName, CATEGORY, String.valueOf(Boolean.TRUE.equals(schedule)));
		result.put("status", "Success");
		result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.save.success"));
		return result;
	}

	public JSONObject updateDeleteUserSettings(Boolean deleteSync, String deleteOption, HttpServletRequest request, boolean delSchedule, String delScheduleDays, String delScheduleDate) throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DELETE_SYNC", CATEGORY, String.valueOf(Boolean.TRUE.equals(deleteSync)));
		// A null option keeps whatever option was stored before.
		if (deleteOption != null) {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DELETE_OPTION", CATEGORY, deleteOption);
		}
		// The delete schedule runs only while deletion sync is also on. Otherwise its Periodic row
		// is still rewritten with a one-day period, but no task is registered.
		boolean enable = Boolean.TRUE.equals(deleteSync) && delSchedule;
		// delScheduleDays is parsed only when enabled, and without trimming, so it must be a plain
		// number at that point.
		savePeriodicSchedule("ADUserDeleteSyncSchedule", "ADUserDeleteSyncTemplate", enable, enable ? Long.valueOf(delScheduleDays) : 1L, "Days", delScheduleDate);
		JSONObject result = new JSONObject();
		result.put("status", "Success");
		result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.addelete.save.success"));
		return result;
	}

	public JSONObject updateLdapSchedule(HttpServletRequest request, boolean ldapSchedule, String ldapScheduleDays, String ldapScheduleDate) throws Exception
	{
		JSONObject result = new JSONObject();
		// Unlike the other savers, this method checks its own day count and returns a Failure
		// result without touching the schedule.
		if (ldapSchedule && !isNumber(ldapScheduleDays)) {
			result.put("status", "Failure");
			result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.param.missing"));
			return result;
		}
		savePeriodicSchedule("LDAPUserSyncSchedule", "LDAPUserSyncTemplate", ldapSchedule, ldapSchedule ? Long.valueOf(ldapScheduleDays.trim()) : 1L, "Days", ldapScheduleDate);
		result.put("status", "Success");
		result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.ldapschedule.save.success"));
		return result;
	}

	// Keeps one Schedule and Periodic row per name; enabled schedules also get their task input
	private void savePeriodicSchedule(String scheduleName, String templateName, boolean enable, Long period, String unit, String startDate) throws Exception
	{
		// Looks the schedule up by exact name. An existing schedule keeps its id but loses its
		// Task_Input and Periodic rows, so it is replaced rather than duplicated and a disabled
		// one stops running. A new schedule is added first so its SCHEDULE_ID can be read back.
		DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
		Long scheduleId;
		if (scheduleDO.containsTable("Schedule")) {
			scheduleId = (Long) scheduleDO.getFirstValue("Schedule", "SCHEDULE_ID");
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		}
		else {
			Row scheduleRow = new Row("Schedule");
			scheduleRow.set("SCHEDULE_NAME", scheduleName);
			scheduleDO.addRow(scheduleRow);
			scheduleDO = DataAccessUtil.getInstance().add(scheduleDO);
			scheduleId = (Long) scheduleDO.getFirstValue("Schedule", "SCHEDULE_ID");
		}
		// Exactly one Periodic row is written on every call, even for a disabled schedule, so the
		// period and start are kept.
		DataObject periodicDO = DataAccessUtil.getInstance().constructDataObject();
		Row periodic = new Row("Periodic");
		periodic.set("SCHEDULE_ID", scheduleId);
		periodic.set("TIME_PERIOD", period);
		periodic.set("UNIT_OF_TIME", unit);
		periodic.set("START_DATE", new Timestamp(parseDate(startDate)));
		periodicDO.addRow(periodic);
		DataAccessUtil.getInstance().add(periodicDO);
		// Only an enabled schedule gets a task, so disabling leaves the Schedule and Periodic rows
		// with no Task_Input.
		if (enable) {
			DataObject taskInput = DataAccessUtil.getInstance().constructDataObject();
			taskInput.addRow(new Row("Task_Input"));
			ResourcesUtil.getInstance().getTaskEngine().scheduleTask(scheduleName, templateName, taskInput, 1, 500, -1, "CommonActivities");
		}
	}

	// Epoch millis or yyyy-MM-dd; none means now
	private static long parseDate(String date) throws Exception
	{
		// Null or blank means now. A digits-only string is read as epoch millis, a yyyy-MM-dd
		// string as local midnight of that day, and anything else throws ParseException.
		if (date == null || "".equals(date.trim())) {
			return System.currentTimeMillis();
		}
		try {
			// Numbers are tried first, so a value made only of digits is always taken as millis.
			return Long.parseLong(date.trim());
		}
		catch (NumberFormatException e) {
			return new SimpleDateFormat("yyyy-MM-dd").parse(date.trim()).getTime();
		}
	}

	public void updateADConfig(String parameter, String value) throws Exception
	{
		// Writes any key under the ADConfig category, with no check on the key or the value.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, CATEGORY, value);
	}

	// Shown until dismissed, and only while no full user sync schedule is on
	public boolean scheduleBannerNeeded() throws Exception
	{
		// SHOW_BANNER defaults to "true" and the schedule flag to "false", so with neither key
		// stored the banner is shown.
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_BANNER", CATEGORY, "true")) && !"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ADFullUserSyncSchedule", CATEGORY, "false"));
	}

	// AD authentication on or off, for the domains given as domainIds (comma separated)
	public JSONObject saveAD(HttpServletRequest request) throws Exception
	{
		// Any value other than "true" (case-insensitive) turns AD authentication off, including a
		// missing parameter.
		boolean enable = Boolean.parseBoolean(request.getParameter("enableADAuth"));
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AD_AUTH_ENABLED", CATEGORY, String.valueOf(enable));
		String domainIds = request.getParameter("domainIds");
		// Without domainIds only the flag changes, and the stored domain list stays as it is.
		if (domainIds != null) {
			// Every ADAuthenticationInfo row is removed before the new ids are added, so the list
			// is replaced, not merged.
			try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("DELETE FROM ADAuthenticationInfo")) {
				ps.executeUpdate();
			}
			DataObject authDO = DataAccessUtil.getInstance().constructDataObject();
			for (String id : domainIds.split(",")) {
				// Blank entries left by stray commas are skipped. Example: "3,,5" stores domains 3
				// and 5.
				if (!"".equals(id.trim())) {
					Row row = new Row("ADAuthenticationInfo");
					row.set("DOMAIN_ID", Long.valueOf(id.trim()));
					authDO.addRow(row);
				}
			}
			DataAccessUtil.getInstance().add(authDO);
		}
		JSONObject result = new JSONObject();
		result.put("status", "Success");
		result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adsso.save.success"));
		return result;
	}

	// Input: domain_name, domain_controller, user_name, password, is_ssl
	public JSONObject checkConnectionWithAD(JSONObject input)
	{
		JSONObject result = new JSONObject();
		try {
			// domain_name and domain_controller must be present, and a missing one ends in the
			// catch below. The user name and password default to empty strings and is_ssl defaults
			// to false.
			String context = getDefaultNamingContext(input.getString("domain_name"), input.getString("domain_controller"), input.optString("user_name"), input.optString("password"), input.optBoolean("is_ssl"));
			result.put("status", "success");
			result.put("default_naming_context", context);
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "Connection with the domain controller failed: {0}", e.getMessage());
			result.put("status", "failure");
			result.put("message", e.getMessage());
		}
		return result;
	}

	// The password given to imported users must be set and at least 8 characters long
	public boolean validPredefinedPassword() throws Exception
	{
		String password = GlobalConfigUtil.getInstance().getGlobalConfigValue("PREDEFINED_PASSWORD", CATEGORY, "");
		// The length is measured after trimming, so a blank password or one padded with spaces to
		// eight characters fails.
		return password != null && password.trim().length() >= 8;
	}

	// Records the result of a user import for the portal administrators
	public void updateUserOpNotify(Long errorLogId, Long domainId, String notificationType, int count) throws Exception
	{
		// CREATEDTIME is the current epoch millis, and errorLogId ties the notification to a
		// system log entry the caller has already made.
		DataObject notifyDO = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("UserOperationNotification");
		row.set("ERRORLOGID", errorLogId);
		row.set("DOMAINID", domainId);
		row.set("NOTIFICATIONTYPE", notificationType);
		row.set("USERCOUNT", count);
		row.set("CREATEDTIME", System.currentTimeMillis());
		notifyDO.addRow(row);
		DataAccessUtil.getInstance().add(notifyDO);
	}

	// One CSV per error log, under failedusers in the server folder: a domain column, then the headers
	public void addFailedUsersAsCSV(HashMap<String, List<HashMap<String, String>>> failedUsersMap, Long errorLogId, ArrayList<String> headers) throws Exception
	{
		// The root directory string is joined directly with "failedusers", so it must end with a
		// separator for the folder to land inside it. mkdirs creates the folder on first use and
		// does nothing when it already exists.
		File dir = new File(SDDataManager.getInstance().getRootDir() + "failedusers");
		dir.mkdirs();
		// A CSV already written for the same errorLogId is overwritten, and the writer is closed
		// by the try-with-resources block.
		try (PrintWriter out = new PrintWriter(new File(dir, errorLogId + ".csv"), StandardCharsets.UTF_8.name())) {
			out.println("Domain," + String.join(",", headers));
			for (Map.Entry<String, List<HashMap<String, String>>> entry : failedUsersMap.entrySet()) {
				for (HashMap<String, String> user : entry.getValue()) {
					// The domain name starts the line as it is, while header values go through
					// csvField. A header missing from a user's map gives an empty cell, which
					// keeps the columns aligned.
					StringBuilder line = new StringBuilder(entry.getKey());
					for (String header : headers) {
						String value = user.get(header);
						line.append(',').append(value == null ? "" : csvField(value));
					}
					out.println(line);
				}
			}
		}
	}

	// A CSV field, quoted when it holds a separator, a quote or a line break
	private static String csvField(String value)
	{
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
			return value;
		}
		// Inner quotes are doubled. Example: a,b becomes "a,b" and say "hi" becomes "say ""hi""".
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	// Users gone from the directory: with automatic deletion they are made inactive, and in any case
	// the administrators are told which users they are ("manual" only tells)
	public void deleteUsersAndSendNotification(Long domainId, String domainName, boolean isMDHSetup, String deleteUserType, ArrayList deletedUserIds, String source, String deltaOrFullSync, HashMap<String, String> deletedUserDetails) throws Exception
	{
		// Any delete type other than manual (case-insensitive), including null, makes the users
		// inactive at once.
		boolean deleteNow = !"manual".equalsIgnoreCase(deleteUserType);
		if (deleteNow) {
			UpdateQuery upQuery = new UpdateQueryImpl("SDUser");
			upQuery.setUpdateColumn("STATUS", "INACTIVE");
			ArrayList<Long> ids = new ArrayList<Long>();
			// Ids may arrive as any object, and each is turned into a Long through its string form
			// before the update runs.
			for (Object id : deletedUserIds) {
				ids.add(Long.valueOf(String.valueOf(id)));
			}
			// The DOMAIN_ID condition limits the update to this domain's users, whatever ids the
			// list holds.
			upQuery.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), ids.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)));
			DataAccessUtil.getInstance().update(upQuery);
		}
		StringBuilder message = new StringBuilder("DomainName:" + domainName + "\n" + deletedUserIds.size() + " users are no longer in " + source + (deleteNow ? " and were made inactive" : "") + ".\n" + deltaOrFullSync);
		// Each user's detail line is looked up by the string form of the id.
		for (Object id : deletedUserIds) {
			message.append("\n").append(deletedUserDetails.get(String.valueOf(id)));
		}
		// The log id returned here is stored in the notification written next, which links the two
		// records.
		Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", source + " User Import", message.toString(), "", 2, 4);
		// The notification type tells the administrators whether the users were made inactive or
		// still await manual deletion.
		updateUserOpNotify(errorLogId, domainId, deleteNow ? "user-deleted" : "user-delete-pending", deletedUserIds.size());
		LOGGER.log(Level.INFO, "{0} users of {1} reported as deleted (MDH setup: {2})", new Object[]{deletedUserIds.size(), domainName, isMDHSetup});
	}

	// Collects the users waiting for a manager, by the manager's object id
	public void setManagerAssociations(LinkedHashMap<String, JSONArray> managerAssociations, String managerObjectID, long userId)
	{
		// Because the map is a LinkedHashMap, managers keep their first-seen order and each
		// manager's users keep the order they were added. A user added twice is listed twice.
		JSONArray users = managerAssociations.get(managerObjectID);
		if (users == null) {
			users = new JSONArray();
			managerAssociations.put(managerObjectID, users);
		}
		users.put(userId);
	}

	// Sets each waiting user's reporting_to once the manager is known; unknown managers are added to notFound
	public void managerFieldUpdate(LinkedHashMap<String, JSONArray> managerAssociations, ArrayList<String> notFound, String domainName, Long domainId, Properties fieldMap, String source) throws Exception
	{
		for (Map.Entry<String, JSONArray> entry : managerAssociations.entrySet()) {
			// Looks the manager up in the id mapping, so it must run after the import has created
			// the managers. A manager that is still missing skips all of its users and is reported
			// through notFound.
			Long managerId = UserSyncUtil.getInstance().getUserIDBasedOnUserIDMappingTable(entry.getKey(), null);
			if (managerId == null) {
				notFound.add(entry.getKey());
				continue;
			}
			JSONArray users = entry.getValue();
			for (int i = 0; i < users.length(); i++) {
				JSONObject input = new JSONObject().put("reporting_to", new JSONObject().put("id", managerId));
				try {
					// Each user is updated on its own through the API under the current thread's
					// user, so one failure is logged and the remaining users are still updated.
					SDPAPIUtil.invokeUpdateAPI("user", users.getLong(i), null, input, MDHThreadLocal.getUserId(), false, false, true, false, null, true, true, false);
				}
				catch (Exception e) {
					LOGGER.log(Level.SEVERE, source + " import of " + domainName + ": manager of user " + users.get(i) + " not set", e);
				}
			}
		}
	}
}
