/*
 * Calls the DC server's REST API and sets up TLS trust for those calls. Each public fetch or
 * schedule method builds a path under /dcapi or /emsapi and a header map (the API key as
 * Authorization, usually a DC user agent, sometimes a versioned Accept or Content-Type), then
 * hands both to performHttpGet or performHttpPost. The perform methods put getDCBaseURL() in front
 * of the path, add query parameters, headers and an optional body, and pass the request to
 * sendAPICall. Callers cast the result to JSONObject or JSONArray. Most wrappers catch their
 * exceptions and return null, so null covers both transport failures and some error replies.
 */
package com.calvodex.servicedesk.asset.dc;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.HttpDeleteWithBody;
import com.calvodex.servicedesk.setup.util.SDPTrustManager;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no fields of its own besides the logger, so an instance carries no per-call state between
 * requests.
 */
public class DCAPIChannel {
	private static Logger logger=Logger.getLogger(DCAPIChannel.class.getName());

	/**
	 * It fetches the details of the DC product from Product Meta API
	 * @return : JSONObject of the fetched data from the api
	 */
	public JSONObject getProductMeta(String apikey){
		try{
			logger.log(Level.INFO,"getDCProductMeta :: Entry");
			String url = "/dcapi/productMeta";
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Accept","application/productMeta.v1+json");
			headers.put("Authorization", apikey);
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			JSONObject response = (JSONObject)performHttpGet(url,headers,null);
			// A missing or empty body counts as failure and returns null, so callers need only a
			// null check.
			if(response==null || response.isEmpty()){
				logger.log(Level.INFO,"getDCProductMeta :: no response received: {0}",new Object[]{response});
				return null;
			}
			// The API reports failure through errorCode or errorMsg fields in an ordinary JSON
			// body; either field yields null instead of passing the error object on.
			if (response.has("errorCode") || response.has("errorMsg")){
				logger.log(Level.INFO,"getDCProductMeta :: error Response : {0}",new Object[]{response});
				return null;
			}
			// Stores the server's FIPS flag as a side effect of a successful fetch; getBoolean
			// throws if the field is absent, and the catch below turns that into a null return.
			UEMMetaDataUtil.setIsFIPSEnabled(response.getBoolean("isFIPSModeEnabled"));
			return response;
		}
		catch(Exception e){
			logger.log(Level.INFO,"Error in getProductMeta");
			e.printStackTrace();
		}
		finally {
			logger.log(Level.INFO,"getDCProductMeta :: Exit");
		}
		return null;
	}
	
	/**
	 * It fetches the details of the user from DC User Meta API
	 * @return : JSONObject of the fetched data from the api
	 */
	public JSONObject getUserMeta(String apikey){
		JSONObject response =  null;
		try{
			logger.log(Level.INFO,"getDCUserMeta :: Entry");
			String url = "/dcapi/uac/userMeta";
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", apikey);
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			// Unlike getProductMeta, the body is returned unchecked, so an error object from the
			// API reaches the caller; null comes back only after an exception.
			response = (JSONObject)performHttpGet(url,headers,null);
		}
		catch(Exception e){
			logger.log(Level.INFO,"Error in getUserMeta");
			e.printStackTrace();
		}
		finally {
			logger.log(Level.INFO,"getDCUserMeta :: Exit");
		}
		return response;
	}
	
	public Long getDCCustomerID(String customerName) throws Exception {
		String servletURL = "/dcapi/customers?fields=customerName%2CcustomerID"; //NO I18n
		// Runs outside the try, so a failure in this first request propagates to the caller, while
		// later parse errors are only logged.
		String response=getResponseFromDCGet(servletURL, DCCommonUtil.getInstance().getDCApiKey());
		try {
	    	int dcBuild = UEMMetaDataUtil.getBuildNumber();
	    	JSONArray customerJson=null;
	        // An IAM0002 error on builds 113240105 and later triggers exactly one retry, after the
	        // API key is read again from DCCommonUtil.
	        if(response.contains("errorCode") && response.contains("IAM0002") && dcBuild >= 113240105) {
	        	String apiKey = DCCommonUtil.getInstance().getDCApiKey();
	        	response = this.getResponseFromDCGet(servletURL, apiKey);
	        }
	        // The customer list may arrive wrapped in an object under customers or as a bare
	        // array; a body that starts with { and ends with } is taken as the wrapped form.
	        if(response.startsWith("{") && response.endsWith("}")) {
	        	JSONObject customerObj = new JSONObject(response);
	        	customerJson = (JSONArray) customerObj.get("customers");
	        }
	        else {
	        	customerJson = new JSONArray(response);
	        }

    		// Names match without regard to case and the first match wins; for example, a request
    		// for acme matches a customer named ACME. If nothing matches, the loop ends and null
    		// is returned.
    		for (int i = 0; i < customerJson.length(); i++) {
    			JSONObject customerData = customerJson.getJSONObject(i);
    			if(customerData.getString("customerName").equalsIgnoreCase(customerName)) {
    				// customerID is read as a plain Object and turned into text, so both a JSON
    				// number and a numeric string parse into the Long.
    				String customerID=String.valueOf(customerData.get("customerID"));
    				Long id= new Long(customerID);
    				return id;
    			}
    		}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error while getting the CustoemrID {0}", new Object[]{e});
		}
		return null;
	}
	
