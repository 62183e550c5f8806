package com.calvodex.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.zoho.framework.utils.crypto.CryptoUtil;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login over the API (mobile app and the login page): the operation of an /api/v3/app_resources call,
 * JSON replies and errors, password checks against AaaLogin/AaaAccount/AaaPassword, the keys issued at
 * login, password reset tokens (PasswordResetToken), login domains and the login page settings
 * (GlobalConfig category LOGIN).
 */
public class AuthenticationUtil
{
	private static final Logger logger = Logger.getLogger(AuthenticationUtil.class.getName());
	private static final long RESET_TOKEN_VALIDITY = TimeUnit.HOURS.toMillis(24);
	/** The PBKDF2 iterations of a stored password (AaaPassword.ALGORITHM PBKDF2WithHmacSHA256). */
	private static final int PASSWORD_ITERATIONS = 600000;
	private static volatile URI redirectUri;

	/** The last segment of the request path: /api/v3/app_resources/properties gives "properties". */
	public static String getOperationName(HttpServletRequest request)
	{
		String path = SecurityUtil.getRequestPath(request);
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static void writeResponse(HttpServletResponse response, JSONObject json)
	{
		write(response, HttpServletResponse.SC_OK, "application/json", json.toString());
	}

	public static void writeResponse(HttpServletResponse response, SDPAPIException exception)
	{
		JSONObject result = getV3JsonAndStatus(exception);
		write(response, result.getInt("status"), "application/json", result.getJSONObject("json").toString());
	}

	/** The mobile app's web view reads the result from a hidden element of an HTML page. */
	public static void writeHiddenDiv(JSONObject result, HttpServletResponse response)
	{
		String body = "<html><body><div id=\"result\" style=\"display:none\">" + XSSEncoder.getInstance().encodeHTML(result.getJSONObject("json").toString()) + "</div></body></html>";
		write(response, result.getInt("status"), "text/html", body);
	}

	private static void write(HttpServletResponse response, int status, String contentType, String body)
	{
		try {
			response.setStatus(status);
			response.setContentType(contentType);
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(body);
			out.flush();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot write the response", e);
		}
	}

	/** {"status": HTTP status, "json": {"response_status": {...}}} for an API error. */
	public static JSONObject getV3JsonAndStatus(SDPAPIException exception)
	{
		int code = exception.getErrorCode();
		JSONObject message = new JSONObject();
		message.put("status_code", code);
		message.put("type", "failed");
		if (exception.getFieldName() != null) {
			message.put("field", exception.getFieldName());
		}
		JSONObject messageJSON = exception.getMessageJSON();
		if (messageJSON != null && messageJSON.has("message")) {
			message.put("message", messageJSON.get("message"));
		}
		else if (exception.getMessage() != null) {
			message.put("message", exception.getMessage());
		}
		JSONObject responseStatus = new JSONObject();
		responseStatus.put("status_code", code);
		responseStatus.put("status", "failed");
		responseStatus.put("messages", new JSONArray().put(message));
		int status = code == 4004 ? 500 : code == 4002 ? 401 : code == 4510 || code == 4007 ? 403 : 400;
		return new JSONObject().put("status", status).put("json", new JSONObject().put("response_status", responseStatus));
	}

	public static SDPAPIException logAndThrow(String message)
	{
		logger.log(Level.SEVERE, message);
		return new SDPAPIException(4001, new JSONObject().put("message", message));
	}

	public static JSONObject ensureAndGetJson(HttpServletRequest request, String parameter) throws SDPAPIException
	{
		String value = request.getParameter(parameter);
		try {
			return new JSONObject(value);
		}
		catch (Exception e) {
			throw new SDPAPIException(4001, parameter);
		}
	}

	public static String ensureAndGetString(JSONObject json, String key) throws SDPAPIException
	{
		String value = json.optString(key, null);
		if (value == null || value.trim().isEmpty()) {
			throw new SDPAPIException(4001, key);
		}
		return value;
	}

	/** The domain of a login, or null for a local user ("-", "Not in Domain" or none). */
	public static String getDomainFromInputJson(JSONObject input)
	{
		String domain = input.optString("domain", null);
		return domain == null || domain.trim().isEmpty() || "-".equals(domain) || "Not in Domain".equals(domain) ? null : domain;
	}

	public static boolean isRequestFromMobileApp(HttpServletRequest request)
	{
		return "mobile_app".equalsIgnoreCase(request.getHeader("client-type")) || "mobile_app".equalsIgnoreCase(request.getParameter("client_type"));
	}

	public static String getDeviceUid(HttpServletRequest request)
	{
		String uid = request.getHeader("device-uid");
		return uid != null ? uid : request.getParameter("device_uid");
	}

	/** The app version (header mobile-app-version, dotted numbers) must be at least the setting min_app_version of the mobile app. */
	public static boolean isMobileAppCompatible(HttpServletRequest request) throws Exception
	{
		String minimum = getCompatibilityPropsJson().optString("min_app_version", null);
		if (minimum == null) {
			return true;
		}
		String version = request.getHeader("mobile-app-version");
		return version != null && compareVersions(version, minimum) >= 0;
	}

	private static int compareVersions(String a, String b)
	{
		String[] x = a.trim().split("\\.");
		String[] y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
			int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
			if (p != q) {
				return Integer.compare(p, q);
			}
		}
		return 0;
	}

