/*
 * Routes authentication requests that arrive before a user has a session: password-policy and
 * password checks, forgot-password links and resets, a service-start probe, and the mobile app's
 * login, logout, MFA completion, properties, domain list and Azure pre-authentication. doGet and
 * doPost pick a handler from the request path and then from the "action" parameter or the
 * operation name. The mobile pre-auth flow spans two requests that share state through the HTTP
 * session: pre_auth_props stores the client's public key and an OauthState, and the later
 * oauthEndpoint POST reads both back, so the two calls must run in that order in the same session.
 * A handler reports an expected error by throwing SDPAPIException, which the dispatcher writes as
 * the response; other exceptions are logged and answered with code 4004. Login-audit keys collect
 * during authenticate and logout and are saved only after the response is written.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthState;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.MobileAppConfigUtil;
import com.calvodex.servicedesk.utils.MobileAppUtil;
import com.calvodex.servicedesk.utils.MobileAuthKeyUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.Scope;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance fields, so concurrent requests share nothing but the static logger;
 * per-request data lives in request attributes and the session.
 */
public class AuthenticationServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(AuthenticationServlet.class.getName());

    /**
     * Handles GET requests. Matches only exact paths or the app_resources prefix, and any other
     * path is answered with a 4001 error.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String uri = SecurityUtil.getRequestPath(request);
        try {
            if (uri.equals("/ResetPassword")) {
                // Passes the incoming query string to the forgot-password page unchanged, so
                // whatever parameters the link carried reach that page.
                response.sendRedirect("/jsp/ForgotPassword.jsp?"+request.getQueryString());
            } else if (uri.equals("/servlet/AuthenticationServlet")) {
                // A missing action parameter gives null, which matches no branch and ends in the
                // 4001 error below.
                String action = request.getParameter("action");
                if ("getPwdPolicy".equals(action)) {
                    handleGetPasswordPolicy(request, response);
                } else if ("checkNewPwd".equals(action)) {
                    handleCheckNewPassword(request, response);
                } else if("isServiceStarted".equals(action)){
                    checkServiceStarted(request, response);
                } else {
                    throw new SDPAPIException(4001);
                }
            } else if (uri.startsWith("/api/v3/app_resources")) {
                // The operation is worked out from the request by AuthenticationUtil, and an
                // unknown value is echoed back inside the 4001 error message.
                String operation = AuthenticationUtil.getOperationName(request);
                if ("properties".equals(operation)) {
                    handlePropertiesCall(request, response);
                } else if("pre_auth_props".equals(operation)){
                    handlePreAuthPropsCall(request, response);
                } else if ("domains".equals(operation)) {
                    handleDomainsCall(request, response);
                } else {
                    AuthenticationUtil.writeResponse(response, new SDPAPIException(4001, new JSONObject().put("message", "Unknown Operation : '" + operation + "'")));
                }
            } else {
                throw new SDPAPIException(4001);
            }
        } catch (SDPAPIException ex) {
            // Handlers throw SDPAPIException to choose the error code, and it is written here
            // unchanged.
            AuthenticationUtil.writeResponse(response, ex);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Internal Error", e);
            // Any other failure is logged with its stack trace, but the client only receives the
            // generic 4004 error, not the exception's message.
            AuthenticationUtil.writeResponse(response, new SDPAPIException(4004));
        }
    }

    /**
     * Handles POST requests. A path that matches neither prefix falls through both branches and
     * gets no response body from this method.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.removeAttribute("ZSEC_REQUEST_PATH");
        String uri = SecurityUtil.getRequestPath(request);
        // Starts as an empty string rather than null, so the catch blocks and the audit check at
        // the end can compare it safely even when the path never reached app_resources.
        String operation = "";
        try {
            if (uri.startsWith("/servlet/AuthenticationServlet")) {
                String action = request.getParameter("action");
                if ("sendPasswordResetLink".equals(action)) {
                    handleSendPasswordResetLink(request, response);
                } else if ("resetPassword".equals(action)) {
                    handleResetPassword(request, response);
                }else if("oauthEndpoint".equals(action)){
                    // The OAuth provider calls back here. A missing or empty state, or a state
                    // whose module is anything other than mobile_pre_auth, is ignored and no
                    // response is written.
                    String state = request.getParameter("state");
                    if (state == null || state.isEmpty()) {
                        //do nothing
                    } else {
                        // Parsing the returned state only picks the flow. The actual check against
                        // the stored state is done by doPostForMobilePreAuth using its session
                        // copy.
                        OauthState oauthState = OauthState.parse(state);
                        Map<String, String> stateParams = oauthState.getParams();
                        String module = stateParams.get("module");
                        if("mobile_pre_auth".equals(module)){
                            doPostForMobilePreAuth(request, response);
                        }
                    }

                } else {
                    AuthenticationUtil.writeResponse(response, new SDPAPIException(4001, new JSONObject().put("message", "Unknown action : '" + action + "'")));
                }
            } else if (uri.startsWith("/api/v3/app_resources")) {
                operation = AuthenticationUtil.getOperationName(request);
                if ("authenticate".equals(operation)) {
                    handleAuthenticateCall(request, response);
                } else if ("logout".equals(operation)) {
                    handleLogoutCall(request, response);
                } else if("post_mfa".equals(operation)){
                    handlePostMfaCall(request, response);
                } else {
                    AuthenticationUtil.writeResponse(response, new SDPAPIException(4001, new JSONObject().put("message", "Unknown Operation : '" + operation + "'")));
                }
            }
        } catch (SDPAPIException ex) {
            // If the failure happened during authenticate, audit keys are added only when absent.
            // A status the handler already recorded, such as 403 for an outdated app, is kept
            // instead of being replaced by 500.
            AuthenticationUtil.writeResponse(response, ex);
            if ("authenticate".equals(operation)) {
                LoginUtil.getInstance().addUserAuditKeysIfNotExist(request, "message", "Internal Error");
                LoginUtil.getInstance().addUserAuditKeysIfNotExist(request, "status_code", "500");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Internal Error", e);
            if ("authenticate".equals(operation)) {
                LoginUtil.getInstance().addUserAuditKeysIfNotExist(request, "message", "Internal Error");
                LoginUtil.getInstance().addUserAuditKeysIfNotExist(request, "status_code", "500");
            }
            AuthenticationUtil.writeResponse(response, new SDPAPIException(4004));
        }
        // The audit record is saved only for mobile app requests that built up audit keys.
        // Authenticate saves it against the request, while logout passes null because
        // handleLogoutCall stored its keys with a null request.
        if ("authenticate".equals(operation) && AuthenticationUtil.isRequestFromMobileApp(request) && !LoginUtil.getInstance().getUserAuditKeys(request).isEmpty()) {
            LoginUtil.getInstance().addUserAuditRecord(request);
        } else if ("logout".equals(operation) && AuthenticationUtil.isRequestFromMobileApp(request) && !LoginUtil.getInstance().getUserAuditKeys(request).isEmpty()) {
            LoginUtil.getInstance().addUserAuditRecord(null);
        }
    }

    /**
     * Starts Azure pre-authentication for the mobile app. It checks that pre-auth is configured,
     * checks the RSA public key the app sent, saves the key and a fresh OauthState in the session,
     * and redirects the browser to the provider's authorization URI. Every failure, including the
     * 4510 and 4001 errors thrown inside, is caught below and becomes a redirect to the app's
     * pre-auth endpoint carrying the error, never a JSON error response.
     */
    private static void handlePreAuthPropsCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try{
            boolean preAuthEnabled = MobileAppConfigUtil.isPreAuthEnabled();
            if(!preAuthEnabled){
                throw new SDPAPIException(4510, new JSONObject().put("message", "Azure pre-authentication details are not configured in the application. Please contact your administrator."));
            }
            String rsaPublicKey = request.getParameter("public_key");
            try{
                // The parsed key is thrown away. The call only proves the parameter is a usable
                // RSA public key, and any parse failure or missing key is reported as an invalid
                // public_key.
                RSAUtil.getPublicKey(rsaPublicKey);
            } catch(Exception e){
                throw new SDPAPIException(4001, "public_key");
            }
            // Read back by doPostForMobilePreAuth and passed to constructSuccessRedirectForMobile
            // when the callback succeeds.
            request.getSession().setAttribute("Pre-Auth-Public-Key", rsaPublicKey);
            OauthUtil util = OauthUtil.getInstance();
            JSONObject oauthSecJson = MobileAppConfigUtil.getMobileAppConfigurationsAsJson("SECURITY_SETTINGS");
            // getString throws if the security settings have no pre_auth_cred_id, which ends in
            // the failure redirect.
            Object oauthCredId = oauthSecJson.getString("pre_auth_cred_id");
            HashMap<String, String> oauthStateProps = new HashMap<String, String>();
            oauthStateProps.put("module", "mobile_pre_auth");
            oauthStateProps.put("credId", oauthCredId.toString());
            OauthState state = new OauthState(oauthStateProps);
            // The callback is checked against this stored state, not against the state it carries,
            // so a callback arriving in another session cannot find it.
            request.getSession().setAttribute("mobilePreAuthState", state);
            JSONObject oauthJson = util.getOauthClientJson(oauthCredId);
            // Passed empty, so nothing beyond the client config, scope, state and redirect URI is
            // added to the authorization request.
            Properties customProperties = new Properties();
            String scope =  oauthJson.getString("scope");
            URI authUri = util.getAuthUri(oauthJson, Scope.parse(scope), state, customProperties, AuthenticationUtil.getRedirectUri());
            response.sendRedirect(authUri.toString());
        } catch(Exception e){
            logger.log(Level.SEVERE, "Error occurred in handlePreAuthPropsCall", e);
            String redirect = AuthenticationUtil.constructFailureRedirectForMobile(MobileAppUtil.getAppPreAuthEndpoint(), e);
            response.sendRedirect(redirect);
        }
    }

    /**
     * Completes mobile pre-authentication on the OAuth callback. It checks the code response
     * against the session state, exchanges the code for tokens using the client config named by
     * the session's credId, requires both a refresh token and an ID token, and redirects to the
     * app's pre-auth endpoint. On success the redirect carries the client credentials, the refresh
     * token and the token URL, built with the session's public key.
     */
    private void doPostForMobilePreAuth(HttpServletRequest request, HttpServletResponse response) throws Exception{
        // These two lines run outside the try. If the session holds no state, for example because
        // pre_auth_props was never called in this session, getParams throws, and doPost answers
        // with a 4004 error instead of a redirect.
        OauthState sessionState = (OauthState) request.getSession().getAttribute("mobilePreAuthState");
        Map<String, String> stateParams = sessionState.getParams();
        OauthUtil util = OauthUtil.getInstance();
        try {
            AuthorizationCode authorizationCode = util.parseCodeResponse(request.getParameterMap(), sessionState);
            // credId comes from the session state set by handlePreAuthPropsCall, not from anything
            // in the callback request.
            String credId = stateParams.get("credId");
            JSONObject oauthJson = OauthMailUtil.getInstance().getOauthClientJson(credId);
            OauthTokens tokens = util.obtainTokensFromCode(oauthJson, authorizationCode, null, false, null, AuthenticationUtil.getRedirectUri());
            if (tokens.getRefreshToken() == null || tokens.getRefreshToken().getValue() == null) {
                // Thrown on purpose so the catch below turns a missing token into a failure
                // redirect, just like any other error.
                throw new NullPointerException("Refresh Token Not Found!");
            }
            if (tokens.getIdToken() == null || tokens.getIdToken().getValue() == null) {
                throw new NullPointerException("IDToken Not Found!");
            }
            String rsaPublicKey = (String) request.getSession().getAttribute("Pre-Auth-Public-Key");
            // An expired or replaced session that lost the key stops here, because the success
            // redirect cannot be built without it.
            if(rsaPublicKey == null || rsaPublicKey.isEmpty()){
                throw new SDPAPIException(4001, "public_key");
            }
            JSONObject preAuthProps = new JSONObject();
            preAuthProps.put("client_id", oauthJson.getString("clientid"));
            preAuthProps.put("client_secret", oauthJson.getString("clientsecret"));
            preAuthProps.put("refresh_token", tokens.getRefreshToken().getValue());
            preAuthProps.put("token_uri", oauthJson.get("tokenurl").toString());
            String redirect = AuthenticationUtil.constructSuccessRedirectForMobile(MobileAppUtil.getAppPreAuthEndpoint(), preAuthProps,rsaPublicKey);
            response.sendRedirect(redirect);
        }catch(Exception e) {
            String redirect;
            // A token-endpoint error that mentions invalid_client is reported to the app as a
            // wrong client secret on the server and is not logged. Every other error is logged and
            // passed on as it is.
            if(e.getMessage().contains("invalid_client")){
                redirect = AuthenticationUtil.constructFailureRedirectForMobile(MobileAppUtil.getAppPreAuthEndpoint(),new SDPAPIException(4001, new JSONObject().put("message", "Invalid client secret configured in the application server")));
            } else {
                logger.log(Level.SEVERE, "Error occurred in doPostForMobilePreAuth", e);
                redirect = AuthenticationUtil.constructFailureRedirectForMobile(MobileAppUtil.getAppPreAuthEndpoint(), e);
            }
            response.sendRedirect(redirect);
        }
    }

    /**
     * Completes a login or sensitive-resource check after MFA, using the result object in the
     * POST_AUTHN_DATA request attribute. A successful Login result issues the key and roles just
     * as a direct login does. A successful SensitiveResources result is echoed back. Any other
     * result is returned with HTTP 400, and a missing attribute gives a 4001 error.
     */
    private void handlePostMfaCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject postAuthnData = (JSONObject) request.getAttribute("POST_AUTHN_DATA");
        if(postAuthnData!=null){
            if("success".equals(postAuthnData.optString("authn_result")) && "Login".equals(postAuthnData.optString("module_name"))){
                // Fixed to true without checking any header, so the key and roles are always built
                // as for the mobile app.
                boolean callFromMobileApp = true; 
                String username = null;
                String domain = null;
                // getLong throws if user_id is absent, which ends as a 4004 error in doPost.
                Long userId = postAuthnData.getLong("user_id");
                username = ServiceDeskUtil.getInstance().getLoginNameFor(userId);
                domain = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
                JSONObject resultJson = AuthenticationUtil.populateKeyAndRoles(username, domain, callFromMobileApp, request);
                // Technician status is recorded for every build except the asset build, the same
                // rule handleAuthenticateCall applies.
                if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
                    AuthenticationUtil.addTechnicianStatus(userId);
                }
                AuthenticationUtil.writeResponse(response, resultJson);
            }else if("success".equals(postAuthnData.optString("authn_result")) && "SensitiveResources".equals(postAuthnData.optString("module_name"))){
                AuthenticationUtil.writeResponse(response, postAuthnData);
            } else{
                APIFrameworkUtil.writeResponse(response, postAuthnData.toString(), "application/json", 400);
            }
        }
        else{
            AuthenticationUtil.writeResponse(response, new SDPAPIException(4001, new JSONObject().put("message", "Invalid input for the operation")));
        }
    }

    /**
     * Returns the password policy to a page that holds a reset token, refusing with 4001 unless
     * isUuidValid accepts the token. The JSON is written directly as a text attachment instead of
     * through writeResponse.
     */
    private static void handleGetPasswordPolicy(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String uuid = request.getParameter("token");
        if (!AuthenticationUtil.isUuidValid(uuid)) {
            throw new SDPAPIException(4001, new JSONObject().put("message", "The token is not valid"));
        }
        JSONObject jsonResponse = SecuritySettingsUtil.getPasswordPolicy();
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=response.txt");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(jsonResponse);
    }

    /**
     * Checks a proposed password against the policy without saving it. The token is optional, and
     * when present it must be valid and is turned into the USERID that validateNewPassword
     * receives. The reply is only Success or Failure, never the reason.
     */
    private static void handleCheckNewPassword(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject inputJson = new JSONObject(request.getParameter("input_data"));
        if (inputJson.has("token")) {
            String uuid = inputJson.getString("token");
            if (!AuthenticationUtil.isUuidValid(uuid)) {
                throw new SDPAPIException(4001, new JSONObject().put("message", "The token is not valid"));
            }
            Long userId = AuthenticationUtil.getUserId(uuid);
            inputJson.put("USERID", userId);
        }
        // newPwd is required, and getString throws when it is missing, which doGet turns into a
        // 4004 error. The value arrives RSA-encrypted and is decrypted before validation.
        String newPwd = inputJson.getString("newPwd");
        newPwd = com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(newPwd);
        inputJson.put("newPwd", newPwd);
        JSONObject jsonResponse = new JSONObject();
        if (SecuritySettingsUtil.validateNewPassword(inputJson)) {
            jsonResponse.put("status", "Success");
        } else {
            jsonResponse.put("status", "Failure");
        }
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=response.txt");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(jsonResponse);
    }

    /**
     * Sends a password-reset link. Every outcome written from this method gives the same "link
     * sent" message, whether the user is unknown, has no email, shares an email with another
     * account, is an asset-build requester, or hit an exception. Exceptions thrown inside the try,
     * including the logAndThrow checks, land in the catch at the end and get that same message.
     */
    private static void handleSendPasswordResetLink(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            if (!AuthenticationUtil.canAllowForgotPassword()) {
                throw AuthenticationUtil.logAndThrow("Forgot Password option is not enabled");
            }
            String username = request.getParameter("username");
            String domain = request.getParameter("domain");
            // The "Not in Domain" label, which handleDomainsCall offers as its first choice, is
            // mapped to "-".
            if("Not in Domain".equalsIgnoreCase(domain)) {
                domain = "-";
            }
            Long userId = null;
            Long portalId = null;
            String emailid = request.getParameter("email");
            Boolean isPasswordResetlink = false;
            // For MSP or SCP setups with email-based reset, the user is found by the email
            // parameter instead of username and domain, and the username is then read back from
            // the found user. isPasswordResetlink is true only under an SCP license.
            if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_EMAIL_BASED_FORGOTPASSWORD) {
                if (ServiceDeskUtil.getInstance().isSCPLicense()) {
                    isPasswordResetlink = true;
                 }
                 DataObject dObj = UserAdminUtil.getInstance().getAllPortalUserDO(emailid, isPasswordResetlink);
                 if(dObj.containsTable("AaaUser")) {
                     Row aaaUserRow = dObj.getFirstRow("AaaUser");
                     userId = (Long) aaaUserRow.get("USER_ID");
                     username = ServiceDeskUtil.getInstance().getLoginNameFor(userId);
                 }
                 if (dObj.containsTable("PortalUsers")) {
                  portalId = (Long) dObj.getFirstRow("PortalUsers").get("HELPDESKID");
                 }
            } else {
                try {
                    // A missing username or domain makes trim throw here. That case and a failed
                    // lookup are both answered with the normal "link sent" message.
                    username = username.trim();
                    domain = domain.trim();
                    userId = new RememberMeUtil().getUserId(username, domain);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Unexpected error occurred while getting userid", e);
                    AuthenticationUtil.writeResponse(response, new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent")));
                    return;
                }
            }
            // Reached with null when the email lookup found no AaaUser row or RememberMeUtil found
            // no match.
            if (userId == null) {
                logger.log(Level.SEVERE, "No user found");
                AuthenticationUtil.writeResponse(response, new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent")));
                return;
            }
            Long accountId = null;
            // Only MSP licensing looks up the account through the user's site. The mail check
            // below then uses that account's outgoing mail settings instead of the default help
            // desk's.
            if (ServiceDeskUtil.isMSPLicense()) {
                Long userSiteId = UserAdminUtil.getInstance().getUserSite(userId);
                accountId = MSPFactory.getAccountUtil().getAccountForSite(userSiteId);
            }
            if (ServiceDeskUtil.isMSPLicense()) {
                if (!ServiceDeskUtil.getInstance().isOutgoingMailConfigured(accountId)) {
                    throw AuthenticationUtil.logAndThrow("Outgoing email is not configured");
                }
            } else {
                if (!ServiceDeskUtil.getInstance().isDefaultHelpDeskOutgoingMailConfigured()) {
                    throw AuthenticationUtil.logAndThrow("Outgoing email is not configured");
                }
            }
            // In the asset build, only portal technicians may reset, and requesters get the usual
            // neutral message.
            if (ServiceDeskUtil.getInstance().isAssetBuild() && !MDHUsers.getInstance().isPortalTechnician(userId)) {
                logger.log(Level.SEVERE, "Requesters are not allowed to reset password");
                AuthenticationUtil.writeResponse(response, new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent")));
                return;
            }
            String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
            if (email == null || email.trim().isEmpty()) {
                logger.log(Level.SEVERE, "No email found for the user");
                AuthenticationUtil.writeResponse(response, new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent")));
                return;
            }
            // If the stored email belongs to more than one AaaUser, no link is sent, so one
            // mailbox never gets a reset link for an account it may not own.
            if(AuthenticationUtil.getAccountDOForEmail(email).size("AaaUser") > 1) {
                logger.log(Level.SEVERE, "More than one user present for the given email, so not sending email");
                AuthenticationUtil.writeResponse(response, new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent")));
                return;
            }
            String uuid = AuthenticationUtil.generateUuid();
            // The token is saved against the user before the mail task is queued. The reset, check
            // and policy handlers later validate this same value, and handleResetPassword removes
            // it after a successful reset.
            AuthenticationUtil.assignUuid(userId, uuid);

            JSONObject data = new JSONObject();
            data.put("uuid", uuid);
            data.put("from", "forgot_password");
            data.put("userId", userId);
            data.put("username", username);
            data.put("domain", domain);
            data.put("email", email);
            data.put("isCommonNotification", true);
            ResourcesUtil resUtil = ResourcesUtil.getInstance();
            // The mail is queued on the task engine with the token and user details, so this
            // request does not wait for delivery.
            resUtil.getTaskEngine().forceExecuteTask(resUtil.getTaskClassName("PasswordResetNotificationTemplate"), 10L, null, null, -1, data, "PasswordResetNotification");
            AuthenticationUtil.writeResponse(response, new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent")));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected error occurred while sending password reset link", e);
            AuthenticationUtil.writeResponse(response, new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent")));
        }
    }

    /**
     * Resets the password for the user that owns a valid token. Both entries are RSA-decrypted and
     * must be equal, and Objects.equals counts two nulls as equal. The update runs through the v3
     * user API as the system user with the isForgotPassword transient flag. On success it replies,
     * removes the token so it cannot be used again, removes every active session of the user and
     * queues a confirmation mail. Any SDPAPIException is rethrown as it is, and all other failures
     * become 4004.
     */
    private static void handleResetPassword(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String uuid = request.getParameter("token");
        if (!AuthenticationUtil.isUuidValid(uuid)) {
            throw AuthenticationUtil.logAndThrow("The link has expired or is invalid");
        }
        Long userId = AuthenticationUtil.getUserId(uuid);
        String newPwd = request.getParameter("newPwd");
        String confirmNewPwd = request.getParameter("confirmNewPwd");
        newPwd = com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(newPwd);
        confirmNewPwd = com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(confirmNewPwd);
        if (!Objects.equals(newPwd, confirmNewPwd)) {
            throw AuthenticationUtil.logAndThrow("Passwords do not match");
        }
        try{
            // Records whether the thread already carried the isSchedule flag, so the finally block
            // removes it only when this method set it and leaves a flag set by an outer caller in
            // place.
            boolean isSchedule = "true".equals(MDHThreadLocal.getAdditionalInfo("isSchedule"));
            try {
                if(!isSchedule){ // Flag is set only for this update and cleared again in finally
                    MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
                }
                JSONObject userApiJson = new JSONObject();
                userApiJson.put("password", newPwd);
                HashMap transientObj = new HashMap();
                transientObj.put("isForgotPassword", "true");
                // The entity is "orguser" when MDH is set up and "user" otherwise.
                APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(MDHSettings.getInstance().isMDHSetup() ? "orguser" : "user", userId, null, userApiJson, ServiceDeskUtil.getInstance().getSystemUser(), false, false, true, false, transientObj, false, false);
                if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                    // Only the first message of the first error is examined. The known policy
                    // failures are turned into readable errors, and any other failure is logged
                    // and reported as 4004.
                    JSONArray messageJson = apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages");
                    String message = messageJson.getJSONObject(0).getString("message");
                    if("password cannot be the same as loginname".equals(message)) {
                        throw AuthenticationUtil.logAndThrow("Username and Password cannot be the same");
                    } else if (message.startsWith("Password should not be same as your")) {
                        throw AuthenticationUtil.logAndThrow(message);
                    } else if(ServiceDeskUtil.isMSPOrSCP() && "department".equals(messageJson.getJSONObject(0).optString("field"))) {
                        throw AuthenticationUtil.logAndThrow("Unable to reset password. Please contact your system administrator. You are seeing this message because your username is not associated with any account, site or department.");                
                    }
                    logger.log(Level.INFO, "Exception occurred while updating user password: {0}", messageJson);
                    throw new SDPAPIException(4004);
                }
                // The reply is written before the token is removed and the sessions are ended. If
                // those later steps throw, the outer catch still converts the failure to 4004.
                AuthenticationUtil.writeResponse(response, new JSONObject().put("message", new SDResourceBundle(request).getString("sdp.pwdpolicy.pwdupdated")));
                AuthenticationUtil.removeUuid(uuid);
                new RememberMeUtil().removeAllActiveSessions(userId);

                String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
                String username = ServiceDeskUtil.getInstance().getUserName(userId);
                JSONObject data = new JSONObject();
                data.put("from", "success_mail");
                data.put("userId", userId);
                data.put("username", username);
                data.put("email", email);
                data.put("isCommonNotification", true);
                ResourcesUtil resUtil = ResourcesUtil.getInstance();
                resUtil.getTaskEngine().forceExecuteTask(resUtil.getTaskClassName("PasswordResetNotificationTemplate"), 10L, null, null, -1, data, "PasswordResetNotification");
            }
            finally{
                if(!isSchedule){
                    MDHThreadLocal.removeAdditionalInfo("isSchedule");
                }
            }

        }catch(Exception e){
            if(e instanceof SDPAPIException) {
                throw e;
            }else{
                throw new SDPAPIException(4004);
            }
        }
    }

    /**
     * Gives the mobile app its start-up configuration: login, security and compatibility
     * properties. A request flagged is_pre_auth=true is refused with a 4510 upgrade message
     * written as a hidden div, not as the usual response. Any failure is printed and becomes 4004.
     */
    private static void handlePropertiesCall(HttpServletRequest request, HttpServletResponse response) throws SDPAPIException {
        try {
            if ("true".equals(request.getParameter("is_pre_auth"))) {
                SDPAPIException exception = new SDPAPIException(4510, new JSONObject().put("message", "Please upgrade your mobile application to continue"));
                AuthenticationUtil.writeHiddenDiv(AuthenticationUtil.getV3JsonAndStatus(exception), response);
            } else {
                JSONObject resultObj = new JSONObject();
                resultObj.put("login_props", AuthenticationUtil.getBasePropsJson(request));
                resultObj.put("security_props", MobileAppConfigUtil.getSecurityPropsForMobileApp());
                resultObj.put("compatibility_props", AuthenticationUtil.getCompatibilityPropsJson());
                AuthenticationUtil.writeResponse(response, resultObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Lists the login domains for a user. input_data with username and auth_type is required. When
     * the domain dropdown is disabled the list is empty and auth_type is never checked.
     */
    private static void handleDomainsCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonObject = AuthenticationUtil.ensureAndGetJson(request, "input_data");
        String username = AuthenticationUtil.ensureAndGetString(jsonObject, "username");
        String authType = AuthenticationUtil.ensureAndGetString(jsonObject, "auth_type");
        ArrayList<String> domains = new ArrayList();
        if (AuthenticationUtil.isDomainDropdownEnabled()) {
            if ("local_auth".equals(authType)) {
                if (AuthenticationUtil.isDomainFilteringEnabled()) {
                    // With filtering on, only the domains found for this username are returned,
                    // and "Not in Domain" is not added.
                    domains = AuthenticationUtil.searchLocalAuthDomain(username);
                } else {
                    domains = AuthenticationUtil.getAllDomainForLogin(true);
                    // Placed at index 0, so this choice comes first. handleSendPasswordResetLink
                    // maps this label back to "-".
                    domains.add(0, "Not in Domain");
                }
            } else if ("ad_auth".equals(authType)) {
                if (AuthenticationUtil.isDomainFilteringEnabled()) {
                    domains = AuthenticationUtil.searchDomain(username);
                } else {
                    // AD logins never get the "Not in Domain" choice, since those users belong to
                    // a directory domain.
                    domains = AuthenticationUtil.getAllDomainForLogin(true);
                }
            } else {
                throw new SDPAPIException(4001);
            }
        } else {
            logger.log(Level.INFO, "Domain Dropdown is disabled. Hence, not returning domain names of the given user");
        }
        JSONObject resultObj = new JSONObject().put("domains_list", new JSONArray(domains));
        AuthenticationUtil.writeResponse(response, resultObj);
    }

    /**
     * Ends a mobile session by removing the auth key tied to this device. The AUTHTOKEN header
     * wins over the parameter of the same name. Audit keys are stored with a null request,
     * matching the addUserAuditRecord(null) call in doPost.
     */
    private static void handleLogoutCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String techKey = request.getHeader("AUTHTOKEN") != null ? request.getHeader("AUTHTOKEN") : request.getParameter("AUTHTOKEN");
        String deviceUid = AuthenticationUtil.getDeviceUid(request);
        if (deviceUid != null && !deviceUid.isEmpty()) {
            JSONObject resultJSON = new JSONObject();
            try {
                // A false result or an exception both give logout_status "failure" in a normal
                // response, not an error, so the app gets the same shape of reply either way.
                boolean removed = MobileAuthKeyUtil.removeMobileAuthKey(techKey, deviceUid);
                if (removed) {
                    LoginUtil.getInstance().addUserAuditKeys(null, "message", "Success");
                    LoginUtil.getInstance().addUserAuditKeys(null, "status_code", "200");
                    resultJSON.put("logout_status", "success");
                } else {
                    LoginUtil.getInstance().addUserAuditKeys(null, "message", "internal error");
                    LoginUtil.getInstance().addUserAuditKeys(null, "status_code", "500");
                    resultJSON.put("logout_status", "failure");
                }
            } catch (Exception e) {
                String message = "Exception occurred while removing mobile auth key";
                logger.log(Level.SEVERE, message, e);
                LoginUtil.getInstance().addUserAuditKeys(null, "message", message);
                LoginUtil.getInstance().addUserAuditKeys(null, "status_code", "500");
                resultJSON.put("logout_status", "failure");
            }
            AuthenticationUtil.writeResponse(response, resultJSON);
        } else {
            // Without a device uid no key can be found. The 500 audit status is recorded before
            // the 4001 error is thrown, so doPost's only-if-absent audit keys do not replace it.
            String message = "device-uid is missing";
            LoginUtil.getInstance().addUserAuditKeys(null, "message", message);
            LoginUtil.getInstance().addUserAuditKeys(null, "status_code", "500");
            throw new SDPAPIException(4001, new JSONObject().put("message", message));
        }
    }

    /**
     * Logs a user in through the v3 API. Mobile app requests with an incompatible version are
     * refused with 4510 and a 403 audit status. Otherwise the credentials in input_data are
     * checked, MFA is started when it applies, and the auth key and roles are returned.
     */
    private static void handleAuthenticateCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean callFromMobileApp = AuthenticationUtil.isRequestFromMobileApp(request);
        if (callFromMobileApp && !AuthenticationUtil.isMobileAppCompatible(request)) {
            String message = "Please upgrade your mobile application to continue";
            LoginUtil.getInstance().addUserAuditKeys(request, "message", message);
            LoginUtil.getInstance().addUserAuditKeys(request, "status_code", "403");
            throw new SDPAPIException(4510, new JSONObject().put("message", message));
        } else {
            JSONObject inputJson = AuthenticationUtil.ensureAndGetJson(request, "input_data");
            // Requests that only carry a mobile-app-version header also take part in the MFA and
            // technician-status steps, though they are not treated as mobile app calls elsewhere.
            boolean headercheckforMFA = callFromMobileApp || request.getHeader("mobile-app-version") != null;
            if(callFromMobileApp){
                // For mobile calls the session flag asks authenticateUser to skip the older
                // two-factor step. The finally block removes it even when authentication throws,
                // so it never carries over to later requests in this session.
                request.getSession().setAttribute("SKIP_TWO_FACTOR_AUTHENTICATION", Boolean.TRUE);
            }
            try{
                AuthenticationUtil.authenticateUser(inputJson, request);
            }finally{
                request.getSession().removeAttribute("SKIP_TWO_FACTOR_AUTHENTICATION");
            }
            String username = AuthenticationUtil.ensureAndGetString(inputJson, "username");
            String domain = AuthenticationUtil.getDomainFromInputJson(inputJson);
            // MFA needs all three: a header-checked request, two-factor enabled for this user and
            // domain, and two-factor enabled for the mobile app.
            boolean mfaEnabled = headercheckforMFA && SDTFAUtil.getInstance().isTwoFactorAuthEnabled(username, domain) && AuthenticationUtil.isTwoFactorAuthEnabledForMobileApp();
            if(mfaEnabled) {
                // A null domain is treated as "-" for the MFA checks and the forwarded URL.
                String mfaDomain = domain == null ? "-" : domain;
                // Under an SCP license, whether MFA applies is decided per user id through the MSP
                // desk util. Otherwise it is decided per username and domain.
                Boolean isTFA_ApplicableforUser = ServiceDeskUtil.isSCPLicense() ? MSPFactory.getMSPDeskUtil().isTFA_ApplicableforUser(ServiceDeskUtil.getInstance().getUserIdFromLoginName(username)) : AuthenticationUtil.isTFARequiredForUser(username, mfaDomain);
                if(isTFA_ApplicableforUser){
                    MFAMigrationHandler.migrateTFAtoMFAEnrollment(username,mfaDomain);
                    // Forwards to the MFA pre-authentication endpoint with module_name Login, the
                    // module that handlePostMfaCall later checks. Returning here means no key is
                    // issued until MFA succeeds.
                    request.getRequestDispatcher("/ids-authn/v1/mfa/preauthn?module_name=Login&user_name="+URLEncoder.encode(username)+"&domain_name="+URLEncoder.encode(mfaDomain)).forward(request, response);
                    return;
                }
            }
            JSONObject resultJson = AuthenticationUtil.populateKeyAndRoles(username, domain, callFromMobileApp, request);
            if(headercheckforMFA && !ServiceDeskUtil.getInstance().isAssetBuild()) {
                // The user id is looked up again from username and domain, since authenticateUser
                // returns nothing here.
                Long userId = new RememberMeUtil().getUserId(username, domain);
                AuthenticationUtil.addTechnicianStatus(userId);
            }             
            AuthenticationUtil.writeResponse(response, resultJson);
        }
    }
    /**
     * Reports the current value of the static service-started flag as is_service_started. No token
     * or input is read.
     */
    private static void checkServiceStarted(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultObj = new JSONObject();
        resultObj.put("is_service_started", ServiceDeskUtil.iS_SERVICE_STARTED);
        AuthenticationUtil.writeResponse(response, resultObj);
    }
}
