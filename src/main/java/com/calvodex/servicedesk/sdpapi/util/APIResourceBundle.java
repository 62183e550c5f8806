/*
 * Wraps the ApplicationResources bundle for one locale. It falls back to the key itself both when
 * the bundle cannot be loaded and when a key is absent, so lookups never fail on a missing
 * message.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The product's messages (ApplicationResources) in the API caller's locale; a key without a
 * message reads as itself.
 */
public class APIResourceBundle
{
	private final ResourceBundle bundle;

	public APIResourceBundle(Locale locale)
	{
		ResourceBundle found = null;
		try {
			// A null locale uses the JVM default locale; a missing bundle leaves bundle null, and
			// every getString then returns its key.
			found = ResourceBundle.getBundle("ApplicationResources", locale == null ? Locale.getDefault() : locale);
		}
		catch (MissingResourceException ex) {
			found = null;
		}
		this.bundle = found;
	}

	public String getString(String key)
	{
		return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : key;
	}
}