	/**
	 * It gets the details of EOS message from UEM Server
	 * @param apikey : API Key to authenticate the user
	 * @return : JSONObject of the fetched data from the api
	 */
	public JSONObject getDCEOSMessage(String apikey) {
		try{
			logger.log(Level.INFO,"getDCEOSMessage :: inside");
			String url = "/dcapi/serverUpdates/eosVersion/details";
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", apikey);
			// No User-Agent header is sent here, unlike the other DC calls, and the body is
			// returned as is, including any error object.
			JSONObject response = (JSONObject)performHttpGet(url,headers,null);
			logger.log(Level.INFO,"getDCEOSMessage :: Response : {0}",new Object[]{response});
			return response;
		}
		catch(Exception e){
			logger.log(Level.INFO,"Error in getDCEOSMessage");
			e.printStackTrace();
			logger.log(Level.INFO,"getDCEOSMessage:: out");
		}
		return null;
	}
	
	/**
	 * It fetches the schedule details from API
	 * @return : JSONObject of the fetched data from the api
	 */
	public JSONObject getScheduleInfo(){
		try{
			String url = "/dcapi/inventory/scheduleScan";
			HashMap<String, String> headers = new HashMap<String, String>();
			// The key comes from DCBundlingUtil rather than from a parameter, so this call needs
			// no input from the caller.
			headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			headers.put("Content-Type", "application/getScheduleScan.v1+json");
			JSONObject response = (JSONObject)performHttpGet(url, headers, null);
			return response;
		}
		catch(Exception ex){
			logger.log(Level.INFO,"Error in getScheduleInfoForJobID");
			ex.printStackTrace();
		}
		return null;
	}
	
