/*
 * Answers helpdesk questions from one cached DataObject (HELPDESK_DETAILS_DO) that joins details,
 * types and owners in REORDERED_INDEX order. Most getters reach it through getHelpdeskRows,
 * getHelpdeskRow and getTypeRow. Questions about the current helpdesk go through currentHelpdesk,
 * which reads MDHThreadLocal and falls back to the default helpdesk. Nearly every method wraps its
 * body in read or run, which turn checked exceptions into IllegalStateException. Owners, portal
 * users, logos and user defaults are read from their own tables. User defaults also pass through a
 * per-user cache that the update and remove methods must keep in step.
 */
package com.calvodex.mdh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The helpdesks (portals) of the organisation and their settings: HelpDeskDetails (ID, NAME,
 * DISPLAYNAME, SHORT_NAME, TYPEID, STATUS, REORDERED_INDEX, IS_DEFAULT), their types
 * (HelpDeskTypeDefinition), owners (HelpDeskOwners), users (PortalUsers, PortalTechnicians) and the
 * users' default portals (UserDefaultHelpDesk). A setup with more than one helpdesk is an MDH setup.
 */
public class MDHSettings
{
	private static final Logger LOGGER = Logger.getLogger(MDHSettings.class.getName());
	private static final MDHSettings INSTANCE = new MDHSettings();
	public static final String STATUS_PRODUCTION = "Production";
	public static final String STATUS_RETIRED = "Retired";
	public static final String STATUS_IN_CREATION = "Creation_In_Progress";
	/**
	 * The tables that make up HELPDESK_DETAILS_DO, given both when reading the cache entry and
	 * when storing it.
	 */
	private static final List<String> HELPDESK_TABLES = Arrays.asList("HelpDeskDetails", "HelpDeskTypeDefinition", "HelpDeskOwners");
	/**
	 * JVM-wide flag set by setHelpdeskCreationInProcess; volatile so other threads see the change
	 * without locking.
	 */
	private volatile boolean helpdeskCreationInProcess = false;
	/**
	 * Maps a user id to that user's stored default helpdesk. ConcurrentHashMap takes no null keys
	 * or values, so only found defaults are cached. A user with no default is queried again on
	 * every call.
	 */
	private final Map<Long, Long> userDefaultCache = new ConcurrentHashMap<>();

	public static MDHSettings getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Functional shapes whose bodies may throw checked exceptions, for the lambdas handed to read
	 * and run.
	 */
	private interface Read<T>
	{
		T get() throws Exception;
	}

	private interface Run
	{
		void run() throws Exception;
	}

	/** Data read failures surface unchecked, so callers use these answers like plain getters. */
	private static <T> T read(Read<T> read)
	{
		// A RuntimeException, such as JSONException or NumberFormatException, passes through
		// unchanged. Only checked exceptions are wrapped, with the original kept as the cause.
		try
		{
			return read.get();
		}
		catch(RuntimeException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void run(Run run)
	{
		// Lets a body with no result use read by returning null.
		read(() -> {
			run.run();
			return null;
		});
	}

	/** All helpdesks with their types and owners, in REORDERED_INDEX order; cached until one of these tables changes. */
	public DataObject getHelpDeskDetailsDOCache()
	{
		return read(() -> {
			DataObject dataObject = (DataObject) CacheUtil.getFromCache("HELPDESK_DETAILS_DO", HELPDESK_TABLES, true);
			// On a miss the joined query below runs and its result is cached under the same table
			// list.
			if(dataObject == null)
			{
				SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
				query.addSelectColumn(Column.getColumn("HelpDeskDetails", "*"));
				query.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "*"));
				query.addSelectColumn(Column.getColumn("HelpDeskOwners", "*"));
				query.addJoin(new com.adventnet.ds.query.Join("HelpDeskDetails", "HelpDeskTypeDefinition", new String[]{"TYPEID"}, new String[]{"ID"}, 1));
				query.addJoin(new com.adventnet.ds.query.Join("HelpDeskDetails", "HelpDeskOwners", new String[]{"ID"}, new String[]{"HELPDESKID"}, 1));
				// This sort fixes the order of getHelpdeskRows. That order carries through to
				// getHelpdeskIDsByIndex, getAllHelpdeskNames and the default-helpdesk fallback.
				query.addSortColumn(new SortColumn(Column.getColumn("HelpDeskDetails", "REORDERED_INDEX"), true));
				dataObject = DataAccessUtil.getInstance().get(query);
				CacheUtil.addToCache("HELPDESK_DETAILS_DO", dataObject, HELPDESK_TABLES);
			}
			return dataObject;
		});
	}

