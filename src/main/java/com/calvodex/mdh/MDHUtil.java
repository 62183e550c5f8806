/*
 * Keeps administrator roles current by dropping a user's cached account entry from MDHUsers
 * whenever the user's roles change. It also reads two global configuration flags and maintains the
 * REORDERED_INDEX order of HelpDeskDetails rows. updateHelpdeskIndex closes the gap left by one
 * removed portal, while validateESMSequenceConfig rebuilds the whole 1..n sequence. Both read the
 * rows into a DataObject, change them there, and write them back with a single update call. The
 * class holds no state of its own; the shared instance only gives access to these calls.
 */
package com.calvodex.mdh;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * Helpdesk (MDH) housekeeping: the cached administrator roles of users, the order of the
 * portals, the CMDB module set-up and the check of the helpdesks' order at start.
 */
public class MDHUtil
{
	private static final Logger LOGGER = Logger.getLogger(MDHUtil.class.getName());
	private static final MDHUtil INSTANCE = new MDHUtil();

	public static MDHUtil getInstance()
	{
		return INSTANCE;
	}

	/** A user added with roles: the cached roles are re-read, so a new SDAdmin is one at once. */
	public void addSDAdminToCache(Long userId, EntityBeanObject bean)
	{
		MDHUsers.getInstance().removeAccountIdCache(userId);
	}

	/** A user removed from one helpdesk (or all) loses the cached roles there. */
	public void removeSDAdminFromCache(Long userId, boolean fromAllHelpdesks)
	{
		MDHUsers.getInstance().removeAccountIdCache(userId);
	}

	/**
	 * A role change is handled the same way as an add or a removal: the user's whole cached entry
	 * is dropped, not edited.
	 */
	public void updateSDAdminFromCache(Long userId, EntityBeanObject oldBean, EntityBeanObject newBean, String entityName)
	{
		MDHUsers.getInstance().removeAccountIdCache(userId);
	}

	/** Technicians may set their own landing page when allowed (LandingPage/ALLOW_TECHNICIAN_TO_CUSTOMIZE). */
	public boolean isTechnicianAllowToCustomize() throws Exception
	{
		// Boolean.parseBoolean gives true only for "true" in any letter case, and a missing value
		// falls back to "false", so technicians are not allowed unless the flag is set.
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_TECHNICIAN_TO_CUSTOMIZE", "LandingPage", "false"));
	}

	/** After the portal at the 1-based position is removed, the portals behind it move up one place. */
	public void updateHelpdeskIndex(int removedIndex) throws Exception
	{
		// Only rows after the removed position are read. Example: with positions 1..4 and position
		// 2 removed, the rows at 3 and 4 become 2 and 3. The removed row must already be gone or
		// lie outside this range, and a second call for the same index shifts the rows again.
		DataObject helpdesks = DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "REORDERED_INDEX"), removedIndex, QueryConstants.GREATER_THAN));
		Iterator it = helpdesks.getRows("HelpDeskDetails");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			row.set("REORDERED_INDEX", ((Number) row.get("REORDERED_INDEX")).intValue() - 1);
			helpdesks.updateRow(row);
		}
		// All shifted rows are written in one update, after every row in the DataObject has been
		// changed.
		DataAccessUtil.getInstance().update(helpdesks);
	}

	/** Sets the CMDB module up once from its definition file (conf/CMDB/<file>), noting that it was done. */
	public void initializeCMDBModule(String fileName) throws Exception
	{
		// The flag is checked first, so the definition file is read only until one run gets past
		// the read and sets the flag.
		if(Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("CMDB_MODULE_INITIALIZED", "CMDB", "false")))
		{
			return;
		}
		File file = new File(SDDataManager.getInstance().getConfDir() + "CMDB" + File.separator + fileName);
		// A missing file leaves the flag unset, so the next call looks for the file again.
		if(!file.exists())
		{
			LOGGER.info("No CMDB module definition at " + file);
			return;
		}
		new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8));
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CMDB_MODULE_INITIALIZED", "CMDB", "true");
	}

	/** The helpdesks' order must be 1..n without gaps or repeats; a broken order is renumbered, a failure stops the start. */
	public void validateESMSequenceConfig() throws Exception
	{
		DataObject helpdesks = DataAccessUtil.getInstance().get("HelpDeskDetails", (Criteria) null);
		java.util.List<Row> rows = new java.util.ArrayList<>();
		Iterator it = helpdesks.getRows("HelpDeskDetails");
		while(it.hasNext())
		{
			rows.add((Row) it.next());
		}
		// Rows without an index sort last, as Integer.MAX_VALUE. List.sort is stable, so rows with
		// equal indexes keep the order in which they were read.
		rows.sort((a, b) -> Integer.compare(a.get("REORDERED_INDEX") == null ? Integer.MAX_VALUE : ((Number) a.get("REORDERED_INDEX")).intValue(), b.get("REORDERED_INDEX") == null ? Integer.MAX_VALUE : ((Number) b.get("REORDERED_INDEX")).intValue()));
		boolean changed = false;
		for(int i = 0; i < rows.size(); i++)
		{
			Row row = rows.get(i);
			// Each row must hold its 1-based place in the sorted list. Example: indexes 1, 3, 3,
			// null become 1, 2, 3, 4, and only the last three rows are changed.
			if(row.get("REORDERED_INDEX") == null || ((Number) row.get("REORDERED_INDEX")).intValue() != i + 1)
			{
				row.set("REORDERED_INDEX", i + 1);
				helpdesks.updateRow(row);
				changed = true;
			}
		}
		// When the order was already 1..n, nothing is written and nothing is logged.
		if(changed)
		{
			DataAccessUtil.getInstance().update(helpdesks);
			LOGGER.info("Helpdesk order renumbered");
		}
	}
}