	public Long getJobIDForSchedule(Long scheduleID) {
		try {
			String url = "/dcapi/inventory/scheduleScan/jobID/"+scheduleID; // No I18n
			HashMap<String, String> headers = new HashMap<>();
			headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			headers.put("Content-Type", "application/getScheduleScan.v1+json"); // No I18N
			JSONObject response = (JSONObject)performHttpGet(url, headers, null);
			logger.log(Level.INFO,"jobObj : {0}",new Object[]{response});
			// A jobID of 0 is treated like a missing jobID; for example, {"jobID":0} and {} both
			// give null, so null means the schedule has no job.
			if (response != null && response.has("jobID")) { //No I18N
				Long jobID = response.getLong("jobID"); //No I18N
				if (jobID.equals(0L)) {
					return null;
				}
				return jobID;
			}
			logger.log(Level.INFO,"job obj for schedule ID : {0}",new Object[]{response});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * It creates the schedule scan from UEM server
	 * @param scheduleInfo : JSONObject of new value to be added
	 * @return : JSONObject of the fetched data from the api
	 */
	public JSONObject createUEMSchedule(JSONObject scheduleInfo){
		try{
			String url = "/dcapi/inventory/scheduleScan?scanType=inventoryscan";
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/addScheduleValues.v1+json");
			headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			// The schedule JSON becomes the POST body; the reply is cast to JSONObject, so a
			// non-object reply throws and ends as null in the catch.
			return (JSONObject)performHttpPost(url, headers, null, new StringEntity(scheduleInfo.toString(), ContentType.APPLICATION_JSON));
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * It disables or enable the schedule scan values
	 * @param id : Schedule id to be updated
	 * @param isDisable : true to disable, false to enable
	 * @return : JSONObject of success message
	 */
	public JSONObject disableEnableUEMSchedule(Long id, boolean isDisable) {
		try{
			// A null id returns null before any request is made, which callers cannot tell apart
			// from a failed call.
			if (id == null) {
				return null;
			}
			// The id goes into the path and the flag picks the action; for example, id 12 with
			// isDisable true posts to /dcapi/inventory/scheduleScan/12/disable.
			String url = isDisable?"/dcapi/inventory/scheduleScan/"+id+"/disable":"/dcapi/inventory/scheduleScan/"+id+"/enable"; //NO I18N
			HashMap<String, String> headers = new HashMap<>();
			headers.put("Authorization", DCBundlingUtil.getDCAPIKey()); //NO I18N
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT); //NO I18N
			String contentType = isDisable? "application/disableSchedule.v1+json":"application/enableSchedulev1+json"; //NO I18N
			headers.put("Content-Type", contentType); //NO I18N
			// Posts with no body and no query parameters, since the path alone carries the action.
			return (JSONObject)performHttpPost(url, headers, null, null);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * It fetches the available time zone data from the API
	 * @return : JSONArray of the fetched data from the api
	 */
	public JSONArray getTimeZones() throws Exception {
		try{
			JSONArray responseArray = null;
			String url = "/emsapi/timezones";
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			// The result type is checked because the /emsapi path can answer with an error object
			// instead of an array.
			Object responseObject = performHttpGet(url, headers, null);
			if (responseObject instanceof JSONObject) {
				JSONObject response = (JSONObject) responseObject;
				if (response != null && response.has("errorCode")) {
					logger.log(Level.INFO, "Error Response : {0}",new Object[]{response});
					// Only error code IAM0027 leads to a second try on the /dcapi path with the
					// same headers; any other error code leaves responseArray null, and null is
					// returned.
					if ("IAM0027".equals(response.getString("errorCode"))) {
						url = "/dcapi/timezones";
						responseArray = (JSONArray) performHttpGet(url, headers, null);
					}
				}
			} else {
				responseArray=(JSONArray)responseObject;
			}
			if(responseArray==null){
				return null;
			}
			return responseArray;
		}
		catch(Exception ex){
			// Every exception is caught here, including a failed array cast on the fallback reply,
			// so the method returns null instead of throwing.
			logger.log(Level.INFO,"Exception while getting timezonesL {0}",new Object[]{ex.getMessage()});
		}
		return null;
	}

	/**
	 * Builds a GET against getDCBaseURL() plus a path that must begin with /; any other path
	 * throws before a request is made. Query parameters are added through URIBuilder and headers
	 * are set one per map key. The result of sendAPICall is returned as Object so callers can cast
	 * it to JSONObject or JSONArray.
	 */
	public Object performHttpGet(String apiURL, HashMap<String, String> httpHeaders, HashMap<String, String> parameters) throws Exception {
		String baseUrl = getDCBaseURL();
		if (apiURL.startsWith("/")) {
			URIBuilder uriBuilder = new URIBuilder(baseUrl+apiURL);
			if (parameters != null) {
				for (String key : parameters.keySet()) {
					uriBuilder.addParameter(key, parameters.get(key));
				}
			}
			HttpGet method = new HttpGet(uriBuilder.build());
			if (httpHeaders != null) {
				for (String key : httpHeaders.keySet()) {
					method.setHeader(key, httpHeaders.get(key));
				}
			}
			return sendAPICall(method);
		}	
		else throw new Exception("Invalid URL while performing HTTP GET");
	}

	/**
	 * Works like performHttpGet but for PUT, and attaches the body as the entity only when one is
	 * given.
	 */
	public JSONObject performHttpPut(String apiURL, HashMap<String, String> httpHeaders, HashMap<String, String> parameters, StringEntity body) throws Exception {
		String baseUrl = getDCBaseURL(); //No I18N
		if (apiURL.startsWith("/")) { //No I18N
			URIBuilder uriBuilder = new URIBuilder(baseUrl+apiURL);
			if (parameters != null) {
				for (String key : parameters.keySet()) {
					uriBuilder.addParameter(key, parameters.get(key));
				}
			}
			HttpPut method = new HttpPut(uriBuilder.build());
			if (httpHeaders != null) {
				for (String key : httpHeaders.keySet()) {
					method.setHeader(key, httpHeaders.get(key));
				}
			}
			if (body != null) {
				method.setEntity(body);
			}
			return sendAPICall(method);
		}
		else throw new Exception("Invalid URL while performing HTTP GET");
	}

	/**
	 * Works like performHttpPut but returns Object. A null body sends a POST with no entity, which
	 * disableEnableUEMSchedule relies on.
	 */
	public Object performHttpPost(String apiURL, HashMap<String, String> httpHeaders, HashMap<String, String> parameters, StringEntity body) throws Exception {
		String baseURL = getDCBaseURL(); //No I18N
		if (apiURL.startsWith("/")) { //No I18N
			URIBuilder uriBuilder = new URIBuilder(baseURL+apiURL);
			if (parameters != null) {
				for (String key : parameters.keySet()) {
					uriBuilder.addParameter(key, parameters.get(key));
				}
			}
			HttpPost method = new HttpPost(uriBuilder.build());
			if (httpHeaders != null) {
				for (String key : httpHeaders.keySet()) {
					method.setHeader(key, httpHeaders.get(key));
				}
			}
			if (body != null) {
				method.setEntity(body);
			}
			return sendAPICall(method);
		}
		else throw new Exception("Invalid URL while performing HTTP GET");
	}

	/**
	 * Uses HttpDeleteWithBody so a DELETE can carry an entity; unlike the other perform methods it
	 * takes no query parameters, so any must already be in apiURL.
	 */
	public JSONObject performHttpDelete(String apiURL, HashMap<String, String> httpHeaders, StringEntity body) throws Exception {
		String baseURL = getDCBaseURL(); // No I18N
		if (apiURL.startsWith("/")) { // No I18N
			URIBuilder uriBuilder = new URIBuilder(baseURL+apiURL);
			HttpDeleteWithBody method = new HttpDeleteWithBody(uriBuilder.build());
			if (httpHeaders != null) {
				for (String key : httpHeaders.keySet()) {
					method.setHeader(key, httpHeaders.get(key));
				}
			}
			if (body != null) {
				method.setEntity(body);
			}
			return sendAPICall(method);
		}
		else throw new Exception("Invalid URL while performing HTTP GET"); //No I18N
	}

	/**
	 * Installs a socket factory on the builder. It uses the module's custom trust store when
	 * PKIXPathUtil has one and the IS_CUSTOM_TRUSTSTORE DC parameter is true. Otherwise it builds
	 * one from the bundled runtime's jssecacerts or cacerts file, wrapped in SDPTrustManager. If
	 * the thread has no helpdesk id, the default is set for the lookups and the captured value is
	 * restored in finally. Errors are logged and swallowed.
	 */
	public void setSSLHandshakeToHttpClient(HttpClientBuilder builder, String moduleName) { // No I18N
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
	    try {
	    	if(currHelpdeskId==null){
	    		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
	    	}
	    	String isCustomTruststore = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
	    	// The connection-test module name forces this flag to true, so that module's custom
	    	// store is used whenever one is configured, whatever the saved DC parameter says.
	    	if(moduleName.equals("DCAPIChannel-testAndSaveConnection")){
	    		isCustomTruststore = "true";
	    	}
	        if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName) && isCustomTruststore.equals("true")) {
				builder.setSSLSocketFactory(new SSLConnectionSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule(moduleName), null));
			} else {
				logger.log(Level.INFO,"https mode - using standard");
				String keyStoreFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator;
				File file = new File(keyStoreFilePath + "jssecacerts");
				// jssecacerts is preferred when present in the bundled jre/lib/security folder,
				// with cacerts as the fallback, in the same order the JSSE default uses.
				if (file.exists()) {
					keyStoreFilePath = keyStoreFilePath + "jssecacerts";
				} else {
					keyStoreFilePath = keyStoreFilePath + "cacerts";
				}
				try (FileInputStream fin = new FileInputStream(keyStoreFilePath)) {
					KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
					keyStore.load(fin, "changeit".toCharArray());
					SSLContext sc = SSLContext.getInstance("TLS");
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init(keyStore);

					// The first trust manager of the default algorithm is taken as the X509 one
					// and handed to SDPTrustManager, so the wrapper receives a manager backed by
					// this keystore.
					X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
					SDPTrustManager tm = new SDPTrustManager(defaultTrustManager);
					sc.init(null, new TrustManager[]{tm}, null);
					builder.setSSLSocketFactory(new SSLConnectionSocketFactory(sc.getSocketFactory(), null));
				} catch (Exception ex) {
					ex.printStackTrace();
					// Rethrown only so that the outer catch logs it; on failure no socket factory
					// is set here and the builder keeps whatever it had before.
					throw ex;
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while setting SSL Handshake to HttpClient : {0}",new Object[]{e.getMessage()});
	    }
	    finally {
	    	// Restores the value captured at entry, which may be null, so a default id set above
	    	// does not leak into the caller's thread.
	    	MDHThreadLocal.setHelpdeskId(currHelpdeskId);
		}
	}

	/**
	 * Passes skipDCParamUpdate as false, so the IS_CUSTOM_TRUSTSTORE decision is always saved.
	 */
	public void setTrustStoreForUEM(String protocol, String serverName, Long serverPort, boolean isCustomTrustStoreConfigured, String moduleName, JSONObject paramMap) throws Exception { //No I18N
		setTrustStoreForUEM(protocol, serverName, serverPort, isCustomTrustStoreConfigured, moduleName, paramMap, false);
	}

	/**
	 * Decides whether the module should use a custom trust store for this server, adds, updates or
	 * removes that store through PKIXPathUtil, and records the result in the IS_CUSTOM_TRUSTSTORE
	 * DC parameter unless skipDCParamUpdate is true.
	 */
	public void setTrustStoreForUEM(String protocol, String serverName, Long serverPort, boolean isCustomTrustStoreConfigured, String moduleName, JSONObject paramMap, boolean skipDCParamUpdate) throws Exception { //No I18N
		try {
			// Any protocol other than https is treated as http.
			if (protocol.equals("https")) {
				protocol = "https"; //No I18N
			} else {
				protocol = "http"; //No I18N
			}
			// serverPort.toString() throws on a null port, which ends in the catch below before
			// any trust store change.
			Long.parseLong(serverPort.toString());
			serverName = SecurityUtil.getInstance().removeURLCharacters(serverName);
			String isCustomTrustStoreDCParam = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE"); //No I18N
			if ("https".equals(protocol)) { //No I18N
				if (!isCustomTrustStoreConfigured) {
					// When the caller does not say a custom store is configured, one is assumed
					// only if the server matches the saved UEM configuration and the DC parameter
					// is already true.
					isCustomTrustStoreConfigured = DCCommonUtil.getInstance().isSameUEMConfiguration(protocol,serverName,serverPort.toString()) && isCustomTrustStoreDCParam.equals("true");
				}
				JSONObject hStatusResponse = PKIXPathUtil.getInstance().getHandshakeStatus(serverName, serverPort.intValue(), null);
				// A custom store is added or updated only when the handshake check reports status
				// failed, type warning and code 4001, and a custom store is wanted; any other
				// outcome removes the module's store and records false.
				if (hStatusResponse.has("status") && "failed".equals(hStatusResponse.optString("status")) && hStatusResponse.has("type") && "warning".equals(hStatusResponse.optString("type")) && hStatusResponse.has("code") && 4001l == Long.parseLong(hStatusResponse.optString("code")) && isCustomTrustStoreConfigured) {
					// The flag passed on is true when the module has no store yet and false when
					// one already exists.
					if (!PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName)) {
						PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(moduleName, serverName, serverPort.intValue(), true, null, paramMap);
					} else {
						PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(moduleName, serverName, serverPort.intValue(), false, null, paramMap);
					}
					isCustomTrustStoreDCParam = "true";
				} else {
					if (PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName)) {
						PKIXPathUtil.getInstance().removeCustomTrustStore(moduleName, null, paramMap);
					}
					isCustomTrustStoreDCParam = "false";
				}
			} else {
				// Over plain http a leftover custom store is removed; if there is none, the DC
				// parameter keeps the value read above.
				if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName)) {
					PKIXPathUtil.getInstance().removeCustomTrustStore(moduleName, null, paramMap);
					isCustomTrustStoreDCParam = "false";
				}
			}
			// With skipDCParamUpdate true, the store is still changed, but the DC parameter is
			// left as it is.
			if (!skipDCParamUpdate) {
				DCBundlingUtil.getInstance().setDCParameter("IS_CUSTOM_TRUSTSTORE", isCustomTrustStoreDCParam);
			}
		} catch(Exception e) {
			// Exceptions are logged and not rethrown, so a caller gets no failure signal from this
			// method.
			logger.log(Level.WARNING,"Exception while setting SSL Handshake : {0}",new Object[]{e.getMessage()});
		}
	}
}