	/** The custom-type helpdesks with their logos and custom details. */
	public DataObject getCustomHelpDeskDetailsDOCache()
	{
		return read(() -> {
			// Kept under its own key, with a table list that adds HelpDeskLogo and
			// CustomHelpDeskDetails.
			List<String> tables = Arrays.asList("HelpDeskDetails", "HelpDeskTypeDefinition", "HelpDeskLogo", "CustomHelpDeskDetails");
			DataObject dataObject = (DataObject) CacheUtil.getFromCache("CUSTOM_HELPDESK_DETAILS_DO", tables, true);
			if(dataObject == null)
			{
				SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
				query.addSelectColumn(Column.getColumn("HelpDeskDetails", "*"));
				query.addSelectColumn(Column.getColumn("HelpDeskLogo", "*"));
				query.addSelectColumn(Column.getColumn("CustomHelpDeskDetails", "*"));
				query.addJoin(new com.adventnet.ds.query.Join("HelpDeskDetails", "HelpDeskTypeDefinition", new String[]{"TYPEID"}, new String[]{"ID"}, 2));
				query.addJoin(new com.adventnet.ds.query.Join("HelpDeskDetails", "HelpDeskLogo", new String[]{"ID"}, new String[]{"HELPDESKID"}, 1));
				query.addJoin(new com.adventnet.ds.query.Join("HelpDeskDetails", "CustomHelpDeskDetails", new String[]{"ID"}, new String[]{"HELPDESKID"}, 1));
				// Only helpdesks whose type has the INTERNAL_NAME Custom are read.
				query.setCriteria(new Criteria(Column.getColumn("HelpDeskTypeDefinition", "INTERNAL_NAME"), "Custom", QueryConstants.EQUAL));
				dataObject = DataAccessUtil.getInstance().get(query);
				CacheUtil.addToCache("CUSTOM_HELPDESK_DETAILS_DO", dataObject, tables);
			}
			return dataObject;
		});
	}

