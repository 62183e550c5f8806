/*
 * Routes one request on its "action" parameter to operations against a linked DC server: running
 * tool invocations, saving and checking server settings, driving the DC download state, reading
 * and updating agent settings, serving agent installers and time zones, and collecting log
 * bundles. Most branches write a JSON attachment straight to the response and return null, while
 * page views return a named forward from the mapping. Shared state lives in the DCBundlingUtil,
 * DCAPIChannel and UEMMetaDataUtil singletons rather than in this class. Log collection needs its
 * calls in order: ec_logs_download starts it, ec_logs_download_status polls it, and fetch_ec_logs
 * streams the zip once. getFinalURL rewrites URLs returned by DC calls so they carry the
 * integration flag and a session ticket.
 */
package com.calvodex.servicedesk.asset.action;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.UEMScheduleScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields, so nothing is kept between requests; every call builds its own logger and
 * resource bundle.
 */
public class DCBundlingAction {

	/**
	 * Returns a forward only for the page-view branches; a null return means the body has already
	 * been written or nothing applies. After the InvokeTools block, the checks are a mix of
	 * separate ifs and else-if chains, so a branch that does not return falls through to later
	 * checks, and those cannot match the same action string. Settings, DC download and log actions
	 * also need the "SDAdmin" role, and agent installers need "Scan Now". When a role check fails,
	 * the request falls through and returns null with an empty body.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, Exception {

		Logger logger = Logger.getLogger(DCBundlingAction.class.getName());

		String action = request.getParameter("action");
		// The bundle is bound to the request and resolves the localized remark texts used in the
		// agent-download and error branches below.
		SDResourceBundle bnd = new SDResourceBundle(request);
		request.getParameter("operation");

		// Under an MSP license, the account from "accId" is placed in the thread local before any
		// branch runs, so that the utility calls below see that account.
		if(ServiceDeskUtil.isMSPLicense())
		{
			String accIdStr = request.getParameter("accId");
	    	if(accIdStr != null)
	    	{
	    		MSPFactory.getMSPDeskUtil().setAccountInThreadLocal(accIdStr);
	    	}	
		}

		// With "operation" set, this forwards to the AssetAction page carrying that operation and
		// wsName as request attributes. Otherwise a "data" JSON payload is run directly through
		// DCAPIChannel. If neither is present, control drops to the generic dispatch below, where
		// "InvokeTools" matches no branch and null is returned.
		if (action != null && "InvokeTools".equalsIgnoreCase(action)) {
			String dcaction = request.getParameter("operation");
			String data = request.getParameter("data");
			if (dcaction != null) {
				request.setAttribute("action", String.valueOf(dcaction));
				request.setAttribute("wsName", request.getParameter("wsName"));
				return mapping.findForward("AssetAction");
			} else if (data != null) {
				try {
					JSONObject dataJson = new JSONObject(data);
					// Only the JSON payload is passed; the executor data's other three arguments
					// stay null.
					ExecutorData executorData = new ExecutorData(null, null, null, dataJson);
					JSONObject resultJson = DCAPIChannel.getInstance().execute(executorData);
					
					// A URL rewrite happens only when the result carries rds_uri, chat_uri, or an
					// sdp_status whose text contains "http". The keys are tried in that priority
					// order, and the rewritten value is stored back under the same key.
					if(resultJson.has("rds_uri") || resultJson.has("chat_uri") || (resultJson.has("sdp_status") && resultJson.getString("sdp_status").contains("http"))) {

						String url = "";
						String urlKey = "";
						if (resultJson.has("rds_uri")) {
							urlKey = "rds_uri";
						} else if(resultJson.has("chat_uri")){
							urlKey = "chat_uri"; 
						}else {
							urlKey = "sdp_status";
						}
						url = resultJson.getString(urlKey);

						String sessionID = request.getSession().getId();
						// With a null server URL the returned address keeps its own host or path.
						// Only the integration flag and the session ticket are added, for example
						// "chat?id=5" becomes "chat?id=5&integrationMode=true" followed by the
						// ticket.
						url = getFinalURL(null, url, sessionID);
						resultJson.put(urlKey, url);
					}

					response.setHeader("Content-disposition", "attachment; filename=actionForward.json");
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.getWriter().print(resultJson.toString());
					response.getWriter().close();

				} catch (Exception e) {
					// On any failure only a log entry is made, so the client gets an empty body
					// and the method still returns null.
					logger.log(Level.SEVERE, "Exception while getting URL from DCIntegration : {0}", new Object[] { e.getMessage()});
				}
				return null;
			}
		}
		logger.log(Level.INFO, "action --> {0}", new Object[] { action});
		if (action != null && !"".equals(action)) {

			// Deletes the integration service found by the name "UEM Products" and reports success
			// or failure. There is no return here, so execution continues through the later
			// checks, which do not match.
			if ("remove_server_settings".equals(action) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				response.setHeader("Content-disposition", "attachment; filename=removeServerSettings.json");
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				try {
					JSONObject responseJSON = new JSONObject();
					IntegrationUtil.getInstance().deleteService(IntegrationUtil.getInstance().getServiceID("UEM Products"));
					responseJSON.put("status", "success");
					out.print(responseJSON.toString());
				} catch (Exception e) {
				    e.printStackTrace();
				    JSONObject responseJSON = new JSONObject();
	                responseJSON.put("status", "failure");
	                out.print(responseJSON.toString());
				}
			}

			if ("modify_server_settings".equals(action) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				response.setHeader("Content-disposition", "attachment; filename=modifyServerSettings.json");
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				try {
					PrintWriter out = response.getWriter();
					// The body is read only when the content type is exactly "application/json";
					// any other value writes nothing at all.
					if ("application/json".equals(request.getContentType())) {

						StringBuilder buffer = new StringBuilder();
						BufferedReader reader = request.getReader();
						String body = null;
						while ((body = reader.readLine()) != null) {
							buffer.append(body);
						}
						body = buffer.toString();
						// The body is split at the first "&" into at most two parts, and only the
						// part before it is parsed. For example '{"server_name":"h"}&x=1' parses
						// just the JSON object.
						String bodyArr[] = body.split("&", 2);

						JSONObject responseJSON = new JSONObject();
						JSONObject updateJSON = new JSONObject(bodyArr[0]);
						String serverName = updateJSON.getString("server_name");
						String port = updateJSON.getString("server_port");
						String apiKey;
						// A supplied key arrives RSA-encrypted and is decrypted here. When the key
						// is absent, the stored key is reused, so changing only host or port does
						// not require sending the key again. Either way, the plain key is written
						// back into updateJSON so the save below receives a usable key.
						if (updateJSON.has("api_key")) {
							apiKey = updateJSON.getString("api_key");
							apiKey = SecurityUtil.getInstance().decryptDataWithRSA(apiKey);
						} else {
							apiKey = DCBundlingUtil.getDCAPIKey();
						}
						updateJSON.put("api_key", apiKey);
						// The protocol is taken separately from the "is_https" flag
						String httpsMode = updateJSON.getString("is_https");
						String testStatus = null;
						try {
							if ("true".equals(httpsMode)) {
								testStatus = DCBundlingUtil.getInstance().validateDCServerSettings("https", serverName, port, apiKey);
							} else {
								testStatus = DCBundlingUtil.getInstance().validateDCServerSettings("http", serverName, port, apiKey);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Validation errors are sorted into response statuses.
							// Certificate-path, SSL handshake and "Unrecognized SSL message"
							// failures, or a FIPS handshake error detected by PKIXPathUtil, give
							// failure-HTTPS. A ConnectException gives failure-noconnect, and
							// anything else gives failure-general. testStatus stays null, so the
							// result block below is skipped.
							if (e.getMessage().indexOf("PKIX") >= 0 || e.getClass().getCanonicalName().endsWith("SSLHandshakeException") || e.getMessage().indexOf("Unrecognized SSL message") >= 0) {
								responseJSON.put("status", "failure-HTTPS");
								out.print(responseJSON.toString());
								out.close();
							} else if((PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR, false, e))){
								responseJSON.put("status", "failure-HTTPS");
								out.print(responseJSON.toString());
								out.close();
							}else if (e.getClass().getCanonicalName().endsWith("ConnectException")) {
								responseJSON.put("status", "failure-noconnect");
								out.print(responseJSON.toString());
								out.close();
							} else {
								responseJSON.put("status", "failure-general");
								out.print(responseJSON.toString());
								out.close();
							}
						}
						// "failure" maps to failure-noconnect and "invalid_apikey" to
						// failure-invalidapikey. Any other returned value counts as a passed test,
						// and the settings are saved.
						if(testStatus != null) {
							if ("failure".equals(testStatus)) {
								responseJSON.put("status", "failure-noconnect");
								out.print(responseJSON.toString());
								out.close();
							} else if ("invalid_apikey".equals(testStatus)) {
								responseJSON.put("status", "failure-invalidapikey");
								out.print(responseJSON.toString());
								out.close();
							} else {
								DCBundlingUtil.getInstance().addOrUpdateDCServerSettings(request, updateJSON);
								// The settings are already saved at this point. The status is
								// success when the metadata marks the server unreachable or the
								// build check passes; otherwise it is failure-incompatible,
								// together with the upgrade link.
								if(!UEMMetaDataUtil.getIsReachable() || DCCommonUtil.getInstance().checkDCBuildCompatability()) {
							        responseJSON.put("status", "success");
							        out.print(responseJSON.toString());
		                            out.close();
								}else {
									 responseJSON.put("status", "failure-incompatible");
			                         responseJSON.put("dc_patch_url", DCBundlingUtil.getDCUpgradeLink());
			                         out.print(responseJSON.toString());
                         			 out.close();
	                            }
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			if ("download".equals(action) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				// Here, we initiate download of DC. Responseobject will have only one parameter. i.e., {init_status:success|failure}
				// status is queried using a separate call
				JSONObject responseJSON = new JSONObject();
				try {
					// A download starts only from DC_STATUS_YET_TO_DOWNLOAD. The parameters are
					// reset, the installing user, portal and time in milliseconds are recorded,
					// and the status moves to DOWNLOADING before deployment begins. A later
					// request therefore gets invalid_state while the download runs.
					if (DCBundlingUtil.getInstance().getDCStatus().equals(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD)) {
						DCBundlingUtil.getInstance().resetDCParams();
						DCBundlingUtil.getInstance().setDCParameter("ecInstalledBy", ServiceDeskUtil.getInstance().getUserId().toString());
						DCBundlingUtil.getInstance().setDCParameter("ecInstalledPortal", MDHThreadLocal.getHelpdesk().toString());
						DCBundlingUtil.getInstance().setDCParameter("ecInstalledTime", String.valueOf(System.currentTimeMillis()));
						DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_DOWNLOADING);
						DCBundlingUtil.getInstance().initiateDCDeployment(DCBundlingUtil.getInstance().getDCDownloadURL());
						responseJSON.put("init_status", "success");
						// Records a file-IO audit entry for dc_setup.exe under the root
						// directory's DC folder, with the request path, user and client IP.
						SDPAPIUtil.logFileIO(com.adventnet.iam.security.SecurityUtil.getRequestPath(request), "dc_setup.exe", null, SDDataManager.getInstance().getRootDir() + File.separator + "DC" + File.separator + "dc_setup.exe", ServiceDeskUtil.getInstance().getUserId(), "Scan : DC Automatic Download", SDPAPIUtil.getClientIP(request), false);
					} else {
						// Any other state except DOWNLOADING is reset to YET_TO_DOWNLOAD while
						// invalid_state is still reported. For example, a status of ERROR is
						// cleared, and the next download request can proceed.
						if (!DCBundlingUtil.getInstance().getDCStatus().equals(DCBundlingUtil.DC_STATUS_DOWNLOADING)) {
							DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
						}
						responseJSON.put("init_status", "invalid_state");
					}
				} catch (NoRouteToHostException | UnknownHostException | DCAPIException e) {
					e.printStackTrace();
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
					responseJSON.put("init_status", "failure");
					responseJSON.put("proxy_required", "true");
				} catch (Exception e) {
					e.printStackTrace();
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
					responseJSON.put("init_status", "failure");
					responseJSON.put("proxy_required", "true");
				}
				response.setHeader("Content-disposition", "attachment; filename=download.json");
				PrintWriter out = response.getWriter();
				out.write(responseJSON.toString());
				out.close();
				return null;
			} else if ("status".equals(action)) {
				response.setHeader("Content-disposition", "attachment; filename=status.json");
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				JSONObject responseJSON = null;
				try {
					// If building the status fails, the body carries only call_status failure.
					responseJSON = getDCStatusAndOtherInfoAsJSON();
				} catch (Exception e) {
					responseJSON = new JSONObject().put("call_status", "failure");
					e.printStackTrace();
				}
				try {
					PrintWriter out = response.getWriter();
					out.print(responseJSON.toString());
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if ("getDcHttpsStatus".equals(action)) {
				response.setHeader("Content-disposition", "attachment; filename=getDcHttpsStatus.json");
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				JSONObject responseJSON = new JSONObject();
				try {
					// isDCHttps is three-valued: 1 when the configured base URL starts with
					// "https", 0 for any other configured URL, and -1 when DC is not configured.
					if (DCBundlingUtil.getInstance().isDCConfigured()) {
						if (DCAPIChannel.getInstance().getDCBaseURL().startsWith("https")) {
							responseJSON.put("isDCHttps", 1);
						} else {
							responseJSON.put("isDCHttps", 0);
						}

					} else {
						responseJSON.put("isDCHttps", -1);
					}

					responseJSON.put("call_status", "success");
				} catch (Exception e) {
					responseJSON.put("call_status", "failure");
					e.printStackTrace();
				}
				try {
					PrintWriter out = response.getWriter();
					out.print(responseJSON.toString());
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if ("get_agent_settings".equals(action)) {
				try {
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=getAgentSettings.json");
					PrintWriter out = response.getWriter();
					// Preconditions are checked in order: demo build, integration absent, then DC
					// not configured. Each returns a failure whose remark is a resource key for
					// the UI, except the not-configured case, which sends the current
					// connection-status message itself.
					if(SDDataManager.getInstance().isDemoBuild()){
					   JSONObject resp = new JSONObject();
	                   resp.put("remark", "sdp.demo.errormsg");
	                   resp.put("call_status", "failure");
	                   resp.put("uem_integ_prod", DCBundlingUtil.getInstance().getIntegProdName());
                       resp.put("uem_central", "Endpoint Central(formerly Desktop Central)");
	                   out.print(resp.toString());
	                   return null;
					}
					if (!IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products")) {
						JSONObject resp = new JSONObject();
						resp.put("remark", "sdp.uem.notconfigured.admin");
						resp.put("call_status", "failure");
						resp.put("uem_integ_prod", "UEM Product");
						resp.put("uem_central", "UEM Product");
						out.print(resp.toString());
						return null;
					}
					if (!DCBundlingUtil.getInstance().isDCConfigured()) {
						JSONObject resp = new JSONObject();
						resp.put("remark", UEMMetaDataUtil.getDcConnectionStatus().message);
						resp.put("call_status", "failure");
						resp.put("uem_integ_prod", DCBundlingUtil.getInstance().getIntegProdName());
						resp.put("uem_central", "Endpoint Central(formerly Desktop Central)");

						out.print(resp.toString());
						return null;
					}

					out.print(DCBundlingUtil.getInstance().getAllAgentSettings(null).toString());
					return null;
				} catch (DCAPIException dce) {
					dce.printStackTrace();
					JSONObject resp = new JSONObject();
					resp.put("uem_central", "Endpoint Central(formerly Desktop Central)");
					// A DCAPIException message is mapped to a remark key. A message starting with
					// "Requested user is not present" gives the missing-user key. The exact
					// admin-sync message gives its own key and replaces uem_central with this
					// product's localized name, chosen by whether the build is an asset build.
					// Anything else gives the generic read error.
					if (dce.getMessage() != null && dce.getMessage().startsWith("Requested user is not present")) {
						resp.put("remark", "sdp.dc.user.notavailable");
					} else if("Administrator roles could not be synched to the UEM Product".equals(dce.getMessage())) {
						resp.put("remark", "sdp.admin.user.notsycnhed");
						String ourProductName = bnd.getString(ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedeskplus");
						resp.put("uem_central", ourProductName);
					} else {
						resp.put("remark", "sdp.agentsettings.unknownerror.get");
					}
					resp.put("call_status", "failure");
					resp.put("uem_integ_prod", DCBundlingUtil.getInstance().getIntegProdName());					
					response.setContentType("application/json");
					response.setHeader("Content-disposition", "attachment; filename=getAgentSettings.json");
					PrintWriter out = response.getWriter();
					out.print(resp.toString());
					return null;
				} catch (Exception e) {
					e.printStackTrace();
					JSONObject resp = new JSONObject();
					resp.put("call_status", "failure");
					resp.put("remark", "sdp.agentsettings.unknownerror.get");
					resp.put("uem_integ_prod", DCBundlingUtil.getInstance().getIntegProdName());
                    resp.put("uem_central", "Endpoint Central(formerly Desktop Central)");
					response.setContentType("application/json");
					response.setHeader("Content-disposition", "attachment; filename=getAgentSettings.json");
					PrintWriter out = response.getWriter();
					out.print(resp.toString());
					return null;
				}
			}
			if ("update_agent_settings".equals(action) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=updateAgentSettings.json");
				PrintWriter out = null;
				try {
					out = response.getWriter();
					// Settings are read only when the content type is the literal "plain/text";
					// any other type gets the unexpected-content-type remark.
					if ("plain/text".equals(request.getContentType())) {

						String serverIPAddress = request.getParameter("serverIPAddress");
						String autoSaveIPChange = request.getParameter("autoSaveIPChange");
						String hideAgentUninstall = request.getParameter("hideAgentUninstall");
						String hideAgentServiceStop = request.getParameter("hideAgentServiceStop");
						String natAddress = request.getParameter("natAddress");
						String remotecontrolprompt = request.getParameter("remotecontrolprompt");
						String isAlwaysPrompt = request.getParameter("isAlwaysPrompt");
						String notifyUser = request.getParameter("notifyUser");
						String endUserDisconnect = request.getParameter("endUserDisconnect");
						String isIdleSessionTimeout = request.getParameter("isIdleSessionTimeout");
						String idleTimeout = request.getParameter("idleTimeout");
						String timeoutAction = request.getParameter("timeoutAction");
						String isClientCertAuthEnabled = request.getParameter("isClientCertAuthEnabled");
						String isStrictHttpsCommEnabled = request.getParameter("isStrictHttpsCommEnabled");

						// Parameters absent from the request come back null, and org.json's put
						// with a null value removes the key, so only the settings that were sent
						// reach the update.
						JSONObject updateJSON = new JSONObject();
						updateJSON.put("serverIPAddress", serverIPAddress);
						updateJSON.put("autoSaveIPChange", autoSaveIPChange);
						updateJSON.put("hideAgentUninstall", hideAgentUninstall);
						updateJSON.put("hideAgentServiceStop", hideAgentServiceStop);
						updateJSON.put("natAddress", natAddress);
						updateJSON.put("remotecontrolprompt", remotecontrolprompt);
						updateJSON.put("isAlwaysPrompt", isAlwaysPrompt);
						updateJSON.put("notifyUser", notifyUser);
						updateJSON.put("endUserDisconnect", endUserDisconnect);
						updateJSON.put("isIdleSessionTimeout", isIdleSessionTimeout);
						updateJSON.put("idleTimeout", idleTimeout);
						updateJSON.put("timeoutAction", timeoutAction);
						updateJSON.put("isClientCertAuthEnabled", isClientCertAuthEnabled);
						updateJSON.put("isStrictHttpsCommEnabled", isStrictHttpsCommEnabled);

						// The update reports a Boolean; anything other than TRUE becomes the
						// generic update-failure remark.
						Boolean status = DCBundlingUtil.getInstance().updateAllAgentSettings(updateJSON);
						if (status.equals(Boolean.TRUE)) {
							JSONObject resp = new JSONObject();
							resp.put("status", "success");
							out.print(resp.toString());
							out.close();
						} else {
							JSONObject resp = new JSONObject();
							resp.put("status", "failure");
							resp.put("remark", "sdp.agentsettings.unknownerror.update");
							out.print(resp.toString());
							out.close();
						}

					} else {
						JSONObject resp = new JSONObject();
						resp.put("status", "failure");
						resp.put("remark", "sdp.common.unexpected.contenttype");
						out.print(resp.toString());
					}
				} catch (DCAPIException dce) {
					dce.printStackTrace();
					JSONObject resp = new JSONObject();
					resp.put("status", "failure");
					if (dce.getMessage() != null && dce.getMessage().startsWith("Requested user is not present")) {
						resp.put("remark", "sdp.dc.user.notavailable");
					}
					else if("Administrator roles could not be synched to the UEM Product".equals(dce.getMessage())) {
						resp.put("remark", "sdp.admin.user.notsycnhed");
						String ourProductName = bnd.getString(ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedeskplus");
						resp.put("uem_central", ourProductName);
					}
					else {
						resp.put("remark", "sdp.agentsettings.unknownerror.update");
					}
					resp.put("uem_integ_prod", DCBundlingUtil.getInstance().getIntegProdName());
					out = response.getWriter();
					out.print(resp.toString());
					return null;
				} catch (IOException e) {
					JSONObject resp = new JSONObject();
					resp.put("status", "failure");
					resp.put("remark", "sdp.agentsettings.unknownerror.update");
					out.print(resp.toString());
					e.printStackTrace();
					return null;
				} catch (Exception e) {
					JSONObject resp = new JSONObject();
					resp.put("status", "failure");
					resp.put("remark", "sdp.agentsettings.unknownerror.update");
					out.print(resp.toString());
					e.printStackTrace();
					return null;
				} finally {
					// The finally block closes the writer on every path, including after the
					// returns inside the catch blocks.
					out.close();
				}
				return null;

			} 
			else if ("get_agent_download_links".equals(action)) {
				JSONObject resp = new JSONObject();
                 try {
					// On an exception, resp stays as the empty object created above and gets only
					// status failure.
					resp =  DCBundlingUtil.getInstance().getDCAgentDownloadLinksAsJSON(request);
				} catch (Exception e1) {
					logger.log(Level.SEVERE, "Problem with fetching authorization key from DC!");
					e1.printStackTrace();
					resp.put("status", "failure");
				}
				response.setHeader("Content-disposition", "attachment; filename=getAgentDownloadLinks.json");
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				try {
					PrintWriter out = response.getWriter();
					out.print(resp.toString());
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
              return null;
			} else if ("show_dc_bundle_page".equals(action)) {
				// Returns the named "download" page forward without writing a body.
				String forwardTo = "download";
				return mapping.findForward(forwardTo);
			} else if ("troubleshoot".equals(action)) {
				String forwardTo = "troubleshoot";
				return mapping.findForward(forwardTo);

			} else if ("get_dc_agreement_link".equals(action)) {
				response.setHeader("Content-disposition", "attachment; filename=getDCAgreementLink.json");
				String dcUrl = null;
				PrintWriter out = response.getWriter();
				try {
					// The response only says whether a link is available: success when the link is
					// non-null, and failure otherwise or when lookup throws.
					dcUrl = DCBundlingUtil.getInstance().getDCAgreementLink();
					if (dcUrl != null) {
						JSONObject responseJSON = new JSONObject();
						responseJSON = new JSONObject().put("status", "success");
						out.write(responseJSON.toString());
						out.close();
						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				JSONObject responseJSON = new JSONObject();
				responseJSON = new JSONObject().put("status", "failure");
				out.write(responseJSON.toString());
				out.close();
				return null;
			} else if ("show_dc_license_agreement".equals(action)) {

				// From SDP side, we fetch the agreement contents and pass them to the UI to show.
				String dcUrl = DCBundlingUtil.getInstance().getDCAgreementLink();
				// The agreement text is fetched over plain HTTP with a default client and handed
				// to the "dclicagreement" page as a request attribute. Exceptions here are not
				// caught and propagate out of execute.
				HttpGet method = new HttpGet(dcUrl);
				CloseableHttpClient client = HttpClients.custom().build();
				HttpResponse responsedFromDC = client.execute(method);
				String content = EntityUtils.toString(responsedFromDC.getEntity());

				request.setAttribute("agreement_content", content);
				return mapping.findForward("dclicagreement");
			} else if ("get_dc_download_link".equals(action)) {

				response.setHeader("Content-disposition", "attachment; filename=get_dc_download_link.json");
				try {
					PrintWriter out = response.getWriter();
					// The download URL lookup yields a keyed collection, and only its "DC" entry
					// is returned here, while the download branch above passes the whole value to
					// deployment.
					String url = DCBundlingUtil.getInstance().getDCDownloadURL().get("DC");
					logger.log(Level.INFO, "DC download link: {0}", new Object[] { url});
					JSONObject responseJSON = new JSONObject();
					responseJSON.put("dc_download_link", url);
					out.write(responseJSON.toString());
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			} else if (("download_windows_agent".equals(action) || "download_linux_agent".equals(action) || "download_mac_agent".equals(action)) && ServiceDeskUtil.getInstance().isUserContainsRole("Scan Now")) {
				// This call may return two types of response: a file stream or json.

				// Before even making an api call, check whether DC is deployed
				try {
					// Two precondition checks come before any API call: DC must be deployed and
					// configured. Each failure returns a localized JSON remark, worded differently
					// for holders of SDAdmin.
					if (!DCBundlingUtil.getInstance().isDCDeployed()) {
						response.setContentType("application/json");
						response.setHeader("Content-disposition", "attachment; filename=agent_download.json");
						PrintWriter out = response.getWriter();
						JSONObject responseJSON = new JSONObject().put("status", "failure");
						if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
							responseJSON.put("remark", bnd.getString("sdp.dc.header.deploydc.admin", new Object[] { "UEM Product", "UEM Product" }));
						} else {
							responseJSON.put("remark", bnd.getString("sdp.dc.header.deploydc.nonadmin.guide", new Object[] { "UEM Product" }));
						}
						out.print(responseJSON.toString());
						out.close();
						return null;
					}
					if (!DCBundlingUtil.getInstance().isDCConfigured()) {
						response.setContentType("application/json");
						response.setHeader("Content-disposition", "attachment; filename=agent_download.json");
						PrintWriter out = response.getWriter();
						JSONObject responseJSON = new JSONObject().put("status", "failure");
						if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
							responseJSON.put("remark", bnd.getString("sdp.dc.header.dcdown.admin", new Object[] { DCBundlingUtil.getInstance().getIntegProdName() }));
						} else {
							responseJSON.put("remark", bnd.getString("sdp.dc.header.dcdown.nonadmin.guide", new Object[] { DCBundlingUtil.getInstance().getIntegProdName() }));
						}
						out.print(responseJSON.toString());
						out.close();
						return null;
					}
					// The per-user API key authorizes the installer fetch. The file name is the
					// configured agent name plus "_windows.zip", "_linux.zip" or "_mac.zip",
					// encoded for the requesting browser's User-Agent, and the utility streams the
					// zip into this response.
					String apiKey = DCAPIChannel.getInstance().getAPIKeyOfDCForUser();					
					String encName = null;
					String fileName = DCBundlingUtil.getInstance().getAgentFileName();
					if ("download_windows_agent".equals(action)) {
						encName = AttachmentUtil.getInstance().getFileName(fileName + "_windows.zip", request.getHeader("USER-AGENT"));
						response.setHeader("Content-Disposition", encName + ";");
						response.setContentType("application/zip");
						DCBundlingUtil.getInstance().downloadWindowsAgentFromDC(apiKey, response);
					} else if ("download_linux_agent".equals(action)) {
						encName = AttachmentUtil.getInstance().getFileName(fileName + "_linux.zip", request.getHeader("USER-AGENT"));
						response.setHeader("Content-Disposition", encName + ";");
						response.setContentType("application/zip");
						DCBundlingUtil.getInstance().downloadLinuxAgentFromDC(apiKey, response);
					} else {
						encName = AttachmentUtil.getInstance().getFileName(fileName + "_mac.zip", request.getHeader("USER-AGENT"));
						response.setHeader("Content-Disposition", encName + ";");
						response.setContentType("application/zip");
						DCBundlingUtil.getInstance().downloadMacAgentFromDC(apiKey, response);
					}
				} catch (DCAPIException dce) {
					response.setContentType("application/json");
					response.setHeader("Content-disposition", "attachment; filename=agent_download.json");
					PrintWriter out = response.getWriter();
					logger.log(Level.INFO, "Something went wrong while validating api key : {0}", new Object[] { dce.getMessage()});

					JSONObject responseJSON = new JSONObject().put("status", "failure");
					// Uses the same message-to-remark mapping as the agent-settings branches. An
					// unmatched message leaves no remark, only status failure.
					if (dce.getMessage() != null && dce.getMessage().startsWith("Requested user is not present")) {
						responseJSON.put("remark", "sdp.dc.user.notavailable");
					} else if("Administrator roles could not be synched to the UEM Product".equals(dce.getMessage())) {
						responseJSON.put("remark", "sdp.admin.user.notsycnhed");
						String ourProductName = bnd.getString(ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedeskplus");
						responseJSON.put("uem_central", ourProductName);
					}
					responseJSON.put("uem_integ_prod", DCBundlingUtil.getInstance().getIntegProdName());
					out.print(responseJSON.toString());
					out.close();
					return null;
				} catch (Exception e) {
					response.setContentType("application/json");
					response.setHeader("Content-disposition", "attachment; filename=agent_download.json");
					PrintWriter out = response.getWriter();
					e.printStackTrace();

					JSONObject responseJSON = new JSONObject().put("status", "failure");
					// Unexpected errors send the localized text itself rather than a resource key.
					responseJSON.put("remark", bnd.getString("sdp.vulnerability.error.unknownexception.msg"));
					out.print(responseJSON.toString());
					out.close();
					return null;
				}
				PrintWriter out = response.getWriter();
				JSONObject responseJSON = new JSONObject().put("status", "success");
				out.print(responseJSON.toString());
				out.close();
			} else if ("getTimeZones".equals(action)) {
				// Use the time zones from DC; if unavailable, build the list from the JVM's zone ids.
				try {

					// Time zones come from DC when it returns a list. Otherwise every JVM zone id
					// is listed with its display name. Both shapes add the JVM default zone id and
					// its display name, and errors are only printed, leaving the body empty.
					JSONArray timeZones = DCAPIChannel.getInstance().getTimeZones();
					if (timeZones != null) {
						response.setContentType("application/json");
						response.setHeader("Content-disposition", "attachment; filename=timezones.json");
						response.setCharacterEncoding("UTF-8");
						PrintWriter out = response.getWriter();
						JSONObject responseJSON = new JSONObject();						
						ZoneId defaultID = ZoneId.systemDefault();
						responseJSON.put("default_id", defaultID.toString());
						TimeZone timeZone = TimeZone.getTimeZone(defaultID);
						responseJSON.put("default_display_name", UEMScheduleScanUtil.getTimeZoneDisplayName(timeZone));
						responseJSON.put("timeZonesList", timeZones);
						out.write(responseJSON.toString());
						out.close();
					} else {
						timeZones = new JSONArray();
						Set<String> zoneIds = ZoneId.getAvailableZoneIds();
						for (String id : zoneIds) {
							ZoneId zoneId = ZoneId.of(id);
							TimeZone timeZone = TimeZone.getTimeZone(zoneId);
							timeZones.put(new JSONObject().put("id", id).put("displayName", UEMScheduleScanUtil.getTimeZoneDisplayName(timeZone)));
						}

						response.setContentType("application/json");
						response.setHeader("Content-disposition", "attachment; filename=timezones.json");
						response.setCharacterEncoding("UTF-8");
						PrintWriter out = response.getWriter();
						JSONObject responseJSON = new JSONObject();						
						ZoneId defaultID = ZoneId.systemDefault();
						responseJSON.put("default_id", defaultID.toString());
						TimeZone timeZone = TimeZone.getTimeZone(defaultID);
						responseJSON.put("default_display_name", UEMScheduleScanUtil.getTimeZoneDisplayName(timeZone));
						responseJSON.put("timeZonesList", timeZones);
						out.write(responseJSON.toString());
						out.close();
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}				
			}

			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				
				 // The log actions share numeric error codes: 6007 means not configured, 6001
				 // means the same user already started a collection, 6002 means another user did,
				 // 6005 means an unexpected error, 6003 means no collection is in progress, 6004
				 // means the file is already being streamed, and 6006 means the zip was not found.
				 if ("ec_logs_download".equals(action)) {
					// Trigger logs collection, unless a collection is already in progress.
					response.setHeader("Content-disposition", "attachment; filename=uploadlogs.json");
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					PrintWriter out = response.getWriter();
					JSONObject responseJSON = new JSONObject();
				    if(!DCBundlingUtil.getInstance().isDCConfigured()){
						responseJSON.put("errorCode", "6007");
						out.write(responseJSON.toString());
						out.close();
						return null;
					}

					 try {
						HashMap<String, Object> ongoingLogsDownloadDetails = UEMMetaDataUtil.getOngoingLogsDownloadDetails();
						// The current user id may be null.
						Long currentUserId = ServiceDeskUtil.getInstance().getUserId();
						// Condition one: is download already initiated
						if (DCAPIChannel.getInstance().isLogDownloadInProgress()) {
							// Here get the user who had initiated before
							Long TriggeredUserId = (Long) ongoingLogsDownloadDetails.get("userId");
						    
						    // For example, current user 12 and triggering user 12 give 6001, while
						    // triggering user 7 or a null current user gives 6002.
						    String errorCode = (currentUserId != null && currentUserId.equals(TriggeredUserId)) ? "6001" : "6002"; 
							responseJSON.put("errorCode", errorCode);
							logger.log(Level.INFO, "Logs download which initiated before was not yet completed");
						} else {
							// First request. Set ongoing details
							UEMMetaDataUtil.setOngoingLogsDownloadDetails("userId", currentUserId);
							ExecutorService executor = Executors.newFixedThreadPool(1);
							executor.execute(() -> {
								Boolean initiated = DCAPIChannel.getInstance().initiateECLogsZipFromEC();
								// Flush the ongoing details if we could not initiate the log creation in EC.
								if (!initiated) {
									UEMMetaDataUtil.flushOngoingLogsDownloadDetails();
								}
							});
							responseJSON.put("dc_logs_download_status", "initiated");
						 }
					 } catch (Exception e) {
						 e.printStackTrace();
						 responseJSON.put("errorCode", "6005");
					 }
					 out.write(responseJSON.toString());
					 out.close();
					 return null;
				 } else if ("ec_logs_download_status".equals(action)) {
					 response.setHeader("Content-disposition", "attachment; filename=logsstatus.json");
				     response.setContentType("application/json");
				     response.setCharacterEncoding("UTF-8");
				     PrintWriter out = response.getWriter();
				     JSONObject responseJSON = new JSONObject();
				     if(!DCBundlingUtil.getInstance().isDCConfigured()){
						responseJSON.put("errorCode", "6007");
						out.write(responseJSON.toString());
						out.close();
						return null;
						}
					if (!DCAPIChannel.getInstance().isLogDownloadInProgress()) {
					// No logs download is in progress: error and exit.
								responseJSON.put("errorCode", "6003");
							} else {
								// Polling asks for the zip each time; a null result is reported as
								// isFileDownloaded false, with no error code.
								File logZip = DCAPIChannel.getInstance().fetchECLogsFromSDP();
							    responseJSON.put("isFileDownloaded", ((logZip != null) ? true : false));
							}
					 out.write(responseJSON.toString());
					 out.close();
					 return null;
				 }
					else if ("fetch_ec_logs".equals(action)) {
					JSONObject responseJSON = new JSONObject();
					// This call will return response of ongoing request by the user.
					if(!DCBundlingUtil.getInstance().isDCConfigured()){
						PrintWriter out = response.getWriter();
						responseJSON.put("errorCode", "6007");
						out.write(responseJSON.toString());
						out.close();
						return null;
					}
					 HashMap<String, Object> ongoingLogsDownloadDetails = UEMMetaDataUtil.getOngoingLogsDownloadDetails();
					 // No ongoing details gives 6003, and isFileStreaming already set gives 6004.
					 // The flag is set before any bytes are written, so a second fetch during
					 // streaming is refused, and the details are flushed only after the copy
					 // finishes, ending the cycle.
					 if (ongoingLogsDownloadDetails == null) {
					     responseJSON.put("errorCode", "6003");
					 } else if (ongoingLogsDownloadDetails.containsKey("isFileStreaming") && (Boolean) ongoingLogsDownloadDetails.get("isFileStreaming")) {
						 responseJSON.put("errorCode", "6004");
					 } else {
						 try {
							File logZip = DCAPIChannel.getInstance().fetchECLogsFromSDP();
							if (logZip != null) {
								String fileName = logZip.getName(); // Use the actual filename
								// The file name also goes into a cookie that expires after 20
								// seconds, alongside the attachment header.
								Cookie cookie = new Cookie("fileName", fileName);
								cookie.setMaxAge(20); // Cookie will expire in 20 sec
								response.addCookie(cookie);
								UEMMetaDataUtil.setOngoingLogsDownloadDetails("isFileStreaming", true);//files will forced to push for download only once.
								// Set Response Headers
								response.setContentType("application/zip");
								response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
								// The length comes from the file on disk so the client can show
								// download progress.
								response.setContentLengthLong(logZip.length()); // Important for download progress
								// Stream file content to response
								try (FileInputStream fileInputStream = new FileInputStream(logZip); OutputStream outStream = response.getOutputStream()) {
									// The file is copied in 4096-byte chunks until read returns
									// -1, and both streams are closed by try-with-resources.
									byte[] buffer = new byte[4096]; // Buffer to read chunks of the file
									int bytesRead;
									while ((bytesRead = fileInputStream.read(buffer)) != -1) {
										outStream.write(buffer, 0, bytesRead);
									}
									logger.log(Level.INFO, "{0} Logs delivered successfully", new Object[] { DCBundlingUtil.getInstance().getIntegProdName()});
									ServiceDeskUtil.getInstance().populateSystemLog("UEM PRODUCT", "UEM LOGS DOWNLOAD", DCBundlingUtil.getInstance().getIntegProdName() + " Logs delivered successfully", " ", 2, 4);
								}
								UEMMetaDataUtil.flushOngoingLogsDownloadDetails();
							}
						} catch (FileNotFoundException e) {
							responseJSON.put("errorCode", "6006");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					 // JSON is written only when an error code was added. After a successful
					 // stream, or when no zip is returned without an error, nothing more is
					 // written.
					 if (!responseJSON.isEmpty()) {
						 response.setHeader("Content-disposition", "attachment; filename=fetchlogs.json");
						 response.setContentType("application/json");
						 response.setCharacterEncoding("UTF-8");
						 PrintWriter out = response.getWriter();
						 out.write(responseJSON.toString());
						 out.close();
					 }
				 }
			}
		} else {
			// A null or empty action shows the integration page.
			String forwardTo = "integrationpage";
			return mapping.findForward(forwardTo);
		}
		return null;
	}


	/**
	 * Builds the status poll body. The stored DC status is replaced by SDP_UNSUPPORTED_VERSION
	 * when the server is reachable but not compatible. An error status adds a message and a link
	 * to the admin page, and the required build and upgrade link appear only when incompatible.
	 * call_status is success whenever no exception is thrown.
	 */
	private JSONObject getDCStatusAndOtherInfoAsJSON() throws Exception {
		// The SDP version is reported as unsupported when the UEM server is reachable but not compatible.
		JSONObject responseJSON = new JSONObject();
		Integer status = DCBundlingUtil.getInstance().getDCStatus();
		if(UEMMetaDataUtil.getIsReachable() && !UEMMetaDataUtil.isUEMCompatible()) {
			status = DCBundlingUtil.DC_STATUS_SDP_UNSUPPORTED_VERSION;
		}
		responseJSON.put("dc_status", status);
		if (status == DCBundlingUtil.DC_STATUS_ERROR) {
			responseJSON.put("error_message", "We faced an error trying to deploy DC");
			responseJSON.put("manual_link", "/app#/admin/uemproducts");
		}
		responseJSON.put("call_status", "success");

		responseJSON.put("customer_type", DCBundlingUtil.getInstance().getCustomerTypeForDC());
		responseJSON.put("server_os", DCBundlingUtil.getInstance().getSDPServerOSType());
		responseJSON.put("error_summary", DCBundlingUtil.getInstance().getDCErrorsIfAny());
		responseJSON.put("asset_count", DCBundlingUtil.getInstance().getOldAssetCountForSDP());
		responseJSON.put("proceed_manual", DCBundlingUtil.getInstance().getDCParameter("IS_PROCEED_MANUAL"));
		responseJSON.put("is_remote_server", ServiceDeskUtil.getInstance().isRemoteServer());
		// The global flag for other detected products defaults to "false" when it is not set.
		responseJSON.put("is_other_dc_products_identified", GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OTHER_DC_PRODUCTS_IDENTIFIED", "DESKTOPCENTRAL","false"));
		if (!UEMMetaDataUtil.isUEMCompatible()) {
			responseJSON.put("required_dc_version", UEMMetaDataUtil.getCompatibleBuildNumber());
			responseJSON.put("dc_patch_url", DCBundlingUtil.getDCUpgradeLink());
		}

		return responseJSON;
	}
	
	//This method is for getting the DC SDP SSO  integrated url.
    public static String getFinalURL(String dcServerURL,String url,String sessionID) throws Exception {
    	 // Rewrites only the part before "#", so the flag and ticket land in the query and not in
    	 // the fragment. The separator is "&" when a query already exists, otherwise "?". For
    	 // example, "console?a=1#/x" with a null server becomes "console?a=1&integrationMode=true"
    	 // plus the ticket, then "#/x". A non-null server URL is prefixed with "/".
    	 String dcurl[] = null;
	     String feature = null;
    	 if(url.contains("#")) {
             dcurl = url.split("#");
             String separator = dcurl[0].contains("?") ? "&" : "?";
             dcurl[0] = dcServerURL != null ? dcServerURL + "/" + dcurl[0] + separator + "integrationMode=true" : dcurl[0] + separator + "integrationMode=true";
             dcurl[0] = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(dcurl[0], sessionID);
             feature = dcurl [0] + "#" + dcurl[1];
    	 }
    	 else {
    		 String separator = url.contains("?") ? "&" : "?";
             feature = dcServerURL != null ? dcServerURL + "/" + url + separator + "integrationMode=true" : url + separator + "integrationMode=true";
             feature = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(feature, sessionID);
    	 }
   	 return feature;
    }
	

}
