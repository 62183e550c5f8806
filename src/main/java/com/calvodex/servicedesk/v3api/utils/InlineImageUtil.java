/*
 * Checks inline image keys against their creation time in InlineImageToken, and formats the
 * current time for HTTP date headers. The key check opens a JDBC connection for each call and
 * closes it before returning.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

/**
 * Images shown inline in mails and descriptions are fetched with a key (InlineImageToken) instead of a
 * login; a key is good for 30 days.
 */
public class InlineImageUtil
{
	private static final InlineImageUtil INSTANCE = new InlineImageUtil();
	/**
	 * 30 days in milliseconds: 2,592,000,000.
	 */
	private static final long TOKEN_VALIDITY = TimeUnit.DAYS.toMillis(30);

	public static InlineImageUtil getInstance()
	{
		return INSTANCE;
	}

	/** The current time in the RFC 1123 form of HTTP date headers. */
	public static String getMStoRFC()
	{
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneOffset.UTC));
	}

	public boolean isValidToken(String key, NavigationInfo navigationInfo) throws Exception
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT CREATED_TIME FROM InlineImageToken WHERE TOKEN = ?")) {
			ps.setString(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				// An unknown key gives false. A known key is valid while its age is under 30 days,
				// so a key exactly 30 days old is already refused; CREATED_TIME is compared as
				// milliseconds since the epoch, the unit of currentTimeMillis.
				return rs.next() && System.currentTimeMillis() - rs.getLong(1) < TOKEN_VALIDITY;
			}
		}
	}
}