	private Row getHelpdeskRow(Long helpdeskId)
	{
		return read(() -> {
			// A null id answers null without touching the cache.
			if(helpdeskId == null)
			{
				return null;
			}
			return getHelpDeskDetailsDOCache().getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, QueryConstants.EQUAL));
		});
	}

	private Row getTypeRow(Long helpdeskId)
	{
		return read(() -> {
			Row row = getHelpdeskRow(helpdeskId);
			// The type is found by the helpdesk's TYPEID within the same cached data; null when
			// the helpdesk is unknown.
			return row == null ? null : getHelpDeskDetailsDOCache().getRow("HelpDeskTypeDefinition", new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), row.get("TYPEID"), QueryConstants.EQUAL));
		});
	}

	private List<Row> getHelpdeskRows()
	{
		return read(() -> {
			List<Row> rows = new ArrayList<>();
			Iterator it = getHelpDeskDetailsDOCache().getRows("HelpDeskDetails");
			while(it.hasNext())
			{
				rows.add((Row) it.next());
			}
			return rows;
		});
	}

	private Long currentHelpdesk()
	{
		return read(() -> {
			Long id = MDHThreadLocal.getHelpdesk();
			// The thread's helpdesk is used unless none is set or the request is in the ESM
			// directory; either case falls back to getDefaultHelpdeskId.
			return id == null || MDHThreadLocal.isESMDirectory() ? getDefaultHelpdeskId() : id;
		});
	}

	public boolean isMDHSetup()
	{
		// Counts every row whatever its status, so a retired, custom or half-created second
		// helpdesk already makes this true.
		return read(() -> getHelpdeskRows().size() > 1);
	}

	public boolean isMDHSetupTransitionInProgress()
	{
		// True only while more than one helpdesk exists and one of them is still
		// Creation_In_Progress.
		return read(() -> getHelpdeskRows().size() > 1 && getPartiallyCreatedHelpDeskID() != null);
	}

	public Long getDefaultHelpdeskId()
	{
		return read(() -> {
			List<Row> rows = getHelpdeskRows();
			for(Row row : rows)
			{
				// The row flagged IS_DEFAULT wins; without one, the first by REORDERED_INDEX is
				// used, and with no helpdesks the answer is null. Example: index order 4, 2, 9
				// with 9 flagged gives 9; with none flagged, it gives 4.
				if(Boolean.TRUE.equals(row.get("IS_DEFAULT")))
				{
					return (Long) row.get("ID");
				}
			}
			return rows.isEmpty() ? null : (Long) rows.get(0).get("ID");
		});
	}

	public boolean isDefaultHelpdesk(Long helpdeskId)
	{
		// A null id is never the default.
		return read(() -> helpdeskId != null && helpdeskId.equals(getDefaultHelpdeskId()));
	}

	public boolean isValidHelpdeskId(Long helpdeskId)
	{
		return read(() -> getHelpdeskRow(helpdeskId) != null);
	}

	public String getHelpdeskName(Long helpdeskId)
	{
		return read(() -> {
			Row row = getHelpdeskRow(helpdeskId);
			return row == null ? null : (String) row.get("NAME");
		});
	}

	/** The name shown to the current user: the display name, or the name when none is set. */
	public String getRestrictedHelpdeskName(Long helpdeskId)
	{
		return read(() -> {
			Row row = getHelpdeskRow(helpdeskId);
			if(row == null)
			{
				return null;
			}
			// DISPLAYNAME is preferred whenever it is non-null, even when it is empty.
			return row.get("DISPLAYNAME") != null ? (String) row.get("DISPLAYNAME") : (String) row.get("NAME");
		});
	}

	public String getHelpdeskStatus(Long helpdeskId)
	{
		return read(() -> {
			Row row = getHelpdeskRow(helpdeskId);
			return row == null ? null : (String) row.get("STATUS");
		});
	}

	public boolean isRetiredHelpdesk(Long helpdeskId)
	{
		return read(() -> STATUS_RETIRED.equals(getHelpdeskStatus(helpdeskId)));
	}

	public boolean isProductionHelpdesk(Long helpdeskId)
	{
		return read(() -> STATUS_PRODUCTION.equals(getHelpdeskStatus(helpdeskId)));
	}

	/** Data of a helpdesk may be written only while it is in production. */
	public boolean canAllowHelpdeskDBOperations(String status)
	{
		// Only Production passes; Retired, Creation_In_Progress and a null status all refuse
		// writes.
		return STATUS_PRODUCTION.equals(status);
	}

	public boolean canAllowHelpdeskDBOperations()
	{
		// An unknown current helpdesk has a null status and so refuses writes.
		return read(() -> canAllowHelpdeskDBOperations(getHelpdeskStatus(currentHelpdesk())));
	}

	public String getPortalShortName(Long typeId)
	{
		return read(() -> {
			Row row = getHelpDeskDetailsDOCache().getRow("HelpDeskTypeDefinition", new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), typeId, QueryConstants.EQUAL));
			if(row == null)
			{
				// Falls back to reading HelpDeskTypeDefinition directly when the cached data holds
				// no row for the type.
				DataObject types = DataAccessUtil.getInstance().get("HelpDeskTypeDefinition", new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), typeId, QueryConstants.EQUAL));
				row = types.getFirstRow("HelpDeskTypeDefinition");
			}
			return row == null ? null : (String) row.get("SHORT_NAME");
		});
	}

	public String getPortalShortNameForHelpdesk()
	{
		return read(() -> {
			Row type = getTypeRow(currentHelpdesk());
			return type == null ? null : (String) type.get("SHORT_NAME");
		});
	}

	/** The helpdesk types, id to internal name (IT, Facilities, HR, Custom). */
	public Map<Long, String> getPortalTypeDetails()
	{
		return read(() -> {
			Map<Long, String> types = new LinkedHashMap<>();
			// Read straight from the table, not the cache, so types with no helpdesk are listed
			// too.
			Iterator it = DataAccessUtil.getInstance().get("HelpDeskTypeDefinition", (Criteria) null).getRows("HelpDeskTypeDefinition");
			while(it.hasNext())
			{
				Row row = (Row) it.next();
				types.put((Long) row.get("ID"), (String) row.get("INTERNAL_NAME"));
			}
			return types;
		});
	}

	public boolean isITHelpdesk()
	{
		return read(() -> {
			Row type = getTypeRow(currentHelpdesk());
			// A helpdesk with no type row counts as IT, so getDynamicTableName then returns the
			// plain table name.
			return type == null || "IT".equals(type.get("INTERNAL_NAME"));
		});
	}

	public boolean isCustomHelpdesk(Long helpdeskId)
	{
		return read(() -> {
			Row type = getTypeRow(helpdeskId);
			// A missing type row is never Custom.
			return type != null && "Custom".equals(type.get("INTERNAL_NAME"));
		});
	}

	public boolean isAssetBuild()
	{
		return ServiceDeskUtil.getInstance().isAssetBuild();
	}

	public Map<Long, String> getAllHelpdeskNames()
	{
		return read(() -> {
			Map<Long, String> names = new LinkedHashMap<>();
			for(Row row : getHelpdeskRows())
			{
				names.put((Long) row.get("ID"), (String) row.get("NAME"));
			}
			return names;
		});
	}

	/** Production helpdesks, id to name. */
	public Map<Long, String> getHelpdeskDetails()
	{
		return read(() -> {
			Map<Long, String> names = new LinkedHashMap<>();
			for(Row row : getHelpdeskRows())
			{
				if(STATUS_PRODUCTION.equals(row.get("STATUS")))
				{
					names.put((Long) row.get("ID"), (String) row.get("NAME"));
				}
			}
			return names;
		});
	}

	public Map<Long, String> getITPortals()
	{
		return read(() -> {
			Map<Long, String> names = new LinkedHashMap<>();
			for(Map.Entry<Long, String> e : getHelpdeskDetails().entrySet())
			{
				// Built from the production list, so a retired IT helpdesk is left out.
				Row type = getTypeRow(e.getKey());
				if(type != null && "IT".equals(type.get("INTERNAL_NAME")))
				{
					names.put(e.getKey(), e.getValue());
				}
			}
			return names;
		});
	}

	public List<Long> getHelpdeskIDsByIndex()
	{
		return read(() -> {
			List<Long> ids = new ArrayList<>();
			for(Row row : getHelpdeskRows())
			{
				ids.add((Long) row.get("ID"));
			}
			return ids;
		});
	}

	public Long getNewlyCreatedHelpdeskId()
	{
		return read(() -> {
			Long max = null;
			for(Long id : getHelpdeskIDsByIndex())
			{
				// The largest id, not the last by index: ids 1, 7, 3 in index order give 7. Null
				// when no helpdesk exists.
				max = max == null || id > max ? id : max;
			}
			return max;
		});
	}

	public Long getPartiallyCreatedHelpDeskID()
	{
		return read(() -> {
			for(Row row : getHelpdeskRows())
			{
				// Returns the first in-creation helpdesk by index; any later ones are not
				// reported.
				if(STATUS_IN_CREATION.equals(row.get("STATUS")))
				{
					return (Long) row.get("ID");
				}
			}
			return null;
		});
	}

	public boolean isHelpdeskNameAlreadyExists(String name)
	{
		return read(() -> {
			for(Row row : getHelpdeskRows())
			{
				// Compares ignoring case across all statuses, so a retired helpdesk's name also
				// counts as taken. A null name never matches.
				if(name != null && name.equalsIgnoreCase((String) row.get("NAME")))
				{
					return true;
				}
			}
			return false;
		});
	}

	public boolean isHelpdeskShortNameAlreadyExists(String shortName)
	{
		return read(() -> {
			for(Row row : getHelpdeskRows())
			{
				if(shortName != null && shortName.equalsIgnoreCase((String) row.get("SHORT_NAME")))
				{
					return true;
				}
			}
			return false;
		});
	}

	/** The names of the helpdesks (given by id or name) whose alias URL was changed, comma separated. */
	public String getAliasURLUpdatedHelpdeskName(String[] instances)
	{
		return read(() -> {
			StringBuilder names = new StringBuilder();
			for(String instance : instances)
			{
				if(instance == null || instance.trim().isEmpty())
				{
					continue;
				}
				// All-digit entries are treated as ids and turned into names; other entries are
				// names taken as given, and blanks are skipped. Example: {"12", " HR ", ""} gives
				// the name of helpdesk 12, then ", HR". An unknown id gives a null name, which
				// StringBuilder appends as null.
				String name = instance.trim().matches("\\d+") ? getHelpdeskName(Long.valueOf(instance.trim())) : instance.trim();
				names.append(names.length() > 0 ? ", " : "").append(name);
			}
			return names.toString();
		});
	}

	/** An alias URL is one host-name label: letters, digits and inner hyphens. */
	public void validateInstanceAliasURL(String aliasURL) throws Exception
	{
		// One to 63 characters, starting and ending with a letter or digit. it-desk passes; -it,
		// it- and a null alias fail.
		if(aliasURL == null || !aliasURL.matches("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?"))
		{
			throw new Exception("Invalid alias URL: " + aliasURL);
		}
	}

	public String getPortalLogoPath(String size, Long helpdeskId)
	{
		return read(() -> {
			DataObject dataObject = DataAccessUtil.getInstance().get("HelpDeskLogo", new Criteria(Column.getColumn("HelpDeskLogo", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
			Row row = dataObject.getFirstRow("HelpDeskLogo");
			if(row == null)
			{
				return null;
			}
			// thumb in any case selects THUMB_PATH; every other size, null included, selects
			// BIG_PATH.
			return (String) row.get("thumb".equalsIgnoreCase(size) ? "THUMB_PATH" : "BIG_PATH");
		});
	}

	public CustomList<Long> getHelpdeskOwnerIds(Long helpdeskId)
	{
		return read(() -> {
			CustomList<Long> owners = new CustomList<>();
			// Read from HelpDeskOwners on each call rather than from the cached data.
			Iterator it = DataAccessUtil.getInstance().get("HelpDeskOwners", new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL)).getRows("HelpDeskOwners");
			while(it.hasNext())
			{
				owners.add((Long) ((Row) it.next()).get("OWNEDBY"));
			}
			return owners;
		});
	}

	public boolean isPortalOwner()
	{
		return read(() -> {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			// A null user id answers false.
			return userId != null && getHelpdeskOwnerIds(currentHelpdesk()).contains(userId);
		});
	}

	public boolean isOrganizationAdmin()
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
	}

	public boolean isOrganizationAdmin(Long userId)
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin", userId);
	}

	/** True when the user owns the current helpdesk. */
	public boolean isPortalOwner(Long userId)
	{
		return read(() -> userId != null && getHelpdeskOwnerIds(currentHelpdesk()).contains(userId));
	}

	public boolean isPortalOwnerForHelpdesk(Long helpdeskId, Long userId)
	{
		return read(() -> userId != null && getHelpdeskOwnerIds(helpdeskId).contains(userId));
	}

	public boolean isPortalOwnerInAnyPortal(Long userId)
	{
		return read(() -> !DataAccessUtil.getInstance().get("HelpDeskOwners", new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"), userId, QueryConstants.EQUAL)).isEmpty());
	}

	/** Retired, or an extra helpdesk that the licence (no ESM module) does not cover. */
	public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId)
	{
		// The default helpdesk never counts as licence-expired. Any other helpdesk does when the
		// licence lacks the ESM module, whatever its status.
		return read(() -> isRetiredHelpdesk(helpdeskId) || (!isDefaultHelpdesk(helpdeskId) && !MDHLicense.getInstance().isMDHLicense()));
	}

	/** An organisation-level entry of the system log; operation is Add, Update or Delete. */
	public void populateCommonMessageInSystemLog(String module, String subModule, String message, String probableCause, String operation, Long userId)
	{
		// Add maps to 1 and Delete to 3, ignoring case; any other text, null included, maps to 2.
		int op = "Add".equalsIgnoreCase(operation) ? 1 : "Delete".equalsIgnoreCase(operation) ? 3 : 2;
		com.adventnet.servicedesk.utils.ErrorLogUtil.getInstance().populateCommonSystemLogRetID(module, subModule, message + (userId == null ? "" : " by " + ServiceDeskUtil.getInstance().getUserName(userId)), probableCause, 2, op);
	}

	/** Stores the portal's alias URL (HelpDeskAdditionalInfo); a null alias removes it. */
	public void saveInstanceAliasURL(com.calvodex.sdpod.v3api.EntityOperation operation, org.json.JSONObject portal)
	{
		run(() -> {
			// A portal with no id throws JSONException, which read passes on unchanged.
			Long helpdeskId = portal.getLong("id");
			Object alias = portal.opt("alias_url");
			DataObject dataObject = DataAccessUtil.getInstance().get("HelpDeskAdditionalInfo", new Criteria(Column.getColumn("HelpDeskAdditionalInfo", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
			Row row = dataObject.getFirstRow("HelpDeskAdditionalInfo");
			// A missing or JSON-null alias is stored as a null ALIAS_URL and the row stays. Other
			// values are trimmed but not checked here; validateInstanceAliasURL is the separate
			// check.
			String value = alias == null || alias == org.json.JSONObject.NULL ? null : String.valueOf(alias).trim();
			// Adds the row on the helpdesk's first alias and updates it afterwards.
			if(row == null)
			{
				row = new Row("HelpDeskAdditionalInfo");
				row.set("HELPDESKID", helpdeskId);
				row.set("ALIAS_URL", value);
				dataObject.addRow(row);
				DataAccessUtil.getInstance().add(dataObject);
			}
			else
			{
				row.set("ALIAS_URL", value);
				dataObject.updateRow(row);
				DataAccessUtil.getInstance().update(dataObject);
			}
			// The log entry is written only after the store succeeded, always as an Update
			// whatever the operation.
			populateCommonMessageInSystemLog("ESM", "instance alias url", "Alias URL of " + getHelpdeskName(helpdeskId) + " set to " + value + " (" + operation + ")", "alias url update", "Update", MDHThreadLocal.getUserId());
		});
	}

	public List<Long> getAllOrganizationAdmins()
	{
		return read(() -> MDHUsers.getInstance().getUsersWithRole("SDOrgAdmin"));
	}

	public boolean isPortalTechnicianInAnyHelpdesk(Long userId)
	{
		return read(() -> !DataAccessUtil.getInstance().get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, QueryConstants.EQUAL)).isEmpty());
	}

	/** The helpdesks the user may enter (all of them for an organisation admin), id to name. */
	public Map<Long, String> getAccessiblePortals(Long userId, boolean productionOnly)
	{
		return read(() -> {
			// productionOnly picks between the production helpdesks and all of them, before any
			// access check.
			Map<Long, String> all = productionOnly ? getHelpdeskDetails() : getAllHelpdeskNames();
			// A null user, like an organisation admin, gets every helpdesk in the chosen set.
			if(userId == null || ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin", userId))
			{
				return all;
			}
			Map<Long, String> portals = new LinkedHashMap<>();
			Iterator it = DataAccessUtil.getInstance().get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL)).getRows("PortalUsers");
			while(it.hasNext())
			{
				// PortalUsers rows outside the chosen set are dropped. The result follows the
				// PortalUsers row order, not REORDERED_INDEX.
				Long helpdeskId = (Long) ((Row) it.next()).get("HELPDESKID");
				if(all.containsKey(helpdeskId))
				{
					portals.put(helpdeskId, all.get(helpdeskId));
				}
			}
			return portals;
		});
	}

	public Map<Long, String> getAccessiblePortals()
	{
		// Uses the current user and production helpdesks only.
		return read(() -> getAccessiblePortals(ServiceDeskUtil.getInstance().getUserId(), true));
	}

	public boolean hasUserAccessToThisPortal(Long helpdeskId)
	{
		return read(() -> getAccessiblePortals().containsKey(helpdeskId));
	}

	/** Users whose column (USER_ID of AaaUser, else USERID) belongs to the current helpdesk's users. */
	public Criteria getUserCriteria(String tableName)
	{
		return read(() -> {
			Column column = Column.getColumn(tableName, "AaaUser".equals(tableName) ? "USER_ID" : "USERID");
			if(!isMDHSetup())
			{
				// Without MDH the criteria only asks for a non-null user column, leaving users
				// unrestricted by helpdesk.
				return new Criteria(column, null, QueryConstants.NOT_EQUAL);
			}
			List<Long> users = new ArrayList<>();
			Iterator it = DataAccessUtil.getInstance().get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), currentHelpdesk(), QueryConstants.EQUAL)).getRows("PortalUsers");
			while(it.hasNext())
			{
				users.add((Long) ((Row) it.next()).get("USERID"));
			}
			// With no portal users the list holds -1 alone, so the IN list is never empty.
			return new Criteria(column, users.isEmpty() ? new Long[]{-1L} : users.toArray(new Long[0]), QueryConstants.IN);
		});
	}

	/** Limits the query to the current helpdesk when its base table has a HELPDESKID column. */
	public void updateHelpdeskCriteria(SelectQuery query)
	{
		run(() -> {
			if(!isMDHSetup())
			{
				return;
			}
			// Only the query's first table is checked and filtered; joined tables keep the rows of
			// all helpdesks.
			String table = query.getTableList().get(0).getTableName();
			if(!MetaDataUtil.getTableDefinitionByName(table).hasColumn("HELPDESKID"))
			{
				return;
			}
			Criteria helpdesk = new Criteria(Column.getColumn(table, "HELPDESKID"), currentHelpdesk(), QueryConstants.EQUAL);
			// The helpdesk condition is ANDed with any existing criteria, and the query is changed
			// in place.
			query.setCriteria(query.getCriteria() == null ? helpdesk : query.getCriteria().and(helpdesk));
		});
	}

	/** The report SQL with HELPDESKID placeholders (${HELPDESKID}) filled for the current helpdesk. */
	public String updateHelpdeskCriteriaForReport(String sql)
	{
		// Every ${HELPDESKID} is replaced: with current helpdesk 5, HELPDESKID = ${HELPDESKID}
		// becomes HELPDESKID = 5.
		return read(() -> sql == null ? null : sql.replace("${HELPDESKID}", String.valueOf(currentHelpdesk())));
	}

	/** The helpdesk's own copy of a per-helpdesk table: the plain name in the IT helpdesk, else NAME_id. */
	public String getDynamicTableName(String tableName)
	{
		// Example: WorkOrder in the non-IT helpdesk 5 gives WorkOrder_5; in an IT helpdesk it
		// stays WorkOrder.
		return read(() -> isITHelpdesk() ? tableName : tableName + "_" + currentHelpdesk());
	}

	public DataObject getAllHelpdeskData(SelectQuery query) throws com.adventnet.persistence.DataAccessException
	{
		// These pass-throughs add no helpdesk criteria and skip read, so they reach every
		// helpdesk's rows and throw DataAccessException as it is.
		return DataAccessUtil.getInstance().get(query);
	}

	public DataObject getAllHelpdeskData(String tableName, Criteria criteria) throws com.adventnet.persistence.DataAccessException
	{
		return DataAccessUtil.getInstance().get(tableName, criteria);
	}

	public DataObject addAllHelpdeskData(DataObject dataObject) throws com.adventnet.persistence.DataAccessException
	{
		return DataAccessUtil.getInstance().add(dataObject);
	}

	public DataObject updateAllHelpdeskData(DataObject dataObject) throws com.adventnet.persistence.DataAccessException
	{
		return DataAccessUtil.getInstance().update(dataObject);
	}

	public void updateAllHelpdeskData(UpdateQuery query) throws com.adventnet.persistence.DataAccessException
	{
		DataAccessUtil.getInstance().update(query);
	}

	public void deleteAllHelpdeskData(Criteria criteria) throws com.adventnet.persistence.DataAccessException
	{
		DataAccessUtil.getInstance().delete(criteria);
	}

	/** Loads the per-helpdesk tables so that the first request finds them cached. */
	public void loadReferredMDHTables()
	{
		run(() -> {
			// Only HELPDESK_DETAILS_DO is loaded; the custom-helpdesk entry fills on first use.
			getHelpDeskDetailsDOCache();
		});
	}

	public int getMaxHelpDeskCount()
	{
		return MDHLicense.getInstance().getMaxHelpdeskCount();
	}

	public boolean canCreateNewInstance()
	{
		return read(() -> {
			int count = 0;
			for(Long id : getHelpdeskIDsByIndex())
			{
				// Counts every non-custom helpdesk, retired and in-creation ones included.
				// Example: a limit of 3 with IT, HR, Facilities and one custom portal counts 3, so
				// no new instance is allowed.
				count += isCustomHelpdesk(id) ? 0 : 1;
			}
			return count < getMaxHelpDeskCount();
		});
	}

	public boolean canCreateNewCustomInstance()
	{
		return read(() -> {
			int count = 0;
			for(Long id : getHelpdeskIDsByIndex())
			{
				count += isCustomHelpdesk(id) ? 1 : 0;
			}
			// The limit comes from global configuration and is 0 when unset, so by default no
			// custom portal may be added.
			return count < MDHLicense.getInstance().getMaxCustomHelpdeskCount();
		});
	}

	public void setHelpdeskCreationInProcess(boolean inProcess)
	{
		helpdeskCreationInProcess = inProcess;
	}

	public boolean isAnyHelpdeskCreationInProcess()
	{
		// True when this JVM's flag is set or a helpdesk row is still Creation_In_Progress, so an
		// interrupted creation still blocks.
		return read(() -> helpdeskCreationInProcess || getPartiallyCreatedHelpDeskID() != null);
	}

	public boolean isHelpDeskCreationInProcess()
	{
		// Reads the current thread's marker, unlike the JVM-wide check above; anything but
		// Boolean.TRUE means no.
		return Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo("Helpdesk_Creation_In_Progress"));
	}

	public boolean isHelpDeskUpdateInProcess()
	{
		return Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo("Helpdesk_Update_In_Progress"));
	}

	public Long getOrganizationDefaultPortalID()
	{
		return read(() -> {
			String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("Organization_Default_Portal", "ESMPortalLanding");
			// An empty or missing value gives null; non-numeric text throws NumberFormatException
			// through read.
			return value == null || value.isEmpty() ? null : Long.valueOf(value);
		});
	}

	public boolean isUserAllowedToReorderPortal()
	{
		// Defaults to false when the value is not configured.
		return read(() -> Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_USER_ALLOW_TO_REORDER_INSTANCE", "ESMPortalCustomization", "false")));
	}

	public boolean isUserHaveAnyDefaultHelpdesk(Long userId)
	{
		return read(() -> getStoredUserDefault(userId) != null);
	}

	private Long getStoredUserDefault(Long userId)
	{
		return read(() -> {
			if(userId == null)
			{
				return null;
			}
			// A cached entry is returned without checking UserDefaultHelpDesk, so a table change
			// shows only after updateUserDefaultCache or a removal.
			Long cached = userDefaultCache.get(userId);
			if(cached == null)
			{
				Row row = DataAccessUtil.getInstance().get("UserDefaultHelpDesk", new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"), userId, QueryConstants.EQUAL)).getFirstRow("UserDefaultHelpDesk");
				cached = row == null ? null : (Long) row.get("HELPDESKID");
				if(cached != null)
				{
					userDefaultCache.put(userId, cached);
				}
			}
			return cached;
		});
	}

	/** The user's chosen portal, else the organisation default, else the first helpdesk the user may enter. */
	public Long getUserDefaultHelpdesk(Long userId, javax.servlet.http.HttpServletRequest request)
	{
		return read(() -> {
			Long helpdeskId = getStoredUserDefault(userId);
			if(helpdeskId == null)
			{
				helpdeskId = getOrganizationDefaultPortalID();
			}
			// A choice the user can no longer enter in production is replaced, even when it is the
			// user's stored default.
			if(helpdeskId == null || !getAccessiblePortals(userId, true).containsKey(helpdeskId))
			{
				Map<Long, String> portals = getAccessiblePortals(userId, true);
				// The default helpdesk is used when the user may enter it or may enter nothing;
				// otherwise the first accessible portal is used. Example: accessible portals {7},
				// stored choice 3 and default 1 give 7.
				helpdeskId = portals.containsKey(getDefaultHelpdeskId()) || portals.isEmpty() ? getDefaultHelpdeskId() : portals.keySet().iterator().next();
			}
			return helpdeskId;
		});
	}

	public Long getUserDefaultHelpdesk()
	{
		// Returns only the current user's stored choice, with no organisation default or fallback;
		// null when none is stored.
		return read(() -> getStoredUserDefault(ServiceDeskUtil.getInstance().getUserId()));
	}

	public void updateUserDefaultCache(Long userId, Long helpdeskId)
	{
		// A null user or helpdesk throws NullPointerException, as the map takes no nulls.
		userDefaultCache.put(userId, helpdeskId);
	}

	public void removeUserDefaultPortalFromCache(Long userId, Long helpdeskId)
	{
		// Removes the entry only when the user is still mapped to that helpdesk: user 9 cached
		// with 4 stays after removing (9, 5).
		userDefaultCache.remove(userId, helpdeskId);
	}
}
