/*
 * Keeps a database-backed search index. addRecordForIndexing maps a module name to its
 * SearchModule id and queues the change in SearchIndexQueue; deleted records are also removed from
 * SearchIndex at once. search matches words against the SearchIndex text of one module. Each call
 * opens its own connection, and the class keeps no state beyond the shared instance.
 */
package com.calvodex.servicedesk.lucene.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Global search. Searchable modules are listed in SearchModule; their records' text is kept in SearchIndex
 * (one row per record), and changed records wait in SearchIndexQueue for the indexer. Deleted records leave
 * the index at once. The search is on when the setting LUCENE_SEARCH (category SEARCH) is true.
 */
public class LuceneIndexUtil
{
	private static final Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());
	private static final LuceneIndexUtil INSTANCE = new LuceneIndexUtil();

	public static LuceneIndexUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isLuceneSearchEnabled()
	{
		try {
			// Any value other than "true" in any case, including a missing one, leaves search off;
			// a failed read also returns false.
			return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("LUCENE_SEARCH", "SEARCH"));
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot read the search setting", e);
			return false;
		}
	}

	public Long getSearchModuleID(String moduleName) throws Exception
	{
		// Names match regardless of case; null comes back when no module has that name.
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT MODULE_ID FROM SearchModule WHERE LOWER(NAME) = LOWER(?)")) {
			ps.setString(1, moduleName);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}

	/** Ids of the module's records whose indexed text holds every word of the search text (any case). */
	public ArrayList<Long> search(Long moduleId, String searchText) throws Exception
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		// A null text gives no word conditions, so every record of the module matches. An empty or
		// blank text splits into one empty word, whose pattern "%%" matches every non-null
		// CONTENT.
		String[] words = searchText == null ? new String[0] : searchText.trim().toLowerCase().split("\\s+");
		StringBuilder sql = new StringBuilder("SELECT RECORD_ID FROM SearchIndex WHERE MODULE_ID = ?");
		for (int i = 0; i < words.length; i++) {
			sql.append(" AND LOWER(CONTENT) LIKE ? ESCAPE '\\'");
		}
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql.toString())) {
			ps.setLong(1, moduleId);
			for (int i = 0; i < words.length; i++) {
				// Placeholder 1 holds the module id, so words start at 2. Backslash is escaped
				// first so the escapes added for % and _ are not doubled; for example "50%_off"
				// becomes "%50\%\_off%".
				ps.setString(i + 2, "%" + words[i].replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ids.add(rs.getLong(1));
				}
			}
		}
		return ids;
	}

	/** A record changed: {module, primary_key_id, operation (insert, update, delete), helpdesk_id}. */
	public void addRecordForIndexing(JSONObject record) throws Exception
	{
		Long moduleId = getSearchModuleID(record.getString("module"));
		if (moduleId == null) {
			logger.log(Level.FINE, "Module {0} is not searchable", record.getString("module"));
			return;
		}
		long recordId = record.getLong("primary_key_id");
		String operation = record.getString("operation");
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			// A delete leaves the index immediately and is still queued below like inserts and
			// updates.
			if ("delete".equals(operation)) {
				try (PreparedStatement ps = conn.prepareStatement("DELETE FROM SearchIndex WHERE MODULE_ID = ? AND RECORD_ID = ?")) {
					ps.setLong(1, moduleId);
					ps.setLong(2, recordId);
					ps.executeUpdate();
				}
			}
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO SearchIndexQueue (MODULE_ID, RECORD_ID, OPERATION, HELPDESKID, QUEUED_TIME) VALUES (?, ?, ?, ?, ?)")) {
				ps.setLong(1, moduleId);
				ps.setLong(2, recordId);
				ps.setString(3, operation);
				// A missing helpdesk_id is stored as NULL; QUEUED_TIME is epoch milliseconds.
				ps.setObject(4, record.has("helpdesk_id") ? record.getLong("helpdesk_id") : null);
				ps.setLong(5, System.currentTimeMillis());
				ps.executeUpdate();
			}
		}
	}
}
