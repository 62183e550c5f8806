/*
 * Pulls product events from the feed URL configured in servicedesk.properties and keeps them for
 * display per technician. eventSchedule fetches the JSON array through CommonUtil, merges each
 * event by EVENT_ID into EventNotification, then calls updateViewableTimezone to rewrite the
 * display text of every stored event. eventOverall reads them back newest first, grouped by
 * product and joined with the caller's read rows. The count queries let callers see whether either
 * table holds data.
 */
package com.calvodex.servicedesk.event.util;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.utils.CommonUtil;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product update notices (releases, security advisories) pulled from the vendor's event feed: the setting
 * eventnotification.feed.url (servicedesk.properties) gives a JSON array of events {id, product,
 * itemCategory, title, description, url, impacted_build, published_time}. They are kept in
 * EventNotification (base table); the events a technician has read in EventNotificationRead (personalized
 * table).
 */
public class EventNotificationUtil
{
	private static final Logger logger = Logger.getLogger(EventNotificationUtil.class.getName());
	private static final EventNotificationUtil INSTANCE = new EventNotificationUtil();

	public static EventNotificationUtil getInstance()
	{
		return INSTANCE;
	}

	private static String getSetting(String name)
	{
		Properties props = new Properties();
		// The properties file is read again on every call, so a changed setting is seen without a
		// restart; a missing file or key gives null.
		try (InputStream in = EventNotificationUtil.class.getResourceAsStream("/servicedesk.properties")) {
			if (in != null) {
				props.load(in);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot read servicedesk.properties", e);
		}
		return props.getProperty(name);
	}

	/** Testing mode (setting eventnotification.testing=true) pulls the feed at every start. */
	public Boolean fetchIsTesting()
	{
		// A missing setting becomes the text "null", which reads as false.
		return Boolean.valueOf(String.valueOf(getSetting("eventnotification.testing")).trim());
	}

	private long count(String sql, Long userId) throws Exception
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			// Only the first placeholder is bound, so a query passed with a user id must have
			// exactly one "?" and a query passed without one must have none.
			if (userId != null) {
				ps.setLong(1, userId);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : 0L;
			}
		}
	}

	public Boolean isBaseTablePopulated() throws Exception
	{
		return count("SELECT COUNT(*) FROM EventNotification", null) > 0;
	}

	/** Whether the technician (any technician with null) has read state recorded. */
	public Boolean isPersonalizedTablePopulated(Long userId) throws Exception
	{
		return count(userId == null ? "SELECT COUNT(*) FROM EventNotificationRead" : "SELECT COUNT(*) FROM EventNotificationRead WHERE USER_ID = ?", userId) > 0;
	}

	/** Pulls the event feed and stores new or changed events. */
	public void eventSchedule() throws Exception
	{
		String url = getSetting("eventnotification.feed.url");
		if (url == null || url.trim().isEmpty()) {
			logger.log(Level.INFO, "No event feed configured");
			return;
		}
		// The response body must be a JSON array; anything else throws before any row is written.
		JSONArray events = new JSONArray(CommonUtil.getInstance().getResponseObjectFromURL(url.trim(), "GET", null));
		String sql = "MERGE INTO EventNotification (EVENT_ID, PRODUCT, ITEM_CATEGORY, TITLE, DESCRIPTION, URL, IMPACTED_BUILD, PUBLISHED_TIME) KEY (EVENT_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < events.length(); i++) {
				JSONObject event = events.getJSONObject(i);
				// Every event needs a numeric id, which is the merge key, so an event already
				// stored with the same id is overwritten instead of added twice. A missing id
				// throws and stops the loop, with earlier events already merged.
				ps.setLong(1, event.getLong("id"));
				ps.setString(2, event.optString("product", ""));
				ps.setString(3, event.optString("itemCategory", ""));
				ps.setString(4, event.optString("title", ""));
				ps.setString(5, event.optString("description", ""));
				ps.setString(6, event.optString("url", ""));
				ps.setString(7, event.optString("impacted_build", ""));
				// An event without a publish time is stamped with the current time in
				// milliseconds.
				ps.setLong(8, event.optLong("published_time", System.currentTimeMillis()));
				ps.executeUpdate();
			}
		}
		// Display times are rewritten for all stored events, not only those just pulled.
		updateViewableTimezone();
		logger.log(Level.INFO, "Pulled {0} events", events.length());
	}

	/** The events' display times are written again in the server's current time zone. */
	public void updateViewableTimezone() throws Exception
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm z");
		format.setTimeZone(TimeZone.getDefault());
		try (Connection conn = RelationalAPI.getInstance().getConnection();
			 PreparedStatement select = conn.prepareStatement("SELECT EVENT_ID, PUBLISHED_TIME FROM EventNotification");
			 PreparedStatement update = conn.prepareStatement("UPDATE EventNotification SET VIEWABLE_TIME = ? WHERE EVENT_ID = ?");
			 ResultSet rs = select.executeQuery()) {
			while (rs.next()) {
				// PUBLISHED_TIME is epoch milliseconds formatted in the default zone, so 0 on a
				// server set to UTC gives "1970-01-01 00:00 UTC".
				update.setString(1, format.format(new Date(rs.getLong(2))));
				update.setLong(2, rs.getLong(1));
				update.executeUpdate();
			}
		}
	}

	/** {"productUpdate": [{"product", "recentUpdate": [events, newest first, with isread for the technician]}]}. */
	public JSONObject eventOverall(Long technicianId, HttpServletRequest request) throws Exception
	{
		Map<String, JSONArray> byProduct = new LinkedHashMap<String, JSONArray>();
		// The read table is joined on both event and user, so every event is listed whether read
		// or not, and isread is true when a read row of this technician exists.
		String sql = "SELECT e.EVENT_ID, e.PRODUCT, e.ITEM_CATEGORY, e.TITLE, e.DESCRIPTION, e.URL, e.IMPACTED_BUILD, e.VIEWABLE_TIME, r.USER_ID FROM EventNotification e LEFT JOIN EventNotificationRead r ON r.EVENT_ID = e.EVENT_ID AND r.USER_ID = ? ORDER BY e.PUBLISHED_TIME DESC";
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			// technicianId is unboxed here, so it must not be null.
			ps.setLong(1, technicianId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					JSONObject event = new JSONObject().put("id", rs.getLong(1)).put("itemCategory", rs.getString(3)).put("title", rs.getString(4)).put("description", rs.getString(5))
							.put("url", rs.getString(6)).put("impacted_build", rs.getString(7)).put("time", rs.getString(8) == null ? "" : rs.getString(8)).put("isread", rs.getObject(9) != null);
					// Rows come newest first and LinkedHashMap keeps insertion order, so products
					// are listed in the order of their newest event and each product's events stay
					// newest first.
					byProduct.computeIfAbsent(rs.getString(2), k -> new JSONArray()).put(event);
				}
			}
		}
		JSONArray updates = new JSONArray();
		for (Map.Entry<String, JSONArray> entry : byProduct.entrySet()) {
			updates.put(new JSONObject().put("product", entry.getKey()).put("recentUpdate", entry.getValue()));
		}
		return new JSONObject().put("productUpdate", updates);
	}
}
