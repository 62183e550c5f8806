/*
 * Holds the mail settings logic, all stored through DataAccessUtil: server rows per kind and
 * direction, port entries shared by PORTID, and key and value settings in MailConfig. Settings are
 * read through config with defaults from the code and written by setConfig as an insert or an
 * update. Sending and the outgoing check both resolve the outgoing java mail server, through
 * getSmtpServer, into a six-item array that smtpProperties turns into javax.mail session settings.
 * Page alerts collect in the request attribute mailAlerts, and most also reach ServiceDeskUtil's
 * page messages. The only in-memory state is the sent and failed counters and the per-thread ESM
 * flag.
 */
package com.adventnet.servicedesk.common;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;

/**
 * The mail settings and what rests on them: the incoming and outgoing mail servers (java mail,
 * EWS, Graph) with their ports (MailPortDetails), aliases and SMTP login, the common fetching
 * properties and per-application values (MailConfig: CATEGORY, PARAMETER, PARAMVALUE), connection
 * checks, the settings history, the page alerts, and mail sent through javax.mail to the outgoing
 * server (mail.smtp.host in servicedesk.properties, 127.0.0.1, when none is stored).
 */
public class MailUtilities
{
	private static final Logger LOGGER = Logger.getLogger(MailUtilities.class.getName());
	/**
	 * Created eagerly; the instance holds no fields, so all state lives in the static fields.
	 */
	private static final MailUtilities INSTANCE = new MailUtilities();
	/**
	 * Per-thread flag, FALSE until setEsmMailOperation; a pooled thread keeps it set until
	 * resetEsmMailOperation is called.
	 */
	private static final ThreadLocal<Boolean> ESM_OPERATION = ThreadLocal.withInitial(() -> Boolean.FALSE);
	/**
	 * Process-wide counts of send calls that succeeded and failed since the class loaded; shared
	 * across threads, never reset, and read only by logSendingStats.
	 */
	private static final AtomicLong SENT = new AtomicLong();
	private static final AtomicLong FAILED = new AtomicLong();

	public static MailUtilities getInstance()
	{
		return INSTANCE;
	}

