/*
 * Runs the OAuth 2.0 authorization-code and client-credentials flows for a credential kept in
 * OauthCredential. getOauthClientJson turns the credential row into the JSON that every other
 * method reads. getAuthUri builds the provider redirect carrying a serialized OauthState, and
 * parseCodeResponse checks the callback against the state that was sent. The two obtain methods
 * post to the token URL through requestTokens, and storeTokens keeps the result as the
 * credential's single OauthToken row.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

/**
 * OAuth 2.0 client for the credentials kept in OauthCredential (client id and secret, the
 * provider's authorization and token URLs, scope, grant type): builds the authorization request,
 * checks the provider's callback, exchanges a code or the client credentials for tokens at the
 * provider's token URL, and keeps the tokens in OauthToken.
 */
public class OauthUtil
{
	private static final Logger logger = Logger.getLogger(OauthUtil.class.getName());
	/**
	 * Created lazily in the synchronized getInstance; the class holds no other state.
	 */
	private static OauthUtil instance = null;

	public static synchronized OauthUtil getInstance()
	{
		if (instance == null) {
			instance = new OauthUtil();
		}
		return instance;
	}

	/** The product's OAuth callback address (setting oauth.redirect.uri). */
	public static URI getRedirectUri() throws Exception
	{
		Properties props = new Properties();
		// Read from the classpath on every call; with no file or no setting, the built-in default
		// address is used.
		try (InputStream in = OauthUtil.class.getClassLoader().getResourceAsStream("servicedesk.properties")) {
			if (in != null) {
				props.load(in);
			}
		}
		return new URI(props.getProperty("oauth.redirect.uri", "http://localhost:8080/servlet/AuthenticationServlet?action=oauthEndpoint"));
	}

