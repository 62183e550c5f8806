// Stand-in for the Solarwinds (Orion) information service: the SWQL query path (/SolarWinds/InformationService/v3/Json/Query) that SolarwindsUtil calls, answered over https on a loopback port from its own nodes, for its one login (basic sign-in).
package com.calvodex.solarwinds;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves with the key of the keystore it is given, so a client reaches it only when it trusts that
 * key's certificate. A query is SELECT [TOP n] fields FROM Orion.Nodes; the answer is
 * {"results":[{field: value, ...}, ...]}, one object per node.
 */
public class SolarwindsStandIn
{
	private static final Logger LOGGER = Logger.getLogger(SolarwindsStandIn.class.getName());
	private static final String QUERY_PATH = "/SolarWinds/InformationService/v3/Json/Query";
	/**
	 * Only SELECT [TOP n] fields FROM entity matches, so a query with a WHERE or ORDER BY clause,
	 * a join or an alias gets a 400 here, while the real information service's SWQL accepts such
	 * queries.
	 */
	private static final Pattern SELECT = Pattern.compile("(?is)\\s*SELECT\\s+(?:TOP\\s+(\\d+)\\s+)?(.+?)\\s+FROM\\s+(\\S+)\\s*");
	private final HttpsServer server;
	private final String authorization;
	/** The properties of a node */
	private static final List<String> FIELDS = List.of("NodeID", "Caption", "IPAddress", "Vendor");
	/** The nodes (NodeID, Caption, IPAddress, Vendor) in the order they were added */
	private final List<JSONObject> nodes = new ArrayList<JSONObject>();

	public SolarwindsStandIn(int port, KeyStore keys, char[] keyPassword, String userName, String password) throws Exception
	{
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, keyPassword);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", this::handle);
		authorization = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** Arguments: port, keystore (PKCS12) and its password, user name and password, then nodes as caption/ip[/vendor] */
	public static void main(String[] args) throws Exception
	{
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(args[1]))
		{
			keys.load(in, args[2].toCharArray());
		}
		SolarwindsStandIn solarwinds = new SolarwindsStandIn(Integer.parseInt(args[0]), keys, args[2].toCharArray(), args[3], args[4]);
		for(int i = 5; i < args.length; i++)
		{
			String[] node = args[i].split("/");
			solarwinds.addNode(node[0], node.length > 1 ? node[1] : "", node.length > 2 ? node[2] : "Windows");
		}
		solarwinds.start();
		LOGGER.log(Level.INFO, "Information service on https://127.0.0.1:{0}{1}", new Object[]{String.valueOf(solarwinds.server.getAddress().getPort()), QUERY_PATH});
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public synchronized void addNode(String caption, String ipAddress, String vendor)
	{
		nodes.add(new JSONObject().put("NodeID", nodes.size() + 1).put("Caption", caption).put("IPAddress", ipAddress).put("Vendor", vendor));
	}

	private synchronized void handle(HttpExchange ex) throws IOException
	{
		LOGGER.log(Level.INFO, "{0} {1}", new Object[]{ex.getRequestMethod(), ex.getRequestURI()});
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if(!QUERY_PATH.equalsIgnoreCase(ex.getRequestURI().getPath()))
		{
			send(ex, 404, new JSONObject().put("Message", "No endpoint " + ex.getRequestURI().getPath()));
			return;
		}
		if(!authorization.equals(ex.getRequestHeaders().getFirst("Authorization")))
		{
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SolarWinds Information Service\"");
			send(ex, 401, new JSONObject().put("Message", "Authentication failed"));
			return;
		}
		// Only "query" is read from a POST body; its "parameters" object, which the real service
		// uses to bind the @names in the query, is ignored here.
		String query = "POST".equals(ex.getRequestMethod()) ? new JSONObject(body).optString("query") : null;
		for(String pair : ex.getRequestURI().getRawQuery() == null ? new String[0] : ex.getRequestURI().getRawQuery().split("&"))
		{
			if(pair.startsWith("query="))
			{
				query = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
			}
		}
		Object answer = answer(query);
		send(ex, answer instanceof String ? 400 : 200, answer instanceof String ? new JSONObject().put("Message", answer) : new JSONObject().put("results", answer));
	}

	/** The rows the query selects, else why it cannot be run */
	private Object answer(String query)
	{
		Matcher select = SELECT.matcher(query == null ? "" : query);
		if(!select.matches())
		{
			return "Query is not a plain SELECT ... FROM entity: " + query;
		}
		if(!"Orion.Nodes".equalsIgnoreCase(select.group(3)))
		{
			return "Source entity [" + select.group(3) + "] not found in catalog";
		}
		int top = select.group(1) == null ? Integer.MAX_VALUE : Integer.parseInt(select.group(1));
		List<String> fields = new ArrayList<String>();
		for(String field : select.group(2).split("\\s*,\\s*"))
		{
			String name = FIELDS.stream().filter(field::equalsIgnoreCase).findFirst().orElse(null);
			if(name == null)
			{
				return "No such property " + field + " on Orion.Nodes";
			}
			fields.add(name);
		}
		JSONArray results = new JSONArray();
		for(int i = 0; i < nodes.size() && i < top; i++)
		{
			JSONObject row = new JSONObject();
			for(String name : fields)
			{
				row.put(name, nodes.get(i).get(name));
			}
			results.put(row);
		}
		return results;
	}

	private static void send(HttpExchange ex, int status, JSONObject json) throws IOException
	{
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try(OutputStream out = ex.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