	private static Criteria eq(String table, String column, Object value)
	{
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	// ---------------------------------------------------------------- MailConfig values

	public String getApplicationSpecificMailConfigValue(String category, String parameter) throws Exception
	{
		// First matching row only. The result is null both when no row exists and when its
		// PARAMVALUE is null, and config cannot tell these apart.
		Row row = DataAccessUtil.getInstance().get("MailConfig", eq("MailConfig", "CATEGORY", category).and(eq("MailConfig", "PARAMETER", parameter))).getFirstRow("MailConfig");
		return row == null ? null : (String) row.get("PARAMVALUE");
	}

	private String config(String category, String parameter, String defaultValue) throws Exception
	{
		// A stored empty string is returned as it is; the default applies only when the value is
		// missing.
		String value = getApplicationSpecificMailConfigValue(category, parameter);
		return value == null ? defaultValue : value;
	}

	private void setConfig(String category, String parameter, String value) throws Exception
	{
		// Inserts a row for a new category and parameter pair; otherwise overwrites the value of
		// the first matching row.
		DataObject dataObject = DataAccessUtil.getInstance().get("MailConfig", eq("MailConfig", "CATEGORY", category).and(eq("MailConfig", "PARAMETER", parameter)));
		Row row = dataObject.getFirstRow("MailConfig");
		if(row == null)
		{
			row = new Row("MailConfig");
			row.set("CATEGORY", category);
			row.set("PARAMETER", parameter);
			row.set("PARAMVALUE", value);
			dataObject.addRow(row);
			DataAccessUtil.getInstance().add(dataObject);
		}
		else
		{
			row.set("PARAMVALUE", value);
			dataObject.updateRow(row);
			DataAccessUtil.getInstance().update(dataObject);
		}
	}

	/** Which incoming server kind is in use (the enabled one): javamail (POP/IMAP), ews or graph; null when none is. */
	public String getSelectedIncomingServer() throws Exception
	{
		return selectedServer("IncomingMailServer", "IncomingEWSServer", Boolean.TRUE);
	}

	public String getSelectedOutgoingServer() throws Exception
	{
		return selectedServer("OutgoingMailServer", "OutgoingEWSServer", Boolean.FALSE);
	}

	private static String selectedServer(String javaTable, String ewsTable, Boolean incoming) throws Exception
	{
		// Precedence is java mail, then EWS, then Graph: with java mail and Graph both enabled,
		// the answer is javamail.
		if(!DataAccessUtil.getInstance().get(javaTable, eq(javaTable, "ISENABLED", Boolean.TRUE)).isEmpty())
		{
			return "javamail";
		}
		if(!DataAccessUtil.getInstance().get(ewsTable, eq(ewsTable, "ISENABLED", Boolean.TRUE)).isEmpty())
		{
			return "ews";
		}
		// Graph servers of both directions share one table and are told apart by ISINCOMING.
		return DataAccessUtil.getInstance().get("GraphMailServer", eq("GraphMailServer", "ISINCOMING", incoming).and(eq("GraphMailServer", "ISENABLED", Boolean.TRUE))).isEmpty() ? null : "graph";
	}

	/**
	 * Name and default pairs; their order must match the form values in setCommonMailProperties. A
	 * default of "true" or "false" marks the setting as a switch.
	 */
	private static final String[][] COMMON_DEFAULTS = {{"fetchinterval", "1"}, {"disablenewrequest", "false"}, {"exceptionlist", ""}, {"maildebug", "false"}, {"MAIL_DEBUG_PERIOD_DAYS", "1"}, {"ERRORFOLDERENABLED", "false"}, {"ERRORFOLDERNAME", "SDP_ERROR_MAILS"}, {"ERRORMAILSTHRESHOLD", "100"}, {"ERRORMAILNOTIFICATIONENABLED", "false"}};

	/** Fetch interval, new-request and debug switches, error folder settings; the switches as Booleans. */
	public HashMap<String, Object> getCommonMailProperties() throws Exception
	{
		HashMap<String, Object> props = new HashMap<>();
		for(String[] d : COMMON_DEFAULTS)
		{
			String value = config("CommonMailProperties", d[0], d[1]);
			// The type follows the default, not the stored text: a switch stored as "yes" becomes
			// FALSE, and fetchinterval stays a String such as "1".
			props.put(d[0], "true".equals(d[1]) || "false".equals(d[1]) ? (Object) Boolean.valueOf(value) : value);
		}
		return props;
	}

	public Object getCommonMailProperty(String name) throws Exception
	{
		// Loads every common property from the store in order to return one.
		return getCommonMailProperties().get(name);
	}

	public void setCommonMailProperties(EMailDefForm form) throws Exception
	{
		// Positions match the COMMON_DEFAULTS rows, e.g. the fetch interval goes to fetchinterval
		// and the error notification choice to ERRORMAILNOTIFICATIONENABLED; reordering either
		// array stores values under the wrong names.
		Object[] values = {form.getFetchInterval(), form.getDisableNewRequest(), form.getExceptionList(), form.getEnableDebug(), form.getMailDebugPeriodDays(), form.getErrorFolderOption(), form.getErrorFolderName(), form.getErrorFolderThreshold(), form.getErrorNotification()};
		for(int i = 0; i < COMMON_DEFAULTS.length; i++)
		{
			// A null form value leaves the stored setting as it was.
			if(values[i] != null)
			{
				setConfig("CommonMailProperties", COMMON_DEFAULTS[i][0], String.valueOf(values[i]));
			}
		}
	}

	public boolean getSkipInlineValidation() throws Exception
	{
		return Boolean.parseBoolean(config("MailSettings", "SKIP_INLINE_VALIDATION", "false"));
	}

	public void setSMTPAuthentication(boolean required) throws Exception
	{
		// The setting without an account suffix.
		setSMTPAuthentication(required, null);
	}

	/** Whether sending needs the SMTP login, for the account (service providers) or for all. */
	public void setSMTPAuthentication(boolean required, Long accountId) throws Exception
	{
		// Account 7 uses SMTP_AUTH_REQUIRED_7; isSMTPAuthRequired(7) reads only that key, gives
		// false when it is absent, and never falls back to the setting without a suffix.
		setConfig("MailSettings", "SMTP_AUTH_REQUIRED" + (accountId == null ? "" : "_" + accountId), String.valueOf(required));
	}

	public boolean isSMTPAuthRequired(Long accountId) throws Exception
	{
		return Boolean.parseBoolean(config("MailSettings", "SMTP_AUTH_REQUIRED" + (accountId == null ? "" : "_" + accountId), "false"));
	}

	/** Whether mail goes through the alternate outgoing host; null switches it off. */
	public void setSendingUsingAlternateHost(Boolean useAlternate) throws Exception
	{
		// Only Boolean.TRUE is stored as "true".
		setConfig("MailSettings", "SEND_USING_ALTERNATE_HOST", String.valueOf(Boolean.TRUE.equals(useAlternate)));
	}

	// ---------------------------------------------------------------- servers and ports

	/** The outgoing java mail servers with their SMTP login (and its password) and sender aliases. */
	public DataObject getOutgoingJavaMailServer() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("OutgoingMailServer"));
		for(String table : new String[]{"OutgoingMailServer", "SMTPAuthLoginInfo", "PasswordInfo", "OutgoingMailAliases"})
		{
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		// Left joins keep servers that have no login, password or aliases. The result holds rows
		// of all four tables, which getSmtpServer matches up by SERVERID and PASSWORDID.
		query.addJoin(new Join("OutgoingMailServer", "SMTPAuthLoginInfo", new String[]{"SERVERID"}, new String[]{"SERVERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("SMTPAuthLoginInfo", "PasswordInfo", new String[]{"PASSWORDID"}, new String[]{"PASSWORDID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("OutgoingMailServer", "OutgoingMailAliases", new String[]{"SERVERID"}, new String[]{"SERVERID"}, Join.LEFT_JOIN));
		return DataAccessUtil.getInstance().get(query);
	}

	public DataObject getOutgoingEWSMailServer() throws Exception
	{
		// A null criteria returns every row.
		return DataAccessUtil.getInstance().get("OutgoingEWSServer", (Criteria) null);
	}

	/** The incoming Graph server row; disabled ones only when asked (for editing). */
	public static DataObject getIncomingGraphMailServer(boolean includeDisabled) throws Exception
	{
		Criteria criteria = eq("GraphMailServer", "ISINCOMING", Boolean.TRUE);
		if(!includeDisabled)
		{
			criteria = criteria.and(eq("GraphMailServer", "ISENABLED", Boolean.TRUE));
		}
		return DataAccessUtil.getInstance().get("GraphMailServer", criteria);
	}

	public static DataObject getOutgoingGraphMailServer() throws Exception
	{
		// Outgoing Graph rows, enabled or not.
		return DataAccessUtil.getInstance().get("GraphMailServer", eq("GraphMailServer", "ISINCOMING", Boolean.FALSE));
	}

	/** The server row of the table whose auth type column holds the type's id, or null. */
	public static Row getRowByAuthType(DataObject dataObject, String table, String column, MailAuthType type) throws Exception
	{
		if(dataObject == null || !dataObject.containsTable(table))
		{
			return null;
		}
		// getRow gives a row of the table whose auth type column equals the type's id.
		return dataObject.getRow(table, eq(table, column, MailAuthType.getId(type)));
	}

	public DataObject getPortDetails(Long portId) throws Exception
	{
		return DataAccessUtil.getInstance().get("MailPortDetails", eq("MailPortDetails", "PORTID", portId));
	}

	/** The id of the port entry (protocol, port, TLS, auth type), added when new. */
	public Long applyPortDetails(String emailType, Long port, String tlsEnabled, MailAuthType authType) throws Exception
	{
		// Only "true", in any case, turns TLS on; null gives false.
		boolean tls = Boolean.parseBoolean(tlsEnabled);
		// An entry is reused only when all four fields match; a difference in any one adds a new
		// entry instead of changing an existing one.
		Criteria criteria = eq("MailPortDetails", "EMAILTYPE", emailType).and(eq("MailPortDetails", "PORT", port)).and(eq("MailPortDetails", "TLSENABLED", tls)).and(eq("MailPortDetails", "AUTHTYPEID", MailAuthType.getId(authType)));
		DataObject dataObject = DataAccessUtil.getInstance().get("MailPortDetails", criteria);
		Row row = dataObject.getFirstRow("MailPortDetails");
		if(row == null)
		{
			row = new Row("MailPortDetails");
			row.set("EMAILTYPE", emailType);
			row.set("PORT", port);
			row.set("TLSENABLED", tls);
			row.set("AUTHTYPEID", MailAuthType.getId(authType));
			dataObject.addRow(row);
			DataAccessUtil.getInstance().add(dataObject);
		}
		return (Long) row.get("PORTID");
	}

	/** Adds the port entry's protocol, port and TLS to the history parameters (old_ or new_ prefixed). */
	public void getProtocolDetails(Long portId, HashMap<String, Object> params, boolean isNew) throws Exception
	{
		// A null id or an unknown entry leaves params untouched.
		Row row = portId == null ? null : getPortDetails(portId).getFirstRow("MailPortDetails");
		if(row != null)
		{
			// E.g. an old entry adds old_protocol, old_port and old_tls.
			String prefix = isNew ? "new_" : "old_";
			params.put(prefix + "protocol", row.get("EMAILTYPE"));
			params.put(prefix + "port", row.get("PORT"));
			params.put(prefix + "tls", row.get("TLSENABLED"));
		}
	}

	/** All port entries, or the one given, id to {email_type, port, tls, auth_type}. */
	public JSONObject getMailPortDetailsJson(Long portId) throws Exception
	{
		JSONObject ports = new JSONObject();
		// A null id means a null criteria and so every entry; keys are the ids as text, e.g. "3".
		Iterator it = DataAccessUtil.getInstance().get("MailPortDetails", portId == null ? null : eq("MailPortDetails", "PORTID", portId)).getRows("MailPortDetails");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			ports.put(String.valueOf(row.get("PORTID")), new JSONObject().put("email_type", row.get("EMAILTYPE")).put("port", row.get("PORT")).put("tls", row.get("TLSENABLED")).put("auth_type", row.get("AUTHTYPEID")));
		}
		return ports;
	}

	private static long defaultPort(String emailType)
	{
		// Upper-cased first, so "imaps" gives 993; SMTP, unknown types and a null type (read as
		// "null") all get 25.
		switch(String.valueOf(emailType).toUpperCase())
		{
			case "IMAP": return 143;
			case "IMAPS": return 993;
			case "POP": case "POP3": return 110;
			case "POPS": case "POP3S": return 995;
			case "SMTPS": return 465;
			default: return 25;
		}
	}

	private Row getPortRow(String emailType, MailAuthType authType) throws Exception
	{
		// The first entry for the protocol and auth type, whatever its port or TLS.
		return DataAccessUtil.getInstance().get("MailPortDetails", eq("MailPortDetails", "EMAILTYPE", emailType).and(eq("MailPortDetails", "AUTHTYPEID", MailAuthType.getId(authType)))).getFirstRow("MailPortDetails");
	}

	/** The port last used for the protocol and auth type, else the protocol's standard port. */
	public Long getPort(String emailType, MailAuthType authType, String mailOption) throws Exception
	{
		Row row = getPortRow(emailType, authType);
		// E.g. no entry yet for POP3S gives 995.
		return row != null ? ((Number) row.get("PORT")).longValue() : defaultPort(emailType);
	}

	/** TLS as last used for the protocol and auth type, else on for the secure protocols. */
	public Boolean getTLS(String emailType, MailAuthType authType, String mailOption) throws Exception
	{
		Row row = getPortRow(emailType, authType);
		// Without an entry, TLS is on for types ending in S (IMAPS, POPS, POP3S, SMTPS) and off
		// for IMAP, POP, POP3 and SMTP.
		return row != null ? Boolean.TRUE.equals(row.get("TLSENABLED")) : String.valueOf(emailType).toUpperCase().endsWith("S");
	}

	/** The proxy the server of this kind uses (its PROXYID in ProxySettings), else none. */
	public static Proxy getProxy(boolean incoming, String mailType, MailAuthType authType) throws Exception
	{
		// graph uses GraphMailServer, ews uses the EWS table of the direction, and anything else
		// uses the java mail table of the direction.
		String table = "graph".equals(mailType) ? "GraphMailServer" : "ews".equals(mailType) ? (incoming ? "IncomingEWSServer" : "OutgoingEWSServer") : (incoming ? "IncomingMailServer" : "OutgoingMailServer");
		// Graph rows are picked by direction and other rows by auth type; the first row found is
		// used.
		Criteria criteria = "graph".equals(mailType) ? eq(table, "ISINCOMING", incoming) : eq(table, "AUTHTYPEID", MailAuthType.getId(authType));
		Row server = DataAccessUtil.getInstance().get(table, criteria).getFirstRow(table);
		Object proxyId = server == null ? null : server.get("PROXYID");
		Row proxy = proxyId == null ? null : DataAccessUtil.getInstance().get("ProxySettings", eq("ProxySettings", "PROXYID", proxyId)).getFirstRow("ProxySettings");
		// No server, no PROXYID, no proxy row, or a missing host or port all mean a direct
		// connection.
		if(proxy == null || proxy.get("PROXYHOST") == null || proxy.get("PROXYPORT") == null)
		{
			return Proxy.NO_PROXY;
		}
		// Always an HTTP proxy.
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress((String) proxy.get("PROXYHOST"), ((Number) proxy.get("PROXYPORT")).intValue()));
	}

