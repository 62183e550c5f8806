/*
 * Serves the part of a release's what's new tour that a user has not yet seen, and records how far
 * the user got. getWhatsNewTour reads the slides from the class path and the user's last slide
 * from WhatsNewStatus, then returns the slides after it. updateLastSlide stores the slide id per
 * user and version, so the next read starts past it.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "what's new" tour of a release: its slides come from whatsnew/VERSION.json on the class path
 * ({"slides": [{"id": ..., ...}, ...]}); the last slide each user saw is kept in WhatsNewStatus.
 */
public class WhatsNewUtil
{
	private static final Logger logger = Logger.getLogger(WhatsNewUtil.class.getName());
	private static final WhatsNewUtil INSTANCE = new WhatsNewUtil();

	public static WhatsNewUtil getInstance()
	{
		return INSTANCE;
	}

	private Long getUserId(HttpSession session)
	{
		Object userId = session.getAttribute("userID");
		// The session attribute may be any object; its string form is parsed, so a non-numeric
		// value throws NumberFormatException.
		return userId == null ? null : Long.valueOf(userId.toString());
	}

	/** The tour from the slide after the last one the user saw; null when there is none or the user saw it all. */
	public JSONObject getWhatsNewTour(HttpSession session, String version) throws Exception
	{
		Long userId = getUserId(session);
		// The version may hold only letters, digits, dot, underscore or hyphen, which keeps any
		// slash out of the resource path built below.
		if (userId == null || version == null || !version.matches("[A-Za-z0-9._-]+")) {
			return null;
		}
		JSONArray slides;
		try (InputStream in = WhatsNewUtil.class.getResourceAsStream("/whatsnew/" + version + ".json")) {
			// A release without a slides file has no tour.
			if (in == null) {
				return null;
			}
			slides = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONArray("slides");
		}
		if (slides == null || slides.isEmpty()) {
			return null;
		}
		String lastSlide = null;
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT LAST_SLIDE FROM WhatsNewStatus WHERE USER_ID = ? AND VERSION = ?")) {
			ps.setLong(1, userId);
			ps.setString(2, version);
			try (ResultSet rs = ps.executeQuery()) {
				// No row means the user has seen nothing yet.
				lastSlide = rs.next() ? rs.getString(1) : null;
			}
		}
		int start = 0;
		// The last slide whose id matches sets the start, and an unknown id leaves start at 0, so
		// the whole tour is shown again. Example: ids a, b, c with last slide b give start 2 and
		// slides [c]; last slide c gives 3 and no tour.
		for (int i = 0; lastSlide != null && i < slides.length(); i++) {
			if (lastSlide.equals(slides.getJSONObject(i).optString("id"))) {
				start = i + 1;
			}
		}
		if (start >= slides.length()) {
			return null;
		}
		JSONArray remaining = new JSONArray();
		for (int i = start; i < slides.length(); i++) {
			remaining.put(slides.get(i));
		}
		// For a first view, last_slide is JSON null rather than absent.
		return new JSONObject().put("version", version).put("slides", remaining).put("last_slide", lastSlide == null ? JSONObject.NULL : lastSlide);
	}

	public Boolean updateLastSlide(HttpSession session, String slideId, String version)
	{
		Long userId = getUserId(session);
		if (userId == null || slideId == null || version == null) {
			return Boolean.FALSE;
		}
		// One row per user and version: MERGE on that key replaces the stored slide instead of
		// adding a row.
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("MERGE INTO WhatsNewStatus (USER_ID, VERSION, LAST_SLIDE) KEY (USER_ID, VERSION) VALUES (?, ?, ?)")) {
			ps.setLong(1, userId);
			ps.setString(2, version);
			ps.setString(3, slideId);
			ps.executeUpdate();
			return Boolean.TRUE;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot store the last what's new slide", e);
			return Boolean.FALSE;
		}
	}
}
