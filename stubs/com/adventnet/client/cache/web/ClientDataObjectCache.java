// Stand-in for the web client's per-view DataObject cache: an in-memory map from view name to cached data.
package com.adventnet.client.cache.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientDataObjectCache
{
	private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

	/** Drops what is cached for the view, so its next display reads the changed configuration. */
	public static void clearCacheForView(String viewName)
	{
		if(viewName != null)
		{
			CACHE.remove(viewName);
		}
	}
}
