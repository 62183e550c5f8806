/*
 * Queries the DC server's REST API to find out whether a workstation is known there, and returns
 * its resource id, live status and domain. getComputerAvailabeStatus first reads the workstation's
 * domain and id from the local SystemInfo and DomainInfo tables. It then tries up to three lookups
 * in turn: by the linked agent resource id or by fully qualified name, and then by domain plus
 * short name. Every request gets its path from the static desktopCentralAPIVersion and its headers
 * built here, and is sent through performHttpPost or performHttpGet. Under an MSP license,
 * getDCMSPParam adds a customerid query parameter for the given account.
 */
package com.calvodex.servicedesk.asset.dc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class DCAPIChannel {

	private static Logger logger = Logger.getLogger(DCAPIChannel.class.getName());
	/**
	 * Shared by all instances, and read each time an /api/ path is built, so calling
	 * getDesktopCentralAPIVersion changes the paths used by every later call.
	 */
	public static String desktopCentralAPIVersion = "1.3";
    	
	/**
	 * Non-MSP entry point; passes a null account name, which is only used when the license is MSP.
	 */
	public org.json.JSONObject getComputerAvailabeStatus(String workstationNameforDC, String api) {
		return getComputerAvailabeStatus(workstationNameforDC, api, null);
	}
	
	/**
	 * Returns a JSON object with string values under resource_id, computer_live_status and
	 * domainName when a match is found, or only status=computernotavailable when both remote
	 * lookups come back empty. A null or empty name, or any exception, returns the object as it
	 * stands at that point, usually empty.
	 */
	public org.json.JSONObject getComputerAvailabeStatus(String workstationNameforDC, String api, String accountName) {

		String computerLiveStatus = null;
		String resource_id = null;
		String domainName = null;
		String response = null;
		JSONObject computerStatus = new JSONObject(); 
		try {
			if (workstationNameforDC != null && !workstationNameforDC.equalsIgnoreCase("")) {
				SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("SystemInfo"));
				sqlImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
				sqlImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*"));
				sqlImpl.addSelectColumn(Column.getColumn("DomainInfo", "*"));
				sqlImpl.addJoin(new Join("SystemInfo", "SystemInfoDomain", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, 2));
				sqlImpl.addJoin(new Join("SystemInfoDomain", "DomainInfo", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, 2));
				// Restricts the joined rows to the workstation whose WORKSTATIONNAME matches the
				// given name.
				sqlImpl.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationNameforDC, 2, false));
				DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);
				Long wsId = null;
				Long dcResIdTemp = null;
				Iterator it;
				if (domainObject != null) {
					// If several rows come back, each loop overwrites its variable, so the last
					// DomainInfo row and the last SystemInfo row win.
					it = domainObject.getRows("DomainInfo");
					while (it.hasNext()) {
						Row domain = (Row) it.next();
						domainName = (String) domain.get("DOMAINNAME");
					}
					it = domainObject.getRows("SystemInfo");
					while (it.hasNext()) {
						Row sysRow = (Row) it.next();
						wsId = (Long) sysRow.get("WORKSTATIONID");
					}
				}
				if (wsId != null) {
					// Maps the local workstation id to the id that the "UEM Agent" application
					// knows it by; without a workstation row this stays null and the name-based
					// lookup is used.
					dcResIdTemp = NodeDiscovery.getInstance().getOtherAppIdForAsset(wsId, "UEM Agent");
				}
				if (dcResIdTemp != null) {
					if(ServiceDeskUtil.isMSPLicense()){
						// The resource-id lookup sends the bundled key from DCBundlingUtil, not
						// the api key passed in.
						response = getComputerStatusfromResourceId(String.valueOf(dcResIdTemp), accountName);				
					}else{
						response = getComputerStatusfromResourceId(String.valueOf(dcResIdTemp));
					}
				} else { //Failure case where resource id is not found in DB then...
					// A dot after the first character marks the name as already qualified and it
					// is sent as is. Otherwise the domain is appended, so "pc1" in domain "corp"
					// becomes "pc1.corp". A dot at index 0 does not count.
					int index = workstationNameforDC.toLowerCase().indexOf(".");
					if (index > 0) {
						if(ServiceDeskUtil.isMSPLicense()){
							response = getComputerStatus(domainName, workstationNameforDC, api, accountName);
						}else{
							response = getComputerStatus(domainName, workstationNameforDC, api);
						}
					} else{
						if(ServiceDeskUtil.isMSPLicense()){
							response = getComputerStatus(domainName, workstationNameforDC + "." + domainName, api, accountName);
						}else{
							response = getComputerStatus(domainName, workstationNameforDC + "." + domainName, api);
						}	
					}
				}
				JSONObject responsefromDC = new JSONObject(response);
				// When the reply carries error_code, the whole lookup runs again with the same
				// arguments and that result is returned unchanged.
				if(responsefromDC.has("error_code"))
				{
					if(ServiceDeskUtil.isMSPLicense()){
						computerStatus = getComputerAvailabeStatus(workstationNameforDC,api, accountName);
					} else{
						computerStatus = getComputerAvailabeStatus(workstationNameforDC,api);
					}					    
					return computerStatus;
				}
				JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
				JSONArray responseArray = responseJSON.getJSONArray("computers");
				// Only the first computer in the array is used; its resource_id and
				// computer_live_status are read as longs and stored as strings.
				if (responseArray.length() > 0) {
					JSONObject value = responseArray.getJSONObject(0);
					domainName = value.getString("domain_netbios_name");
					resource_id = Long.toString(value.getLong("resource_id"));
					computerLiveStatus = Long.toString(value.getLong("computer_live_status"));
					computerStatus.put("resource_id", resource_id);
					computerStatus.put("computer_live_status", computerLiveStatus);
					computerStatus.put("domainName", domainName);
					return computerStatus;
				} else {
					// The partial-match lookup falls back to "-" as the domain when no DomainInfo
					// row was found.
					if (domainName == null) {
						domainName = "-";
					}
					// Cuts the name down to its lowercased part before the first dot, so
					// "PC1.corp.local" is sent as "pc1".
					int index = workstationNameforDC.toLowerCase().indexOf(".");
					if (index > 0) {
						workstationNameforDC = workstationNameforDC.toLowerCase().substring(0, index);
					}
					if(ServiceDeskUtil.isMSPLicense()){
						response = getComputerStatusfromdomain(domainName, workstationNameforDC, api, accountName);
					}
					else{
						response = getComputerStatusfromdomain(domainName, workstationNameforDC, api);
					}
					responsefromDC = new JSONObject(response);
					responseJSON = responsefromDC.getJSONObject("message_response");
					responseArray = responseJSON.getJSONArray("computers");
					if (responseArray.length() > 0) {
						JSONObject value = responseArray.getJSONObject(0);
						domainName = value.getString("domain_netbios_name");
						resource_id = Long.toString(value.getLong("resource_id"));
						computerLiveStatus = Long.toString(value.getLong("computer_live_status"));
						computerStatus.put("resource_id", resource_id);
						computerStatus.put("computer_live_status", computerLiveStatus);
						computerStatus.put("domainName", domainName);
						return computerStatus;
					} else {
						// Both remote lookups returned an empty computers array.
						String status= "computernotavailable";
						computerStatus.put("status", status);
						return computerStatus;
					}
				}
			}		
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while validating the computer in DC", e);
		}
		return computerStatus; 
	}
	

	private String getComputerStatusfromResourceId(String resourceId){
		return getComputerStatusfromResourceId(resourceId, null);
	}
	
	/**
	 * Looks the computer up by agent resource id. For resourceId "501" without MSP, the path is
	 * /api/1.3/som/computers?residfilter=501 when the version is "1.3". Returns the reply as text,
	 * or null if the call or toString fails.
	 */
	private String getComputerStatusfromResourceId(String resourceId, String accountName) {
		try {
			String servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?residfilter=" + resourceId;
			if (ServiceDeskUtil.isMSPLicense()) {
				// getDCMSPParam yields "&customerid=<id>" for the account, or "" if it fails, so
				// the path stays usable either way.
				servletURL = servletURL + getDCMSPParam("&", accountName);
			}
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("fromSDP", "true");
			HashMap<String, String> headers =  new HashMap<String, String>();
			headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
			headers.put("User-Agent",DCBundlingUtil.DC_USER_AGENT);
			JSONObject response = (JSONObject) performHttpPost(servletURL,headers, parameters, null);
			return response.toString();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting response from desktop central {0}",new Object[]{e});
		}
		return null;
	}

	public String getComputerStatus(String domainName, String workstationNameforDC, String api){
		return getComputerStatus(domainName, workstationNameforDC,api, null);
	}

	/**
	 * Exact-match lookup by fully qualified name. It authorizes with the caller's api key and,
	 * unlike the resource-id lookup, sets no User-Agent header. Returns null on failure.
	 */
	public String getComputerStatus(String domainName, String workstationNameforDC, String api, String accountName) {
		try {
			String servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?fqdnfilter=" + workstationNameforDC;
			if (ServiceDeskUtil.isMSPLicense()) {
				servletURL = servletURL + getDCMSPParam("&", accountName);
			}
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("fromSDP", "true");
			HashMap<String, String> headers =  new HashMap<String, String>();
			headers.put("Authorization", api);
			JSONObject response = (JSONObject) performHttpPost(servletURL,headers, parameters, null);
			return response.toString();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting response from desktop central {0}",new Object[]{e});
		}
		return null;
	}

	//Represents partial match case
	public String getComputerStatusfromdomain(String domainName, String workstationNameforDC, String api) {
		return getComputerStatusfromdomain(domainName, workstationNameforDC,api, null);
	}
	
	public String getComputerStatusfromdomain(String domainName, String workstationNameforDC, String api, String accountName) {
		try {
			// For domain "corp" and name "pc1" this builds
			// /api/1.3/som/computers?domainfilter=corp&computernamefilter=pc1; the values are
			// inserted exactly as given.
			String servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?domainfilter=" + domainName + "&computernamefilter=" + workstationNameforDC;
			if (ServiceDeskUtil.isMSPLicense()) {
				servletURL = servletURL + getDCMSPParam("&", accountName);
			}
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("fromSDP", "true");
			HashMap<String, String> headers =  new HashMap<String, String>();
			headers.put("Authorization", api);
			JSONObject response = (JSONObject) performHttpPost(servletURL,headers, parameters, null);
			return response.toString();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting response from desktop central {0}",new Object[]{e});
		}
		return null;
	}

	/**
	 * Builds the customer query suffix by resolving the account name to an MSP account id and then
	 * to that account's customer id. The symbol is put in front as the separator. Without MSP, or
	 * on any exception, it returns "".
	 */
	private String getDCMSPParam(String symbol, String accountName) {
		String servletURL = "";
		try {
			if (ServiceDeskUtil.isMSPLicense()) {
				AccountUtilStub accountUtil = MSPFactory.getAccountUtil();
				servletURL += (symbol + "customerid=" + accountUtil.getCustomerIdForRequiredAccount(accountUtil.getMSPAccountId(accountName)));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in appendDCMSPParam {0}", new Object[]{e});
		}
		return servletURL;
	}


	public String getResponseFromDC(String servletURL){
		// The cast picks the Long overload; a bare null would be ambiguous between the (String,
		// Long) and (String, String) signatures.
		return getResponseFromDC(servletURL, (Long)null);
	}

	public String getResponseFromDC(String servletURL, Long dcCustomerId) {
		return getResponseFromDC(servletURL, null, dcCustomerId);
	}

	/**
	 * Posts to the given path with no parameters and no body. When apiKey is null it uses the key
	 * from getAPIKeyOfDCForUser, and it adds X-Customer only when a customer id is given. Failures
	 * return "" rather than null.
	 */
	public String getResponseFromDC(String servletURL,String apiKey, Long dcCustomerId) {
		String responseString="";
		try {
			if(apiKey == null){
				apiKey = getAPIKeyOfDCForUser();
			}
			HashMap<String,String> headers = new HashMap<String, String>();
			headers.put("Authorization", apiKey);
			headers.put("DC-Integ-Param", "ServiceDeskPlus");
			headers.put("User-Agent",DCBundlingUtil.DC_USER_AGENT);
			if(dcCustomerId != null){
				headers.put("X-Customer",String.valueOf(dcCustomerId));
			}
			responseString = (performHttpPost(servletURL, headers, null, null)).toString();
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception while validating the computer in DC",ex);
		}
		return responseString;
	}


	private String getResponseFromDCGet(String servletURL){
		return getResponseFromDCGet(servletURL, (String)null);
	}

	private String getResponseFromDCGet(String servletURL, String apiKey){
		return getResponseFromDCGet(servletURL, apiKey, null);
	}

	/**
	 * GET counterpart of getResponseFromDC. It builds the same Authorization, User-Agent and
	 * integration headers but sends no X-Customer header, and it returns null on failure.
	 */
	private String getResponseFromDCGet(String servletURL, String apiKey, Long dcCustomerId) {
		JSONObject response;
		try {
			if(apiKey == null){
				apiKey = getAPIKeyOfDCForUser();
			}
			HashMap<String,String> headers = new HashMap<String, String>();
			headers.put("Authorization", apiKey);
			headers.put("User-Agent",DCBundlingUtil.DC_USER_AGENT);
			headers.put("DC-Integ-Param", "ServiceDeskPlus");
			response = (JSONObject) performHttpGet(servletURL, headers, null);
			return response.toString();
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting response from desktop central {0}",new Object[]{e});
		}
		return null;
	}

    
	
	/**
	 * Unlike the other request helpers, this one lets exceptions reach the caller. Authorization
	 * and the integration marker are sent only when isAPIKeyNeeded is true, while User-Agent is
	 * always sent.
	 */
	public String commonAPICallDC(String url,boolean isAPIKeyNeeded,String apiKey) throws Exception
    {
        HashMap<String, String> headers = new HashMap<String, String>();
        if(isAPIKeyNeeded)
        {
            headers.put("Authorization", apiKey);
            headers.put("DC-Integ-Param","ServiceDeskPlus");
        }
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        return (performHttpPost(url, headers, null,null)).toString();
    }
	

	/**
	 * Reads the value that follows queryParam and one separator character, up to the next "&". For
	 * "/api?resid=5&x=1" and "resid": index 5, plus 6 gives 11, the next "&" is at 12, so it
	 * returns "5".
	 */
	private String getParamValue(String url,String queryParam){
		int index=url.indexOf(queryParam);
		// A match at index 0 is treated the same as no match and gives "".
		if(index<=0){
			return "";
		}
		index+=queryParam.length()+1;
		String paramValue=url.substring(index,url.indexOf("&",index));
		return paramValue;
	}

	/**
	 * Sets the shared version from the server build number: 100371 gives "1.3", while 100370 or
	 * lower gives "1.0".
	 */
	public static void getDesktopCentralAPIVersion(int compatableBuildNumber){
		if(compatableBuildNumber > 100370){
			desktopCentralAPIVersion = "1.3";
		}else{
			desktopCentralAPIVersion = "1.0";
		}
	}

	private String getToolBaseUrl() {
		return getToolBaseUrl(null);
	}

	private String getToolBaseUrl(Long dcCustomerId) {
		String proto="";
		String host="";
		String port="";
		JSONObject dcAppJSON;
		try {
			// If the configuration read fails, proto and host stay "", which later selects the
			// non-secure port and leaves out the scheme and host.
			dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
			proto = dcAppJSON.get("protocol").toString();
			host = dcAppJSON.get("server").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String response="";
		// Under MSP the customer id is passed along. The three-argument GET helper does not put it
		// in any header.
		if(ServiceDeskUtil.isMSPLicense()) {
			response=getResponseFromDCGet("/dcapi/tools/ws/wsProperties", null, dcCustomerId);
		}
		else {
			response=getResponseFromDCGet("/dcapi/tools/ws/wsProperties");
		}
		// A null reply leaves port empty, so no ":port" is appended.
		if(response != null){
			JSONObject result=new JSONObject(response);
			JSONObject portDetails=result.getJSONObject("portDetails");
			if(proto.equalsIgnoreCase("https")) {
				 port=String.valueOf(portDetails.get("gwSecurePort"));
			}
			else {
				 port=String.valueOf(portDetails.get("gwNonSecurePort"));
			}

		}
		StringBuffer url = new StringBuffer();
		// Port is appended separately, so with no protocol or host the result can be just ":8443".
		if(proto != null && host != null && !proto.equals("") && !host.equals("")){
			url = url.append(proto);
			url = url.append("://");
			url = url.append(host);
		}
		if(port != null && !port.equals("")){
			url = url.append(":");
			url = url.append(port);
		}
		return url.toString();
	}
	
	private String getRemoteControlInitiationResponse(String servletURL,String requestBody){
		return getRemoteControlInitiationResponse(servletURL, requestBody, null, null);
	}
	
	/**
	 * Posts the request body as a StringEntity with the rdsConnectComputer content type, and asks
	 * for an rdsConnectionInfo reply. A null apiKey falls back to getAPIKeyOfDCForUser, and any
	 * failure returns null.
	 */
	private String getRemoteControlInitiationResponse(String servletURL,String requestBody, String apiKey, String accountName) {
		try {
			if (apiKey == null) {
				apiKey = getAPIKeyOfDCForUser();
			}
			HashMap<String, String> headers =  new HashMap<String, String>();
			headers.put("Content-Type", "application/rdsConnectComputer.v1+json");
			headers.put("Accept", "application/rdsConnectionInfo.v1+json");
			headers.put("Authorization", apiKey);
			headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			return performHttpPost(servletURL,headers,null,new StringEntity(requestBody,ContentType.create("application/rdsConnectComputer.v1+json"))).toString();
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while initiating Remote control in DC",e);
			return null;
		}
	}

	/**
	 * Re-keys a map of user name to resource id by resource id. {"user1": 42} becomes {"42":
	 * {"username":"user1","userresourceId":"42"}}. If two names share a resource id, the later
	 * entry overwrites the earlier one, and a key that fails is logged and skipped.
	 */
	private JSONObject getDatafromResponse(JSONObject response)
	{
		JSONObject resuljs = new JSONObject();
		Iterator responseIterator = response.keys();
		while (responseIterator.hasNext())
		{
			try {
				HashMap map = new HashMap<>();
				String userName = String.valueOf(responseIterator.next()) ;
				map.put("username",userName);
				map.put("userresourceId",String.valueOf(response.get(userName)));
				resuljs.put( String.valueOf(response.get(userName)),map);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error while getting the chat users for particular computer from SDP {0}",new Object[]{e});
			}
		}
		return resuljs;
	}

	/**
	 * Sends a GET to the update-check endpoint with the caller's key and returns the parsed reply
	 * object itself, or null on any exception.
	 */
	public JSONObject getDCUpgradeMessage(String apikey){
		JSONObject response;
		try{
			logger.log(Level.INFO,"getDCUpgradeMessage :: Entry");
			String url = "/dcapi/serverUpdates/check";
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Accept", "application/checkForUpdates.v1+json");
			headers.put("Authorization", apikey);
			response = (JSONObject) performHttpGet(url, headers, null);
			logger.log(Level.INFO,"getDCUpgradeMessage :: Response : {0}",new Object[] {response});
			return response;
		} catch (Exception e) {
			logger.log(Level.INFO,"Error in getDCUpgradeMessage");
			e.printStackTrace();
		}
		// Only reached after an exception, because the success path returns inside the try.
		logger.log(Level.INFO,"getDCUpgradeMessage :: Exit");
		return null;
	}

	/**
	 * Reads the server's security enforcement details with the caller's key and returns the reply
	 * as text, or null after logging any exception.
	 */
	public String getHttpsResponse(String apikey){
		JSONObject response;
		try{
			logger.log(Level.INFO,"getDcHttpsMsg :: Entry");
			String url = "/emsapi/security/settings/securityEnforceDetails";
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/securitySecurityEnforceDetails.v1+json");
			headers.put("Authorization", apikey);
			headers.put("User-Agent",DCBundlingUtil.DC_USER_AGENT);
			response = (JSONObject) performHttpGet(url, headers, null);
			logger.log(Level.INFO,"getDcHttpsMsg :: Response : {0}",new Object[] {response});

			return response.toString();
		} catch (Exception e) {
			logger.log(Level.INFO,"Error in getDcHttpsMsg");
			e.printStackTrace();
		}
		logger.log(Level.INFO,"getDcHttpsMsg :: Exit");
		return null;
	}

}
