/*
 * Reads the signed-in user's stored preferences. getPersonalization looks up the
 * UserPersonalization row for the current user id and the given name and parses its value as a
 * JSON object, and getUserPersonalization picks one key out of that object as text.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Per user preferences of the signed in user (UserPersonalization: user, name, JSON value), e.g. the
 * search field chosen last or until when a banner is put off.
 */
public class PersonalizationUtil
{
	private static final Logger logger = Logger.getLogger(PersonalizationUtil.class.getName());
	private static final PersonalizationUtil INSTANCE = new PersonalizationUtil();

	public static PersonalizationUtil getInstance()
	{
		return INSTANCE;
	}

	/** The user's preference of that name, or null. */
	public JSONObject getPersonalization(String name) throws Exception
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT PERSONALIZATION FROM UserPersonalization WHERE USER_ID = ? AND NAME = ?")) {
			ps.setLong(1, ServiceDeskUtil.getInstance().getUserId());
			ps.setString(2, name);
			try (ResultSet rs = ps.executeQuery()) {
				// No row or a null value gives null; a stored value that is not a JSON object
				// makes the constructor throw.
				return rs.next() && rs.getString(1) != null ? new JSONObject(rs.getString(1)) : null;
			}
		}
	}

	/** One key of the user's preference, or null. */
	public String getUserPersonalization(String name, String key) throws Exception
	{
		JSONObject personalization = getPersonalization(name);
		// isNull covers both a missing key and a JSON null; other values become text, so a number
		// 5 gives "5" and a nested object gives its JSON text.
		return personalization == null || personalization.isNull(key) ? null : String.valueOf(personalization.get(key));
	}
}
