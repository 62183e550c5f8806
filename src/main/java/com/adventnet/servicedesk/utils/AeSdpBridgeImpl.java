/*
 * Answers service desk lookups and writes for callers of AeSdpBridgeInterface, built on a few
 * static helpers: config and flag read GlobalConfig strings with a fallback default, setConfig
 * writes them, and rows, value and exists run one criteria against one table through
 * DataAccessUtil. Most public methods are a single query, insert, delete or update built from eq
 * criteria, and boolean switches are GlobalConfig strings parsed with Boolean.parseBoolean. Search
 * takes two calls: getSearchedIdsList collects matching ids, then a get...SearchObject method
 * loads those rows as JSON. Integration methods reach the integration utility class by reflection,
 * and the site methods check JSON maps of moves before rewriting SITEID columns. The class holds
 * no instance state; all data goes through singletons.
 */
package com.adventnet.servicedesk.utils;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * The service desk side of the bridge that asset code reaches by name: request, solution, template,
 * project, site and integration answers read from and written to the service desk tables, and the
 * feature switches (AI, telephony, chat, templates ...) kept in GlobalConfig.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface
{
	/**
	 * Shared by config (warnings on failed reads) and the two connection checks (info when a
	 * server does not answer).
	 */
	private static final Logger LOGGER = Logger.getLogger(AeSdpBridgeImpl.class.getName());

	// ---------------------------------------------------------------- helpers

	private static String config(String category, String parameter, String defaultValue)
	{
		// Any failure while reading is logged and replaced by the default, so getters built on
		// config and flag do not throw; with a broken store, isQuickCreateEnabled returns true and
		// isChatEnabled returns false.
		try
		{
			// The library call takes the parameter before the category, the reverse of this
			// helper's own argument order.
			return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category, defaultValue);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Unable to read " + category + "/" + parameter, e);
			return defaultValue;
		}
	}

	private static boolean flag(String category, String parameter, boolean defaultValue)
	{
		// The boolean default travels as the string "true" or "false"; Boolean.parseBoolean treats
		// null and any value other than a case-insensitive "true" as false.
		return Boolean.parseBoolean(config(category, parameter, String.valueOf(defaultValue)));
	}

	private static void setConfig(String category, String parameter, String value) throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, value);
	}

	private static DataObject rows(String table, Criteria criteria) throws Exception
	{
		return DataAccessUtil.getInstance().get(table, criteria);
	}

	private static Criteria eq(String table, String column, Object value)
	{
		// Single-column equality; callers chain several of these with and() to match on more than
		// one column.
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	private static Object value(String table, String column, Criteria criteria) throws Exception
	{
		// Only the first matching row is read; with no match the result is null, and getters such
		// as getStatusId and getQueueName pass that null on.
		Row row = rows(table, criteria).getFirstRow(table);
		return row == null ? null : row.get(column);
	}

	private static boolean exists(String table, Criteria criteria) throws Exception
	{
		// True as soon as one row matches the criteria.
		return !rows(table, criteria).isEmpty();
	}

	/** The table, id and title columns searched for each module. */
	private static String[] searchTable(String module)
	{
		// Returns {table, id column, title column}. Names with no case, including "request" passed
		// by getWOSearchObject, fall to the WorkOrder default; a null module throws
		// NullPointerException, as a switch on a null String does.
		switch(module)
		{
			case "ArcRequest": return new String[]{"ArcWorkOrder", "WORKORDERID", "TITLE"};
			case "asset_asset": case "asset": return new String[]{"Resources", "RESOURCEID", "RESOURCENAME"};
			case "solution": case "Solution": return new String[]{"Solution", "SOLUTIONID", "TITLE"};
			case "change": case "Change": return new String[]{"ChangeDetails", "CHANGEID", "TITLE"};
			case "user": case "User": return new String[]{"AaaUser", "USER_ID", "FIRST_NAME"};
			default: return new String[]{"WorkOrder", "WORKORDERID", "TITLE"};
		}
	}

	private static JSONArray searchObjects(String module, ArrayList<String> ids, int rowCount) throws Exception
	{
		String[] t = searchTable(module);
		JSONArray data = new JSONArray();
		if(!ids.isEmpty())
		{
			// At most rowCount ids are loaded, with a negative count treated as 0, and each id
			// must parse as a long or NumberFormatException is thrown.
			Long[] keys = ids.stream().limit(Math.max(rowCount, 0)).map(Long::valueOf).toArray(Long[]::new);
			// Rows come back in the order the query returns them, not the order of the ids list.
			Iterator it = rows(t[0], new Criteria(Column.getColumn(t[0], t[1]), keys, QueryConstants.IN)).getRows(t[0]);
			while(it.hasNext())
			{
				Row row = (Row) it.next();
				data.put(new JSONObject().put("id", String.valueOf(row.get(t[1]))).put("title", row.get(t[2])).put("module", module));
			}
		}
		// The answer is a two-element array of [matched objects, total id count], so with 25 ids
		// and rowCount 10 it holds up to 10 objects and the number 25, which lets the caller show
		// a total beyond the page.
		return new JSONArray().put(data).put(ids.size());
	}

	// ---------------------------------------------------------------- search

	public ArrayList<String> getSearchedIdsList(String module, String searchText) throws Exception
	{
		// Uses the same module mapping as searchObjects, so the ids found here fit the matching
		// get...SearchObject call.
		String[] t = searchTable(module);
		ArrayList<String> ids = new ArrayList<>();
		// The asterisks on both sides make this a match on the text anywhere in the module's title
		// column.
		Iterator it = rows(t[0], new Criteria(Column.getColumn(t[0], t[2]), "*" + searchText + "*", QueryConstants.LIKE, false)).getRows(t[0]);
		while(it.hasNext())
		{
			// Ids are kept as strings because the search object methods take them in that form and
			// parse them back to Long.
			ids.add(String.valueOf(((Row) it.next()).get(t[1])));
		}
		return ids;
	}

	/**
	 * "request" has no case in searchTable and resolves to the WorkOrder default.
	 */
	public JSONArray getWOSearchObject(ArrayList<String> ids, int rowCount) throws Exception { return searchObjects("request", ids, rowCount); }
	public JSONArray getArcWOSearchObject(ArrayList<String> ids, int rowCount) throws Exception { return searchObjects("ArcRequest", ids, rowCount); }
	public JSONArray getSolutionSearchObject(ArrayList<String> ids, int rowCount) throws Exception { return searchObjects("solution", ids, rowCount); }
	public JSONArray getChangeSearchObject(ArrayList<String> ids, int rowCount) throws Exception { return searchObjects("change", ids, rowCount); }
	public JSONArray getAssetSearchObject(ArrayList<String> ids, int rowCount) throws Exception { return searchObjects("asset", ids, rowCount); }
	public JSONArray getUserSearchObject(ArrayList<String> ids, int rowCount) throws Exception { return searchObjects("user", ids, rowCount); }

	/**
	 * The request list query (table alias "wo") of a view, as the user (the signed-in user for null) may see it:
	 * only the sites of a user restricted to them, only the requests a user holding ViewScopedReq owns.
	 * Filtered by the given column=text values; SearchStr is the text searched in the title, subSearchStr
	 * (the searched field, "Default Search") is no column.
	 */
	public SelectQuery getSelectQuery(String viewName, String searchName, Long userId, HashMap<String, String> searchValues, String sortColumn) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder", "wo"));
		query.addSelectColumn(Column.getColumn("wo", "*"));
		Criteria criteria = null;
		// Every role check below is made for this resolved user, not for the signed-in one,
		// whenever an id is passed.
		Long user = userId == null ? ServiceDeskUtil.getInstance().getUserId() : userId;
		// Site filtering applies only to a user who holds "Restrict site access" and is not
		// SDAdmin, so administrators see every site.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", user) && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", user))
		{
			criteria = new Criteria(Column.getColumn("wo", "SITEID"), ServiceDeskUtil.getInstance().getSites(user).toArray(), QueryConstants.IN);
		}
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", user))
		{
			// The inner join keeps only requests that have a WorkOrderStates row, and the owner
			// check then limits them to those the user owns.
			query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "WorkOrderStates", Join.INNER_JOIN));
			Criteria owned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), user, QueryConstants.EQUAL);
			// Criteria are joined with AND in this order: site, ownership, then each search value.
			criteria = criteria == null ? owned : criteria.and(owned);
		}
		if(searchValues != null)
		{
			for(java.util.Map.Entry<String, String> e : searchValues.entrySet())
			{
				if("subSearchStr".equals(e.getKey()))
				{
					continue;
				}
				// Any key other than SearchStr is upper-cased and used as a column of wo, so
				// {"status": "open"} becomes wo.STATUS matching *open*.
				Criteria c = new Criteria(Column.getColumn("wo", "SearchStr".equals(e.getKey()) ? "TITLE" : e.getKey().toUpperCase()), "*" + e.getValue() + "*", QueryConstants.LIKE, false);
				criteria = criteria == null ? c : criteria.and(c);
			}
		}
		// With no restriction and no search values, the query carries no criteria and returns
		// every request.
		if(criteria != null)
		{
			query.setCriteria(criteria);
		}
		// Sorted descending, newest first by CREATEDTIME when no sort column is given.
		query.addSortColumn(new SortColumn(Column.getColumn("wo", sortColumn == null ? "CREATEDTIME" : sortColumn), false));
		return query;
	}

	public SelectQuery getSolutionsSelectQuery()
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Solution"));
		query.addSelectColumn(Column.getColumn("Solution", "*"));
		// Only solutions whose STATUS is Approved; applyRequesterCriteria can narrow this further.
		query.setCriteria(eq("Solution", "STATUS", "Approved"));
		return query;
	}

	/** Requesters see only the solutions published to them. */
	public void applyRequesterCriteria(SelectQuery query, Long userId)
	{
		Criteria open = eq("Solution", "ISPUBLIC", Boolean.TRUE);
		// ANDs onto any criteria already set, so calling it after getSolutionsSelectQuery keeps
		// the Approved filter and adds ISPUBLIC.
		query.setCriteria(query.getCriteria() == null ? open : query.getCriteria().and(open));
	}

	/** Ids of the announcements shown to the user whose title contains the text, newest first. */
	public ArrayList<Long> getAnnouncementIds(String searchText, int limit, Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Announcement"));
		query.addSelectColumn(Column.getColumn("Announcement", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Announcement", "TITLE"), "*" + searchText + "*", QueryConstants.LIKE, false));
		query.addSortColumn(new SortColumn(Column.getColumn("Announcement", "CREATEDDATE"), false));
		ArrayList<Long> ids = new ArrayList<>();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows("Announcement");
		// Stops once limit ids are collected; a limit of 0 or less returns an empty list.
		while(it.hasNext() && ids.size() < limit)
		{
			Row row = (Row) it.next();
			// Announcements flagged SHOWTOREQUESTER pass for everyone; all others pass only when
			// the user is a technician.
			if(Boolean.TRUE.equals(row.get("SHOWTOREQUESTER")) || ServiceDeskUtil.getInstance().isTechnicianCheck(userId))
			{
				ids.add((Long) row.get("ANNOUNCEMENTID"));
			}
		}
		return ids;
	}

	public JSONObject getAnnouncementDetailsAsJSON(ArrayList<Long> ids, boolean withDescription) throws Exception
	{
		// Keyed by announcement id as a string, so the caller looks entries up by id; the order of
		// the ids list is not kept.
		JSONObject details = new JSONObject();
		Iterator it = rows("Announcement", new Criteria(Column.getColumn("Announcement", "ANNOUNCEMENTID"), ids.toArray(new Long[0]), QueryConstants.IN)).getRows("Announcement");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			JSONObject a = new JSONObject().put("id", String.valueOf(row.get("ANNOUNCEMENTID"))).put("title", row.get("TITLE"));
			if(withDescription)
			{
				// A null description becomes "" so the key is still present when descriptions are
				// asked for.
				a.put("description", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION"));
			}
			details.put(String.valueOf(row.get("ANNOUNCEMENTID")), a);
		}
		return details;
	}

	// ---------------------------------------------------------------- requests

	public java.util.Vector getAllRecentItems(Long userId, HttpServletRequest request) throws Exception
	{
		// When recent items are disabled, an empty Vector is returned instead of null, so callers
		// can iterate without a check.
		return isRecentItemsDisabled() ? new java.util.Vector() : ServiceDeskUtil.getInstance().getAllRecentItems(userId, request);
	}

	/**
	 * Missing configuration leaves recent items enabled.
	 */
	public boolean isRecentItemsDisabled() { return flag("RequestSettings", "DISABLE_RECENT_ITEMS", false); }

	/** Adds a note to the request (Notes); isPublic "true" shows it to the requester. */
	public void addWorkOrderNotes(long workOrderId, String text, Long userId, String isPublic, String notifyTechnician, boolean isSystemNote) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row note = new Row("Notes");
		note.set("WORKORDERID", workOrderId);
		note.set("NOTESTEXT", text);
		note.set("USERID", userId);
		// Only a case-insensitive "true" marks the note public; null or any other text keeps it
		// private.
		note.set("ISPUBLIC", "true".equalsIgnoreCase(isPublic));
		// This flag compares against "yes", unlike isPublic, which compares against "true".
		note.set("NOTIFYTECH", "yes".equalsIgnoreCase(notifyTechnician));
		note.set("ISSYSTEMNOTE", isSystemNote);
		// NOTESDATE is the time of insertion in milliseconds.
		note.set("NOTESDATE", System.currentTimeMillis());
		dataObject.addRow(note);
		DataAccessUtil.getInstance().add(dataObject);
	}

	/** Links the child requests to the parent as its dependents (WorkOrderDependency). */
	public void assoDependentRequests(long parentId, Long[] childIds, Long userId) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		// All dependency rows go into one data object and are written with a single add call.
		for(Long child : childIds)
		{
			Row row = new Row("WorkOrderDependency");
			row.set("WORKORDERID", parentId);
			row.set("DEPENDENTID", child);
			dataObject.addRow(row);
		}
		DataAccessUtil.getInstance().add(dataObject);
	}

	/** The assets linked to the request, as names. */
	public JSONArray getAssociatedASSETsAsJSON(Long workOrderId) throws Exception
	{
		JSONArray assets = new JSONArray();
		Iterator it = rows("WorkOrderToAsset", eq("WorkOrderToAsset", "WORKORDERID", workOrderId)).getRows("WorkOrderToAsset");
		while(it.hasNext())
		{
			// Runs one Resources lookup per linked asset; links whose asset has no Resources row
			// are skipped rather than added as null.
			Object name = value("Resources", "RESOURCENAME", eq("Resources", "RESOURCEID", ((Row) it.next()).get("ASSETID")));
			if(name != null)
			{
				assets.put(name);
			}
		}
		return assets;
	}

	/** Removes the deleted assets from the requests they were linked to. */
	public void updateWOTablesOnAssetDeletion(ArrayList assetIds) throws Exception
	{
		// An empty list is skipped, so no delete runs with an empty IN list.
		if(!assetIds.isEmpty())
		{
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrderToAsset", "ASSETID"), assetIds.toArray(), QueryConstants.IN));
		}
	}

	public Long getStatusId(String statusName) throws Exception
	{
		// Returns null when no status has that name.
		return (Long) value("StatusDefinition", "STATUSID", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL, false));
	}

	/** Request statuses that complete a request (STATUSTYPE Completed), id to name; active ones only when asked. */
	public HashMap getAllCompletedStatus(boolean activeOnly) throws Exception
	{
		Criteria criteria = eq("StatusDefinition", "STATUSTYPE", "Completed");
		if(activeOnly)
		{
			// Without activeOnly, deleted completed statuses are included as well.
			criteria = criteria.and(eq("StatusDefinition", "ISDELETED", Boolean.FALSE));
		}
		HashMap statuses = new HashMap();
		Iterator it = rows("StatusDefinition", criteria).getRows("StatusDefinition");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			statuses.put(row.get("STATUSID"), row.get("STATUSNAME"));
		}
		return statuses;
	}

	public Hashtable getAllActiveRequestClosureCodes() throws Exception
	{
		// Hashtable rejects null keys and values, so a closure code row with a null name makes put
		// throw NullPointerException.
		Hashtable codes = new Hashtable();
		Iterator it = rows("RequestClosureCode", eq("RequestClosureCode", "ISDELETED", Boolean.FALSE)).getRows("RequestClosureCode");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			codes.put(row.get("CLOSURECODEID"), row.get("CLOSURECODENAME"));
		}
		return codes;
	}

	public String getQueueName(Long queueId) throws Exception
	{
		return (String) value("QueueDefinition", "QUEUENAME", eq("QueueDefinition", "QUEUEID", queueId));
	}

	public Long getSiteIDForQueueID(Long queueId) throws Exception
	{
		return (Long) value("QueueDefinition", "SITEID", eq("QueueDefinition", "QUEUEID", queueId));
	}

	/** A deleted support group leaves the requests and technicians it held. */
	public void handleGroupDeletion(Long queueId) throws Exception
	{
		// Removes every technician link of the queue from Queue_Technician.
		DataAccessUtil.getInstance().delete(eq("Queue_Technician", "QUEUEID", queueId));
	}

	public String getNameForSpace(Long spaceId) throws Exception
	{
		return (String) value("SpaceDefinition", "SPACENAME", eq("SpaceDefinition", "SPACEID", spaceId));
	}

	// ---------------------------------------------------------------- templates

	public Long getTemplateID(String templateName) throws Exception
	{
		return (Long) value("RequestTemplate_List", "TEMPLATEID", eq("RequestTemplate_List", "TEMPLATENAME", templateName));
	}

	public Long getDefaultTemplateID() throws Exception
	{
		// When several templates are flagged default, only the first row returned is used.
		return (Long) value("RequestTemplate_List", "TEMPLATEID", eq("RequestTemplate_List", "ISDEFAULT", Boolean.TRUE));
	}

	/** The template's fields shown in the view for the user type: field name to label. */
	public JSONObject getTemplateFieldsJSON(Long templateId, String view, String userType) throws Exception
	{
		JSONObject fields = new JSONObject();
		Criteria criteria = eq("RequestTemplateFields", "TEMPLATEID", templateId).and(eq("RequestTemplateFields", "VIEWTYPE", view));
		Iterator it = rows("RequestTemplateFields", criteria).getRows("RequestTemplateFields");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			// TECHONLY fields are hidden only when userType is exactly "Requester"; any other
			// value, including null, sees every field. A later row with the same FIELDNAME
			// replaces the earlier one.
			if(!"Requester".equals(userType) || !Boolean.TRUE.equals(row.get("TECHONLY")))
			{
				fields.put((String) row.get("FIELDNAME"), row.get("FIELDLABEL"));
			}
		}
		return fields;
	}

	/**
	 * These switches default to false, except REDIRECT_TO_NEW_REQUEST and QUICK_CREATE, which
	 * default to true when nothing is stored.
	 */
	public boolean isDefaultRequestTemplateDisabled() { return flag("RequestTemplate", "DISABLE_DEFAULT_REQUEST_TEMPLATE", false); }
	public boolean isDefaultTemplateAssocToSCategory() { return flag("RequestTemplate", "DEFAULT_TEMPLATE_IN_SERVICE_CATEGORY", false); }
	public boolean isIncidentAndServiceMerged() { return flag("RequestTemplate", "INCIDENT_SERVICE_MERGED", false); }
	public boolean isRedirectedToNewRequest() { return flag("RequestTemplate", "REDIRECT_TO_NEW_REQUEST", true); }
	public boolean isQuickCreateEnabled() { return flag("RequestSettings", "QUICK_CREATE", true); }

	public boolean isIncidentTemplatesAvailable() throws Exception
	{
		// Incident templates are the rows whose ISSERVICETEMPLATE is false; service templates are
		// the rows where it is true.
		return exists("RequestTemplate_List", eq("RequestTemplate_List", "ISSERVICETEMPLATE", Boolean.FALSE));
	}

	public boolean isServiceTemplatesAvailable() throws Exception
	{
		return exists("RequestTemplate_List", eq("RequestTemplate_List", "ISSERVICETEMPLATE", Boolean.TRUE));
	}

	public boolean isServiceCatalogModuleEnabled()
	{
		return ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
	}

	public boolean isRequestTemplateAssociated(Long siteId) throws Exception
	{
		return exists("TemplateSiteMapping", eq("TemplateSiteMapping", "SITEID", siteId));
	}

	public boolean isPMTaskAssociated(Long siteId) throws Exception
	{
		return exists("PMTaskSiteMapping", eq("PMTaskSiteMapping", "SITEID", siteId));
	}

	// ---------------------------------------------------------------- solutions and requester access

	public boolean canRequesterAccessSolution() { return !flag("RequesterFeatures", "HIDE_SOLUTION_TO_REQUESTER", false); }
	/**
	 * The stored flag hides solutions, so a missing setting means requesters can reach them; a
	 * null argument is stored as "false".
	 */
	public void setSolutionToRequester(Boolean hide) throws Exception { setConfig("RequesterFeatures", "HIDE_SOLUTION_TO_REQUESTER", String.valueOf(Boolean.TRUE.equals(hide))); }
	public boolean canRequesterAccessForward() { return !flag("RequesterFeatures", "HIDE_FORWARD_SOLUTION_TO_REQUESTER", false); }
	/**
	 * Same inversion as above: a null argument is stored as "false", which leaves forwarding
	 * visible.
	 */
	public void setForwardSolutionToRequester(Boolean hide) throws Exception { setConfig("RequesterFeatures", "HIDE_FORWARD_SOLUTION_TO_REQUESTER", String.valueOf(Boolean.TRUE.equals(hide))); }
	public String showTask() { return ServiceDeskUtil.getInstance().showTask(); }

	// ---------------------------------------------------------------- projects and permissions

	public boolean isUserPermittedTo(String permission)
	{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		// SDAdmin passes every permission check made through this method, and through the module
		// and project checks built on it.
		return sdUtil.isUserContainsRole("SDAdmin") || sdUtil.isUserContainsRole(permission);
	}

	public boolean toAccessChangeModule() { return isUserPermittedTo("ViewChanges"); }
	public boolean toAccessReleaseModule() { return isUserPermittedTo("ViewReleases"); }

	public boolean isUserAllowedToViewProjectsTab()
	{
		// The Projects module has to be enabled and the user must hold either view permission.
		return ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && (isUserPermittedTo("ViewProjects") || isUserPermittedTo("ViewAllProjects"));
	}

	/** The user's default project role (ProjectMembersDefaultRole), else the role named Project Member. */
	public Long getUserDefaultProjectRole(Long userId) throws Exception
	{
		Long role = (Long) value("ProjectMembersDefaultRole", "ROLEID", eq("ProjectMembersDefaultRole", "USERID", userId));
		// Falls back to the role named "Project Member"; the result is null only when neither row
		// exists.
		return role != null ? role : (Long) value("ProjectRoles", "ROLEID", eq("ProjectRoles", "ROLENAME", "Project Member"));
	}

	public String getUserDefaultProjectRoleString(Long userId) throws Exception
	{
		Long role = getUserDefaultProjectRole(userId);
		return role == null ? null : (String) value("ProjectRoles", "ROLENAME", eq("ProjectRoles", "ROLEID", role));
	}

	public Boolean checkRoleTOPermisson(Long projectRoleId, String permission) throws Exception
	{
		// The result comes from exists, so it is never null even though the return type is
		// Boolean.
		return exists("ProjectRolePermissions", eq("ProjectRolePermissions", "ROLEID", projectRoleId).and(eq("ProjectRolePermissions", "PERMISSION", permission)));
	}

	/** Adding needs AddProject; editing a project needs its role to allow it, or AddProject. */
	public boolean canUserAddOrEditProject(Long projectId) throws Exception
	{
		// Holding AddProject is enough for both adding and editing.
		if(isUserPermittedTo("AddProject"))
		{
			return true;
		}
		// A null project id means a new project, which only AddProject allows.
		if(projectId == null)
		{
			return false;
		}
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Otherwise the user's role on that project decides: a user whose role on project 5 allows
		// EditProject may edit project 5 but still may not add projects.
		Long role = (Long) value("ProjectMembers", "ROLEID", eq("ProjectMembers", "PROJECTID", projectId).and(eq("ProjectMembers", "USERID", userId)));
		return role != null && checkRoleTOPermisson(role, "EditProject");
	}

	// ---------------------------------------------------------------- technicians, chat and telephony

	public boolean isTechAvailabilityMarkingEnabled() { return flag("TechnicianAvailability", "IS_ENABLED", false); }

	/** A technician is online while marked available (TechnicianAvailability row with ISONLINE). */
	public boolean isTechnicianOnline(Long userId) throws Exception
	{
		return exists("TechnicianAvailability", eq("TechnicianAvailability", "USERID", userId).and(eq("TechnicianAvailability", "ISONLINE", Boolean.TRUE)));
	}

	public boolean isChatEnabled(Long userId, String userType)
	{
		// Technicians need only the global chat switch; any other user type also needs
		// REQUESTER_CHAT on.
		return flag("Chat", "IS_ENABLED", false) && ("Technician".equals(userType) || flag("Chat", "REQUESTER_CHAT", false));
	}

	public boolean isTelephonyEnabled(Long userId) throws Exception
	{
		// Needs both the global switch and a TelephonyUsers row for the user.
		return flag("Telephony", "IS_ENABLED", false) && exists("TelephonyUsers", eq("TelephonyUsers", "USERID", userId));
	}

	public boolean isCallActive(Long userId) throws Exception
	{
		return exists("TelephonyCalls", eq("TelephonyCalls", "USERID", userId).and(eq("TelephonyCalls", "STATUS", "active")));
	}

	public void handleUserDeleteForTelephony(Long userId) throws Exception
	{
		DataAccessUtil.getInstance().delete(eq("TelephonyUsers", "USERID", userId));
	}

	public void removeUserFromZohoTelephony(Long userId, String entityName) throws Exception
	{
		// Only the "change_as_user" entity name removes the telephony rows; any other value does
		// nothing.
		if("change_as_user".equals(entityName))
		{
			handleUserDeleteForTelephony(userId);
		}
	}

	/** Releases the user's SIP extension (TelephonyUsers.SIPUSER). */
	public void deregisterExtension(String sipUser) throws Exception
	{
		// A null or empty SIP user is skipped, so no delete runs on an empty match.
		if(sipUser != null && !sipUser.isEmpty())
		{
			DataAccessUtil.getInstance().delete(eq("TelephonyUsers", "SIPUSER", sipUser));
		}
	}

	/** Records the user's collaboration channels (chat ids) when they change. */
	public void handleUserChannels(String entityName, Long userId, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		// The chat id is taken only from the new bean, and only when it has a chat_user_id key.
		String channel = newBean != null && newBean.has("chat_user_id") ? newBean.getString("chat_user_id") : null;
		// The old channel rows are deleted first, so the method replaces them, and a bean without
		// a chat id leaves the user with no channel.
		DataAccessUtil.getInstance().delete(eq("UserChannels", "USERID", userId));
		if(channel != null && !channel.isEmpty())
		{
			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("UserChannels");
			row.set("USERID", userId);
			row.set("CHANNELUSERID", channel);
			dataObject.addRow(row);
			DataAccessUtil.getInstance().add(dataObject);
		}
	}

	/** Queues the user change for the enabled integrations (IntegrationEntityQueue). */
	public void handleEntityForIntegration(String action, Long userId, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		// Nothing is queued unless at least one service is enabled.
		if(!exists("Services", eq("Services", "ISENABLED", Boolean.TRUE)))
		{
			return;
		}
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("IntegrationEntityQueue");
		// The entity is recorded as "user" for every call; the action text is stored as passed.
		row.set("ENTITY", "user");
		row.set("ENTITYID", userId);
		row.set("ACTION", action);
		row.set("QUEUEDTIME", System.currentTimeMillis());
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
	}

	/** Removes the deleted entities' integration links. */
	public void handleEntityDelete(String entity, Long[] ids) throws Exception
	{
		// Only queue rows of the given entity type whose id is in the list are removed.
		DataAccessUtil.getInstance().delete(eq("IntegrationEntityQueue", "ENTITY", entity).and(new Criteria(Column.getColumn("IntegrationEntityQueue", "ENTITYID"), ids, QueryConstants.IN)));
		if("user".equals(entity))
		{
			// User deletions also drop the users' channel rows written by handleUserChannels.
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("UserChannels", "USERID"), ids, QueryConstants.IN));
		}
	}

	// ---------------------------------------------------------------- integrations

	/** The integration service's details: enabled flag, url, id and its actions (IntegrationService; no service, no actions). */
	public JSONObject getIntegrationService(String serviceName) throws Exception
	{
		Row row = rows("Services", eq("Services", "SERVICENAME", serviceName)).getFirstRow("Services");
		// isEnabled is false when no Services row has that name, and in that case only isEnabled
		// and an empty actions array are returned.
		JSONObject details = new JSONObject().put("isEnabled", row != null && Boolean.TRUE.equals(row.get("ISENABLED")));
		JSONArray actions = new JSONArray();
		if(row != null)
		{
			details.put("id", row.get("SERVICEID")).put("url", row.get("SERVERURL") == null ? "" : row.get("SERVERURL"));
			// The integration utility is reached by reflection through its static getInstance, so
			// a missing class or method surfaces as an exception from this call.
			Class<?> integrationUtil = Class.forName("com.calvodex.sdpod.v3api.integrations.IntegrationUtil");
			JSONObject service = (JSONObject) integrationUtil.getMethod("getIntegrationService", String.class).invoke(integrationUtil.getMethod("getInstance").invoke(null), serviceName);
			// The actions are replaced only when the service answers with an actions array;
			// otherwise the empty array stays.
			if(service != null && service.optJSONArray("actions") != null)
			{
				actions = service.getJSONArray("actions");
			}
		}
		return details.put("actions", actions);
	}

	public boolean isSite24x7Integrated() throws Exception
	{
		// True only when a Services row for the monitoring integration exists and is enabled.
		return getIntegrationService("Site24x7").getBoolean("isEnabled");
	}

	/** Reads the Site24x7 settings into GlobalConfig-backed cache for the monitors view. */
	public void loadSite24x7Configuration() throws Exception
	{
		JSONObject service = getIntegrationService("Site24x7");
		// Copies the service's enabled state into GlobalConfig as IS_CONFIGURED, so the setting
		// follows whatever the Services row holds at the time of the call.
		setConfig("Site24x7", "IS_CONFIGURED", String.valueOf(service.getBoolean("isEnabled")));
	}

	/**
	 * Saves a monitoring (Site24x7) integration once its server answers: checks the server of the
	 * first action, stores the service (new ones only), reports the outcome on the API form and
	 * refreshes the monitoring settings.
	 */
	public void testConnectionAndSyncMenus(Boolean isUpdate, JSONObject input, JSONObject output, java.util.List params, com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm apiForm, com.calvodex.servicedesk.framework.util.MessageUtil messageUtil, Long entityId) throws Exception
	{
		JSONArray actions = input.optJSONArray("actions");
		// Follows actions[0].request_configs.request_params; if any level is missing, the result
		// is null and the server check below is skipped.
		JSONObject requestParams = actions == null || actions.length() == 0 || actions.optJSONObject(0) == null || actions.getJSONObject(0).optJSONObject("request_configs") == null ? null : actions.getJSONObject(0).getJSONObject("request_configs").optJSONObject("request_params");
		if(requestParams != null && requestParams.has("server"))
		{
			// The port defaults to 443 and the protocol to https; a port that is not a number
			// throws NumberFormatException.
			long port = Long.parseLong(requestParams.optString("port", "443"));
			// A failed check reports the failure on the form and returns before anything is saved.
			if(!"success".equals(testPamConnection("Site24x7", requestParams.optString("protocol", "https"), requestParams.getString("server"), port, null)))
			{
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.associatedapplications.testconnection.failure"));
				return;
			}
		}
		// The integration services live with the integrations code, reached by name like this bridge itself.
		Class<?> integrationUtil = Class.forName("com.calvodex.sdpod.v3api.integrations.IntegrationUtil");
		Object integrations = integrationUtil.getMethod("getInstance").invoke(null);
		// New services, including a null isUpdate, are saved and their full data put into the
		// output; updates save nothing here and only report success.
		if(!Boolean.TRUE.equals(isUpdate))
		{
			Long serviceId = (Long) integrationUtil.getMethod("saveServiceDetails", JSONObject.class, Long.class).invoke(integrations, input, entityId);
			output.put("integrations", integrationUtil.getMethod("getFullServiceData", Long.class, boolean.class).invoke(integrations, serviceId, true));
		}
		// The services label from the utility's resource bundle is added to params and used in the
		// success message.
		params.add(((java.util.ResourceBundle) integrationUtil.getField("bnd").get(null)).getString("common.services"));
		apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", Boolean.TRUE.equals(isUpdate) ? "api.updated.success" : "api.added.success", params));
		// Runs after the save so IS_CONFIGURED reflects the stored service.
		loadSite24x7Configuration();
	}

	/** The menu actions of the integrations, refreshed into the IntegrationMenu cache. */
	public JSONObject SDPMenuAPIGetResponse(JSONObject filter) throws Exception
	{
		JSONArray menus = new JSONArray();
		// Reads every IntegrationMenu row, of all services, with no criteria.
		Iterator it = rows("IntegrationMenu", (Criteria) null).getRows("IntegrationMenu");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			menus.put(new JSONObject().put("id", row.get("MENUID")).put("name", row.get("NAME")).put("service_id", row.get("SERVICEID")));
		}
		return new JSONObject().put("menus", menus);
	}

	/** Stores which support groups are linked to the integration's channels (IntegrationGroupMapping). */
	public void mapSupportGroups(String integration, JSONObject config) throws Exception
	{
		// The existing mappings are deleted first, so the call replaces them, and an empty or
		// missing support_groups array just clears them.
		DataAccessUtil.getInstance().delete(eq("IntegrationGroupMapping", "INTEGRATION", integration));
		JSONArray groups = config.optJSONArray("support_groups");
		if(groups == null || groups.length() == 0)
		{
			return;
		}
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		for(int i = 0; i < groups.length(); i++)
		{
			JSONObject group = groups.getJSONObject(i);
			Row row = new Row("IntegrationGroupMapping");
			row.set("INTEGRATION", integration);
			// A group without a numeric id makes getLong throw, and the earlier mappings are
			// already deleted by then.
			row.set("QUEUEID", group.getLong("id"));
			row.set("CHANNEL", group.optString("channel", null));
			dataObject.addRow(row);
		}
		DataAccessUtil.getInstance().add(dataObject);
	}

	public JSONArray getSupportGroupsMapping(String integration) throws Exception
	{
		JSONArray groups = new JSONArray();
		Iterator it = rows("IntegrationGroupMapping", eq("IntegrationGroupMapping", "INTEGRATION", integration)).getRows("IntegrationGroupMapping");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			// Each row costs one queue lookup for the name, and a null channel is written as
			// JSONObject.NULL so the key is still present.
			groups.put(new JSONObject().put("id", row.get("QUEUEID")).put("name", getQueueName((Long) row.get("QUEUEID"))).put("channel", row.get("CHANNEL") == null ? JSONObject.NULL : row.get("CHANNEL")));
		}
		return groups;
	}

	/** Registers the bot commands of the integration service (IntegrationBotCommand) if none are stored. */
	public void initBotCommands(Long serviceId) throws Exception
	{
		// Returns when the service already has any command rows, so repeated calls add the four
		// commands only once.
		if(exists("IntegrationBotCommand", eq("IntegrationBotCommand", "SERVICEID", serviceId)))
		{
			return;
		}
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		for(String command : new String[]{"create request", "view request", "add note", "close request"})
		{
			Row row = new Row("IntegrationBotCommand");
			row.set("SERVICEID", serviceId);
			row.set("COMMAND", command);
			dataObject.addRow(row);
		}
		DataAccessUtil.getInstance().add(dataObject);
	}

	/** The endpoint management and mobile device management servers are the same when their URLs match. */
	public boolean isDCMDMPSame() throws Exception
	{
		String dc = config("DESKTOPCENTRAL", "SERVER_URL", null);
		String mdm = config("MOBILEDEVICEMANAGERPLUS", "SERVER_URL", null);
		// The URLs are compared ignoring case, and a missing endpoint URL or a missing device URL
		// gives false.
		return dc != null && dc.equalsIgnoreCase(mdm);
	}

	public void updateDCMDMPSameParam() throws Exception
	{
		// Stores the current comparison so it can be read later without comparing the URLs again.
		setConfig("MOBILEDEVICEMANAGERPLUS", "IS_DC_MDMP_SAME", String.valueOf(isDCMDMPSame()));
	}

	/** Checks the key against the mobile device management server (GET appUrl/api/v1/mdm/devices with the key). */
	public boolean isMDMPKeyValid(String appUrl, String apiKey)
	{
		try
		{
			java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(appUrl + "/api/v1/mdm/devices").openConnection();
			// The key is sent as the Authorization header value exactly as given.
			conn.setRequestProperty("Authorization", apiKey);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Only an HTTP 200 counts as valid; any other code, a timeout after 10 seconds, or any
			// exception gives false.
			return conn.getResponseCode() == 200;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO, "MDM key check failed", e);
			return false;
		}
	}

	/** Opens a connection to the privileged access server; "success" when it answers, else "failure". */
	public String testPamConnection(String appName, String protocol, String serverName, Long port, String apiKey)
	{
		try(Socket socket = new Socket())
		{
			// Success means a TCP connection opened within 10 seconds; no request is sent. A null
			// port or one out of range throws inside the try and ends as "failure".
			socket.connect(new InetSocketAddress(serverName, port.intValue()), 10000);
			return "success";
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO, appName + " not reachable at " + serverName + ":" + port, e);
			return "failure";
		}
	}

	/** The build of the integrated AD management server (IntegrationService ADManager Plus BUILDNUMBER). */
	public Integer getADMPBuildNumber() throws Exception
	{
		Object build = value("Services", "BUILDNUMBER", eq("Services", "SERVICENAME", "ADManager Plus"));
		// Converted through its string form, so a numeric or text column both work, but a value
		// that is not a number throws NumberFormatException.
		return build == null ? null : Integer.valueOf(String.valueOf(build));
	}

	/** The AD management menus the user may open (IntegrationMenu of that service whose role the user holds). */
	public JSONObject getAllowedAdmpMenus(HttpServletRequest request) throws Exception
	{
		JSONObject menus = new JSONObject();
		Object serviceId = value("Services", "SERVICEID", eq("Services", "SERVICENAME", "ADManager Plus"));
		Iterator it = rows("IntegrationMenu", eq("IntegrationMenu", "SERVICEID", serviceId)).getRows("IntegrationMenu");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			String role = (String) row.get("ROLENAME");
			// Menus with no ROLENAME are open to every user; the others need the role, or SDAdmin,
			// through isUserPermittedTo.
			if(role == null || isUserPermittedTo(role))
			{
				menus.put(String.valueOf(row.get("MENUID")), row.get("NAME"));
			}
		}
		return menus;
	}

	/** Adds the endpoint server's sign-in parameters (login and time) to the jump URL. */
	public StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response, StringBuffer jumpUrl)
	{
		return jumpUrl.append(jumpUrl.indexOf("?") < 0 ? "?" : "&").append("user=").append(ServiceDeskUtil.getInstance().getLoginName()).append("&time=").append(System.currentTimeMillis());
	}

	public void setMDMPURLParams(HttpServletRequest request, HttpServletResponse response, StringBuffer jumpUrl)
	{
		// The buffer is changed in place first, so the attribute holds the URL with the sign-in
		// parameters.
		getDCJumpToURL(request, response, jumpUrl);
		request.setAttribute("mdmpJumpUrl", jumpUrl.toString());
	}

	public boolean isWindows()
	{
		// Compares the lower-cased os.name property, so any name starting with "Windows" matches.
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	/** The free-edition upgrade link is shown while the licence is the free one. */
	public boolean showStandardFreeLicenseUrl()
	{
		return "F".equals(com.adventnet.tools.prevalent.Wield.getInstance().getUserType());
	}

	public void clearMailProcessingErrorFlag() throws Exception
	{
		setConfig("MailFetching", "PROCESSING_ERROR", "false");
	}

	/** Drops the reordered positions of the list columns, back to their defaults. */
	public void resetReorderData() throws Exception
	{
		// Only the signed-in user's rows are deleted; other users keep their column order.
		DataAccessUtil.getInstance().delete(eq("ListViewReorder", "USERID", ServiceDeskUtil.getInstance().getUserId()));
	}

	// ---------------------------------------------------------------- sites

	public boolean isConfigurationReferenced(Long siteId) throws Exception
	{
		// A site that refers to its own settings does not count; only other sites that refer to
		// this one do.
		return exists("SiteConfigSettings", eq("SiteConfigSettings", "REFER_TO_SITE_ID", siteId).and(new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, QueryConstants.NOT_EQUAL)));
	}

	/** For each configuration, the sites that use this site's settings. */
	public JSONObject siteReferringEntities(Long siteId) throws Exception
	{
		JSONObject referring = new JSONObject();
		Iterator it = rows("SiteConfigSettings", eq("SiteConfigSettings", "REFER_TO_SITE_ID", siteId)).getRows("SiteConfigSettings");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			if(!siteId.equals(row.get("SITEID")))
			{
				// JSONObject.append always builds an array, so config 3 used by sites 7 and 9
				// gives {"3": [7, 9]}, and a single site still appears as [7].
				referring.append(String.valueOf(row.get("CONFIGID")), row.get("SITEID"));
			}
		}
		return referring;
	}

	public Boolean siteUsedInPortalCriteria(Long siteId) throws Exception
	{
		return exists("UserCriteriaSiteValues", eq("UserCriteriaSiteValues", "SITEID", siteId));
	}

	/** The deleted sites and departments that portal user criteria still name. */
	public JSONObject inActiveEntityUsedInPortalCriteria() throws Exception
	{
		JSONObject inactive = new JSONObject();
		java.util.Map<Long, String> active = ServiceDeskUtil.getInstance().getAllActiveSites();
		Iterator it = rows("UserCriteriaSiteValues", (Criteria) null).getRows("UserCriteriaSiteValues");
		while(it.hasNext())
		{
			Object site = ((Row) it.next()).get("SITEID");
			// A site counts as deleted when it is missing from the active sites map, and it is
			// appended once for each criteria row that names it.
			if(site != null && !active.containsKey(site))
			{
				inactive.append("site", site);
			}
		}
		it = rows("UserCriteriaDepartmentValues", (Criteria) null).getRows("UserCriteriaDepartmentValues");
		while(it.hasNext())
		{
			Object dept = ((Row) it.next()).get("DEPTID");
			// A department counts only when its definition row is flagged ISDELETED; ids with no
			// definition row at all are not listed.
			if(dept != null && exists("DepartmentDefinition", eq("DepartmentDefinition", "DEPTID", dept).and(eq("DepartmentDefinition", "ISDELETED", Boolean.TRUE))))
			{
				inactive.append("department", dept);
			}
		}
		// The "site" and "department" keys appear only when at least one value was found.
		return inactive;
	}

	private static Long checkSite(Object siteId) throws Exception
	{
		// Accepts a number or a numeric string; anything else throws NumberFormatException, and an
		// id not among the active sites throws an Exception naming it.
		Long id = Long.valueOf(String.valueOf(siteId));
		if(!ServiceDeskUtil.getInstance().getAllActiveSites().containsKey(id))
		{
			throw new Exception("Site " + siteId + " does not exist");
		}
		return id;
	}

	/** Checks the target site of each site named in the portal user criteria move ({"from site id": to site id}). */
	public void validatePortalUserCriteria(JSONObject input, HashMap<String, Object> validated) throws Exception
	{
		for(String from : input.keySet())
		{
			// The from key must parse as a long and is normalised by that parse, so "12" becomes
			// "portal_user_criteria_12". The first invalid site stops the loop, leaving the
			// entries validated before it in the map.
			validated.put("portal_user_criteria_" + Long.valueOf(from), checkSite(input.get(from)));
		}
	}

	/** Checks the site each configuration should refer to ({"config id": site id}) for the given site. */
	public void fetchSiteReferringConfigsSiteForValidation(JSONObject input, HashMap<String, Object> validated, String siteId) throws Exception
	{
		for(String config : input.keySet())
		{
			Long target = checkSite(input.get(config));
			// Self-reference is detected by comparing the strings, so siteId "4" with a target of
			// 4 throws.
			if(String.valueOf(target).equals(siteId))
			{
				throw new Exception("Site " + siteId + " cannot refer to itself");
			}
			validated.put("site_referring_config_" + config, target);
		}
	}

	/** The configurations the site keeps its own settings for, config id to site id. */
	public JSONObject getValidSiteForConfigEntity(DataObject siteDO) throws Exception
	{
		JSONObject valid = new JSONObject();
		Iterator it = siteDO.getRows("SiteConfigSettings");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			// A site keeps its own settings for a configuration when REFER_TO_SITE_ID is null or
			// equals its own SITEID.
			if(row.get("REFER_TO_SITE_ID") == null || row.get("REFER_TO_SITE_ID").equals(row.get("SITEID")))
			{
				valid.put(String.valueOf(row.get("CONFIGID")), row.get("SITEID"));
			}
		}
		return valid;
	}

	/** Moves the entity's rows (requests, groups, templates, ...) from one site to another. */
	public void moveEntityToAnotherSite(String entity, Long fromSiteId, Long toSiteId) throws Exception
	{
		String table;
		switch(entity)
		{
			case "requests": table = "WorkOrder"; break;
			case "groups": table = "QueueDefinition"; break;
			case "request_templates": table = "TemplateSiteMapping"; break;
			case "pm_tasks": table = "PMTaskSiteMapping"; break;
			case "solutions": table = "Solution"; break;
			// An unknown entity throws before any update runs.
			default: throw new Exception("Entity " + entity + " cannot be moved between sites");
		}
		com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl(table);
		query.setUpdateColumn("SITEID", toSiteId);
		query.setCriteria(eq(table, "SITEID", fromSiteId));
		// One update moves every row of that table from the old site to the new one.
		DataAccessUtil.getInstance().update(query);
	}

	/** Points the portal user criteria at the new sites ({"from site id": to site id}). */
	public void updatePortalUserCriteria(JSONObject moves) throws Exception
	{
		// Moves run one key at a time in the JSONObject's key order, which is not fixed, so with
		// {"1": 2, "2": 3} rows moved from 1 to 2 are also moved on to 3 if key 2 comes later.
		for(String from : moves.keySet())
		{
			com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("UserCriteriaSiteValues");
			query.setUpdateColumn("SITEID", Long.valueOf(String.valueOf(moves.get(from))));
			query.setCriteria(eq("UserCriteriaSiteValues", "SITEID", Long.valueOf(from)));
			DataAccessUtil.getInstance().update(query);
		}
	}

	// ---------------------------------------------------------------- AI features (settings kept under ZiaAI)

	public boolean isAIConfigurationsInitialized() { return flag("ZiaAI", "IS_INITIALIZED", false); }
	public boolean isMLAPInitialized() { return flag("ZiaAI", "IS_MLAP_INITIALIZED", false); }
	public boolean isZiaAgentEnabled() { return flag("ZiaAI", "AGENT_ENABLED", false); }
	public boolean isZiaApprovalEnabled() { return flag("ZiaAI", "APPROVAL_ENABLED", false); }
	/**
	 * Returns the stored string as it is, with "false" when nothing is stored.
	 */
	public String getApprovalPrediction() { return config("ZiaAI", "APPROVAL_PREDICTION", "false"); }
	/**
	 * Normalises the input, so anything other than a case-insensitive "true" is stored as "false".
	 */
	public void updateApprovalPrediction(String enabled) throws Exception { setConfig("ZiaAI", "APPROVAL_PREDICTION", String.valueOf(Boolean.parseBoolean(enabled))); }
	public void updateOnnxJarEnabledProperty(boolean enabled) throws Exception { setConfig("ZiaAI", "ONNX_ENABLED", String.valueOf(enabled)); }
	/**
	 * Each use case has its own key, made by prefixing its name with "USECASE_".
	 */
	public void disablePlatformAIUsecase(String usecase) throws Exception { setConfig("ZiaAI", "USECASE_" + usecase, "false"); }

	private void scheduleTraining(String name) throws Exception
	{
		// Only the first request is recorded; later calls keep the original time in
		// TRAINING_<name>.
		if(config("ZiaAI", "TRAINING_" + name, null) == null)
		{
			setConfig("ZiaAI", "TRAINING_" + name, String.valueOf(System.currentTimeMillis()));
		}
	}

	public void addDefaultAITraining() throws Exception { scheduleTraining("DEFAULT"); }
	public void addApprovalPredictionTraining() throws Exception { scheduleTraining("APPROVAL_PREDICTION"); }
	public void addVectorSolutionSearchSchedule() throws Exception { scheduleTraining("VECTOR_SOLUTION_SEARCH"); }

	private void notifyAdmins(String message)
	{
		// Writes a system log entry with the message so administrators see the change.
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Zia", message, "", 2, 2);
	}

	public void disableApprovalPredictionsAndNotifyUsers() throws Exception
	{
		// Goes through updateApprovalPrediction, so the stored value is the normalised "false".
		updateApprovalPrediction("false");
		notifyAdmins("Approval predictions are disabled");
	}

	public void disableAllPredictionsAndNotifyUsers() throws Exception
	{
		updateApprovalPrediction("false");
		// Beyond approval prediction, also turns off the agent and approval switches before
		// writing the log entry.
		setConfig("ZiaAI", "AGENT_ENABLED", "false");
		setConfig("ZiaAI", "APPROVAL_ENABLED", "false");
		notifyAdmins("All predictions are disabled");
	}

	/** Turns the AI agents off when the AI features they need are off. */
	public void checkAndHandleZiaAgents(JSONObject settings) throws Exception
	{
		// Acts only when the AI configuration is not initialised and agents are on; in every other
		// case nothing changes.
		if(!isAIConfigurationsInitialized() && isZiaAgentEnabled())
		{
			setConfig("ZiaAI", "AGENT_ENABLED", "false");
			notifyAdmins("AI agents are disabled until the AI configuration is initialized");
		}
	}

	public void loadZiaBotInStartup() throws Exception
	{
		// The load time is recorded only while BOT_ENABLED is on.
		if(flag("ZiaAI", "BOT_ENABLED", false))
		{
			setConfig("ZiaAI", "BOT_LOADED_TIME", String.valueOf(System.currentTimeMillis()));
		}
	}

	/** Makes sure the AI models folder (conf/ai) exists. */
	public void doPlatformAIFolderCorrection()
	{
		// "ai" is appended directly to the conf directory string returned by getConfDir.
		File folder = new File(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getConfDir() + "ai");
		// A folder that cannot be created is only logged, so startup goes on without it.
		if(!folder.exists() && !folder.mkdirs())
		{
			LOGGER.warning("Unable to create " + folder);
		}
	}

	/** Marks the configured MCP servers (McpServer rows enabled) as started. */
	public void initializeMCPServers() throws Exception
	{
		// Counts the enabled McpServer rows and stores that count as a string under
		// MCP_SERVERS_STARTED.
		int count = rows("McpServer", eq("McpServer", "ISENABLED", Boolean.TRUE)).size("McpServer");
		setConfig("ZiaAI", "MCP_SERVERS_STARTED", String.valueOf(count));
	}

	public void clearZiaParserNotificationCache()
	{
		// Drops the cached entry under this key.
		com.adventnet.persistence.cache.CacheManager.getCacheRepository().removeCachedData("ZIA_PARSER_NOTIFICATION");
	}
}
