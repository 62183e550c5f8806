/*
 * Discovers a Microsoft 365 tenant through Microsoft Graph and copies its domains, license SKUs,
 * service plans and users into the service desk's own O365 entities and tables. A sync first gets
 * an app token with client credentials. It then pages through the domains, subscribedSkus and
 * users endpoints and reshapes each result set. Domains are stored first, then account licenses,
 * and only then are users transformed and stored, because user licenses are matched against the
 * license and service rows just written. Writes go through the v3 entity API helpers, lookups use
 * both list API calls and direct select queries, and deletes use criteria-based ResourcesUtil
 * calls. The Graph bearer token is cached in an instance field of the shared singleton and cleared
 * once when Graph reports it expired.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getInstance returns the shared instance, which may be a subclass registered under the O365_UTIL
 * key; modifyUserSelectQueryForMSP is the hook such a subclass can override.
 */
public class O365Util {

    private static Logger logger = Logger.getLogger(O365Util.class.getName());

    /**
     * Lazily created shared instance, guarded by the synchronized getInstance.
     */
    private static O365Util util = null;
    /**
     * Graph bearer token cached between calls on this instance. getAccessToken never writes it
     * itself, so callers assign it, and getDataFromGraphAPI resets it to null on an expired-token
     * reply before fetching a new one.
     */
    private String accessToken = null;
    /**
     * Base of the token endpoint; getAccessToken appends the tenant id and the OAuth v2 token
     * path.
     */
    private String microsoftPortalUrl = "https://login.microsoftonline.com/";

    /**
     * Synchronized so that concurrent first calls create only one instance. The first instance
     * stays for the life of the class, so the cached accessToken field is shared by every caller
     * that goes through this method.
     */
    public static synchronized O365Util getInstance() throws Exception {
        if (util == null) {
            try {
                // Tries the class configured under the O365_UTIL key first, which may be a
                // subclass overriding modifyUserSelectQueryForMSP; a failure here is only logged
                // at INFO.
                util = (O365Util) ServiceDeskUtil.getUtilClassInstance("O365_UTIL", null);
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in O365Util's getInstance: ", ex);
            }
            // Falls back to this class when the configured lookup threw or returned null.
            if (util == null) {
                util = new O365Util();
            }
        }
        return util;
    }

    /**
     * Reads the o365_account entity by id through the v3 GET API. syncNow and syncNowOperation
     * read the stored client_id, tenant_id, client_secret and status.name from its o365_account
     * key.
     */
    public JSONObject getO365AccountCredential(Long o365AccountId) throws Exception {
        JSONObject object = new JSONObject();
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall(
                "o365_account",
                o365AccountId,
                EntityOperation.GET,
                null,
                null,
                true,
                null);
        object = apiRequest.result.getResultJSON(EntityOperation.GET);
        return object;
    }

    /**
     * Lists o365_license_sku records whose sku_name equals skuName. Returns the raw data array, or
     * null when the API returned no data, so callers check for both null and zero length.
     */
    private JSONObject[] getO365License(String skuName) throws Exception {
        JSONObject searchRule = new JSONObject();
        searchRule.put("field", "sku_name");
        searchRule.put("values", skuName);
        searchRule.put("condition", "eq");
        APIRequest apireq = SDPAPIUtil.invokeListAPICall("o365_license_sku",
                (new JSONObject()).put("search_criteria", searchRule), null, null, true, false
        );
        return apireq.er.getData() != null ? (JSONObject[]) apireq.er.getData() : null;
    }

    /**
     * Finds the o365_account_license_detail rows for one account and SKU name. The root rule
     * matches the related SKU's name, and the single child rule, joined with and, limits the match
     * to the account id. updateAccountUser uses the first match to link a user license to the
     * account's license detail.
     */
    private JSONObject[] getO365AccountLicense(Long accountId, String skuName) throws Exception {
        JSONObject searchRule = new JSONObject();
        searchRule.put("field", "o365_license_sku.sku_name");
        searchRule.put("values", skuName);
        searchRule.put("condition", "eq");
        JSONObject searchRuleChild = new JSONObject();
        searchRuleChild.put("field", "o365_account.id");
        searchRuleChild.put("values", accountId);
        searchRuleChild.put("condition", "eq");
        searchRuleChild.put("logical_operator", "and");
        JSONArray searchChildren = new JSONArray();
        searchChildren.put(searchRuleChild);
        searchRule.put("children", searchChildren);
        APIRequest apireq = SDPAPIUtil.invokeListAPICall("o365_account_license_detail",
                (new JSONObject()).put("search_criteria", searchRule), null, null, true, false
        );
        return apireq.er.getData() != null ? (JSONObject[]) apireq.er.getData() : null;
    }

    /**
     * Looks up o365_service records by exact service name; updateAccountLicenses uses a null or
     * empty result to decide whether to add the service first.
     */
    private JSONObject[] getO365Service(String serviceName) throws Exception {
        JSONObject searchRule = new JSONObject();
        searchRule.put("field", "name");
        searchRule.put("values", serviceName);
        searchRule.put("condition", "eq");
        APIRequest apireq = SDPAPIUtil.invokeListAPICall("o365_service",
                (new JSONObject()).put("search_criteria", searchRule), null, null, true, false
        );
        return apireq.er.getData() != null ? (JSONObject[]) apireq.er.getData() : null;
    }

    /**
     * Single write path for every entity save in this class. The operation "ADD" creates a record;
     * any other value, null included, updates the record with the given id. Returns the saved
     * entity JSON, whose id callers read to link child records, or null when the API returned no
     * data.
     */
    public JSONObject saveO365Details(String entityName, JSONObject jsonDetail, String operation, Long id) throws Exception {
        APIRequest apireq = null;
        // Prefers the session user and falls back to the user bound to the current thread when
        // ServiceDeskUtil reports none.
        Long loggedInId = ServiceDeskUtil.getInstance().getUserId();
        if (loggedInId == null) {
            loggedInId = MDHThreadLocal.getUserId();
        }
        if ("ADD".equals(operation)) {
            apireq = SDPAPIUtil.invokeAddAPI(
                    entityName,
                    null, jsonDetail, loggedInId,
                    true,
                    true, false, false, null, false, false);
        } else {
            apireq = SDPAPIUtil.invokeUpdateAPI(
                    entityName,
                    id,
                    null, jsonDetail, loggedInId,
                    true,
                    true, false, false, null, false, false);
        }
        return apireq.er.getData() != null ? (JSONObject) apireq.er.getData() : null;
    }

    /**
     * Returns the domains linked to an account as DomainInfo id and name columns, sorted by name
     * ascending. The left join keeps link rows even when no matching DomainInfo row exists.
     */
    public DataObject getO365AccountDomains(Long o365AccountId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("O365AccountDomain"));
        String[] domainId = {"DOMAINID"};
        Join join_domainInfo = new Join("O365AccountDomain", "DomainInfo", domainId, domainId, Join.LEFT_JOIN);
        sql.addJoin(join_domainInfo);
        sql.addSelectColumn(new Column("DomainInfo", "DOMAINID"));
        sql.addSelectColumn(new Column("DomainInfo", "DOMAINNAME"));
        sql.addSortColumn(new SortColumn(Column.getColumn("DomainInfo", "DOMAINNAME"), true));
        Criteria criteria = new Criteria(Column.getColumn("O365AccountDomain", "ACCOUNTID"), o365AccountId, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Reports whether any O365 account links to the domain. No account is checked, so a link from
     * any account yields true.
     */
    public Boolean isDomainAssociatedWithO365(Long domainId) throws Exception {
        Boolean toReturn = false;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("O365AccountDomain"));
        sql.addSelectColumn(Column.getColumn("O365AccountDomain", "*"));
        Criteria cri = new Criteria(Column.getColumn("O365AccountDomain", "DOMAINID"), domainId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj != null && dObj.containsTable("O365AccountDomain")) {
            toReturn = true;
        }
        return toReturn;
    }

    /**
     * Writes the account status through the update API. "In Progress" changes only the status
     * name. Every other status also stamps lastsynctime, which defaults to the current epoch
     * milliseconds when actionTime is null. Example: status "Success" with a null time sends the
     * current millis as a string together with status.name "Success".
     */
    public void updateO365AccountStatus(Long accountId, String statusName, Long actionTime) throws Exception {
        Long loggedInId = ServiceDeskUtil.getInstance().getUserId();
        if (loggedInId == null) {
            loggedInId = MDHThreadLocal.getUserId();
        }
        if ("In Progress".equals(statusName)) {
            SDPAPIUtil.invokeUpdateAPI("o365_account",
                    accountId,
                    null,
                    new JSONObject("{\"status\" : {\"name\" : \"" + statusName + "\"}}"),
                    loggedInId,
                    true, true, false, false, null, false, false);
        } else {
            if (actionTime == null) {
                actionTime = System.currentTimeMillis();
            }
            SDPAPIUtil.invokeUpdateAPI("o365_account",
                    accountId,
                    null,
                    new JSONObject("{\"lastsynctime\" : \"" + actionTime + "\",\"status\" : {\"name\" : \"" + statusName + "\"}}"),
                    loggedInId,
                    true,
                    true, false, false, null, false, false);
        }
    }

