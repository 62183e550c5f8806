// Stand-in for the two-factor sign-in framework: keeps TFA enrollments in memory (login + domain to user id); with no enrollment TFA counts as off.
package com.calvodex.adsf.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SDTFAUtil
{
	private static final SDTFAUtil INSTANCE = new SDTFAUtil();
	/** "login\tdomain" to user id. */
	final Map<String, Long> enrollments = new ConcurrentHashMap<>();

	public static SDTFAUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isTwoFactorAuthEnabled()
	{
		return !enrollments.isEmpty();
	}

	public boolean isTwoFactorAuthEnabled(Long userId)
	{
		return enrollments.containsValue(userId);
	}

	public boolean isTwoFactorAuthEnabled(String loginName, String domain)
	{
		return enrollments.containsKey(key(loginName, domain));
	}

	/** Keeps enrollments in step with user renames ("userUpdate"), user deletes ("userDelete") and domain renames ("domainUpdate"). */
	public void handleME1FWUserEnrollmentDetails(String operation, JSONObject args)
	{
		if("userDelete".equals(operation))
		{
			enrollments.values().removeIf(id -> id.equals(args.optLong("delUserID")));
		}
		else if("userUpdate".equals(operation))
		{
			Long userId = enrollments.remove(key(args.optString("oldLoginName"), args.optString("oldDomainName")));
			if(userId != null)
			{
				enrollments.put(key(args.optString("loginName"), args.optString("domainName")), userId);
			}
		}
		else if("domainUpdate".equals(operation))
		{
			String oldSuffix = "\t" + args.optString("domainNameOld");
			for(String k : enrollments.keySet())
			{
				if(k.endsWith(oldSuffix))
				{
					enrollments.put(k.substring(0, k.length() - oldSuffix.length()) + "\t" + args.optString("domainName"), enrollments.remove(k));
				}
			}
		}
	}

	static String key(String loginName, String domain)
	{
		return String.valueOf(loginName).toLowerCase() + "\t" + (domain == null || domain.isEmpty() ? "-" : domain).toLowerCase();
	}
}
