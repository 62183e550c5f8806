// Stand-in for the Azure AD (Microsoft Entra ID) login server and Microsoft Graph: the token, user-lookup, user and group delta and group-membership paths the Azure user import and sync call, answered on a loopback port from one in-memory tenant, app registration, user list and group list.
package com.calvodex.azuread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST /{tenant}/oauth2/v2.0/token (client credentials) gives a bearer token; GET {graph}/users?$filter=userPrincipalName
 * in ("upn",...)&$select=... gives the matching users with the selected attributes and id. GET {graph}/users/delta and
 * {graph}/groups/delta give every user (group, a user's manager under manager@delta) and an @odata.deltaLink; that link gives the ones added or changed since,
 * and the removed ones as {"id", "@removed"}. GET {graph}/users/{id}/memberOf/microsoft.graph.group gives the groups
 * whose "members" hold the user's id. A plain socket server, so the unencoded quotes of the filter are read as Graph
 * reads them. main(port, tenant, clientId, clientSecret) starts it by hand; each line of standard input then changes the
 * tenant: "user {json}", "group {json}" or "remove {userPrincipalName or group id}".
 */
public class AzureADStandIn
{
	private static final Logger LOGGER = Logger.getLogger(AzureADStandIn.class.getName());
	private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");
	private static final Pattern MEMBER_OF = Pattern.compile("/v1\\.0/users/([^/]+)/memberOf/microsoft\\.graph\\.group");
	private final ServerSocket server;
	private final String tenantId, clientId, clientSecret;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** userPrincipalName (lower case) -> user attributes, id included */
	private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
	/** group id -> id, displayName and members (user ids) */
	private final Map<String, JSONObject> groups = new ConcurrentHashMap<>();
	/** object id -> the change number of its last add, change or removal; removed ids of users and of groups */
	private final Map<String, Long> changes = new ConcurrentHashMap<>();
	private final Set<String> removedUsers = ConcurrentHashMap.newKeySet(), removedGroups = ConcurrentHashMap.newKeySet();
	private final AtomicLong changeCount = new AtomicLong();

	public AzureADStandIn(int port, String tenantId, String clientId, String clientSecret) throws IOException
	{
		this.tenantId = tenantId;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws Exception
	{
		AzureADStandIn tenant = new AzureADStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		tenant.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for(String line = in.readLine(); line != null; line = in.readLine())
		{
			String[] command = line.trim().split(" ", 2);
			if("user".equals(command[0]))
			{
				tenant.addUser(new JSONObject(command[1]));
			}
			else if("group".equals(command[0]))
			{
				tenant.addGroup(new JSONObject(command[1]));
			}
			else if("remove".equals(command[0]))
			{
				tenant.remove(command[1]);
			}
		}
	}

	public void start()
	{
		Thread t = new Thread(() -> {
			while(!server.isClosed())
			{
				try(Socket s = server.accept())
				{
					handle(s);
				}
				catch(IOException e)
				{
					if(!server.isClosed())
					{
						LOGGER.log(Level.WARNING, "Azure stand-in request failed", e);
					}
				}
			}
		}, "azure-ad-stand-in");
		t.setDaemon(true);
		t.start();
	}

	public void stop() throws IOException
	{
		server.close();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/** The tenant's Graph root, e.g. http://127.0.0.1:port/v1.0 */
	public String getGraphEndPoint()
	{
		return "http://127.0.0.1:" + getPort() + "/v1.0";
	}

	/** Adds the user, or changes the one of that userPrincipalName. */
	public void addUser(JSONObject user)
	{
		users.put(user.getString("userPrincipalName").toLowerCase(), user);
		changes.put(user.getString("id"), changeCount.incrementAndGet());
	}

	/** Adds the group (id, displayName, members: user ids), or changes the one of that id. */
	public void addGroup(JSONObject group)
	{
		groups.put(group.getString("id"), group);
		changes.put(group.getString("id"), changeCount.incrementAndGet());
	}

	/** Removes the user of that userPrincipalName, or the group of that id, from the tenant. */
	public void remove(String upnOrGroupId)
	{
		JSONObject user = users.remove(upnOrGroupId.toLowerCase());
		JSONObject group = groups.remove(upnOrGroupId);
		for(JSONObject gone : new JSONObject[]{user, group})
		{
			if(gone != null)
			{
				(gone == user ? removedUsers : removedGroups).add(gone.getString("id"));
				changes.put(gone.getString("id"), changeCount.incrementAndGet());
			}
		}
	}

	private void handle(Socket s) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		String[] requestLine = String.valueOf(in.readLine()).split(" ");
		Map<String, String> headers = new HashMap<>();
		for(String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
		{
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		char[] body = new char[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
		for(int read = 0; read < body.length; )
		{
			read += in.read(body, read, body.length - read);
		}
		String path = requestLine.length > 1 ? requestLine[1] : "/";
		int status;
		JSONObject answer;
		if("POST".equals(requestLine[0]) && path.endsWith("/oauth2/v2.0/token"))
		{
			Map<String, String> form = query(new String(body));
			if(!path.equals("/" + tenantId + "/oauth2/v2.0/token"))
			{
				status = 400;
				answer = new JSONObject().put("error", "invalid_request").put("error_description", "Tenant not found");
			}
			else if(!clientId.equals(form.get("client_id")))
			{
				status = 400;
				answer = new JSONObject().put("error", "unauthorized_client").put("error_description", "Application not found in the directory");
			}
			else if(!clientSecret.equals(form.get("client_secret")))
			{
				status = 401;
				answer = new JSONObject().put("error", "invalid_client").put("error_description", "Invalid client secret provided");
			}
			else
			{
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				status = 200;
				answer = new JSONObject().put("token_type", "Bearer").put("expires_in", 3599).put("access_token", token);
			}
		}
		else if("GET".equals(requestLine[0]) && path.startsWith("/v1.0/"))
		{
			String auth = headers.getOrDefault("authorization", "");
			Map<String, String> q = query(path.contains("?") ? path.substring(path.indexOf('?') + 1) : "");
			String resource = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
			Matcher memberOf = MEMBER_OF.matcher(resource);
			status = 200;
			if(!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7)))
			{
				status = 401;
				answer = new JSONObject().put("error", new JSONObject().put("code", "InvalidAuthenticationToken").put("message", "Access token is empty or invalid."));
			}
			else if("/v1.0/users".equals(resource))
			{
				JSONArray value = new JSONArray();
				Matcher m = QUOTED.matcher(q.getOrDefault("$filter", ""));
				while(m.find())
				{
					JSONObject user = users.get(m.group(1).toLowerCase());
					if(user != null)
					{
						value.put(select(user, q.get("$select")));
					}
				}
				answer = new JSONObject().put("@odata.context", getGraphEndPoint() + "/$metadata#users").put("value", value);
			}
			else if("/v1.0/users/delta".equals(resource) || "/v1.0/groups/delta".equals(resource))
			{
				boolean isUsers = resource.startsWith("/v1.0/users");
				answer = delta(isUsers ? "users" : "groups", isUsers ? users.values() : groups.values(), isUsers ? removedUsers : removedGroups, q);
			}
			else if(memberOf.matches())
			{
				JSONArray value = new JSONArray();
				for(JSONObject group : groups.values())
				{
					if(group.optJSONArray("members") != null && group.getJSONArray("members").toList().contains(memberOf.group(1)))
					{
						value.put(select(group, q.get("$select")));
					}
				}
				answer = new JSONObject().put("value", value);
			}
			else
			{
				status = 404;
				answer = new JSONObject().put("error", new JSONObject().put("code", "Request_ResourceNotFound").put("message", "No path " + path));
			}
		}
		else
		{
			status = 404;
			answer = new JSONObject().put("error", new JSONObject().put("code", "Request_ResourceNotFound").put("message", "No path " + path));
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		OutputStream os = s.getOutputStream();
		os.write(("HTTP/1.1 " + status + " X\r\nContent-Type: application/json\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		os.write(out);
		os.flush();
	}

	/**
	 * A delta answer: with no $deltatoken every object, else the objects added or changed after that change number and
	 * the removed ones; the deltaLink carries the change number reached.
	 */
	private JSONObject delta(String kind, Collection<JSONObject> current, Set<String> removed, Map<String, String> q)
	{
		long since = Long.parseLong(q.getOrDefault("$deltatoken", "-1"));
		JSONArray value = new JSONArray();
		for(JSONObject object : current)
		{
			if(changes.getOrDefault(object.getString("id"), 0L) > since)
			{
				JSONObject selected = select(object, q.get("$select"));
				// a user's manager comes as Graph's delta gives it: a list under manager@delta
				if(selected.has("manager"))
				{
					selected.put("manager@delta", new JSONArray().put(selected.remove("manager")));
				}
				value.put(selected);
			}
		}
		for(String id : removed)
		{
			if(since >= 0 && changes.get(id) > since)
			{
				value.put(new JSONObject().put("id", id).put("@removed", new JSONObject().put("reason", "deleted")));
			}
		}
		return new JSONObject().put("value", value).put("@odata.deltaLink", getGraphEndPoint() + "/" + kind + "/delta?$deltatoken=" + changeCount.get());
	}

	/** The object's id and the attributes named in select (all of them when none is named). */
	private static JSONObject select(JSONObject object, String select)
	{
		JSONObject selected = new JSONObject().put("id", object.get("id"));
		for(String field : select == null ? object.keySet().toArray(new String[0]) : select.split(","))
		{
			if(object.has(field))
			{
				selected.put(field, object.get(field));
			}
		}
		return selected;
	}

	private static Map<String, String> query(String query)
	{
		Map<String, String> params = new HashMap<>();
		for(String pair : query.split("&"))
		{
			int eq = pair.indexOf('=');
			if(eq > 0)
			{
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
