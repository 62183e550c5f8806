/*
 * Prepares mail-server OAuth setup for a request and checks the OAuth details it submits. The
 * setup method reads the request's mail-type and auth-type parameters, stores an OAuth start URI
 * as a request attribute, and attaches one alert about cookie or redirect-URI settings. Private
 * helpers fetch tokens with the client-credentials grant, check delimiter characters, and reject
 * an empty changed client secret.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.net.Proxy;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class EMailDefAction {

    private static Logger logger = Logger.getLogger(EMailDefAction.class.getName());

    /**
     * Acts only when mailType is "incoming" or "outgoing" and that side's auth type is "oauth";
     * otherwise it sets no attribute and no alert.
     */
    protected void setAuthUriAndAlert(HttpServletRequest request) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        String mailConfig = request.getParameter("mailType");
        String incomingMailOption = request.getParameter("incomingMailOption");
        String outgoingMailOption = request.getParameter("outgoingMailOption");
        if ("incoming".equals(mailConfig) || "outgoing".equals(mailConfig)) {
            boolean isIncoming = "incoming".equals(mailConfig);

            if ("oauth".equals(isIncoming ? request.getParameter("incAuthType") : request.getParameter("outAuthType"))) {
                String mailType = isIncoming ? incomingMailOption : outgoingMailOption;

                MailUtilities.getInstance();
                // The servlet URL carries the direction, the chosen mail option and the ESM flag
                // as query parameters, e.g. "isIncoming=true&mailType=ews".
                String url = "/servlet/OauthServlet?module=mail&isIncoming="+isIncoming+
                             "&mailType="+mailType+"&esmDirectory="+MailUtilities.isESMOperation();
                request.setAttribute("OauthInitUri", url);

                // The OAuth redirect flow needs the SameSite cookie attribute to be "None"
                String sameSiteValue = SecurityUtil.getInstance().getSameSiteValue(request.getScheme().equalsIgnoreCase("http"));
                // A null SameSite value lets the flow go on; any value other than "None" removes
                // the start URI again, so no OAuth link reaches the page.
                if(sameSiteValue != null && !"None".equalsIgnoreCase(sameSiteValue)) {
                    String alertLink = "<a href='https://help.product.example/configurations/helpdesk/troubleshootingmailserver$samesite-cookie-attribute-issue' target='_blank' rel=\"noopener noreferrer\" class='text-link'>"+bnd.getString("sdp.admin.dcconfig.tools.knowmore")+"</a>";
                    MailUtilities.setFailureAlert(request , bnd.getString("auth.warning.samesite", new String[]{bnd.getString("common.mail.settings"), alertLink}));
                    request.removeAttribute("OauthInitUri");
                    return;
                }
                String authority = com.calvodex.servicedesk.authentication.oauth.util.OauthUtil.getRedirectUri().getAuthority();
                // The parameter name is built from direction and option, e.g. outgoing with "ews"
                // reads "outEwsOauthAuthUrl"; any option other than "javamail" or "ews" maps to
                // "Graph".
                String authUrl = request.getParameter((isIncoming ? "inc" : "out") + (mailType.equals("javamail") ? "Java" : (mailType.equals("ews") ? "Ews" : "Graph")) + "OauthAuthUrl");
                authUrl = authUrl == null ? "" :  authUrl;
                // Microsoft authorization URLs need an https redirect URI; only the first matching
                // check adds its alert, and the info alert appears only when neither warning
                // applies.
                if (authUrl.contains("microsoft")  && !com.calvodex.servicedesk.authentication.oauth.util.OauthUtil.getRedirectUri().getScheme().startsWith("https")) {
                    MailUtilities.setWarningAlert(request, bnd.getString("auth.oauth.warning.redirecturl.invalid.exchange"));
                }
                else if (authUrl.contains("google") && !authority.endsWith("com") && !authority.endsWith("org") && !authority.endsWith("us") && !authority.endsWith("in")) {
                    // For Google, a redirect authority ending in something other than "com",
                    // "org", "us" or "in", such as "desk.example.net", gets this warning.
                    MailUtilities.setWarningAlert(request, bnd.getString("auth.oauth.warning.redirecturl.invalid.google"));
                }
                else {
                    MailUtilities.setInfoAlert(request, bnd.getString("auth.oauth.common.redirect.info"));
                }
            }
        }
    }

    /**
     * Looks up the OAuth credential for the direction and option, loads its client JSON, and
     * requests tokens through that option's proxy and trust-store module. It returns true on
     * success; on any exception it logs, sets a failure alert and returns false.
     */
    private boolean obtainClientCredentialsTokens(HttpServletRequest request, boolean isIncoming, String mailType) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        try {
            Object credId = OauthMailUtil.getInstance().getOauthCredId(isIncoming, mailType);
            JSONObject oauthJson = OauthUtil.getInstance().getOauthClientJson(credId);
            Proxy proxy = MailUtilities.getProxy(isIncoming, mailType, MailAuthType.OAUTH);
            String trustStoreModule = MailUtilities.getInstance().getCustomTrustStoreModuleName(isIncoming ? "incoming" : "outgoing", mailType, MailAuthType.OAUTH);
            OauthUtil.getInstance().obtainTokensByClientCredentials(oauthJson, proxy, trustStoreModule);
            return true;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to obtain client credentials tokens for mailType: {0}", new Object[]{mailType, e});
            MailUtilities.setFailureAlert(request, bnd.getString("auth.oauth.client.credentials.failure"));
        }
        return false;
    }

    /**
     * Every character must be one of the seven symbols, so "#&" passes and "#a" fails; an empty
     * string passes.
     */
    private boolean isValidChar(String delimiterValue) throws Exception{
        String allowedChars = "!@#$%^&" ;
        for(int i = 0 ; i < delimiterValue.length(); i++){
            Character char1 = delimiterValue.charAt(i);
            if(allowedChars.indexOf(char1) <= -1)
                return false;
        }
        return true;
    }

    /**
     * Fails only when "changeClientSecret" is "true" in any case and the prefixed secret is empty;
     * e.g. prefix "inc" checks "incClientSecret".
     */
    private void checkClientSecret(String prefix, Properties oauthDetails) throws Exception {
        if ("true".equalsIgnoreCase(oauthDetails.getProperty("changeClientSecret")) && MailUtilities.isNullOrEmptyString(oauthDetails.getProperty(prefix + "ClientSecret"))) {
            logger.log(Level.INFO, "Client secret field is empty. Field::{0}", prefix + "ClientSecret");
            throw new Exception("Empty client secret");
        }
    }
}
