// Stand-in for the multi-factor sign-in framework's migration: records in memory the users whose TFA enrollment was moved to MFA.
package com.calvodex.ads.fw.authentication.mfa;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MFAMigrationHandler
{
	private static final Logger LOGGER = Logger.getLogger(MFAMigrationHandler.class.getName());
	private static final Set<String> MIGRATED = ConcurrentHashMap.newKeySet();

	public static void migrateTFAtoMFAEnrollment(String loginName, String domain)
	{
		if(MIGRATED.add(loginName.toLowerCase() + "\t" + domain.toLowerCase()))
		{
			LOGGER.log(Level.INFO, "TFA enrollment of {0} ({1}) moved to MFA", new Object[]{loginName, domain});
		}
	}
}
