/*
 * Eager singleton; its one method reads the current user's locale on every call.
 */
package com.adventnet.servicedesk.common;

import java.text.NumberFormat;
import java.text.ParseException;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Numbers written in the signed-in user's locale (e.g. "1.234,5") turned into plain ones ("1234.5").
 */
public class LocaleUtil
{
	private static final LocaleUtil INSTANCE = new LocaleUtil();

	public static LocaleUtil getInstance()
	{
		return INSTANCE;
	}

	public String getLocaleValue(String value) throws ParseException
	{
		NumberFormat format = NumberFormat.getNumberInstance(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		// The result is Double text, so "5" gives "5.0" and ten million gives "1.0E7". Parsing
		// stops at the first character that does not fit, so "12abc" gives "12.0".
		return String.valueOf(format.parse(value.trim()).doubleValue());
	}
}