	// ---------------------------------------------------------------- custom trust store

	/** The name a server's own certificate store is kept under: direction_mailtype_authtype. */
	public String getCustomTrustStoreModuleName(String direction, String mailType, MailAuthType authType)
	{
		// E.g. outgoing, javamail and BASIC give "outgoing_javamail_basic"; a null authType
		// throws.
		return direction + "_" + mailType + "_" + authType.name().toLowerCase();
	}

	public JSONArray getEnabledCustomTrustStoreModules() throws Exception
	{
		JSONArray modules = new JSONArray();
		// A comma-separated list in MailConfig; blank pieces are skipped.
		for(String module : config("CustomTrustStore", "ENABLED_MODULES", "").split(","))
		{
			if(!module.trim().isEmpty())
			{
				modules.put(module.trim());
			}
		}
		return modules;
	}

	/** Turns the saved server's own certificate store on or off (request parameter useCustomTrustStore). */
	public void handleCustomTrustStore(EMailDefForm form, HttpServletRequest request) throws Exception
	{
		boolean incoming = "incoming".equals(form.getMailType());
		String mailType = incoming ? form.getIncomingMailOption() : form.getOutgoingMailOption();
		String authType = incoming ? form.getIncAuthType() : form.getOutAuthType();
		// A missing auth type is read as basic.
		String module = getCustomTrustStoreModuleName(incoming ? "incoming" : "outgoing", mailType, MailAuthType.fromValue(authType == null ? "basic" : authType));
		// Keeps the stored order and drops repeats, so enabling a module twice is harmless and
		// other modules stay as they were.
		Set<String> modules = new LinkedHashSet<>();
		JSONArray enabled = getEnabledCustomTrustStoreModules();
		for(int i = 0; i < enabled.length(); i++)
		{
			modules.add(enabled.getString(i));
		}
		// Anything but "true", in any case, disables the module; so does a missing parameter.
		if("true".equalsIgnoreCase(request.getParameter("useCustomTrustStore")))
		{
			modules.add(module);
		}
		else
		{
			modules.remove(module);
		}
		setConfig("CustomTrustStore", "ENABLED_MODULES", String.join(",", modules));
	}

