/*
 * Static helpers that format and parse dates with SimpleDateFormat.
 */
package com.adventnet.servicedesk.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date conversions between epoch milliseconds and text in a SimpleDateFormat pattern.
 */
public class DateTime
{
	/** The current time as "yyyy-MM-dd HH:mm:ss", which sorts as text in time order. */
	public static String dateString()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static Long dateInLong(String date, String pattern) throws ParseException
	{
		// A new formatter per call, so calls from several threads never share one; text that does
		// not fit the pattern throws ParseException.
		return new SimpleDateFormat(pattern).parse(date).getTime();
	}

	public static String longdateToString(Long date, String pattern)
	{
		// A null date gives null.
		return date == null ? null : new SimpleDateFormat(pattern).format(new Date(date));
	}
}
