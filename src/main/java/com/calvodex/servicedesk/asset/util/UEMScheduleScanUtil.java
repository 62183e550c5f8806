/*
 * Formats a time zone as a GMT offset followed by its English long name and id, and records in the
 * DC parameters which external scheduler task the local scan schedule follows.
 */
package com.calvodex.servicedesk.asset.util;

import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduled scans run by the UEM product: the time zone names shown for them and the UEM task the
 * local schedule mirrors.
 */
public class UEMScheduleScanUtil
{
	private static final Logger logger = Logger.getLogger(UEMScheduleScanUtil.class.getName());
	/**
	 * Key of the DC parameter that holds the followed task id as a string.
	 */
	public static final String UEM_SCHEDULE_TASK_ID = "UEM_SCHEDULE_TASK_ID";

	/** "(GMT+05:30) India Standard Time (Asia/Kolkata)" */
	public static String getTimeZoneDisplayName(TimeZone timeZone)
	{
		// Raw offset in minutes, ignoring daylight saving; e.g. -12600000 ms gives -210.
		int offset = timeZone.getRawOffset() / 60000;
		String sign = offset < 0 ? "-" : "+";
		// The sign is kept apart, so -210 prints as -03:30 rather than as a negative hour and
		// minute.
		offset = Math.abs(offset);
		// The name is always the standard-time name, in English.
		return String.format("(GMT%s%02d:%02d) %s (%s)", sign, offset / 60, offset % 60, timeZone.getDisplayName(false, TimeZone.LONG, Locale.ENGLISH), timeZone.getID());
	}

	/** Records the UEM scheduler task that the local scan schedule now follows. */
	public static void synchScheduleInstanceWithUEM(Long taskID) throws Exception
	{
		String stored = DCBundlingUtil.getInstance().getDCParameter(UEM_SCHEDULE_TASK_ID);
		// A null id leaves the stored value untouched.
		String current = taskID == null ? null : taskID.toString();
		// Writes only when the id differs from the stored one, so repeated calls with the same
		// task neither write nor log.
		if (current != null && !current.equals(stored)) {
			DCBundlingUtil.getInstance().setDCParameter(UEM_SCHEDULE_TASK_ID, current);
			logger.log(Level.INFO, "Scan schedule now follows UEM task {0} (was {1})", new Object[]{current, stored});
		}
	}
}
