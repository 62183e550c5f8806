package com.adventnet.servicedesk.servlet;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class AJaxServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());
    public static final String PERFORMANCE = "performance";
    public static final String PERFORMANCE_COMMUNITY = "performance_community";

    /**
     * Only these two exact paths are answered here. Every other path falls through to the standard
     * HttpServlet method dispatch.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path=SecurityUtil.getRequestPath(request);
        if ("/api/v3/app_resources/build_info".equals(path) || "/api/v3/app_resources/post_login_props".equals(path)) {
            handleV3Call(request, response);
        } else {
            super.service(request, response);
        }
    }


    /**
     * Never throws. Known API errors are written with their own code, and anything else, including
     * failures inside the post-login handler, becomes a generic 4004 with the stack trace printed
     * only to stderr.
     */
    public void handleV3Call(HttpServletRequest request,HttpServletResponse response)
    {
        try {
            String operation = AuthenticationUtil.getOperationName(request);
            if ("build_info".equals(operation)) {
                handleBuildInfoCall(request, response);
            } else if ("post_login_props".equals(operation)) {
                // Post-login props are served only to the mobile clients, recognised by either
                // header. Other callers get 4510 even though the operation name is valid.
                if ("sdp_mobile".equals(request.getHeader("APICLIENT")) || "sdpmobilenative".equals(request.getHeader("requestFrom"))) {
                    handlePostLoginPropsCall(request, response);
                } else {
                    throw new SDPAPIException(4510, new JSONObject().put("message", "Operation : '" + operation + "' is not supported"));
                }

            } else {
                throw new SDPAPIException(4001, new JSONObject().put("message", "Unknown Operation : '" + operation + "'"));
            }
        } catch (SDPAPIException ex) {
            AuthenticationUtil.writeResponse(response, ex);
        }
        catch (Exception e) {
            e.printStackTrace();
            AuthenticationUtil.writeResponse(response, new SDPAPIException(4004));
        }
    }

    public static void handleBuildInfoCall(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson=new JSONObject();
        String buildNumber = SDDataManager.getInstance().getBuildNumber();
        resultJson.put("build_number", buildNumber);
        if (RebrandUtil.getInstance().isRebrand())
            resultJson.put("product_name", "CalvoDex ServiceDesk Plus");
        else
            resultJson.put("product_name", SDDataManager.getInstance().getProductName());
        resultJson.put("product_version", SDDataManager.getInstance().getReleaseNumber());
        Boolean isMSPBuild = false;
        String licenseType = null;
        // Each license lookup has its own try, so one failing leaves its default (false, or null)
        // and the response is still written.
        try {
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                isMSPBuild = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            licenseType = ServiceDeskUtil.getInstance().getLicenseType();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // When licenseType is still null, org.json's put removes the key, so "license_type" is
        // missing from the response rather than null.
        resultJson.put("license_type", licenseType);
        resultJson.put("is_msp_build", isMSPBuild);
        resultJson.put("is_remote_server_build", AssetUtil.getIsRemote());
        resultJson.put("is_asset_cmdb_v3_api_available",true);
        AuthenticationUtil.writeResponse(response, resultJson);
    }

    /**
     * Exceptions propagate to handleV3Call and are reported as 4004. A missing "response_status",
     * or a missing user field read with get(), fails the whole call.
     */
    public static void handlePostLoginPropsCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject resultJson=new JSONObject();
        CurrencyUtil currencyUtil = new CurrencyUtil();
        JSONObject baseCurrency = currencyUtil.getBaseCurrencyJson();
        // "base_currency" is sent only when a base currency is configured.
        if (baseCurrency != null) {
            Double exchangeRate = currencyUtil.getAssociatedExchangeRate(baseCurrency.getString("baseCurrencyCode"));
            JSONObject currencyJson = new JSONObject();
            currencyJson.put("name", baseCurrency.get("baseCurrencyName")).put("symbol", baseCurrency.get("baseCurrencySymbol")).put("code", baseCurrency.getString("baseCurrencyCode")).put("exchange_rate", exchangeRate);
            resultJson.put("base_currency", currencyJson);
        }
        String buildNumber = SDDataManager.getInstance().getBuildNumber();
        resultJson.put("build_number", buildNumber);
        resultJson.put("portal_id",MDHSettings.getInstance().getUserDefaultHelpdesk(userId, request));
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.GET, null, null, null, Boolean.FALSE, userId, Boolean.valueOf(false), null);
        JSONObject apiJson = apiRequest.er.getResultJSON(EntityOperation.GET);
        // optLong yields 0 when status_code is absent, so the user fields are skipped rather than
        // failing.
        if (apiJson.getJSONObject("response_status").optLong("status_code") == 2000L) {
            JSONObject user=apiJson.getJSONObject("user");
            resultJson.put("name", user.get("name"));
            resultJson.put("email_id", user.get("email_id"));
            resultJson.put("is_technician", user.get("is_technician"));
            resultJson.put("department", user.get("department"));
            // opt() tolerates a missing id, and put then omits the key.
            resultJson.put("id", user.opt("id"));
        }
        resultJson.put("language",ResourcesUtil.getInstance().getLocale(userId));
        List<String> userRoles=ServiceDeskUtil.getInstance().getUserRolesForApi(userId);
        // The extra role is added to the list returned by getUserRolesForApi itself before it is
        // serialised.
        if (!ServiceDeskUtil.getInstance().isAssetBuild() && com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().isCloseConfirmationEnabled()) {
            userRoles.add("CloseComment");
        }
        JSONArray rolesJson=new JSONArray();
        for (String role : userRoles) {
            rolesJson.put(role);
        }
        resultJson.put("roles",rolesJson);
        if(ServiceDeskUtil.isMSPOrSCP()){
            if(ServiceDeskUtil.getInstance().IS_MAPS_ENABLED){
                String isMapsEnabled=GlobalConfigUtil.getInstance().getGlobalConfigValue("Enabled", "Maps");
                // A missing config value, or a requester who is not a technician, is reported as
                // the string "false".
                if(isMapsEnabled==null || !ServiceDeskUtil.getInstance().isTechnician()){
                    isMapsEnabled="false";
                }
                JSONObject mapsObj = new JSONObject();
                mapsObj.put("enabled",isMapsEnabled);
                resultJson.put("maps",mapsObj);
            }
        }
        if(ServiceDeskUtil.getInstance().isMSPLicense()){
            Map accountsMap = MSPFactory.getAccountUtil().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
            JSONObject accountsObj = new JSONObject();
            accountsObj.put("totalRows",accountsMap.size());
            // Keys are expected to be Long and values String. A different type throws
            // ClassCastException, which ends as 4004.
            Iterator iterator = accountsMap.keySet().iterator();
            while (iterator.hasNext()) {
                JSONObject resultObj = new JSONObject();
                Long key = (Long) iterator.next();
                String value = (String) accountsMap.get(key);
                resultObj.put("accountid",String.valueOf(key));
                resultObj.put("accountname",value);
                // append creates the "accounts" array on first use, so with no accounts only
                // "totalRows": 0 is sent and "accounts" is absent.
                accountsObj.append("accounts",resultObj);
            }
            resultJson.put("permittedaccounts",accountsObj);
            resultJson.put("ORG_ACC_ID",MSPFactory.getAccountUtil().getMSPOrganization());
        }

        AuthenticationUtil.writeResponse(response, resultJson);

    }


}
