package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.start.TrayIconInfoParser;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.actionplugin.util.HSKeyGenerator;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationUtil {
    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());
    public static final HashMap PRODUCT_CODE_TO_NAME = new HashMap<String, String>();

    public String testConnection(String appName, String appServerName, Long appServerPort, String appProtocol, String apiKey,String productSelected) throws Exception {
        boolean isServerRunning = false;

        String rootDir = ServiceDeskUtil.getInstance().getServerHomeDir();
        appServerName = SecurityUtil.getInstance().removeURLCharacters(appServerName);
        appProtocol = SecurityUtil.getInstance().removeURLCharacters(appProtocol);

        String trayIconFilePath = rootDir + File.separator + "conf" + File.separator + "TrayIconInfo.xml";
        TrayIconInfoParser trayIconInfoParser = new TrayIconInfoParser(trayIconFilePath);
        Properties sysProp = trayIconInfoParser.getSystemInfo();

        String sdpProtocol = (String) sysProp.get("RequestScheme");
        String sdpPort = (String) sysProp.get("WebPort");
        String sdpHost = InetAddress.getLocalHost().getHostName();

        String invokeServlet = "";

        if (appName.equalsIgnoreCase("UEM Products")) {
            StringBuilder exactError=new StringBuilder();
            isServerRunning = DCBundlingUtil.getInstance().testDCConnection(appProtocol, appServerName, appServerPort.toString(), apiKey.trim(),exactError);
            if(!isServerRunning){
                return "UEM-failure@"+exactError;
            }
            String productCode= getProductNameFromProduct(appProtocol, appServerName, appServerPort, apiKey);
            String productNameFromProduct = (String) PRODUCT_CODE_TO_NAME.get(productCode);

            logger.log(Level.FINE, "productSelect : {0}" , new Object[]{productSelected});
            if(!productSelected.startsWith(productNameFromProduct))
                return "incorrect_product";
            else
                return "success";
        } else if (appName.equalsIgnoreCase("Mobile Device Manager Plus")) {
            String appUrl = appProtocol+"://"+appServerName+":"+appServerPort;
            URL mdmpUrl = new URL(appUrl);
            URLConnection mdmpConnection = mdmpUrl.openConnection();
            mdmpConnection.setConnectTimeout(5000);
            mdmpConnection.setReadTimeout(5000);
            mdmpConnection.connect(); // Establishing connection to ensure server is running.
            isServerRunning = true;
            if (isServerRunning) {
                AeSdpBridgeInterface sdpBridge = null;
                if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                }
                boolean isMDMPKeyValid = sdpBridge.isMDMPKeyValid(appUrl,apiKey);
                if(isMDMPKeyValid) {
                    return "success";
                } else {
                    return "invalid_mdmp_apikey";
                }
            } else {
                return "failure";
            }
        } else if(appName.equalsIgnoreCase("PAM360") || appName.equalsIgnoreCase("Password Manager Pro")) {
            AeSdpBridgeInterface sdpBridge = null;
            if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            }
            return sdpBridge.testPamConnection(appName,appProtocol,appServerName,appServerPort,apiKey);
        } else {

            if (appServerName.equals("localhost")) {
                appServerName = SecurityUtil.getInstance().removeURLCharacters(InetAddress.getLocalHost().getHostName());
            }

            if (appName.equalsIgnoreCase("ADManager Plus") || appName.equalsIgnoreCase("ADSelfService Plus")) {
                String testedFor = "CalvoDex%20ADManager%20Plus";
                if(appName.equalsIgnoreCase("ADSelfService Plus")) {
                    testedFor = "CalvoDex%20ADSelfService%20Plus";
                }
                invokeServlet = appProtocol + "://" + appServerName + ":" + appServerPort + "/servlet/ProductConfig?appName=" + testedFor + "&host=" + sdpHost + "&port=" + sdpPort + "&protocol=" + sdpProtocol + "&product=CalvoDex%20ServiceDesk%20Plus";
                logger.log(Level.FINE, "invoking servlet : {0} ", new Object[]{invokeServlet});
            }

            if (appName.equalsIgnoreCase("OpManager") || appName.equalsIgnoreCase("Applications Manager")) {
                invokeServlet = appProtocol + "://" + appServerName + ":" + appServerPort + "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
                logger.log(Level.FINE, "invoking servlet for opmanager : {0} ", new Object[]{invokeServlet});
            }


            if (((appName.equalsIgnoreCase("OpManager") || appName.equalsIgnoreCase("Applications Manager")) && "https".equals(appProtocol))) {
                return "success";

            } else if (!"".equals(invokeServlet)) {

                HttpClient httpClient = HttpClients.custom().setSSLSocketFactory(new SSLConnectionSocketFactory(SSLContextBuilder.create().build())).build();
                HttpGet httpGet = new HttpGet(invokeServlet);

                try {
                    httpGet.setConfig(RequestConfig.custom().setRedirectsEnabled(false).setConnectTimeout(20000).setSocketTimeout(20000).build());
                    HttpResponse response = httpClient.execute(httpGet);
                    String outStr = EntityUtils.toString(response.getEntity());
                    if (outStr.contains("Successfully Configured.") || outStr.contains("Successfully connected to the server !!") || outStr.contains("Successfully connected to the OpManagerCentral server !!")) {
                        isServerRunning = true;
                    }
                } catch (SSLHandshakeException hex) {
                    hex.printStackTrace();
                    isServerRunning = false;
                    throw new Exception(hex.getMessage());
                } catch (MalformedURLException malEx) {
                    isServerRunning = false;
                } catch (ConnectException conEx) {
                    isServerRunning = false;
                } catch (FileNotFoundException fnfEx) {
                    isServerRunning = false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    isServerRunning = false;
                    if(PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR,false,ex)){
                        throw new Exception(ex.getMessage());
                    }
                } finally {
                    httpGet.releaseConnection();
                }
            }

            if (isServerRunning) {
                return "success";
            }

            return "failure";
        }
    }


    /**
     * Gets the Integration details from cache
     *
     * @return the cached details
     * @throws Exception
     */
    public JSONObject getIntegrationDetailsFromCache() throws Exception {
        List<String> tableNames = new ArrayList<String>();
        tableNames.add("Services");
        tableNames.add("ServiceAction");

        JSONObject cacheObj = (JSONObject) CacheUtil.getFromCache("SERVICE_DETAILS");
        if (cacheObj == null) {
            cacheObj = new JSONObject();
            JSONArray actionIDArray = new JSONArray();
            JSONArray serviceNameArray = new JSONArray();
            JSONObject serviceIDObject = new JSONObject();

            SelectQueryImpl sq1 = new SelectQueryImpl(new Table("Services"));
            String[] joinCol1 = new String[]{"SERVICEID"};
            String[] joinCol2 = new String[]{"SERVICEID"};
            Join join1 = new Join("Services", "ServiceAction", joinCol1, joinCol2, 1);
            sq1.addJoin(join1);

            sq1.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
            sq1.addSelectColumn(Column.getColumn("Services", "SERVICENAME"));
            sq1.addSelectColumn(Column.getColumn("ServiceAction", "SERVICEID"));
            sq1.addSelectColumn(Column.getColumn("ServiceAction", "ACTIONNAME"));
            sq1.addSelectColumn(Column.getColumn("ServiceAction", "SERVICEACTIONID"));

            DataObject serviceDO = ResourcesUtil.getInstance().get(sq1);

            Iterator<Row> serviceIterator = serviceDO.getRows("Services");
            while (serviceIterator.hasNext()) {
                Row serviceRow = serviceIterator.next();
                Long serviceID = serviceRow.getLong("SERVICEID");
                String serviceName = serviceRow.getString("SERVICENAME");
                JSONObject serviceNameObject = new JSONObject();
                serviceNameObject.put(serviceName, serviceID);
                serviceNameArray.put(serviceNameObject);

                JSONObject serviceObject = new JSONObject();
                serviceObject.put("actions", new JSONObject());
                serviceIDObject.put(String.valueOf(serviceID), serviceObject);
            }
            Iterator<Row> actionIterator = serviceDO.getRows("ServiceAction");
            while (actionIterator.hasNext()) {
                Row actionRow = actionIterator.next();
                String actionName = actionRow.getString("ACTIONNAME");
                Long actionID = actionRow.getLong("SERVICEACTIONID");
                Long serviceIDForAction = actionRow.getLong("SERVICEID");
                JSONObject actionIDObject = new JSONObject();
                actionIDObject.put(String.valueOf(actionID), serviceIDForAction);
                actionIDArray.put(actionIDObject);

                JSONObject serviceObject = serviceIDObject.optJSONObject(String.valueOf(serviceIDForAction));
                if (serviceObject != null) {
                    JSONObject serviceActions = serviceObject.getJSONObject("actions");
                    serviceActions.put(actionName, actionID);
                }
            }

            cacheObj.put("actionID", actionIDArray);
            cacheObj.put("serviceName", serviceNameArray);
            cacheObj.put("serviceID", serviceIDObject);

            CacheUtil.addToCache("SERVICE_DETAILS", cacheObj, tableNames);
        }

        return cacheObj;
    }


    public JSONObject getAuthToken(Long userId, String appName) {
        JSONObject authObject = null;
        try {
            authObject = IntegrationUtil.getInstance().getFieldsData(appName, "user", userId.toString());
            if (authObject != null) {
                authObject = authObject.getJSONObject("value");
                if (!authObject.has("AuthTicket")) {
                    authObject = null;
                } else if (authObject.has("ValidDate")) {
                    Long expiryDateTime = authObject.getLong("ValidDate");
                    if (expiryDateTime < System.currentTimeMillis()) {
                        authObject = null;
                    }
                }
            }

            if (authObject == null && appName.equals("ADManager Plus")) {
                String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
                JSONObject authDetails = getADAuthToken(userId, domainName);
                if (authDetails.has("AuthTicket")) {
                    String authToken = authDetails.get("AuthTicket").toString();
                    authToken = AuthUtil.encryptString(authToken);
                    authObject = new JSONObject();
                    authObject.put("AuthTicket", authToken);
                    authObject.put("ValidDate", authDetails.getLong("ValidDate"));
                    IntegrationUtil.getInstance().updateFieldsData("ADManager Plus", "user", userId.toString(), authObject.toString());
                } else if (authDetails.has("STATUS_MESSAGE")) {
                    authObject = new JSONObject();
                    authObject.put("STATUS_MESSAGE", authDetails.getString("STATUS_MESSAGE"));
                    IntegrationUtil.getInstance().updateFieldsData("ADManager Plus", "user", userId.toString(), authObject.toString());
                }
            }

            if (authObject != null && authObject.has("AuthTicket")) {
                String authToken = authObject.get("AuthTicket").toString();
                authToken = AuthUtil.decryptString(authToken);
                authObject.put("AuthTicket", authToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authObject;
    }


    public JSONObject getADAuthToken(Long userId, String domainName) {
        JSONObject authObject = new JSONObject();
        String admpUrl = null;
        Long serviceID = getIntegrationServiceID("ADManager Plus");
        JSONObject admpConfig = getIntegrationServiceConfiguration(serviceID);
        if (admpConfig.has("server") && admpConfig.has("port") && admpConfig.has("protocol")) {
            admpUrl = admpConfig.getString("protocol") + "://" + admpConfig.getString("server") + ":" + admpConfig.get("port").toString();
        }
        try {
            HSKeyGenerator.getInstance();
            String handShakeKey = HSKeyGenerator.getKey();
            String loginName = (String) ServiceDeskUtil.getInstance().getLoginNameFor(userId);

            String postContent = "PRODUCT_NAME=CalvoDex ServiceDesk Plus" + "&HANDSHAKE_KEY=" + handShakeKey + "&loginName=" + loginName + "&domainName=" + domainName;

            String response = CommonUtil.getInstance().getResponseObjectFromURL(admpUrl + "/RestAPI/GetAuthToken", "POST", postContent);
            authObject = new JSONObject(response);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return authObject;
    }

  private String getProductNameFromProduct(String protocol, String serverName, Long port, String apiKey) {
        String productCode = null;
        try {
            serverName = SecurityUtil.getInstance().removeURLCharacters(serverName);
            String url = "/dcapi/productMeta";
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", apiKey);
            headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);

            String remoteResponse = DCCommonUtil.getInstance().fetchRemoteGetResponse(protocol, serverName, port.toString(), url, headers);
            JSONObject response = new JSONObject(remoteResponse);
            productCode = response.getString("productCode");
            logger.log(Level.FINE, "productCode : {0}" , new Object[]{productCode});
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productCode;
    }


    public void updateUEMProduct(JSONObject globalConfig) {
        try {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(globalConfig.getString("parameter"), globalConfig.getString("category"), globalConfig.get("value").toString());
            if (globalConfig.getString("parameter").equals("UEM_product") && !globalConfig.get("value").equals("Endpoint Central")) {
                IntegrationUtil.getInstance().getIntegrationServiceID("UEM Products");

                Criteria app_crit = null;
                app_crit = new Criteria(Column.getColumn("MenuAction", "INTERNAL_NAME"), "dc_remote_control", 1);
                app_crit = app_crit.and(new Criteria(Column.getColumn("MenuAction", "NAME"), "Remote Control", 1));
                if (globalConfig.get("value").equals("Remote Access Plus")) {
                    app_crit = app_crit.and(new Criteria(Column.getColumn("MenuAction", "INTERNAL_NAME"), "dc_tools", 1));
                }
                DataObject appMenuDO = DataAccessUtil.getInstance().get("MenuAction", app_crit);
                Iterator rowItr = (Iterator) appMenuDO.getRows("MenuAction");
                while (rowItr.hasNext()) {
                    Row menuRow = (Row) rowItr.next();
                    menuRow.set("ISENABLED", false);
                    appMenuDO.updateRow(menuRow);
                }
                ResourcesUtil.getInstance().update(appMenuDO);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addHistory(String operation, String appName, Long serviceId) throws Exception{
        addHistory(operation, appName, null, null, serviceId);
    }

    public void addHistory(String operation, String appName, String prevUEMName, String currUEMName, Long serviceId) throws Exception {
        if(serviceId != null) {
            if (appName.equals("BulkSMS") || appName.equals("Clickatell") || appName.equals("Clickatell_Platform")
                    || appName.equals("Custom")) {
                return;
            }
            HashMap<String, Object> paramMap = new HashMap<>();
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
            paramMap.put("module", "integration");
            paramMap.put("operation", operation);
            paramMap.put("entityId", serviceId);
            paramMap.put("name", appName);
            if(operation.contains("edit")) {
                fieldDiffArrayList.add(new FieldDiff("name", null, appName));
                if(operation.contains("status")) {
                    fieldDiffArrayList.add(new FieldDiff("status",!operation.contains("enabled"),operation.contains("enabled")));
                }
            }
            if("add".equals(operation)) {	//No I18N
                fieldDiffArrayList.add(new FieldDiff("name", null, appName));
                paramMap.put("currentValue", appName);
            } else if("delete".equals(operation)) {	//No I18N
                fieldDiffArrayList.add(new FieldDiff("name", appName, null));
                paramMap.put("previousValue", appName);
            }
            if(prevUEMName != null && currUEMName != null) {
                if(prevUEMName.equals(currUEMName)) {
                    prevUEMName = null;
                }
                fieldDiffArrayList.add(new FieldDiff("uem_product", prevUEMName, currUEMName));
            }
            if(fieldDiffArrayList.size() > 0) {
                try {
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    public String getApiKey(Long serviceId) throws Exception {
		JSONObject serviceDetails = IntegrationUtil.getInstance().getIntegrationService(getIntegrationServiceName(serviceId));
		String apiKey = null;
		if (serviceDetails.has("actions") && serviceDetails.getJSONArray("actions").length() > 0) {
			JSONObject actions = serviceDetails.getJSONArray("actions").getJSONObject(0);
			JSONObject authdetails = actions.getJSONObject("request_configs").getJSONObject("auth_details");
			if (authdetails.has("accesstoken")) {
				apiKey = authdetails.getString("accesstoken");
			} else if(serviceDetails.has("configuration") && serviceDetails.getJSONObject("configuration").has("apiKey")){
				apiKey = serviceDetails.getJSONObject("configuration").getString("apiKey");
			}
		}
		return apiKey;
	}
    
    private String getBasicActionURL(JSONObject serviceObj) {
		String url = null;
		if(serviceObj.has("actions")) {
			JSONArray actionsArray = serviceObj.getJSONArray("actions");
			if(actionsArray.length() > 0) {
				JSONObject actionObject = actionsArray.getJSONObject(0);
				if(actionObject.has("request_configs")) {
					JSONObject reqConfigs = actionObject.getJSONObject("request_configs");
					if(reqConfigs.has("request_params")) {
						JSONObject requestParams = reqConfigs.getJSONObject("request_params");
						if(requestParams.has("url")) {
							url = requestParams.getString("url");
						}
					}
				}
			}
		}
		return url;
	}

    public String getTelephonyServiceName(){
        String service = null;
        JSONObject integ = getIntegrationService("Telephony");
        if(integ != null){
            service = integ.getJSONObject("configuration").getString("name");
        }
        return service;
    }

    public Boolean isAvayaJarPresent(){
        Boolean isAvayaJar = false;
        try{
            Class.forName("com.avaya.jtapi.tsapi.TSProvider");
            isAvayaJar = true;
        }
        catch(Exception e){
            isAvayaJar = false;
        }
        return isAvayaJar;
    }
}
