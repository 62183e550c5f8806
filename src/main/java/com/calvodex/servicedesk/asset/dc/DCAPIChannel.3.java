package com.calvodex.servicedesk.asset.dc;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil.DCConnectionStatus;
import com.calvodex.servicedesk.setup.util.HttpDeleteWithBody;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil.ErrorCode;
import com.calvodex.servicedesk.utils.FIPSUtil;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DCAPIChannel {
	private static Logger logger = Logger.getLogger(DCAPIChannel.class.getName());

	/**
	 * <p>
	 * Main sender for DC actions
	 * </p>
	 * 
	 * @param get The HTTP request
	 * @return JSON Object returned from the Service
	 */
	protected Object sendAPICall(HttpGet get, int tryAgain) throws Exception {
		try {
			String responseString = "";
			HttpClientBuilder builder = HttpClients.custom();
			// The scheme is read through toURL, which throws MalformedURLException for a malformed
			// URI. Custom SSL setup is applied only for https.
			String protocol = get.getURI().toURL().getProtocol();
			if (protocol.equalsIgnoreCase("https")) {
				setSSLHandshakeToHttpClient(builder, "DCAPIChannel");
			}
			// Redirects are off, and the connect, pool-lease and socket-read limits are each 60000
			// ms (60 s).
			RequestConfig requestConfig = RequestConfig.custom()
					 .setRedirectsEnabled(false)
					 .setConnectTimeout(60000)
					 .setConnectionRequestTimeout(60000)
					 .setSocketTimeout(60000)
				     .build();
			builder.setDefaultRequestConfig(requestConfig);
			CloseableHttpClient client = builder.build();
			HttpResponse response = client.execute(get);
			HttpEntity httpEntity = response.getEntity();
			// responseString stays "" when there is no entity, so the text checks below never see
			// null.
			if(response != null && httpEntity != null){
				responseString = EntityUtils.toString(httpEntity);
			}
			// This text in the body marks a plain-HTTP request that reached an HTTPS port. It is
			// reported as DC_INVALID_PROTOCOL and returns null before releaseConnection is
			// reached.
			if(responseString.contains("The plain HTTP request was sent to HTTPS port")) {
				UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_PROTOCOL);
				return null;
			}
			get.releaseConnection();
			if(DCCommonUtil.getInstance().isValidJSONObject(responseString)) {
				JSONObject respObj = null;
				// Under an MSP license, a "customers" request whose body is a bare array is
				// wrapped as {"customers": [...]}. Callers therefore get a JSONObject either way.
				if (ServiceDeskUtil.isMSPLicense() && get.toString().contains("customers") && responseString.startsWith("[") && responseString.endsWith("]")) {
					JSONArray custArr = new JSONArray(responseString);
					respObj = new JSONObject().put("customers", custArr);
				}
				if(respObj == null) {
					respObj = new JSONObject(responseString);
				}
				// IAM0001 marks the API key as invalid, but the error object is still returned for
				// the caller to inspect.
				if (respObj != null && "IAM0001".equals(respObj.optString("errorCode"))) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_APIKEY);
					return respObj;
				}
				// Any other JSON object marks the service up, even if it carries a different error
				// code.
				UEMMetaDataUtil.notifyUEMServiceUp();
				return respObj;
			} else if(DCCommonUtil.getInstance().isValidJSONArray(responseString)) {
				// The same wrapping as above for bodies that parse only as an array. Other arrays
				// are returned as JSONArray, so callers must check the runtime type of the Object
				// result.
				if (ServiceDeskUtil.isMSPLicense() && get.toString().contains("customers") && responseString.startsWith("[") && responseString.endsWith("]")) {
					JSONArray custArr = new JSONArray(responseString);
					return new JSONObject().put("customers", custArr);
				} else {
					JSONArray respObj = new JSONArray(responseString);
					return respObj;
				}
			}
		} catch(SSLHandshakeException hex) {
			hex.printStackTrace();
			String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
			// A retry is only tried when the handshake failed on path building and
			// IS_CUSTOM_TRUSTSTORE is "true". Every other handshake failure only records
			// DC_SSL_HANDSHAKE_NOT_ESTABLISHED and falls through to null.
			if(hex.getMessage().contains("PKIX path building failed") && isCustomTrusted != null && isCustomTrusted.equalsIgnoreCase("true")) {
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_INVALID_PKIX_PATH);
				// tryAgain is 0 on the first call and 1 on the retry, so a PKIX failure gets one
				// refresh of the trust manager and one more attempt. A second failure returns
				// null.
				if(tryAgain == 0) {
					DCBundlingUtil.getInstance();
					DCBundlingUtil.updatePKIXTrustManager();
					return sendAPICall(get, 1);
				}
				return null;
			} else {
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
			}
		} catch(MalformedURLException malEx) {
			// MalformedURLException and FileNotFoundException are both reported as DC not running
			// without a stack trace.
			UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
		} catch(FileNotFoundException fnfEx) {
			UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
		} catch(Exception ex) {
			ex.printStackTrace();
			// In FIPS mode the failure is sorted by PKIXPathUtil rather than by exception type.
			// PKIX_FAILED with a custom truststore follows the same one-retry rule. UNKNOWN_ERROR
			// leaves the status untouched, and every FIPS case ends in null.
			if (FIPSUtil.isFIPSModeEnabled()) {
				String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
				ErrorCode errorCode = PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(ex);
				if (ErrorCode.PKIX_FAILED.equals(errorCode) && isCustomTrusted != null
						&& isCustomTrusted.equalsIgnoreCase("true")) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_PKIX_PATH);
					if (tryAgain == 0) {
						DCBundlingUtil.getInstance().updatePKIXTrustManager();
						return sendAPICall(get, 1);
					}
					return null;
				} else if(!ErrorCode.UNKNOWN_ERROR.equals(errorCode)) {
					UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
				}
				return null;
			} else {
				// Outside FIPS mode any other exception, including timeouts, is reported as DC not
				// running.
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
				logger.log(Level.WARNING, "DC Service is not reachable");
			}
		}
		// A body that is neither a JSON object nor a JSON array, including an empty one, returns
		// null without changing the DC status.
		return null;
	}
	
	/**
	 * <p>
	 * Main sender for DC actions
	 * </p>
	 * 
	 * @param put The HTTP request
	 * @return JSON Object returned from the Service
	 */
	private JSONObject sendAPICall(HttpPut put) throws Exception {
		// Entry point for PUT; starts with tryAgain 0 so one PKIX retry remains available.
		return sendAPICall(put, 0);
	}
	
	/**
	 * <p>
	 * Main sender for DC actions
	 * </p>
	 * 
	 * @param put The HTTP request
	 * @return JSON Object returned from the Service
	 */
	protected JSONObject sendAPICall(HttpPut put, int tryAgain) throws Exception {
		try {
			HttpClientBuilder builder = HttpClients.custom();
			String protocol = put.getURI().toURL().getProtocol();
			if (protocol.equalsIgnoreCase("https")) {
				setSSLHandshakeToHttpClient(builder, "DCAPIChannel");
			}
			RequestConfig requestConfig = RequestConfig.custom()
					 .setRedirectsEnabled(false)
					 .setConnectTimeout(60000)
			 		 .setConnectionRequestTimeout(60000)
			 		 .setSocketTimeout(60000)
				     .build();
			builder.setDefaultRequestConfig(requestConfig);
			CloseableHttpClient client = builder.build();
			HttpResponse response = client.execute(put);
			String responseString = "";
			if(response != null && response.getEntity() != null) {
				responseString = EntityUtils.toString(response.getEntity());
			}
			if(responseString.contains("The plain HTTP request was sent to HTTPS port")) {
				UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_PROTOCOL);
				return null;
			}
			put.releaseConnection();
			// PUT accepts only a JSON object body; an array or other text returns null with no
			// status change.
			if(DCCommonUtil.getInstance().isValidJSONObject(responseString)) {
				JSONObject respObj = new JSONObject(responseString);
				if (respObj != null && "IAM0001".equals(respObj.optString("errorCode"))) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_APIKEY);
					return respObj;
				}
				UEMMetaDataUtil.notifyUEMServiceUp();
				return respObj;
			}
		} catch(SSLHandshakeException hex) {
			hex.printStackTrace();
			String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
			if(hex.getMessage().contains("PKIX path building failed") && isCustomTrusted != null && isCustomTrusted.equalsIgnoreCase("true")) {
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_INVALID_PKIX_PATH);
				if(tryAgain == 0) {
					DCBundlingUtil.getInstance();
					DCBundlingUtil.updatePKIXTrustManager();
					return sendAPICall(put, 1);
				}
				return null;
			} else {
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
			}
		} catch(MalformedURLException malEx) {
			UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
		} catch(FileNotFoundException fnfEx) {
			UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
		} catch(Exception ex) {
			ex.printStackTrace();
			if (FIPSUtil.isFIPSModeEnabled()) {
				String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
				ErrorCode errorCode = PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(ex);
				if (ErrorCode.PKIX_FAILED.equals(errorCode) && isCustomTrusted != null
						&& isCustomTrusted.equalsIgnoreCase("true")) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_PKIX_PATH);
					if (tryAgain == 0) {
						DCBundlingUtil.getInstance().updatePKIXTrustManager();
						return sendAPICall(put, 1);
					}
					return null;
				} else if(!ErrorCode.UNKNOWN_ERROR.equals(errorCode)) {
					UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
				}
				return null;
			} else {
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
				logger.log(Level.WARNING, "DC Service is not reachable");
			}
		}
		return null;
	}
	
	/**
	 * <p>
	 * Main sender for DC actions
	 * </p>
	 * 
	 * @param delete The HTTP request
	 * @return JSON Object returned from the Service
	 */
	private JSONObject sendAPICall(HttpDeleteWithBody delete) throws Exception {
		// Entry point for DELETE with a body; starts with tryAgain 0 so one PKIX retry remains
		// available.
		return sendAPICall(delete, 0);
	}
	
	/**
	 * <p>
	 * Main sender for DC actions
	 * </p>
	 * 
	 * @param get The HTTP request
	 * @return JSON Object returned from the Service
	 */
	private JSONObject sendAPICall(HttpDeleteWithBody get, int tryAgain) throws Exception {
		try {
			HttpClientBuilder builder = HttpClients.custom();
			String protocol = get.getURI().toURL().getProtocol();
			if (protocol.equalsIgnoreCase("https")) {
				setSSLHandshakeToHttpClient(builder, "DCAPIChannel");
			}
			RequestConfig requestConfig = RequestConfig.custom()
					 .setRedirectsEnabled(false)
					 .setConnectTimeout(60000)
			 		 .setConnectionRequestTimeout(60000)
			 		 .setSocketTimeout(60000)
				     .build();
			builder.setDefaultRequestConfig(requestConfig);
			CloseableHttpClient client = builder.build();
			HttpResponse response = client.execute(get);
			String responseString = "";
			if(response != null && response.getEntity() != null) {
				responseString = EntityUtils.toString(response.getEntity());
			}
			if(responseString.contains("The plain HTTP request was sent to HTTPS port")) {
				UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_PROTOCOL);
				return null;
			}
			get.releaseConnection();
			// As with PUT, only a JSON object body is returned; anything else gives null.
			if(DCCommonUtil.getInstance().isValidJSONObject(responseString)) {
				JSONObject respObj = new JSONObject(responseString);
				if (respObj != null && "IAM0001".equals(respObj.optString("errorCode"))) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_APIKEY);
					return respObj;
				}
				UEMMetaDataUtil.notifyUEMServiceUp();
				return respObj;
			}
		} catch(SSLHandshakeException hex) {
			hex.printStackTrace();
			String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
			if(hex.getMessage().contains("PKIX path building failed") && isCustomTrusted != null && isCustomTrusted.equalsIgnoreCase("true")) {
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_INVALID_PKIX_PATH);
				if(tryAgain == 0) {
					DCBundlingUtil.getInstance();
					DCBundlingUtil.updatePKIXTrustManager();
					return sendAPICall(get, 1);
				}
				return null;
			} else {
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
			}
		} catch(MalformedURLException malEx) {
			UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
		} catch(FileNotFoundException fnfEx) {
			UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
		} catch(Exception ex) {
			ex.printStackTrace();
			if (FIPSUtil.isFIPSModeEnabled()) {
				String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
				ErrorCode errorCode = PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(ex);
				if (ErrorCode.PKIX_FAILED.equals(errorCode) && isCustomTrusted != null
						&& isCustomTrusted.equalsIgnoreCase("true")) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, DCConnectionStatus.DC_INVALID_PKIX_PATH);
					if (tryAgain == 0) {
						DCBundlingUtil.getInstance().updatePKIXTrustManager();
						return sendAPICall(get, 1);
					}
					return null;
				} else if(!ErrorCode.UNKNOWN_ERROR.equals(errorCode)) {
					UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
				}
			} else {
				UEMMetaDataUtil.notifyUEMServiceDown(true, DCConnectionStatus.DC_NOT_RUNNING);
				logger.log(Level.WARNING, "DC Service is not reachable");
			}
		}
		return null;
	}
}
