package com.calvodex.servicedesk.mailutils.graph;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;

/**
 * The Microsoft Graph mail clients (one for fetching, one for sending): the Graph endpoint and
 * OAuth client of the enabled Graph mail server, reloaded when the mail settings change.
 */
public class GraphUtil
{
	private static final Logger logger = Logger.getLogger(GraphUtil.class.getName());
	private static GraphUtil instance = null;

	private JSONObject incomingClient = null;
	private JSONObject outgoingClient = null;

	public static synchronized GraphUtil getInstance()
	{
		if (instance == null) {
			instance = new GraphUtil();
		}
		return instance;
	}

	/** Rebuilds the incoming or outgoing Graph client from the saved mail settings (none when no Graph server is enabled). */
	public synchronized void reinitializeGraphClient(boolean isIncoming) throws Exception
	{
		String table = "GraphMailServer";
		Criteria cri = new Criteria(Column.getColumn(table, "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn(table, "ISINCOMING"), Boolean.valueOf(isIncoming), QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get(table, cri);
		JSONObject client = null;
		if (dObj.containsTable(table)) {
			Row row = dObj.getFirstRow(table);
			client = OauthUtil.getInstance().getOauthClientJson(row.get("OAUTHCREDENTIALID"));
			client.put("endpoint", row.get("GRAPHENDPOINT"));
			client.remove("clientsecret");
		}
		if (isIncoming) {
			incomingClient = client;
		}
		else {
			outgoingClient = client;
		}
		logger.log(Level.INFO, "{0} Graph client {1}", new Object[]{isIncoming ? "Incoming" : "Outgoing", client == null ? "cleared" : "set for " + client.get("endpoint")});
	}
}
