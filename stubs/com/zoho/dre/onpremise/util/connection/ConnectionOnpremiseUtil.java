// Stand-in for the custom-function (deluge) connection store: users' authorised connections kept in memory; revoking drops all of a user's.
package com.zoho.dre.onpremise.util.connection;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionOnpremiseUtil
{
	private static final Logger LOGGER = Logger.getLogger(ConnectionOnpremiseUtil.class.getName());
	/** User id to the names of the connections the user authorised. */
	private static final Map<Long, Set<String>> CONNECTIONS = new ConcurrentHashMap<>();

	public static void revokeAllUserConnection(Long userId)
	{
		Set<String> revoked = CONNECTIONS.remove(userId);
		LOGGER.log(Level.INFO, "Connections of user {0} revoked: {1}", new Object[]{userId, revoked == null ? 0 : revoked.size()});
	}
}
