// Stand-in for the Azure AD (Microsoft Entra ID) login server and Microsoft Graph: the token and user-lookup paths the Azure user import calls, answered on a loopback port from one in-memory tenant, app registration and user list.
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
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST /{tenant}/oauth2/v2.0/token (client credentials) gives a bearer token; GET {graph}/users?$filter=userPrincipalName
 * in ("upn",...)&$select=... gives the matching users with the selected attributes and id. A plain socket server, so
 * the unencoded quotes of the filter are read as Graph reads them.
 */
public class AzureADStandIn
{
	private static final Logger LOGGER = Logger.getLogger(AzureADStandIn.class.getName());
	private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");
	private final ServerSocket server;
	private final String tenantId, clientId, clientSecret;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** userPrincipalName (lower case) -> user attributes, id included */
	private final Map<String, JSONObject> users = new ConcurrentHashMap<>();

	public AzureADStandIn(int port, String tenantId, String clientId, String clientSecret) throws IOException
	{
		this.tenantId = tenantId;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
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

	public void addUser(JSONObject user)
	{
		users.put(user.getString("userPrincipalName").toLowerCase(), user);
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
		else if("GET".equals(requestLine[0]) && path.startsWith("/v1.0/users?"))
		{
			String auth = headers.getOrDefault("authorization", "");
			if(!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7)))
			{
				status = 401;
				answer = new JSONObject().put("error", new JSONObject().put("code", "InvalidAuthenticationToken").put("message", "Access token is empty or invalid."));
			}
			else
			{
				Map<String, String> q = query(path.substring(path.indexOf('?') + 1));
				String select = q.getOrDefault("$select", "");
				JSONArray value = new JSONArray();
				Matcher m = QUOTED.matcher(q.getOrDefault("$filter", ""));
				while(m.find())
				{
					JSONObject user = users.get(m.group(1).toLowerCase());
					if(user != null)
					{
						JSONObject selected = new JSONObject().put("id", user.get("id"));
						for(String field : select.split(","))
						{
							if(user.has(field))
							{
								selected.put(field, user.get(field));
							}
						}
						value.put(selected);
					}
				}
				status = 200;
				answer = new JSONObject().put("@odata.context", getGraphEndPoint() + "/$metadata#users").put("value", value);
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