	public Row getOauthCredentialRow(Long credId) throws Exception
	{
		DataObject dObj = DataAccessUtil.getInstance().get("OauthCredential", new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), credId, QueryConstants.EQUAL));
		return dObj.containsTable("OauthCredential") ? dObj.getFirstRow("OauthCredential") : null;
	}

	/** The credential as JSON: credentialid, clientid, clientsecret, authurl, tokenurl, scope, granttype. */
	public JSONObject getOauthClientJson(Object credId) throws Exception
	{
		// A null id, or no row with that id, ends in the exception below.
		Row row = credId == null ? null : getOauthCredentialRow(Long.valueOf(credId.toString()));
		if (row == null) {
			throw new Exception("OAuth credential not found : " + credId);
		}
		JSONObject json = new JSONObject();
		json.put("credentialid", row.get("CREDENTIALID"));
		json.put("clientid", row.getString("CLIENTID"));
		// A missing secret, authorization URL or scope becomes an empty string; requestTokens
		// later rejects an empty secret.
		json.put("clientsecret", row.getString("CLIENTSECRET") == null ? "" : row.getString("CLIENTSECRET"));
		json.put("authurl", row.getString("AUTHURL") == null ? "" : row.getString("AUTHURL"));
		json.put("tokenurl", row.getString("TOKENURL"));
		json.put("scope", row.getString("SCOPE") == null ? "" : row.getString("SCOPE"));
		// The grant type defaults to authorization_code when the row has none.
		json.put("granttype", row.getString("OAUTHGRANTTYPE") == null ? "authorization_code" : row.getString("OAUTHGRANTTYPE"));
		return json;
	}

	/** The provider's authorization URL for this client, with the state and any custom parameters. */
	public URI getAuthUri(JSONObject oauthJson, Scope scope, OauthState state, Properties customProperties, URI redirectUri) throws Exception
	{
		// The state parameter is the serialized OauthState, so parseCodeResponse can match the
		// callback against the same instance.
		AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(new ResponseType(ResponseType.Value.CODE), new ClientID(oauthJson.getString("clientid")))
				.endpointURI(new URI(oauthJson.getString("authurl"))).scope(scope).state(new State(state.serialize())).redirectionURI(redirectUri);
		if (customProperties != null) {
			// Each custom property becomes an extra query parameter of the authorization request.
			for (String name : customProperties.stringPropertyNames()) {
				builder.customParameter(name, customProperties.getProperty(name));
			}
		}
		return builder.build().toURI();
	}

	/** The authorization code of the provider's callback; fails on an error answer or a state other than the one sent. */
	public AuthorizationCode parseCodeResponse(Map<String, String[]> params, OauthState expectedState) throws Exception
	{
		// A provider error is checked first, so an error callback fails with its own message even
		// when the state would also be wrong; only the first value of each parameter is used.
		if (params.get("error") != null) {
			String description = params.get("error_description") != null ? params.get("error_description")[0] : "";
			throw new Exception("OAuth authorization failed : " + params.get("error")[0] + " " + description);
		}
		String[] state = params.get("state");
		// A missing state, a missing expected state or any parameter difference, nonce included,
		// fails here; a state that cannot be decoded throws from parse instead.
		if (state == null || expectedState == null || !expectedState.equals(OauthState.parse(state[0]))) {
			throw new Exception("OAuth state mismatch");
		}
		String[] code = params.get("code");
		// An empty code counts as missing.
		if (code == null || code[0].isEmpty()) {
			throw new Exception("OAuth authorization code missing");
		}
		return new AuthorizationCode(code[0]);
	}

	/** Exchanges an authorization code for tokens; storeTokens keeps them for the credential. */
	public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code, Proxy proxy, boolean storeTokens, String trustStoreModule, URI redirectUri) throws Exception
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("grant_type", "authorization_code"));
		form.add(new BasicNameValuePair("code", code.getValue()));
		// OAuth 2.0 requires this to equal the redirect URI of the authorization request, so it
		// must be the same value that was passed to getAuthUri.
		form.add(new BasicNameValuePair("redirect_uri", redirectUri.toString()));
		OauthTokens tokens = requestTokens(oauthJson, form, proxy, trustStoreModule);
		// With storeTokens false the tokens are only returned, and any tokens already stored for
		// the credential stay as they are.
		if (storeTokens) {
			storeTokens(oauthJson.get("credentialid"), tokens);
		}
		return tokens;
	}

	/** Client-credentials grant: fetches tokens for the credential and keeps them. */
	public OauthTokens obtainTokensByClientCredentials(JSONObject oauthJson, Proxy proxy, String trustStoreModule) throws Exception
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("grant_type", "client_credentials"));
		// Scope is sent only when the credential has a non-empty one.
		if (!oauthJson.optString("scope").isEmpty()) {
			form.add(new BasicNameValuePair("scope", oauthJson.getString("scope")));
		}
		OauthTokens tokens = requestTokens(oauthJson, form, proxy, trustStoreModule);
		// The tokens are always stored, replacing the credential's previous tokens.
		storeTokens(oauthJson.get("credentialid"), tokens);
		return tokens;
	}

	private OauthTokens requestTokens(JSONObject oauthJson, List<NameValuePair> form, Proxy proxy, String trustStoreModule) throws Exception
	{
		// Checked before any network call, so a credential without a secret never reaches the
		// token URL.
		if (oauthJson.optString("clientsecret").isEmpty()) {
			throw new Exception("Empty client secret");
		}
		// The client authenticates with its id and secret in the form body; these are appended to
		// the caller's form list.
		form.add(new BasicNameValuePair("client_id", oauthJson.getString("clientid")));
		form.add(new BasicNameValuePair("client_secret", oauthJson.getString("clientsecret")));
		HttpClientBuilder builder = HttpClients.custom();
		// Only an HTTP proxy with a socket address is applied; any other proxy, or null, means a
		// direct connection.
		if (proxy != null && proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
			InetSocketAddress address = (InetSocketAddress) proxy.address();
			builder.setProxy(new HttpHost(address.getHostString(), address.getPort()));
		}
		// A module with its own configured trust store gets an SSL socket factory built from it;
		// otherwise the client's default applies.
		if (trustStoreModule != null && PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(trustStoreModule)) {
			builder.setSSLSocketFactory(new SSLConnectionSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule(trustStoreModule), null));
		}
		HttpPost post = new HttpPost(oauthJson.get("tokenurl").toString());
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(post)) {
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			// A body that is not a JSON object is treated as an empty one, which then fails the
			// access_token check below.
			JSONObject json = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
			// Any non-200 status, an error field or a missing access token fails; the message
			// shows the error field, or the raw body when there is none.
			if (response.getStatusLine().getStatusCode() != 200 || json.has("error") || !json.has("access_token")) {
				throw new Exception("Token request failed (HTTP " + response.getStatusLine().getStatusCode() + ") : " + json.optString("error", body) + " " + json.optString("error_description", ""));
			}
			// A missing expires_in gives a lifetime of 0, which storeTokens saves as no expiry
			// time.
			long lifetime = json.optLong("expires_in", 0L);
			return new OauthTokens(new BearerAccessToken(json.getString("access_token"), lifetime, null),
					json.has("refresh_token") ? new RefreshToken(json.getString("refresh_token")) : null,
					json.has("id_token") ? new Identifier(json.getString("id_token")) : null);
		}
	}

	private void storeTokens(Object credId, OauthTokens tokens) throws Exception
	{
		// The credential's old tokens are deleted first, so this path leaves at most one token row
		// per credential.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credId, QueryConstants.EQUAL));
		Row row = new Row("OauthToken");
		row.set("CREDENTIALID", Long.valueOf(credId.toString()));
		row.set("ACCESSTOKEN", tokens.getAccessToken().getValue());
		row.set("REFRESHTOKEN", tokens.getRefreshToken() == null ? null : tokens.getRefreshToken().getValue());
		long lifetime = tokens.getAccessToken().getLifetime();
		// Expiry is in absolute epoch milliseconds: an expires_in of 3600 gives now plus 3600000,
		// and a lifetime of 0 stores null.
		row.set("EXPIRYTIME", lifetime > 0 ? System.currentTimeMillis() + lifetime * 1000L : null);
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		dObj.addRow(row);
		DataAccessUtil.getInstance().add(dObj);
		logger.log(Level.INFO, "OAuth tokens stored for credential {0}", credId);
	}
}