	// ---------------------------------------------------------------- addresses

	/** The addresses, split at commas, semicolons or spaces, trimmed, without repeats, joined by commas. */
	public String getAliasesAsString(String addresses)
	{
		if(addresses == null)
		{
			return null;
		}
		Set<String> aliases = new LinkedHashSet<>();
		for(String a : addresses.split("[,;\\s]+"))
		{
			if(!a.trim().isEmpty())
			{
				aliases.add(a.trim());
			}
		}
		return String.join(",", aliases);
	}

	/** True when the address belongs to one of the product's own mailboxes, so mail to it is not sent. */
	public boolean checkIfSystemMailId(String mail) throws Exception
	{
		// Blank input answers false without any queries.
		if(isNullOrEmptyString(mail))
		{
			return false;
		}
		// Table and column pairs; every row of each table is read on each call.
		String[][] sources = {{"IncomingMailServer", "EMAILID"}, {"IncomingMailAliases", "EMAILID"}, {"OutgoingMailServer", "EMAILID"}, {"OutgoingMailAliases", "FROMEMAILID"}, {"IncomingEWSServer", "EMAILID"}, {"GraphMailServer", "EMAILID"}};
		for(String[] source : sources)
		{
			Iterator it = DataAccessUtil.getInstance().get(source[0], (Criteria) null).getRows(source[0]);
			while(it.hasNext())
			{
				Object value = ((Row) it.next()).get(source[1]);
				// A stored value may list several addresses separated by commas; matching trims
				// them and ignores case.
				for(String address : String.valueOf(value).split(","))
				{
					if(address.trim().equalsIgnoreCase(mail.trim()))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/** The sender of outgoing mail: email and name of the enabled outgoing server, else mail.from. */
	public JSONObject getOutgoingEmailAddress() throws Exception
	{
		// Only the first enabled java mail outgoing server is consulted; EWS and Graph senders are
		// not.
		Row server = DataAccessUtil.getInstance().get("OutgoingMailServer", eq("OutgoingMailServer", "ISENABLED", Boolean.TRUE)).getFirstRow("OutgoingMailServer");
		JSONObject sender = new JSONObject();
		sender.put("email", server != null && server.get("EMAILID") != null ? server.get("EMAILID") : SDDataManager.getInstance().getProperty("mail.from"));
		Row alias = server == null ? null : DataAccessUtil.getInstance().get("OutgoingMailAliases", eq("OutgoingMailAliases", "SERVERID", server.get("SERVERID"))).getFirstRow("OutgoingMailAliases");
		// The first alias of that server gives the name; otherwise the name is an empty string.
		sender.put("name", alias != null && alias.get("SENDERNAME") != null ? alias.get("SENDERNAME") : "");
		return sender;
	}

	/** An example mail body using the email commands with the delimiter, e.g. @@Category@@Hardware@@. */
	public String getEmailCommandsSampleContent(String delimiter)
	{
		// A null or empty delimiter falls back to "@@".
		String d = delimiter == null || delimiter.isEmpty() ? "@@" : delimiter;
		StringBuilder sb = new StringBuilder();
		for(String[] command : new String[][]{{"Category", "Hardware"}, {"Priority", "High"}, {"Technician", "administrator"}, {"Status", "Open"}})
		{
			// One line per command, e.g. "@@Priority@@High@@".
			sb.append(d).append(command[0]).append(d).append(command[1]).append(d).append("\n");
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- checks and validation

	/** Fails with a MailException when the form lacks what its server kind needs. */
	public void validateEmailForm(EMailDefForm form) throws MailException, ServiceDeskException
	{
		// Only java mail forms are checked; EWS and Graph forms always pass.
		if("incoming".equals(form.getMailType()) && "javamail".equals(form.getIncomingMailOption()))
		{
			requireHost(form.getIncomingHost(), form.getIncomingPort());
		}
		else if("outgoing".equals(form.getMailType()) && "javamail".equals(form.getOutgoingMailOption()))
		{
			requireHost(form.getOutgoingHost(), form.getOutgoingPort());
			// A blank sender is allowed.
			if(form.getFromEmail() != null && !form.getFromEmail().isEmpty() && !ServiceDeskUtil.getInstance().validateEmailID(form.getFromEmail()))
			{
				throw new MailException(417, "Invalid sender address " + form.getFromEmail());
			}
		}
	}

	private static void requireHost(Object host, Object port) throws MailException
	{
		if(host == null || String.valueOf(host).trim().isEmpty())
		{
			throw new MailException(417, "The mail server name is missing");
		}
		// The port is optional, but when given it must be one to five digits: "587" passes and
		// "58a" fails.
		if(port != null && !String.valueOf(port).trim().isEmpty() && !String.valueOf(port).trim().matches("\\d{1,5}"))
		{
			throw new MailException(417, "Invalid port " + port);
		}
	}

	private static JSONObject reach(String host, long port, String what)
	{
		JSONObject result = new JSONObject();
		// A plain TCP connect with a 10-second timeout, closed at once; no mail protocol is
		// spoken. Every error, an unknown host or a refusal included, becomes a failure result
		// instead of an exception.
		try(Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(host, (int) port), 10000);
			return result.put("status", "success").put("message", what + " server " + host + ":" + port + " is reachable");
		}
		catch(Exception e)
		{
			return result.put("status", "failure").put("message", what + " server " + host + ":" + port + " is not reachable: " + e.getMessage());
		}
	}

	/** Whether the saved incoming server (java mail) answers. */
	public JSONObject checkIncomingConnectivity(HttpServletRequest request, String mailOption) throws Exception
	{
		Row server = DataAccessUtil.getInstance().get("IncomingMailServer", eq("IncomingMailServer", "ISENABLED", Boolean.TRUE)).getFirstRow("IncomingMailServer");
		// Another mail option, or no enabled java mail server, gives an info result without any
		// network call.
		if(!"javamail".equals(mailOption) || server == null)
		{
			return new JSONObject().put("status", "info").put("message", "No incoming mail server to check");
		}
		Row port = server.get("PORTID") == null ? null : getPortDetails((Long) server.get("PORTID")).getFirstRow("MailPortDetails");
		// Without a port entry, the check uses 110.
		return reach((String) server.get("HOSTNAME"), port == null ? 110 : ((Number) port.get("PORT")).longValue(), "Incoming");
	}

	/** Whether the outgoing server accepts a connection (and the SMTP login, when one is required). */
	public JSONObject checkOutgoingConnectivity(HttpServletRequest request) throws Exception
	{
		String[] server = getSmtpServer();
		JSONObject result = reach(server[0], Long.parseLong(server[1]), "Outgoing");
		// The login is tried only when the TCP check succeeded, a login is stored, and the global
		// SMTP auth setting is on; account settings are not read.
		if("success".equals(result.getString("status")) && server[3] != null && isSMTPAuthRequired(null))
		{
			try(Transport transport = Session.getInstance(smtpProperties(server)).getTransport("smtp"))
			{
				transport.connect(server[0], Integer.parseInt(server[1]), server[3], server[4]);
			}
			catch(Exception e)
			{
				// A failed login overwrites the success status and message.
				result.put("status", "failure").put("message", "SMTP login failed: " + e.getMessage());
			}
		}
		return result;
	}

	/** host, port, TLS, login, password, protocol of the outgoing java mail server; servicedesk.properties when none is stored. */
	private String[] getSmtpServer() throws Exception
	{
		DataObject outgoing = getOutgoingJavaMailServer();
		// Only the server row with the BASIC auth type is used.
		Row server = getRowByAuthType(outgoing, "OutgoingMailServer", "AUTHTYPEID", MailAuthType.BASIC);
		if(server == null || server.get("HOSTNAME") == null)
		{
			// Fallback from the properties: host and port from the properties file, TLS off, and
			// no login, password or protocol.
			return new String[]{SDDataManager.getInstance().getProperty("mail.smtp.host"), SDDataManager.getInstance().getProperty("mail.smtp.port"), "false", null, null, null};
		}
		Row port = server.get("PORTID") == null ? null : getPortDetails((Long) server.get("PORTID")).getFirstRow("MailPortDetails");
		Row login = outgoing.containsTable("SMTPAuthLoginInfo") ? outgoing.getRow("SMTPAuthLoginInfo", eq("SMTPAuthLoginInfo", "SERVERID", server.get("SERVERID"))) : null;
		Row password = login == null || login.get("PASSWORDID") == null || !outgoing.containsTable("PasswordInfo") ? null : outgoing.getRow("PasswordInfo", eq("PasswordInfo", "PASSWORDID", login.get("PASSWORDID")));
		// smtpProperties, send and the outgoing check rely on this index order; with no port entry
		// the port is "25" and TLS is "false".
		return new String[]{(String) server.get("HOSTNAME"), port == null ? "25" : String.valueOf(port.get("PORT")), port == null ? "false" : String.valueOf(port.get("TLSENABLED")), login == null ? null : (String) login.get("LOGINNAME"), password == null ? null : (String) password.get("DOMAINPASSWORD"), port == null ? null : (String) port.get("EMAILTYPE")};
	}

	private static Properties smtpProperties(String[] server)
	{
		Properties props = new Properties();
		props.put("mail.smtp.host", server[0]);
		props.put("mail.smtp.port", server[1]);
		// STARTTLS follows the port entry's TLS flag, while implicit SSL is on only for the SMTPS
		// protocol; an SMTPS entry with TLS set turns both on.
		props.put("mail.smtp.starttls.enable", server[2]);
		props.put("mail.smtp.ssl.enable", String.valueOf("SMTPS".equalsIgnoreCase(server[5])));
		// Authentication is on whenever a login is stored, even when the SMTP auth setting is off.
		props.put("mail.smtp.auth", String.valueOf(server[3] != null));
		props.put("mail.smtp.connectiontimeout", "10000");
		props.put("mail.smtp.timeout", "10000");
		return props;
	}

	/** Sends a plain mail through the outgoing server; counted in the sending statistics. */
	private void send(List<String> to, String subject, String body) throws Exception
	{
		// The server is resolved afresh for every mail, so saved settings apply at once.
		String[] server = getSmtpServer();
		Session session = Session.getInstance(smtpProperties(server));
		MimeMessage message = new MimeMessage(session);
		// The From address is the email of getOutgoingEmailAddress; its name part is not used.
		message.setFrom(new InternetAddress(getOutgoingEmailAddress().getString("email")));
		for(String address : to)
		{
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
		}
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		try
		{
			// The stored login is used only when the global SMTP auth setting is on.
			if(server[3] != null && isSMTPAuthRequired(null))
			{
				Transport.send(message, server[3], server[4]);
			}
			else
			{
				Transport.send(message);
			}
			// One count per call, however many recipients the mail has.
			SENT.incrementAndGet();
		}
		catch(Exception e)
		{
			FAILED.incrementAndGet();
			// Counted and then rethrown; failures while building the message, before this block,
			// are not counted.
			throw e;
		}
	}

	/** Mails the administrators about the event (e.g. mail-ews-o365-error), text from the i18n bundle. */
	public void notifyTechSpace(String event) throws Exception
	{
		List<String> to = new ArrayList<>();
		// Every user with the SDAdmin role is included; users without an address are skipped.
		for(Long userId : MDHUsers.getInstance().getUsersWithRole("SDAdmin"))
		{
			String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
			if(email != null && !email.isEmpty())
			{
				to.add(email);
			}
		}
		if(to.isEmpty())
		{
			LOGGER.info("No administrator address for " + event);
			return;
		}
		// The text comes in the JVM default locale, not each recipient's; event x reads the keys
		// mail.techspace.x.subject and mail.techspace.x.message.
		SDResourceBundle bnd = new SDResourceBundle(java.util.Locale.getDefault());
		send(to, bnd.getString("mail.techspace." + event + ".subject"), bnd.getString("mail.techspace." + event + ".message"));
	}

	public void logSendingStats()
	{
		LOGGER.info("Mails sent: " + SENT.get() + ", failed: " + FAILED.get());
	}

	// ---------------------------------------------------------------- mail fetching schedule

	private Row getFetchingSchedule() throws Exception
	{
		// The Schedule row named MailFetchingSchedule; null when there is none.
		return DataAccessUtil.getInstance().get("Schedule", eq("Schedule", "SCHEDULE_NAME", "MailFetchingSchedule")).getFirstRow("Schedule");
	}

	public boolean isMailFetchingScheduleRunning() throws Exception
	{
		Row schedule = getFetchingSchedule();
		// Running means the schedule row exists and has at least one Task_Input row.
		return schedule != null && !DataAccessUtil.getInstance().get("Task_Input", eq("Task_Input", "SCHEDULE_ID", schedule.get("SCHEDULE_ID"))).isEmpty();
	}

	public void stopMailFetchingSchedule(String logMessage) throws Exception
	{
		Row schedule = getFetchingSchedule();
		if(schedule != null)
		{
			// Deleting the schedule's Task_Input rows is what stops fetching; the system log entry
			// is written even when no schedule exists.
			DataAccessUtil.getInstance().delete(eq("Task_Input", "SCHEDULE_ID", schedule.get("SCHEDULE_ID")));
		}
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", logMessage, "", 2, 2);
	}

	// ---------------------------------------------------------------- history

	/** Records a change of mail settings (module and operation from the parameters) with the before/after values. */
	public void populateMailConfigHistory(DataObject oldDO, DataObject newDO, HashMap<String, Object> params) throws Exception
	{
		DataObject history = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("MailConfigHistory");
		row.set("MODULE", params.get("module"));
		// An explicit operation wins; otherwise the operation is add when there is no old data and
		// update when there is.
		row.set("OPERATION", params.containsKey("operation") ? params.get("operation") : (oldDO == null ? "add" : "update"));
		// Recorded with the current user and the time in epoch milliseconds.
		row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
		row.set("CHANGEDTIME", System.currentTimeMillis());
		JSONObject details = new JSONObject();
		for(java.util.Map.Entry<String, Object> e : params.entrySet())
		{
			// All params, module included, are stored as text in DETAILS; null values become JSON
			// null.
			details.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : String.valueOf(e.getValue()));
		}
		row.set("DETAILS", details.toString());
		history.addRow(row);
		DataAccessUtil.getInstance().add(history);
	}

	// ---------------------------------------------------------------- request helpers and alerts

	/** The request parameters whose names start with the prefix (OAuth client details), with changeClientSecret. */
	public static Properties extractOauthPropsFromRequest(HttpServletRequest request, String prefix)
	{
		Properties props = new Properties();
		Enumeration<String> names = request.getParameterNames();
		while(names.hasMoreElements())
		{
			String name = names.nextElement();
			// Takes every non-null parameter whose name starts with the prefix.
			if(name.startsWith(prefix) && request.getParameter(name) != null)
			{
				props.setProperty(name, request.getParameter(name));
			}
		}
		// Copied even though its name lacks the prefix.
		if(request.getParameter("changeClientSecret") != null)
		{
			props.setProperty("changeClientSecret", request.getParameter("changeClientSecret"));
		}
		return props;
	}

	public static boolean isNullOrEmptyString(String value)
	{
		// A string of only whitespace counts as empty.
		return value == null || value.trim().isEmpty();
	}

	/** Marks the thread's mail settings work as done for the organisation (ESM directory). */
	public static void setEsmMailOperation()
	{
		ESM_OPERATION.set(Boolean.TRUE);
	}

	public static void resetEsmMailOperation()
	{
		// Removing the value makes the next read on this thread FALSE again.
		ESM_OPERATION.remove();
	}

	public static boolean isESMOperation()
	{
		// Never null, since the initial value is FALSE.
		return ESM_OPERATION.get();
	}

	private static void alert(HttpServletRequest request, String type, String message)
	{
		Object old = request.getAttribute("mailAlerts");
		// Alerts collect in order for the request; an attribute of another type under mailAlerts
		// is replaced by a new array.
		JSONArray alerts = old instanceof JSONArray ? (JSONArray) old : new JSONArray();
		alerts.put(new JSONObject().put("type", type).put("message", message));
		request.setAttribute("mailAlerts", alerts);
	}

	public static void setSuccessAlert(HttpServletRequest request, String message)
	{
		alert(request, "success", message);
		// Also added as a page success message through ServiceDeskUtil.
		ServiceDeskUtil.addSuccessMessage(request, message);
	}

	public static void setInfoAlert(HttpServletRequest request, String message)
	{
		alert(request, "info", message);
		ServiceDeskUtil.addInfoMessage(request, message);
	}

	public static void setWarningAlert(HttpServletRequest request, String message)
	{
		// Warnings go only into mailAlerts, with no page message.
		alert(request, "warning", message);
	}

	public static void setFailureAlert(HttpServletRequest request, String message)
	{
		setFailureAlert(request, message, false);
	}

	/** A failure alert; showErrorIcon marks it to be shown as an error on the page. */
	public static void setFailureAlert(HttpServletRequest request, String message, boolean showErrorIcon)
	{
		alert(request, "failure", message);
		ServiceDeskUtil.addFailureMessage(request, message, showErrorIcon);
	}

	/** The message kept for the error code in the properties, else the default message. */
	public static void setFailureAlert(HttpServletRequest request, int errorCode, Properties messages, String defaultMessage)
	{
		// E.g. code 401 with a "401" entry shows that entry's text; a missing entry or null
		// messages shows the default. The error icon is always on.
		setFailureAlert(request, messages == null ? defaultMessage : messages.getProperty(String.valueOf(errorCode), defaultMessage), true);
	}

	/** Shows a connection check result: success, info or failure by its status. */
	public static void setAlert(HttpServletRequest request, JSONObject result)
	{
		// A missing status counts as info; any status other than success or failure, warning
		// included, is shown as info.
		String status = result.optString("status", "info");
		String message = result.optString("message", "");
		if("success".equals(status))
		{
			setSuccessAlert(request, message);
		}
		else if("failure".equals(status))
		{
			setFailureAlert(request, message, true);
		}
		else
		{
			setInfoAlert(request, message);
		}
	}
}
