// Stand-in for the directory framework's AD sync scope: keeps in memory, per domain and object type, the containers that sync covers.
package com.calvodex.ads.fw.adsync;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSyncUtil
{
	private static final Logger LOGGER = Logger.getLogger(ADSyncUtil.class.getName());
	private static final Map<String, List<String>> SYNC_SCOPE = new ConcurrentHashMap<>();

	/** Sync for the domain's objects of the type now covers exactly the given containers (none: off). */
	public static void enableDisableSync(Long domainId, String objectType, List<String> containers)
	{
		String key = domainId + "/" + objectType;
		if(containers == null || containers.isEmpty())
		{
			SYNC_SCOPE.remove(key);
		}
		else
		{
			SYNC_SCOPE.put(key, List.copyOf(containers));
		}
		LOGGER.log(Level.INFO, "Sync scope of {0}: {1}", new Object[]{key, SYNC_SCOPE.get(key)});
	}
}
