/*
 * Builds and sends outbound HTTP calls for configured integration services, and offers lookups and
 * setup helpers around them. The two request builders read a JSON action configuration and work
 * out the method, URL, query string, auth value and content type. They collect these into one
 * HashMap and hand it to CommonUtil, using getResponse for PATCH and getResponseObject for every
 * other method. The other methods read per-service configuration through getIntegrationService,
 * queue a one-time job when a user record changes, write an RSA key pair into a config object, add
 * notification rows and switch menu rows for a service.
 */
package com.calvodex.sdpod.v3api.integrations;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.start.TrayIconInfoParser;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class IntegrationUtil
{
	private static IntegrationUtil integUtil;
	
	private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

	/**
	 * Finds the action by name within the service and builds the request from its stored
	 * request_configs. The caller's payload may override the HTTP method, the URL, the URL
	 * template fields and the bearer token. Returns null when serviceID is null; otherwise returns
	 * the response text.
	 */
	public String executeIntegrationServiceAction(String actionName, Long serviceID, JSONObject payload) throws Exception
	{
		if(serviceID != null)
		{
			Long actionID = getActionID(actionName, serviceID);
			JSONObject actionDetails = getFullActionDetails(actionID);
			String serviceName = getIntegrationServiceName(serviceID);
			logger.log(Level.FINE, "Executing action: {0} for service: {1}", new Object[]{actionName, serviceName});
			String contentType = null;
			String accessToken = null;
			String urlParams = "";
			String requestType = null;
			String url = "";
			String authorization = null;
			Boolean ishttps = false;
			JSONObject request_headers_obj  = null;
			// Without request_configs every request piece keeps its default, so url stays empty
			// and requestType stays null.
			if(actionDetails.has("request_configs"))
			{
				JSONObject requestConfiguration = actionDetails.getJSONObject("request_configs");
				if (requestConfiguration.has("request_headers") && requestConfiguration.get("request_headers") instanceof JSONObject) 
				{
					request_headers_obj = requestConfiguration.getJSONObject("request_headers");
					if(request_headers_obj.has("contentType"))
					{
						contentType = request_headers_obj.getString("contentType");
					}
				}
				if(requestConfiguration.has("auth_details"))
				{
					JSONObject authDetails = requestConfiguration.getJSONObject("auth_details");
					// Only "Bearer" and "Basic" are recognised here; any other mechanism leaves
					// both accessToken and authorization null.
					if(authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("Bearer"))
					{
						accessToken = authDetails.getString("accessToken");
					}
					else if(authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("Basic"))
					{
						String clientID = authDetails.getString("client_id");
						String clientSecret = authDetails.getString("client_secret");
						// Example: client_id "a" and client_secret "b" give "a:b", which encodes
						// to "YTpi", so the value becomes "Basic YTpi". getBytes uses the platform
						// default charset.
						String auth = clientID + ":" + clientSecret;
						String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
						authorization = "Basic " + encodedAuth;
					}
				}
				// The comparison with the string "null" skips url_params stored as JSON null.
				// Values are joined without URL-encoding, and the trailing "&" is trimmed:
				// {"a":"1","b":"2"} gives "a=1&b=2&" and then "a=1&b=2", in the JSONObject's key
				// order.
				if(requestConfiguration.has("url_params") && !requestConfiguration.get("url_params").toString().equals("null"))
				{
					JSONObject urlParamObj = requestConfiguration.getJSONObject("url_params");
					Iterator keyIterator = urlParamObj.keys();
					while(keyIterator.hasNext())
					{
						String key = keyIterator.next().toString();
						String value = urlParamObj.getString(key);
						urlParams += key+"="+value+"&";
					}
					urlParams = urlParams.substring(0, urlParams.length() - 1);
				}
				if(requestConfiguration.has("request_params"))
				{
					JSONObject requestParamObject = requestConfiguration.getJSONObject("request_params");
					requestType = requestParamObject.getString("http_method");
					url = requestParamObject.getString("url");
					// The payload's method and URL take precedence over the stored ones. They are
					// applied before template replacement, so an overriding URL can still carry
					// ${...} placeholders that are filled in below.
					if(payload != null && payload.has("request_params") && payload.getJSONObject("request_params").has("http_method"))
					{
						requestType = payload.getJSONObject("request_params").getString("http_method");
					}
					if(payload != null && payload.has("request_params") && payload.getJSONObject("request_params").has("url"))
					{
						url = payload.getJSONObject("request_params").getString("url");
					}
				}			
				// Placeholders are filled only after the final URL is chosen, using the fields
				// under payload.request_configs.url.
				if(payload!= null && payload.has("request_configs"))
				{
					JSONObject payloadConfig = payload.getJSONObject("request_configs");
					if(payloadConfig.has("url"))
					{
						url = replaceTemplateFields(url,payloadConfig.getJSONObject("url"));
					}
				}
			}
			HashMap connectionDetails = new HashMap();
			String accessTokenOverride = null;
			// An override token replaces the stored Bearer token only when it is non-empty; an
			// empty string keeps the stored one.
			if(payload != null && payload.has("override_access_token"))
			{
				accessTokenOverride = payload.getString("override_access_token");
			}
			if(accessTokenOverride != null && !accessTokenOverride.isEmpty())
			{
				accessToken = accessTokenOverride;
			}		
			// When the payload has a body, that body becomes "content" and the URL params move
			// onto the query string. Example: params "a=1" and content {"k":"v"} append "?a=1" to
			// the url and send {"k":"v"}. Without a body, the params string itself becomes the
			// content and the url is left unchanged.
			if(payload != null && payload.has("content"))
			{
				connectionDetails.put("content", payload.getJSONObject("content").toString());
				if(!urlParams.isEmpty())
				{
					url += "?" + urlParams;
				}	
			}
			else if(!urlParams.isEmpty())
			{
				connectionDetails.put("content", urlParams);
			}
			if(request_headers_obj != null)
			{
				connectionDetails.put("headers", request_headers_obj);
			}
			if(requestType != null)
			{
				connectionDetails.put("requestType", requestType);
			}
			if(accessToken != null)
			{
				connectionDetails.put("accessToken", accessToken);
			}
			if(authorization != null)
			{
				connectionDetails.put("authorization", authorization);
			}
			if(contentType != null)
			{
				connectionDetails.put("Content-Type", contentType);
			}	
			connectionDetails.put("url", url);
			// The scheme check ignores case, so "HTTPS:" also sets ishttps.
			if(url.toLowerCase().startsWith("https:"))
			{
				ishttps = true;
			}
			connectionDetails.put("ishttps", ishttps);
			String response =null;
			// Either request_params or a payload override must supply http_method, because
			// requestType is dereferenced here.
			if(requestType.equals("PATCH"))
			{
				response = (String)CommonUtil.getInstance().getResponse(connectionDetails);
			}
			else
			{
				response = (String)CommonUtil.getInstance().getResponseObject(connectionDetails);
			}				
			return response;
		}
		return null;
	}

	/**
	 * Handles entity based integration action by queuing an external action job
	 */
	public void handleEntityForIntegration(String module, String action, Long userId, EntityBeanObject oldJSON, EntityBeanObject newJSON) throws Exception 
    {  	
        // Only the "user" module is handled; any other module returns without doing anything. A
        // job is queued only when the "msCalendar" service exists and its isEnabled flag is true.
        if(module.equals("user"))
        {
        	JSONObject serviceObject = getIntegrationService("msCalendar");
        	if(serviceObject!=null && serviceObject.getBoolean("isEnabled"))
        	{
	       		// Do not trigger if the user in add/update is from LDAP or AD
	       		if(newJSON != null && ("LDAP".equals(newJSON.optString("isFrom")) || "AD".equals(newJSON.optString("isFrom")) ) )
	       		{
	       			return;
	       		}
	       		// The job input carries userId as moduleId and the lower-case service key
	       		// "mscalendar". email_id is taken from newJSON and is null when newJSON is null.
	       		JSONObject jobInputJson = new JSONObject();
	       		jobInputJson.put("moduleId", userId);
	       		jobInputJson.put("EXECUTORTYPE", "external_integration");
	       		jobInputJson.put("service", "mscalendar");
	       		jobInputJson.put("action", action);
	       		jobInputJson.put("module", "user");
	       		jobInputJson.put("email_id", (newJSON!=null) ? newJSON.optString("email_id") : null);
	       		JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
        	}
        }
    }
	
	/**
	 * Replaces every occurrence of ${key} with that field's string value, one key at a time.
	 * Example: "/users/${id}/events" with {"id":"42"} becomes "/users/42/events". A placeholder
	 * with no matching key stays in the text.
	 */
	private String replaceTemplateFields(String template, JSONObject fields)
	{
		Iterator fieldsIterator = fields.keys();
		while(fieldsIterator.hasNext())
		{
			String key = fieldsIterator.next().toString();
			template = template.replace("${"+key+"}", fields.getString(key));
		}
		return template;
	}
	
	/**
	 * Looks up the service's decimal ID string in the idMap object; a missing key counts as false.
	 */
	public boolean isServiceEnabled(Long serviceID) {
		JSONObject services = serviceEnableDO();
		boolean isEnabled = services.getJSONObject("idMap").optBoolean(serviceID.toString(), false);
		return isEnabled;
	}
	
	/**
	 * Generates a 2048-bit RSA pair and writes four entries into configObject, which is changed in
	 * place and returned. exponent and modulus hold the Base64 form of the key's big-integer
	 * values, and privateKey holds the Base64 of the private key's encoded bytes. publicKey wraps
	 * the modulus and exponent in an RSAKeyValue XML element. If any step throws, the exception is
	 * printed and the object is returned with whatever entries were already put.
	 */
	private JSONObject generatePublicAndPrivateKeysForOutlookOffice(JSONObject configObject) throws Exception
	{
		try
		{
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			KeyPair keyPair = kpg.generateKeyPair();
			Key publicKey = keyPair.getPublic();
			Key privateKey = keyPair.getPrivate();
			RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
			String exponent = new String(org.apache.commons.codec.binary.Base64.encodeInteger(rsaPublicKey.getPublicExponent()), StandardCharsets.UTF_8);
			String modulus = new String(org.apache.commons.codec.binary.Base64.encodeInteger(rsaPublicKey.getModulus()), StandardCharsets.UTF_8);
			String privateKeyStr = new String(org.apache.commons.codec.binary.Base64.encodeBase64(privateKey.getEncoded()), StandardCharsets.UTF_8);
			configObject.put("exponent", exponent);
			configObject.put("modulus", modulus);
			configObject.put("privateKey", privateKeyStr);
			String xmlVal = "<RSAKeyValue><Modulus>" + modulus + "</Modulus><Exponent>" + exponent + "</Exponent></RSAKeyValue>";
			configObject.put("publicKey", xmlVal);
		}	
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return configObject;
	}
	
	/**
	 * Each of these configuration getters reads one string from the service's "configuration"
	 * object and returns null only when no service of that name is found.
	 */
	public String getIntegrationServicePrivateKey(String serviceName) {
		
		JSONObject serviceObject = getIntegrationService(serviceName);
		return serviceObject != null ? serviceObject.getJSONObject("configuration").getString("privateKey") : null;
	}
	
	public String getIntegrationServiceOriginator(String serviceName) {
		
		JSONObject serviceObject = getIntegrationService(serviceName);
		return serviceObject != null ? serviceObject.getJSONObject("configuration").getString("originator") : null;
	}
	
	public String getIntegrationServiceHostedDomain(String serviceName) throws Exception {
		
		JSONObject serviceObject = getIntegrationService(serviceName);
		return serviceObject != null ? serviceObject.getJSONObject("configuration").getString("hostedDomain") : null;
	}
	
	/**
	 * Returns false when no service of that name exists.
	 */
	public boolean getIsIntegrationServiceEnabled(String serviceName) {
		
		JSONObject serviceObject = getIntegrationService(serviceName);
		return serviceObject != null ? serviceObject.getBoolean("isEnabled") : false;
	}
	
	/**
	 * Builds one ACTIONABLECARD_NOTIFICATIONS row per notification type for the service and stores
	 * them all in a single add call. Exceptions are printed and not rethrown.
	 */
	private void populateActionableCardNotifications(Long serviceID) throws Exception 
	{
		try
		{	
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			String[] notify_types = {"RequesterAck_E-Mail","TechIntimation_E-Mail","Technician_E-Mail","Approval_Request"};
			int notify_types_len = notify_types.length;
			for(int count=0; count<notify_types_len; count++)
			{
				Row row = new Row("ACTIONABLECARD_NOTIFICATIONS");
				row.set("SERVICEID", serviceID);
				row.set("NOTIFY_TYPE", notify_types[count]);
				dObj.addRow(row);
			}
			ResourcesUtil.getInstance().add(dObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Takes the whole configuration directly in inputData, with any payload nested under
	 * request_configs.payload. Unlike executeIntegrationServiceAction, it also supports apiKey
	 * auth, protected params and server-specific placeholders in url_params. URL params always go
	 * onto the query string and no "content" or "headers" entry is sent. Returns null when
	 * inputData has no request_configs.
	 */
	public String executeAction(JSONObject inputData) throws Exception 
	{
		String contentType = null;
		String accessToken = null;
		String urlParams = "";
		String requestType = null;
		String url = "";
		String authorization = null;
		String protectedParams = "";
		JSONObject payload=null;
		Boolean ishttps = false;
		if(inputData.has("request_configs"))
		{
			JSONObject requestConfiguration = inputData.getJSONObject("request_configs");
			payload = requestConfiguration.optJSONObject("payload");
			if (requestConfiguration.has("request_headers") && requestConfiguration.get("request_headers") instanceof JSONObject) 
			{
				JSONObject request_headers_obj = requestConfiguration.getJSONObject("request_headers");
				// Because of the else-if, a raw Authorization header is read only when contentType
				// is absent. A Basic or apiKey entry in auth_details below then replaces it.
				if(request_headers_obj.has("contentType"))
				{
					contentType = request_headers_obj.getString("contentType");
				}
				else if(request_headers_obj.has("Authorization"))
				{
					authorization = request_headers_obj.getString("Authorization");
				}
			}
			if(requestConfiguration.has("auth_details"))
			{
				JSONObject authDetails = requestConfiguration.getJSONObject("auth_details");
				if(authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("Bearer"))
				{
					accessToken = authDetails.getString("accessToken");
				}
				else if(authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("Basic"))
				{
					String clientID = authDetails.getString("client_id");
					String clientSecret = authDetails.getString("client_secret");
					String auth = clientID + ":" + clientSecret;
					String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
					authorization = "Basic " + encodedAuth;
				}
				else if(authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("apiKey"))
				{
					// The API key string is used as the authorization value exactly as stored,
					// with no scheme prefix.
					authorization = authDetails.getString("apiKey");
				}
			}
			if(requestConfiguration.has("url_params") && !requestConfiguration.get("url_params").toString().equals("null"))
			{
				JSONObject urlParamObj = requestConfiguration.getJSONObject("url_params");
				Iterator keyIterator = urlParamObj.keys();
				// Host, port and protocol are resolved once, before the loop. Protocol and port
				// come from the system info parsed from conf/TrayIconInfo.xml under the server
				// home directory, and the host comes from the local hostname. If the hostname
				// holds a colon, the text after the last colon becomes the port: "srv:8443" gives
				// host "srv" and port "8443".
				String rootDir = ServiceDeskUtil.getInstance().getServerHomeDir();
				String trayIconFilePath = rootDir + File.separator + "conf" + File.separator + "TrayIconInfo.xml";
				TrayIconInfoParser trayIconInfoParser=new TrayIconInfoParser(trayIconFilePath);
				Properties sysProp = trayIconInfoParser.getSystemInfo();
				String sdpProtocol =(String)sysProp.get("RequestScheme");
				String sdpPort=(String)sysProp.get("WebPort");
				String sdpHost= InetAddress.getLocalHost().getHostName();
				if (sdpHost.lastIndexOf(":") > -1) {

					sdpPort=sdpHost.substring(sdpHost.lastIndexOf(":")+1);
					sdpHost=sdpHost.substring(0,sdpHost.lastIndexOf(":"));
				}
				while(keyIterator.hasNext())
				{
					String key = keyIterator.next().toString();
					String value = urlParamObj.getString(key);
					// A value is substituted only when it equals a placeholder exactly, so a value
					// such as "x${sdpHost}" passes through unchanged.
					switch(value){
						case "${sdpHost}":
							value = sdpHost;
							break;
						case "${sdpPort}":
							value = sdpPort;
							break;
						case "${sdpProtocol}":
							value = sdpProtocol;
							break;
						case "${userName}":
							// The login name is prefixed with its domain and an encoded backslash
							// when the domain is neither "-" nor "_". Example: domain "CORP" and
							// user "jo" give "CORP%5Cjo".
							String userName = ServiceDeskUtil.getInstance().getLoginName();
							String domainName = ServiceDeskUtil.getInstance().getDomainNameForLogin(userName);
							if(domainName != null && !"-".equals(domainName) && !"_".equals(domainName))
							{
								userName = domainName+URLEncoder.encode("\\","UTF-8")+userName;
							}
							value = userName;
							break;
					}
					urlParams += key+"="+value+"&";
				}
				urlParams = urlParams.substring(0, urlParams.length() - 1);
			}
			// Protected params are joined in the same "k=v&k=v" form but kept off the URL, and are
			// passed separately as "protected_param".
			if(requestConfiguration.has("protected_params"))
			{
				JSONObject protParamObject = requestConfiguration.getJSONObject("protected_params");
				Iterator keyIterator = protParamObject.keys();
				while(keyIterator.hasNext())
				{
					String key = keyIterator.next().toString();
					String value = protParamObject.getString(key);
					protectedParams += key+"="+value+"&";
				}
				protectedParams = protectedParams.substring(0, protectedParams.length() - 1);
			}
			if(requestConfiguration.has("request_params"))
			{
				JSONObject requestParamObject = requestConfiguration.getJSONObject("request_params");
				requestType = requestParamObject.getString("http_method");
				url = requestParamObject.getString("url");
			}			
			if(payload!= null && payload.has("request_configs"))
			{
				JSONObject payloadConfig = payload.getJSONObject("request_configs");
				if(payloadConfig.has("url"))
				{
					url = replaceTemplateFields(url,payloadConfig.getJSONObject("url"));
				}
			}
			HashMap connectionDetails = new HashMap();
			if(!urlParams.isEmpty())
			{
				url += "?" + urlParams;
			}	
			if(requestType != null)
			{
				connectionDetails.put("requestType", requestType);
			}
			if(accessToken != null)
			{
				connectionDetails.put("accessToken", accessToken);
			}
			if(authorization != null)
			{
				connectionDetails.put("authorization", authorization);
			}
			if(contentType != null)
			{
				connectionDetails.put("Content-Type", contentType);
			}	
			if(!protectedParams.isEmpty())
			{
				connectionDetails.put("protected_param", protectedParams);
			}
			connectionDetails.put("url", url);
			if(url.toLowerCase().startsWith("https:"))
			{
				ishttps = true;
			}
			connectionDetails.put("ishttps", ishttps);
			if(requestType.equals("PATCH"))
			{
				return (String) CommonUtil.getInstance().getResponse(connectionDetails);
			}
			else
			{
				return (String)CommonUtil.getInstance().getResponseObject(connectionDetails);
			}	
		}
		return null;
	}

	/**
	 * Returns false under an ESM directory, when the lookup throws, or when the service has no
	 * "Basic" action; otherwise returns true.
	 */
	public boolean isMEAppIntegrated(String serviceName)
	{
		if(MDHThreadLocal.isESMDirectory())
		{
			return false;
		}
		try
		{
			Long serviceID = getInstance().getServiceID(serviceName);
			Long actionID = getInstance().getActionID("Basic",serviceID);
			if(actionID == null )
			{
				return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean isMEAppEnabled(String appName, String plugin) throws Exception
	{
		boolean isEnabled = false;
		// Enabled only when the global config value for this plugin and app is exactly "true".
		// Under an MSP license, is_AD_SSP_ApplicableForUser must also agree.
		String enabledVal = GlobalConfigUtil.getInstance().getGlobalConfigValue(plugin, appName);
		if (enabledVal != null && enabledVal.equals("true")) {
			isEnabled = !ServiceDeskUtil.isMSPLicense() || MSPFactory.getMSPDeskUtil().is_AD_SSP_ApplicableForUser(appName,plugin);
		}
		return isEnabled;
	}

	public String getMEAppURL(String appName) throws Exception
	{
		if(isMEAppIntegrated(appName))
		{
			String port = null;
			String server = null;
			String protocal = null;
			JSONObject serviceObj = getIntegrationService(appName);
			String url =  getBasicActionURL(serviceObj);
			if(url != null)
			{
				URL conUrl = new URL(url);
				server = conUrl.getHost();
				port = conUrl.getPort()+"";
				protocal = conUrl.getProtocol();

				StringBuilder base = null;
				if(port != null && !port.equals(""))
				{
					Long.parseLong(port);
				}
				base = new StringBuilder();
				if("https".equalsIgnoreCase(protocal))
				{
					base.append("https");
				}
				else
				{
					base.append("http");
				}
				base.append("://");
				// The host passes through SecurityUtil.removeURLCharacters before it is appended.
				base.append(SecurityUtil.getInstance().removeURLCharacters(server));
				base.append(":");
				base.append(port);
				return base.toString();
			}
		}
		return null;
	}

	/**
	 * Sets ISENABLED to status on every MenuAction row matching serviceID and writes them back in
	 * one update. Exceptions are printed and not rethrown.
	 */
	public void updateMenusForMEApp(Long serviceID,Boolean status)
	{
		try {
			Criteria app_crit = new Criteria(Column.getColumn("MenuAction", "SERVICEID"), serviceID, 0);
			DataObject appMenuDO = DataAccessUtil.getInstance().get("MenuAction",app_crit);
			Iterator rowItr = appMenuDO.getRows("MenuAction");
			while (rowItr.hasNext()) {
				Row menuRow = (Row) rowItr.next();
				menuRow.set("ISENABLED", status);
				appMenuDO.updateRow(menuRow);
			}
			ResourcesUtil.getInstance().update(appMenuDO);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