	public static JSONObject getCompatibilityPropsJson() throws Exception
	{
		return MobileAppConfigUtil.getMobileAppConfigurationsAsJson("COMPATIBILITY");
	}

	/** The login page's settings. */
	public static JSONObject getBasePropsJson(HttpServletRequest request) throws Exception
	{
		JSONObject props = new JSONObject();
		props.put("domain_dropdown_enabled", isDomainDropdownEnabled());
		props.put("domain_filtering_enabled", isDomainFilteringEnabled());
		props.put("forgot_password_enabled", canAllowForgotPassword());
		props.put("only_saml_enabled", isOnlySamlEnabled());
		props.put("hide_login_form", canCollapseLoginForm());
		props.put("server_url", replaceDefaultPorts(request.getScheme(), request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()));
		// The client encrypts the password of the authenticate call with this key.
		props.put("public_key", SecurityUtil.getInstance().getRSAPublicKey());
		return props;
	}

	private static boolean getLoginSetting(String name, boolean defaultValue) throws Exception
	{
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "LOGIN");
		return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public static boolean canAllowForgotPassword() throws Exception
	{
		return getLoginSetting("ALLOW_FORGOT_PASSWORD", true);
	}

	public static boolean isDomainDropdownEnabled() throws Exception
	{
		return getLoginSetting("SHOW_DOMAIN_DROPDOWN", true);
	}

	public static boolean isDomainFilteringEnabled() throws Exception
	{
		return getLoginSetting("DOMAIN_FILTERING", false);
	}

	/** SAML is the only way in: SAML is on and the local login is off. */
	public static boolean isOnlySamlEnabled() throws Exception
	{
		return getLoginSetting("SAML_ENABLED", false) && !getLoginSetting("LOCAL_LOGIN_ENABLED", true);
	}

	/** The login form folds behind the SAML button when SAML is on and the setting asks so. */
	public static boolean canCollapseLoginForm() throws Exception
	{
		return getLoginSetting("SAML_ENABLED", false) && getLoginSetting("HIDE_LOGIN_FORM", false);
	}

	public static boolean isTwoFactorAuthEnabledForMobileApp() throws Exception
	{
		return MobileAppConfigUtil.getMobileAppConfigurationsAsJson("SECURITY_SETTINGS").optBoolean("two_factor_auth_enabled");
	}

	/** Two factor authentication applies to every user unless the user's login is in the exempt list (TFA_EXEMPT_USERS, login@domain, comma separated). */
	public static Boolean isTFARequiredForUser(String username, String domain) throws Exception
	{
		String exempt = GlobalConfigUtil.getInstance().getGlobalConfigValue("TFA_EXEMPT_USERS", "LOGIN");
		if (exempt == null) {
			return Boolean.TRUE;
		}
		for (String login : exempt.split(",")) {
			if (login.trim().equalsIgnoreCase(username + "@" + domain)) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/** All login domains (DomainInfo); publicOnly keeps those marked public. */
	public static ArrayList<String> getAllDomainForLogin(boolean publicOnly) throws Exception
	{
		ArrayList<String> domains = new ArrayList<String>();
		String sql = "SELECT DOMAINNAME FROM DomainInfo" + (publicOnly ? " WHERE ISPUBLIC = TRUE" : "") + " ORDER BY DOMAINNAME";
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				domains.add(rs.getString(1));
			}
		}
		return domains;
	}

