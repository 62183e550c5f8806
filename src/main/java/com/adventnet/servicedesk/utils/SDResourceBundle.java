/*
 * Looks up i18n strings for one fixed locale, chosen when the bundle is built: null means the JVM
 * default. The constructors taking a request or user resolve that locale through ResourcesUtil.
 * Lookups never fail, and the static helpers build a fresh bundle for the thread's user on every
 * call.
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The product's i18n strings (ApplicationResources*.properties) in the locale of a request, a user
 * or a given locale. A key with no string comes back as the key itself; arguments fill {0}, {1}...
 */
public class SDResourceBundle extends ResourceBundle
{
	public static final String BUNDLE_NAME = "ApplicationResources";
	private final ResourceBundle bundle;
	private final Locale locale;

	public SDResourceBundle(Locale locale)
	{
		this.locale = locale == null ? Locale.getDefault() : locale;
		ResourceBundle b;
		try
		{
			b = ResourceBundle.getBundle(BUNDLE_NAME, this.locale);
		}
		catch(MissingResourceException e)
		{
			// A missing bundle is kept as null rather than thrown, so every key then comes back
			// unchanged.
			b = null;
		}
		this.bundle = b;
	}

	public SDResourceBundle(HttpServletRequest request)
	{
		this(ResourcesUtil.getInstance().getLocale(request));
	}

	public SDResourceBundle(Long userId)
	{
		this(ResourcesUtil.getInstance().getLocale(userId));
	}

	@Override
	public Locale getLocale()
	{
		return locale;
	}

	@Override
	protected Object handleGetObject(String key)
	{
		if(bundle != null && bundle.containsKey(key))
		{
			return bundle.getString(key);
		}
		// Because this never returns null, ResourceBundle.getString never throws
		// MissingResourceException for this class.
		return key;
	}

	@Override
	public Enumeration<String> getKeys()
	{
		return bundle != null ? bundle.getKeys() : Collections.emptyEnumeration();
	}

	public String getString(String key, Object[] args)
	{
		String pattern = getString(key);
		// With null args the pattern is returned untouched, braces and apostrophes included.
		// Otherwise MessageFormat applies, so "Found {0}" with {5} gives "Found 5", and single
		// quotes act as quoting.
		return args == null ? pattern : new MessageFormat(pattern, locale).format(args);
	}

	public String getString(String key, String[] args)
	{
		// The cast selects the Object[] overload; without it this call would pick itself and
		// recurse.
		return getString(key, (Object[]) args);
	}

	/** The string in the signed-in user's locale. */
	public static String getI18nMsg(String key)
	{
		return new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(key);
	}

	public static String getI18nMsg(String key, Object[] args)
	{
		return new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(key, args);
	}
}
