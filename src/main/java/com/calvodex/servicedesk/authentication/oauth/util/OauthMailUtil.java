package com.calvodex.servicedesk.authentication.oauth.util;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;

/**
 * OAuth credentials of the mail servers: which credential an incoming or outgoing server of a
 * mail type (javamail, ews, graph) uses.
 */
public class OauthMailUtil
{
	private static OauthMailUtil instance = null;

	public static synchronized OauthMailUtil getInstance()
	{
		if (instance == null) {
			instance = new OauthMailUtil();
		}
		return instance;
	}

	/** OAUTHCREDENTIALID of the OAuth server row for the direction and mail type, or null. */
	public Object getOauthCredId(boolean isIncoming, String mailType) throws Exception
	{
		boolean isEws = "ews".equals(mailType);
		boolean isGraph = "graph".equals(mailType);
		String table = isGraph ? "GraphMailServer" : (isIncoming ? "Incoming" : "Outgoing") + (isEws ? "EWSServer" : "MailServer");
		Criteria cri = isGraph ? new Criteria(Column.getColumn(table, "ISINCOMING"), Boolean.valueOf(isIncoming), QueryConstants.EQUAL) : new Criteria(Column.getColumn(table, "AUTHTYPEID"), MailAuthType.oauthId(), QueryConstants.EQUAL);
		if (!isEws && !isGraph) {
			// Java mail servers are the mail server rows without a Graph endpoint.
			cri = cri.and(new Criteria(Column.getColumn(table, "GRAPHENDPOINT"), null, QueryConstants.EQUAL));
		}
		DataObject dObj = DataAccessUtil.getInstance().get(table, cri);
		return dObj.containsTable(table) ? dObj.getFirstRow(table).get("OAUTHCREDENTIALID") : null;
	}

	public JSONObject getOauthClientJson(Object credId) throws Exception
	{
		return OauthUtil.getInstance().getOauthClientJson(credId);
	}
}