    /**
     * Checks for an O365Account whose TENANTNAME equals accountName exactly; the table is present
     * in the result only when a row matched.
     */
    public Boolean isAccountExist(String accountName) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("O365Account"));
        sqImpl.addSelectColumn(Column.getColumn("O365Account", "ACCOUNTID"));
        Criteria criteria = new Criteria(Column.getColumn("O365Account", "TENANTNAME"), accountName, QueryConstants.EQUAL);
        sqImpl.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        if (dObj.containsTable("O365Account")) {
            return true;
        }
        return false;
    }

    /**
     * Gets a Graph application token with the OAuth 2.0 client credentials grant against the
     * tenant's v2.0 token endpoint and returns the access_token value from the reply. The local
     * variable shadows the cached field, so this method only returns the token and the caller
     * decides whether to cache it.
     */
    public String getAccessToken(String clientId, String tenantId, String clientSecret) throws Exception {
        String accessToken = null;
        try {
            String AccessTokenURL = microsoftPortalUrl + tenantId + "/oauth2/v2.0/token";
            URL tokenUrl = new URL(AccessTokenURL);
            HttpURLConnection conn = (HttpURLConnection) tokenUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Connecting and reading each give up after five seconds, so an unreachable endpoint
            // fails fast with a timeout exception.
            conn.setConnectTimeout(5000);

            conn.setReadTimeout(5000);

            // Form-encoded body. Each credential is URL-encoded so that characters such as & or +
            // in a secret cannot split or corrupt the form. The .default scope asks for the Graph
            // application permissions already granted to the app.
            String body = "client_id=" + URLEncoder.encode(clientId, "UTF-8")
                    + "&scope=" + URLEncoder.encode("https://graph.microsoft.com/.default", "UTF-8")
                    + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8")
                    + "&grant_type=client_credentials";

            // try-with-resources closes the stream, which completes the request body before
            // getResponseCode reads the reply.
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = body.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            Long responseCode = (long) conn.getResponseCode();
            logger.log(Level.INFO, "Response Code : {0}", new Long[]{responseCode});
            if (responseCode != 200) {
                // A 401 means the token endpoint rejected the client, so it becomes the
                // SDPAPIException with code 4001 that Graph failures also raise. Other non-200
                // codes raise a plain Exception carrying the HTTP reason phrase.
                if (responseCode == 401) {
                    logger.log(Level.SEVERE, "Error while fetching access token for O365: {0} {1}", new String[]{String.valueOf(responseCode), conn.getResponseMessage()});
                    throw new SDPAPIException("o365.accesstoken.failure", 4001, "Connection failure");
                }
                logger.log(Level.SEVERE, "Error while fetching access token for O365: {0} {1}", new String[]{String.valueOf(responseCode), conn.getResponseMessage()});
                throw new Exception("Could not generate access token due to " + conn.getResponseMessage());
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Parses only the first line of the body, so the reply must be single-line JSON. A
            // missing access_token key yields an empty string rather than null, because optString
            // is used.
            JSONObject res = new JSONObject(in.readLine());
            accessToken = res.optString("access_token");
            in.close();
            logger.log(Level.INFO, "Access token fetched successfully for O365");
        } catch (UnknownHostException e) {
            logger.log(Level.SEVERE, "Error while generating access token for O365: ");
            e.printStackTrace();
            throw new UnknownHostException("Microsoft is not reachable, Kindly check the internet connection");
        } catch (Exception e) {
            // Any other failure, including the two exceptions thrown above, is logged and rethrown
            // unchanged.
            logger.log(Level.SEVERE, "Error while generating access token for O365: ");
            e.printStackTrace();
            throw e;
        }

        return accessToken;
    }

    private JSONObject getDataFromGraphAPI(String operation, String query, String tenantId, String clientId, String clientSecret, boolean isRetry, String paginationUrl) throws Exception {
        String stringURL = null;
        JSONObject o365DataFromAPI = new JSONObject();
        // Reuses the cached token and fetches one only when none is held.
        if (accessToken == null) {
            accessToken = getAccessToken(clientId, tenantId, clientSecret);
        }
        if (accessToken == null) {
            throw new SDPAPIException("o365.accesstoken.failure", 4001, "Connection failure");
        }

        try {
            stringURL = "https://graph.microsoft.com/v1.0/";

            if (operation != null) {
                stringURL = stringURL.concat(operation);
            }
            if (query != null) {
                stringURL = stringURL.concat("?$".concat(query));
            }
            if (paginationUrl != null) {
                stringURL = stringURL.concat("&$skiptoken=".concat(paginationUrl));
            }
            URL url = new URL(stringURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            int responseCode = conn.getResponseCode();

            logger.log(Level.INFO, "Response code for {0}?${1}: {2}", new String[]{operation, query, String.valueOf(responseCode)});

            // On 200, the page's value array and any nextLink are copied into the result; only the
            // first body line is parsed.
            if (responseCode == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                JSONObject res = new JSONObject(in.readLine());
                JSONArray value = res.optJSONArray("value");
                o365DataFromAPI.put("Result", "Success");
                o365DataFromAPI.put("value", value);

                if (res.keySet().contains("@odata.nextLink")) {
                    String nextURLString = res.optString("@odata.nextLink");
                    o365DataFromAPI.put("@odata.nextLink", nextURLString);
                }
            } else if (responseCode == 401 && !isRetry) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                JSONObject res = new JSONObject(in.readLine());
                conn.disconnect();
                if (res.has("error") && res.getJSONObject("error").has("code")) {
                    String errorCode = res.getJSONObject("error").optString("code");
                    // Only the InvalidAuthenticationToken code triggers a refresh. Any other 401
                    // error code, or a body without error.code, ends in the 4001 SDPAPIException.
                    if (errorCode.equalsIgnoreCase("InvalidAuthenticationToken")) {
                        // access token expired
                        logger.log(Level.INFO, "Access token expired for O365, trying to refresh the token for: {0}?${1}", new String[]{operation, query});
                        // Clearing the cached token makes the recursive call request a new one.
                        // Because that call passes isRetry true, a second 401 skips this branch
                        // and fails in the generic else branch, so there is at most one retry.
                        accessToken = null;
                        return getDataFromGraphAPI(operation, query, tenantId, clientId, clientSecret, true, paginationUrl);
                    } else {
                        logger.log(Level.SEVERE, "Error while fetching api data for: {0}?${1} Response code: {2} {3}", new String[]{operation, query, String.valueOf(responseCode),
                                conn.getResponseMessage()});
                        throw new SDPAPIException("o365.accesstoken.failure", 4001, "Connection failure");
                    }
                } else {
                    logger.log(Level.SEVERE, "Error while fetching api data for: {0}?${1} Response code: {2} {3}", new String[]{operation, query, String.valueOf(responseCode), conn.getResponseMessage()});
                    throw new SDPAPIException("o365.accesstoken.failure", 4001, "Connection failure");
                }
            } else {
                // Every other status, and a repeated 401, raises a generic Exception whose message
                // does not include the response body.
                logger.log(Level.SEVERE, "Exception while fetching api data for: {0}?${1} Response code: {2} {3}", new String[]{operation, query, String.valueOf(responseCode), conn.getResponseMessage()});
                throw new Exception("Error while fetching api data");
            }
        } catch (Exception e) {
            // The catch logs and rethrows everything, including the exceptions thrown inside the
            // try, so those failures are logged twice but keep their original type.
            logger.log(Level.SEVERE, "Exception while fetching api data for: {0}?${1} ", new String[]{operation, query});
            e.printStackTrace();
            throw e;
        }
        return o365DataFromAPI;
    }

    private boolean checkForPagination(JSONObject response) {
        if (response.has("@odata.nextLink")) {
            return true;
        }
        return false;
    }

    /**
     * Collects all pages of one Graph query into a single array. The first page is fetched without
     * a skiptoken. Each later page reuses the same operation and query and passes only the
     * $skiptoken value taken from the previous page's nextLink, so the URL is rebuilt here rather
     * than the link being followed as given.
     */
    private JSONArray getFullDataFromGraphAPI(String operation, String query, String tenantId, String clientId, String clientSecret) throws Exception {
        JSONArray fullResponse = new JSONArray();
        JSONObject response = getDataFromGraphAPI(operation, query, tenantId, clientId, clientSecret, false, null);
        fullResponse.putAll(response.optJSONArray("value"));
        // Loops until a page arrives without @odata.nextLink.
        while (checkForPagination(response)) {
            String URL = response.optString("@odata.nextLink");
            URI uri = new URI(URL);
            String skipToken = null;
            // Example: a nextLink ending in ?$select=id&$skiptoken=ABC splits into $select=id and
            // $skiptoken=ABC, giving skipToken ABC. getQuery returns the decoded query, so an
            // escaped token is passed on in decoded form.
            for (String param : uri.getQuery().split("&")) {
                if (param.startsWith("$skiptoken=")) {
                    skipToken = param.substring("$skiptoken=".length());
                    break;
                }
            }
            response = getDataFromGraphAPI(operation, query, tenantId, clientId, clientSecret, false, skipToken);
            fullResponse.putAll(response.getJSONArray("value"));
        }
        return fullResponse;
    }

    /**
     * Checks the credentials and reads the tenant's organization record, returning the Graph
     * result object extended with TenantId and TenantName from its first entry. The freshly
     * fetched token is stored in the cached field before the call, so getDataFromGraphAPI does not
     * fetch a second one.
     */
    public JSONObject getO365AccountDetails(String clientId, String tenantId, String clientSecret) throws Exception {
        String operation = "organization";
        String query = "select=id,displayName";
        JSONObject accountDetails = new JSONObject();

        try {
            accessToken = getAccessToken(clientId, tenantId, clientSecret);
            if (accessToken == null) {
                throw new Exception("Access token cannot be generated, please check the credentials or connection details for O365.");
            }
            accountDetails = getDataFromGraphAPI(operation, query, tenantId, clientId, clientSecret, false, null);
            if (accountDetails.has("Result") && accountDetails.getString("Result").equalsIgnoreCase("Success")) {
                JSONArray value = accountDetails.getJSONArray("value");
                // Only the first organization entry is used. An empty value array makes
                // getJSONObject(0) throw, and the catch below logs and rethrows that.
                String tenatId = value.getJSONObject(0).optString("id");
                String tenantName = value.getJSONObject(0).optString("displayName");
                accountDetails.put("Result", "Success");
                accountDetails.put("TenantId", tenatId);
                accountDetails.put("TenantName", tenantName);
                logger.log(Level.INFO, "O365AccountDetails is fetched");
            } else {
                logger.log(Level.INFO, "Exception while fetching O365AccountDetails");
                throw new Exception("Exception while fetching O365AccountDetails");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching O365AccountDetails");
            e.printStackTrace();
            throw e;
        }
        return accountDetails;
    }

    /**
     * Fetches all tenant domains, unfiltered and across all pages. The value received as clientId
     * goes into getFullDataFromGraphAPI's tenantId slot, and tenantId into its clientId slot.
     */
    public JSONArray getO365Domains(String clientId, String tenantId, String client_secret) throws Exception {
        String operation = "domains";
        String query = null;
        JSONArray domains = getFullDataFromGraphAPI(operation, query, clientId, tenantId, client_secret);
        return domains;
    }

    /**
     * Fetches subscribed SKUs with the unit counts and service plans that
     * TransformO365SubscribedSKU reads with strict getters. A field dropped from this select list
     * makes that transform throw.
     */
    public JSONArray getO365SubscribedSKU(String clientId, String tenantId, String client_secret) throws Exception {
        String operation = "subscribedSkus";
        String query = "select=accountName,accountId,skuId,prepaidUnits,consumedUnits,skuPartNumber,servicePlans";
        JSONArray subscriptions = getFullDataFromGraphAPI(operation, query, clientId, tenantId, client_secret);
        return subscriptions;
    }

    /**
     * Fetches all users with the properties TransformO365Users reads. Several of those reads use
     * get, which throws on a missing key, so those properties must stay in this select list.
     */
    public JSONArray getO365Users(String clientId, String tenantId, String client_secret) throws Exception {
        String operation = "users";
        String query = "select=accountEnabled,onPremisesImmutableId,assignedLicenses,id,officeLocation,preferredDataLocation,preferredLanguage,proxyAddresses,userPrincipalName,usageLocation,userType,streetAddress,city,postalCode,state,country,assignedPlans";
        JSONArray users = getFullDataFromGraphAPI(operation, query, clientId, tenantId, client_secret);
        return users;
    }

    /**
     * Turns each Graph domain into an object with a name key holding its id. Graph uses the fully
     * qualified domain name as a domain's id, and updateAccountDomain reads this name key.
     */
    private JSONArray TransformO365AccountDomains(JSONArray o365Data) throws Exception {
        JSONArray o365Domains = new JSONArray();
        if (!o365Data.isEmpty() && o365Data != null) {
            for (int i = 0; i < o365Data.length(); i++) {
                JSONObject domain = new JSONObject();
                domain.put("name", o365Data.optJSONObject(i).optString("id"));
                o365Domains.put(domain);
            }
        }
        return o365Domains;
    }

    /**
     * Renames Graph subscribedSku fields to the keys updateAccountLicenses reads and renders unit
     * counts as strings. Example: prepaidUnits enabled 25 with consumedUnits 20 gives ActiveUnits
     * "25" and ConsumedUnits "20", which updateAccountLicenses turns into 5 available units. Every
     * listed field is required; a missing one throws.
     */
    private JSONArray TransformO365SubscribedSKU(JSONArray o365Data) throws Exception {
        JSONArray subscriptions = new JSONArray();
        if (!o365Data.isEmpty() && o365Data != null) {
            for (int i = 0; i < o365Data.length(); i++) {
                JSONObject subscription = new JSONObject();
                subscription.put("AccountObjectId", o365Data.getJSONObject(i).getString("accountId"));
                subscription.put("AccountName", o365Data.getJSONObject(i).getString("accountName"));
                subscription.put("AccountSkuId", o365Data.getJSONObject(i).getString("skuId"));
                subscription.put("AccountSkuName", o365Data.getJSONObject(i).getString("skuPartNumber"));
                subscription.put("ActiveUnits", String.valueOf(o365Data.getJSONObject(i).getJSONObject("prepaidUnits").getLong("enabled")));
                subscription.put("ConsumedUnits", String.valueOf(o365Data.getJSONObject(i).getLong("consumedUnits")));
                subscription.put("WarningUnits", String.valueOf(o365Data.getJSONObject(i).getJSONObject("prepaidUnits").getLong("warning")));
                subscription.put("SuspendedUnits", String.valueOf(o365Data.getJSONObject(i).getJSONObject("prepaidUnits").getLong("suspended")));
                subscription.put("LockedOutUnits", String.valueOf(o365Data.getJSONObject(i).getJSONObject("prepaidUnits").getLong("lockedOut")));
                subscription.put("servicePlans", o365Data.getJSONObject(i).getJSONArray("servicePlans"));
                subscriptions.put(subscription);
            }
        }
        return subscriptions;
    }

    /**
     * Loads, in one query, every service linked to this account's license details, together with
     * the license detail rows and their SKUs. The joins are left joins starting from O365Services,
     * but the criteria on O365AccountLicenseDetail.ACCOUNTID keep only rows reached through this
     * account. TransformO365Users filters this DataObject in memory instead of querying once per
     * user.
     */
    private DataObject getAllO365AccountLicenses(Long accountId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("O365Services"));

        sql.addJoin(new Join("O365Services", "O365AccountLicenseServices", new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("O365AccountLicenseServices", "O365AccountLicenseDetail", new String[]{"O365ACCOUNTLICENSEDETAILID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("O365AccountLicenseDetail", "O365LicenseSKU", new String[]{"SKUID"}, new String[]{"SKUID"}, Join.LEFT_JOIN));

        sql.addSelectColumn(Column.getColumn("O365Services", "SERVICEID"));
        sql.addSelectColumn(Column.getColumn("O365Services", "SERVICEPLANID"));
        sql.addSelectColumn(Column.getColumn("O365Services", "SERVICENAME"));

        sql.addSelectColumn(Column.getColumn("O365AccountLicenseServices", "ID"));
        sql.addSelectColumn(Column.getColumn("O365AccountLicenseServices", "SERVICEID"));
        sql.addSelectColumn(Column.getColumn("O365AccountLicenseServices", "O365ACCOUNTLICENSEDETAILID"));

        sql.addSelectColumn(Column.getColumn("O365AccountLicenseDetail", "ID"));
        sql.addSelectColumn(Column.getColumn("O365AccountLicenseDetail", "SKUID"));

        sql.addSelectColumn(Column.getColumn("O365LicenseSKU", "SKUID"));
        sql.addSelectColumn(Column.getColumn("O365LicenseSKU", "SKUNAME"));
        sql.addSelectColumn(Column.getColumn("O365LicenseSKU", "O365SKUID"));

        sql.setCriteria(new Criteria(Column.getColumn("O365AccountLicenseDetail", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        return dataObject;
    }

    /**
     * Reshapes Graph users into the flat keys updateAccountUser reads and groups each user's
     * service plans under license names. Licenses are resolved from the rows stored by
     * updateAccountLicenses, so it must run after that step for the same account. An empty input
     * returns an empty array without querying.
     */
    private JSONArray TransformO365Users(Long accountId, JSONArray o365Data) throws Exception {
        JSONArray users = new JSONArray();
        if (o365Data.length() == 0) {
            return users;
        }
        DataObject allAccountLicense = getAllO365AccountLicenses(accountId);
        for (int i = 0; i < o365Data.length(); i++) {
            JSONObject user = new JSONObject();
            user.put("ObjectId", o365Data.getJSONObject(i).getString("id"));
            JSONObject currentObj = o365Data.getJSONObject(i);
            UUID guid = null;
            // A present, non-null onPremisesImmutableId is converted into ObjectGuId so that
            // updateAccountUser can match it against ADUserProps.OBJECTGUID.
            if (currentObj.has("onPremisesImmutableId") && currentObj.get("onPremisesImmutableId") != null && currentObj.get("onPremisesImmutableId") != JSONObject.NULL) {
                byte[] bytes = null;
                try {
                    // Decoding tries the standard Base64 alphabet first and the URL-safe alphabet
                    // second; a value that neither accepts aborts the whole transform.
                    bytes = Base64.getDecoder().decode(String.valueOf(currentObj.get("onPremisesImmutableId")));
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while decoding onPremisesImmutableId using Base64 decoder", e);
                    try {
                        bytes = Base64.getUrlDecoder().decode(String.valueOf(currentObj.get("onPremisesImmutableId")));
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception while decoding onPremisesImmutableId using getUrlDecoder", ex);
                        throw ex;
                    }
                }
                if (bytes == null) {
                    throw new Exception("Decoded onPremisesImmutableId is null");
                }
                // The first three GUID fields are stored little-endian in the immutable id
                if (bytes.length == 16) {
                    // Worked example of the byte swap: bytes 00 11 22 33, 44 55, 66 77, then 88
                    // through FF produce data1 0x33221100, data2 0x5544 and data3 0x7766, so the
                    // UUID reads 33221100-5544-7766-8899-aabbccddeeff. The last eight bytes are
                    // copied in order. A decoded length other than 16 leaves guid null.
                    int data1 = ((bytes[3] & 0xFF) << 24) | ((bytes[2] & 0xFF) << 16) | ((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF);
                    int data2 = ((bytes[5] & 0xFF) << 8) | (bytes[4] & 0xFF);
                    int data3 = ((bytes[7] & 0xFF) << 8) | (bytes[6] & 0xFF);
                    // data1 is shifted into the top 32 bits, so the sign extension from its cast
                    // is pushed out. data2 and data3 are masked and non-negative, so OR-ing them
                    // in cannot set higher bits.
                    long msb = ((long) data1 << 32) | ((long) data2 << 16) | data3;
                    long lsb = 0;
                    for (int it = 8; it < 16; it++) {
                        lsb = (lsb << 8) | (bytes[it] & 0xFF);
                    }
                    guid = new UUID(msb, lsb);
                }
            }
            // Stays null when the id was absent or did not decode to 16 bytes.
            user.put("ObjectGuId", guid != null ? guid.toString() : null);
            user.put("proxyaddresses", o365Data.getJSONObject(i).getJSONArray("proxyAddresses"));
            user.put("UserPrincipalName", o365Data.getJSONObject(i).optString("userPrincipalName"));
            user.put("BlockCredential", !o365Data.getJSONObject(i).getBoolean("accountEnabled"));
            user.put("ImmutableId", o365Data.getJSONObject(i).get("onPremisesImmutableId") != null ? o365Data.getJSONObject(i).get("onPremisesImmutableId").toString() : null);
            // Any present assignedLicenses array counts as licensed, an empty one included. The
            // value is the string "true" or "false", which updateAccountUser reads with
            // optBoolean.
            user.put("IsLicensed", o365Data.getJSONObject(i).optJSONArray("assignedLicenses") != null ? "true" : "false");
            // get throws for a missing key, so officeLocation and the other fields read this way
            // must appear in the users select list.
            user.put("Office", o365Data.getJSONObject(i).get("officeLocation") != null ? o365Data.getJSONObject(i).get("officeLocation").toString() : null);
            user.put("PreferredDataLocation", o365Data.getJSONObject(i).get("preferredDataLocation") != null ? o365Data.getJSONObject(i).get("preferredDataLocation").toString() : null);
            user.put("PreferredLanguage", o365Data.getJSONObject(i).get("preferredLanguage") != null ? o365Data.getJSONObject(i).get("preferredLanguage").toString() : null);
            user.put("SignInName", o365Data.getJSONObject(i).optString("userPrincipalName"));
            user.put("UsageLocation", o365Data.getJSONObject(i).optString("usageLocation"));
            user.put("UserType", o365Data.getJSONObject(i).optString("userType"));
            user.put("StreetAddress", o365Data.getJSONObject(i).get("streetAddress") != null ? o365Data.getJSONObject(i).get("streetAddress").toString() : null);
            user.put("City", o365Data.getJSONObject(i).optString("city"));
            user.put("PostalCode", o365Data.getJSONObject(i).get("postalCode") != null ? o365Data.getJSONObject(i).get("postalCode").toString() : null);
            user.put("State", o365Data.getJSONObject(i).get("state") != null ? o365Data.getJSONObject(i).get("state").toString() : null);
            user.put("Country", o365Data.getJSONObject(i).get("country") != null ? o365Data.getJSONObject(i).get("country").toString() : null);

            String userLicenses = null;

            // assignedPlans holds one entry per service plan the user has. Each entry carries a
            // servicePlanId that is matched against O365Services.SERVICEPLANID.
            JSONArray UserSubscriptions = o365Data.getJSONObject(i).getJSONArray("assignedPlans");
            JSONArray subscriptions = new JSONArray();
            // Maps a SKU name to the service names attributed to it. It is a HashMap, so the order
            // of Licenses in the output is not defined.
            java.util.Map<String, List<String>> subToServices = new java.util.HashMap<>();

            JSONObject userJson = o365Data.getJSONObject(i);
            JSONArray assignedLicenses = userJson.optJSONArray("assignedLicenses");

            java.util.ArrayList<Long> assignedLicenseList = new java.util.ArrayList<>();

            // Translates the user's Graph SKU ids into internal SKUID values through the O365SKUID
            // column stored by updateAccountLicenses. Unknown SKUs are skipped and each id is kept
            // once, so the list acts as a set.
            for (int k = 0; k < assignedLicenses.length(); k++) {
                JSONObject assignedLicense = assignedLicenses.getJSONObject(k);
                String skuId = assignedLicense.optString("skuId");

                Row o365LicenseSkuRow = allAccountLicense.getRow("O365LicenseSKU", new Criteria(Column.getColumn("O365LicenseSKU", "O365SKUID"), skuId, QueryConstants.EQUAL));
                Long skuIdLong = o365LicenseSkuRow != null ? o365LicenseSkuRow.getLong("SKUID") : null;

                if (skuIdLong != null && !assignedLicenseList.contains(skuIdLong)) {
                    assignedLicenseList.add(skuIdLong);
                }
            }

            // For each plan: find the service row, collect the account license detail ids linked
            // to it, and give the plan to the first linked license whose SKU the user is assigned.
            // Example: for a plan shared by two SKUs where the user holds only the second, the
            // plan is recorded under the second SKU's name.
            for (int j = 0; j < UserSubscriptions.length(); j++) {
                JSONObject UserSubscription = UserSubscriptions.getJSONObject(j);

                JSONObject subscription = new JSONObject();
                String servicePlanId = UserSubscription.optString("servicePlanId");
                String skuName = UserSubscription.optString("servicePlanId");

                Row o365ServiceRow = allAccountLicense.getRow("O365Services", new Criteria(Column.getColumn("O365Services", "SERVICEPLANID"), servicePlanId, QueryConstants.EQUAL));
                if (o365ServiceRow != null) {
                    Iterator o365AccountServiceRows = allAccountLicense.getRows("O365AccountLicenseServices", new Criteria(Column.getColumn("O365AccountLicenseServices", "SERVICEID"), o365ServiceRow.get("SERVICEID"), QueryConstants.EQUAL));

                    java.util.ArrayList<Long> o365AccountLicenseDetailIds = new java.util.ArrayList<>();
                    while (o365AccountServiceRows.hasNext()) {
                        Row o365AccountServiceRow = (Row) o365AccountServiceRows.next();
                        o365AccountLicenseDetailIds.add(o365AccountServiceRow.getLong("O365ACCOUNTLICENSEDETAILID"));
                    }

                    Iterator o365AccountLicenseDetailRows = allAccountLicense.getRows("O365AccountLicenseDetail", new Criteria(Column.getColumn("O365AccountLicenseDetail", "ID"), o365AccountLicenseDetailIds.toArray(), QueryConstants.IN));

                    boolean isSkuFound = false;
                    while (o365AccountLicenseDetailRows.hasNext()) {
                        Row o365AccountDetailRow = (Row) o365AccountLicenseDetailRows.next();
                        Long servicePlanSkuId = o365AccountDetailRow.getLong("SKUID");

                        // Skips licenses the account has but this user is not assigned.
                        if (!assignedLicenseList.contains(servicePlanSkuId)) {
                            continue;
                        }

                        Row o365LicenseSkuRow = allAccountLicense.getRow("O365LicenseSKU", new Criteria(Column.getColumn("O365LicenseSKU", "SKUID"), servicePlanSkuId, QueryConstants.EQUAL));
                        if (o365LicenseSkuRow == null) {
                            continue;
                        }

                        skuName = o365LicenseSkuRow.getString("SKUNAME");
                        subscription.put("LicenseName", skuName);

                        String serviceName = o365ServiceRow.getString("SERVICENAME");
                        // computeIfAbsent creates the list on the first service of a SKU. A
                        // service is added once per plan entry, so a repeated plan id would repeat
                        // the name.
                        subToServices.computeIfAbsent(skuName, k -> new java.util.ArrayList<>()).add(serviceName);
                        isSkuFound = true;
                        break;
                    }
                    // Plans with no matching assigned SKU, or with no known service, are left out
                    // of the output and only logged.
                    if (!isSkuFound) {
                        logger.log(Level.WARNING, "No O365 SKU found for service plan id: {0}", servicePlanId);
                    }
                } else {
                    logger.log(Level.WARNING, "No O365 Service found for service plan id: {0}", servicePlanId);
                }
            }

            // Builds the Licenses array in the shape updateAccountUser expects: each entry has a
            // LicenseName and a ServicePlanList of objects with a serviceName.
            for (java.util.Map.Entry<String, List<String>> entry : subToServices.entrySet()) {
                String sub = entry.getKey();
                List<String> services = entry.getValue();

                JSONArray servicePlansList = new JSONArray();
                for (String service : services) {
                    JSONObject serviceObj = new JSONObject();
                    serviceObj.put("serviceName", service);
                    servicePlansList.put(serviceObj);
                }

                JSONObject licenseObj = new JSONObject();
                licenseObj.put("LicenseName", sub);
                licenseObj.put("ServicePlanList", servicePlansList);
                subscriptions.put(licenseObj);
            }

            user.put("Licenses", subscriptions);
            users.put(user);
        }
        return users;
    }

    /**
     * Applies one transformed scan to an account in a fixed order. Domains go first, since
     * updateAccountUser looks up each user's account domain. Licenses go second, since
     * TransformO365Users resolves SKUs and services from the stored license rows. Then users are
     * transformed and saved, and the User entry of jsonObject is replaced in place with the
     * transformed array.
     */
    public void updateO365DiscoveryData(Long accountId, JSONObject jsonObject) throws Exception {
        logger.log(Level.INFO, "######:: Got the data from native function and data population started. ::######");

        logger.log(Level.INFO, "######:: Going to update the O365 Account Domain data. ::######");
        updateAccountDomain(accountId, jsonObject.getJSONArray("Domain"));
        logger.log(Level.INFO, "######:: O365 Account Domain data update successfully!!! ::######");

        logger.log(Level.INFO, "######:: Going to update the O365 Account Licenses data. ::######");
        updateAccountLicenses(accountId, jsonObject.getJSONArray("Subscription"));
        logger.log(Level.INFO, "######:: O365 Account Licenses data update successfully!!! ::######");

        logger.log(Level.INFO, "Going to transform O365 Account User Details");
        JSONArray users = jsonObject.optJSONArray("User");
        JSONArray transformedUsers = TransformO365Users(accountId, users);
        jsonObject.put("User", transformedUsers);
        logger.log(Level.INFO, "Transformed O365 Account User Details successfully");

        logger.log(Level.INFO, "######:: Going to update the O365 Account User data. ::######");
        updateAccountUser(accountId, jsonObject.getJSONArray("User"));
        logger.log(Level.INFO, "######:: O365 Account User data update successfully!!! ::######");

        logger.log(Level.INFO, "######:: O365 data population successfully done!!! ::######");

    }

    /**
     * Creates an hourly calendar schedule named O365_Tenant_ plus the tenant id that runs the
     * O365ScheduleTemplate workflow. The frequency is given in days and converted to an hour
     * period; for example, "7" gives a timePeriod of "168". A non-numeric frequency throws
     * NumberFormatException before anything is scheduled.
     */
    public DataObject addO365ScanSchedule(String o365TenantId, String o365ScheduleStartDate, String o365ScheduleFrequency) throws Exception {
        CalendarScheduler scheduler = new CalendarScheduler();
        String scheduleName = "O365_Tenant_" + o365TenantId;
        Properties prop = new Properties();
        prop.setProperty("scheduleName", scheduleName);
        prop.setProperty("workflowName", "O365ScheduleTemplate");
        long repeatHrs = Long.parseLong(o365ScheduleFrequency);
        // Converting days to hours
        repeatHrs = repeatHrs * 24;
        prop.setProperty("scheduleType", "Hourly");
        prop.setProperty("startDate", o365ScheduleStartDate);
        prop.setProperty("timePeriod", String.valueOf(repeatHrs));

        DataObject scheduleDO = scheduler.addSchedule(prop);
        return scheduleDO;
    }

    /**
     * Removes the calendar schedules with the given name, such as the one built by
     * addO365ScanSchedule.
     */
    public void deleteO365ScanSchedule(String scheduleName) throws Exception {
        new CalendarScheduler().deleteExistingCalendarSchedules(scheduleName);
    }

    /**
     * Maps a schedule id to the O365 account that owns it. Returns 0 when no account has that
     * schedule and also when the query fails, because exceptions are printed and not rethrown.
     */
    public long getO365ConfigId(Long schedule_Id) throws Exception {
        long accountId = 0L;
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("O365Account"));
            sql.addSelectColumn(Column.getColumn("O365Account", "ACCOUNTID"));
            Criteria c = new Criteria(Column.getColumn("O365Account", "SCHEDULE_ID"), schedule_Id, QueryConstants.EQUAL);
            sql.setCriteria(c);
            DataObject o365DO = DataAccessUtil.getInstance().get(sql);
            if (o365DO != null && !o365DO.isEmpty() && o365DO.containsTable("O365Account")) {
                accountId = (Long) o365DO.getFirstValue("O365Account", "ACCOUNTID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accountId;
    }

    /**
     * Loads the account with its Schedule, Task_Input and Periodic rows for one schedule id. All
     * joins are left joins keyed on SCHEDULE_ID, so the account row comes back even when the
     * scheduler rows are missing.
     */
    public DataObject getO365ScheduleFullData(Long schedule_id) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("O365Account"));
        String[] scheduleId = {"SCHEDULE_ID"};
        Join scheduleJoin = new Join("O365Account", "Schedule", scheduleId, scheduleId, Join.LEFT_JOIN);
        sql.addJoin(scheduleJoin);
        Join task_inputJoin = new Join("Schedule", "Task_Input", scheduleId, scheduleId, Join.LEFT_JOIN);
        sql.addJoin(task_inputJoin);
        Join periodicJoin = new Join("Schedule", "Periodic", scheduleId, scheduleId, Join.LEFT_JOIN);
        sql.addJoin(periodicJoin);
        sql.addSelectColumn(Column.getColumn("O365Account", "ACCOUNTID"));
        sql.addSelectColumn(Column.getColumn("O365Account", "SCHEDULE_ID"));
        sql.addSelectColumn(Column.getColumn("Schedule", "*"));
        sql.addSelectColumn(Column.getColumn("Task_Input", "*"));
        sql.addSelectColumn(Column.getColumn("Periodic", "*"));
        Criteria cri = new Criteria(Column.getColumn("O365Account", "SCHEDULE_ID"), schedule_id, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Replaces the account's domain links with the scanned set. All existing O365AccountDomain
     * rows for the account are deleted first; then each domain name is resolved to a domain
     * record, created when absent, and linked again. Domain records themselves are never deleted
     * here. Because the deletion runs before any insert, a failure midway leaves only the domains
     * linked so far, and the exception is rethrown.
     */
    private void updateAccountDomain(Long accountId, JSONArray scannedDomainArray) throws Exception {
        try {
            JSONObject[] domainInfoArray;
            String domainName;
            long domainInfoId;
            deleteO365Domains(accountId);
            if (scannedDomainArray.length() > 0) {
                domainInfoId = 0L;
                domainName = null;
                JSONObject jsonResult;
                int scannedDomainArrayLength = scannedDomainArray.length();
                for (int i = 0; i < scannedDomainArrayLength; i++) {
                    // Getting domain info from the API
                    domainName = ((JSONObject) scannedDomainArray.get(i)).getString("name");
                    domainInfoArray = getDomainDetails(domainName);

                    if (domainInfoArray != null && domainInfoArray.length > 0) {
                        // Reuses the first matching domain record.
                        domainInfoId = domainInfoArray[0].optLong("id");
                    } else {
                        // If domain not already in table, adding to table
                        jsonResult = saveO365Details("domain", new JSONObject().put("name", domainName), "ADD", null);
                        domainInfoId = jsonResult.optLong("id");
                    }
                    // updating domain to O365Account_Domain table
                    JSONObject domainJson = new JSONObject();
                    domainJson.put("o365_account", new JSONObject().put("id", accountId));
                    domainJson.put("domain", new JSONObject().put("id", domainInfoId));
                    saveO365Details("o365_account_domain", domainJson, "ADD", null);
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating O365 Domains: {0}", new String[]{e.getMessage()});
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Lists domain records whose name equals domainName; returns null when the API returned no
     * data.
     */
    private JSONObject[] getDomainDetails(String domainName) throws Exception {
        JSONObject searchRule = new JSONObject();
        searchRule.put("field", "name");
        searchRule.put("values", domainName);
        searchRule.put("condition", "eq");
        APIRequest apireq = SDPAPIUtil.invokeListAPICall("domain", (new JSONObject()).put("search_criteria", searchRule), null, null, true, false);
        return apireq.er.getData() != null ? (JSONObject[]) apireq.er.getData() : null;
    }

    /**
     * Deletes every domain link of the account; a null id is a no-op.
     */
    private void deleteO365Domains(Long accountId) throws Exception {
        if (accountId != null) {
            Criteria cri = new Criteria(Column.getColumn("O365AccountDomain", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(cri);
        }
    }

    /**
     * Rebuilds the account's license data from the transformed subscriptions. Existing
     * O365AccountLicenseDetail rows for the account are deleted first. Each SKU is then added or
     * updated in o365_license_sku with a display name and its Graph SKU id, and a fresh account
     * license detail is added with the unit counts. Each service plan is then made sure to exist
     * in o365_service and linked to that detail with its provisioning status.
     */
    private void updateAccountLicenses(Long accountId, JSONArray scannedArray) throws Exception {
        try {
            deleteO365AccountSubscription(accountId);
            if (scannedArray.length() > 0) {
                JSONObject json = new JSONObject();
                JSONObject o365_license_sku = new JSONObject();
                JSONObject o365AccountlicenseSku = new JSONObject();
                JSONObject servicesMapperJson = new JSONObject();
                JSONObject subcriptionMapperJson = new JSONObject();
                // Optional mapper files under ../conf/o365, relative to the working directory. The
                // subscription mapper maps a lowercased SKU name to a display name. The display
                // mapper maps a lowercased SKU name to an object that maps lowercased service plan
                // names to descriptions. A missing file is only logged and leaves the empty
                // mapper, so names fall back to the raw Graph values.
                String subcriptionMapperJsonFile = "o365_subscription_mapper.json";
                String simpleScriptConf = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "o365" + File.separator + subcriptionMapperJsonFile;
                if (new File(simpleScriptConf).exists()) {
                    String sampleScripts = CommonUtil.getInstance().readFile(simpleScriptConf, false);
                    subcriptionMapperJson = new JSONObject(sampleScripts);
                } else {
                    logger.log(Level.INFO, "O365_subscription_mapper File not found. {0}", new String[]{simpleScriptConf});
                }
                String serviceMapperJsonFile = "o365_license_sku_display_mapper.json";
                simpleScriptConf = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "o365" + File.separator + serviceMapperJsonFile;
                if (new File(simpleScriptConf).exists()) {
                    String sampleScripts = CommonUtil.getInstance().readFile(simpleScriptConf, false);
                    servicesMapperJson = new JSONObject(sampleScripts);
                } else {
                    logger.log(Level.INFO, "O365_service_mapper File not found. {0}", new String[]{simpleScriptConf});
                }
                String licenseName = null;
                JSONObject result[];
                String compare;
                String display_name;
                JSONArray servicePlanArray;
                JSONObject jsonResult;
                JSONObject o365Service;
                JSONObject[] serviceResult;
                int servicePlanArrayLegth;

                int scannedArrayLength = scannedArray.length();
                // The JSONObjects created above are reused for every subscription, so a key set in
                // one pass stays on later passes unless it is overwritten.
                for (int i = 0; i < scannedArrayLength; i++) {
                    json = (JSONObject) scannedArray.get(i);
                    licenseName = json.optString("AccountSkuName");

                    o365_license_sku.put("sku_name", licenseName);
                    o365AccountlicenseSku.put("o365_license_sku", o365_license_sku);
                    o365AccountlicenseSku.put("o365_account", new JSONObject().put("id", accountId));
                    o365AccountlicenseSku.put("active_units", json.getLong("ActiveUnits"));
                    o365AccountlicenseSku.put("consumed_units", json.getLong("ConsumedUnits"));
                    // Available units are active minus consumed, floored at zero, and zero when
                    // nothing is active. Examples: 25 active and 20 consumed gives 5; 10 active
                    // and 12 consumed gives 0; 0 active gives 0. getLong parses the unit strings
                    // produced by TransformO365SubscribedSKU.
                    o365AccountlicenseSku.put("available_units", ((json.getLong("ActiveUnits") != 0) && (json.getLong("ActiveUnits") >= json.getLong("ConsumedUnits"))) ? (json.getLong("ActiveUnits") - json.getLong("ConsumedUnits")) : 0L);
                    o365AccountlicenseSku.put("suspended_units", json.optString("SuspendedUnits"));
                    o365AccountlicenseSku.put("warning_units", json.optString("WarningUnits"));
                    o365AccountlicenseSku.put("lockedout_units", json.optString("LockedOutUnits"));

                    // changing the Display Name Getting License Info from table
                    result = getO365License(licenseName);
                    compare = licenseName.toLowerCase();

                    // optString with a null default tells a missing mapping apart from a present
                    // one. Mapper keys must be lowercase because the SKU name is lowercased before
                    // the lookup. Example: AccountSkuName "ABC" uses the mapper entry "abc" when
                    // present, otherwise "ABC".
                    display_name = subcriptionMapperJson.optString(compare, null) != null ? subcriptionMapperJson.getString(compare) : licenseName;
                    o365_license_sku.put("display_name", display_name);

                    // Adding license sku id to o365_license_sku
                    o365_license_sku.put("o365_skuid", json.optString("AccountSkuId"));
                    // updating license name to O365AccountLicenseDetail table
                    // If license not already in table, adding to table
                    if (result != null && result.length != 0) {
                        // An existing SKU record is updated under its id, so the new display name
                        // and SKU id overwrite the old values. The account license detail is
                        // always added as new, because the old ones were deleted above.
                        o365_license_sku.put("id", result[0].optString("id"));
                        jsonResult = saveO365Details("o365_license_sku", o365_license_sku, "UPDATE", Long.parseLong(result[0].optString("id")));
                        jsonResult = saveO365Details("o365_account_license_detail", o365AccountlicenseSku, "ADD", null);
                    } else {
                        // For a new SKU, the detail is added only when the SKU save returned data;
                        // the detail embeds the same o365_license_sku object.
                        jsonResult = saveO365Details("o365_license_sku", o365_license_sku, "ADD", null);
                        if (jsonResult != null) {
                            jsonResult = saveO365Details("o365_account_license_detail", o365AccountlicenseSku, "ADD", null);
                        }
                    }
                    servicePlanArray = json.getJSONArray("servicePlans");
                    o365Service = new JSONObject();
                    servicePlanArrayLegth = servicePlanArray.length();
                    for (int j = 0; j < servicePlanArrayLegth; j++) {
                        json = (JSONObject) servicePlanArray.get(j);
                        String serviceName = json.getString("servicePlanName");
                        display_name = serviceName;
                        // Service descriptions come from the display mapper entry for this SKU,
                        // keyed by lowercased service plan name; without an entry, the Graph
                        // service plan name is used.
                        JSONObject serviceJson = servicesMapperJson.optJSONObject(licenseName.toLowerCase());
                        if (serviceJson != null) {
                            compare = serviceName.toLowerCase();
                            display_name = serviceJson.optString(compare, null) != null ? serviceJson.getString(compare) : serviceName;
                        }

                        // updating services to the table
                        o365Service.put("name", serviceName);
                        o365Service.put("service_type", json.getString("appliesTo"));
                        o365Service.put("service_plan", json.getString("servicePlanId"));
                        o365Service.put("description", display_name);

                        JSONObject o365AccountLicenseService = new JSONObject();
                        // Links the service to the license detail saved just above, using the id
                        // from that save's result.
                        o365AccountLicenseService.put("o365_account_license_detail", new JSONObject().put("id", jsonResult.get("id")));
                        o365AccountLicenseService.put("o365_service", o365Service);
                        o365AccountLicenseService.put("provisioning_status", json.getString("provisioningStatus"));

                        // If service not already in table, adding to table
                        serviceResult = getO365Service(serviceName);

                        // The link is saved in both branches; a new o365_service record is created
                        // first only when no service with this name exists. The link embeds the
                        // service by name, plan id, type and description rather than by id.
                        if (serviceResult != null && serviceResult.length > 0) {
                            saveO365Details("o365_account_license_service", o365AccountLicenseService, "ADD", null);
                        } else {
                            JSONObject resultService = saveO365Details("o365_service", o365Service, "ADD", null);
                            if (resultService != null) {
                                saveO365Details("o365_account_license_service", o365AccountLicenseService, "ADD", null);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating O365 Subscriptions: {0}", new String[]{e.getMessage()});
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Deletes all license detail rows of the account before the rescan rebuilds them; a null id is
     * a no-op.
     */
    private void deleteO365AccountSubscription(Long accountId) throws Exception {
        if (accountId != null) {
            Criteria cr = new Criteria(Column.getColumn("O365AccountLicenseDetail", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(cr);
        }
    }

    /**
     * Matches an AD-imported user by object GUID. The value is wrapped in braces and upper-cased
     * before being compared with OBJECTGUID; for example, 33221100-5544-7766-8899-aabbccddeeff
     * becomes {33221100-5544-7766-8899-AABBCCDDEEFF}. Returns the first SDUser id found, or null.
     */
    private Long getUserIdForObjectGuid(String objectGuId) throws Exception {

        Long userId = null;
        objectGuId = "{" + objectGuId.toUpperCase() + "}";
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SDUser"));
        Join join_aduserprop = new Join("SDUser", "ADUserProps", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
        sql.addJoin(join_aduserprop);
        sql.setCriteria(new Criteria(Column.getColumn("ADUserProps", "OBJECTGUID"), objectGuId, QueryConstants.EQUAL));
        sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sql.addSelectColumn(Column.getColumn("ADUserProps", "USERID"));
        DataObject userDO = DataAccessUtil.getInstance().get(sql);
        modifyUserSelectQueryForMSP(sql);
        if (userDO.containsTable("SDUser")) {
            userId = (Long) userDO.getFirstRow("SDUser").get("USERID");
        }
        return userId;
    }

    /**
     * Extension hook that does nothing here. A subclass returned by getInstance can override it to
     * add criteria or joins to user lookups; getUserIdForEmailId applies it before running its
     * query.
     */
    protected void modifyUserSelectQueryForMSP(SelectQuery sql) {}

    /**
     * First matching step in updateAccountUser: reuses the portal user already linked to this
     * Graph object id in O365Users, from any account.
     */
    private Long getUserIdForO365ObjectId(String objectId) throws Exception {
        Long userId = null;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("O365Users"));
        sql.setCriteria(new Criteria(Column.getColumn("O365Users", "OBJECTID"), objectId, QueryConstants.EQUAL));
        sql.addSelectColumn(Column.getColumn("O365Users", "ID"));
        sql.addSelectColumn(Column.getColumn("O365Users", "USERID"));
        DataObject userDO = DataAccessUtil.getInstance().get(sql);
        if (userDO.containsTable("O365Users")) {
            userId = (Long) userDO.getFirstRow("O365Users").get("USERID");
        }
        return userId;
    }

    /**
     * Finds a portal user whose contact e-mail equals emailId exactly, going from SDUser to
     * AaaUser to AaaUserContactInfo to AaaContactInfo. Returns the first SDUser id, or null.
     */
    private Long getUserIdForEmailId(String emailId) throws Exception {
        Long portalUserId = null;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SDUser"));

        Join join_aaauser = new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
        sql.addJoin(join_aaauser);

        Join join_aaausercontactinfo = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
        sql.addJoin(join_aaausercontactinfo);

        Join join_aaacontactinfo = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN);
        sql.addJoin(join_aaacontactinfo);

        Criteria cri = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, QueryConstants.EQUAL);
        sql.setCriteria(cri);

        sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        modifyUserSelectQueryForMSP(sql);

        DataObject userDO = DataAccessUtil.getInstance().get(sql);
        if (userDO.containsTable("SDUser")) {
            portalUserId = (Long) userDO.getFirstRow("SDUser").get("USERID");
        }
        return portalUserId;
    }

    /**
     * Finds the o365_account_domain link for an account and domain name, which ties a user to the
     * domain of its principal name. Returns null when updateAccountDomain stored no such link.
     */
    private Long getO365AccountDomainId(Long accountId, String domainName) throws Exception {
        Long accountDomainId = null;
        JSONObject searchRule = new JSONObject();
        searchRule.put("field", "o365_account.id");
        searchRule.put("values", accountId);
        searchRule.put("condition", "eq");

        JSONArray searchChildren = new JSONArray();
        JSONObject searchRuleChild = new JSONObject();
        searchRuleChild.put("field", "domain.name");
        searchRuleChild.put("values", domainName);
        searchRuleChild.put("condition", "eq");
        searchRuleChild.put("logical_operator", "and");
        searchChildren.put(searchRuleChild);
        searchRule.put("children", searchChildren);

        APIRequest apireq = SDPAPIUtil.invokeListAPICall("o365_account_domain",
                (new JSONObject()).put("search_criteria", searchRule), null, null, true, false
        );
        JSONObject[] result = apireq.er.getData() != null ? (JSONObject[]) apireq.er.getData() : null;
        if (result != null && result.length > 0) {
            accountDomainId = result[0].getLong("id");
        }
        return accountDomainId;
    }

    /**
     * Upserts an o365_user record for every scanned user that can be matched to a portal user,
     * then writes their license and service links and a summary. Finally it deletes O365Users rows
     * of the account whose portal user was not matched in this scan. Graph users that match no
     * portal user are skipped and get no record.
     */
    private void updateAccountUser(Long accountId, JSONArray scannedUserArray) throws Exception {
        try {
            ArrayList<Long> userList = new ArrayList<Long>();
            int scannedUserArrayLength = scannedUserArray.length();
            if (scannedUserArrayLength > 0) {
                String operation = null;
                Long o365UserId = null;
                Long userId = null;
                String licenseName = null;
                JSONObject json = new JSONObject();
                String userLicenses = null;
                String licenseDisplayName = null;
                JSONObject result[];
                JSONArray userServiceArray = null;
                JSONArray serviceArray = null;
                int serviceArrayLength;
                JSONArray licenseArray = null;
                JSONObject[] accountLicenseArray;
                JSONObject o365_user_license;
                JSONObject userJson = null;
                JSONObject skuResult;
                int licenseArrayLength;
                int userServicesCount = 0;

                // Per-user state is reset at the top of each pass so values from the previous user
                // do not carry over into this one.
                for (int i = 0; i < scannedUserArrayLength; i++) {
                    operation = "ADD";
                    o365UserId = null;
                    userId = null;
                    userLicenses = null;
                    licenseDisplayName = null;
                    userServicesCount = 0;
                    userJson = new JSONObject();
                    json = (JSONObject) scannedUserArray.get(i);
                    // Portal user matching runs in this order and stops at the first hit: Graph
                    // object id already in O365Users, then on-premises object GUID in ADUserProps,
                    // then alternate e-mail addresses, then proxy addresses.
                    if (json.optString("ObjectId") != null && !"".equals(json.optString("ObjectId"))) {
                        userId = getUserIdForO365ObjectId(json.optString("ObjectId"));
                    }
                    if (userId == null && json.optString("ObjectGuId") != null && !"".equals(json.optString("ObjectGuId"))) {
                        userId = getUserIdForObjectGuid(json.optString("ObjectGuId"));
                    }
                    if (userId == null && json.has("AlternateEmailAddresses") && !json.isNull("AlternateEmailAddresses") && json.optJSONArray("AlternateEmailAddresses") != null) {
                        int altMailLength = json.optJSONArray("AlternateEmailAddresses").length();
                        if (altMailLength > 0) {
                            for (int j = 0; j < altMailLength; j++) {
                                userId = getUserIdForEmailId((String) json.optJSONArray("AlternateEmailAddresses").get(j));
                                if (userId != null) {
                                    break;
                                }
                            }
                        }
                    }
                    if (userId == null && json.has("proxyaddresses") && !json.isNull("proxyaddresses") && json.optJSONArray("proxyaddresses") != null) {
                        int proxyAddLength = json.optJSONArray("proxyaddresses").length();
                        if (proxyAddLength > 0) {
                            for (int j = 0; j < proxyAddLength; j++) {
                                String[] proxyAddressArray = ((String) json.optJSONArray("proxyaddresses").get(j)).split(":");
                                userId = getUserIdForEmailId(proxyAddressArray[1].trim());
                                if (userId != null) {
                                    break;
                                }
                            }
                        }
                    }
                    if (userId != null) {
                        // Every matched user id is remembered so that the final cleanup keeps its
                        // O365Users rows.
                        userList.add(userId);
                        userJson.put("user", new JSONObject().put("id", userId));

                        // An existing o365_user for this portal user and account turns the save
                        // into an UPDATE of that record.
                        JSONObject searchRule = new JSONObject();
                        searchRule.put("field", "user.id");
                        searchRule.put("values", userId);
                        searchRule.put("condition", "eq");

                        JSONArray searchChildren = new JSONArray();
                        JSONObject searchRuleChild = new JSONObject();
                        searchRuleChild.put("field", "o365_account.id");
                        searchRuleChild.put("values", accountId);
                        searchRuleChild.put("condition", "eq");
                        searchRuleChild.put("logical_operator", "and");
                        searchChildren.put(searchRuleChild);
                        searchRule.put("children", searchChildren);

                        APIRequest apireq = SDPAPIUtil.invokeListAPICall("o365_user",
                                (new JSONObject()).put("search_criteria", searchRule), null, null, true, false
                        );
                        JSONObject[] dataArray = apireq.er.getData() != null ? (JSONObject[]) apireq.er.getData() : null;
                        if (dataArray != null && dataArray.length > 0) {
                            operation = "UPDATE";
                            o365UserId = dataArray[0].getLong("id");
                        }
                        Long accountDomainId = getO365AccountDomainId(accountId, json.optString("UserPrincipalName").split("@")[1]);
                        if (accountDomainId != null) {
                            userJson.put("o365_account_domain", new JSONObject().put("id", accountDomainId));
                        }
                        userJson.put("o365_account", new JSONObject().put("id", accountId));
                        userJson.put("block_credential", json.optBoolean("BlockCredential"));
                        userJson.put("immutable_id", json.optString("ImmutableId"));
                        userJson.put("is_licensed", json.optBoolean("IsLicensed"));
                        userJson.put("object_id", json.optString("ObjectId"));
                        userJson.put("office", json.optString("Office"));
                        userJson.put("overall_provisioning_status", json.optString("OverallProvisioningStatus"));
                        userJson.put("preffered_data_location", json.optString("PreferredDataLocation"));
                        userJson.put("preffered_language", json.optString("PreferredLanguage"));
                        userJson.put("proxy_address", json.optJSONArray("proxyaddresses"));
                        userJson.put("sign_in_name", json.optString("SignInName"));
                        userJson.put("usage_location", json.optString("UsageLocation"));
                        userJson.put("user_principal_name", json.optString("UserPrincipalName"));
                        userJson.put("user_type", json.optString("UserType"));
                        userJson.put("street", json.optString("StreetAddress"));
                        userJson.put("city", json.optString("City"));
                        userJson.put("postal_code", json.optString("PostalCode"));
                        userJson.put("state", json.optString("State"));
                        userJson.put("country", json.optString("Country"));

                        // The saved record's id becomes the parent of the user-license rows below.
                        userJson = saveO365Details("o365_user", userJson, operation, o365UserId);
                        o365UserId = userJson.optLong("id");
                        licenseArray = json.optJSONArray("Licenses");
                        if (licenseArray != null && licenseArray.length() > 0) {
                            licenseArrayLength = licenseArray.length();
                            for (int j = 0; j < licenseArrayLength; j++) {
                                operation = "ADD";
                                JSONObject licenseObject = (JSONObject) licenseArray.get(j);
                                licenseName = licenseObject.optString("LicenseName");
                                if (licenseName != null && !"".equals(licenseName)) {
                                    // If License not exist in the table, then adding it.
                                    result = getO365License(licenseName);
                                    // A license name unknown to o365_license_sku is added with the
                                    // name as its display name, so every user license has a
                                    // display name to list.
                                    if (result != null && result.length > 0) {
                                        licenseDisplayName = result[0].getString("display_name");
                                    } else {
                                        JSONObject o365_license_sku = new JSONObject();
                                        o365_license_sku.put("sku_name", licenseName);
                                        o365_license_sku.put("display_name", licenseName);
                                        skuResult = saveO365Details("o365_license_sku", o365_license_sku, "ADD", null);
                                        licenseDisplayName = skuResult.getString("display_name");
                                    }
                                    // Builds a comma-separated summary of display names; for
                                    // example, "A" then "B" gives "A, B".
                                    if (userLicenses == null) {
                                        userLicenses = licenseDisplayName;
                                    } else {
                                        userLicenses = userLicenses + ", " + licenseDisplayName;
                                    }

                                    o365_user_license = new JSONObject();
                                    o365_user_license.put("o365_user", new JSONObject().put("id", o365UserId));

                                    // Links the user license to this account's license detail for
                                    // the SKU name, using the first match.
                                    accountLicenseArray = getO365AccountLicense(accountId, licenseName);
                                    o365_user_license.put("o365_account_license_detail", new JSONObject().put("id", accountLicenseArray[0].getLong("id")));

                                    userServiceArray = new JSONArray();
                                    serviceArray = licenseObject.optJSONArray("ServicePlanList");
                                    if (serviceArray != null && serviceArray.length() > 0) {
                                        serviceArrayLength = serviceArray.length();
                                        for (int k = 0; k < serviceArrayLength; k++) {
                                            // Services are referenced by name only, as produced by
                                            // TransformO365Users.
                                            userServiceArray.put(new JSONObject().put("o365_service", new JSONObject().put("name", ((JSONObject) serviceArray.get(k)).getString("serviceName"))));
                                        }
                                    }
                                    o365_user_license.put("o365_user_services", userServiceArray);
                                    saveO365Details("o365_user_license", o365_user_license, operation, null);
                                    // Counts services across all of the user's licenses for
                                    // user_services_count.
                                    userServicesCount = userServicesCount + serviceArray.length();
                                }
                            }
                        }
                        // A second update stores the summary fields after the license rows exist;
                        // its payload carries only these two fields.
                        userJson = new JSONObject();
                        userJson.put("user_licenses", userLicenses);
                        userJson.put("user_services_count", userServicesCount);
                        saveO365Details("o365_user", userJson, "UPDATE", o365UserId);
                    }
                }
                // Removes users of this account that are no longer matched. The step is skipped
                // when no user matched, so a scan with no matches keeps the existing rows.
                if (!userList.isEmpty()) {
                    deleteO365AccountUser(accountId, userList);
                }
            } else {
                // An empty scan removes every O365Users row of the account, since the empty list
                // adds no NOT IN filter.
                logger.log(Level.INFO, "Scanned user data is empty so removing user data of the O365 account.");
                deleteO365AccountUser(accountId, userList);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating O365 Users: {0}", new String[]{e.getMessage()});
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Deletes O365Users rows of the account, except those whose USERID is in userList when that
     * list is non-empty. Example: account 5 with userList [10, 11] deletes the rows of account 5
     * for every other user id.
     */
    private void deleteO365AccountUser(Long accountId, ArrayList<Long> userList) throws Exception {
        if (accountId != null) {
            Criteria cri = new Criteria(Column.getColumn("O365Users", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
            if (!userList.isEmpty()) {
                cri = cri.and(new Criteria(Column.getColumn("O365Users", "USERID"), userList.toArray(), QueryConstants.NOT_IN));
            }
            ResourcesUtil.getInstance().delete(cri);
        }
    }

    /**
     * Starts a background discovery for the account unless its status is already In Progress, and
     * returns at once. The thread receives the current helpdesk and user ids because thread-local
     * values do not carry into a new thread. Any exception, including one from an account without
     * a status, becomes a FAILED message in the result instead of being thrown.
     */
    public APIResult syncNow(Long accountId, String operationName) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
        try {
            // Reads through the shared instance rather than this object, so a registered subclass
            // performs the read.
            JSONObject accountObject = getInstance().getO365AccountCredential(accountId);
            String accountStatus = accountObject.optJSONObject("o365_account").optJSONObject("status").optString("name");
            if (!"In Progress".equals(accountStatus)) {
                Long helpDeskId = MDHThreadLocal.getHelpdesk();
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                O365DiscoveryThread o365dt = new O365DiscoveryThread(accountId, operationName, helpDeskId, userId);
                o365dt.setName("O365FullDiscoveryThread");
                o365dt.start();
            } else {
                em.addLocalizedMesasge(MessageType.FAILED, "sdp.scanstatus.scanalreadyinititated.displayname");
            }
        } catch (Exception ex) {
            em.addLocalizedMesasge(MessageType.FAILED, ex.getMessage());
            logger.log(Level.INFO, ex.getMessage(), ex);
            ex.printStackTrace();
        } finally {
            // Messages are attached in finally so that the result carries them on every path.
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    /**
     * Runs one full synchronous scan: reads the stored credentials, marks the account In Progress,
     * gets a token, pulls domains, SKUs and users from Graph, transforms them and stores them
     * through updateO365DiscoveryData. It returns last_sync_time, a Success status and scan
     * comments for the caller to apply. On failure it only logs and rethrows, so this method
     * leaves the In Progress status it set in place.
     */
    public JSONObject syncNowOperation(Long accountId) throws Exception {
        try {
            JSONObject resultJson = new JSONObject();
            JSONObject object = getO365AccountCredential(accountId);
            if (object == null || object.isEmpty()) {
                logger.log(Level.SEVERE, "Credentials not configured, please check the credentials or connection details for O365.");
                throw new Exception("Credentials not configured, please check the credentials or connection details for O365.");
            }
            String clientId = object.getJSONObject("o365_account").getString("client_id");
            String tenantId = object.getJSONObject("o365_account").getString("tenant_id");
            String client_secret = object.getJSONObject("o365_account").getString("client_secret");
            // sync now operation initiated, updated status as In Progress
            updateO365AccountStatus(accountId, "In Progress", null);

            // Stores a fresh token in the cached field so every Graph call of this scan starts
            // with it; getDataFromGraphAPI refreshes an expired token once per call.
            accessToken = getAccessToken(clientId, tenantId, client_secret);
            if (accessToken == null) {
                throw new Exception("Access token cannot be generated, please check the credentials or connection details for O365.");
            }

            JSONObject discoveryJsonObject = getO365DataUsingGraphAPI(clientId, tenantId, client_secret);

            String status = "Success";
            JSONObject o365TransformedJsonObj = graphAPIResponseTransformer(discoveryJsonObject);
            updateO365DiscoveryData(accountId, o365TransformedJsonObj);
            String comments = "Successfully Scanned.";

            resultJson.put("last_sync_time", System.currentTimeMillis());
            resultJson.put("status", new JSONObject().put("name", status));
            resultJson.put("scan_comments", comments);

            return resultJson;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while performing Sync Now: {0}", new String[]{e.getMessage()});
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Fetches the three data sets in sequence into the Domain, Subscription and User keys. This
     * parameter list starts with tenantId while syncNowOperation passes clientId first. The
     * getO365* methods then forward their first two arguments into getFullDataFromGraphAPI's
     * tenantId and clientId slots in reverse order. The two swaps cancel, so the real tenant and
     * client ids reach getDataFromGraphAPI in their named places; changing only one side would
     * send the client id as the tenant.
     */
    private JSONObject getO365DataUsingGraphAPI(String tenantId, String clientId, String clientSecret) throws Exception {
        JSONObject discoveryJsonObject = new JSONObject();
        logger.log(Level.INFO, "Going to fetch O365 Account Domain Details");
        discoveryJsonObject.put("Domain", getO365Domains(clientId, tenantId, clientSecret));
        logger.log(Level.INFO, "O365 Account Domain Details fetched successfully");

        logger.log(Level.INFO, "Going to fetch O365 Account Subscription Details");
        discoveryJsonObject.put("Subscription", getO365SubscribedSKU(clientId, tenantId, clientSecret));
        logger.log(Level.INFO, "O365Account Subscription Details fetched successfully");

        logger.log(Level.INFO, "Going to fetch O365 Account User Details");
        discoveryJsonObject.put("User", getO365Users(clientId, tenantId, clientSecret));
        logger.log(Level.INFO, "O365Account User Details fetched successfully");
        return discoveryJsonObject;
    }

    /**
     * Builds the object that updateO365DiscoveryData consumes, with the same three keys as the raw
     * Graph data.
     */
    private JSONObject graphAPIResponseTransformer(JSONObject o365DataFromAPI) throws Exception {
        JSONObject transformedData = new JSONObject();

        logger.log(Level.INFO, "Going to transform O365 Account Domain Details");
        JSONArray domains = o365DataFromAPI.optJSONArray("Domain");
        JSONArray transformedDomain = TransformO365AccountDomains(domains);
        transformedData.put("Domain", transformedDomain);
        logger.log(Level.INFO, "Transformed O365 Account Domain Details successfully");

        logger.log(Level.INFO, "Going to transform O365 Account Subscription Details");
        JSONArray subs = o365DataFromAPI.optJSONArray("Subscription");
        JSONArray transformedSubs = TransformO365SubscribedSKU(subs);
        transformedData.put("Subscription", transformedSubs);
        logger.log(Level.INFO, "Transformed O365 Account Subscription Details successfully");

        // Users are transformed later, once the account licenses are stored
        transformedData.put("User", o365DataFromAPI.optJSONArray("User"));
        return transformedData;
    }

    /**
     * Adds license_services, a comma-joined list of service descriptions sorted by service name,
     * and license_services_count to each account license entry in place, then returns the same
     * array. Each entry triggers one list call that requests at most 100 rows.
     */
    public JSONArray addServicesDataForAccountLicense(JSONArray jsonArray) throws Exception {
        JSONObject searchRule;
        APIRequest apireq;
        JSONObject[] jsonObject;
        int jsonArrayLength = jsonArray.length();
        for (int i = 0; i < jsonArrayLength; i++) {
            long licenseId = ((JSONObject) jsonArray.get(i)).optLong("id");
            JSONObject listInfo = new JSONObject();
            listInfo.put("row_count", 100);
            listInfo.put("start_index", 0);
            listInfo.put("sort_field", "o365_service.name");
            listInfo.put("sort_order", "asc");
            listInfo.put("get_total_count", true);
            searchRule = new JSONObject();
            searchRule.put("field", "o365_account_license_detail.id");
            searchRule.put("values", licenseId);
            searchRule.put("condition", "eq");
            listInfo.put("search_criteria", searchRule);
            apireq = SDPAPIUtil.invokeListAPICall("o365_account_license_service", listInfo, null, null, true, false
            );
            jsonObject = apireq.er.getData() != null ? (JSONObject[]) apireq.er.getData() : null;
            String licenseServices = null;
            int jsonObjectLength = jsonObject.length;
            for (int j = 0; j < jsonObjectLength; j++) {
                if (jsonObject[j].optJSONObject("o365_service").optString("description") != null) {
                    if (licenseServices != null) {
                        licenseServices = licenseServices + "," + jsonObject[j].optJSONObject("o365_service").optString("description");
                    } else {
                        licenseServices = jsonObject[j].optJSONObject("o365_service").optString("description");
                    }
                }
            }
            ((JSONObject) jsonArray.get(i)).put("license_services", licenseServices);
            ((JSONObject) jsonArray.get(i)).put("license_services_count", jsonObject.length);
        }
        return jsonArray;
    }

    /**
     * Wraps getGraphJSONData in an API result; exceptions are logged and an APIResult is still
     * returned.
     */
    public APIResult fetchGraphData(Long accountId, String operationName) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
        try {
            er.setData(getGraphJSONData(accountId));
            er.addMessages(em);
        } catch (Exception ex) {
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            ex.printStackTrace();
        }
        return new APIResult(er);
    }

    /**
     * Builds chart data: for each service description linked to the account's users, the number of
     * distinct O365 users holding it, sorted ascending by that count. Each non-grouped column is
     * wrapped in MAX so the query stays valid with GROUP BY on DESCRIPTION.
     */
    private JSONObject[] getGraphJSONData(Long accountId) throws Exception {
        JSONArray graphArray = new JSONArray();
        // Creates a new instance of SelectQuery
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("O365UserServices"));
        // Joining with Services
        String[] serviceId = {"SERVICEID"};
        Join serviceJoin = new Join("O365UserServices", "O365Services", serviceId, serviceId, Join.LEFT_JOIN);
        sql.addJoin(serviceJoin);
        // Joining with User Licenses
        String[] userLicenseId = {"O365USERLICENSEID"};
        Join userLicenseJoin = new Join("O365UserServices", "O365UserLicenses", userLicenseId, userLicenseId, Join.LEFT_JOIN);
        sql.addJoin(userLicenseJoin);
        // Joining with User
        Join userJoin = new Join("O365UserLicenses", "O365Users", new String[]{"O365USERID"}, new String[]{"ID"}, Join.LEFT_JOIN);
        sql.addJoin(userJoin);
        // Select columns
        Column o365UserServices = Column.getColumn("O365UserServices", "O365USERSERVICEID").maximum();
        o365UserServices.setColumnAlias("O365USERSERVICEID");
        sql.addSelectColumn(o365UserServices);
        Column o365Services = Column.getColumn("O365Services", "SERVICEID").maximum();
        o365Services.setColumnAlias("SERVICEID");
        sql.addSelectColumn(o365Services);
        Column o365ServiceName = Column.getColumn("O365Services", "DESCRIPTION").maximum();
        o365ServiceName.setColumnAlias("DESCRIPTION");
        sql.addSelectColumn(o365ServiceName);
        Column o365UserLicenses = Column.getColumn("O365UserLicenses", "O365USERLICENSEID").maximum();
        o365UserLicenses.setColumnAlias("O365USERLICENSEID");
        sql.addSelectColumn(o365UserLicenses);
        Column o365User = Column.getColumn("O365Users", "ID");
        o365User = o365User.distinct();
        o365User = o365User.count();
        o365User.setColumnAlias("Count");
        sql.addSelectColumn(o365User);
        //Sort column
        sql.addSortColumn(new SortColumn(o365User, true));
        // Criteria
        Criteria cri = new Criteria(Column.getColumn("O365Users", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        // Group By 
        java.util.List<Column> list = new ArrayList<Column>(1);
        list.add(Column.getColumn("O365Services", "DESCRIPTION"));
        GroupByClause gbc = new GroupByClause(list);
        sql.setGroupByClause(gbc);
        // Range
        Range range = new Range(1, 0);
        sql.setRange(range);

        // Rows are read back using the same Column objects as in the select, so rebuilding or
        // re-aliasing those columns changes the keys.
        CVTableModel cvModel = AssetSelectQueryUtil.getInstance().getCVModel(sql);
        int rowCount = cvModel.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            JSONObject graphJSON = new JSONObject();
            HashMap row = (HashMap) cvModel.getRow(i);
            graphJSON.put("service_name", (String) row.get(o365ServiceName));
            // The distinct count is read back as an Integer.
            graphJSON.put("count", (Integer) row.get(o365User));
            graphArray.put(graphJSON);
        }
        // Copies into a plain array because the API response data is set as JSONObject[].
        int len = graphArray.length();
        JSONObject[] graphJsonArray = new JSONObject[len];
        for (int i = 0; i < len; i++) {
            graphJsonArray[i] = graphArray.getJSONObject(i);
        }
        return graphJsonArray;
    }

    /**
     * Loads a user's license rows with their account license detail and SKU display name; left
     * joins keep the user row when it has no licenses.
     */
    private DataObject getO365UserLicenseInfo(Long o365UserId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(new Table("O365Users"));
        query.addJoin(new Join("O365Users", "O365UserLicenses", new String[]{"ID"}, new String[]{"O365USERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("O365UserLicenses", "O365AccountLicenseDetail", new String[]{"O365ACCOUNTLICENSEDETAILID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("O365AccountLicenseDetail", "O365LicenseSKU", new String[]{"SKUID"}, new String[]{"SKUID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("O365Users", "ID"));
        query.addSelectColumn(Column.getColumn("O365UserLicenses", "O365USERLICENSEID"));
        query.addSelectColumn(Column.getColumn("O365UserLicenses", "O365ACCOUNTLICENSEDETAILID"));

        query.addSelectColumn(Column.getColumn("O365AccountLicenseDetail", "ID"));
        query.addSelectColumn(Column.getColumn("O365AccountLicenseDetail", "SKUID"));

        query.addSelectColumn(Column.getColumn("O365LicenseSKU", "SKUID"));
        query.addSelectColumn(Column.getColumn("O365LicenseSKU", "DISPLAYNAME"));

        Criteria criteria = new Criteria(Column.getColumn("O365Users", "ID"), o365UserId, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * Loads the services of one user license with their names and descriptions.
     */
    private DataObject getO365UserServicesInfo(Long userLicenseId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(new Table("O365UserLicenses"));
        query.addJoin(new Join("O365UserLicenses", "O365UserServices", new String[]{"O365USERLICENSEID"}, new String[]{"O365USERLICENSEID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("O365UserServices", "O365Services", new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("O365UserLicenses", "O365USERLICENSEID"));
        query.addSelectColumn(Column.getColumn("O365UserServices", "O365USERSERVICEID"));
        query.addSelectColumn(Column.getColumn("O365UserServices", "SERVICEID"));

        query.addSelectColumn(Column.getColumn("O365Services", "SERVICEID"));
        query.addSelectColumn(Column.getColumn("O365Services", "SERVICENAME"));
        query.addSelectColumn(Column.getColumn("O365Services", "DESCRIPTION"));

        Criteria criteria = new Criteria(Column.getColumn("O365UserLicenses", "O365USERLICENSEID"), userLicenseId, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(query);
    }

    public APIResult fetchUserLicensesServicesDetails(Long o365UserId, String operationName) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
        try {
            JSONObject licenseJSON = getUserLicensesServicesDetails(o365UserId);
            er.setData(licenseJSON);
            er.addMessages(em);
        } catch (Exception ex) {
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            ex.printStackTrace();
        }
        return new APIResult(er);
    }

    /**
     * Returns a map from license display name to the descriptions of the services under that
     * license, for one O365 user. It runs one extra services query per license row. Two licenses
     * that share a display name end up as one key holding the later list.
     */
    private JSONObject getUserLicensesServicesDetails(Long o365UserId) throws Exception {
        JSONObject licenseServicesJSON = new JSONObject();
        DataObject userLicenseDo = getO365UserLicenseInfo(o365UserId);
        if (userLicenseDo.containsTable("O365UserLicenses")) {
            JSONArray serviceArray = new JSONArray();
            String licenseName = null;
            String serviceName = null;
            java.util.Iterator rows = userLicenseDo.getRows("O365UserLicenses");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                serviceArray = new JSONArray();
                // Resolves the SKU through the license detail row and then its display name, both
                // filtered in memory within the same DataObject.
                long skuId = (Long) userLicenseDo.getValue("O365AccountLicenseDetail", "SKUID", new Criteria(Column.getColumn("O365AccountLicenseDetail", "ID"), row.get("O365ACCOUNTLICENSEDETAILID"), QueryConstants.EQUAL));
                licenseName = (String) userLicenseDo.getValue("O365LicenseSKU", "DISPLAYNAME", new Criteria(Column.getColumn("O365LicenseSKU", "SKUID"), Long.valueOf(skuId), QueryConstants.EQUAL));

                DataObject userServicesDo = getO365UserServicesInfo((Long) row.get("O365USERLICENSEID"));
                if (userServicesDo.containsTable("O365UserServices")) {
                    java.util.Iterator serviceRows = userServicesDo.getRows("O365UserServices");
                    while (serviceRows.hasNext()) {
                        Row serviceRow = (Row) serviceRows.next();
                        serviceName = (String) userServicesDo.getValue("O365Services", "DESCRIPTION", new Criteria(Column.getColumn("O365Services", "SERVICEID"), serviceRow.get("SERVICEID"), QueryConstants.EQUAL));
                        serviceArray.put(serviceName);
                    }
                }
                licenseServicesJSON.put(licenseName, serviceArray);
            }
        }
        return licenseServicesJSON;
    }

    /**
     * Declares license_services as a string and license_services_count as an int in the fields
     * meta, matching the keys that addServicesDataForAccountLicense adds. The fields object is
     * changed in place and put back under the same key.
     */
    public void modifyLicenseDetailsMetaInfo(APIRequest apiRequest, JSONObject metaInfo, Entity entity) throws Exception {
        JSONObject temp = metaInfo.getJSONObject("fields");

        JSONObject jObject = new JSONObject();
        jObject.put("type", "string");
        jObject.put("partial_field", false);
        temp.put("license_services", jObject);

        jObject = new JSONObject();
        jObject.put("type", "int");
        jObject.put("partial_field", false);
        temp.put("license_services_count", jObject);

        metaInfo.put("fields", temp);
    }

    /**
     * Deletes O365Users rows for the given portal user ids across all accounts; a null or empty
     * array deletes nothing.
     */
    public void deleteO365User(Long[] userIds) throws Exception{
        if(userIds != null && userIds.length > 0){
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("O365Users", "USERID"), userIds, QueryConstants.IN));
        }
    }
}