	/** The domains in which the login name exists as a directory (AD) user. */
	public static ArrayList<String> searchDomain(String username) throws Exception
	{
		ArrayList<String> domains = new ArrayList<String>();
		for (String domain : getLoginDomains(username)) {
			if (!"-".equals(domain)) {
				domains.add(domain);
			}
		}
		return domains;
	}

	/** The domains of the login name, "Not in Domain" standing for a local user. */
	public static ArrayList<String> searchLocalAuthDomain(String username) throws Exception
	{
		ArrayList<String> domains = new ArrayList<String>();
		for (String domain : getLoginDomains(username)) {
			domains.add("-".equals(domain) ? "Not in Domain" : domain);
		}
		return domains;
	}

	private static ArrayList<String> getLoginDomains(String username) throws Exception
	{
		ArrayList<String> domains = new ArrayList<String>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT DISTINCT DOMAINNAME FROM AaaLogin WHERE LOWER(NAME) = LOWER(?)")) {
			ps.setString(1, username);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					domains.add(rs.getString(1) == null ? "-" : rs.getString(1));
				}
			}
		}
		return domains;
	}

	/** The hex key that AaaPassword keeps for a PBKDF2 algorithm: derived from the password with SALT and PASSWORD_ITERATIONS. */
	public static String passwordKey(String algorithm, String password, String salt) throws Exception
	{
		return Hex.encodeHexString(SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), PASSWORD_ITERATIONS, 256)).getEncoded());
	}

	/**
	 * Checks username and password (input_data keys username, password RSA encrypted by the client, domain).
	 * The stored password is the hex digest, with AaaPassword.ALGORITHM, of SALT followed by the password; for a PBKDF2
	 * algorithm it is the hex key derived from the password with SALT and PASSWORD_ITERATIONS.
	 */
	public static void authenticateUser(JSONObject input, HttpServletRequest request) throws Exception
	{
		String username = ensureAndGetString(input, "username");
		String password = SecurityUtil.getInstance().decryptDataWithRSA(ensureAndGetString(input, "password"));
		String domain = getDomainFromInputJson(input);
		String sql = "SELECT p.PASSWORD, p.SALT, p.ALGORITHM FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAccPassword ap ON ap.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaPassword p ON p.PASSWORD_ID = ap.PASSWORD_ID WHERE LOWER(l.NAME) = LOWER(?) AND COALESCE(l.DOMAINNAME, '-') = ?";
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, username);
			ps.setString(2, domain == null ? "-" : domain);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					String salt = rs.getString(2) == null ? "" : rs.getString(2);
					String algorithm = rs.getString(3) == null ? "SHA-256" : rs.getString(3);
					String digest = algorithm.startsWith("PBKDF2") ? passwordKey(algorithm, password, salt) : Hex.encodeHexString(MessageDigest.getInstance(algorithm).digest((salt + password).getBytes(StandardCharsets.UTF_8)));
					if (MessageDigest.isEqual(digest.getBytes(StandardCharsets.UTF_8), String.valueOf(rs.getString(1)).toLowerCase().getBytes(StandardCharsets.UTF_8))) {
						return;
					}
				}
			}
		}
		logger.log(Level.WARNING, "Login failed for {0}", username);
		throw new SDPAPIException(4002, new JSONObject().put("message", "Invalid username or password"));
	}

	private static Long getLoginUserId(String username, String domain) throws Exception
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT USER_ID FROM AaaLogin WHERE LOWER(NAME) = LOWER(?) AND COALESCE(DOMAINNAME, '-') = ?")) {
			ps.setString(1, username);
			ps.setString(2, domain == null ? "-" : domain);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}

	/** After a good login: a new authentication key for the user (and device, for the app) and the user's roles. */
	public static JSONObject populateKeyAndRoles(String username, String domain, boolean callFromMobileApp, HttpServletRequest request) throws Exception
	{
		Long userId = getLoginUserId(username, domain);
		if (userId == null) {
			throw new SDPAPIException(4002, new JSONObject().put("message", "Invalid username or password"));
		}
		JSONArray roles = new JSONArray();
		String sql = "SELECT DISTINCT r.NAME FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE l.USER_ID = ?";
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setLong(1, userId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					roles.put(rs.getString(1));
				}
			}
		}
		// the signed-in user's Credential is kept in the HTTP session for the calls that follow
		Long loginId = null;
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ? AND LOWER(NAME) = LOWER(?)")) {
			ps.setLong(1, userId);
			ps.setString(2, username);
			try (ResultSet rs = ps.executeQuery()) {
				loginId = rs.next() ? rs.getLong(1) : null;
			}
		}
		ArrayList<String> roleNames = new ArrayList<String>();
		for (int i = 0; i < roles.length(); i++) {
			roleNames.add(roles.getString(i));
		}
		if (request.getSession(false) != null) {
			request.changeSessionId();
		}
		request.getSession().setAttribute(AuthUtil.CREDENTIAL, new Credential(userId, loginId, username, roleNames));
		// the pages read the signed-in user's id under both names
		request.getSession().setAttribute("userID", userId);
		request.getSession().setAttribute("LoggedUserId", userId);
		JSONObject result = new JSONObject();
		result.put("technician_key", MobileAuthKeyUtil.addMobileAuthKey(userId, callFromMobileApp ? getDeviceUid(request) : null));
		result.put("user_id", userId);
		result.put("roles", roles);
		return result;
	}

	/** The Credential of the user a device key (issued at the app's sign-in, AUTHTOKEN) belongs to; null once the key is gone. */
	public static Credential getCredentialForKey(String key) throws Exception
	{
		String sql = "SELECT l.USER_ID, l.LOGIN_ID, l.NAME, r.NAME FROM MobileAuthKey k JOIN AaaLogin l ON l.USER_ID = k.USER_ID JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID LEFT JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID LEFT JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE k.AUTH_KEY = ?";
		Object[] login = null;
		ArrayList<String> roleNames = new ArrayList<String>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (login == null) {
						login = new Object[]{rs.getLong(1), rs.getLong(2), rs.getString(3)};
					}
					if (rs.getString(4) != null && !roleNames.contains(rs.getString(4))) {
						roleNames.add(rs.getString(4));
					}
				}
			}
		}
		return login == null ? getCredentialForIntegrationKey(key) : new Credential((Long) login[0], (Long) login[1], (String) login[2], roleNames);
	}

	/** The Credential an active, unexpired integration key (kept encrypted, IntegrationKeyDefinition) acts with: its technician, with the key's roles; null for no such key. */
	private static Credential getCredentialForIntegrationKey(String key) throws Exception
	{
		String sql = "SELECT k.KEY, k.OWNERID, l.LOGIN_ID, l.NAME, (SELECT LISTAGG(r.NAME, ',') FROM IntegrationKeyRoles kr JOIN AaaRole r ON r.ROLE_ID = kr.ROLEID WHERE kr.INTEGRATIONKEYID = k.ID) FROM IntegrationKeyDefinition k LEFT JOIN AaaLogin l ON l.USER_ID = k.OWNERID WHERE k.STATUS = 'active' AND k.KEY IS NOT NULL AND (k.VALIDITY = -1 OR k.VALIDITY > ?)";
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setLong(1, System.currentTimeMillis());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (key.equals(CryptoUtil.decrypt(rs.getString(1)))) {
						List<String> roles = rs.getString(5) == null ? new ArrayList<String>() : Arrays.asList(rs.getString(5).split(","));
						// the request's role checks read the key's roles, not all of its technician's
						MDHUsers.getInstance().setKeyRoles(roles);
						return new Credential(rs.getLong(2), rs.getObject(3, Long.class), rs.getString(4), roles);
					}
				}
			}
		}
		return null;
	}

	/** Marks the technician as signed in to the app now (TechnicianStatus). */
	public static void addTechnicianStatus(Long userId) throws Exception
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("MERGE INTO TechnicianStatus (USER_ID, STATUS, LAST_LOGIN_TIME) KEY (USER_ID) VALUES (?, ?, ?)")) {
			ps.setLong(1, userId);
			ps.setString(2, "online");
			ps.setLong(3, System.currentTimeMillis());
			ps.executeUpdate();
		}
	}

	/** The users (AaaUser rows) whose contact e-mail is the given address. */
	public static DataObject getAccountDOForEmail(String email) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, QueryConstants.EQUAL, false));
		return DataAccessUtil.getInstance().get(query);
	}

	public static String generateUuid()
	{
		return UUID.randomUUID().toString();
	}

	public static void assignUuid(Long userId, String uuid) throws Exception
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("INSERT INTO PasswordResetToken (TOKEN, USER_ID, CREATED_TIME) VALUES (?, ?, ?)")) {
			ps.setString(1, uuid);
			ps.setLong(2, userId);
			ps.setLong(3, System.currentTimeMillis());
			ps.executeUpdate();
		}
	}

	/** A reset token is good for 24 hours from the mail. */
	public static boolean isUuidValid(String uuid) throws Exception
	{
		if (uuid == null || uuid.isEmpty()) {
			return false;
		}
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT CREATED_TIME FROM PasswordResetToken WHERE TOKEN = ?")) {
			ps.setString(1, uuid);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() && System.currentTimeMillis() - rs.getLong(1) < RESET_TOKEN_VALIDITY;
			}
		}
	}

	public static Long getUserId(String uuid) throws Exception
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT USER_ID FROM PasswordResetToken WHERE TOKEN = ?")) {
			ps.setString(1, uuid);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}

	public static void removeUuid(String uuid) throws Exception
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("DELETE FROM PasswordResetToken WHERE TOKEN = ?")) {
			ps.setString(1, uuid);
			ps.executeUpdate();
		}
	}

	/** scheme://host[:port] of a host:port (a URL that carries a scheme keeps it); http://host:80 and https://host:443 lose the default port. */
	public static String replaceDefaultPorts(String scheme, String url)
	{
		if (url == null) {
			return null;
		}
		int schemeEnd = url.indexOf("://");
		if (schemeEnd < 0) {
			url = scheme + "://" + url;
		} else {
			scheme = url.substring(0, schemeEnd);
		}
		String port = "https".equalsIgnoreCase(scheme) ? ":443" : ":80";
		if (url.endsWith(port)) {
			return url.substring(0, url.length() - port.length());
		}
		return url.replace(port + "/", "/");
	}

	/** Where the identity provider sends the mobile pre-authentication back to (follows the server's alias URL). */
	public static URI getRedirectUri() throws Exception
	{
		URI uri = redirectUri;
		if (uri == null) {
			uri = new URI(replaceDefaultPorts(ServiceDeskUtil.getInstance().getScheme(), ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol()) + "/servlet/AuthenticationServlet?action=oauthEndpoint");
			redirectUri = uri;
		}
		return uri;
	}

	/** The server's address changed: the redirect address is worked out again. */
	public static void onAliasUrlChange()
	{
		redirectUri = null;
	}

	public static String constructFailureRedirectForMobile(String endpoint, Exception e)
	{
		String message = e instanceof SDPAPIException ? getV3JsonAndStatus((SDPAPIException) e).getJSONObject("json").toString() : String.valueOf(e.getMessage());
		return endpoint + (endpoint.contains("?") ? "&" : "?") + "status=failure&error=" + URLEncoder.encode(message, StandardCharsets.UTF_8);
	}

	/**
	 * Hands the pre-authentication result to the app encrypted for it: the JSON under a new AES key, the key
	 * and IV under the app's RSA public key, all Base64.
	 */
	public static String constructSuccessRedirectForMobile(String endpoint, JSONObject props, String rsaPublicKey) throws Exception
	{
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(256);
		SecretKey key = generator.generateKey();
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		String data = Base64.getEncoder().encodeToString(aes.doFinal(props.toString().getBytes(StandardCharsets.UTF_8)));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, RSAUtil.getPublicKey(rsaPublicKey));
		String encKey = Base64.getEncoder().encodeToString(rsa.doFinal(Base64.getEncoder().encode(key.getEncoded())));
		String encIv = Base64.getEncoder().encodeToString(rsa.doFinal(Base64.getEncoder().encode(iv)));
		return endpoint + (endpoint.contains("?") ? "&" : "?") + "status=success&data=" + URLEncoder.encode(data, StandardCharsets.UTF_8) + "&key=" + URLEncoder.encode(encKey, StandardCharsets.UTF_8) + "&iv=" + URLEncoder.encode(encIv, StandardCharsets.UTF_8);
	}
}
