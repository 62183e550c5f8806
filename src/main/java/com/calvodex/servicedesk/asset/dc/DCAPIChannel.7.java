package com.calvodex.servicedesk.asset.dc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.SDPTrustManager;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DCAPIChannel {

    private static Logger logger = Logger.getLogger(DCAPIChannel.class.getName());
    
    /**
     * The module's custom trust store is set before the test. The finally block removes it whether
     * the test succeeds or throws, so the store never outlives this call.
     */
    public String checkTestConnection(String protocol, String server, Long port, String name, String apiKey,String uemProductName,boolean isUEMCustomTrustStoreEnabled, JSONObject paramMap) throws Exception {
		try{
		 getInstance().setTrustStoreForUEM(protocol, server, port, isUEMCustomTrustStoreEnabled, "DCAPIChannel-testAndSaveConnection", paramMap, true);
		 String status =  IntegrationUtil.getInstance().testConnection(name, server, port, protocol, apiKey,uemProductName);  // No I18N
		 return status;
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while checking test connection : "+e.getMessage()); 
			throw e;
		}finally{
            if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel-testAndSaveConnection")){ // No I18N
                PKIXPathUtil.getInstance().removeCustomTrustStore("DCAPIChannel-testAndSaveConnection",paramMap);                    // No I18N
            }
		}
	}
    
    public JSONObject sendAPICallForGenerateAPI(Properties properties, String body, HashMap<String, String> headers, String moduleName, boolean isCustomTrustStore) throws Exception {
        String protocol = properties.getProperty("protocol"); //No I18N
        String hostName = properties.getProperty("hostName"); //No I18N
        String port = properties.getProperty("port"); //No I18N
        String servlet = properties.getProperty("servlet"); //No I18N
        // The handshake probe runs only for an exact "https" protocol and the
        // "DCAPIChannel-generateAPI" module. protocol and moduleName must be non-null here, or
        // equals throws.
        if (protocol.equals("https") && moduleName.equals("DCAPIChannel-generateAPI")){  //No I18N
            org.json.JSONObject hStatusResponse = PKIXPathUtil.getInstance().getHandshakeStatus(hostName,Integer.parseInt(port),null);
            // The custom trust store is used only when the probe reports status "failed", type
            // "warning" and code 4001 and the caller asked for it. Any other result clears
            // isCustomTrustStore, so the standard store is used later. The code string is parsed
            // only after has("code") passes.
            if(hStatusResponse.has("status") && "failed".equals(hStatusResponse.optString("status")) && hStatusResponse.has("type") && "warning".equals(hStatusResponse.optString("type")) && hStatusResponse.has("code") && 4001L == Long.parseLong(hStatusResponse.optString("code")) && isCustomTrustStore){ //No I18N
                // The module's store is added with true when none is configured yet, and with
                // false when one already exists.
                if(!PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName)){
                    PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(moduleName, hostName, Integer.parseInt(port), true, null, null);
                }
                else{
                    PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(moduleName, hostName, Integer.parseInt(port), false, null, null);
                }
            }
            else{
                isCustomTrustStore = false;
            }
        }
        StringBuffer urlString = new StringBuffer();
        if(protocol != null && hostName != null && !protocol.equals("") && !hostName.equals("")) { //No I18N
            if(protocol.contains("https")) {
                urlString = urlString.append(protocol);
            }
            else {
                urlString = urlString.append("http");
            }
            urlString = urlString.append("://"); //No I18N
            urlString = urlString.append(SecurityUtil.getInstance().removeURLCharacters(hostName));
        }
        if(port != null && !port.equals("")) { //No I18N
            urlString = urlString.append(":"); //No I18N
            // The port goes through Long.parseLong, so a non-numeric port throws
            // NumberFormatException and leading zeros are dropped ("08383" becomes 8383).
            urlString = urlString.append(Long.parseLong(port));
        }
        if(!urlString.toString().equalsIgnoreCase("")) { //No I18N
            // When a base URL exists, the servlet path must start with "/". Otherwise the call
            // fails before any request is made.
            if(!servlet.startsWith("/")) { //No I18N
                logger.log(Level.INFO, "Servlet url is not valid"); //No I18N
                throw new IAMSecurityException("EMPTY_VALUE_NOT_ALLOWED"); //No I18N
            }
            urlString.append(servlet);
        }
        JSONObject responseJSON = new JSONObject();
        URIBuilder uriBuilder = new URIBuilder(urlString.toString());
        HttpPost method = new HttpPost(uriBuilder.build());
        if (headers!=null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet())
            {
                method.addHeader(entry.getKey(), entry.getValue());
            }
        }
        if(body != null){
            // StringEntity(String) defaults to a text/plain entity, so callers must pass their own
            // Content-Type header for JSON bodies.
            StringEntity entity = new StringEntity(body);
            method.setEntity(entity);
        }
        try {
            HttpClientBuilder builder = HttpClients.custom();
            if(protocol.equalsIgnoreCase("https")){ //No I18N
                try {
                    // The module socket factory is used only when the module has a store
                    // configured and the flag survived the handshake check above.
                    if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName) && isCustomTrustStore){
                        builder.setSSLSocketFactory(new SSLConnectionSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule(moduleName), null));
                    } else{
                        logger.log(Level.INFO, "https mode - using standard");
                         // This fallback follows the JSSE lookup order. It prefers jssecacerts
                         // over cacerts under the bundled jre of the root directory.
                         String keyStoreFilePath = SDDataManager.getInstance().getRootDir()+File.separator+"jre"+File.separator+"lib"+File.separator+"security"+File.separator; // No I18N
                         File file = new File(keyStoreFilePath + "jssecacerts");  //No I18N
                         if(file.exists()){
                             keyStoreFilePath = keyStoreFilePath + "jssecacerts";  //No I18N
                         }
                         else{
                             keyStoreFilePath = keyStoreFilePath + "cacerts";  //No I18N
                         }
                         try (FileInputStream fin = new FileInputStream(keyStoreFilePath)) {
                             KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                             keyStore.load(fin, "changeit".toCharArray());  //No I18N
                             SSLContext sc = SSLContext.getInstance("TLS");  //No I18N
                             TrustManagerFactory tmf =  TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                             tmf.init(keyStore);
                             // The first trust manager from the factory is assumed to be an
                             // X509TrustManager, and it is wrapped by SDPTrustManager.
                             X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
                             SDPTrustManager tm = new SDPTrustManager(defaultTrustManager);
                             sc.init(null, new TrustManager[]{tm}, null);
                             builder.setSSLSocketFactory(new SSLConnectionSocketFactory(sc.getSocketFactory(), null));
                         } catch (Exception ex) {
                             ex.printStackTrace();
                             throw ex;
                         }             
                    }
                } catch (Exception e) {
                	// Failures while setting up SSL are only logged. The request still goes out
                	// with the builder's default socket factory.
                	logger.log(Level.INFO, "Exception while setting SSL Handshake to HttpClient : {0}",new Object[]{e.getMessage()});
                }
            }
            CloseableHttpClient client = builder.build();
            HttpResponse response = client.execute(method);
            String responseString = EntityUtils.toString(response.getEntity());
            method.releaseConnection();
            // The response body must be a JSON object. An array or plain text makes JSONObject
            // throw, and that is rethrown below.
            responseJSON = new JSONObject(responseString);
            return responseJSON;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while sending API call : {0}", new Object[]{e.getMessage()});
            throw e;
        }

    }

    /**
     * The file name is built from a fixed English month array, so it does not depend on locale.
     * The other date fields are not zero-padded. The ending "_logs_<helpdeskId>.zip" is what
     * clearDCLogsFile matches on.
     */
    public String getDCLogsFileName() {
        String Months[] = {"Jan", "Feb", "Mar", "Apr",
                "May", "Jun", "Jul", "Aug", "Sep",
                "Oct", "Nov", "Dec"};

        Calendar rightNow = Calendar.getInstance(Locale.US);
        String uniqueTimeStr = Months[rightNow.get(Calendar.MONTH)] + "_"
                + rightNow.get(Calendar.DATE) + "_"
                + rightNow.get(Calendar.YEAR) + "_"
                + rightNow.get(Calendar.HOUR_OF_DAY) + "_"
                + rightNow.get(Calendar.MINUTE) + "_"
                + rightNow.get(Calendar.SECOND);
        String buildno = String.valueOf(UEMMetaDataUtil.getBuildNumber());
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        String fileName = uniqueTimeStr + "_uem_" + buildno + "_logs_" + helpdeskId + ".zip";

        return fileName;
    }

    public void clearDCLogsFile(String fileDir) {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        // Deletion is limited to zip files tagged with the current helpdesk id. Files of other
        // helpdesks in the same directory are left alone.
        Pattern pattern = Pattern.compile(".*_logs_" + helpdeskId + ".zip");
        File dir = new File(fileDir);

        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && pattern.matcher(file.getName()).matches()) {
                        // A failed delete is silently skipped, so the file stays and is tried
                        // again on the next call.
                        if (file.delete()) {
                            logger.log(Level.INFO, "UEM Logs download:Deleted the file {0} in the directory.", new Object[]{file.getName()});
                        }
                    }
                }
            } else {
                logger.log(Level.INFO, "UEM Logs download:files does not exist in the directory.");
            }
        } else {
            logger.log(Level.INFO, "UEM Logs download:Directory does not exist or is not a directory.");
        }
    }

    /**
     * This returns true only when the remote side answers with status "success". Every failure,
     * including exceptions, returns false.
     */
    public Boolean initiateECLogsZipFromEC(){
        logger.log(Level.INFO, "inside initiateECLogsZipFromEC()");
        try {
            int minBound = 10000000;
            int maxBound = 99999999;
            SecureRandom random = new SecureRandom();
            String product = ServiceDeskUtil.getInstance().isAssetBuild() ? "AssetExplorer" : "HelpDesk";
            String apiUrl = "/dcapi/integrations/" +product+ "/getIntegLogs";
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", DCBundlingUtil.getDCAPIKey()); // NO I18N
            headers.put("Accept", "application/sdpIntegrationlogs.v1+json");

            String template = "46442000398603491";
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("template", template); // NO I18N
            parameters.put("isRetryDownload","false");
            JSONObject response = (JSONObject) performHttpGet(apiUrl, headers, parameters );
            if (response != null && response.has("status") && "success".equals(response.get("status"))){
                logger.log(Level.INFO, "{0} Logs download initiated successfully", new Object[]{DCBundlingUtil.getInstance().getIntegProdName()});
                Long userId = (Long) UEMMetaDataUtil.getOngoingLogsDownloadDetails().get("userId");
                ServiceDeskUtil.getInstance().populateSystemLog("UEM PRODUCT", "UEM LOGS DOWNLOAD", DCBundlingUtil.getInstance().getIntegProdName()+" Logs download initiated successfully", " ", 2, 4, userId);
                // initiatedTime is recorded only after a successful start. isLogDownloadInProgress
                // measures its time window from this value.
                UEMMetaDataUtil.setOngoingLogsDownloadDetails("initiatedTime",System.currentTimeMillis());
                return true;
            }else{
                logger.log(Level.INFO,"Failed while initiating Download EC Logs");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO,"There was a problem while initiating EC logs download. Please zip it manually.");
        }
        return false;
    }

    public File fetchECLogsFromSDP(){
        logger.log(Level.INFO, "fetchECLogsFromSDP operation started");
        String directoryPath = SDDataManager.getInstance().getRootDir() + File.separator + "logs" + File.separator + "UEM logs";
        File dir = new File(directoryPath);
        HashMap<String,Object> ongoingLogsDownloadDetails = UEMMetaDataUtil.getOngoingLogsDownloadDetails();
        // A file is returned only once "fileWrittenTime" has been recorded. Until then, or with no
        // details at all, the result is null.
        if(ongoingLogsDownloadDetails != null && ongoingLogsDownloadDetails.containsKey("fileWrittenTime")){
            return new File(dir,(String)ongoingLogsDownloadDetails.get("fileName"));
        }else{
            return null;
        }
    }

    public Boolean isLogDownloadInProgress(){
        logger.log(Level.INFO, "inside isLogDownloadInProgress()");
        HashMap<String,Object> ongoingLogsDownloadDetails = UEMMetaDataUtil.getOngoingLogsDownloadDetails();
        DataObject gcDO = null;
        // The limit is in minutes. It stays at 30 when the GlobalConfig lookup or the number parse
        // fails.
        Long downloadingTimeLimit =30L;
        try {
            gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "UEMPRODUCTS", 2, false);
            cri = cri.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "LOGS_DOWNLOADING_TIME_LIMIT " , 2, false));
            downloadingTimeLimit = Long.parseLong((String) gcDO.getValue("GlobalConfig", "PARAMVALUE", cri));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A limit of 30 gives a window of 30*60*1000 = 1,800,000 ms from initiatedTime.
        if(ongoingLogsDownloadDetails != null && ongoingLogsDownloadDetails.containsKey("initiatedTime") && (System.currentTimeMillis()-(Long) ongoingLogsDownloadDetails.get("initiatedTime")) < (downloadingTimeLimit*60*1000L)){
            logger.log(Level.INFO, "Log download is in-progress");
            return true;
        }else{
            // Details that are missing or past the window are flushed here. A later
            // fetchECLogsFromSDP then returns null.
            UEMMetaDataUtil.flushOngoingLogsDownloadDetails();
            logger.log(Level.INFO, "Log download is not in-progress");
            return false;
        }
    }

    /**
     * Any failure, including a bad response cast, yields an empty array instead of an exception.
     */
    public JSONArray getUsersWithRoles(JSONObject inputData) throws Exception {

        try {
            String url = "/dcapi/integrations/getUsersWithRoles";

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
            headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
            headers.put("Content-Type", "application/userParams.v1+json");
            StringEntity body = null;
            if (inputData != null) {
                body = new StringEntity(inputData.toString(), ContentType.APPLICATION_JSON);
            }
            JSONArray response = (JSONArray) performHttpPost(url, headers, null, body);
            return response;
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while getting users with roles: {0}", new Object[]{e.getMessage()});
            return new JSONArray();
        }
    }
    
    /**
     * The call fetches one page of up to 500 computers, so pageNo must be non-null. A null result
     * means either an empty page or an error.
     */
    public HashMap<Long,String> getLastContactTime(String lastContacttime, Integer pageNo){
        try {
            logger.log(Level.INFO,"getLastContactTime :: lastContacttime : " + lastContacttime +" pageNo : "+pageNo);

            Integer patchSize = 500;
            String url = "/dcapi/som/computersInfo";
            JSONArray responseObj = null;
            HashMap<String, String> headers = new HashMap<>();
            HashMap<String, String> parameters = new HashMap<>();
            HashMap<Long, String> comIdLastContactTimeMap = new HashMap<>();
            headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
            headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
            headers.put("Content-Type", "application/somComputersInfo.v1+json;charset=UTF-8");
            headers.put("Accept", "application/somComputersInfo.v1+json");
            JSONObject requestBody = new JSONObject();

            // The "gt" filter on lastContactTime is added only when a non-empty time is given.
            // Otherwise every computer is paged through.
            if(lastContacttime != null && !lastContacttime.equals("")){
                JSONObject lastContactObj = new JSONObject();
                lastContactObj.put("lastContactTime", lastContacttime);
                lastContactObj.put("lastContactOperator", "gt");
                requestBody.put("filterBy", new JSONArray().put(lastContactObj));
                logger.log(Level.INFO,"getLastContactTime :: get computerinfo with lastSyncTime filter");
            }
            parameters.put("size", patchSize.toString());
            parameters.put("page", pageNo.toString());
            responseObj = (JSONArray) performHttpPost(url, headers, parameters, new StringEntity(requestBody.toString(), ContentType.APPLICATION_JSON));
            if(responseObj == null || responseObj.isEmpty()){
                logger.log(Level.INFO, "getLastContactTime :: No Devices returned from DC with lastSyncTime filter");
                return null;
            }

            for(int i = 0; i < responseObj.length(); i++) {
                JSONObject obj = responseObj.getJSONObject(i);
                String lastdate = null;
                // Computers without a lastContactTime are skipped and left out of the map.
                try{
                    lastdate = obj.getString("lastContactTime");
                }catch (Exception e){
                    logger.log(Level.FINE,"No last contact time for computer id : "+obj.getLong("computerId"));
                    continue;
                }

                // Month names and AM/PM markers are parsed in the default locale and time zone.
                // The result is stored as epoch milliseconds in a decimal string, keyed by
                // computerId.
                SimpleDateFormat  format = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
                Date date = format.parse(lastdate);
                long millisecond = date.getTime();
                comIdLastContactTimeMap.put(obj.getLong("computerId"), ""+millisecond);
            }
            return comIdLastContactTimeMap;
        }catch (Exception e){
            logger.log(Level.INFO,"Error in getLastContactTime :: "+e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
}
