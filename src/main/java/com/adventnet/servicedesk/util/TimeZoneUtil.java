/*
 * Sorts the JDK zone ids into CODES so that a zone's id is its 1-based position, and converts ids
 * and codes into each other. It formats a zone with its raw GMT offset and reads the server zone
 * from GlobalConfig, using the JVM default as the fallback.
 */
package com.adventnet.servicedesk.util;

import java.util.Arrays;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Time zones: the server's zone (GlobalConfig Server_Properties/Server_Timezone, else the JVM's),
 * and a stable numbering of the JDK zone ids (1 = first id in sorted order) used by the screens.
 */
public class TimeZoneUtil
{
	private static final Logger LOGGER = Logger.getLogger(TimeZoneUtil.class.getName());
	private static final TimeZoneUtil INSTANCE = new TimeZoneUtil();
	private static final String[] CODES = TimeZone.getAvailableIDs();

	static
	{
		// The id numbering and the binary search in getTimeZoneId both rest on this sort; without
		// it, searches would miss.
		Arrays.sort(CODES);
	}

	public static TimeZoneUtil getInstance()
	{
		return INSTANCE;
	}

	public String[] getTimeZoneCodes()
	{
		// A copy is handed out so that callers cannot reorder the shared array the ids rest on.
		return CODES.clone();
	}

	/** "(GMT+05:30) Asia/Kolkata" */
	public String getDisplayName(String code)
	{
		// The raw offset in minutes ignores daylight saving: 19800000 ms gives 330 minutes, shown
		// as "+05:30", and -12600000 ms gives -210, shown as "-03:30".
		int offset = TimeZone.getTimeZone(code).getRawOffset() / 60000;
		return String.format("(GMT%s%02d:%02d) %s", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60, code);
	}

	public String getTimeZoneCode(Long id)
	{
		// Id 1 maps to CODES[0]; a null, zero, negative or past-the-end id gives null.
		return id == null || id < 1 || id > CODES.length ? null : CODES[id.intValue() - 1];
	}

	public Long getTimeZoneId(String code)
	{
		int i = code == null ? -1 : Arrays.binarySearch(CODES, code);
		// binarySearch returns a negative value for an unknown code, which becomes null, and a
		// found index of 0 becomes id 1.
		return i < 0 ? null : Long.valueOf(i + 1);
	}

	/** The server's time zone id. */
	public String retrieveTimeZone()
	{
		try
		{
			String zone = GlobalConfigUtil.getInstance().getGlobalConfigValue("Server_Timezone", "Server_Properties");
			if(zone != null && !zone.isEmpty())
			{
				return zone;
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Unable to read the server time zone", e);
		}
		return TimeZone.getDefault().getID();
	}

	/** The current India Standard Time wall clock, as epoch millis of that local time read as UTC. */
	public Long getCurrentTimeInISTMillis()
	{
		long now = System.currentTimeMillis();
		// getOffset includes any daylight saving in force at that instant; for example, 0 ms UTC
		// plus 19800000 gives 19800000, which is the millis of 05:30 read as UTC.
		return now + TimeZone.getTimeZone("Asia/Kolkata").getOffset(now);
	}

	/** The time in the user's time zone, in the pattern. */
	public static String getDatePersonalized(Long time, String pattern, Long userId) throws Exception
	{
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone(com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getUserTimeZone(userId)));
		return format.format(new java.util.Date(time));
	}
}
