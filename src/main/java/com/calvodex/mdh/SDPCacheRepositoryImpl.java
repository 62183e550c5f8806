/*
 * Scopes every entry made through the inherited CacheRepository calls to the helpdesk set on the
 * current thread, by prefixing its key. The common-cache methods use the key as given, so their
 * entries are shared by all helpdesks.
 */
package com.calvodex.mdh;

import java.util.List;

import com.adventnet.persistence.cache.CacheRepository;

/**
 * The server cache kept per helpdesk: a value cached while working in a helpdesk is seen only
 * there (its key is prefixed with the helpdesk id); the common cache holds values shared by all
 * helpdesks. Registered for CacheManager in META-INF/services.
 */
public class SDPCacheRepositoryImpl extends CacheRepository
{
	private static String helpdeskKey(String key)
	{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		// With no helpdesk on the thread, the key is left as is, which is the common cache's key.
		// Example: helpdesk 5 and key "tmpl" give "5_tmpl".
		return helpdeskId == null ? key : helpdeskId + "_" + key;
	}

	@Override
	public void addToCache(String key, Object value, List tableNames)
	{
		super.addToCache(helpdeskKey(key), value, tableNames);
	}

	@Override
	public Object getFromCache(String key, List tableNames, boolean copy)
	{
		return super.getFromCache(helpdeskKey(key), tableNames, copy);
	}

	@Override
	public Object getFromCache(String key)
	{
		return super.getFromCache(helpdeskKey(key));
	}

	@Override
	public void removeCachedData(String key)
	{
		super.removeCachedData(helpdeskKey(key));
		// The plain key is removed as well, so removing a key inside a helpdesk also drops any
		// common entry stored under the same key.
		super.removeCachedData(key);
	}

	public void addToCommonCache(String key, Object value, List tableNames)
	{
		super.addToCache(key, value, tableNames);
	}

	public Object getFromCommonCache(String key, List tableNames, boolean copy)
	{
		return super.getFromCache(key, tableNames, copy);
	}
}
