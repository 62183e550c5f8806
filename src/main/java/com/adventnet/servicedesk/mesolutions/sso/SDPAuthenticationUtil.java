/*
 * Issues and redeems single-use tickets held in a map shared by every caller of the one instance.
 * appendTicketToPluginURL creates a ticket for the current user's credential and adds it to the
 * URL; validateTicket takes it out of the map and returns the stored user. Tickets live five
 * minutes and exist only in this process's memory, so they are lost on restart.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single sign-on into the DC server's plugin pages: a plugin link carries a one-time ticket for
 * the signed-in user, which the DC server hands back to be validated.
 */
public class SDPAuthenticationUtil
{
	/**
	 * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	private static final long TICKET_LIFETIME = 5 * 60 * 1000;
	private static SDPAuthenticationUtil instance = null;

	// ticket -> {user id, login name, session, expiry}
	private final Map<String, Object[]> tickets = new ConcurrentHashMap<String, Object[]>();
	private final SecureRandom random = new SecureRandom();

	public static synchronized SDPAuthenticationUtil getInstance()
	{
		if (instance == null) {
			instance = new SDPAuthenticationUtil();
		}
		return instance;
	}

	public String appendTicketToPluginURL(String url, String sessionId)
	{
		Credential cred = AuthUtil.getUserCredential();
		if (cred == null) {
			return url;
		}
		long now = System.currentTimeMillis();
		// Expired tickets are cleared only here, when a new ticket is issued.
		tickets.values().removeIf(e -> (Long) e[3] < now);
		// 24 random bytes give a 32-character URL-safe ticket with no padding.
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		String ticket = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		tickets.put(ticket, new Object[]{cred.getUserId(), cred.getLoginName(), sessionId, System.currentTimeMillis() + TICKET_LIFETIME});
		// The ticket starts the query unless the URL already has one: x?a=1 becomes
		// x?a=1&ticket=...
		return url + (url.contains("?") ? "&" : "?") + "ticket=" + ticket;
	}

	// A ticket is good once and only before it expires; status is valid or invalid
	public Properties validateTicket(String ticket)
	{
		Properties result = new Properties();
		// remove reads and consumes the ticket in one step, so a second validation of the same
		// ticket finds nothing, even if the first found it expired.
		Object[] entry = ticket == null ? null : tickets.remove(ticket);
		if (entry == null || (Long) entry[3] < System.currentTimeMillis()) {
			result.setProperty("status", "invalid");
			return result;
		}
		result.setProperty("status", "valid");
		result.setProperty("userId", String.valueOf(entry[0]));
		result.setProperty("loginName", String.valueOf(entry[1]));
		if (entry[2] != null) {
			result.setProperty("sessionId", String.valueOf(entry[2]));
		}
		return result;
	}
}
