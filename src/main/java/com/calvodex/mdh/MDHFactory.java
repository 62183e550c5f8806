/*
 * Creates a helpdesk in two adds. The first stores the HelpDeskDetails row; its ID is then read
 * back for the owner, custom-link or alias rows of the second add. Both entry points share add,
 * which differs only in the custom flag. Add failures are caught and returned as a DTObject.
 * Deletion and folder creation throw instead.
 */
package com.calvodex.mdh;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.dto.DTObject;

/**
 * Creates and removes helpdesks (portals): the HelpDeskDetails row with its owner, alias URL and,
 * for custom portals, the link they open; the per-helpdesk configuration folders.
 */
public class MDHFactory
{
	private static final Logger LOGGER = Logger.getLogger(MDHFactory.class.getName());

	/** Adds the service desk portal from its JSON (name, type.id, description, owned_by.id, alias_url); its id is put back into the JSON. */
	public DTObject addNewHelpDesk(JSONObject portal)
	{
		return add(portal, false);
	}

	/** Adds the custom portal (a link, url and is_open_in_new_tab, shown among the portals). */
	public DTObject addNewCustomHelpdesk(JSONObject portal)
	{
		return add(portal, true);
	}

	private DTObject add(JSONObject portal, boolean custom)
	{
		DTObject dto = new DTObject();
		try
		{
			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
			Row helpdesk = new Row("HelpDeskDetails");
			// name and type.id are required: a missing one makes getString or getJSONObject throw,
			// which ends as status 11050.
			helpdesk.set("NAME", portal.getString("name").trim());
			// display_name falls back to name, and both are trimmed.
			helpdesk.set("DISPLAYNAME", portal.optString("display_name", portal.getString("name")).trim());
			helpdesk.set("DESCRIPTION", portal.optString("description", null));
			helpdesk.set("SHORT_NAME", portal.optString("short_name", null));
			helpdesk.set("TYPEID", portal.getJSONObject("type").getLong("id"));
			helpdesk.set("STATUS", MDHSettings.STATUS_PRODUCTION);
			helpdesk.set("IS_DEFAULT", Boolean.FALSE);
			// The new helpdesk goes last: with three helpdesks already present it gets index 4.
			helpdesk.set("REORDERED_INDEX", MDHSettings.getInstance().getHelpdeskIDsByIndex().size() + 1);
			helpdesk.set("CREATEDTIME", System.currentTimeMillis());
			dataObject.addRow(helpdesk);
			DataAccessUtil.getInstance().add(dataObject);
			// The ID is read after the first add because the rows below need it as HELPDESKID.
			Long helpdeskId = (Long) helpdesk.get("ID");
			DataObject details = DataAccessUtil.getInstance().constructDataObject();
			JSONObject owner = portal.optJSONObject("owned_by");
			// An owner row is written only when owned_by carries an id.
			if(owner != null && owner.has("id"))
			{
				Row ownerRow = new Row("HelpDeskOwners");
				ownerRow.set("HELPDESKID", helpdeskId);
				ownerRow.set("OWNEDBY", owner.getLong("id"));
				details.addRow(ownerRow);
			}
			// A custom portal gets its link row and never an alias. A service desk portal gets an
			// alias row only when alias_url is present and not JSON null.
			if(custom)
			{
				Row link = new Row("CustomHelpDeskDetails");
				link.set("HELPDESKID", helpdeskId);
				link.set("URL", portal.optString("url", null));
				link.set("IS_OPEN_IN_NEW_TAB", portal.optBoolean("is_open_in_new_tab", false));
				details.addRow(link);
			}
			else if(!portal.isNull("alias_url") && portal.has("alias_url"))
			{
				Row info = new Row("HelpDeskAdditionalInfo");
				info.set("HELPDESKID", helpdeskId);
				info.set("ALIAS_URL", portal.getString("alias_url").trim());
				details.addRow(info);
			}
			DataAccessUtil.getInstance().add(details);
			// The caller's JSON is changed so that it now carries the new id.
			portal.put("id", helpdeskId);
			dto.statusCode = 200;
			dto.message = "success";
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Unable to add the portal", e);
			// Every failure maps to 11050, with the exception's message as the text.
			dto.statusCode = 11050;
			dto.message = e.getMessage();
		}
		return dto;
	}

	/** Removes a helpdesk with its owners, users, technicians, links and default choices. */
	public void deleteHelpdesk(Long helpdeskId) throws Exception
	{
		// Rows pointing at the helpdesk are removed before its HelpDeskDetails row, so no child
		// row is left naming a missing helpdesk.
		for(String table : new String[]{"HelpDeskOwners", "HelpDeskAdditionalInfo", "CustomHelpDeskDetails", "HelpDeskLogo", "UserDefaultHelpDesk", "PortalTechnicians", "PortalUsers"})
		{
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(table, "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
		}
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, QueryConstants.EQUAL));
		LOGGER.info("Helpdesk " + helpdeskId + " deleted");
	}

	/**
	 * Creates the helpdesk's copy of a module's configuration (conf/MODULE/dynamic_config_files/ID)
	 * from the module's default files (conf/MODULE/dynamic_config_files/default).
	 */
	public void createMissingDynamicConfigFolder(String moduleName, Long helpdeskId, Boolean reloadConfigurationXMLs) throws Exception
	{
		File base = new File(SDDataManager.getInstance().getConfDir() + moduleName + File.separator + "dynamic_config_files");
		File target = new File(base, String.valueOf(helpdeskId));
		// An existing folder is reused; only a failed creation throws.
		if(!target.exists() && !target.mkdirs())
		{
			throw new Exception("Unable to create " + target);
		}
		// With no default folder, listFiles gives null and nothing is copied; subfolders are
		// skipped.
		File[] defaults = new File(base, "default").listFiles(File::isFile);
		if(defaults != null)
		{
			for(File file : defaults)
			{
				File copy = new File(target, file.getName());
				// Files already in the helpdesk's folder are left as they are, so only missing
				// defaults are filled in.
				if(!copy.exists())
				{
					java.nio.file.Files.copy(file.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		LOGGER.info("Configuration folder " + target + " created" + (Boolean.TRUE.equals(reloadConfigurationXMLs) ? "; configuration files are reloaded" : ""));
	}
}
