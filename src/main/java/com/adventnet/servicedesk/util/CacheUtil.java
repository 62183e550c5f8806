/*
 * Wraps the persistence cache repository: each value is stored with the tables it depends on, and
 * the id overloads fold the id into the key as key + "_" + id, so a per-id value can only be read
 * or removed through that same id form.
 */
package com.adventnet.servicedesk.util;

import java.util.List;

import com.adventnet.persistence.cache.CacheManager;

/**
 * Puts values into the server cache against the tables they were read from (a change to one of
 * those tables drops them) and reads them back.
 */
public class CacheUtil
{
	public static void addToCache(String key, Object value, List tableNames)
	{
		CacheManager.getCacheRepository().addToCache(key, value, tableNames);
	}

	/** A value kept per id under one key, e.g. the field map of each SAML identity provider. */
	public static void addToCache(String key, Long id, Object value, List tableNames)
	{
		// For example, key "FIELDS" with id 7 is stored as "FIELDS_7", and a null id gives
		// "FIELDS_null".
		addToCache(key + "_" + id, value, tableNames);
	}

	public static Object getFromCache(String key)
	{
		return getFromCache(key, null, false);
	}

	public static Object getFromCache(String key, Long id)
	{
		return getFromCache(key + "_" + id);
	}

	public static Object getFromCache(String key, List tableNames, boolean checkTables)
	{
		return CacheManager.getCacheRepository().getFromCache(key, tableNames, checkTables);
	}

	public static void removeFromLRUCache(String key, Long id)
	{
		CacheManager.getCacheRepository().removeCachedData(key + "_" + id);
	}
}
