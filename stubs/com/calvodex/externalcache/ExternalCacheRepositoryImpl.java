// Stand-in for the external (shared) cache: an in-memory map in this process.
package com.calvodex.externalcache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalCacheRepositoryImpl
{
	private static final ExternalCacheRepositoryImpl INSTANCE = new ExternalCacheRepositoryImpl();
	private final Map<String, Object> cache = new ConcurrentHashMap<>();

	public static ExternalCacheRepositoryImpl getInstance()
	{
		return INSTANCE;
	}

	/** A null value removes the key. */
	public void addToCache(String key, Object value)
	{
		if(value == null)
		{
			cache.remove(key);
		}
		else
		{
			cache.put(key, value);
		}
	}

	public Object getFromCache(String key)
	{
		return cache.get(key);
	}

	public void removeCachedData(String key)
	{
		cache.remove(key);
	}
}
