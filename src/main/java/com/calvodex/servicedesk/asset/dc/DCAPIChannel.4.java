package com.calvodex.servicedesk.asset.dc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

// Handles the Desktop Central actions requested from the service desk: chat, remote control,
// system manager, wake-on-LAN, shutdown-style tools, and computer and user lookups.
public class DCAPIChannel {
    private static Logger logger = Logger.getLogger(DCAPIChannel.class.getName());
    public static String desktopCentralAPIVersion = "1.3";

    public JSONObject execute(ExecutorData data) throws Exception {
        JSONObject resultJson = new JSONObject();
        try {
            JSONObject dataJson = data.getHtmlDataJson();
            String action = dataJson.getString("action");
            String licenseType = null;
            Long userIdforSDP = null;
            String userNameforSDP = null;
            String domainNameforSDP = null;
            String URL = null;
            String requestId = null;
            int compatablity = 0;
            String apiKey = null;
            boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
            String accountName = null;
            Long dcCustomerId = null;
            if (ServiceDeskUtil.isMSPLicense()) {
                try {
                    HashMap accMap = new HashMap();
                    accMap.put("1", String.valueOf(dataJson.get("accountId")));
                    MSPThreadLocal.set(accMap);
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Error while setting accountid in mspthreadlocal {0}", e.getMessage());
                }
                compatablity = UEMMetaDataUtil.getBuildNumber();
                accountName = dataJson.optString("accountName", "All Customer");
                Long accountId = Long.valueOf(dataJson.optString("accountId"));
                dcCustomerId = compatablity < 100699 ? 0L : MSPFactory.getAccountUtil().getCustomerIdForRequiredAccount(accountId).longValue();
            }
            try {
                licenseType = ServiceDeskUtil.getInstance().getLicenseType();
                userIdforSDP = ServiceDeskUtil.getInstance().getUserId();
                userNameforSDP = ServiceDeskUtil.getInstance().getUserName(userIdforSDP);
                domainNameforSDP = ServiceDeskUtil.getInstance().getDomainNameForUserId(userIdforSDP);
                URL = this.getDCBaseURL();
                if (!DCBundlingUtil.getInstance().isDCConfigured()) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", (Object)"admin_server_down");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"server_down");
                    return resultJson;
                }
                compatablity = UEMMetaDataUtil.getBuildNumber();
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Error while getting the Basic details {0}", new Object[]{e});
            }
            try {
                apiKey = this.getAPIKeyOfDCForUser();
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getting user API Key : {0}", e.getMessage());
                resultJson.put("userName", (Object)userNameforSDP);
                if (domainNameforSDP.equalsIgnoreCase("-")) {
                    domainNameforSDP = "Local Authentication";
                }
                resultJson.put("domainName", (Object)domainNameforSDP);
                if (isAdmin) {
                    resultJson.put("sdp_status", (Object)"adminusernot available");
                    return resultJson;
                }
                resultJson.put("sdp_status", (Object)"usernot available");
                return resultJson;
            }
            if (action.equalsIgnoreCase("chat")) {
                String workstationNameforDC = dataJson.getString("computerName");
                if (dataJson.has("requestId")) {
                    requestId = dataJson.getString("requestId");
                }
                String notesText = action;
                notesText = notesText + " action has been successfully initiated for <b>" + XSSEncoder.getInstance().encodeHTML(workstationNameforDC) + "</b>" + " using " + DCBundlingUtil.getInstance().getIntegProdName();
                if (requestId != null && workstationNameforDC != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notesText, userIdforSDP, "true", "no", false);
                }
            }
            if (action.equalsIgnoreCase("getChatUsers")) {
                String workstationNameforDC = dataJson.getString("computerName");
                JSONObject computerStatus = new JSONObject();
                computerStatus = ServiceDeskUtil.isMSPLicense() ? this.getComputerAvailabeStatus(workstationNameforDC, apiKey, accountName) : this.getComputerAvailabeStatus(workstationNameforDC, apiKey);
                String response = null;
                String resource_id = null;
                String computerLiveStatus = null;
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    resource_id = String.valueOf(computerStatus.get("resource_id"));
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    if (computerLiveStatus != null && computerLiveStatus.equalsIgnoreCase("1")) {
                        HashMap map = new HashMap();
                        JSONObject userJSON = null;
                        JSONArray userArray = null;
                        JSONObject resuljs = new JSONObject();
                        if (compatablity < 100677) {
                            String servletURL = "/api/" + desktopCentralAPIVersion + "/userManagement/users/getUsersforComputer?resourceId=" + resource_id;
                            response = ServiceDeskUtil.isMSPLicense() ? this.getResponseFromDC(servletURL, dcCustomerId) : this.getResponseFromDC(servletURL);
                            JSONObject responsefromDC = new JSONObject(response);
                            if (responsefromDC.has("error_code")) {
                                resultJson.put("sdp_status", (Object)"failed");
                                resultJson.put("error_code", (Object)String.valueOf(responsefromDC.get("error_code")));
                                resultJson.put("error_description", (Object)String.valueOf(responsefromDC.get("error_description")));
                                return resultJson;
                            }
                            JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                            userJSON = responseJSON.getJSONObject("users");
                            if (userJSON.has("MESSAGE")) {
                                String errorMessage = userJSON.getString("MESSAGE");
                                if (errorMessage.equalsIgnoreCase("User is not available for that computer")) {
                                    resultJson.put("sdp_status", (Object)"User not available");
                                    return resultJson;
                                }
                            }
                            userArray = userJSON.getJSONArray(resource_id);
                            if (userArray.length() > 0) {
                                try {
                                    int i = 0;
                                    while (userArray.getJSONObject(i) != null) {
                                        JSONObject value = userArray.getJSONObject(i);
                                        String userId = value.getString("resourceID");
                                        String userName = value.getString("name");
                                        map.put("userresourceId", userId);
                                        map.put("username", userName);
                                        resuljs.put(userName, map);
                                        ++i;
                                    }
                                }
                                catch (Exception e) {
                                    logger.log(Level.SEVERE, "Error while getting the chat users for particular computer from SDP {0}", new Object[]{e});
                                }
                            }
                        } else {
                            String servletURL = "/dcapi/tools/" + resource_id + "/resourceUsers?";
                            response = ServiceDeskUtil.isMSPLicense() ? this.getResponseFromDCGet(servletURL, null, dcCustomerId) : this.getResponseFromDCGet(servletURL);
                            new JSONArray();
                            if (response != null && !response.isEmpty()) {
                                JSONObject responsefromDC = new JSONObject(response);
                                JSONObject resourceUsers = responsefromDC.optJSONObject("resourceUsers");
                                if (resourceUsers == null) {
                                    resultJson.put("sdp_status", (Object)"No users");
                                    return resultJson;
                                }
                                resuljs = this.getDatafromResponse(resourceUsers);
                            }
                        }
                        if (resuljs.length() == 1) {
                            resultJson.put("sdp_status", (Object)"onlyoneuser");
                        } else if (resuljs.length() == 0) {
                            resultJson.put("sdp_status", (Object)"No users");
                        } else {
                            resultJson.put("sdp_status", (Object)"success");
                        }
                        if (compatablity >= 100677) {
                            String chat_uri;
                            if (ServiceDeskUtil.isMSPLicense()) {
                                chat_uri = this.getToolBaseUrl(dcCustomerId) + "/webclient?sdp&customerID=" + dcCustomerId + "#/uems/tools/chat/" + resource_id + "/text-chat?chatInitiatedFrom=ChatHome&loggedOnUserName=";
                            } else {
                                chat_uri = this.getToolBaseUrl() + "/webclient#/uems/tools/chat/" + resource_id + "/text-chat?chatInitiatedFrom=ChatHome&loggedOnUserName=";
                            }
                            resultJson.put("chat_uri", (Object)chat_uri);
                        }
                        resultJson.put("computerList", (Object)resuljs);
                    } else {
                        resultJson.put("sdp_status", (Object)"computerisnotlive");
                    }
                } else if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
                        resultJson.put("sdp_status", (Object)"adminusernot available");
                    } else {
                        resultJson.put("sdp_status", (Object)"usernot available");
                    }
                } else {
                    resultJson.put("sdp_status", (Object)"computernotavailable");
                }
                return resultJson;
            }
            if (action.equalsIgnoreCase("getLoggedInComp")) {
                String userId = String.valueOf(dataJson.get("userId"));
                String loginName = (String)ServiceDeskUtil.getInstance().getLoginNameFor(userId);
                String requesterDomainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(new Long(userId));
                if (loginName == null) {
                    resultJson.put("sdp_status", (Object)"No loginName");
                    return resultJson;
                }
                if (compatablity >= 100677) {
                    String response;
                    String servletURL = "/dcapi/tools/chat/computerNames?domainName=" + requesterDomainName + "&loginName=" + loginName;
                    response = null;
                    JSONObject resuljs = new JSONObject();
                    response = ServiceDeskUtil.isMSPLicense() ? this.getResponseFromDCGet(servletURL, null, dcCustomerId) : this.getResponseFromDCGet(servletURL);
                    if (response != null) {
                        JSONObject responseJson = new JSONObject(response);
                        Long userResourceID = responseJson.optLong("userResourceID");
                        if (userResourceID == 0L) {
                            resultJson.put("sdp_status", (Object)"User not in product");
                            return resultJson;
                        }
                        JSONObject loggedInComp = responseJson.optJSONObject("loggedInComputers");
                        if (loggedInComp != null) {
                            resuljs = this.getDatafromResponse(loggedInComp);
                            if (resuljs.length() == 1) {
                                resultJson.put("sdp_status", (Object)"onlyoneuser");
                            } else {
                                resultJson.put("sdp_status", (Object)"success");
                            }
                            String chat_uri = "";
                            if (ServiceDeskUtil.isMSPLicense()) {
                                chat_uri = this.getToolBaseUrl(dcCustomerId) + "/webclient?sdp&customerID=" + dcCustomerId + "#/uems/tools/chat/resource_id/text-chat?chatInitiatedFrom=ChatHome&loggedOnUserName=" + loginName;
                            } else {
                                chat_uri = this.getToolBaseUrl() + "/webclient#/uems/tools/chat/resource_id/text-chat?chatInitiatedFrom=ChatHome&loggedOnUserName=" + loginName;
                            }
                            resultJson.put("chat_uri", (Object)chat_uri);
                        } else {
                            resultJson.put("sdp_status", (Object)"User not available");
                        }
                        resultJson.put("computerList", (Object)resuljs);
                        return resultJson;
                    }
                    return resultJson;
                }
                resultJson.put("sdp_status", (Object)"build below");
                resultJson.put("requesterName", (Object)loginName);
                return resultJson;
            }
            if (action.equalsIgnoreCase("remotecontrol")) {
                if (!DCBundlingUtil.getInstance().isDCConfigured()) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", (Object)"admin_server_down");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"server_down");
                    return resultJson;
                }
                String workstationNameforDC = dataJson.getString("computerName");
                String rmcRequestId = dataJson.optString("rmcRequestId");
                String userName = dataJson.optString("userName");
                JSONObject computerStatus = new JSONObject();
                computerStatus = ServiceDeskUtil.isMSPLicense() ? this.getComputerAvailabeStatus(workstationNameforDC, apiKey, accountName) : this.getComputerAvailabeStatus(workstationNameforDC, apiKey);
                String resource_id = null;
                String computerLiveStatus = null;
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    resource_id = String.valueOf(computerStatus.get("resource_id"));
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    if (dataJson.has("requestId") && !dataJson.isNull("requestId")) {
                        requestId = dataJson.getString("requestId");
                    }
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        if (compatablity < 100677) {
                            String servletURL = "/api/" + desktopCentralAPIVersion + "/remotecontrol/computers/connect?resource_id=" + resource_id + "&sdp_ticket_id=" + requestId;
                            String response = "";
                            response = ServiceDeskUtil.isMSPLicense() ? this.getResponseFromDC(servletURL, dcCustomerId) : this.getResponseFromDC(servletURL);
                            JSONObject responsefromDC = new JSONObject(response);
                            String success = responsefromDC.getString("status");
                            if (success.equalsIgnoreCase("success")) {
                                JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                                JSONObject remoteControlJSON = responseJSON.getJSONObject("computers");
                                if (remoteControlJSON != null) {
                                    String url = remoteControlJSON.getString("connection_uri");
                                    String connectionid = String.valueOf(remoteControlJSON.get("connection_id"));
                                    resultJson.put("sdp_status", (Object)"success");
                                    resultJson.put("rds_uri", (Object)url);
                                    resultJson.put("connection_id", (Object)connectionid);
                                    if (rmcRequestId != null && !rmcRequestId.equalsIgnoreCase("")) {
                                        String viewerkey = "viewerkey";
                                        String useTcp = "useTcp";
                                        String clientId = "clientId";
                                        String useMyComputerGateway = "useMyComputerGateway";
                                        String displayname = "displayname";
                                        String WorkLogUrl = DCCommonUtil.getInstance().getDCAppURL() + "/jsp/tools/worklog.jsp?viewerkey=" + this.getParamValue(url, viewerkey) + "&connectionId=" + this.getParamValue(url, clientId) + "&useTcp=" + this.getParamValue(url, useTcp) + "&useMyComputerGateway=" + this.getParamValue(url, useMyComputerGateway) + "&displayname=" + this.getParamValue(url, displayname) + "&ticketId=" + rmcRequestId + "&resourceID=" + resource_id + "&domainName=" + XSSEncoder.getInstance().encodeHTML(domainNameforSDP);
                                        resultJson.put("WorkLogUrl", (Object)WorkLogUrl);
                                    }
                                }
                                return resultJson;
                            }
                            resultJson.put("sdp_status", (Object)"failed");
                            String errorDesc = responsefromDC.getString("error_description");
                            resultJson.put("errorDesc", (Object)errorDesc);
                            return resultJson;
                        }
                        String servletURL = "/dcapi/tools/remoteControl/" + resource_id + "/initiate";
                        String reasonMsg = dataJson.getString("reasonMessage");
                        String response = null;
                        userName = "UserMissing".equals(userName) ? "Desktop" : userName;
                        String requestEntity = new JSONObject().put("shadowUserSessionName", (Object)userName).put("reasonMessage", (Object)reasonMsg.replaceAll("\n", " ")).toString();
                        response = ServiceDeskUtil.isMSPLicense() ? this.getRemoteControlInitiationResponse(servletURL, requestEntity, null, accountName) : this.getRemoteControlInitiationResponse(servletURL, requestEntity);
                        if (response != null) {
                            JSONObject responseJson = new JSONObject(response);
                            boolean status = responseJson.optBoolean("isSuccess");
                            if (status) {
                                Long connectionId = responseJson.getJSONObject("connectionDetails").getLong("connectionId");
                                servletURL = "/dcapi/tools/remoteControl/" + resource_id + "/connect?isAlreadyConnectTech=" + false;
                                if (requestId != null) {
                                    servletURL = servletURL + ("&sdpTicketID=" + requestId);
                                } else if (rmcRequestId != null && !rmcRequestId.equalsIgnoreCase("")) {
                                    servletURL = servletURL + ("&sdpTicketID=" + rmcRequestId);
                                }
                                String connectResponse = "";
                                connectResponse = ServiceDeskUtil.isMSPLicense() ? this.getResponseFromDCGet(servletURL, null, dcCustomerId) : this.getResponseFromDCGet(servletURL);
                                JSONObject connectJSON = new JSONObject(connectResponse);
                                try {
                                    JSONObject fileTransferSetting = connectJSON.getJSONObject("fileTransferSettings");
                                    String clientIP = connectJSON.getString("clientIp");
                                    String remoteControlURI = "/htmlViewer?resourceId=" + resource_id + "&connectReason=" + reasonMsg + "&connectTo=Desktop&displayname=" + connectJSON.getString("computerName") + "&viewerkey=" + connectJSON.get("meetingKey") + "&clientId=" + connectJSON.get("clientId") + "&isUserHasCallAccess=" + connectJSON.getBoolean("isUserHasCallAccess") + "&gatewayname=" + connectJSON.get("serverName") + "&email=" + connectJSON.getString("email") + "&viewOnlyMode=" + connectJSON.get("viewOnlyMode") + "&showQuickLaunch=" + connectJSON.get("showQuickLaunch") + "&osName=" + connectJSON.getString("osName") + "&hideCursor=" + connectJSON.get("isHideCursor") + "&clientIp=" + clientIP + "&defBlankScreen=" + connectJSON.get("isDefaultBlankScreen") + "&defBlockInput=" + connectJSON.get("isDefaultBlockInput") + "&showMMMsg=" + connectJSON.getBoolean("showMultiMonitorMsg") + "&serverLogLevel=" + connectJSON.getString("serverLogLevel") + "&isRtcEnabled=" + connectJSON.getBoolean("isRtcEnabled") + "&isFTDisabled=" + connectJSON.getBoolean("isFTDisabled") + "&relayIp=" + connectJSON.optString("relayIp") + "&isMSP=" + ServiceDeskUtil.getInstance().isMSPBuild() + "&loginID=" + connectJSON.get("loginID") + "&wsSecurePort=" + connectJSON.get("wsSecurePort") + "&wsNonSecurePort=" + connectJSON.get("wsNonSecurePort") + "&wsSecurePortStatus=" + connectJSON.get("wsSecurePortStatus") + "&wsNonSecurePortStatus=" + connectJSON.get("wsNonSecurePortStatus") + "&natPort=" + connectJSON.opt("natPort") + "&enableSSL=" + connectJSON.getBoolean("useSSL") + "&turnPortStatus=" + connectJSON.optInt("turnPortStatus", 0) + "&FtpPort=" + connectJSON.get("ftpPort") + "&agent_ipaddress=" + connectJSON.get("ipAddress") + "&webServerPort=" + connectJSON.get("webserverport") + "&lanNumofThreads=" + fileTransferSetting.get("lanThreadCount") + "&compressionEnabled=" + fileTransferSetting.get("isCompressionEnabled") + "&wanCompressionType=" + fileTransferSetting.get("wanCompressionType") + "&checksumEnabled=" + fileTransferSetting.get("isChecksumEnabled") + "&lanChunkSize=" + fileTransferSetting.get("lanChunkSize");
                                    String auth = connectJSON.optString("ticket");
                                    if (auth != null && !"".equals(auth.trim())) {
                                        remoteControlURI = remoteControlURI + "&authticket=" + auth;
                                    }
                                    resultJson.put("sdp_status", (Object)"success");
                                    if (ServiceDeskUtil.isMSPLicense()) {
                                        resultJson.put("rds_uri", (Object)(this.getToolBaseUrl(dcCustomerId) + remoteControlURI));
                                    } else {
                                        resultJson.put("rds_uri", (Object)(this.getToolBaseUrl() + remoteControlURI));
                                    }
                                    resultJson.put("connection_id", (Object)connectionId);
                                    boolean worklog = connectJSON.optBoolean("isWorklogSupported");
                                    if (rmcRequestId != null && !rmcRequestId.equalsIgnoreCase("") && worklog) {
                                        String WorkLogUrl = DCCommonUtil.getInstance().getDCAppURL() + "/jsp/tools/worklog.jsp?viewerkey=" + connectJSON.get("meetingKey") + "&connectionId=" + connectJSON.get("clientId") + "&displayname=" + connectJSON.getString("computerName") + "&ticketId=" + rmcRequestId + "&resourceID=" + resource_id + "&domainName=" + XSSEncoder.getInstance().encodeHTML(domainNameforSDP);
                                        resultJson.put("WorkLogUrl", (Object)WorkLogUrl);
                                    }
                                    return resultJson;
                                }
                                catch (Exception e) {
                                    logger.log(Level.SEVERE, "Error while forming htmlviewer url {0}", new Object[]{e});
                                    return resultJson;
                                }
                            }
                            String errorCode = String.valueOf(responseJson.get("errorCode"));
                            resultJson.put("sdp_status", (Object)"failed");
                            resultJson.put("errorDesc", (Object)errorCode);
                            logger.log(Level.WARNING, "RemoteControl Status failed {0}", String.valueOf(responseJson.opt("errorMsg")));
                        }
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"computerisnotlive");
                    return resultJson;
                }
                if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
                        resultJson.put("sdp_status", (Object)"adminusernot available");
                    } else {
                        resultJson.put("sdp_status", (Object)"usernot available");
                    }
                } else {
                    resultJson.put("sdp_status", (Object)"computernotavailable");
                }
                return resultJson;
            }
            if (action.equalsIgnoreCase("system manager")) {
                String workstationNameforDC = dataJson.getString("computerName");
                if (dataJson.has("requestId") && !dataJson.isNull("requestId")) {
                    requestId = dataJson.getString("requestId");
                }
                JSONObject computerStatus = new JSONObject();
                computerStatus = ServiceDeskUtil.isMSPLicense() ? this.getComputerAvailabeStatus(workstationNameforDC, apiKey, accountName) : this.getComputerAvailabeStatus(workstationNameforDC, apiKey);
                String resource_id = null;
                String computerLiveStatus = null;
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    resource_id = String.valueOf(computerStatus.get("resource_id"));
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        String servletURL = "/api/" + desktopCentralAPIVersion + "/sysmanager/computers/connect?resource_id=" + resource_id;
                        String response = "";
                        if (ServiceDeskUtil.isMSPLicense()) {
                            servletURL = servletURL + this.getDCMSPParam("&", accountName);
                            response = this.getResponseFromDC(servletURL);
                        } else {
                            response = this.getResponseFromDC(servletURL);
                        }
                        JSONObject responsefromDC = new JSONObject(response);
                        String success = responsefromDC.getString("status");
                        if (success.equalsIgnoreCase("success")) {
                            JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                            JSONObject systemManagerJSON = responseJSON.getJSONObject("computers");
                            if (systemManagerJSON != null) {
                                String notesText;
                                String url = systemManagerJSON.getString("system_manager_uri");
                                if (ServiceDeskUtil.isMSPLicense()) {
                                    url = dcCustomerId != null ? url + "customerID=" + dcCustomerId : url + "&isPlugInMode=true";
                                }
                                resultJson.put("sdp_status", (Object)url);
                                notesText = action;
                                notesText = notesText + " action has been successfully initiated for <b>" + XSSEncoder.getInstance().encodeHTML(workstationNameforDC) + " </b>" + "using " + XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName());
                                if (requestId != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                    sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notesText, userIdforSDP, "true", "no", false);
                                }
                                resultJson.put("notesText", (Object)notesText);
                            }
                            return resultJson;
                        }
                        if (responsefromDC.has("error_code")) {
                            resultJson.put("error_code", (Object)String.valueOf(responsefromDC.get("error_code")));
                        }
                        resultJson.put("sdp_status", (Object)"failed");
                        String errorDesc = responsefromDC.getString("error_description");
                        resultJson.put("errorDesc", (Object)errorDesc);
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"computerisnotlive");
                    return resultJson;
                }
                if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
                        resultJson.put("sdp_status", (Object)"adminusernot available");
                    } else {
                        resultJson.put("sdp_status", (Object)"usernot available");
                    }
                } else {
                    resultJson.put("sdp_status", (Object)"computernotavailable");
                }
                return resultJson;
            }
            if (action.equalsIgnoreCase("lock") || action.equalsIgnoreCase("shutdown") || action.equalsIgnoreCase("restart") || action.equalsIgnoreCase("standby") || action.equalsIgnoreCase("Hibernate")) {
                String workstationNameforDC = dataJson.getString("computerName");
                JSONObject computerStatus = new JSONObject();
                computerStatus = ServiceDeskUtil.isMSPLicense() ? this.getComputerAvailabeStatus(workstationNameforDC, apiKey, accountName) : this.getComputerAvailabeStatus(workstationNameforDC, apiKey);
                String resource_id = null;
                String computerLiveStatus = null;
                if (dataJson.has("requestId")) {
                    requestId = dataJson.getString("requestId");
                }
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    resource_id = computerStatus.getString("resource_id");
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    String requestBody = "    {\"resource_ids\": [" + resource_id + "] }";
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        action = action.toLowerCase();
                        String servletURL = "/api/" + desktopCentralAPIVersion + "/remoteshutdown/computers/" + action + "/";
                        if (ServiceDeskUtil.isMSPLicense()) {
                            servletURL = servletURL + this.getDCMSPParam("?", accountName);
                        }
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", apiKey);
                        headers.put("DC-Integ-Param", "ServiceDeskPlus");
                        StringEntity body = new StringEntity(requestBody, ContentType.APPLICATION_JSON.withCharset((Charset)null));
                        JSONObject toolsJSON = (JSONObject)this.performHttpPost(servletURL, headers, null, body);
                        String status = toolsJSON.getString("status");
                        String notesText;
                        String errorDesc;
                        if (status.equalsIgnoreCase("success")) {
                            resultJson.put("sdp_status", (Object)"success");
                            notesText = action;
                            notesText = notesText + " action has been successfully initiated for <b>" + XSSEncoder.getInstance().encodeHTML(workstationNameforDC) + "</b> using " + DCBundlingUtil.getInstance().getIntegProdName();
                            if (requestId != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notesText, userIdforSDP, "true", "no", false);
                            }
                            resultJson.put("notesText", (Object)notesText);
                        } else {
                            if (toolsJSON.has("error_code")) {
                                resultJson.put("error_code", (Object)String.valueOf(toolsJSON.get("error_code")));
                            }
                            resultJson.put("sdp_status", (Object)"failed");
                            errorDesc = toolsJSON.getString("error_description");
                            resultJson.put("errorDesc", (Object)errorDesc);
                        }
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"computerisnotlive");
                    return resultJson;
                }
                if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
                        resultJson.put("sdp_status", (Object)"adminusernot available");
                    } else {
                        resultJson.put("sdp_status", (Object)"usernot available");
                    }
                } else {
                    resultJson.put("sdp_status", (Object)"computernotavailable");
                }
            }
            if (action.equalsIgnoreCase("wakeonlan") || action.equalsIgnoreCase("wake on lan")) {
                String id = null;
                String workstationNameforDC = dataJson.getString("computerName");
                if (dataJson.has("resourceId")) {
                    id = dataJson.getString("resourceId");
                }
                JSONObject computerStatus = new JSONObject();
                computerStatus = ServiceDeskUtil.isMSPLicense() ? this.getComputerAvailabeStatus(workstationNameforDC, apiKey, accountName) : this.getComputerAvailabeStatus(workstationNameforDC, apiKey);
                String resource_id = null;
                String computerLiveStatus = null;
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    resource_id = computerStatus.getString("resource_id");
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    if (dataJson.has("requestId")) {
                        requestId = dataJson.getString("requestId");
                    }
                    String requestBody = "    {\"resource_ids\": [" + resource_id + "] }";
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        String servletURL = "/api/" + desktopCentralAPIVersion + "/wakeonlan/computers/wake/";
                        if (ServiceDeskUtil.isMSPLicense()) {
                            servletURL = servletURL + this.getDCMSPParam("?", accountName);
                        }
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", apiKey);
                        headers.put("DC-Integ-Param", "ServiceDeskPlus");
                        StringEntity body = new StringEntity(requestBody, ContentType.APPLICATION_JSON.withCharset((Charset)null));
                        JSONObject wolJSON = (JSONObject)this.performHttpPost(servletURL, headers, null, body);
                        String status2 = wolJSON.getString("status");
                        if (status2.equalsIgnoreCase("success")) {
                            resultJson.put("sdp_status", (Object)"success");
                            String notesText = action;
                            notesText = notesText + " action has been successfully initiated for <b>" + XSSEncoder.getInstance().encodeHTML(workstationNameforDC) + "</b>  using " + DCBundlingUtil.getInstance().getIntegProdName();
                            if (requestId != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notesText, userIdforSDP, "true", "no", false);
                            }
                            resultJson.put("notesText", (Object)notesText);
                            return resultJson;
                        }
                        if (wolJSON.has("error_code")) {
                            resultJson.put("error_code", (Object)String.valueOf(wolJSON.get("error_code")));
                        }
                        resultJson.put("sdp_status", (Object)"failed");
                        String errorDesc = wolJSON.getString("error_description");
                        resultJson.put("errorDesc", (Object)errorDesc);
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"computerisnotlive");
                    return resultJson;
                }
                if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
                        resultJson.put("sdp_status", (Object)"adminusernot available");
                    } else {
                        resultJson.put("sdp_status", (Object)"usernot available");
                    }
                } else {
                    resultJson.put("sdp_status", (Object)"computernotavailable");
                }
                return resultJson;
            }
            if (action.equalsIgnoreCase("getComputersforId")) {
                boolean isServerRunning = false;
                try {
                    isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
                    this.getDesktopCentralAPIVersion(compatablity);
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while getting the DC server details", e);
                }
                String isValidAPIKey = DCBundlingUtil.getInstance().requestValidateAPIKey();
                if (isValidAPIKey != null && isValidAPIKey.equals("false")) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", (Object)"admin_auth_failed");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"auth_failed");
                    return resultJson;
                }
                if (!isServerRunning) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", (Object)"admin_server_down");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"server_down");
                    return resultJson;
                }
                if (compatablity < 100211) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", (Object)"admin_incompatiable");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"incompatiable");
                    return resultJson;
                }
                if (licenseType == null || licenseType.equalsIgnoreCase("standard")) {
                    resultJson.put("sdp_status", (Object)"uemproducts");
                    return resultJson;
                }
                HashMap workstationmap = new HashMap();
                JSONArray assetList = new JSONArray();
                JSONObject citoWorkorderID = new JSONObject();
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && !dataJson.isNull("wsName") && !dataJson.isNull("requestId")) {
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    requestId = dataJson.getString("requestId");
                    assetList = sdpBridge.getAssociatedASSETsAsJSON(Long.valueOf(requestId));
                } else {
                    JSONObject wsName = new JSONObject();
                    wsName.put("text", dataJson.getString("wsName"));
                    assetList.put(wsName);
                }
                JSONArray computerList = new JSONArray();
                int size = assetList.length();
                String toolsAction = dataJson.getString("toolAction");
                if (size > 0) {
                    for (int i = 0; i < size; ++i) {
                        JSONObject assetJSON = assetList.getJSONObject(i);
                        String workstationName = assetJSON.getString("text");
                        Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                        String osName = ScanUtil.getInstance().getOSName(workstationID.longValue());
                        String os = "notaccepted";
                        if (toolsAction.equalsIgnoreCase("Remotecontrol")) {
                            os = "accepted";
                        } else if (toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {
                            if (osName != null && osName.toLowerCase().contains("windows")) {
                                os = "accepted";
                            }
                        } else if (osName != null && (osName.toLowerCase().contains("windows") || osName.toLowerCase().contains("mac"))) {
                            os = "accepted";
                        }
                        if (!os.equalsIgnoreCase("accepted")) continue;
                        JSONObject jobj = new JSONObject();
                        jobj.put("id", (Object)workstationID);
                        jobj.put("text", (Object)workstationName);
                        jobj.put("isWindows", osName.toLowerCase().contains("windows"));
                        computerList.put(jobj);
                    }
                }
                if ((size = computerList.length()) == 1) {
                    JSONObject ciJSON = computerList.getJSONObject(0);
                    String.valueOf(ciJSON.get("id"));
                    String workstationName = ciJSON.getString("text");
                    Boolean isWindows = ciJSON.getBoolean("isWindows");
                    Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                    workstationmap.put("workstationID", String.valueOf(workstationID));
                    workstationmap.put("ComputerName", workstationName);
                    workstationmap.put("isWindows", isWindows);
                    citoWorkorderID.put(String.valueOf(workstationID), workstationmap);
                    resultJson.put("sdp_status", (Object)"onlyone");
                } else if (size > 1) {
                    for (int i = 0; i < size; ++i) {
                        JSONObject ciJSON = computerList.getJSONObject(i);
                        String workstationId = String.valueOf(ciJSON.get("id"));
                        String workstationName = ciJSON.getString("text");
                        Boolean isWindows = ciJSON.getBoolean("isWindows");
                        Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                        workstationmap.put("ComputerName", workstationName);
                        workstationmap.put("resourceId", workstationID);
                        workstationmap.put("isWindows", isWindows);
                        citoWorkorderID.put(String.valueOf(workstationId), workstationmap);
                        resultJson.put("sdp_status", (Object)"morethanone");
                    }
                }
                resultJson.put("workstationnames", (Object)citoWorkorderID);
            }
            if (action.equalsIgnoreCase("getComputers")) {
                String searchString = dataJson.getString("searchString");
                String toolsAction = dataJson.getString("toolAction");
                if (licenseType == null || !licenseType.equalsIgnoreCase("standard")) {
                    SelectQueryImpl workstationQuery = new SelectQueryImpl(new Table("SystemInfo"));
                    workstationQuery.addJoin(new Join("SystemInfo", "OsInfo", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, 2));
                    workstationQuery.addSelectColumn(Column.getColumn("SystemInfo", "*"));
                    workstationQuery.addSelectColumn(Column.getColumn("OsInfo", "*"));
                    Criteria searchCrit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), (Object)searchString, 12, Boolean.FALSE.booleanValue());
                    Criteria osCrit = null;
                    if (toolsAction.equalsIgnoreCase("Remotecontrol")) {
                        osCrit = null;
                    } else if (toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {
                        osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), (Object)"windows", 12, false);
                    } else {
                        osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), (Object)"windows", 12, false);
                        Criteria macCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), (Object)"mac", 12, false);
                        osCrit = osCrit.or(macCrit);
                    }
                    searchCrit = searchCrit.and(osCrit);
                    workstationQuery.setCriteria(searchCrit);
                    workstationQuery.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true));
                    DataObject resultDO = DataAccessUtil.getInstance().get(workstationQuery);
                    LinkedHashMap map = new LinkedHashMap();
                    Iterator iter = resultDO.getRows("SystemInfo");
                    JSONObject resuljs = new JSONObject();
                    while (iter.hasNext()) {
                        Row softwareRow = (Row)iter.next();
                        map.put("ComputerName", (String)softwareRow.get("WORKSTATIONNAME"));
                        map.put("resourceId", (Long)softwareRow.get("WORKSTATIONID"));
                        Row OsInfoRow = resultDO.getRow("OsInfo", softwareRow);
                        boolean isWindows = OsInfoRow.getString("OSNAME").toLowerCase().contains("windows");
                        map.put("isWindows", String.valueOf(isWindows));
                        resuljs.put(((Long)softwareRow.get("WORKSTATIONID")).toString(), map);
                    }
                    resultJson.put("computerList", (Object)resuljs);
                } else {
                    String servletURL = null;
                    if (toolsAction.equalsIgnoreCase("Remotecontrol")) {
                        servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?searchcomputerfilter=" + searchString;
                    } else if (toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {
                        servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?platformfilter=1&searchcomputerfilter=" + searchString;
                    } else {
                        servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?searchcomputerfilter=" + searchString;
                    }
                    if (ServiceDeskUtil.isMSPLicense()) {
                        servletURL = servletURL + this.getDCMSPParam("&", accountName);
                    }
                    String response = this.commonAPICallDC(servletURL, true, DCBundlingUtil.getDCAPIKey());
                    JSONObject responsefromDC = new JSONObject(response);
                    JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                    JSONArray responseArray = responseJSON.getJSONArray("computers");
                    JSONObject workstationJson = new JSONObject();
                    for (int i = 0; i < responseArray.length(); ++i) {
                        JSONObject objects = responseArray.getJSONObject(i);
                        HashMap<String, String> workstationmap = new HashMap<String, String>();
                        String osPlatform = objects.getString("os_platform_name");
                        String computerName = null;
                        String resourceid = null;
                        Boolean isWindows = false;
                        if (toolsAction.equalsIgnoreCase("Remotecontrol") || toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {
                            computerName = objects.getString("fqdn_name");
                            resourceid = String.valueOf(objects.get("resource_id"));
                            if (computerName.equalsIgnoreCase("--")) continue;
                            workstationmap.put("ComputerName", computerName);
                            workstationmap.put("resourceId", resourceid);
                            workstationJson.put(resourceid, workstationmap);
                            continue;
                        }
                        if (!osPlatform.contains("Windows") && !osPlatform.contains("Mac")) continue;
                        computerName = objects.getString("fqdn_name");
                        resourceid = String.valueOf(objects.get("resource_id"));
                        isWindows = osPlatform.contains("Windows");
                        if (computerName.equalsIgnoreCase("--")) continue;
                        workstationmap.put("ComputerName", computerName);
                        workstationmap.put("resourceId", resourceid);
                        workstationmap.put("isWindows", String.valueOf((boolean)isWindows));
                        workstationJson.put(resourceid, workstationmap);
                    }
                    resultJson.put("computerList", (Object)workstationJson);
                }
            }
            if (action.equalsIgnoreCase("getLoggedOnUsers")) {
                if (!DCBundlingUtil.getInstance().isDCConfigured()) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", (Object)"admin_server_down");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"server_down");
                    return resultJson;
                }
                String resourceName = dataJson.getString("resourceName");
                Long wsId = AssetUtil.getInstance().getResourceID(resourceName);
                Long dcResId = NodeDiscovery.getInstance().getOtherAppIdForAsset(wsId, "UEM Agent");
                JSONObject computerStatus = new JSONObject();
                String computerLiveStatus = null;
                computerStatus = this.getComputerAvailabeStatus(resourceName, apiKey);
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        String servletURL = "/dcapi/tools/" + dcResId + "/resourceUsers";
                        String response = this.getResponseFromDCGet(servletURL);
                        JSONObject responsefromDC = new JSONObject(response);
                        JSONObject responseJSON = responsefromDC.getJSONObject("resourceUsers");
                        JSONArray userJson = new JSONArray();
                        for (String users : responseJSON.keySet()) {
                            if (users.equalsIgnoreCase("")) continue;
                            userJson.put(users);
                        }
                        resultJson.put("sdp_status", (Object)"success");
                        resultJson.put("userList", (Object)userJson);
                    } else {
                        resultJson.put("sdp_status", (Object)"computerisnotlive");
                    }
                } else if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
                        resultJson.put("sdp_status", (Object)"adminusernot available");
                    } else {
                        resultJson.put("sdp_status", (Object)"usernot available");
                    }
                } else {
                    resultJson.put("sdp_status", (Object)"computernotavailable");
                }
            }
            if (action.equalsIgnoreCase("refreshUsers")) {
                if (!DCBundlingUtil.getInstance().isDCConfigured()) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", (Object)"admin_server_down");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", (Object)"server_down");
                    return resultJson;
                }
                String resourceName = dataJson.getString("resourceName");
                Long wsId = AssetUtil.getInstance().getResourceID(resourceName);
                Long dcResId = NodeDiscovery.getInstance().getOtherAppIdForAsset(wsId, "UEM Agent");
                JSONObject computerStatus = new JSONObject();
                String computerLiveStatus = null;
                computerStatus = this.getComputerAvailabeStatus(resourceName, apiKey);
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        String initiateRefreshURL = "/dcapi/tools/" + dcResId + "/users";
                        String userStatusURL = "/dcapi/tools/" + dcResId + "/userStatus";
                        String response = this.getResponseFromDCGet(userStatusURL);
                        JSONObject responsefromDC = new JSONObject(response);
                        Boolean userRefreshInitiated = responsefromDC.getBoolean("startUserRefresh");
                        if (!userRefreshInitiated.booleanValue()) {
                            response = this.getResponseFromDCGet(initiateRefreshURL);
                            userRefreshInitiated = true;
                        } else {
                            Long status2 = responsefromDC.getLong("refreshStatus");
                            if (status2 == 1L) {
                                JSONArray users = responsefromDC.getJSONArray("usersList");
                                resultJson.put("userList", (Object)users);
                            }
                        }
                        resultJson.put("sdp_status", (Object)"success");
                        resultJson.put("userRefreshInitiated", (Object)userRefreshInitiated);
                    } else {
                        resultJson.put("sdp_status", (Object)"computerisnotlive");
                    }
                } else if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
                        resultJson.put("sdp_status", (Object)"adminusernot available");
                    } else {
                        resultJson.put("sdp_status", (Object)"usernot available");
                    }
                } else {
                    resultJson.put("sdp_status", (Object)"computernotavailable");
                }
            }
            if (action.equalsIgnoreCase("getRemoteControlHistory")) {
                String connectionid = String.valueOf(dataJson.get("connectionid"));
                String servletURL = "/api/" + desktopCentralAPIVersion + "/remotecontrol/history?connidfilter=" + connectionid;
                String response = "";
                if (ServiceDeskUtil.isMSPLicense()) {
                    servletURL = servletURL + this.getDCMSPParam("&", accountName);
                    response = this.getResponseFromDCGet(servletURL, null, dcCustomerId);
                } else {
                    response = this.getResponseFromDCGet(servletURL);
                }
                JSONObject responsefromDC = new JSONObject(response);
                JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                JSONArray historyArray = responseJSON.getJSONArray("history");
                JSONObject value = historyArray.getJSONObject(0);
                String computer_name = value.getString("computer_name");
                String endTime = value.optString("end_time");
                String startingTime = value.optString("start_time");
                String time_duration = value.optString("time_duration");
                if (time_duration != null && !time_duration.equalsIgnoreCase("") && time_duration.equalsIgnoreCase("0")) {
                    time_duration = "1";
                }
                Long startTime = startingTime != null && !startingTime.equalsIgnoreCase("") ? Long.valueOf(startingTime) : null;
                Long endingTime = endTime != null && !endTime.equalsIgnoreCase("") ? Long.valueOf(endTime) : null;
                String timeZoneCode = ServiceDeskUtil.getTimeFormatForUser(ServiceDeskUtil.getInstance().getUserId());
                startingTime = startTime != null ? new SimpleDateFormat(timeZoneCode).format(new Date(startTime)) : "-";
                endTime = endingTime != null ? new SimpleDateFormat(timeZoneCode).format(new Date(endingTime)) : "-";
                String filePath = XSSEncoder.getInstance().encodeURL(value.getString("file_path"));
                if (filePath.contains("server-data")) {
                    String indexdata = "\\server-data";
                    int value1 = filePath.indexOf(indexdata);
                    filePath = filePath.substring(value1);
                    filePath = URL + filePath;
                    String notestext = "Remote Control Successfully Initiated using " + XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName()) + ".</br> " + "<table><tr><td><b>ComputerName </b></td><td>: " + XSSEncoder.getInstance().encodeHTML(computer_name) + "</td></tr>" + "<tr><td><b>StartingTime </b></td><td>: " + startingTime + "</td></tr>" + "<tr><td><b>EndingTime </b></td><td>: " + endTime + "</td></tr>" + "<tr><td><b>TotalTime </b></td><td>: " + time_duration + "mins</td></tr></br>" + "<tr><td>Session Video <a href=" + filePath + ">click here</a> to download</td></tr></table>";
                    requestId = dataJson.getString("requestId");
                    if (requestId != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notestext, userIdforSDP, "true", "no", false);
                    }
                } else if (filePath.contains("actionToCall")) {
                    filePath = URL + "\\" + filePath;
                    String notestext = "Remote Control Successfully Initiated using " + XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName()) + ".</br> " + "<table><tr><td><b>ComputerName </b></td><td>: " + XSSEncoder.getInstance().encodeHTML(computer_name) + "</td></tr>" + "<tr><td><b>StartingTime </b></td><td>: " + startingTime + "</td></tr>" + "<tr><td><b>EndingTime </b></td><td>: " + endTime + "</td></tr>" + "<tr><td><b>TotalTime </b></td><td>: " + time_duration + "mins</td></tr></br>" + "<tr><td>Session Video <a href=" + filePath + " target=\"_blank\">click here</a> to download</td></tr></table>";
                    requestId = dataJson.getString("requestId");
                    if (requestId != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notestext, userIdforSDP, "true", "no", false);
                    }
                } else {
                    String notestext = "Remote Control Successfully Initiated using " + XSSEncoder.getInstance().encodeHTML(DCBundlingUtil.getInstance().getIntegProdName()) + ".</br> " + " <table><tr><td><b>ComputerName </b></td><td>: " + XSSEncoder.getInstance().encodeHTML(computer_name) + "</td></tr>" + "<tr><td><b>StartingTime </b></td><td>: " + startingTime + "</td></tr>" + "<tr><td><b>EndingTime </b></td><td>: " + endTime + "</td></tr>" + "<tr><td><b>TotalTime </b></td><td>: " + time_duration + "mins</td></tr></table>";
                    requestId = dataJson.getString("requestId");
                    if (requestId != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notestext, userIdforSDP, "true", "no", false);
                    }
                }
            }
            if (action.equalsIgnoreCase("getUserList")) {
                String searchString = dataJson.getString("searchString");
                SelectQueryImpl userQuery = new SelectQueryImpl(new Table("AaaLogin"));
                userQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                Criteria domainCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), (Object)"-", 1);
                Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), (Object)searchString, 10, false);
                domainCrit = domainCrit.and(searchCrit);
                userQuery.setCriteria(domainCrit);
                userQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "DOMAINNAME"), true));
                DataObject userDO = DataAccessUtil.getInstance().get(userQuery);
                Iterator userIter = userDO.getRows("AaaLogin");
                JSONObject userNameJson = new JSONObject();
                while (userIter.hasNext()) {
                    Row userNameRow = (Row)userIter.next();
                    HashMap<String, String> usernameMap = new HashMap<String, String>();
                    String userName = (String)userNameRow.get("NAME");
                    Long userID = (Long)userNameRow.get("LOGIN_ID");
                    usernameMap.put("userName", userName);
                    usernameMap.put("userNameid", String.valueOf(userID));
                    userNameJson.put(String.valueOf(userID), usernameMap);
                }
                resultJson.put("usernamelist", (Object)userNameJson);
            } else if (action.equalsIgnoreCase("getWorkstationlist")) {
                String searchString = dataJson.getString("searchString");
                String osType = dataJson.getString("ostype");
                int os = Integer.parseInt(osType);
                if (osType.equalsIgnoreCase("1")) {
                    osType = "windows";
                } else if (osType.equalsIgnoreCase("2")) {
                    osType = "mac";
                } else if (osType.equalsIgnoreCase("3")) {
                    osType = "Ubuntu";
                }
                JSONObject workstationJson = new JSONObject();
                if (licenseType != null && licenseType.equalsIgnoreCase("Standard")) {
                    String servletURL = "/api/1.0/som/computers?platformfilter=" + os + "&searchcomputerfilter=" + searchString;
                    String response = this.commonAPICallDC(servletURL, true, DCBundlingUtil.getDCAPIKey());
                    JSONObject responsefromDC = new JSONObject(response);
                    JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                    JSONArray responseArray = responseJSON.getJSONArray("computers");
                    for (int i = 0; i < responseArray.length(); ++i) {
                        JSONObject objects = responseArray.getJSONObject(i);
                        HashMap<String, String> workstationmap = new HashMap<String, String>();
                        String computerName = objects.getString("fqdn_name");
                        String resourceid = String.valueOf(objects.get("resource_id"));
                        if (computerName.equalsIgnoreCase("--")) continue;
                        workstationmap.put("WorkstationName", computerName);
                        workstationmap.put("Workstationid", resourceid);
                        workstationJson.put(resourceid, workstationmap);
                    }
                    resultJson.put("workstationlist", (Object)workstationJson);
                } else {
                    SelectQueryImpl workstationQuery = new SelectQueryImpl(new Table("SystemInfo"));
                    workstationQuery.addJoin(new Join("SystemInfo", "OsInfo", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, 2));
                    workstationQuery.addSelectColumn(Column.getColumn("SystemInfo", "*"));
                    workstationQuery.addSelectColumn(Column.getColumn("OsInfo", "*"));
                    Criteria osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), (Object)osType, 12, false);
                    Criteria searchCrit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), (Object)searchString, 10, false);
                    searchCrit = searchCrit.and(osCrit);
                    workstationQuery.setCriteria(searchCrit);
                    workstationQuery.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true));
                    DataObject result = DataAccessUtil.getInstance().get(workstationQuery);
                    Iterator workstationIter = result.getRows("SystemInfo");
                    while (workstationIter.hasNext()) {
                        Row workstationRow = (Row)workstationIter.next();
                        HashMap<String, String> workstationmap = new HashMap<String, String>();
                        String workstationName = (String)workstationRow.get("WORKSTATIONNAME");
                        Long workstationid = (Long)workstationRow.get("WORKSTATIONID");
                        workstationmap.put("WorkstationName", workstationName);
                        workstationmap.put("Workstationid", String.valueOf(workstationid));
                        workstationJson.put(String.valueOf(workstationid), workstationmap);
                    }
                    resultJson.put("workstationlist", (Object)workstationJson);
                }
            }
            if (action.equalsIgnoreCase("getAgentStatus")) {
                Long resourceId = dataJson.getLong("resourceId");
                if (resourceId != null && !"".equals(resourceId)) {
                    boolean isUserAllowed = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), new Long(resourceId.longValue()));
                    if (!isUserAllowed) {
                        resultJson.put("errMsg", (Object)"user does not have permission to perform this operation");
                        return resultJson;
                    }
                    Long rsIdFromDC = NodeDiscovery.getInstance().getOtherAppIdForAsset(resourceId, "UEM Agent");
                    JSONArray response = null;
                    if (rsIdFromDC != null) {
                        response = this.getWorkstationDetailsInBulk(Arrays.asList(new Long[]{rsIdFromDC}), null, "resource_ids", apiKey);
                    }
                    if (response != null && response.length() > 0) {
                        JSONObject obj = response.getJSONObject(0);
                        JSONObject dcObj = new JSONObject().put("liveStatus", obj.getString("liveStatus"));
                        resultJson.put("agentStatus", (Object)dcObj);
                    }
                    return resultJson;
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error in Deploy template configuration");
            e.printStackTrace();
        }
        return resultJson;
    }

}
