/*
 * Answers the browser's AJAX calls for one servlet path. service() sends two fixed v3 app-resource
 * paths to handleV3Call, which returns build info or, for mobile clients only, post-login
 * properties as JSON; every other request goes to HttpServlet, which calls doPost or doGet. doPost
 * and doGet read an 'action' parameter and run long if/else chains, where each branch sets content
 * type and headers, calls a utility singleton, writes text, HTML fragments, XML or JSON, and
 * returns, while an unmatched action is redirected to the error page. The private helpers below
 * build the auto-complete lists (at most ten ul/li entries), the user-detail strings and the
 * user-search queries that those branches print. The servlet keeps no instance fields; state lives
 * in the database, global config, caches and the HTTP session.
 */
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
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.OUImporter;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.home.util.LicenseReminderUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.reports.action.ReportRequestScheduler;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.asset.util.SolarwindsUtil;
import com.calvodex.servicedesk.authentication.util.SDAuthUtil;
import com.calvodex.servicedesk.azure.UserSyncUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.DefaultReports;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.CSSUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.util.XLSParser;
import com.calvodex.servicedesk.utils.PDFExport;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.utils.WhatsNewUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.zoho.servicedesk.util.SDPHAUtil;
import java.io.File;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import javax.servlet.http.HttpSession;
import com.adventnet.client.util.web.JSUtil;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.SoftwareInfoUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.software.core.SoftwareFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.AzureADUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.calvodex.servicedesk.asset.task.SnmpDataSyncTask;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;
import com.calvodex.servicedesk.common.listview.MickeyListViewUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.utils.ReportUtilities;
import com.calvodex.servicedesk.software.util.SoftwareMeteringUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.HeaderUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TimeZone;
import javax.servlet.RequestDispatcher;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import java.io.BufferedWriter;
import java.io.StringWriter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.mdh.MDHUsers;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.APIResult;
import java.util.Collection;
import java.util.TreeMap;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import java.util.Hashtable;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.integrations.SDPAPIIntegrationExecutor;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ResourceBundle;
import org.apache.commons.io.FileUtils;

/**
 * Servlet that dispatches AJAX actions for software licensing, assets, users, reports and settings.
 *
 * AJaxServlet
 * This servlet returns response to ajax call in html forms to server
 */
public class AJaxServlet extends HttpServlet {
    /**
     * The one class-wide logger. Branches log entry points and settings changes at INFO and query
     * text and intermediate values at FINE, so FINE must be on to see the built SQL.
     */
    private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());
    /**
     * Same text that the healthmeter branch in doGet writes inline as the audit module name;
     * changing this constant does not change that literal.
     */
    public static final String PERFORMANCE = "performance";
    /**
     * Same relation as the constant above, for the audit sub-module name written by the
     * healthmeter branch.
     */
    public static final String PERFORMANCE_COMMUNITY = "performance_community";

    /**
     * Catches two fixed app-resource paths before the normal method dispatch, so handleV3Call
     * answers them for any HTTP method. The match on SecurityUtil.getRequestPath is exact, so a
     * trailing slash or an extra segment goes to doGet or doPost instead.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path=SecurityUtil.getRequestPath(request);
        if ("/api/v3/app_resources/build_info".equals(path) || "/api/v3/app_resources/post_login_props".equals(path)) {
            handleV3Call(request, response);
        } else {
            // HttpServlet.service picks doGet or doPost from the HTTP method; methods not
            // overridden here get the container's default reply.
            super.service(request, response);
        }
    }


    /**
     * Answers the v3 app-resource calls and never lets an exception reach the container. An
     * SDPAPIException is written with its own code and details; any other exception is printed and
     * reported as API error 4004.
     */
    public void handleV3Call(HttpServletRequest request,HttpServletResponse response)
    {
        try {
            // AuthenticationUtil takes the operation name from the request. Only build_info and
            // post_login_props are recognised; anything else gets error 4001 with the operation
            // name in the message.
            String operation = AuthenticationUtil.getOperationName(request);
            if ("build_info".equals(operation)) {
                handleBuildInfoCall(request, response);
            } else if ("post_login_props".equals(operation)) {
                // Post-login properties go only to the mobile app, recognised either by the
                // APICLIENT header or by the requestFrom header. Any other client gets error 4510,
                // even though the path itself matched.
                if ("sdp_mobile".equals(request.getHeader("APICLIENT")) || "sdpmobilenative".equals(request.getHeader("requestFrom"))) {
                    handlePostLoginPropsCall(request, response);
                } else {
                    throw new SDPAPIException(4510, new JSONObject().put("message", "Operation : '" + operation + "' is not supported"));
                }

            } else {
                throw new SDPAPIException(4001, new JSONObject().put("message", "Unknown Operation : '" + operation + "'"));
            }
        } catch (SDPAPIException ex) {
            // The exception already holds the status code and message JSON, so this writes exactly
            // what the throw sites above built.
            AuthenticationUtil.writeResponse(response, ex);
        }
        catch (Exception e) {
            e.printStackTrace();
            AuthenticationUtil.writeResponse(response, new SDPAPIException(4004));
        }
    }

    /**
     * Builds a flat JSON object of product facts and writes it. Nothing from the request is read,
     * so every caller gets the same answer. The two license lookups sit in separate try blocks, so
     * a failure in one leaves is_msp_build false or license_type null and the rest of the reply is
     * still sent.
     */
    public static void handleBuildInfoCall(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson=new JSONObject();
        String buildNumber = SDDataManager.getInstance().getBuildNumber();
        resultJson.put("build_number", buildNumber);
        // A rebranded build reports a fixed product name; otherwise the name configured in
        // SDDataManager is used.
        if (RebrandUtil.getInstance().isRebrand())
            resultJson.put("product_name", "CalvoDex ServiceDesk Plus");
        else
            resultJson.put("product_name", SDDataManager.getInstance().getProductName());
        resultJson.put("product_version", SDDataManager.getInstance().getReleaseNumber());
        // Starts false and is raised only when the MSP license check succeeds, so an exception
        // during the check reports a non-MSP build.
        Boolean isMSPBuild = false;
        String licenseType = null;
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
        // If getLicenseType threw, licenseType is still null, and org.json's put with a null value
        // leaves the key out of the reply.
        resultJson.put("license_type", licenseType);
        resultJson.put("is_msp_build", isMSPBuild);
        // Whether this install is a remote server comes from AssetUtil, not from the license.
        resultJson.put("is_remote_server_build", AssetUtil.getIsRemote());
        // Written as a constant true for every install.
        resultJson.put("is_asset_cmdb_v3_api_available",true);
        AuthenticationUtil.writeResponse(response, resultJson);
    }

    /**
     * Collects the mobile client's post-login data for the current user: base currency with its
     * exchange rate, build number, default portal, the user's own record from an in-process v3
     * GET, language, roles, the maps flag and, on MSP licenses, the permitted accounts. Exceptions
     * are not caught here; handleV3Call turns them into error 4004.
     */
    public static void handlePostLoginPropsCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject resultJson=new JSONObject();
        CurrencyUtil currencyUtil = new CurrencyUtil();
        JSONObject baseCurrency = currencyUtil.getBaseCurrencyJson();
        // With no base currency configured, the whole base_currency block is left out rather than
        // written as null.
        if (baseCurrency != null) {
            // The exchange rate is looked up by the code just read, so name, symbol, code and rate
            // in the block all describe the same currency.
            Double exchangeRate = currencyUtil.getAssociatedExchangeRate(baseCurrency.getString("baseCurrencyCode"));
            JSONObject currencyJson = new JSONObject();
            currencyJson.put("name", baseCurrency.get("baseCurrencyName")).put("symbol", baseCurrency.get("baseCurrencySymbol")).put("code", baseCurrency.getString("baseCurrencyCode")).put("exchange_rate", exchangeRate);
            resultJson.put("base_currency", currencyJson);
        }
        String buildNumber = SDDataManager.getInstance().getBuildNumber();
        resultJson.put("build_number", buildNumber);
        // MDHSettings resolves the default portal per user and request, so users with different
        // default portals get different ids.
        resultJson.put("portal_id",MDHSettings.getInstance().getUserDefaultHelpdesk(userId, request));
        // Runs the v3 'user' GET in-process, with the current user as both target and actor. The
        // result JSON is read back from the request's result object, not from an HTTP reply.
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.GET, null, null, null, Boolean.FALSE, userId, Boolean.valueOf(false), null);
        JSONObject apiJson = apiRequest.er.getResultJSON(EntityOperation.GET);
        // Name, email, technician flag, department and id are copied only when the response status
        // code is 2000. On any other code those keys are absent and the rest of the reply is still
        // written.
        if (apiJson.getJSONObject("response_status").optLong("status_code") == 2000L) {
            JSONObject user=apiJson.getJSONObject("user");
            resultJson.put("name", user.get("name"));
            resultJson.put("email_id", user.get("email_id"));
            resultJson.put("is_technician", user.get("is_technician"));
            resultJson.put("department", user.get("department"));
            // opt returns null when the record has no id, and put with null leaves the key out;
            // get, as used on the lines above, would throw instead.
            resultJson.put("id", user.opt("id"));
        }
        resultJson.put("language",ResourcesUtil.getInstance().getLocale(userId));
        // The role list is extended in place, so CloseComment appears as a role only on non-asset
        // builds where close confirmation is on.
        List<String> userRoles=ServiceDeskUtil.getInstance().getUserRolesForApi(userId);
        if (!ServiceDeskUtil.getInstance().isAssetBuild() && com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().isCloseConfirmationEnabled()) {
            userRoles.add("CloseComment");
        }
        // Copied into a JSONArray in list order, so the reply keeps the order getUserRolesForApi
        // returned.
        JSONArray rolesJson=new JSONArray();
        for (String role : userRoles) {
            rolesJson.put(role);
        }
        resultJson.put("roles",rolesJson);
        // The maps block exists only for MSP or SCP setups with maps available. enabled is written
        // as the text 'false' when no config value is stored or the user is not a technician, so
        // only technicians can see the stored value.
        if(ServiceDeskUtil.isMSPOrSCP()){
            if(ServiceDeskUtil.getInstance().IS_MAPS_ENABLED){
                String isMapsEnabled=GlobalConfigUtil.getInstance().getGlobalConfigValue("Enabled", "Maps");
                if(isMapsEnabled==null || !ServiceDeskUtil.getInstance().isTechnician()){
                    isMapsEnabled="false";
                }
                JSONObject mapsObj = new JSONObject();
                mapsObj.put("enabled",isMapsEnabled);
                resultJson.put("maps",mapsObj);
            }
        }
        if(ServiceDeskUtil.getInstance().isMSPLicense()){
            // Accounts the user may work with, keyed by account id. The loop below casts keys to
            // Long and values to String, so the map must hold those types or the call ends with a
            // ClassCastException.
            Map accountsMap = MSPFactory.getAccountUtil().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
            JSONObject accountsObj = new JSONObject();
            // totalRows is the map size, written before the loop, so it equals the number of
            // entries appended below.
            accountsObj.put("totalRows",accountsMap.size());
            Iterator iterator = accountsMap.keySet().iterator();
            while (iterator.hasNext()) {
                JSONObject resultObj = new JSONObject();
                Long key = (Long) iterator.next();
                String value = (String) accountsMap.get(key);
                resultObj.put("accountid",String.valueOf(key));
                resultObj.put("accountname",value);
                // JSONObject.append creates the accounts array on first use. With zero accounts
                // the key never appears and only totalRows 0 is sent.
                accountsObj.append("accounts",resultObj);
            }
            resultJson.put("permittedaccounts",accountsObj);
            // The MSP organization's own account is reported under ORG_ACC_ID, next to the
            // permitted list.
            resultJson.put("ORG_ACC_ID",MSPFactory.getAccountUtil().getMSPOrganization());
        }

        AuthenticationUtil.writeResponse(response, resultJson);

    }



  
  /**
   * Entry point for the POST actions. It reads 'action' and runs the first matching branch of one
   * long if/else chain; most branches write a reply and return. An exception that escapes a branch
   * is caught at the end and only printed, so the client gets whatever had already been written.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
  {   
    logger.log(Level.INFO, " AJaxServlet's doPost called ... ");
    try
    {
      String action      = request.getParameter("action");
                    logger.log(Level.INFO, " AJaxServlet's action = "+action);
      request.getQueryString();
      // Read once here; the search branches below overwrite it from other parameters when it is
      // missing.
      String search      = request.getParameter("search");
      String value       = null;

      // Must run before any branch calls getWriter, because the writer's encoding is fixed when it
      // is first obtained. Later repeats of the same call in branches change nothing once it
      // matches.
      response.setCharacterEncoding("UTF-8");

      // PDF export is handled before the credential check below, so it runs even when no user id
      // has been resolved for this thread.
      if(action!=null && action.trim().equals("ExportAsPDF")){
                PDFExport pdfExport = new PDFExport();
                pdfExport.HandlePdfCall(request,response);
                return;
            }

      // When ServiceDeskUtil reports a user id of -1, reloadCredentials is tried; if that also
      // fails, the session is invalidated and the request ends with no body.
      if(ServiceDeskUtil.getInstance().getUserId().longValue() == -1)
      {
        if(!ServiceDeskUtil.getInstance().reloadCredentials(request))
        {
          logger.log(Level.SEVERE, "AjaxFilter - unable to reload user credential - NOT proceeding further");
          request.getSession().invalidate();
          return;
        }
      }
      // Stores this server's connection details on the endpoint-management server. Old endpoint
      // builds are refused with errorCode 1001. An endpoint server that is not configured gives
      // dcConfigured false and a product-specific message. Otherwise ScanUtil saves the map and
      // fills in the reply. The reply is JSON on every path.
      if("saveSDPConfig".equals(action)){
    	  final String methodName = "saveSDPConfig";
    	  logger.log(Level.INFO, "Entered into {0} action", methodName);
    	  
    	  SDResourceBundle bnd = new SDResourceBundle(request);
    	  JSONObject responseJSON = new JSONObject();
    	  // Unlike getSDPConfig in doGet, a build number of 0 is not exempted here, so it also
    	  // falls below the minimum and is refused.
    	  int ecBuildNumber = UEMMetaDataUtil.getBuildNumber();
    	  if (ecBuildNumber < 114254001) {
    		  responseJSON.put("dcConfigured", false);
	          responseJSON.put("errorCode", "1001");
	          responseJSON.put("errorMessage", bnd.getString("sdp.dc.common.warning.notcompatible"));
	          logger.log(Level.INFO, "UEM Product not supported for UEM to SDP/AE configuration in this build {0}", new Object[]{ecBuildNumber});
    	  }
    	  else {
	    	  // String.valueOf turns a missing parameter into the text 'null' rather than a null
	    	  // reference, so protocol, server name and key are always strings in the map.
	    	  String serverProtocal = String.valueOf(request.getParameter("protocol"));
	    	  String serverName = String.valueOf(request.getParameter("serverName"));
	    	  String sdpAuthKey = String.valueOf(request.getParameter("authKey"));
	    	  String serverPort = request.getParameter("port");
	    	  // A missing or blank port falls back to this server's own port from ServiceDeskUtil.
	    	  if(serverPort == null || serverPort.trim().equals("")){
			      serverPort = ServiceDeskUtil.getInstance().getPort().toString();
			  }
	    	  JSONObject sdpConfigMap = new JSONObject();
	    	  sdpConfigMap.put("serverProtocol", serverProtocal);
	    	  sdpConfigMap.put("serverName", serverName);
	    	  sdpConfigMap.put("sdpAuthKey", sdpAuthKey);
	    	  sdpConfigMap.put("serverPort", serverPort);
	    	  // Marks the stored configuration as plug-in mode; the flag is always sent as the
	    	  // string 'true'.
	    	  sdpConfigMap.put("isPlugInMode", "true");
	    	  
	    	  if(!DCBundlingUtil.getInstance().isDCConfigured()){
	    		  logger.log(Level.INFO, "DC is not configured/reachable.");
	    		  responseJSON.put("dcConfigured", false);
	    		  // The name in the message is chosen in order: the default product name, then the
	    		  // asset-edition name on asset builds, then the configured name when rebranded. A
	    		  // rebranded asset build therefore shows the configured name.
	    		  String installedProductName = "ServiceDeskPlus";
	    		  if(ServiceDeskUtil.getInstance().isAssetBuild()) {
	    			  installedProductName = "AssetExplorer";
	    		  }
	    		  if(RebrandUtil.getInstance().isRebrand()) {
		    		  installedProductName = SDDataManager.getInstance().getProductName();
				  }
	    		  responseJSON.put("errorMessage", bnd.getString("sdp.integration.EC_not_installed", new Object[] {installedProductName}));
		      } else {
		    	  responseJSON.put("dcConfigured", true);
		    	  // ScanUtil writes its own result keys into responseJSON, next to dcConfigured.
		    	  ScanUtil.getInstance().saveSDPConfigurationInEC(responseJSON, sdpConfigMap);
		      }
    	  }
    	  response.setContentType("application/json");
		  response.setCharacterEncoding("UTF-8");
		  // Served as a named JSON download, like most of the JSON branches in this servlet.
		  response.setHeader("Content-disposition", "attachment; filename=saveSDPConfigInUEM.json");
		  PrintWriter out = response.getWriter();
		  out.print(responseJSON);
		  out.close();
		  return;
      }
      /**
       * Deletes the UEM to SDP/AE integration and, when the user chooses so,
       * the silent install key as well
       */
      else if(action!=null && action.trim().equals("deleteUEMServerIntegrationKey") && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
      {
          // Only SDAdmin users reach this branch; others skip it and end at the invalid-parameter
          // redirect. The integration action is deleted first. The silent-install key is removed
          // only when that deletion reported success and the user answered yes. Every path prints
          // the integration result, and the finally block closes the writer.
          logger.entering("AjaxServlet", "post - deleteUEMServerIntegrationKey");
          response.setContentType("application/json");
		  response.setCharacterEncoding("UTF-8");
		  response.setHeader("Content-disposition", "attachment; filename=deleteUEMServerIntegrationKey.json");
          PrintWriter out = response.getWriter();
          try{
        		String userChoosedOption = request.getParameter("userChoosedOption");
	        	// Both ids must be numeric. A parse failure passes through the finally, which
	        	// closes the empty writer, and is then caught by the outer handler.
	        	Long applicationId = Long.parseLong(request.getParameter("applicationId"));
        		Long actionId = Long.parseLong(request.getParameter("actionId"));
	        	JSONObject integrationResult = deleteUEMIntegrationInServlet(applicationId, actionId, request);
	        	// Any status other than success stops here, so the silent-install key is kept
	        	// whenever the integration deletion did not succeed.
	        	if (!"success".equalsIgnoreCase(integrationResult.optString("status"))) {
	        		out.print(integrationResult);
	        		return;
	        	}
	        	// The answer is compared without case, so 'YES' or 'Yes' also remove the key; any
	        	// other value, or none, keeps it.
	        	if (!"yes".equalsIgnoreCase(userChoosedOption)) {
	        		out.print(integrationResult);
	        		return;
	        	}
	        	ScanUtil.getInstance().deleteSilentInstallKey();
	        	out.print(integrationResult);
          }
          finally{
              out.close();
          }
          return;
      }
      else if(action!=null && action.trim().equals("getRemoteSites")){
          // The client's user agent and IP address go along with the lookup, each only when
          // present. Failures are printed and the reply is left empty.
          try{
                    JSONObject paramMap = new JSONObject();
                    String userAgent = request.getHeader("user-Agent");
                    if(userAgent != null){
                        paramMap.put("user_agent", userAgent);
                    }

                    String ipAddress = request.getRemoteAddr();
                    if(ipAddress != null){
                        paramMap.put("ip_address", ipAddress);
                    }
                    JSONObject sites = ExportImportUtil.getInstance().getRemoteSites(1, paramMap);
                    response.setContentType("application/json");
                    response.setHeader("Content-Disposition", "attachment; filename=getRemoteSites.json");
                    PrintWriter out = response.getWriter();
                    out.print(sites);
                    out.close();
          }catch(Exception ex){
              ex.printStackTrace();
          }
           return;
      }
      else if(action!=null && action.trim().equals("getHandshakeStatus")){
          try{
        	Long hStatusRes = ExportImportUtil.getInstance().testConnection(request);
        	// A null or zero result is replaced by 5000, so the client always receives a non-zero
        	// number.
        	hStatusRes = hStatusRes == null || hStatusRes == 0 ? 5000L : hStatusRes;
          	response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print(hStatusRes);
            out.close();
          }catch(Exception ex){
              ex.printStackTrace();
          }
           return;
      }
      else if("filterTechnicianBySite".equals(action))
      {
          // Returns li markup for the technicians of one site, leaving out those already chosen on
          // the page. A missing siteId or any failure prints a localized error text instead of
          // markup.
          response.setContentType("text/html");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          try
          {
              if(request.getParameter("siteId") != null)
              {
                    Long siteId = Long.valueOf(request.getParameter("siteId"));
                    // A site id of -2 becomes null before the lookup, so getAllTechnician is
                    // called without a site.
                    if(siteId == -2)
                    {
                        siteId = null;
                    }
                    // Repeated parameter. Every value must parse as a Long; otherwise the branch
                    // prints the error text.
                    String[] tempTechIds = request.getParameterValues("alreadyAddedTechnicianIds");
                    List alreadyAddedTechnicians = null;
                    if(tempTechIds != null && tempTechIds.length > 0)
                    {
                        alreadyAddedTechnicians = new ArrayList(tempTechIds.length);
                        for(int i = 0; i < tempTechIds.length; i++)
                        {
                            alreadyAddedTechnicians.add(Long.valueOf(tempTechIds[i]));
                        }
                    }
                    // filterTechnicianBySite catches its own errors and returns whatever markup it
                    // had built, possibly an empty string.
                    out.print(filterTechnicianBySite(siteId, alreadyAddedTechnicians));
              }
              else
              {
                  out.print(new SDResourceBundle(request).getString("sdp.admin.technician.error.fetchtechniciandetails"));
              }
          }
          catch(Exception e)
          {
              out.print(new SDResourceBundle(request).getString("sdp.admin.technician.error.fetchtechniciandetails"));
          }
          out.close();
          return;
      }
      else if(action!=null && action.trim().equals("calculateSoftwareCompliance"))
      {
            // Recalculates compliance within this request unless the scheduled run is active, in
            // which case only 'compliance_running' is printed. The static counter in
            // CalculateCompliance is reset to 0 first and set to -1 on failure;
            // getSoftwareComplianceProgress in doGet reads it back.
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            try
            {
                if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning())
                {
                    value = "compliance_running";
                }
                else
		{
                    // A new calculator for each request; the only state shared between requests is
                    // the static counter.
                    CalculateCompliance compliance = new CalculateCompliance();

                    CalculateCompliance.setCalculatecomplianceCount(0);

                    // Boolean.valueOf of a missing parameter is false, so only allsoftware=true,
                    // in any case, processes all software.
                    Boolean calculateForAllSoftware = Boolean.valueOf(request.getParameter("allsoftware"));

                    Long[] softwareIds = null;

                    // On the subset path with no softwareId values, softwareIds stays null and
                    // updateAllocatedDetails receives null, the same argument the all-software
                    // path passes.
                    if(!calculateForAllSoftware)
                    {
                        String[] tempSoftwareIds = request.getParameterValues("softwareId");

                        if(tempSoftwareIds != null && tempSoftwareIds.length > 0)
                        {
                            int i=0;
                            softwareIds = new Long[tempSoftwareIds.length];
                            for(String tempSoftwareId : tempSoftwareIds)
                            {
                                softwareIds[i++]=Long.parseLong(tempSoftwareId);
                            }
                        }
                        // The three steps run in a fixed order, all with the same id array:
                        // allocation, then the suite scan rule, then overall compliance.
                        compliance.updateAllocatedDetails(softwareIds);
                    }
                    else
                    {
                        compliance.updateAllocatedDetails(null);
                    }
		    compliance.applySuiteScanRule(softwareIds);
                    compliance.updateOverallSoftwareCompliance(softwareIds);
                    // 'started' is printed only after all three steps have returned. After an
                    // exception, value stays null and the writer prints the text null.
                    value = "started";
                }
            }
            catch(Exception exp)
            {
                exp.printStackTrace();
                CalculateCompliance.setCalculatecomplianceCount(-1);
            }
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
            return;
      }
      else if(action!=null && action.trim().equalsIgnoreCase("deleteSwInstallation")) {
          // Deletes one software from a comma-separated list of workstations. Every id is checked
          // before anything is deleted: under restricted access the user must be allowed to see
          // the asset, and disposed or expired assets are refused. The first refusal throws, and
          // the reply becomes 'failed : ' with the localized message.
          response.setContentType("text/plain");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          try {
	      SDResourceBundle bnd = new SDResourceBundle(request);
              String swId = request.getParameter("swId");
              String wsIdsStr = request.getParameter("wsIds");
              // Printed as-is when swId or wsIds is missing.
              value = "null";
              if(swId != null && wsIdsStr != null) {
                  String[] wsIdsArr = wsIdsStr.split(",");
                  Long wsIds[] = new Long[wsIdsArr.length];
                  for(int i=0;i<wsIdsArr.length;i++) {
                      // Each piece is trimmed, so '12, 34' parses as 12 and 34. An empty piece
                      // between two commas fails the parse and ends in the failed reply.
                      wsIds[i] = Long.parseLong(wsIdsArr[i].trim());
		      if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			 boolean isUserAllowedToViewAsset =  com.calvodex.sdpod.v3api.utils.AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsIds[i]);
			 if(!isUserAllowedToViewAsset){
			    throw new Exception(bnd.getString("api.validation.unauthorised"));
			 }
		      }
		      if(ScanUtil.getInstance().isDisposedORExpired(wsIds[i])){
			 throw new Exception(bnd.getString("api.validation.unauthorised"));
		      }
                  }
                  // SoftwareUtil deletes for all listed workstations in one call and reports a
                  // single true or false.
                  value = SoftwareUtil.getInstance().deleteSoftwareForWs(wsIds,Long.valueOf(swId))?"true":"false";
              }
              out.print(value);
          }
          catch(Exception e) {
              e.printStackTrace();
              out.print("failed : " + e.getMessage());
              out.close();
              return;
          }
      }
            else if(action!=null && action.trim().equals("getSoftwareSiteCompliance"))
            {
                // Per-site compliance runs only when siteCount is positive. The reply is always
                // 'started', even when nothing ran or an exception was caught, so a failure shows
                // only through the counter, which is set to -1.
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                // Parsed outside the try, so a missing or non-numeric siteCount escapes to the
                // outer handler and nothing is written.
                Integer siteCount = Integer.valueOf(request.getParameter("siteCount"));
                try
                {
                    // Resets the same static counter that the progress action reads.
                    CalculateCompliance.setCalculatecomplianceCount(0);
                    Boolean calculateForAllSoftware = Boolean.valueOf(request.getParameter("allsoftware"));
                    Long[] softwareIds = null;
                    if(!calculateForAllSoftware)
                    {
                        String[] tempSoftwareIds = request.getParameterValues("softwareId");
                        if(tempSoftwareIds != null && tempSoftwareIds.length > 0)
                        {
                            int i=0;
                            softwareIds = new Long[tempSoftwareIds.length];
                            for(String tempSoftwareId : tempSoftwareIds)
                            {
                                softwareIds[i++] = Long.parseLong(tempSoftwareId);
                            }
                        }
                    }
                    if(siteCount > 0)
                    {
                        new CalculateCompliance().updateSoftwareComplianceForSite(softwareIds,siteCount);
                    }
                }
                catch(Exception exp)
                {
                    exp.printStackTrace();
                    CalculateCompliance.setCalculatecomplianceCount(-1);
                }
                PrintWriter out = response.getWriter();
                out.print("started");
                out.close();
                return;
            }
            else if(action!=null && action.trim().equals("getWorkstationScanProgress"))
            {
                // Reads and removes the script text queued in the session under WS_SCAN_PROGRESS_
                // plus the key. Locking the session object makes the read and the removal one
                // step, so two overlapping polls cannot both receive the same text.
                String key = request.getParameter("key");
                logger.log(Level.FINE, "AjaxServlet >> getWorkstationScanProgress key " + key );
				String operations = "";
                HttpSession httpsession = request.getSession();
                synchronized(httpsession){
					operations = (String)httpsession.getAttribute("WS_SCAN_PROGRESS_"+key);
					httpsession.removeAttribute("WS_SCAN_PROGRESS_"+key);
				}
				String nonce = com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest());
				// The text is wrapped in a script tag carrying this request's CSP nonce, so the
				// browser runs it under the page's content security policy. With nothing queued,
				// the tag contains the word null.
				String scripts = "<script nonce=\""+nonce+"\">"+operations+"</script>";
				logger.log(Level.FINE, "getWorkstationScanProgress >> SCRIPTS : " + scripts );
				response.setContentType("text/html");
                PrintWriter out = response.getWriter();
                out.print(scripts);
                out.close();
                return;
            }
	     else if(action!=null && action.trim().equals("checkReferSite"))
            {
                // checkReferSite returns null for users without the admin roles or when the site
                // does not refer elsewhere; printing a null object writes the text null.
                JSONObject object = checkReferSite(request);
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=checkReferSite.json");
                PrintWriter out = response.getWriter();
                out.print(object);
                out.close();
                return;
            }
      else if(action!=null && action.trim().equals("searchSoftware"))
      {
            // The search term comes from any parameter whose name contains item_name_, replacing
            // the plain search parameter; if several names match, the last one enumerated wins.
            String searchParameter = null;
            Enumeration e = request.getParameterNames();
            while(e.hasMoreElements())
            {
                searchParameter = (String)e.nextElement();
                if(searchParameter.indexOf("item_name_") >= 0)
                {
                     String tempSearchKeyword = request.getParameter(searchParameter);
                     search = tempSearchKeyword;
                }
            }
            
            // An empty result comes back as the marker '<ul><li></li></ul>'. It is replaced by one
            // item echoing the encoded search text, so the list shown is never blank.
            value = getAllMatchingSoftware(search);
            if(value != null && value.equals("<ul><li></li></ul>"))
            {
                value = "<ul><li>"+XSSEncoder.getInstance().encodeHTML(search)+"</li></ul>";
            }
            response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();

            if(value != null)
            {
                out.print(value);
            }
            else
            {
		new SDResourceBundle(request);
                response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg="+"sdp.admin.invalidparam");
            }
            out.close();
            return;
      }
      else if(action!=null && action.trim().equals("searchProduct"))
      {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            logger.log(Level.FINE , " Action : searchProduct ");
            // Same parameter scan as searchSoftware, plus a product type from any parameter whose
            // name contains unknownItemType_. A non-numeric value there throws to the outer
            // handler.
            String searchParameter = null;
            Long productTypeId = null;
            Enumeration e = request.getParameterNames();
            while(e.hasMoreElements()){
                searchParameter = (String)e.nextElement();
                if(searchParameter.indexOf("item_name_") >= 0){
                     String tempSearchKeyword = request.getParameter(searchParameter);
                     search = tempSearchKeyword;
                }else if(searchParameter.indexOf("unknownItemType_") >= 0){
                    productTypeId = Long.valueOf(request.getParameter(searchParameter));
                }
            }
            // getAllMatchingProducts combines products, software and services into one list of at
            // most ten items.
            value = getAllMatchingProducts(search, productTypeId);
            if(value != null && value.equals("<ul><li></li></ul>")){
                value = "<ul><li>"+XSSEncoder.getInstance().encodeHTML(search)+"</li></ul>";
            }
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
            return;
      }
      else if(action!=null && action.trim().equals("searchUserForPurchase"))
      {
            logger.log(Level.FINE,  " Purchase Action : searchUserForPurchase ");
            // Without a search parameter, the last of the reqName values is used as the search
            // text.
            if(search == null || search.equals("")){
                String[] reqName = request.getParameterValues("reqName");
                search = reqName[reqName.length-1];
            }

            response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");
            // Searches without the technician filter and outside on-behalf-of mode, with
            // restrictions on, so email, department and the VIP flag appear only where the user
            // API's allowed keys include them.
            value = getMatchingUsers(search, false, false,null,Boolean.valueOf(true));
            if(value != null && value.equals("<ul><li></li></ul>")){
                value = "<ul><li>"+XSSEncoder.getInstance().encodeHTML(search)+"</li></ul>";
            }
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
            return;
      }
      else if(action!=null && action.trim().equals("searchUserForAutoAssign"))
            {
            // Falls back to the first reqName value, unlike searchUserForPurchase, which takes the
            // last.
            if(search == null || search.equals("")){
                search = request.getParameter("reqName");
            }
            response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");
            // Limited to the users that AssetUtil.getUsersList returns for the logged-in user.
            value = getAllMatchingUsers(search,request);
            if(value != null && value.equals("<ul><li></li></ul>")){
                value = "<ul><li>"+XSSEncoder.getInstance().encodeHTML(search)+"</li></ul>";
            }
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
            return;
      }
      else if(action!=null && action.trim().equals("searchMailId"))
      {
            // Requesters are redirected to the error page. Other users get the matching addresses
            // as an li list served with an XML content type.
            if (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
                logger.log(Level.FINE , " Action : searchMailId ");
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-Disposition", "attachment; filename=mail_id.xml");
                String to = request.getParameter("to");
                String ccAddress = request.getParameter("ccAddress");
                String bccAddress = request.getParameter("bccAddress");
                // 'to' wins over cc, and cc over bcc; when all three are empty the plain search
                // parameter is kept.
                if (to != null && !to.equals("")) {
                    search = to;
                } else if (ccAddress != null && !ccAddress.isEmpty()) {
                    search = ccAddress;
                } else if (bccAddress != null && !bccAddress.isEmpty()) {
                    search = bccAddress;
                }

                //If multiple mailids exist, then we show suggestions only for the last mailid
                int index = search.lastIndexOf(",");
                if (index == -1) {
                    index = search.lastIndexOf(";");
                }
                // Example: 'alpha;bo' has no comma, so the semicolon at index 5 is used and search
                // becomes 'bo'. A trailing separator leaves an empty search, which gives an empty
                // list.
                if (index != -1 && index != search.length()) {
                    search = search.substring(index + 1, search.length());
                }
                // getMatchingMailId adds the wildcard itself and returns at most ten distinct
                // addresses.
                value = getMatchingMailId(search);
                if (value != null && value.equals("<ul><li></li></ul>")) {
                    value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                }
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
            } 
            else
            {
                response.sendRedirect("/jsp/AuthError.jsp");
            }
            return;
      }
      else if("add_additional_field".equals(action))
      {
          // SoftwareUtil reads the field definition from the request itself; the reply wraps its
          // true or false result in a status element.
          Boolean status = new SoftwareUtil().createNewAdditionalField(request);
          response.setContentType("text/plain");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          out.print("<status>" + status + "</status>");
          out.close();
          return ;
      }

      else if("add_software_license_type".equals(action))
      {
          // Only SDAdmin users go on; others get an empty reply. In edit mode, a license type
          // whose CREATEDBY is null is refused with status 500 before the remaining parameters are
          // parsed.
          String licenseType = request.getParameter("licenseType");
	  Long licenseTypeId = -1L;
	  if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){ 
		if(request.getParameter("licenseTypeId") != null && "edit".equalsIgnoreCase(request.getParameter("mode"))){
			licenseTypeId = new Long(request.getParameter("licenseTypeId")); 
			 DataObject ltypeObj = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(licenseTypeId);
			 ArrayList list = null;
			 Row row = null;
			 Long createdBy = null;
			 if(ltypeObj.containsTable("SoftwareLicenseTypes"))
			 {
			    row = ltypeObj.getRow("SoftwareLicenseTypes");
			    createdBy = (Long)row.get("CREATEDBY");
			    if (createdBy == null) {
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.print("<status>500</status>");
				out.close();
				return ;
			    }
			 }
		}   
             // Manufacturer, installation type and compliance type are required. A missing one
             // makes new Long throw, and the outer handler ends the request with nothing written.
             Long swManufacturer = new Long(request.getParameter("swManufacturer"));
             Long swInstallationType = new Long(request.getParameter("swInstallationType"));
             Long swComplianceType = new Long(request.getParameter("swComplianceType"));
             Long userAccessType = null;
             // userAccessType is kept only when the compliance type is 2 and the value parses to a
             // positive number; anything else leaves it null. Example: compliance 2 with '3' gives
             // 3, with '0' or 'abc' gives null, and compliance 1 ignores the value.
             if((request.getParameter("userAccessType") != null) && (!request.getParameter("userAccessType").trim().equals("")) && (swComplianceType == 2l)){
                 try{
                        userAccessType = new Long(request.getParameter("userAccessType"));
                 } catch (java.lang.Exception e){
                     userAccessType = null;
                 }
                 if(userAccessType != null && userAccessType <= 0){
                     userAccessType = null;
                 }
             }
             // Checkbox-style flags: the parameter being present means true, whatever its value.
             Boolean isPerpetual = (request.getParameter("isPerpetual") == null)?Boolean.FALSE:Boolean.TRUE;
             Boolean isFree      = (request.getParameter("isFree") == null)?Boolean.FALSE:Boolean.TRUE;
             Boolean isNodeLocked= (request.getParameter("isNodeLocked") == null)?Boolean.FALSE:Boolean.TRUE;
             String mode = request.getParameter("mode"); 
             String[] licenseOptions = request.getParameterValues("swLicenseOption");
	     DataObject dObject = null;
             // Only the exact mode 'add' creates a type. Any other value updates licenseTypeId,
             // which stays -1 unless the edit branch above set it.
             if("add".equals(mode))
             {
		dObject = new SoftwareUtil().addSoftwareLicenseType(licenseType,swManufacturer,swInstallationType,userAccessType,swComplianceType,isPerpetual,isFree,isNodeLocked, licenseOptions);			
             }else{
		dObject = new SoftwareUtil().updateSoftwareLicenseType(licenseTypeId, licenseType,swManufacturer,swInstallationType,userAccessType,swComplianceType,isPerpetual,isFree,isNodeLocked,licenseOptions);		
             }
			response.setContentType("text/xml");
                        response.setHeader("Content-disposition", "attachment; filename=AddSoftwareLicenseType.xml");
                        response.setCharacterEncoding("UTF-8");
                        // The XML is written only when the result holds the SoftwareLicenseTypes
                        // table; otherwise the reply has headers and no body.
                        if(dObject.containsTable("SoftwareLicenseTypes")) {
                               Do2XmlConverter.transform(dObject,response.getOutputStream(),"data",true);
                         }
		}else{
			return ;
		}

          return ;
      }
      else if("add_sw_mfg".equals(action))
      {
          String swMfgName = request.getParameter("name");
          // The vendor id is required and must be numeric; description may be null.
          Long vendor = new Long(request.getParameter("swvendor"));
          String description = request.getParameter("description");
          DataObject dObj = new SoftwareUtil().addSoftwareManufacturer(swMfgName,vendor,description);
          response.setContentType("text/xml");
          response.setHeader("Content-disposition", "attachment; filename=AddSoftwareManufacturer.xml");
          response.setCharacterEncoding("UTF-8");
          // The result is written as XML only when it contains the manufacturer table.
          if(dObj.containsTable("SoftwareManufacturer")) {
               Do2XmlConverter.transform(dObj,response.getOutputStream(),"data",true);
            }
          return ;
      }
      else if("change_as_managed_software".equals(action)){
          // The software is moved to the Managed type only when the user holds ModifyInventoryWS.
          // The body is plain text ('success', an access-denied text or a failure text), even
          // though the content type says XML.
          Long swId = new Long(request.getParameter("softwareId"));
          response.setContentType("text/xml");
          response.setHeader("Content-disposition", "attachment; filename=ChangeAsManagedSoftware.xml");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
	  SDResourceBundle bnd = new SDResourceBundle(request);
          try{
	     if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")){
             	// updateSoftwareType takes an array, so the single id is wrapped. The Managed type
             	// id is looked up by name on every call.
             	SoftwareAPIUtil.getInstance().updateSoftwareType(new SoftwareRepository().getSoftwareTypeId("Managed"),new Long[]{swId});
             	out.print("success");
	     }
	     else{
		out.print(bnd.getString("sdp.robo.messages.accessdenied"));
	     }
          }catch(Exception exp){
              exp.printStackTrace();
              out.print("Failure : "+bnd.getString("sdp.inventory.softwareAction.moveFailMsg"));
          }
          out.close();
          return ;
      }
      else if("delete_license_types".equals(action)){
	// Every requested id is checked first; if any has a null CREATEDBY, the reply is status 500
	// and nothing is deleted. Then all ids are deleted in one call, and the XML reports 200, or
	// 400 with a localized message.
	String[] licenseTypeIds = request.getParameterValues("licenseTypeId");
        response.setContentType("text/xml");
        response.setHeader("Content-disposition", "attachment; filename=DeleteLicenseTypes.xml");
        response.setCharacterEncoding("UTF-8");
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {  
		SDResourceBundle bnd = new SDResourceBundle(request);
		Row row = null;
		Long createdBy = null;
		// With no licenseTypeId values, or for non-admin users, nothing is written and control
		// leaves the chain for the end of doPost.
		if(licenseTypeIds != null && licenseTypeIds.length>0 ){
			for(int i = 0; i<licenseTypeIds.length; i++){
				DataObject ltypeObj = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(Long.valueOf(licenseTypeIds[i]));
                                if(ltypeObj.containsTable("SoftwareLicenseTypes"))
			         {
					row = ltypeObj.getRow("SoftwareLicenseTypes");
					createdBy = (Long)row.get("CREATEDBY");
					if (createdBy == null) {
					    response.setStatus(500);
					    return ;
					}
				}
		      }
		PrintWriter out = response.getWriter();
	        out.print("<data>");
	        try {
			// All ids go in one call, so a failure reports 400 for the whole batch.
			new SoftwareUtil().deleteLicenseTypes(licenseTypeIds);
			out.print("<status>200</status>");
		}
		catch(Exception ex) {
			out.print("<status>400</status>");
			out.print("<message>"+bnd.getString("sdp.admin.software.licensetype.deleteltype")+"</message>");
		}	
		out.print("</data>");
	        out.close();
		return ;
	       }
	    }			
      }
      else if("update_software_desc".equals(action)){
	// Writes the description straight into SoftwareList by SOFTWAREID. An id that matches no row
	// updates nothing and still prints success.
	Long swId = new Long(request.getParameter("swId"));
	String desc = request.getParameter("description");
	response.setContentType("text/plain");
     	response.setCharacterEncoding("UTF-8");
	PrintWriter out = response.getWriter();
	try{
		UpdateQuery uquery = new UpdateQueryImpl("SoftwareList");
		Criteria acrit = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),swId,QueryConstants.EQUAL);			
		uquery.setCriteria(acrit);
		uquery.setUpdateColumn("DESCRIPTION",desc);
		ResourcesUtil.getInstance().update(uquery);
		out.print("success");
	}
	catch(Exception e)
	{
		e.printStackTrace();
		out.print("Failure : "+ e.getMessage());
	}	
	out.close();
	return ;    	
      }
      else if("get_site_associated_dept".equals(action))
      {
          // The department's sites are written as UTF-8 XML; an empty result writes no body.
          Long dept_id = new Long(request.getParameter("deptid"));
          DataObject dObj = AssetUtil.getInstance().getSitesDataObject(dept_id);
          if(dObj!=null && !dObj.isEmpty()) {
	        response.setContentType("text/xml");
        	response.setCharacterEncoding("UTF-8");
        	Do2XmlConverter.transform(dObj,response.getOutputStream(),"data",true,null,true,"UTF-8");
          }
	  return ;
      }
      else if("isAssetCIType".equals(action)){
		// Answers with an empty text body.
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.close();
		return ;
      }
      else if("get_associated_user_dept".equals(action) && (hasPermission(request) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))) {
          // Only technicians, users allowed to edit the project named in projectid, or holders of
          // ViewInventoryWS reach this branch. siteId is optional; an empty value means no site
          // filter.
          Long userId = new Long(request.getParameter("userId"));
          Long siteId = null;
	  if((request.getParameter("siteId") != null) && !"".equals(request.getParameter("siteId"))){
	  	siteId = new Long(request.getParameter("siteId"));
	  }
          DataObject dObj = AssetUtil.getInstance().getUserDepartment(userId, siteId);
          response.setContentType("text/xml");
          response.setCharacterEncoding("UTF-8");
          response.setHeader("Content-disposition", "attachment; filename=get_associated_user_dept.xml");
          // Only a non-empty department result is turned into XML.
          if(!dObj.isEmpty()) {
                  Do2XmlConverter.transform(dObj,response.getOutputStream(),"data",true,null,true,"UTF-8");
              }
              return ;
      }
      else if("get_associated_user_dept_for_assets".equals(action)) {
          Long userId = new Long(request.getParameter("userId"));
          Long siteId = null;
          Long deptId = null;
          String siteName = null;
          String deptName = null;
          Boolean isLoggedUserAllowedForUser = false;
          // The logged-in user must be allowed to see the target user; otherwise the request is
          // redirected to the error page.
          if(!AssetApiUtil.getInstance().isLoggedUserAllowedForUser(userId)){
		    response.sendRedirect("/jsp/AuthError.jsp");
		    return;
	  }
          // The first department row gives id, name and site, and the first organization row gives
          // the site name. Each lookup sits in its own try, so a failure leaves those values null.
          DataObject dObj = AssetUtil.getInstance().getUserDepartment(userId, null);
          try{
              if(dObj.containsTable("DepartmentDefinition")){
                  Row deptRow = dObj.getFirstRow("DepartmentDefinition");
                  deptId = (Long) deptRow.get("DEPTID");
                  deptName = (String) deptRow.get("DEPTNAME");
                  siteId = ((Long) deptRow.get("SITEID"));
              }
          }
          catch (Exception e){
              logger.log(Level.SEVERE, "Error while fetching department details", e.getMessage());
              }
          try{
              if(dObj.containsTable("SDOrganization")){
                  Row siteRow = dObj.getFirstRow("SDOrganization");
                  siteName = (String) siteRow.get("NAME");
              }
          }
          catch (Exception e){
              logger.log(Level.SEVERE, "Error while fetching site details", e.getMessage());
              }
         // Access is checked for the department's site, which is null when the user has no
         // department.
         isLoggedUserAllowedForUser = TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId);              
         JSONObject responseJSON = new JSONObject();
         // org.json's put drops null values, so a user with no department gets an empty department
         // object rather than null fields.
         responseJSON.put("department", new JSONObject().put("id", deptId).put("name", deptName));
         responseJSON.put("site", new JSONObject().put("id", siteId).put("name", siteName));
         responseJSON.put("isLoggedUserAllowedForUser",isLoggedUserAllowedForUser);
         response.setContentType("application/json");
		  response.setCharacterEncoding("UTF-8");
		  response.setHeader("Content-disposition", "attachment; filename=associatedSitesofUser.json");
	    PrintWriter out = response.getWriter();
		  out.print(responseJSON);
		  out.close();
		return ;
      }
	
      else if("fetchVendorCurrency".equals(action)) {
          // The vendor id is required; the currency details come straight from CurrencyUtil.
          JSONObject currencyDetails = new CurrencyUtil().getVendorCurrencyInfo(new Long(request.getParameter("vendorId")));
          response.setContentType("application/json");
		  response.setCharacterEncoding("UTF-8");
		  response.setHeader("Content-disposition", "attachment; filename=vendorCurrency.json");
	    PrintWriter out = response.getWriter();
		  out.print(currencyDetails);
		  out.close();
		  return;
      }
      else if("fetchBaseCurrency".equals(action)){
		// With no base currency configured, getBaseCurrencyJson returns null
		// (handlePostLoginPropsCall checks for this), and the body is then the text null.
		JSONObject baseCurrencyJson = new CurrencyUtil().getBaseCurrencyJson();
		response.setContentType("application/json");
		response.setHeader("Content-disposition", "attachment; filename=baseCurrency.json");
		response.setCharacterEncoding("UTF-8");
	      PrintWriter out = response.getWriter();
		out.print(baseCurrencyJson);
	      out.close();
	      return;
      }
	
	/**
	 * Starts the OU import; the response holds the tree as an HTML string
	 */ 
	else if("loadOUsTree".equals(action)) {
		String domainName = request.getParameter("domainName");
		// isRefresh and isFullSync are false when their parameters are missing, because
		// Boolean.valueOf of null is false.
		boolean isRefresh = Boolean.valueOf(request.getParameter("isRefresh"));
		boolean isFullSync = Boolean.valueOf(request.getParameter("isFullSync"));
		String objectType = request.getParameter("objectType");
		// The domain's default naming context comes from its stored configuration; when none is
		// stored, null is passed to OUImporter.
		DataObject aDSDomainConfig = ADUtil.getInstance().getADSDomainConfig(domainName, "DEFAULT_NAMING_CONTEXT");
		String defaultNamingContext = null;
		if(aDSDomainConfig != null && aDSDomainConfig.containsTable("ADSDomainConfiguration")) {
			defaultNamingContext = aDSDomainConfig.getFirstRow("ADSDomainConfiguration").getString("DEFAULT_NAMING_CONTEXT");
		}
		OUImporter ouImporter = new OUImporter(domainName, null, defaultNamingContext, null, null, objectType, isRefresh, isFullSync);
		// startOUImport returns the tree as an HTML string, which is served as a download named
		// outree.html.
		value = ouImporter.startOUImport();
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-Disposition", "attachment; filename=outree.html");
		PrintWriter out = response.getWriter();
        out.print(value);
        out.close();
        return ;
	 }
      else if(action!=null && action.trim().equals("get_allCITypes"))
      {
            // Sets headers only and writes no body.
            logger.log(Level.FINE , " Action : get_allCITypes ");

            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");

            return ;
      }
      else if(action!=null && action.trim().equals("get_associated_deptsite_users"))
      {
            logger.log(Level.FINE , " Action : get_associated_deptsite_users ");

            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");

            // Left null so that setDepartmentWithSites loads the active sites itself.
            Map keyMap = null;

            //Call get associated sites function, convert to xml and update the response
            ArrayList sites = TechSiteMappingUtil.getInstance().getAccessibleSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "Assets");
            // Departments of every site the logged-in user can reach in the Assets scope; an empty
            // result writes no body.
            DataObject data = AssetUtil.getInstance().getSiteDeptList(sites.toArray());
            logger.log(Level.INFO, ": data dept {0} {1}",new Object[]{data, sites});
            if (!data.isEmpty()) {
                setDepartmentWithSites(data, keyMap, response);
            }
            return ;
      }
      else if(action!=null && action.trim().equals("get_associated_region_users"))
      {
            logger.log(Level.FINE , " Action : get_associated_region_users ");

            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");

              //Call get associated regions function, convert to xml and update the response
              DataObject data = AssetUtil.getInstance().getUserRegionsAsDo(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
              logger.log(Level.INFO, ": Data Region{0}",new Object[]{data});
              if(!data.isEmpty()) {
                  // Regions are written as XML only when the user has at least one.
                  Do2XmlConverter.transform(data,response.getOutputStream(),"data",true);
              }
            return ;
      }
      else if(action!=null && action.trim().equals("getWOListViewCount"))
      {
                // Turns the list view's stored query into one COUNT query: the select, sort and
                // group-by columns are removed, the main key is counted, the range is limited and
                // the single number is printed. countSql refers to the session or cache entry, so
                // these removals change the stored query object itself.
                String countValue = "false";

                HttpSession httpsession = request.getSession();

                //Getting the query stored in user session
                SelectQuery countSql =(SelectQuery) httpsession.getAttribute("WOLISTVIEW_COUNT_QUERY");

                // In MSP and SCP setups the query is kept in the local cache rather than the
                // session.
                if(ServiceDeskUtil.isMSPOrSCP())
                {
                    countSql = (SelectQuery)ServiceDeskUtil.getInstance().getFromLocalCache("WOLISTVIEW_COUNT_QUERY", request);
                }

                logger.log(Level.FINE , "countSql : {0}",countSql);
                //Get the table list

                List tableList = countSql.getTableList();
                // The counted column depends on which of two tables is found first in the table
                // list: WORKORDER counts wo.WORKORDERID and AaaUserContactInfo counts
                // AaaUser.USER_ID. If neither is present, countCol stays null.
                Column countCol = null;
                for(int i = 0; i < tableList.size(); i++)
                {
                    Table sqlTable = (Table) tableList.get(i);

                    if(sqlTable.getTableName().equalsIgnoreCase("WORKORDER"))
                    {
                        countCol = new Column("wo","WORKORDERID").count();
                        break;
                    }
                    else if(sqlTable.getTableName().equalsIgnoreCase("AaaUserContactInfo"))
                    {
                        countCol = Column.getColumn("AaaUser", "USER_ID").count();
                        break;
                    }
                }

                List selectColumns = countSql.getSelectColumns();
                // Columns are removed from the last index downwards so each removal leaves the
                // lower indexes in place; going upwards would shift the list and skip every other
                // column.
                for(int i = selectColumns.size()-1 ; i >= 0 ; i--){
                    countSql.removeSelectColumn(i);
                }

                List sortColumns = countSql.getSortColumns();
                for(int i = sortColumns.size() - 1; i >= 0 ; i--){
                    countSql.removeSortColumn(i);
                }

                List groupByColumns = countSql.getGroupByColumns();
                for(int i=groupByColumns.size()-1 ; i >=0 ; i--){
                    countSql.removeGroupByColumn(i);
                }

                //Modify the select columns

                countCol.setColumnAlias("Count");

                // Every earlier select column is gone, so the count is the only column and sits at
                // cell (0,0) of the model.
                countSql.addSelectColumn(countCol);

                Range limitRow = new Range(1,0);
                countSql.setRange(limitRow);


                logger.log(Level.FINE, "countSql : {0}",RelationalAPI.getInstance().getSelectSQL(countSql));

                //Run the query
                CVTableModel model = getTableModel(countSql);

                Integer totalCount = 0;
                if(model != null)
                {
                    // The count arrives as an Integer at row 0, column 0. With no model the total
                    // stays 0 and '0' is printed.
                    totalCount = (Integer)model.getValueAt(0, 0);
                }

                countValue = Integer.toString(totalCount);

                logger.log(Level.FINE , "getWOListViewCount : {0}",countValue);
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print(countValue);
                out.close();
            return;
      }
      else if(action!=null && action.trim().equals("getDefaultReportQuery"))
      {
            String reportID = request.getParameter("reportID");
            DefaultReports reportObject = new DefaultReports();
            String fromDate = request.getParameter("fromDate");
            String toDate = request.getParameter("toDate");
            // Only the SQL text for the predefined report and date range is built and printed; no
            // query runs here.
            String sqlString=reportObject.processReportRequest(reportID,fromDate,toDate);


                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print(sqlString);
                out.close();
            return;
      }
      else if(action!=null && action.trim().equals("changeAllScheduleStatus"))
      {
          // Only SDAdmin or ReportConfigAdmin may change the flag; others get an empty reply.
          if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin")) {
             return;
          }
          // Boolean.valueOf turns any input into 'true' or 'false', so the stored flag is always
          // one of the two and the echo matches what was stored.
          String allScheduledReportStatus = Boolean.valueOf(request.getParameter("allScheduledReportStatus")).toString();
          try{
              ReportDataUtil.getInstance().updateReportConfigParamValue("Scheduled_Reports", "Disable_All", allScheduledReportStatus);
			  // Example: 'true' is logged as Suspended and 'false' as Reinstated; the same word
			  // goes into the user audit log.
			  String status = allScheduledReportStatus.equalsIgnoreCase(Boolean.TRUE.toString()) ? "Suspended" : "Reinstated";
			  ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Schedule Reports", "All Scheduled Report Status Changed To: "+status+"\nAction Performed By: "+ServiceDeskUtil.getInstance().getUserName(), "Changing Status initiated", 2, 2);
              ReportUtil.getInstance().populateUserAuditLog(status, null, "schedule_report", request, null);
          }
          catch(Exception exception){
              // A failure is only logged, and the requested value is still echoed back.
              logger.log(Level.INFO, "Exception occurred while change all scheduled report status");
          }
          response.setHeader("Content-disposition", "attachment; filename=response.txt");
          response.setCharacterEncoding("UTF-8");
          response.setContentType("text/plain");
          PrintWriter out = response.getWriter();
          out.print(allScheduledReportStatus);
          out.close();
          return;
      }
      else if(action!=null && action.trim().equals("changeReportScheduleStatus"))
      {
          String taskId = request.getParameter("task_id");
          String scheduleStatus = request.getParameter("report_status");
          // true is printed only when changeScheduleStatus returned without throwing; a missing or
          // non-numeric task_id gives false.
          boolean actionStatus = false;
          try{
              ReportRequestScheduler rrs = new ReportRequestScheduler();
              rrs.changeScheduleStatus(Long.valueOf(taskId),Boolean.valueOf(scheduleStatus));
              actionStatus = true;
          }
          catch(Exception exception){
              logger.log(Level.INFO, "Exception occurred while fetching all scheduled report status");
              exception.printStackTrace();
          }
          response.setHeader("Content-disposition", "attachment; filename=response.txt");
          response.setCharacterEncoding("UTF-8");
          response.setContentType("text/plain");
          PrintWriter out = response.getWriter();
          out.print(actionStatus);
          out.close();
          return;
      }
      else if(action!=null && action.trim().equals("fetchWSNameForServiceTag"))
      {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            // The service tag is passed as sent; POUtil decides which workstation name is valid
            // for it.
            String scannedWSName = new POUtil().fetchValidWsNameForServiceTag(request.getParameter("ser_Tag"));
            out.print(scannedWSName);
            out.close();
            return;
      }
      else if(action!=null && action.trim().equals("fetchSerTagForScanWS"))
      {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            // The reverse lookup: the service tag recorded for a scanned workstation name.
            String ser_Tag = new POUtil().getSerTagForWSName(request.getParameter("scan_wsName"));
            out.print(ser_Tag);
            out.close();
            return;
      }
      else if(action!=null && action.trim().equals("serTagCheckForReceive"))
      {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            String str = "";
            Vector duplicateSerTags = new POUtil().getAllDuplicateSerTags(request.getParameter("serTags"));
            // An empty reply means no duplicates; otherwise the reply is the Vector's own text,
            // such as '[A1, B2]'.
            if(duplicateSerTags.size() > 0)
            {
              str = duplicateSerTags.toString();
            }
            out.print(str);
            out.close();
            return;
      }
      else if(action!=null && action.trim().equals("checkInactiveServices"))
      {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            String str = "";
            // serviceNames is required; a missing parameter throws on split and ends in the outer
            // handler.
            String[] serviceInput = request.getParameter("serviceNames").split(",");
			ArrayList<String> inactiveServicesName = VendorServicesUtil.getInstance().getAllInActiveServices(serviceInput);
            if(inactiveServicesName != null && inactiveServicesName.size() >0)
			{
                          // Brackets and all whitespace are removed, so a list [Mail, Web Host]
                          // becomes 'Mail,WebHost'; names that contain spaces lose them.
                          str = inactiveServicesName.toString().replaceAll("[\\s\\[\\]]", "");
			}
            out.print(str);
            out.close();
            return;
      }
      else if(action!=null && action.trim().equals("checkUnManagedSoftware"))
      {
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        String str = "";
        ArrayList<String> unManagedSoftwareName = new PurchaseRequestRepository().getUnManagedSoftware(request.getParameterValues("softwareNames"));
        if(unManagedSoftwareName != null && unManagedSoftwareName.size() >0)
        {
          // Same stripping as for inactive services; the names come from the repeated
          // softwareNames parameter.
          str = unManagedSoftwareName.toString().replaceAll("[\\s\\[\\]]", "");
        }
        out.print(str);
        out.close();
        return;
      }
      else if (action != null && action.trim().equals("deleteWidgetFromDashboard"))
      {
            // Both ids are parsed before the try, so a non-numeric value escapes to the outer
            // handler.
            Long reportID = Long.valueOf(request.getParameter("reportId"));
            Long widgetId = Long.valueOf(request.getParameter("widgetId"));
            // The reply is 'Success' or the exception message from deleteWidget.
            String msg = "Success";
            try
            {
                WidgetUtil.getInstance().deleteWidget(widgetId, reportID);
            }
            catch (Exception ex)
            {
                msg = ex.getMessage();
                ex.printStackTrace();
            }
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            response.setHeader("Content-Disposition", "attachment; filename=response.txt");
            PrintWriter out = response.getWriter();
            out.print(msg);
            out.close();
            return;
      }
      else if(ServiceDeskUtil.isMSPOrSCP() && "get_User_Info".equals(action)){
            logger.log(Level.INFO, " Ctrl is here :: {0}",action);
            String requesterId = request.getParameter("requesterId");
            // The JSON text is built by hand as {"userDetails": [{...}]}. accountName comes first
            // and only under an MSP license. Each value is HTML-encoded, not JSON-escaped.
            StringBuffer output = new StringBuffer("{\"userDetails\": [{");

            if(ServiceDeskUtil.getInstance().isMSPLicense()){
                // requesterId must be numeric; it is parsed separately for the account lookup and
                // the site lookup.
                String accountName = MSPFactory.getAccountUtil().getRequesterAccountName(Long.parseLong(requesterId));
                output.append("\"accountName\":\"").append(XSSEncoder.getInstance().encodeHTML(accountName)).append("\",");
            }

            String siteName = ServiceDeskUtil.getInstance().getRequesterSiteName(Long.parseLong(requesterId));
            output.append("\"siteName\":\""+ XSSEncoder.getInstance().encodeHTML(siteName)+"\"}");
            logger.log(Level.INFO, " siteName :: {0}",siteName);
            output.append("]}");
            response.setContentType("text/x-json");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print(output.toString().replaceAll("&", "&"));
            out.close();
            return;
      }
      else if(action!=null && action.trim().equals("check_if_attachment_path_exists"))
      {
    	  // attchPath is required; new File with null throws and ends in the outer handler.
    	  String attachmentPath = request.getParameter("attchPath");
		  File  attachmentPathFile = new File(attachmentPath);
    	  boolean isValidPath = false;
    	  String defaultAttachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
    	  String newCanonicalPath = attachmentPathFile.getCanonicalPath().toLowerCase()+ File.separator;
    	  String serverCanonicalPath = new File(defaultAttachmentPath).getCanonicalPath().toLowerCase() + File.separator;
    	  String attachPattern = "^(?!.*\\.\\.).*$";
		  // isValidPath needs no '..' in the raw text, and the lower-cased canonical path must
		  // either equal the server home or not start with it. Example with home /opt/sd: /opt/sd
		  // is valid, /opt/sd/logs is not, /data/att is.
		  if(SecurityUtil.matchPattern(attachmentPath,attachPattern) && ( newCanonicalPath.equals(serverCanonicalPath) || newCanonicalPath.indexOf(serverCanonicalPath) != 0 ))
    	  {
    		  isValidPath = true;
    	  }
    	  String testFile = "checkForPresence";
    	  Boolean pathAccessible = false;
    	  File checkIfPresent = null;
		  try{
		  	// Accessibility is tested by creating a subdirectory named checkForPresence and
		  	// deleting it again. mkdirs returns false when that directory already exists, so a
		  	// leftover one reports the path as not accessible.
		  	checkIfPresent = new File(attachmentPath+File.separator+testFile);
    	  
    	 	 if(isValidPath && attachmentPathFile.exists() && (checkIfPresent.mkdirs())) {
				  checkIfPresent.delete();
				  pathAccessible = true;
    	 	 	}
    	  else{
     			 pathAccessible = false;
     		}
		  }	  
    		catch(Exception e){
     			pathAccessible = false;			
		} 
    	  response.setContentType("application/json");
		  response.setHeader("Content-disposition", "attachment; filename=response.json");
		  response.setCharacterEncoding("UTF-8");
		  // Built by concatenation; both values are booleans, so the text is always valid JSON.
		  value = "{\"status\":"+pathAccessible+",\"isValidPath\":"+isValidPath+"}";
		  PrintWriter out = response.getWriter();
		  out.print(value);
		  out.close();
		  return;
      }
	  else if("hideReportInfoPanel".equals(action))
	  {
		   // The preference is written only when it is not already 'true'; the reply has no body.
		   String isInfoPanelHidden = ServiceDeskUtil.getInstance().getUserPreference(request, "Hide_Report_Info_Panel");
		   if(!"true".equals(isInfoPanelHidden))
		   {
			   ServiceDeskUtil.getInstance().setUserPreference(request, "Hide_Report_Info_Panel", "true");
		   }
		   return;
	  }
	  else if("saveAD".equals(action))
	    {
	    	JSONObject FulljsonResponse = new JSONObject();
	    	JSONObject DeljsonResponse = new JSONObject();
	    	JSONObject mergedJSON = new JSONObject();
	    	// validateInput checks the parameters this action needs. When it fails, the reply is
	    	// Failure with the missing-parameter text and nothing is saved.
	    	if(ADUtil.getInstance().validateInput("saveAD",request))
					{
	    		try{
	    			String scheduleStr =  request.getParameter( "schedule" );
	    			Boolean schedule = Boolean.parseBoolean(scheduleStr);
	    			String dateStr = null;
	    			Long date = null;
	    			String startdate = null;
	    			if("true".equals(scheduleStr)){
	    				// Code will enter here only when schedule is set to true in frontend
	    				dateStr =  request.getParameter( "scheduleDays" );
							// scheduleDays must be numeric when scheduling is on; when it is off,
							// interval and start date stay null.
							date = Long.parseLong(dateStr);
							startdate = request.getParameter( "scheduleDate" );
						}
						// The full-sync schedule is saved first. The delta-sync schedule gets the
						// same enabled flag with no interval or start date, and only when the full
						// save returned exactly 'Success'.
						FulljsonResponse = ADUtil.getInstance().updateSchedule(schedule,date,startdate,request,"ADFullUserSyncTemplate","ADFullUserSyncSchedule");
						if(FulljsonResponse.has("status") && FulljsonResponse.get("status").equals("Success")){
							DeljsonResponse = ADUtil.getInstance().updateSchedule(schedule,null,null,request,"ADDeltaUserSyncTemplate","ADDeltaUserSyncSchedule");
						}
						mergedJSON = new JSONObject(FulljsonResponse, JSONObject.getNames(FulljsonResponse));
						// Delta keys overwrite same-named full keys. Example: full {status:
						// Success, message: A} and delta {status: Failure} merge to {status:
						// Failure, message: A}.
						if(!DeljsonResponse.isEmpty()) {
							for(String key: JSONObject.getNames(DeljsonResponse)){
								mergedJSON.put(key,DeljsonResponse.get(key));
							}
						}
					}
					catch(Exception e){
						e.printStackTrace();
						mergedJSON.put("status", "Failure");
        		mergedJSON.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.save.failure"));
					}
				}
				else{
					mergedJSON.put("status", "Failure");
					mergedJSON.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.param.missing"));
				}
				response.setContentType("application/json");
				PrintWriter out = response.getWriter();
				out.print(mergedJSON);
				out.close();
				return;
	    }
	    else if("userDeleteSettings".equals(action)){
	    	JSONObject jsonResponse = new JSONObject();
	    	if(ADUtil.getInstance().validateInput("userDeleteSettings",request))
	    	{
	    		try{
	    			String deleteSyncStr =  request.getParameter( "deleteSync" );
	    			Boolean deleteSync = Boolean.parseBoolean(deleteSyncStr);
	    			String deleteOption = request.getParameter( "deleteOption" );
	    			String delSchedule = request.getParameter( "delSchedule" );
						String delScheduleDays = request.getParameter( "delScheduleDays" );
						String delScheduleDate = request.getParameter( "delScheduleDate" );
	    			// The delete-schedule flag is parsed from text, so a missing delSchedule means
	    			// false; days and date are passed on unparsed.
	    			jsonResponse = ADUtil.getInstance().updateDeleteUserSettings(deleteSync,deleteOption,request,Boolean.parseBoolean(delSchedule),delScheduleDays,delScheduleDate);
	    		}
	    		catch(Exception e){
	    			e.printStackTrace();
	    			jsonResponse.put("status", "Failure");
	    			jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.addelete.save.failure"));
	    		}
	    	}
	    	else{
	    		jsonResponse.put("status", "Failure");
	    		jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.param.missing"));
				}
				response.setContentType("application/json");
				PrintWriter out = response.getWriter();
				out.print(jsonResponse);
				out.close();
				return;
	    }
		else if("saveLdapSchedule".equals(action))
		{
	    	JSONObject jsonResponse = new JSONObject();
	    	response.setCharacterEncoding("UTF-8");
	    	// Demo builds refuse the change with a fixed localized message.
	    	if(SDDataManager.getInstance().isDemoBuild())
			{
	    			jsonResponse.put("status", "Failure");
	    			jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.setup.orgdef.demoonline.jserror"));
	    	}
			else{
		    	try{
						String ldapSchedule = request.getParameter( "ldapSchedule" );
						String ldapScheduleDays = request.getParameter( "ldapScheduleDays" );
						String ldapScheduleDate = request.getParameter( "ldapScheduleDate" );
		    			// Same enable-flag parsing as the delete settings; days and date are
		    			// passed on as text.
		    			jsonResponse = ADUtil.getInstance().updateLdapSchedule(request,Boolean.parseBoolean(ldapSchedule),ldapScheduleDays,ldapScheduleDate);
		    		
				}
	    		catch(Exception e){
	    			e.printStackTrace();
	    			jsonResponse.put("status", "Failure");
	    			jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.addelete.save.failure"));
	    		}
			}
	    	response.setContentType("application/json");
				PrintWriter out = response.getWriter();
	    	out.print(jsonResponse);
				out.close();
				return;
	    }
	    else if("disable_ADScheduleUpdateBanner".equals(action))
	    {
	    	try {
	    		// Hides the schedule banner for everyone by switching SHOW_BANNER off in the
	    		// directory configuration; the reply has no body.
	    		ADUtil.getInstance().updateADConfig("SHOW_BANNER","false");
	    	}
	    	catch(Exception e) {
	    		logger.log(Level.SEVERE, "Exception occured while disabling schedule banner",e);
	    	}
	    	return;
	    }
	    else if("saveAdAuth".equals(action))
	    {
	    	JSONObject jsonResponse = new JSONObject();
	    	response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				try{
					// saveAD reads its own parameters from the request.
					jsonResponse = ADUtil.getInstance().saveAD(request);
				}
				catch(Exception e){
					e.printStackTrace();
					jsonResponse.put("status", "Failure");
					jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adsso.save.failure"));
				}
				PrintWriter out = response.getWriter();
	    	out.print(jsonResponse);
				out.close();
				return;
	    }
	    else if("saveAzureSchedule".equals(action))
        {
            JSONObject responseJSON= new JSONObject();
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-disposition","attachment; filename=azure_schedule.json");
            try
            {
                // input_data must hold the schedule config object. start_time.value and
                // repeat_every are read only when the schedule is enabled, so a disabled schedule
                // is saved with both null.
                JSONObject scheduleConfig = new JSONObject(request.getParameter("input_data")).getJSONObject("azureScheduleConfig");
                Boolean scheduleEnabled = scheduleConfig.getBoolean("enabled");
                Long repeatEvery = null;
                String startTime = null;
                if(scheduleEnabled)
				{
					startTime = String.valueOf(scheduleConfig.getJSONObject("start_time").getLong("value"));
					repeatEvery = scheduleConfig.getLong("repeat_every");
				}
                responseJSON = ADUtil.getInstance().updateSchedule(scheduleEnabled,repeatEvery,startTime,request,"AzureFullUserSyncTemplate","AzureFullUserSyncSchedule");
				// The delta schedule follows only after a success status, compared without case
				// here, whereas the directory branch above needs exactly 'Success'. Delta keys
				// then overwrite full keys in the same object.
				if(responseJSON.has("status") && responseJSON.getString("status").equalsIgnoreCase("success")){
					JSONObject delResponseJson = ADUtil.getInstance().updateSchedule(scheduleEnabled,null,null,request,"AzureDeltaUserSyncTemplate","AzureDeltaUserSyncSchedule");
					if(!delResponseJson.isEmpty()) {
						for(String key: JSONObject.getNames(delResponseJson)){
							responseJSON.put(key,delResponseJson.get(key));
						}
					}
	            }

            }
            catch(Exception e){
                e.printStackTrace();
                responseJSON.put("status", "Failure");
                responseJSON.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adsso.save.failure"));
            }
            PrintWriter out = response.getWriter();
	    	out.print(responseJSON);
			out.close();
			return;
        }
        else if("azureOneTimeImport".equals(action))
        {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-disposition", "attachment; filename=azure_import.json");
            // Parsed outside any try, so malformed input_data escapes to the outer handler with
            // nothing written. The names list is trimmed once as a whole.
            JSONObject inputData = new JSONObject(request.getParameter("input_data"));
            String userNames = inputData.getString("userPrincipalNames");
            Long domainID = inputData.getLong("domainID");
            JSONObject importStatus = UserSyncUtil.getInstance().azureOneTimeImport(domainID,userNames.trim());
            PrintWriter out = response.getWriter();
                out.print(importStatus);
                out.close();
        }
	    else if("laPassSettings".equals(action))
	    {
	    	JSONObject jsonResponse = new JSONObject();
	    	response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				if(SDDataManager.getInstance().isDemoBuild())
				{
			    			jsonResponse.put("status", "Failure");
			    			jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.setup.orgdef.demoonline.jserror"));
				}
				else{
			    	// Demo builds are refused; otherwise ServiceDeskUtil reads the
			    	// local-authentication password settings from the request and saves them.
			    	jsonResponse = ServiceDeskUtil.getInstance().getUpdateLocalAuthPass(request);
				}
				PrintWriter out = response.getWriter();
	    	out.print(jsonResponse);
			out.close();
			return;
	    }
      else if("reconcile".equals(action))
      {
	 response.setContentType("text/xml");
         response.setCharacterEncoding("UTF-8");
         response.setHeader("Content-disposition", "attachment; filename=reconcile.xml");
         PrintWriter pout = response.getWriter();
         String r1 = request.getParameter("resource1");
         String r2 = request.getParameter("resource2");
         String assetType = request.getParameter("assetType");
	 SDResourceBundle bnd = new SDResourceBundle(request);
         try{
		
		// Under restricted access both resources must be visible to the user. The
		// non-short-circuit & evaluates both checks; the result is the same as with &&.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
		 	 Boolean isUserAllowedToViewAsset1 =  AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), new Long(r1));		         
			 Boolean isUserAllowedToViewAsset2 =  AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), new Long(r2));
			 if(!(isUserAllowedToViewAsset1 & isUserAllowedToViewAsset2)){
			    // Exception messages in this branch are resource keys. The catch looks them up and
			    // falls back to the raw message when the bundle has no such key.
			    throw new Exception("user.permission.reconcile.site");
			 }
		}
		if("asset_asset".equalsIgnoreCase(assetType)){
			throw new Exception("asset.actions.reconcile.asset_asset.producttype");
		}
		Entity entity = Entity.getByName(assetType);
		// Any type in the computer hierarchy is reconciled as 'Workstation'.
		if(AssetModuleEntityUtil.getInstance().isComputerHierarchy(entity)){
			assetType = "Workstation";
		}
		// Both ids are parsed again as longs for the reconcile call itself.
		AssetUtil.getInstance().reconcile(Long.parseLong(r1), Long.parseLong(r2), assetType);

	 }
	 catch(Exception e) {
	     e.printStackTrace();
	     String message = e.getMessage();
	     try{
	        message = bnd.getString(message);
	     }
	     catch(Exception e1){
	
	     }
	     pout.print("<result>");
	     pout.print("<status>500</status>");
	     pout.print("<error>"+message+"</error>");
	     pout.print("</result>");
	     pout.close();	 
	}	
	 pout.print("<result>");
	 pout.print("<status>200</status>");
	 pout.print("<message>"+bnd.getString("ae.po.reconcile.success")+"</message>");
	 pout.print("</result>");
	 pout.close();
	 return ;
      }
		else if("sendAMSRenewalMail".equalsIgnoreCase(action.trim())) //No I18N
		{
			response.setContentType("text/plain"); //No I18N
			// Only SDAdmin users send the mail; others get 'Not Authorized'. The body is an HTML
			// table of license details plus the notes, sent to a fixed sales address with the mail
			// parameter as CC. type is 2 on success and 1 on failure and goes into the system log
			// with the outcome text.
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) //No I18N
			{
				String cause = "-"; //No I18N
				int type = 0;
				String message = "-"; //No I18N
				Wield wield = Wield.getInstance();
				ConcurrentHashMap users = ServiceDeskUtil.getInstance().getLicenseProperties();
				Properties licenseDetails = Wield.getInstance().getModuleProperties("LicenseDetails"); //No I18N
				String logTitle = ""; //No I18N
				String licensedetails = ""; //No I18N
				String contentType = "text/html"; //No I18N
				String toAddress = "sales@vendor.example"; //No I18N
				String comments = request.getParameter("notes"); //No I18N
				String emails = request.getParameter("mail"); //No I18N
				String mailType = request.getParameter("type"); //No I18N
				licensedetails = "<br><table><tr><th align=\"left\"><b>LicenseID</th><td>:</td><td>"+licenseDetails.getProperty("LicenseID")+"</td></tr>"; //NO I18N
				licensedetails += "<tr><th align=\"left\"><b>Name</th><td>:</td><td>"+Wield.getInstance().getUserName()+"</td></tr>"; //No I18N
				licensedetails += "<tr><th align=\"left\"><b>EmailID</th><td>:</td><td>"+licenseDetails.getProperty("PrimaryContact")+"</td></tr>"; //No I18N
				licensedetails += "<tr><th align=\"left\"><b>CompanyName</th><td>:</td><td>"+wield.getCompanyName()+"</td></tr>"; //No I18N
				licensedetails += "<tr><th align=\"left\"><b>Number Of Technicians</th><td>:</td><td>"+users.get("NoOfUsers")+"</td></tr>"; //No I18N
				licensedetails += "<tr><th align=\"left\"><b>Number Of Nodes</th><td>:</td><td>"+users.get("NoOfDevices")+"</td></tr>"; //No I18N
				licensedetails += "<tr><th align=\"left\"><b>Edition</th><td>:</td><td>"+wield.getLicenseTypeString()+"</td></tr>"; //No I18N
				licensedetails += "<tr><th align=\"left\"><b>Add-Ons</th><td>:</td><td>"+LicenseReminderUtil.getInstance().getAddOns()+"</td></tr>"; //No I18N
				licensedetails += "<tr style='vertical-align:top;'><th align=\"left\"><b>Comments</th><td style='vertical-align:top;'>:</td><td style='word-wrap: break-word; width: 40em; vertical-align:top;'>"+comments+"</td></tr></table>"; //No I18N
				// 'updateAMS' asks for the support file and 'renewAMS' for a renewal. Any other
				// type sends nothing and logs an empty title with '-' as message.
				if("updateAMS".equals(mailType)) //No I18N
				{
					String title = "Need AMS as XML for ServiceDeskPlus"; //No I18N
					String description = "<html><head></head><body> Hi, <br><br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; We are willing to get AMS as XML file. Consider this email as a request for AMS XML file and provide us the AMS. Mentioned below are our license details.<br>"; //NO I18N
					description += licensedetails; //No I18N
					description += "</body></html>"; //No I18N
					try{
						String messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, description, emails, contentType);
						// value becomes success only when a message id comes back. A null id
						// leaves value null and message '-', and the CC and notes line is still
						// appended below.
						if(messageID != null)
						{
							value = "success";
							type = 2;
							message = "Request for AMS XML file has been sent successfully.\n"; //No I18N

						}
					} catch(ServiceDeskException sde){
						logger.log(Level.INFO, "Exception occured while sending mail", new Object[]{sde.getErrorCode(), sde.getMessage()});
						sde.printStackTrace();
						value = "failed";
						type = 1;
						cause = sde.getLocalizedMessage();
						message = "Request for AMS XML file has failed to send.\n"; //No I18N
					}
					catch(Exception ex){
						logger.log(Level.INFO, "Exception occured", ex.getMessage());
						value = "failed";
						type = 1;
						cause = ex.getLocalizedMessage();
						message = "Request for AMS XML file has failed to send.\n"; //No I18N
					}
					// The CC list and notes are added to the log text whether or not the mail went
					// out.
					message += "CC Address : "+emails+",\nComments : "+comments; //No I18N
					logTitle = "Update AMS"; //No I18N
				}
				else if("renewAMS".equals(mailType)) //No I18N
				{
					try{
						
						// The remaining days choose the wording: positive gives 'is about to
						// expire in N days', zero 'expires today', negative 'has expired'.
						// Example: 5 gives 'is about to expire in 5 days'.
						String days =String.valueOf(wield.getRemainingDaysForModule("AMS"));
						String messageContent = "";
						if(Integer.valueOf(days)>0)
						{
							messageContent = "is about to expire in " + days +" days";
						}
						else if(Integer.valueOf(days)==0)
						{
							messageContent = "expires today"; //No I18N
						}
						else
						{
							messageContent = "has expired"; //No I18N
						}
						String title = "AMS Renewal for ServiceDesk Plus "; //No I18N
						String description = "<html><head></head><body> Hi, <br><br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; AMS license for our ServiceDesk Plus application "+ messageContent + ". We would like to renew the license for the same. Mentioned below are our license details.<br>"; //NO I18N
						description += licensedetails;
						description += "</body></html>"; //No I18N
						String messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, description, emails, contentType);
						if(messageID != null)
						{
							value = "success";
							type = 2;
							message = "AMS License Renewal Request has been sent successfully.\n"; //No I18N

						}
					} catch(ServiceDeskException sde){
						logger.log(Level.INFO, "Exception occured while sending mail", new Object[]{sde.getErrorCode(), sde.getMessage()});
						sde.printStackTrace();
						value = "failed";
						type = 1;
						cause = sde.getLocalizedMessage();
						message = "AMS License Renewal Request has failed to send.\n"; //No I18N
					}
					catch(Exception ex){
						logger.log(Level.INFO, "Exception occured", ex.getMessage());
						value = "failed";
						type = 1;
						cause = ex.getLocalizedMessage();
						message = "AMS License Renewal Request has failed to send.\n"; //No I18N
					}
					message += "CC Address : "+emails+",\nComments : "+comments; //No I18N
					logTitle = "AMS Renewal"; //No I18N
				}
				// Logged under the title chosen above, with the outcome text, cause and type.
				ServiceDeskUtil.getInstance().populateSystemLog(logTitle,"-",message,cause,type, 4);
			}
			else {
				value = "Not Authorized"; //No I18N
			}
			PrintWriter out = response.getWriter();
		    out.print(value);
		    out.close();
			return;
		}
		else if("hideAMSUpdateBand".equals(action.trim())) //No I18N
		{
			response.setContentType("text/plain"); //No I18N
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) //No I18N
			{
				try {
					// Turns the band off for all users through global config. If the update
					// throws, value stays null and 'null' is printed.
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AMSUpdateBand","LicenseReminder","false"); //NO I18N
					value = "success";
				} catch(Exception ex) {
					logger.log(Level.INFO, "Exception occurs while updating AMSUpdateBand parameter in DB");
					ex.printStackTrace();
				}
			}
			else {
				value = "Not Authorized"; //No I18N
			}
			PrintWriter out = response.getWriter();
		    out.print(value);
		    out.close();
			return;
		} else if("disableAdminAuditScheduleBanner".equals(action))
        {
            // Switches off the banner preview in global config; no reply body is written.
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("BANNER_PREVIEW","ADMIN_HISTORY","false");
            return;
        }
	    else if("getFileProtectionSettings".equals(action))
	    {
	    	JSONObject jsonResponse = new JSONObject();
			JSONObject gdprObj = new JSONObject();
			// isFileProtectionRequired returns text, which is parsed so the JSON holds a boolean;
			// anything other than 'true' becomes false.
			gdprObj.put("FILE_PROTECTION_ENABLED", Boolean.parseBoolean(PIIUtil.getInstance().isFileProtectionRequired()));
	    	gdprObj.put("FILE_PROTECTION_PASSWORD", PIIUtil.getInstance().getCommonFileProtectPassword());
			jsonResponse.put("GDPR",gdprObj);	    	
	    	value = jsonResponse.toString();
	    	PrintWriter out = response.getWriter();
	    	out.print(value);
	    	response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-Disposition", "attachment; filename=response.json");
	    	out.close();
	    	return;
	    }
		else if("updatePrivacySettings".equals(action))
		{
            JSONObject statusObj = new JSONObject();
            String privacySettings = request.getParameter("PrivacySettings");
            // PrivacySettings must hold PRIVACYSETTINGS.GDPR. Parse errors happen before the try
            // and escape to the outer handler.
            JSONObject privacyObj = new JSONObject(privacySettings);
            privacyObj = privacyObj.getJSONObject("PRIVACYSETTINGS");
            JSONObject gdprObj = privacyObj.getJSONObject("GDPR");
            try {
                // STATUS holds whatever updateGDPRSettings returned, or false when it threw.
                statusObj.put("STATUS", PIIUtil.getInstance().updateGDPRSettings(gdprObj));
            } catch(Exception e) {
                statusObj.put("STATUS", false);
            }
            value = statusObj.toString();
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            response.setHeader("Content-Disposition", "attachment; filename=privacySettings.json");
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
            return;
		}
		else if("updateFileProtectionSettings".equals(action)){
			String filePrtoectSettings = request.getParameter("FileProtectionSettings");
			JSONObject fileProtect = new JSONObject(filePrtoectSettings);
			// The password arrives RSA-encrypted and is replaced by its decrypted value before
			// saving. Decryption runs outside the try, so a failure there escapes to the outer
			// handler.
			fileProtect.put("FILE_PROTECTION_PASSWORD", com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(fileProtect.getString("FILE_PROTECTION_PASSWORD")));
			boolean fileProtectStatus;
			try{
				PIIUtil.getInstance().saveFileProtectData(fileProtect);
				fileProtectStatus=true;
			}catch(Exception e){
				fileProtectStatus = false;
				logger.log(Level.SEVERE,"Exception while updating file protection settings");
				e.printStackTrace();
			}
			JSONObject responseObj = new JSONObject();
			if(fileProtectStatus){
				responseObj.put("status", "success");
			}else{
				responseObj.put("status", "failure");
			}
			response.setContentType("application/json");
			response.setHeader("Content-Disposition", "attachment; filename=fileProtectionSettings.json");
			response.setCharacterEncoding("UTF-8");
	    	PrintWriter out = response.getWriter();
	    	out.write(responseObj.toString());
			out.close();
			return;    
		}else if (action != null && action.trim().equals("fetchProductWithDoubleValue"))
		{
                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    // The repeated requestIds parameter is passed as an array.
                    String message = new POUtil().fetchProductWithDoubleValue(request.getParameterValues("requestIds") );
                    out.print(message);
                    out.close();
                    return;

                }else if (action != null && "saveMapsConfiguration".equals(action))
		{
                    JSONObject returnValue = new JSONObject();
		    try{
			SDResourceBundle bnd = new SDResourceBundle(request);
		        Boolean isEnabled = Boolean.valueOf(request.getParameter("isEnabled"));
			Boolean isGMapsEnabled = Boolean.valueOf(request.getParameter("isGmapsEnabled"));
			String description = "";
			JSONObject userAuditObject = new JSONObject();
			userAuditObject.put("module" , "maps");
			userAuditObject.put("mode" , "application");
			// Enabling turns Maps on, then either stores the given API key with the key-based
			// provider flag on, or clears the key with the flag off. Disabling only turns Maps off
			// and leaves the flag and key untouched. Each path records a user audit entry.
			if(isEnabled){
			    GlobalConfigUtil.getInstance().updateGlobalConfigValue("Enabled","Maps","true");
			    if(isGMapsEnabled){
				// apikey is required when the provider flag is on; a missing value throws and the
				// reply becomes Failed.
				String apikey = request.getParameter("apikey").toString();
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("Enabled","Google_Maps","true");
				addOrUpdateGoogleAPIKey(apikey);
				description = bnd.getString("sdp.admin.map.google_map.enabled");
			    }
			    else{
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("Enabled","Google_Maps","false");
				addOrUpdateGoogleAPIKey("");
				description = bnd.getString("sdp.admin.map.zoho_map.enabled");
			    }
			    userAuditObject.put("action","Enable");
			}
			else{
			    GlobalConfigUtil.getInstance().updateGlobalConfigValue("Enabled","Maps","false");
			    description = bnd.getString("sdp.admin.map.disabled");
			    userAuditObject.put("action","Disable");
			}
			UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
			returnValue.put("statusmessage", "success");
			returnValue.put("description", description);
		    }
		    catch(Exception e){
			e.printStackTrace();
			returnValue.put("statusmessage", "Failed");
			returnValue.put("description","Error occurred while saving Maps Configuration!");
		    }
		    response.setContentType("application/json");
		    response.setCharacterEncoding("UTF-8");
		    response.setHeader("Content-disposition", "attachment; filename=response.json");
		    PrintWriter out = response.getWriter();
		    out.print(returnValue.toString());
		    out.close();
		    return;
		}
		else if ("convertExcelToJson".equals(action)){
		    response.setContentType("application/json");
		    response.setCharacterEncoding("UTF-8");
		    // The uploaded files are placed on the request under MULTIPART_FORM_REQUEST before
		    // this servlet runs. Only the first file is parsed, and each sheet becomes an entry in
		    // 'sheets'. Without an upload the reply is empty.
		    List<UploadedFileItem> uploadedFiles = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
			if (uploadedFiles != null) {
				UploadedFileItem uploadedItem = uploadedFiles.get(0);
				File excelFile = uploadedItem.getUploadedFile();
				if (excelFile != null) {
									// The upload is recorded with request path, name, size,
									// location, user and client IP before parsing.
									SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), excelFile.getName(), excelFile.length(), excelFile.getCanonicalPath(), ServiceDeskUtil.getInstance().getUserId(), ImageUtil.UploadEntity.request_option_pictures.name, SDPAPIUtil.getClientIP(request), true);
		    		JSONArray sheetsJSON = XLSParser.parseXLSToJSON(excelFile);
		    		JSONObject toRet = new JSONObject().put("sheets", sheetsJSON);
		    		PrintWriter out = response.getWriter();
		    		out.print(toRet);
			}
		}
		    return;
		}
		else if ("hideSLANonProcessedMsg".equalsIgnoreCase(action)) {
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            try {
                // The preference is stored per user; the reply is success or the failure message.
                ServiceDeskUtil.getInstance().setUserPreference(request, "hideSLANonProcessedMsg", "true");
                out.print("success");
            } catch (Exception e) {
                e.printStackTrace();
                out.print("Failure : " + e.getMessage());
            }
            out.close();
            return;
        }
		else if ("hideSLAEscMigrationMsg".equalsIgnoreCase(action)) {
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            try {
                ServiceDeskUtil.getInstance().setUserPreference(request, "hideSLAEscMigrationMsg", "true");
                out.print("success");
            } catch (Exception e) {
                e.printStackTrace();
                out.print("Failure : " + e.getMessage());
            }
            out.close();
            return;
        }
	    else if("updatePwdPolicy".equals(action))
	    {
	    	response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
	    	JSONObject pwd_Policy = new JSONObject(request.getParameter("input_data"));
	    	SecuritySettingsUtil securitySettingsUtil=new SecuritySettingsUtil();
	    	// getUpdatePasswordPolicy both validates and saves; its JSON is printed as returned.
	    	JSONObject jsonResponse = securitySettingsUtil.getUpdatePasswordPolicy(pwd_Policy);
	    	PrintWriter out = response.getWriter();
	    	out.print(jsonResponse);
			out.close();
			return;
	    }
		else if("hideDCContentMsg".equals(action)) {
			PrintWriter out = response.getWriter();
			try {
				// Switches off the success header in the endpoint-bundling parameters. Errors are
				// only printed, and the writer is closed empty.
				DCBundlingUtil.getInstance().setDCParameter("SHOW_HEADER_SUCCESS","false");
			}catch(Exception e) {
				e.printStackTrace();
			}
			out.close();
			return;
		}
		else if("closeDCHeaderMsg".equals(action)) {
			try {
				// The preference key is the operation parameter itself, set to 'false'; no reply
				// is written.
				String operation = request.getParameter("operation");
				ServiceDeskUtil.getInstance().setUserPreference(request, operation, "false");
			}catch(Exception e) {
				e.printStackTrace();
			}
			return;
		}
		else if("saveThemes".equals(action)) {
			// When helpdesk database operations are not allowed, this branch has no return, so
			// control reaches the end of doPost with nothing written.
			if(MDHSettings.getInstance().canAllowHelpdeskDBOperations()){
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-Disposition", "attachment; filename=response.json");
				JSONObject colors = new JSONObject(request.getParameter("input_data"));
				String result = CSSUtil.getInstance().applyCustomizedCssSettings(colors);
				PrintWriter out = response.getWriter();
				out.print(result);
				response.setContentType("application/json");
				out.close();
				return;
			}
		}else if("updateHeaderImage".equals(action)) {
			PrintWriter out = response.getWriter();
			// updateHeaderImage catches its own errors and always returns success and message.
			String result = updateHeaderImage(request).toString();
			out.print(result);
			response.setContentType("application/json");
			response.setHeader("Content-Disposition","attachment; filename=response.json");
			out.close();
			return;
		}else if ("haConfig".equals(action)) {
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
			JSONObject jsonResponse = new JSONObject(request.getParameter("haConfig"));
			// haSetupProcess returns the text that is printed to the client.
			value = SDPHAUtil.getInstance().haSetupProcess(jsonResponse);
			// The cached HA config is dropped so the next getHAConfig read in doGet builds it
			// again from the stored values.
			CacheManager.getCacheRepository().removeCachedData("HA_getHAConfig");
			logger.log(Level.INFO,"removed cached data in gethaconfig action");
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
			return;
		}else if ("haConfig_repl".equals(action)) {
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
			String primary_server_IP=SDPHAUtil.getInstance().getHAConfigValue("PRIMARY_IP");
			String secondary_server_IP=SDPHAUtil.getInstance().getHAConfigValue("SECONDARY_IP");
			logger.log(Level.INFO,"primary server ip in DB:");
			logger.log(Level.FINE, primary_server_IP);

			// Replication setup runs only when a primary IP is already stored and both submitted
			// IPs equal the stored ones. Otherwise a localized message says which check failed,
			// and it is also logged as SEVERE.
			if (primary_server_IP != null && (!primary_server_IP.isEmpty())) {
				JSONObject jsonResponse = new JSONObject(request.getParameter("haConfigRepl"));
				if (primary_server_IP.equals(jsonResponse.getString("primary_server_IP")) && secondary_server_IP.equals(jsonResponse.getString("secondary_server_IP"))) {
					value = SDPHAUtil.getInstance().haSetupProcess(jsonResponse);
					// Drops the cached replication config so the next read builds it again.
					CacheManager.getCacheRepository().removeCachedData("HA_getHAConfigrepl");
					logger.log(Level.INFO,"removed cached data in gethaConfig_repl action");
				}
				else{
					SDResourceBundle bnd = new SDResourceBundle(request);
					value = bnd.getString("sdp.fos.ui.sameip.check");
					logger.log(Level.SEVERE, value);
				}
			}
			else{
				SDResourceBundle bnd = new SDResourceBundle(request);
				value = bnd.getString("sdp.fos.ui.replication.check");
				logger.log(Level.SEVERE, value);
			}
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
			return;
		}
        else if("testAndSaveSolarwindsServerDetails".equals(action) && ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.isMSPOrSCP())
        {
        	// Allowed only with the Assets module on, for SDAdmin users, outside MSP and SCP. The
        	// password arrives encrypted, is decrypted and passed on, and is left out when absent.
        	// The client's agent and IP travel separately in paramMap.
        	JSONObject responseJson = new JSONObject();
        	response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-disposition", "attachment; filename=testAndSaveSolarwindsServerDetails.json");
			try {
				JSONObject updateJSON = new JSONObject();
	            updateJSON.put("SERVER_NAME", request.getParameter("serverName"));
	            updateJSON.put("USER_NAME", request.getParameter("userName"));
	            String passwd = request.getParameter("password");
	            if(passwd!=null){
		            passwd = SDAuthUtil.getSDAuthHandler().decryptPassword(passwd);
		            updateJSON.put("PASSWORD", passwd);
				}
	            updateJSON.put("start_date", request.getParameter("startDate"));
	            updateJSON.put("repeat_freq", request.getParameter("repeatFreq"));
	            updateJSON.put("isCheckBoxEnable", request.getParameter("isCheckBoxEnable"));

	            String userAgent = request.getHeader("user-Agent");
                JSONObject paramMap = new JSONObject();
                if(userAgent != null){
                    // Note the key names: user_Agent and ip_Address here, while the removal branch
                    // below uses user_Agent and ip_address.
                    paramMap.put("user_Agent", userAgent);
                }
                String ipAddress = request.getRemoteAddr();
                if(ipAddress != null){
                    paramMap.put("ip_Address", ipAddress);
                }
	            // testSSLAndSave checks the connection and saves the settings, returning the
	            // status JSON that is printed.
	            responseJson = new SolarwindsUtil().testSSLAndSave(updateJSON,paramMap);
			}
			catch (Exception e) {
				responseJson = new JSONObject().put("status", "Failure");
				e.printStackTrace();
			}
            PrintWriter out = response.getWriter();
            out.print(responseJson);
            out.close();
            return;
        }
		else if ("removeSolarwindsSettings".equals(action) && ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			JSONObject responseJson = new JSONObject();
        	response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-disposition", "attachment; filename=removeSolarwindsSettings.json");
			try {
				JSONObject paramMap = new JSONObject();

                String userAgent = request.getHeader("user-Agent");
                if(userAgent != null){
                    paramMap.put("user_Agent", userAgent);
                }
                String ipAddress = request.getRemoteAddr();
                if(ipAddress != null){
                    paramMap.put("ip_address", ipAddress);
                }
                String msg = new SolarwindsUtil().removeServerDetails(paramMap);
                responseJson = new JSONObject();
                // status is true whenever the removal returned. A msg key is added only when the
                // result is not 'Success', compared without case.
                if(!msg.equalsIgnoreCase("Success")){
                    responseJson.put("msg", msg);
                }
				responseJson.put("status",true);
			}
			catch (Exception e) {
				responseJson = new JSONObject().put("status", false);
				e.printStackTrace();
			}
            PrintWriter out = response.getWriter();
            out.print(responseJson);
            out.close();
            return;
		}
		else if("applyAdvanceTrialLicense".equals(action) && ServiceDeskUtil.getInstance().isServiceDeskBuild())
		{
            PrintWriter out = response.getWriter();
			JSONObject jsonResponse = new JSONObject();
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-disposition", "attachment; filename=advanceTrial.json");
			// Only service desk builds reach this branch; status is whatever
			// applyAdvanceTrialLicense returns for the request.
			jsonResponse.put("status",MDHLicense.getInstance().applyAdvanceTrialLicense(request));
			out.print(jsonResponse.toString());
			out.close();
			return;
		}
        else if("cancelTrial".equals(action) && ServiceDeskUtil.getInstance().isServiceDeskBuild())
		{
            PrintWriter out = response.getWriter();
			response.setContentType("application/json");
          	response.setCharacterEncoding("UTF-8");
          	// cancelTrial is called with false, and its license status JSON is printed as
          	// returned.
          	JSONObject licenseStatus = MDHLicense.getInstance().cancelTrial(false);
          	response.setHeader("Content-disposition", "attachment; filename=cancelTrial.json");
          	out.print(licenseStatus.toString());
            out.close();
            return;
		}
        else if("whatsnew_lastslide".equals(action)){
              HttpSession session = request.getSession();
              String slideID = request.getParameter("slide");
              String version = request.getParameter("version");
              // The last slide seen is stored per session and version; the reply is success or
              // failure.
              Boolean update = WhatsNewUtil.getInstance().updateLastSlide(session, slideID, version);
              String status = (update) ? "success" : "failure";
              JSONObject responseJson = new JSONObject().put("status", status);
              PrintWriter out = response.getWriter();
              response.setHeader("Content-disposition", "attachment; filename=response.json");
              response.setCharacterEncoding("UTF-8");
              response.setContentType("application/json");
              out.print(responseJson);
              out.close();
              return;
          }
		else if("updateMobileFAFRConfig".equals(action)){
			PrintWriter out = response.getWriter();
			// updateMobileFAFRConfig checks the admin role itself and always returns success and
			// message.
			String result = updateMobileFAFRConfig(request).toString();
			out.print(result);
			response.setContentType("application/json");
			response.setHeader("Content-Disposition","attachment; filename=response.json");
			out.close();
			return;
		}
		else if("getDCWarranty".equals(action))
		{
			final String methodName = "getDCWarranty";
			logger.log(Level.INFO, "Entered into {0} action", methodName);
			SDResourceBundle bnd = new SDResourceBundle(request);
			JSONObject responseJSON = new JSONObject();
			
			// entityId must be numeric. DiscoveryUtil writes the warranty details, or errors, into
			// responseJSON.
			Long entityId = Long.parseLong(request.getParameter("entityId"));
			if (entityId == null) {
				responseJSON.put("errorMessage", bnd.getString("sdp.warranty.entitynull"));
				logger.log(Level.INFO, "entityId is null");
			} else {
				DiscoveryUtil.getInstance().processDCResourceWarranty(entityId, responseJSON, bnd);
			}
			
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-disposition", "attachment; filename=dcWarranty.json");
			PrintWriter out = response.getWriter();
			out.print(responseJSON);
			out.close();
			return;
		}
      else
      {
                    // Every action not handled above, or turned away by a branch condition such as
                    // a missing role, ends at the error page with the invalid-parameter key.
                    new SDResourceBundle(request);
                    response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg="+"sdp.admin.invalidparam");
                    return;
      }
    }

    catch(Exception e)
    {
      // Only printed; no status code or body is set, so a branch that failed part-way leaves
      // whatever it had written.
      e.printStackTrace();
    }

    return;
  }

  
  /**
   * Looks up a value in a raw query string by prefix. It splits on '&' and, for each piece
   * starting with the name, URL-decodes the text between the first and second '='. The last
   * matching piece wins, and because the match is by prefix, asking for 'ids' also matches
   * 'idsAll=…'. Example: 'a=1&selectedColumnIds=3%2C4' with 'selectedColumnIds' gives '3,4'. A
   * null query string gives null.
   */
  protected String getFromParam(String param,String value)
    {
  String retValue=null;
  try
  {
    if( param!=null )
    {
      String[] params=param.split("&");
      if( params!=null )
      {
        for( int i=0; i<params.length; i++ )
        {
          if(params[i].startsWith(value))
          {
            String []split=params[i].split("=");
            if(split.length>=2){
              retValue=URLDecoder.decode(split[1],"UTF-8");
            }
          }
        }
      }
    }
  }
  catch(Exception e)
  {
    e.printStackTrace();
    logger.log(Level.SEVERE, "Exception while trying to parse parameter values");
  }
return retValue;
}

	/**
	 * Entry point for the GET actions, mostly reads. Unlike doPost, there is no credential reload
	 * first. The first chain returns from each branch; a second chain starts at
	 * calculateSoftwareCompliance; the search actions are grouped under one check; a third chain
	 * handles the rest and ends at the error page for unknown actions.
	 */
	@Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            String action = request.getParameter("action");
            // The raw query string is kept for getFromParam.
            String param = request.getQueryString();
            String search = request.getParameter("search");
            String value = null;
            
            response.setCharacterEncoding("UTF-8");
            
            if (action != null && action.equals("CheckRequestSelectableUDFColumnsAllowedLimit"))
            {
                // Read from the raw query string with getFromParam rather than getParameter.
                String selectedIdsValues = getFromParam(param, "selectedColumnIds");
                JSONObject requestUDFColumnsCount = ReportDataUtil.getInstance().getRequestUDFColumnsCount(selectedIdsValues);
                PrintWriter out = response.getWriter();
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=requestUDFColumnsCount.json");
                out.print(requestUDFColumnsCount);
                out.close();
                return;
            }
            else if (action != null && action.equals("GetHeaderDetails"))
            {
            	PrintWriter out = response.getWriter();
            	// HeaderUtil builds the header data from the request, so the result depends on the
            	// logged-in user.
            	JSONObject headerDetails = HeaderUtil.getInstance().getHeaderJSON(request);
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=headerdetails.json");
                out.print(headerDetails);
                out.close();
                return;
            }
            else if (action != null && action.equals("GetSubModuleDetails"))
            {
            	PrintWriter out = response.getWriter();
            	JSONObject subModuleDetails = ServiceDeskUtil.getInstance().getSubModuleDetails();
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=headerdetails.json");
                out.print(subModuleDetails);
                out.close();
                return;
            }
            else if (action != null && action.equals("GetTemplateSettings"))
            {
            	PrintWriter out = response.getWriter();
            	JSONObject headerDetails = HeaderUtil.getInstance().getUserTemplateSettings();
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=templatesetting.json");
                out.print(headerDetails);
                out.close();
                return;
            }
            else if (action != null && action.equals("GetRecentItems"))
            {
            	PrintWriter out = response.getWriter();
            	JSONArray recentItems = HeaderUtil.getInstance().getRecentItems(request);
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=recentitems.json");
                out.print(recentItems);
                out.close();
                return;
            }
            else if(action != null && action.equals("getUEMProdName"))
            {
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=uemProdName.json");
                PrintWriter out = response.getWriter();
                JSONObject uemProdName = DCBundlingUtil.getInstance().getUEMProdName();
                out.print(uemProdName);
                out.close();
                return;
            }
			else if ("isBellNotifEntityExist".equals(action))
			{
				// moduleId must be numeric. The parse happens before the try, so a bad value
				// escapes to the outer handler.
				Long moduleId = Long.parseLong(request.getParameter("moduleId"));
				String notifyType = request.getParameter("notifyType");
				String module = request.getParameter("module");
				try
				{
					JSONObject responseData = new JSONObject();
					TechnicianSpaceUtil technicianSpaceUtil = TechnicianSpaceUtil.getInstance();
					boolean entityExists = technicianSpaceUtil.isBellNotifEntityIDExist(notifyType, moduleId);
					responseData.put("message", entityExists);
					// For requests that are not found as bell-notification targets, the reply also
					// says whether the request was archived.
					if("request".equalsIgnoreCase(module) && !entityExists)
					{
						boolean isArchiveRequest = technicianSpaceUtil.isArchieveWororder(moduleId);
						responseData.put("is_archieve_workorder", isArchiveRequest);
					}
					response.setContentType("application/json");
					response.setHeader("Content-disposition",
							"attachment; filename=bell_notif.json");
					PrintWriter out = response.getWriter();
					out.print(responseData);
					out.close();
					return;
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
            // A separate if chain starts here, so an isBellNotifEntityExist call whose try failed
            // also passes through this chain and the ones after it, ending at the final redirect.
            if ("calculateSoftwareCompliance".equals(action))
            {
            	// When the scheduled run is active, only 'compliance_running' is printed.
            	if (ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()) {
            		value = "compliance_running";
            		response.setContentType("text/plain");
    				response.setCharacterEncoding("UTF-8");
    				PrintWriter out = response.getWriter();
    				out.print(value);
    				out.close();
    				return;
            	}
				String[] tempSoftwareIds = request.getParameterValues("softwareId");
				Long[] softwareIds = null;
				// Unlike the POST action, explicit softwareId values are required; with none,
				// nothing runs. Otherwise allocation, suite rule, overall compliance and site
				// compliance (site count 1) run in order. The progress counter is not touched, and
				// no reply body is written.
				if (tempSoftwareIds != null && tempSoftwareIds.length > 0) {
					int i = 0;
					softwareIds = new Long[tempSoftwareIds.length];
					for (String tempSoftwareId : tempSoftwareIds)
					{
						softwareIds[i++] = Long.parseLong(tempSoftwareId);
					}
					CalculateCompliance compliance = new CalculateCompliance();
					compliance.updateAllocatedDetails(softwareIds);
					compliance.applySuiteScanRule(softwareIds);
					compliance.updateOverallSoftwareCompliance(softwareIds);
					compliance.updateSoftwareComplianceForSite(softwareIds, 1);
				}
            	return ;
            }
            else if("get_unlicensed_sw_installations".equals(action) || "search_user_or_workstation".equals(action))
            {
            	DataObject dObj = null;
				Long swId = null;
				Long siteId = null;
            	// department is optional and licenseID is required. Each guard below returns with
            	// only headers set, so a caller that is turned away gets an empty XML reply.
            	Long deptId = request.getParameter("department") == null ? null : new Long (request.getParameter("department"));
            	Long licenseID = new Long (request.getParameter("licenseID"));
            	SDResourceBundle bnd = new SDResourceBundle(request);
                response.setContentType("text/xml");
                response.setHeader("Content-Disposition", "attachment; filename=unlicensed_sw_installations.xml");
                response.setCharacterEncoding("UTF-8");
                // A department of -1 skips the department check.
                if(deptId != null && deptId != (-1L) && !DepartmentApiUtil.getInstance().isUserAllowedForDepartment(0l, deptId)){
                	return;
                }
               
                if(SoftwareUtil.getInstance().isLicenseDisposed(licenseID)){
                 	
                	return;
                }
                
                if(request.getParameter("site")!=null)
               	{
                	siteId = new Long(request.getParameter("site"));
                	// For restricted users, a site of -2 also needs the 'Resources not in any
                	// site' role, and every site, -2 included, must pass siteTechAccessibility.
                	if(siteId == -2L && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
                		return;
                	}
                	if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)){
                	
                		return;
                	}
				}
                 // A restricted user must be able to see the license itself; -1 skips this check.
                 if(licenseID!=null && (licenseID != -1 && ServiceDeskUtil.getInstance().isRestrictedAccess() && !(com.calvodex.sdpod.v3api.utils.AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseID)))){ 
                
            	  return;
			  }
                if(request.getParameter("swId") != null){
                	// Server software cannot be searched this way. serverSWProduct must come with
                	// swId, and a match prints a localized refusal inside a data element.
                	if(new SoftwareUtil().isServerSoftware(new Long(request.getParameter("swId")), new Long(request.getParameter("serverSWProduct")))) {
	                	PrintWriter out = response.getWriter();
	    				out.print("<data>"+bnd.getString("sdp.software.CALDetails.ServerSoftware.notAllowed.search")+"</data>");
	    				out.close();
	    				return;
                	}
					swId = new Long (request.getParameter("swId"));
					
	                if (request.getParameter("licenseOption") != null && swId != null)
	                {
	                	Long licenseOption = new Long(request.getParameter("licenseOption"));
	                	
	                	// The 'Per Seat - User' option lists unlicensed users; any other option
	                	// lists unlicensed installations.
	                	if("Per Seat - User".equals(new SoftwareUtil().getLicenseOptionName(licenseOption)))
	                	{
	                		dObj = new SoftwareUtil().getUnLicensedUsers(swId, deptId, siteId, licenseID, request.getParameter("searchText"));
	                	}
	                	else
	                	{
	                		dObj = new SoftwareUtil().getUnLicensedInstallations(swId, deptId, siteId, licenseID,request.getParameter("searchText"));
	                	}
	                }
	                else if(swId != null)
	                {
	                	dObj = new SoftwareUtil().getUnLicensedInstallations(swId, deptId, siteId, licenseID, request.getParameter("searchText"));
	                }
                }
				else if(request.getParameter("compId") != null){
					// With compId instead of swId, the software id is resolved from the component.
					// If none is found, dObj stays null and the no-data text is sent.
					swId = new SoftwareUtil().getSoftwareId(new Long(request.getParameter("compId")));
					if(swId != null){
						dObj = new SoftwareUtil().getUnLicensedInstallations(swId, deptId, siteId, licenseID, request.getParameter("searchText"));
					}
				}
                if(dObj != null && !dObj.isEmpty())
                {
                	// XML is sent only when user or resource rows are present; any other content
                	// counts as no data.
                	if(dObj.containsTable("AaaUser") || dObj.containsTable("Resources"))
                	{
                		Do2XmlConverter.transform(dObj, response.getOutputStream(),"data", true, null, false, "UTF-8");
                	}
                	else
                	{
                		PrintWriter out = response.getWriter();
        				out.print("<data>"+bnd.getString("sdp.inventory.addNewSWLicense.filter.nodatafoundmsg")+"</data>");
        				out.close();
                	}
        		}
        		else
        		{
        			PrintWriter out = response.getWriter();
    				out.print("<data>"+bnd.getString("sdp.inventory.addNewSWLicense.filter.nodatafoundmsg")+"</data>");
    				out.close();
        		}
                return;
            }
            else if ("fetchLicenseTypes".equals(action))
            {
            	Long swManufacturer = new Long (request.getParameter("swManufacturer"));
            	DataObject dObj = new SoftwareUtil().getSoftwareLicenseType(swManufacturer, null);
            	if(dObj.containsTable("SoftwareLicenseTypes"))
            	{
            		Row row = null;
            		String i18n = null;
            		SDResourceBundle bnd = new SDResourceBundle(request);
            		Iterator it = dObj.getRows("SoftwareLicenseTypes");
            		while(it.hasNext())
            		{
            			row = (Row) it.next();
            			try
            			{
            				// DISPLAYNAME is treated as a resource key; when the bundle has no
            				// such key, the stored text is kept. Rows are changed only in this
            				// DataObject, for the reply.
            				i18n = bnd.getString((String)row.get("DISPLAYNAME"));
            			}
            			catch(Exception e)
            			{
            				i18n = (String)row.get("DISPLAYNAME");
            			}
            			row.set("DISPLAYNAME", i18n);
            			dObj.updateRow(row);
            		}
            	}
                response.setContentType("text/xml");
                response.setHeader("Content-disposition", "attachment; filename=fetchLicenseTypes.xml");
                response.setCharacterEncoding("UTF-8");
            	if(dObj.size("SoftwareLicenseTypes") > 0)
            	{
            		Do2XmlConverter.transform(dObj, response.getOutputStream(),"data", true);
            	}
            	else
            	{
            		SDResourceBundle bnd = new SDResourceBundle(request);
	                PrintWriter out = response.getWriter();
	                out.print("<data>"+bnd.getString("sdp.admin.swlicensetypes.notypefound")+"</data>");
	    			out.close();
	                
            	}
            	return;
            }
            else if ("fetchLicenseOption".equals(action))
            {
            	Long licenseTypeId = new Long (request.getParameter("licenseTypeId"));
            	DataObject dObj = new SoftwareUtil().getSoftwareLicenseOptions(licenseTypeId);
            	DataObject dObjlt= new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(licenseTypeId);
            	// Options and the type's own details are merged so one XML holds both; the no-data
            	// text is sent only when both are empty.
            	dObj.merge(dObjlt);
                response.setContentType("text/xml");
                response.setHeader("Content-disposition", "attachment; filename=fetchLicenseOption.xml");
                response.setCharacterEncoding("UTF-8");
            	if(dObj.size("SoftwareLicenseOptions") > 0 || dObj.size("SoftwareLicenseTypes") > 0)
            	{
            		Do2XmlConverter.transform(dObj, response.getOutputStream(),"data", true);
            	}
            	
            	else
            	{
            		SDResourceBundle bnd = new SDResourceBundle(request);
	                PrintWriter out = response.getWriter();
	                out.print("<data>"+bnd.getString("sdp.admin.swlicenseoptions.notfound")+"</data>");
	    			out.close();
            	}
            	return;
            }
            else if ("edit_software_license_type".equals(action))
            {
            	// Only SDAdmin users get content; others get an empty reply.
            	if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
          		{
            	Long licenseTypeId = new Long (request.getParameter("licenseTypeId"));
            	DataObject ltypeObj=new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(licenseTypeId);
            	DataObject loption = new SoftwareUtil().getSoftwareLicenseOptions(licenseTypeId);
            	ArrayList list = null;
            	if(ltypeObj.containsTable("SoftwareLicenseTypes"))
            	{
	            	Row row = ltypeObj.getRow("SoftwareLicenseTypes");
	            	Long createdBy = (Long)row.get("CREATEDBY");
            	
            		// A type with a null CREATEDBY is refused with status 500 and no body.
            		if(createdBy==null)
            		{
            		
	                	response.setStatus(500);
	                	response.setContentType("text/html");
	                	response.setCharacterEncoding("UTF-8");
	                	return;
            		}
          		}
            	if(loption.containsTable("SoftwareLicenseOptions"))
            	{
            		Row row = null;
            		list = new ArrayList();
            		Iterator it = loption.getRows("SoftwareLicenseOptions");
	            	while(it.hasNext())
	            	{
	            		row = (Row) it.next();
	            		list.add((Long)row.get("LICENSEOPTIONID"));
	            	}
            	}
            	if(list != null)
            	{
            		// Loads every license that uses any of the options, then removes each used
            		// option from the list, leaving only unused ones.
            		DataObject tmpoptions = DataAccessUtil.getInstance().get("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses","LICENSEOPTIONID"), list.toArray(), QueryConstants.IN));
            		if(tmpoptions.containsTable("SoftwareLicenses"))
            		{
            			Row row = null;
            			Iterator it = tmpoptions.getRows("SoftwareLicenses");
                		while(it.hasNext())
                		{
                			row = (Row) it.next();
                			if(list.contains((Long)row.get("LICENSEOPTIONID")))
                			{
                				list.remove(list.indexOf((Long)row.get("LICENSEOPTIONID")));
                			}
                		}
            		}
            	}
            	if(list != null && list.size() > 0)
            	{
            		// The header value starts with two commas and ends with one. Example: unused
            		// ids 5 and 9 give ',,5,9,'.
            		String listValue = ",";
            		for(Object obj:list)
            		{
            			listValue= listValue + "," + obj ;
            		}
            		listValue = listValue + ",";
            		response.addHeader("unusedoptions", listValue);
            	}
            	response.addHeader("licenseTypeId", licenseTypeId.toString());
            	DataObject tmptypeused = DataAccessUtil.getInstance().get("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses","LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL));
            	// licensetypeusage is added only when some license uses this type; otherwise the
            	// header is absent.
            	if(tmptypeused.containsTable("SoftwareLicenses"))
            	{
            		response.addHeader("licensetypeusage", "true");
            	}
            	response.setContentType("text/xml");
                response.setHeader("Content-disposition", "attachment; filename=edit_software_license_type.xml");
                response.setCharacterEncoding("UTF-8");
                ltypeObj.merge(loption);
                if(ltypeObj.containsTable("SoftwareLicenseTypes"))
                {
                	Do2XmlConverter.transform(ltypeObj, response.getOutputStream(),"data", true);
                }
            	
          		}
            	return;
            }
            else if("get_associated_site_users".equals(action))
            {
            	Long siteId = null;
            	
            	if(request.getParameter("siteId")!=null && !"".equals(request.getParameter("siteId")))
                {
            		siteId = new Long(request.getParameter("siteId"));
                    // Same site guards as the unlicensed-installation branch.
                    if(siteId == -2L && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
                    	return;
                    }
                    if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)){
                	
                    	return;
                    }
                }
            	DataObject dObj = null;
            	if(siteId!=null)
            	{
            	    dObj = AssetUtil.getInstance().getSiteUsersList(new Long[]{siteId});
            	}
            	else
            	{
            		// Without a site, unrestricted users get all sites by passing null, restricted
            		// users get their own sites, and a restricted user with no sites gets nothing.
            		Long[] sites = null;
            		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            			Map userSites = new SoftwareUtil().getUserSites();
            			if(userSites.size() <= 0){
            				
            				return;
            			}
            			sites = new Long[userSites.size()];
            			int i = 0;
            			Iterator it = userSites.keySet().iterator();
            			while(it.hasNext()){
            				sites[i++] = (Long) it.next();
            			}
            		}
            		dObj = AssetUtil.getInstance().getSiteUsersList(sites);
            	}
            	if (dObj!=null && !dObj.isEmpty()) {
            		response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					Do2XmlConverter.transform(dObj,response.getOutputStream(),"data",true);
            	}
            	return;
			} 
            else if ("get_associated_site_depts".equals(action))
            {
            	Long [] sites = null;
            	if(request.getParameter("siteId")!=null)
            	{
            		Long siteId = new Long(request.getParameter("siteId"));
            		if(siteId == -2L && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
            			
            			return;
            		}
            		if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)){
                	
            			return;
            		}
            		sites =  new Long[]{siteId};
            	}
            	
            	// Restricted users who send no site are limited to their own sites; unrestricted
            	// ones pass null for all sites.
            	if(sites == null && ServiceDeskUtil.getInstance().isRestrictedAccess()){
	    			Map<Long,String> userSites = SoftwareUtil.getInstance().getUserSites();
	    			if(userSites.size() <= 0){
	    				
	    				return;
	    			}
	    			sites = new Long[userSites.size()];
	    			int i = 0;
	    			Iterator it = userSites.keySet().iterator();
	    			while(it.hasNext()){
	    				sites[i++] = (Long) it.next();
	    			}
	    		}
            	
            	
				DataObject dObj = AssetUtil.getInstance().getSiteDeptList(sites);
				if (dObj!=null && !dObj.isEmpty()) {
						
					Iterator it=dObj.getRows("DepartmentDefinition");
					String deptName="";
					while(it.hasNext()){
						Row row=(Row)it.next();
						deptName=(String)row.get("DEPTNAME");
						// A name gets ', ' and the site name appended when the site id is set and
						// non-zero. Example: 'Finance' in site 'East' becomes 'Finance, East'.
						if(row.get("SITEID") != null && ((Long)row.get("SITEID")) != 0l) {
							deptName=deptName+", "+ServiceDeskUtil.getInstance().getSiteName((Long)row.get("SITEID"));
						}
						row.set("DEPTNAME",deptName);
						dObj.updateRow(row);
					}
					
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					Do2XmlConverter.transform(dObj,response.getOutputStream(),"data",true, null, false, null);
				}
				return;
			} 
            else if("get_swtype_details".equals(action))
            {
            	String swtypeid = request.getParameter("swtypeid");
            	DataObject data= new SoftwareInfoUtil().getSwTypeDetails(swtypeid);
            	response.setContentType("text/xml");
            	response.setHeader("Content-disposition", "attachment; filename=swtypedetails.xml");
    			response.setCharacterEncoding("UTF-8");
    			Do2XmlConverter.transform(data,response.getOutputStream(),"data",true);
    			return;
            }
            else if("get_swcategory_details".equals(action))
            {
            	String swcategoryid = request.getParameter("swcategoryid");
            	DataObject data= new SoftwareInfoUtil().getSWCategoryDetails(swcategoryid);
            	response.setContentType("text/xml");
            	response.setHeader("Content-disposition", "attachment; filename=swcategorydetails.xml");
    			response.setCharacterEncoding("UTF-8");
    			Do2XmlConverter.transform(data,response.getOutputStream(),"data",true);
    			return;
            }
            else if(action != null && action.trim().equals("getSoftwareComplianceProgress"))
            {
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                // Otherwise prints the counter that the POST compliance actions reset to 0 and set
                // to -1 on failure.
                if (ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()) {
                	out.print ("compliance_running");
                } else {
                	out.print (CalculateCompliance.getCalculatecomplianceCount());
                }
                out.close();
                return;
            }
            else if("get_installed_ws".equals(action))
            {
            	Long productId = new Long (request.getParameter("productId"));
            	// productId must be positive; otherwise nothing is written.
            	if (productId != null && productId > 0L)
				{
					Long siteId = new Long (request.getParameter("siteId"));
					DataObject dObj = null;
					if(siteId == -2L && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
	        			
						return;
	        		}
					// For restricted users, -1 is expanded to the list of their sites; a
					// restricted user with no sites gets nothing.
					if(siteId == -1L && ServiceDeskUtil.getInstance().isRestrictedAccess()){
						Map userSites = new SoftwareUtil().getUserSites();
						if(userSites.size() <= 0){
						
							return;
						}
						Long [] allSites = new Long[userSites.size()];
						int i = 0;
						Iterator it = userSites.keySet().iterator();
						while(it.hasNext()){
							allSites[i++] = (Long) it.next();
						}
						dObj = new SoftwareUtil().getInstalledWorkstations(productId, allSites);
					}
					else
					{
						// Any single site must be accessible to a restricted user.
						if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)){
		                	
		            		return;
		            	}
						dObj = new SoftwareUtil().getInstalledWorkstations(productId, siteId);
					}
					response.setContentType("text/xml");
		            response.setHeader("Content-disposition", "attachment; filename=workstations.xml");
		            response.setCharacterEncoding("UTF-8");
		            // XML only when workstation rows came back; otherwise headers and no body.
		            if(dObj.containsTable("Resources"))
		            	Do2XmlConverter.transform(dObj, response.getOutputStream(),"data", true);            	
				}
            	return;
			}
            else if("fetchManagedSoftwares".equals(action))
            {
            	Long swManufacturer = new Long (request.getParameter("swManufacturer"));
            	DataObject dObj = new SoftwareUtil().getAllManagedSoftwaresAsDObject(swManufacturer);
				response.setContentType("text/xml");
				response.setHeader("Content-disposition", "attachment; filename=managedsoftwares.xml");
				response.setCharacterEncoding("UTF-8");
            	// When the manufacturer has no managed software, the no-software text is sent
            	// inside a data element.
            	if(dObj.size("SoftwareList") > 0)
            	{
            		Do2XmlConverter.transform(dObj, response.getOutputStream(),"data", true);
            	}
            	else
            	{
            		SDResourceBundle bnd = new SDResourceBundle(request);
	                PrintWriter out = response.getWriter();
	                out.print("<data>"+bnd.getString("sdp.inventory.listview.nosoftwaremessage")+"</data>");
	    			out.close();
            	}
            	return;
            }
            else if (action != null && action.trim().equals("usertimezoneoffset"))
    		{
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=timezonedifference.json");
				// Both zones default to the server's zone when not sent.
				TimeZone defaultTime = TimeZone.getDefault();
				String usertimezone = request.getParameter("user_timezone");
				if (usertimezone == null)
				{
					usertimezone = defaultTime.getID();
				}
				String browsertimezone = request.getParameter("browser_timezone");
				if (browsertimezone == null)
				{
					browsertimezone = defaultTime.getID();
				}
				String selecteddate = request.getParameter("selected_date");
				// selected_date is 'month/day/year/hour/minute' with a 1-based month, converted
				// below to Calendar's 0-based month.
				String[] arrOfStr = selecteddate.split("/");
				int month = Integer.parseInt(arrOfStr[0]) - 1;
				int date = Integer.parseInt(arrOfStr[1]);
				int year = Integer.parseInt(arrOfStr[2]);
				int hrs = Integer.parseInt(arrOfStr[3]);
				int mins = Integer.parseInt(arrOfStr[4]);
				TimeZone browser_stm = TimeZone.getTimeZone(browsertimezone);
				GregorianCalendar browser_gC = new GregorianCalendar(browser_stm);
				browser_gC.set(year, month, date, hrs, mins, 0);
				// The browser offset at that wall time is negated, so adding the user's offset
				// gives the difference in milliseconds. Example: browser in UTC and user at
				// UTC+5:30 give 0 plus 19,800,000, so the reply is 19800000.
				long browser_offset_value = browser_stm.getOffset(browser_gC.getTimeInMillis()) * -1;
				TimeZone user_stm = TimeZone.getTimeZone(usertimezone);
				GregorianCalendar user_gC = new GregorianCalendar(user_stm);
				user_gC.set(year, month, date, hrs, mins, 0);
				long user_millis = user_gC.getTimeInMillis();
				int browserDay = browser_gC.get(Calendar.HOUR_OF_DAY);
				int userDay = user_gC.get(Calendar.HOUR_OF_DAY);
				// When the wall time does not exist in one zone, the calendar moves it. If the
				// user calendar's hour ends up later than the browser's, the user time is taken
				// one hour earlier before its offset is read.
				if (browserDay != userDay && userDay > browserDay)
				{
					user_millis = user_millis - 3600000;
				}
				long user_offset_value = user_stm.getOffset(user_millis);
				long offset_value = browser_offset_value + user_offset_value;
				logger.log(Level.FINE, "usertimezoneOffsetvalue" + offset_value);
				value = String.valueOf(offset_value);
				PrintWriter out = response.getWriter();
				out.print(value);
				out.close();
				return;
			} else if (search != null && !search.trim().equals(""))
            {
                // Reports whether the typed name is an existing user. For technicians it also runs
                // the user-search query to tell whether that user falls within their search scope;
                // Change and Problem callers and other user types are always told IN_SITE true.
                // For unknown names it says whether a requester may be added, which is never the
                // case in MDH setups.
                if (action != null && action.trim().equals("checkUser") && hasPermission(request))
                {
                    Long userID = ServiceDeskUtil.getInstance().getUserID(search);
                    // The site query below searches for the escaped text, not the raw one.
                    search = JSUtil.getEscapedString(search);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=checkUser.json");
                    
                    StringBuffer result = new StringBuffer("{ ");
                    if(userID != null) {
                        
                        result.append("\"USER_PRESENT\": \"true\"");
                        String requestFrom = request.getParameter("requestFrom");
                        if(("Change".equalsIgnoreCase(requestFrom))||("Problem".equalsIgnoreCase(requestFrom))){
                            result.append(", \"IN_SITE\": \"true\"");
                        }
                       
						else if("Technician".equals(ServiceDeskUtil.getInstance().getUserType()))
						{
							SelectQuery sq = getMatchingUsersSQL(search, false, requestFrom);
							
							DataObject reqDO = DataAccessUtil.getInstance().get(sq);
							if(reqDO.containsTable("AaaUser")){
								result.append(", \"IN_SITE\": \"true\"");
							}
							else{
								result.append(", \"IN_SITE\": \"false\"");
							}
						}
                        else {
                            result.append(", \"IN_SITE\": \"true\"");
                        }
                    } else {
                        result.append("\"USER_PRESENT\": \"false\"");
                        result.append(", \"ADD_REQUESTER\": \""+ (!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester")) + "\"");                        
                    }
                    result.append(" }");
                    PrintWriter out = response.getWriter();
                    out.print(result.toString());
                    out.close();
                    return;
                }
                else if (action != null && (action.trim().equals("getUserDetails") || action.trim().equals("getOBOUserDetails")))
                {
                	String mappedId = request.getParameter("mappedId");
                	String reqId = request.getParameter("reqId");
                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    // Both actions use getUserDetails; the last argument turns on the on-behalf-of
                    // checks.
                    value = getUserDetails(search, mappedId, reqId, action.trim().equals("getOBOUserDetails"));
                    PrintWriter out = response.getWriter();
                    out.print(value);
                    out.close();
                    return;
                }
                else if (action != null && action.trim().equals("getUserDetailsForAsset"))
                {
                    String mappedId = request.getParameter("mappedId");
                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    String assetUserDetails = getUserDetailsForAsset(search, mappedId);
                    PrintWriter out = response.getWriter();
                    out.print(assetUserDetails);
                    out.close();
                    return;
                }
                else if(action != null && action.trim().equals("getReportData"))
                {
                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    String val = "";
                    LinkedHashMap result = getReportData(search);                   
                    // The search criteria are kept in the session under Flash_MainCrit.
                    request.getSession().setAttribute("Flash_MainCrit", search);
                    Set set = result.keySet();
                    Iterator itr = set.iterator();
                    while(itr.hasNext())
                	{
                		Object obj = itr.next();                		
                		// Pairs are encoded as key~value&, for example 'Mode~{…}&Stat~{…}&'; the
                		// trailing & is kept.
                		val = val+obj.toString()+"~"+(String)result.get(obj)+"&";                                                
                	}                    
                    PrintWriter out = response.getWriter();
                    if(val != null)
                    {
                        out.print(val);                         
                    }
                    out.close();
                    return;
                }
                
            }
            // Merges the built-in provider list with a custom one from the install's custom conf
            // folder, appending custom entries after the defaults. Rebranded builds start with an
            // empty default list. When neither file yields JSON the reply is {}.
            if(action != null && action.trim().equals("getSMSConfigJSON"))
            {
                String defautJsonFileName = "sms-integrations.json";
                String customJsonFileName = "custom-sms-integrations.json";

                // Both paths are built from the working directory's parent, so they depend on
                // where the server was started.
                String defaultSmsConf = System.getProperty("user.dir") + File.separator +".."+File.separator + "conf" + File.separator + defautJsonFileName;
                JSONObject defaultSmsProvider = CommonUtil.getInstance().readJSONFile(defaultSmsConf);
                
                if(RebrandUtil.getInstance().isRebrand())
                {
                    JSONArray conf = new JSONArray();
                    defaultSmsProvider.put("configuration", conf);
                }
                String customSmsConf = System.getProperty("user.dir") + File.separator +".."+File.separator + "custom"+File.separator+"conf" + File.separator + customJsonFileName;
                JSONObject customSmsProvider = CommonUtil.getInstance().readJSONFile(customSmsConf);

                if (defaultSmsProvider == null && customSmsProvider == null) {
                    value = "{}";
                } else {
                    if (defaultSmsProvider == null) {
                        defaultSmsProvider = new JSONObject();
                        JSONArray config = new JSONArray();
                        defaultSmsProvider.put("configuration", config);
                    }
                    try {
                        if (customSmsProvider != null) {
                            JSONArray defaultSmsProviderArray = defaultSmsProvider.getJSONArray("configuration");
                            if (customSmsProvider.has("configuration")) {
                                JSONArray customSmsProviderArray = customSmsProvider.getJSONArray("configuration");
                                int len = customSmsProviderArray.length();
                                for (int i = 0; i < len; i++) {
                                    // Custom entries are appended, not merged by name, so a
                                    // provider in both files appears twice.
                                    defaultSmsProviderArray.put(customSmsProviderArray.getJSONObject(i));
                                }
                            }
                            defaultSmsProvider.put("configuration", defaultSmsProviderArray);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    value = defaultSmsProvider.toString();
                }
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=sms-integrations.json");
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
            }
			else if ("exportMickeyList".equals(action))
			{
				String fileType = request.getParameter("file_type");
				JSONObject stateData = new JSONObject(request.getParameter("stateData"));
				// Marks the request so the list view code knows it is running an export.
				request.setAttribute("isExportOperation", "true");
				MickeyListViewUtil.getInstance().export(request,response, fileType, stateData);
			}
			else if ("getMickeyListExportInfo".equals(action))
			{
				String viewName = request.getParameter("viewName");
				Long helpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
				// View names containing _HD_ carry a portal id after the last underscore. Example:
				// 'open_HD_301' selects portal 301; other names check the default portal.
				if(viewName.contains("_HD_")) {
					int index = viewName.lastIndexOf("_")+1;
					String helpdeskIdStr = viewName.substring(index);
					if(helpdeskIdStr!=null) {
						helpdeskId = Long.valueOf(helpdeskIdStr);
					}
				}
				if(MDHSettings.getInstance().hasUserAccessToThisPortal(helpdeskId)) {
					value = MickeyListViewUtil.getInstance().getExportInfo(request, viewName).toString();
				}
				else {
					new SDResourceBundle(request);
					response.sendRedirect("/jsp/AuthError.jsp");
				}
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=MickeyListExportInfo.json");
				response.setHeader("Pragma", "public");
				response.setHeader("Cache-Control", "max-age=0");
				PrintWriter out = response.getWriter();
				out.print(value);
				out.close();
			}
            else if(action != null && (action.trim().equalsIgnoreCase("healthmeter")))
            {
            	JSONObject propertyJSON = null;
            	// prop selects which properties to return; without it, 'ALLINFO' is requested.
            	String properties = request.getParameter("prop");
                logger.log(Level.FINE,"properties parameter entered is ::"+properties);
            	Method getSystemPropertiesMethod = null;
            	Object utilObject = null;
            	Class[] a = new Class[2];
            	a[0] = String.class;
            	a[1] = HttpServletRequest.class;
            	Object[] s = new Object[2];
            	try{
                    // The tools class is loaded by name, so this action works only where that
                    // class is on the classpath. If loading fails, the method stays null, the
                    // invoke below throws and is caught, propertyJSON stays null and the client is
                    // redirected.
                    Class SystemInfoUtil = Class.forName("com.calvodex.servicedesk.tools.SystemInfoUtil");
	               	Method getInstanceMethod = SystemInfoUtil.getMethod("getInstance");
	        		utilObject = getInstanceMethod.invoke(SystemInfoUtil);
	               	getSystemPropertiesMethod = SystemInfoUtil.getMethod("getSystemProperties", a);
	            	// Each successful lookup of the tools class is recorded in the user audit log
	            	// under the performance module.
	            	JSONObject userAuditObject = new JSONObject();
	               	userAuditObject.put("module","performance");
	               	userAuditObject.put("sub_module", "performance_community");
	               	userAuditObject.put("action", "GET");
	               	userAuditObject.put("name", action.trim());
	               	userAuditObject.put("mode", "application");
	    		    UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
	        	}
            	catch(ClassNotFoundException ex){
            		logger.log(Level.INFO,"SystemInfoUtil class is not found");
            	}
            	catch(NoSuchMethodException ex)
            	{
            		logger.log(Level.INFO,"getSystemProperties method is not found");
            	}
            	if(properties == null)
            	{
            		s[0] = new String("ALLINFO");
            	}
            	else
            	{
            		s[0] = new String(properties);
            	}
            	try{
            		s[1] = request;
            		propertyJSON = (JSONObject)getSystemPropertiesMethod.invoke(utilObject, s);
            	}
        		catch(Exception ex)
        		{
        			logger.log(Level.INFO,"Exception while getting the properties");
        			ex.printStackTrace();
        		}
            	response.setContentType("application/json");
           	    PrintWriter out = response.getWriter();
           	    if(propertyJSON != null)
           	    {
           	    	out.print(propertyJSON);
           	    }
           	    else
           	    {
           	    	response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
           	    }
                out.close();
            }
            else if(action != null && action.trim().equalsIgnoreCase("doesSwHaveSameMfg"))
            {
            	String swIds = request.getParameter("softwareId");
            	// The text 'null' is sent when no ids were given or isSameManufacturer returned
            	// null; otherwise the reply is the shared manufacturer id.
            	value = "null";
            	if(swIds != null)
            	{
            		String[] swIdsArr = swIds.split(",");
            		Long manufacturerId = SoftwareFactory.isSameManufacturer(swIdsArr);
            		if(manufacturerId != null)
            		{
            			value = String.valueOf(manufacturerId);
            		}
            	}
            	 response.setContentType("text/plain");
                 response.setCharacterEncoding("UTF-8");
                 PrintWriter out = response.getWriter();
                 out.print(value);
                 out.close();
            	
            }
            else if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && "approveReqTechList".equals(action)){
            	// Lists technicians with the SDAdmin role, asking only for their names. Available
            	// only in MSP or SCP setups with unapproved requesters turned on.
            	JSONObject requiredFieldsJson = new JSONObject();
            	requiredFieldsJson.put("name", true);
            	JSONObject inputJson = new JSONObject();
            	inputJson.put("role_name", "SDAdmin");
            	inputJson.put("required_fields",requiredFieldsJson);
            	JSONArray json = UserAdminUtil.getInstance().getTechniciansWithRole(inputJson);
            	response.setContentType("text/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(json);
                out.close();
            }
			else if ("fetchDepreciation".equals(action))
			{
				Long compId;
				// A real componentId (not empty and not the text 'null') wins; otherwise the id is
				// looked up by componentName.
				if (request.getParameter("componentId") != null && !request.getParameter("componentId").trim().equals("")&& !request.getParameter("componentId").equals("null"))
				{
					compId = new Long(request.getParameter("componentId"));
				}
				else
				{
					compId = CommonAssetUtil.getInstance().getComponentID(request.getParameter("componentName"));
				}
				DataObject data = AssetUtil.getInstance().getProductDetailsForAssetAddForm(compId);
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=fetchDepreciation.xml");
				if (data.size("ComponentDefinition") > 0)
				{
					Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
				}
				else
				{
					SDResourceBundle bnd = new SDResourceBundle(request);
					PrintWriter out = response.getWriter();
					out.print("<data>" + bnd.getString("sdp.admin.otherserversettings.listview.emptymessage") + "</data>");
					out.close();
				}
			}
			else if ("fetchProductDepreciation".equals(action))
			{
				DataObject data = null;
				// Three cases. From the add-asset page, a non-numeric ciId is a product name and
				// is looked up, and a numeric one is a product id. From any other page, ciId is an
				// asset whose component id is resolved first. isFrom is required.
				if (!StringUtil.isNumeric(request.getParameter("ciId")) && (request.getParameter("isFrom").trim().equals("addNewAssetPage")))
				{
					Long componentID = CommonAssetUtil.getInstance().getComponentID(request.getParameter("ciId"));
					data = AssetUtil.getInstance().getProductDetails(componentID);
				}
				else if (request.getParameter("isFrom").trim().equals("addNewAssetPage"))
				{
					data = AssetUtil.getInstance().getProductDetails(new Long(request.getParameter("ciId")));
				}
				else
				{
					data = AssetUtil.getInstance().getProductDetails(new DepreciationUtil().getComponentId(new Long(request.getParameter("ciId"))
					));
				}
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=fetchProductDepreciation.xml");
				Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
			}

			else if ("fetchResourceDepreciation".equals(action))
			{
				Long resourceId = new Long(request.getParameter("ciId"));
				// The user must be allowed to see the asset; otherwise a redirect.
				if (!(com.calvodex.sdpod.v3api.utils.AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), resourceId)))
				{
					response.sendRedirect("/jsp/AuthError.jsp");
					return;
				}
				DataObject data = new DepreciationUtil().getResourceDepreciationInfo(resourceId);
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=fetchResourceDepreciation.xml");
				Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
			}

			else if ("fetchVendorDetails".equals(action))
			{
				String vendorString = new DepreciationUtil().getXMLResponseOfCompVendorList(new Long(request.getParameter("componentId")));
				response.setContentType("text/xml");
				response.setHeader("Content-disposition", "attachment; filename=VendorDetails.xml");
				response.setCharacterEncoding("UTF-8");
				// This second setHeader replaces the first, so the download is named
				// fetchVendorDetails.xml.
				response.setHeader("Content-disposition", "attachment; filename=fetchVendorDetails.xml");
				PrintWriter out = response.getWriter();
				out.print(vendorString);
				out.close();
			}

			else if ("fetchComponentIdForName".equals(action))
			{
				Long componentId = CommonAssetUtil.getInstance().getComponentID(request.getParameter("componentName"));
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=fetchComponentIdForName.xml");
				PrintWriter out = response.getWriter();
				// Printed as-is, so an unknown name prints null.
				out.print(componentId);
				out.close();
			}
			else if ("fetchComponentTypeDetails".equals(action))
			{
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				String componenType = AssetUtil.getInstance().getResourceTypeForComponentTypeId(new Long(request.getParameter("componentTypeId")));
				out.print(componenType);
				out.close();
			}
			else if("select_site_associated_asset".equals(action)){
            	Long asset_id = new Long(request.getParameter("assetid"));
            	// Access to the asset is checked before its sites are read.
            	if(!(com.calvodex.sdpod.v3api.utils.AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), asset_id))){
            		response.sendRedirect("/jsp/AuthError.jsp");
            		return;
            	}
			DataObject dObj = AssetUtil.getInstance().getSitesDataObjectForAsset(asset_id);
				if (dObj!=null && !dObj.isEmpty()) {
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=select_site_associated_asset.xml");
					Do2XmlConverter.transform(dObj,response.getOutputStream(),"data",true);
				}
			}
            else if("select_site_associated_dept".equals(action)){
            		Long dept_id = new Long(request.getParameter("deptid"));
            		if(!(DepartmentApiUtil.getInstance().isUserAllowedForDepartment(0l, dept_id ))){
                		response.sendRedirect("/jsp/AuthError.jsp");
                		return;
                	}
					DataObject dObj =AssetUtil.getInstance().getSitesDataObject(dept_id);
					if (dObj!=null && !dObj.isEmpty()) {
						response.setContentType("text/xml");
						response.setCharacterEncoding("UTF-8");
						response.setHeader("Content-disposition", "attachment; filename=select_site_associated_dept.xml");
						Do2XmlConverter.transform(dObj,response.getOutputStream(),"data",true, null, true, "UTF-8");
					}
			}
            else if(action != null && "checkLoginNotification_Outgoing".equalsIgnoreCase(action)) 
    		{
    			JSONObject jsonResponse = new JSONObject();
    			jsonResponse.put("status","success");
    			// failure only when the login-information mail to requesters is enabled but the
    			// default helpdesk has no outgoing mail configured.
    			if((NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info")) &&
    					!ServiceDeskUtil.getInstance().isDefaultHelpDeskOutgoingMailConfigured()) {
    				jsonResponse.put("status","failure");
    			}
    			response.setContentType("application/json");
               	PrintWriter out = response.getWriter();
               	out.print(jsonResponse);
               	out.close();     
    		}
            else if("getPwdPolicy".equals(action))
    		{
            	response.setContentType("application/json");
     		   	response.setCharacterEncoding("UTF-8");
    			JSONObject jsonResponse= SecuritySettingsUtil.getPasswordPolicy();
    		   	PrintWriter out = response.getWriter();
    		   	out.print(jsonResponse);
    		   	out.close();
    		}
    		else if("checkNewPwd".equals(action))
    		{
    			JSONObject jsonResponse = new JSONObject();
    			response.setContentType("application/json");
    			response.setHeader("Content-disposition", "attachment; filename=response.txt");
     			response.setCharacterEncoding("UTF-8");
     			JSONObject jsonObject = new JSONObject(request.getParameter("input_data"));
                String newPwd = jsonObject.getString("newPwd");
                // The new password arrives RSA-encrypted and is replaced by its plain value before
                // it is checked against the policy.
                newPwd = com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(newPwd);
                jsonObject.put("newPwd", newPwd);
    			if(SecuritySettingsUtil.validateNewPassword(jsonObject)) {
    				jsonResponse.put("status","Success");
    			}
    			else {
    				jsonResponse.put("status","Failure");
    			}
    			PrintWriter out = response.getWriter();
    		   	out.print(jsonResponse);
    		   	out.close();
    		}
            else if("getHAConfig".equals(action))
    		{
    			response.setCharacterEncoding("UTF-8");
    		   	response.setContentType("application/json");
    		  
    		   	PrintWriter out = response.getWriter();
    			logger.log(Level.INFO,"inside getHAConfig action value");
    			// The action name is passed through, so one util call serves both config actions.
    			// The JSON is built twice, once for the FINE log and once for the reply.
    			logger.log(Level.FINE,SDPHAUtil.getInstance().getHAConfAsJSON(action).toString());
    			out.print(SDPHAUtil.getInstance().getHAConfAsJSON(action));
    			out.close();
    		}
            else if("getHAConfigrepl".equals(action))
    		{
    			response.setCharacterEncoding("UTF-8");
    		   	response.setContentType("application/json");
    		   	PrintWriter out = response.getWriter();
    			logger.log(Level.INFO,"inside getHAConfigrepl action value");
    			logger.log(Level.FINE,SDPHAUtil.getInstance().getHAConfAsJSON(action).toString());
    			out.print(SDPHAUtil.getInstance().getHAConfAsJSON(action));
    			out.close();
    		}
            else if("getHAHistory".equals(action))
    		{
    			response.setCharacterEncoding("UTF-8");
    		   	response.setContentType("application/json");
    		   	PrintWriter out = response.getWriter();
    		   	// operationmode selects the history module; entries come in descending order.
    		   	out.print(SDPHAUtil.getInstance().getHistoryForModule(request.getParameter("operationmode"),"desc"));
    			out.close();
    		}
            else if("checkForO365AccCreds".equals(action))
    		{
    			response.setCharacterEncoding("UTF-8");
    		   	response.setContentType("text/plain");
    		   	PrintWriter out = response.getWriter();
    			logger.log(Level.INFO,"inside checkForO365AccCreds action value");
    			SelectQueryImpl o365acc= new SelectQueryImpl(new Table("O365Account"));
    			o365acc.addSelectColumn(new Column("O365Account", "ACCOUNTID"));
    			o365acc.addSelectColumn(new Column("O365Account", "O365CREDENTIALID"));
    			// Looks for one account row whose credential id is null. Prints true when such a
    			// row exists; otherwise the body stays empty.
    			o365acc.setCriteria(new Criteria (new Column("O365Account", "O365CREDENTIALID"), null ,QueryConstants.EQUAL));
    			o365acc.setRange(new Range(0,1));
    			DataObject dobj= DataAccessUtil.getInstance().get(o365acc);
    			if(dobj!=null && dobj.containsTable("O365Account"))
    			{
    				out.print(true);
    				out.close();
    			}
    		
    		}
            else if("getSolarwindsServerDetails".equals(action) && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=getSolarwindsServerDetails.json");
				JSONObject responseJSON = new SolarwindsUtil().getServerDetails();
				PrintWriter out = response.getWriter();
				out.print(responseJSON);
				out.close();
    		}
            else if("getNextScheduleForSwMetering".equals(action) && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=getNextScheduleForSwMetering.json");
				JSONObject responseJSON = SoftwareMeteringUtil.getInstance().getNextScheduleForSwMetering();
				PrintWriter out = response.getWriter();
				out.print(responseJSON);
				out.close();
    		}
            else if("getUsageDetailsForSuiteInstallationTab".equals(action) && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=getUsageForSuiteInstallationTab.json");
				Long wsId = Long.valueOf(request.getParameter("wsId"));
				// Restricted users without access are forwarded to the error page.
				if(ServiceDeskUtil.getInstance().isRestrictedAccess()&&!com.calvodex.sdpod.v3api.utils.AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId)){				
						RequestDispatcher requestDispatcher=request.getRequestDispatcher("/jsp/AuthError.jsp");
						requestDispatcher.forward(request, response);
						logger.log(Level.SEVERE,"Forwarded to auth error");
						return;
				}
				if(ScanUtil.getInstance().isDisposedORExpired(wsId)){
					response.sendRedirect("/jsp/AuthError.jsp");
				}
				// swInfoId and wsId must both be numeric.
				Long swInfoId = Long.valueOf(request.getParameter("swInfoId"));
				JSONArray responseJSON = SoftwareMeteringUtil.getInstance().getUsageDetailsForSuiteInstallationTab(swInfoId, wsId);
				PrintWriter out = response.getWriter();
				out.print(responseJSON);
				out.close();
    		}
            
            else if("validPredefinedPassword".equals(action)) {
            	try {
            		// The check's boolean is sent as text, or 'Error' when it threw.
            		value = String.valueOf(ADUtil.getInstance().validPredefinedPassword());
            	}catch(Exception e) {
            		value = "Error";
            		e.printStackTrace();
            	}
            	response.setContentType("text/plain");
            	response.setCharacterEncoding("UTF-8");
            	PrintWriter out = response.getWriter();
            	out.print(value);
            	out.close();
            }
            else if("getAvailMDHLicense".equals(action)){
            	// Only organization admins or SDAdmin users get a reply.
            	if(!MDHSettings.getInstance().isOrganizationAdmin() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            	
            		return;
            	}
            	JSONObject  jsonResponse = ServiceDeskUtil.getInstance().getAvailableLicense();
            	response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
            	PrintWriter out = response.getWriter();
                out.print(jsonResponse);
                out.close();
            	
            }
            else if("getLicenseDetails".equals(action)){
            	if(!MDHSettings.getInstance().isOrganizationAdmin() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            		return;
            	}
            	String licenseKey = request.getParameter("license_key");
            	String portalID = request.getParameter("helpdeskID");
            	Long helpdeskID = null;
            	// helpdeskID is optional, but must be numeric when sent.
            	if(portalID != null){
            		helpdeskID = Long.parseLong(request.getParameter("helpdeskID"));
            	}
            	JSONObject jsonResponse = ServiceDeskUtil.getInstance().getLicenseDetails(licenseKey, helpdeskID);
            	response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
            	PrintWriter out = response.getWriter();
                out.print(jsonResponse);
                out.close();
            	
            }
            else if("getZRIntegrationStatus".equals(action)) {
            		response.setContentType("text/plain");
                    value = String.valueOf(ConfigurationInterface.getInstance().getZRIntegrationStatus());
                    PrintWriter out=response.getWriter();
                    if(value != null)
                    {
                        out.print(value);                         
                    }
                    out.close();
                    
            }
            else if("readExcelFile".equals(action)) {
            	response.setContentType("application/json");
       		 	response.setCharacterEncoding("UTF-8");
            	response.setHeader("Content-disposition", "attachment; filename=response.json");
            	String excelFile = request.getParameter("filename");
           	 	// Directory traversal characters are removed, then the name must end in .xls and
           	 	// exist under the integration conf folder of the root directory; otherwise an
           	 	// empty JSON object is returned.
           	 	excelFile = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(excelFile);
            	JSONObject returnObj = new JSONObject();
            	if(excelFile.endsWith(".xls")){
            		String base_path = SDDataManager.getInstance().getRootDir() + "integration" +File.separator+"conf";
            		if(CommonUtil.getInstance().isFileExist(excelFile, base_path)){
            			String file_path = base_path+File.separator+excelFile;
            			JSONArray sheetsJSON = XLSParser.parseXLSToJSON(new File(file_path));
            			returnObj.put("sheets", sheetsJSON);
            		}
            	}
            	PrintWriter out = response.getWriter();
            	out.print(returnObj);
            }
			else if ("getAdvanceTrialLicenseDetails".equals(action) && ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				PrintWriter out = response.getWriter();
				JSONObject licenseDetails = MDHLicense.getInstance().getAdvanceTrialLicenseDetails();
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=trialLicense.json");
				out.print(licenseDetails.toString());
				out.close();
			}
            else if("verifyDC".equals(action)){
            	response.setContentType("application/json");
	      		response.setCharacterEncoding("UTF-8");
	      		JSONObject result = ADUtil.getInstance().checkConnectionWithAD(new JSONObject(request.getParameter("input_data")));
	      		response.setHeader("Content-disposition", "attachment; filename=response.txt");
	      		PrintWriter out = response.getWriter();
	      		out.print(result.toString());
	      		out.close();
            }
            else if("getAllScheduleStatus".equals(action)){
            	String allScheduledReportStatus = Boolean.FALSE.toString();
            	try{
	            	// Defaults to 'false' when the lookup throws. This reads the value that
	            	// changeAllScheduleStatus in doPost writes.
	            	allScheduledReportStatus = ReportDataUtil.getInstance().getReportConfigParamValue("Scheduled_Reports", "Disable_All");
            	}catch(Exception exception){
            		logger.log(Level.INFO, "Exception occurred while fetching all scheduled report status");
            	}
            	response.setHeader("Content-disposition", "attachment; filename=response.txt");
            	response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
	      		PrintWriter out = response.getWriter();
	      		out.print(allScheduledReportStatus);
	      		out.close();
            }
            else if("getCustomReportFilters".equals(action)) {
            		Long reportID = Long.valueOf(request.getParameter("reportID"));
            		boolean isAPISupported = Boolean.valueOf(request.getParameter("isAPISupported"));
            		JSONObject previousConfig = null;
            		// For API-backed reports, the previous filter config comes from the request
            		// or, failing that, from the report's stored API config; a report id of 0 has
            		// none.
            		if(isAPISupported) {
            			if(request.getParameter("previousConfig") != null && !"".equals(request.getParameter("previousConfig"))) {
            				previousConfig = new JSONObject(request.getParameter("previousConfig"));
            			} 
            			else if(reportID != null && reportID!=0) {
            				APIReportConfig apiReportConfig = APIReportConfig.getInstance().getAPIReportConfig(reportID);
            				previousConfig = new JSONObject(apiReportConfig.getAsStr());
            			}
            		}
            		Map<String,String> chartColumnDetails = new HashMap<String, String>();
            		String otherNegate = request.getParameter("otherNegate");
            		if(otherNegate!=null && !"".equals(otherNegate)) {
            			chartColumnDetails.put("otherNegate", otherNegate);
            		}
            		// Maps the clicked X column to its value. The Y entry is added only when
            		// chartYCol is present and is neither 'null' nor empty.
            		chartColumnDetails.put(request.getParameter("chartXCol"), request.getParameter("chartXVal"));
            		if(request.getParameter("chartYCol") != null && (!request.getParameter("chartYCol").equals("null") && !request.getParameter("chartYCol").equals("")))
            		chartColumnDetails.put(request.getParameter("chartYCol"), request.getParameter("chartYVal"));
	            	response.setHeader("Content-disposition", "attachment; filename=response.json");
	            	response.setContentType("application/json");
		      		PrintWriter out = response.getWriter();
		      		out.print(isAPISupported ? ReportUtilities.getInstance().getAPIListViewJSON(reportID, chartColumnDetails, previousConfig) : ReportUtil.getInstance().getListViewJSON(reportID, chartColumnDetails));
		      		out.close();
            	}
            else if("check_if_schedule_location_exists".equals(action))
            {
      		String attachmentPath = request.getParameter("attchPath");
                File attachmentPathFile = new File(attachmentPath);
          	boolean isValidPath = false;
                String defaultAttachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
                String newCanonicalPath = attachmentPathFile.getCanonicalPath().toLowerCase()+File.separator; 
                String serverCanonicalPath = new File(defaultAttachmentPath).getCanonicalPath().toLowerCase()+File.separator; 
        		String attachPattern = "^(?!.*\\.\\.).*$";
                // Same path rule as check_if_attachment_path_exists in doPost, and the path must
                // also be an existing directory. Accessibility is decided by ReportUtil instead of
                // a probe directory.
                if(Files.isDirectory(Paths.get(attachmentPath)) && SecurityUtil.matchPattern(attachmentPath, attachPattern) && (newCanonicalPath.equals(serverCanonicalPath)||newCanonicalPath.indexOf(serverCanonicalPath)!= 0) )
                {
                	isValidPath = true; 
                }
                boolean pathAccessible = false;
				try
				{
					pathAccessible = ReportUtil.getInstance().isPathAccessible(attachmentPath);
				}
				catch(Exception e)
				{
					logger.log(Level.INFO, "Exception while validating location");
				}
				value =  "{\"status\":"+pathAccessible+",\"isValidPath\":"+isValidPath+"}";
			
				response.setHeader("Content-disposition", "attachment; filename=response.json");
			    response.setContentType("application/json");
				PrintWriter out = response.getWriter();
				out.print(new JSONObject(value));
				out.close();
    		}
            else if("checkScheduleExportTypes".trim().equals(action)){
		// reportName is a comma-separated list of report ids; isSupported turns false at the first
		// id without XML export support.
		String[] selectedReports = request.getParameter("reportName").toString().split(",");
		boolean isSupported = true;
		for (String report : selectedReports) { 
			
			if(!ReportUtil.getInstance().isXMLExportSupported(Long.valueOf(report))){
				isSupported = false;
				break;
			}
		}	
		response.setHeader("Content-disposition", "attachment; filename=response.txt"); 
		response.setCharacterEncoding("UTF-8");
	    response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		out.print(isSupported);
		out.close();
    		
    	}
           else if("getAzureConfiguration".equals(action)){
				JSONObject configJSON = new JSONObject();
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=azure_config.json");
				try {
					// On failure an empty JSON object is returned.
					configJSON = AzureADUtil.getInstance().getAzureConfiguration();
				}catch(Exception e ){
					e.printStackTrace();
				}
				PrintWriter out = response.getWriter();
				out.print(configJSON);
				out.close();
            	}
           else if("syncAzureGroups".equals(action)){
				JSONObject configJSON = new JSONObject();
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=azure_grp_sync.json");
				Long domainID = Long.parseLong(request.getParameter("domainID"));
				// The reply says success once group population has returned; errors escape to the
				// outer handler.
				UserSyncUtil.getInstance().populateAzureGroups(domainID, false);
				configJSON.put("status", "success");
				PrintWriter out = response.getWriter();
				out.print(configJSON);
				out.close();
           		}
           else if("whats_new".equals(action))
           	   	{
					HttpSession session = request.getSession();
					String version = request.getParameter("version");
                      JSONObject slideObj = WhatsNewUtil.getInstance().getWhatsNewTour(session, version);
                      // When no tour applies, the reply is empty.
                      if(slideObj == null){
                    	 
                    	  return;
                      }
                      response.setHeader("Content-disposition", "attachment; filename=response.json");
                      response.setCharacterEncoding("UTF-8");
                      response.setContentType("application/json");
                      PrintWriter out = response.getWriter();
                      out.print(slideObj);
                      out.close();
           		}
			else if(action!= null && action.trim().equals("showADImportProgress"))
			{
				response.setContentType("text/json");
				response.setCharacterEncoding("UTF-8");
				HttpSession httpsession = request.getSession();
				String progress; 
				// Same locked read-and-remove on the session as the scan progress action in
				// doPost, here for ADI_PROGRESS.
				synchronized(httpsession) {
					progress=(String) httpsession.getAttribute("ADI_PROGRESS");
					httpsession.removeAttribute("ADI_PROGRESS");
				}

				PrintWriter out=response.getWriter();
				out.print(progress);
				out.close();
			}
           else if(action !=null && action.equals("getIsRemoteServer")){
        	  
					logger.log(Level.INFO,"Ajax Servlet - getIsRemoteServer");
					response.setContentType("application/json");
					response.setHeader("Content-disposition",
							"attachment; filename=getIsRemoteServer.json");
					PrintWriter pout = response.getWriter();
					JSONObject remote = new JSONObject();
					// IsRemote starts as boolean false and is replaced by the stored text when
					// present, so the value may be a boolean or a string.
					remote.put("IsRemote", false);
					try
					{
						String sType = GlobalConfigUtil.getInstance().getGlobalConfigValue("IsRemoteServer", "IsRemoteServer");
						if(sType!=null)
							remote.put("IsRemote", sType);
					}
					catch(Exception e)
					{
						logger.log(Level.INFO,"Exception Ajax Servlet - getIsRemoteServer");
						e.printStackTrace();
					}
					finally
					{	
					   pout.print(remote);
					   pout.flush();
					   pout.close();
					}
			}
           else if("isDCConfigured".equals(action))
			{
					response.setContentType("text/plain");
					response.setHeader("Content-disposition", "attachment; filename=isDCConfigured.txt");
					PrintWriter out = response.getWriter();
					// Printed as true or false.
					Boolean DCConfigured = DCBundlingUtil.getInstance().isDCConfigured();
					out.print(DCConfigured);
					out.close();
			}
           else if("getScheduleDetailsForSNMPDataSync".equals(action)){
					response.setContentType("application/json");
					response.setHeader("Content-disposition", "attachment; filename=getScheduleDetailsForSNMPDataSync.json");
					PrintWriter pout = response.getWriter();
					SimpleDateFormat userDateFormat = new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
					JSONObject scheduleDetails = SnmpDataSyncTask.getNextScheduleForSNMPSync();
					String lastSyncTime = GlobalConfigUtil.getInstance().getGlobalConfigValue("Last_SNMP_SYNC", "SNMP_SYNC");
					String status = GlobalConfigUtil.getInstance().getGlobalConfigValue("SNMP_SYNC_SCHEDULE", "SNMP_SYNC");
					scheduleDetails.put("snmp_sync_status", status);
					// last_schedule_time is added only when the stored time is not '0', formatted
					// from epoch milliseconds with the user's date format.
					if(scheduleDetails != null && !"0".equals(lastSyncTime))
					{
						scheduleDetails.put("last_schedule_time", userDateFormat.format(Long.parseLong(lastSyncTime)));
					}
					pout.print(scheduleDetails);
					pout.close();
			}
           else if("syncSNMPData".equals(action)){
        	   	   response.setContentType("application/json");
				   response.setHeader("Content-disposition", "attachment; filename=syncSNMPData.json");
				   PrintWriter pout = response.getWriter();
				   JSONObject syncDataStatus = new JSONObject();
				   SimpleDateFormat userDateFormat = new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
				   try
					{
					   SnmpDataSyncTask syncTask = new SnmpDataSyncTask();
					   // Runs the sync within this request; the finally resets the schedule flag
					   // to '0' whatever the outcome.
					   syncTask.syncSNMPCentralData();
					   String lastSyncTime = GlobalConfigUtil.getInstance().getGlobalConfigValue("Last_SNMP_SYNC", "SNMP_SYNC");
					   if(!"0".equals(lastSyncTime))
					   {
						   syncDataStatus.put("last_schedule_time", userDateFormat.format(Long.parseLong(lastSyncTime)));
					   }
					}
				   catch(Exception e)
				   {
					   logger.log(Level.INFO,"SNMP data sync:Exception while syncing SNMP data sync");
					   // When the error message says the central server could not be reached, the
					   // reply reports snmp_sync_success true together with
					   // central_server_unreachable true.
					   if(e.getMessage().contains("Unable to connect the central server"))
					   {
						   syncDataStatus.put("snmp_sync_success", "true");
						   syncDataStatus.put("central_server_unreachable", true);
					   }
					   e.printStackTrace();
					}
				   finally
				   {
					   try
					   {
						   GlobalConfigUtil.getInstance().updateGlobalConfigValue("SNMP_SYNC_SCHEDULE", "SNMP_SYNC","0", MDHThreadLocal.getHelpdesk());
					   }
					   catch(Exception e)
					   {
						   logger.log(Level.SEVERE,"Exception while marking SNMP sync status");
						   e.printStackTrace();
					   }
					}
				   pout.print(syncDataStatus);
				   pout.close();
			}
           else if("getPrivacySettings".equals(action)){
				JSONObject jsonResponse = new JSONObject();
				JSONObject gdprObj = new JSONObject();

				// Only the user-level GDPR status is reported.
				gdprObj.put("GDPR_COMPLIANCE_ENABLED",PIIUtil.getInstance().getGDPRStatus_User());
				jsonResponse.put("GDPR",gdprObj);

				value = jsonResponse.toString();
				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json");
				response.setHeader("Content-Disposition","attachment; filename=privacySettings.json");
				PrintWriter out = response.getWriter();
				out.print(value);
				out.close();
			}
           else if("getSDPConfig".equals(action))
			{
				String methodName = "getSDPConfig";
				logger.log(Level.INFO, "Entered into {0} action", methodName);
				JSONObject responseJSON = new JSONObject();
				SDResourceBundle bnd = new SDResourceBundle(request);
				int ecBuildNumber = UEMMetaDataUtil.getBuildNumber();
				// A build number of 0 skips the version refusal, unlike saveSDPConfig in doPost.
				// When the endpoint server is not configured, the reply carries an empty server
				// name and key.
				if (ecBuildNumber != 0 && (ecBuildNumber < 114254001))
				{
					responseJSON.put("dcConfigured", false);
					responseJSON.put("errorCode", "1001");
					responseJSON.put("errorMessage", bnd.getString("sdp.dc.common.warning.notcompatible"));
					logger.log(Level.INFO, "UEM Product not supported for UEM to SDP/AE configuration in this build {0}", new Object[]{ecBuildNumber});
				}
				else if (!DCBundlingUtil.getInstance().isDCConfigured())
				{
					logger.log(Level.INFO, "DC is not configured/reachable.");
					responseJSON.put("serverName", "");
					responseJSON.put("authKey", "");
					responseJSON.put("dcConfigured", false);
					String installedProductName = "ServiceDeskPlus";
					if (ServiceDeskUtil.getInstance().isAssetBuild())
					{
						installedProductName = "AssetExplorer";
					}
					if (RebrandUtil.getInstance().isRebrand())
					{
						installedProductName = SDDataManager.getInstance().getProductName();
					}
					responseJSON.put("errorMessage", bnd.getString("sdp.integration.EC_not_installed", new Object[]{installedProductName}));
				}
				else
				{
					responseJSON.put("dcConfigured", true);
					ScanUtil.getInstance().getSDPConfigurationInEC(responseJSON);
				}
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=sdpConfig.json");
				PrintWriter out = response.getWriter();
				out.print(responseJSON);
				out.close();
			}
           else if("getSDPSilentConfigurationStatus".equals(action))
			{
				String methodName = "getSDPSilentConfigurationStatus";
				logger.log(Level.INFO, "Entered into {0} action",methodName );
				JSONObject responseJSON = new JSONObject();
				String isSDPSilentIntegrationEnabled = DCBundlingUtil.getInstance().getDCParameter("EC_SILENT_INTEGRATION");
				logger.log(Level.INFO,"isSDPSilentIntegrationEnabled {0}", isSDPSilentIntegrationEnabled);
				// A missing parameter is reported as 'false'; the endpoint build number is sent
				// with it.
				responseJSON.put("isSDPSilentIntegrationEnabled", isSDPSilentIntegrationEnabled == null ? "false" : isSDPSilentIntegrationEnabled);
				int ecBuildNumber = UEMMetaDataUtil.getBuildNumber();
				responseJSON.put("ecBuildNumber", ecBuildNumber);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=SDPSilentConfigurationStatus.json");
				PrintWriter out = response.getWriter();
				out.print(responseJSON);
				out.close();
			}
           else if("getFjarList".equals(action))
			{
				JSONArray fjarListJSONArray = ServiceDeskUtil.getInstance().getFjarList();
				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json");
				response.setHeader("Content-Disposition","attachment; filename=fjarlist.json");
				PrintWriter out = response.getWriter();
				out.print(fjarListJSONArray);
				out.close();
			}
           else if("getShowSoftware".equals(action))
			{
				JSONObject resultObj = new JSONObject();
				// Restricted users without access to the workstation are redirected.
				Long wsId = Long.valueOf(request.getParameter("wsId"));
				if(ServiceDeskUtil.getInstance().isRestrictedAccess()&&!com.calvodex.sdpod.v3api.utils.AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId)){				
					response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
					return;
				}
				resultObj.put("show_software", ScanDataAPIUtil.getInstance().showSoftware(wsId));
				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json");
				response.setHeader("Content-Disposition","attachment; filename=showSoftware.json");
				PrintWriter out = response.getWriter();
				out.print(resultObj);
				out.close();
			}
			else if("isOutgoingMailConfigured".equals(action))
			{
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/plain");
				String isOutgoingMailConfigured = ServiceDeskUtil.getInstance().isOutgoingMailConfigured() ? "true" : "false";
				// try-with-resources closes the writer; an error while writing is only logged.
				try (PrintWriter out = response.getWriter())
				{
					out.print(isOutgoingMailConfigured);
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE, "Exception while checking whether outgoing mail is configured", e);
				}
			}
			else if("getUserIdForEmail".equalsIgnoreCase(action))
			{
				JSONObject resultObj = new JSONObject();
				String mailId = request.getParameter("toMail");
				// id is set only when a user has that address and login is enabled for them;
				// otherwise the reply is an empty object.
				if((ServiceDeskUtil.getInstance().getUserIdForMail(mailId)!= null)&&(ReportUtilities.getInstance().isUserLoginEnabled(ServiceDeskUtil.getInstance().getUserIdForMail(mailId))))
				{
					resultObj.put("id", ServiceDeskUtil.getInstance().getUserIdForMail(mailId));
				}
				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json");
				response.setHeader("Content-Disposition","attachment; filename=response.json");
				PrintWriter out = response.getWriter();
				out.print(resultObj);
				out.close();
			}else if(action != null && action.trim().equals("scanInputdata"))
			{
			                try{
                                    String enableLog = request.getParameter("enableLog");
                                    JSONObject responseDetails = new JSONObject();
                                    // Anything other than 'true' turns logging off, and the reply
                                    // echoes the stored value.
                                    if(enableLog != null && enableLog.equals("true"))
                                    {
                                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_INPUT_DATA_LOGGING_ENABLED", "integration", "true", "permission to enable/disable scanned input data logging", MDHThreadLocal.getHelpdesk());
                                        responseDetails.put("enableLog", "true");
                                    }
                                    else
                                    {
                                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_INPUT_DATA_LOGGING_ENABLED", "integration", "false", "permission to enable/disable scanned input data logging", MDHThreadLocal.getHelpdesk());
                                        responseDetails.put("enableLog", "false");
                                    }
                                
                                    response.setContentType("application/json");
                                    response.setHeader("Content-Disposition", "attachment; filename=scanInputdata.json");
                                    PrintWriter out = response.getWriter();
                                    out.print(responseDetails);
                                    out.close();
                                
                                }catch(Exception ex){
                                    logger.log(Level.SEVERE,"Exception in enabling scanned input data logging",ex);
                                }
                        }
            else
            {
               // Unknown actions end at the error page with the invalid-parameter key.
               response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    
    /**
     * Serializes a DOM element to indented XML text with ISO-8859-1 in the declaration. The
     * initial 32000-character size only presizes the StringWriter.
     */
    public static String getString(Element root) throws Exception {
        StringWriter strWriter = new StringWriter(32000);
        BufferedWriter writer = new BufferedWriter(strWriter);
        String encoding = "ISO-8859-1";
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        DOMSource source = new DOMSource(root);
        StreamResult result = new StreamResult(writer);
        Properties prop = new Properties();
        prop.put("indent","yes");
        prop.put("encoding",encoding);
        prop.put("method","xml");
        transformer.setOutputProperties(prop);
        transformer.transform(source,result);
        return strWriter.toString();
    }

    /**
     * Builds li markup for at most ten managed software whose name starts with the text. Each name
     * is HTML-encoded and each item id is the software id. With empty text no criteria is applied,
     * and the first ten software of any type are listed.
     */
    private String getAllMatchingSoftware(String searchText) throws Exception {
        String productDetails = null;
        
        Criteria criteria = null;
        
        if (searchText != null && !searchText.equals("")) {
            
            searchText = searchText.trim() + "*";
            
            criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), searchText, QueryConstants.LIKE, false);
            
            criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"),CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"),0);
        }
        
        DataObject dObj = SoftwareUtil.getInstance().getAllSoftware(criteria);
        Iterator it = dObj.getRows("SoftwareList");
        
        // count starts at 1 and is tested after each item, so the tenth item makes it 11 and the
        // loop stops with ten items.
        int count = 1;
        while (it.hasNext()) {
            
            Row row = (Row)it.next();
            if (row == null)
                continue;
            
            if (productDetails != null) {
                productDetails += ("<li id='" + (Long)row.get("SOFTWAREID") + "'>" + XSSEncoder.getInstance().encodeHTML(row.get("SOFTWARENAME").toString()) + "</li>");            
            }
            else {
                productDetails = "<ul><li id='" + (Long)row.get("SOFTWAREID") + "'>" + XSSEncoder.getInstance().encodeHTML(row.get("SOFTWARENAME").toString()) + "</li>";            
            }
            
            if (++count > 10) {
                break;
            }
        }
        if (productDetails != null) {
            productDetails += "</ul>";
        }
        else {
            // The empty marker, which the search branches in doPost replace with the echoed search
            // text.
            productDetails = "<ul><li></li></ul>";
        }
        
        return productDetails;
    }

    
    /**
     * Fills up to ten entries from three sources in order: products whose name contains the text,
     * then managed software on IT helpdesks, then vendor services. Later sources are searched only
     * while count is below 10, and a software or service name already present in the markup is
     * skipped.
     */
    private String getAllMatchingProducts(String searchText, Long productTypeId) throws Exception {
    	String componentDefinition = "ComponentDefinition";
    	String componentName = "COMPONENTNAME";
    	String componentId = "COMPONENTID";
    	String componentTypeId = "COMPONENTTYPEID";
        String productDetails = null;
        
        Criteria criteria = null;
        
        if (searchText != null && !searchText.equals("")) {
            
            searchText = "*"+searchText.trim() + "*";
            
            criteria = new Criteria(Column.getColumn(componentDefinition, componentName), searchText, QueryConstants.LIKE, false);
            
            // A positive productTypeId narrows products, and the services below, to that type.
            if(productTypeId != null && productTypeId > 0L){
            	criteria = criteria.and(Column.getColumn(componentDefinition, componentTypeId),productTypeId, 0);
            }
        }
        
        DataObject dObj = AssetUtil.getInstance().getAllProducts();
        Iterator it = dObj.getRows(componentDefinition, criteria);
        
        int count = 1;
        while (it.hasNext()) {
            
            Row row = (Row)it.next();
            if (row == null)
                continue;
            
            if (productDetails != null) {
                productDetails += ("<li id='" + String.valueOf(row.get(componentId)) + "'>" + XSSEncoder.getInstance().encodeHTML(row.get(componentName).toString()) + "</li>");            
            }
            else {
                productDetails = "<ul><li id='" + String.valueOf(row.get(componentId)) + "'>" + XSSEncoder.getInstance().encodeHTML(row.get(componentName).toString()) + "</li>";            
            }
            
            if (++count > 10) {
                break;
            }
        }
        
    	String softwareList = "SoftwareList";
    	String softwareName = "SOFTWARENAME";
    	String softwareId = "SOFTWAREID";
    	String softwareTypeId = "SOFTWARETYPEID";
        if (MDHSettings.getInstance().isITHelpdesk()) {
            // count is one more than the number of items so far, so software is searched only when
            // there are eight or fewer products; nine products make count 10 and skip it.
            if (count < 10) {
                criteria = null;
                if (searchText != null && !searchText.equals("")) {
                    
                    searchText = searchText.trim() + "*";
                    
                    criteria = new Criteria(Column.getColumn(softwareList, softwareName), searchText, QueryConstants.LIKE, false);
                    
                    if (CommonAssetUtil.getInstance().getSoftwareTypes() != null && CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed") != null) {
                        criteria = criteria.and(Column.getColumn(softwareList, softwareTypeId),CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"),0);
                    }
                }
                
                dObj = SoftwareUtil.getInstance().getAllSoftware(criteria);
                it = dObj.getRows(softwareList);
                while (it.hasNext()) {
                    
                    Row row = (Row)it.next();
                    if (row == null)
                        continue;
                    
                    if (productDetails == null) {
                        // Software entries use the software's component id, so every item id in
                        // this list is a component or service id.
                        productDetails = "<ul><li id='"+CommonAssetUtil.getInstance().getComponentId((Long)row.get(softwareId))+"'>"+ XSSEncoder.getInstance().encodeHTML(row.get(softwareName).toString()) + "</li>";            
                    }
                    else if (productDetails.indexOf(row.get(softwareName).toString()) < 0) {
                        // The duplicate test is a plain substring search on the markup built so
                        // far.
                        productDetails += ("<li id='"+CommonAssetUtil.getInstance().getComponentId((Long)row.get(softwareId))+ "'>" + XSSEncoder.getInstance().encodeHTML(row.get(softwareName).toString()) + "</li>");            
                    }
                    
                    if (++count > 10) {
                        break;
                    }
                }
            }
        }
        
    	String serviceInfo = "ServiceInfo";
    	String serviceName = "SERVICENAME";
    	String serviceId = "SERVICEINFOID";
    	String serviceTypeId = "VENDORSERVICESTYPEID";
        if (count < 10) {
            criteria = null;
            if (searchText != null && !searchText.equals("")) {
                
                searchText = searchText.trim() + "*";
                
                criteria = new Criteria(Column.getColumn(serviceInfo, serviceName), searchText, QueryConstants.LIKE, false);
                
                if(productTypeId != null && productTypeId > 0L){
                    criteria = criteria.and(Column.getColumn(serviceInfo, serviceTypeId),productTypeId, 0);
                }
            }
            
            dObj = VendorServicesUtil.getInstance().getAllServicesInfo();
            it = dObj.getRows(serviceInfo, criteria);
            while (it.hasNext()) {
                
                Row row = (Row)it.next();
                if (row == null)
                    continue;
                
                if (productDetails == null) {
                    productDetails = "<ul><li id='" + String.valueOf(row.get(serviceId)) + "'>"+ XSSEncoder.getInstance().encodeHTML((String)row.get(serviceName)) + "</li>";            
                }
                else if (productDetails.indexOf(row.get(serviceName).toString()) < 0) {
                    productDetails += ("<li id='" + String.valueOf(row.get(serviceId))+ "'>" + XSSEncoder.getInstance().encodeHTML((String)row.get(serviceName)) + "</li>");            
                }
                if (++count > 10) {
                    break;
                }
            }
        }
        
        if (productDetails != null) {
            productDetails += "</ul>";
        }
        else {
            productDetails = "<ul><li></li></ul>";
        }
        return productDetails;
    }

    
    /**
     * Lists up to ten users, visible to the logged-in user, whose first name starts with the text.
     * Names are HTML-encoded before the MSP account-manager and VIP icons are added, so the icon
     * markup itself is not encoded.
     */
    protected String getAllMatchingUsers(String searchText, HttpServletRequest request) throws Exception {
        String userDetails = null;
        
        Criteria criteria = null;
        
        if (searchText != null && !searchText.equals("")) {
            
            searchText = searchText.trim() + "*";
            
            criteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, QueryConstants.LIKE, false);
        }
        
        DataObject dObj = AssetUtil.getInstance().getUsersList(ServiceDeskUtil.getInstance().getLoggedInUserID(request), null, null);
        
        Iterator it = dObj.getRows("AaaUser", criteria);
        
        int count = 1;
        while (it.hasNext()) {
            Row row = (Row)it.next();
            if (row == null)
                continue;
            
            Long userId = (Long)row.get("USER_ID");
            
            String usrName = (String)row.get("FIRST_NAME");
            
            usrName = XSSEncoder.getInstance().encodeHTML(usrName);
            
            
            if(ServiceDeskUtil.getInstance().isMSPLicense())
            {	            	
						usrName = UserAdminUtil.getInstance().getAccMgrNameWithIcon(usrName,userId);
            }
            // The VIP icon is added only when an SDUser row exists for the user.
            Row vipRow = dObj.getRow("SDUser",new Criteria(Column.getColumn("SDUser","USERID"),userId,QueryConstants.EQUAL));
            if(vipRow != null)
            {
         	   usrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon(usrName,(Boolean)vipRow.get("ISVIPUSER"));
            }
            
            if (userDetails != null) {
                userDetails += ("<li id='" + userId + "'>" + usrName + "</li>");            
            }
            else {
                userDetails = "<ul><li id='" + userId + "'>" + usrName + "</li>";            
            }
            
            if (++count > 10) {
                break;
            }
        }
        if (userDetails != null) {
            userDetails += "</ul>";
        }
        else {
            userDetails = "<ul><li></li></ul>";
        }
        return userDetails;
    }

    
    /**
     * Passes null as the module.
     */
    protected String getMatchingUsers(String searchText, boolean isForTech, boolean oboUserSearch)
		throws Exception
	{
		return getMatchingUsers(searchText, isForTech, oboUserSearch,null);
	}

    
    /**
     * Passes false, so no restriction applies to which user fields are shown.
     */
    protected String getMatchingUsers(String searchText, boolean isForTech, boolean oboUserSearch, String module)
    throws Exception
	{
		return getMatchingUsers(searchText, isForTech, oboUserSearch,module,false);
	}

    
    /**
     * Builds the auto-complete markup for up to ten users, each with name, email, department and
     * id. The query comes from the on-behalf-of builder when oboUserSearch is set, otherwise from
     * getMatchingUsersSQL. isForTech then adds joins and criteria that limit the list to active
     * portal technicians.
     */
    protected String getMatchingUsers(String searchText, boolean isForTech, boolean oboUserSearch, String module, Boolean applyRestrictions)
    throws Exception
	{
    String userDetails = null;
	SelectQuery sq = null;
	if(!oboUserSearch)
	{
		sq = getMatchingUsersSQL(searchText,isForTech,module);
	}
	else
	{
		sq = getMatchingOBOUsersSQL(searchText,false);
	}
    // Caps the query at ten rows, matching the ten-item loop limit below.
    sq.setRange(new Range(0, 10));
	if(isForTech)
	{
		String pt = "PortalTechnicians";//No I18N
		String pu = "PortalUsers";//No I18N
		String ID = "ID";//No I18N
		String status = "STATUS";//No I18N
		Join tech = new Join("SDUser", "PortalUsers", 
		new String[] { "USERID" }, 
		new String[] { "USERID" }, Join.LEFT_JOIN);//No I18N
		sq.addJoin(tech);
		
		Join techId = new Join(pu, pt, 
		new String[] { ID }, 
		new String[] { ID }, Join.INNER_JOIN);//No I18N
		sq.addJoin(techId);
		
		// only active users that are also portal technicians
		Criteria criteria = sq.getCriteria();
		Criteria techCriteria = new Criteria(Column
			.getColumn(pt,ID), null,QueryConstants.NOT_EQUAL);
		techCriteria = techCriteria.and(new Criteria(Column
			.getColumn(pu,status), "ACTIVE",QueryConstants.EQUAL ));
		criteria = criteria.and(techCriteria);
		sq.setCriteria(criteria);
		
		sq.addSelectColumn(Column.getColumn(pt,ID));
		sq.addSelectColumn(Column.getColumn(pu,ID));
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));//No I18N

	}
	String userid = "USERID";
	sq.addSelectColumn(Column.getColumn("SDUser", userid));//No I18N	
    sq.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));//No I18N
	
	DataObject reqDO = DataAccessUtil.getInstance().get(sq);
    Iterator it = reqDO.getRows("AaaUser");
	Row contactInfoRow, contactRow, deptRow, deptDefRow, sdUserRow;
    
    Set<String> allowedKeys = UserAPIUtil.getInstance().getAllowedAPIKeys();  

    int count = 1;
    while (it.hasNext()) 
    {
        Row row = (Row)it.next();
        if (row == null)
            continue;
        
        String mail = "";//No I18N
        String dept = "";//No I18N
        String userIDColumn = "USER_ID";

        Long userId = (Long)row.get(userIDColumn);
        String usrName = (String)row.get("FIRST_NAME");

		contactInfoRow = reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", userIDColumn), (Long)row.get(userIDColumn),QueryConstants.EQUAL));
        if(contactInfoRow != null)
        {
			// With applyRestrictions, email is shown only when the allowed API keys include
			// email_id; without restrictions it is always shown.
			if(contactInfoRow.get("CONTACTINFO_ID") != null && (!applyRestrictions || (applyRestrictions && allowedKeys.contains("email_id"))))
			{
				contactRow = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long)contactInfoRow.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
				if(contactRow != null)
				{
					mail = (String)contactRow.get("EMAILID");
				}
			}
        }

		deptRow = reqDO.getRow("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), (Long)row.get(userIDColumn),QueryConstants.EQUAL));
        if(deptRow != null)
        {
			// Department follows the same rule with the department key.
			if(deptRow.get("DEPTID") != null  && (!applyRestrictions || (applyRestrictions && allowedKeys.contains("department"))))
			{
				deptDefRow = reqDO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), (Long)deptRow.get("DEPTID"),QueryConstants.EQUAL));
				if(deptDefRow != null)
				{
					dept = (String)deptDefRow.get("DEPTNAME");
				}
			}
        }
		if(mail == null)
		{
			mail = "";
		}
        if(dept == null)
		{
			dept = "";
		}

		usrName = XSSEncoder.getInstance().encodeHTML(usrName);

		sdUserRow = reqDO.getRow("SDUser", new Criteria(Column.getColumn("SDUser", userid), (Long)row.get(userIDColumn),QueryConstants.EQUAL));

	    if(ServiceDeskUtil.getInstance().isMSPLicense())
	    {
		    usrName = UserAdminUtil.getInstance().getAccMgrNameWithIcon(usrName,(Long)row.get(userIDColumn));
	    }
		// The VIP flag is forced to false when restrictions apply and is_vipuser is not allowed.
		// The SDUser row comes from the inner join, so it exists for every listed user.
		Boolean isVipUser = (applyRestrictions && !allowedKeys.contains("is_vipuser")) ? false : (Boolean)sdUserRow.get("ISVIPUSER");
	    usrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon(usrName,isVipUser);

		dept = XSSEncoder.getInstance().encodeHTML(dept);
		mail = XSSEncoder.getInstance().encodeHTML(mail);
		// getModifiedUserDetails builds the item; subclasses can override it to change the markup.
		userDetails = getModifiedUserDetails(userDetails, usrName, mail, dept, userId);
        	
        if (++count > 10) 
        {
            break;
        }
    }
    if (userDetails != null) 
    {
        userDetails += "</ul>";
    }
    else 
    {
        userDetails = "<ul><li></li></ul>";
    }
    return userDetails;
}

    /**
     * Same item format as getMatchingApprovers, built on getReportingTOSQL with isForTech true,
     * which keeps technicians in the results even when the requester-only search setting is
     * configured.
     */
    private String getMatchingReportingToUsers(String searchText)
            throws Exception {
        String userDetails = null;
        SelectQuery sq = getReportingTOSQL(searchText, true);
        sq.setRange(new Range(0, 10));
        DataObject reqDO = DataAccessUtil.getInstance().get(sq);

        Iterator it = reqDO.getRows("AaaUser");
        int count = 1;
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (row == null) {
                continue;
            }

            String mail = "";
            String dept = "";
            Long userId = (Long) row.get("USER_ID");
            String usrName = (String) row.get("FIRST_NAME");

                Row r1 = reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
                if (r1 != null && r1.get("CONTACTINFO_ID") != null) {
                    Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long) r1.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
                    if (r2 != null) {
                        mail = (String) r2.get("EMAILID");
                    }
                }

            Row r3 = reqDO.getRow("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), (Long) row.get("USER_ID"), QueryConstants.EQUAL));
            if (r3 != null && r3.get("DEPTID") != null) {
                Row r4 = reqDO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), (Long) r3.get("DEPTID"), QueryConstants.EQUAL));
                if (r4 != null) {
                    dept = (String) r4.get("DEPTNAME");
                }
            }

            if (mail == null) {
                mail = "";
            }
            if (dept == null) {
                dept = "";
            }

            if (userDetails != null) {
                userDetails = userDetails + "<li>" + XSSEncoder.getInstance().encodeHTML(usrName)
                        + "<span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(mail)
                        + "</span><span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(dept)
                        + "</span><span class=\"informal\"><b class='hide'>" + userId + "</b></span></li>";
            } else {
                userDetails = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(usrName) + "<span class=\"informal\">"
                        + XSSEncoder.getInstance().encodeHTML(mail) + "</span><span class=\"informal\">"
                        + XSSEncoder.getInstance().encodeHTML(dept) + "</span><span class=\"informal\"><b class='hide'>"
                        + userId + "</b></span></li>";
            }

            ++count;
            if (count > 10) {
                break;
            }
        }

        if (userDetails != null) {
            userDetails = userDetails + "</ul>";
        }
        else {
            userDetails = "<ul><li></li></ul>";
        }

        return userDetails;
    }

    /**
     * Hook for subclasses; here it reuses the user-search query.
     */
    protected SelectQuery getReportingTOSQL(String searchText,boolean isForTech) throws Exception {
        return getMatchingUsersSQL(searchText,isForTech);
    }

    protected SelectQuery getMatchingUsersSQL(String searchText) throws Exception {
        return getMatchingUsersSQL(searchText,false);
    }

    protected SelectQuery getMatchingUsersSQL(String searchText,boolean isForTech) throws Exception {
        return getMatchingUsersSQL(searchText,isForTech,null);
    }

    /**
     * Builds the user-search query: active portal users whose first name contains the text, joined
     * to contact, department and portal tables and sorted by first name.
     * getModifiedQueryForUserSearch adds the site and requester-only rules.
     */
    private SelectQuery getMatchingUsersSQL(String searchText,boolean isForTech,String module) throws Exception { //NO OUTPUTENCODING
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        Criteria c1 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        if (searchText != null && !searchText.equals("")) {
            // The text is wrapped in wildcards, so 'ann' also matches 'Joanna'.
            searchText = "*" + searchText.trim() + "*";
            Criteria c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, QueryConstants.LIKE, false);
            c1 = c1.and(c);
        }

        // Join with SDUser
        String[] joinCol1 = {"USER_ID"};
        String[] joinCol2 = {"USERID"};
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join j = new Join("AaaUser", "SDUser", joinCol1, joinCol2, Join.INNER_JOIN);
        sq.addJoin(j);

        // Join with AaaUserContactInfo
        String[] joinCol21 = {"USER_ID"};
        String[] joinCol22 = {"USER_ID"};
        Join j2 = new Join("AaaUser", "AaaUserContactInfo", joinCol21, joinCol22, Join.LEFT_JOIN);
        sq.addJoin(j2);

        // Join with AaaContactInfo
        String[] joinCol31 = {"CONTACTINFO_ID"};
        String[] joinCol32 = {"CONTACTINFO_ID"};
        Join j3 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol31, joinCol32, Join.LEFT_JOIN);
        sq.addJoin(j3);

        // Join with UserDepartment
        String[] joinCol41 = {"USERID"};
        String[] joinCol42 = {"USERID"};
        Join j4 = new Join("SDUser", "UserDepartment", joinCol41, joinCol42, Join.LEFT_JOIN);
        sq.addJoin(j4);
	
	// join with PortalUsers
	sq.addJoin(new Join("SDUser","PortalUsers",new String[] {"USERID"},new String[] {"USERID"},Join.LEFT_JOIN));

        // Join with DepartmentDefinition
        String[] joinCol51 = {"DEPTID"};
        String[] joinCol52 = {"DEPTID"};
        Join j5 = new Join("UserDepartment", "DepartmentDefinition", joinCol51, joinCol52, Join.LEFT_JOIN);
        sq.addJoin(j5);

        Criteria siteCriteria = null;
        // The site restriction applies only on non-asset builds with sites enabled, for users with
        // restricted request access, and not for the Change module.
        if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && !"Change".equals(module)){
            siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("DepartmentDefinition", "SITEID");
        }
        sq.setCriteria(c1);

	sq = getModifiedQueryForUserSearch(sq,siteCriteria,loggedUserID,module,isForTech);

        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
	sq.addSelectColumn(Column.getColumn("PortalUsers","ID"));

        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));

        return sq;
    }

    /**
     * Adds the configured search rules. With RequesterOnly and no technician search, technicians
     * are excluded, the logged-in user is added back for the Request module, and the site criteria
     * is ANDed. Otherwise the MDH user criteria applies and, for site-restricted users, logical
     * technicians are merged into the site criteria.
     */
    protected SelectQuery getModifiedQueryForUserSearch(SelectQuery sq,Criteria siteCriteria,Long loggedUserID,String module,boolean isForTech) throws Exception {
	DataObject gDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
	Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", QueryConstants.EQUAL));
	String userSearchFltr = (String) gDO.getValue("GlobalConfig", "PARAMVALUE", criteria);

	Criteria c1 = sq.getCriteria();
		
	if((userSearchFltr != null && userSearchFltr.equals("RequesterOnly") && !isForTech)){
		// join with PortalTechnicians
               	String[] joinCol61 = {"USERID"};
                sq.addJoin(new Join("PortalUsers","PortalTechnicians",new String[] {"ID"},new String[] {"ID"},Join.LEFT_JOIN));
                
                // Searching only requester.
                Criteria techCriteria = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.EQUAL);
                c1 = c1.and(techCriteria);
		techCriteria = null;
                // when creating a request.
                if("Request".equals(module)) {
                    // Logged in technician should always be shown when creating a request.
                    techCriteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), loggedUserID, QueryConstants.EQUAL);
                }
		
                if(techCriteria != null) {
                	// The OR wraps everything before it, so the logged-in user is included even
                	// when the name text does not match; the site criteria added next still
                	// applies to them.
                	c1 = c1.or(techCriteria);
                }
                c1 = c1.and(siteCriteria);
	}
	else {
                // Criteria for filtering based on MDH settings.
		c1 = c1.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
                
                if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && !"Change".equals(module)) {
                    siteCriteria = SDPAPIUtil.mergeCriteria(siteCriteria,TechSiteMappingUtil.getInstance().getLogicalTechForLoggedInTech(MDHUsers.getInstance().getUserId(),"SDUser","USERID",true),false);
                    c1 = SDPAPIUtil.mergeCriteria(c1, siteCriteria);
                }
	}
	sq.setCriteria(c1);
	return sq;
    }

    private SelectQuery getMatchingOBOUsersSQL(String searchText, boolean isFormSubmit) throws Exception {
        return getMatchingOBOUsersSQL(searchText, isFormSubmit, null);
    }

    /**
     * Lists active requesters with no portal technician row, excluding the reference user, scoped
     * by SHOW_OBOUSERS: 'Site' keeps the reference user's site, 'Department' keeps the reference
     * user's department, and other values add no scope. The reference user is oboReqID when given,
     * otherwise the logged-in user.
     */
    private SelectQuery getMatchingOBOUsersSQL(String searchText, boolean isFormSubmit, String oboReqID) throws Exception {
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        String userSearchFltr = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS", "RequesterFeatures");

        Criteria c1 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        if (searchText != null && !searchText.equals("")) {
           
            Criteria c = null;
            // A form submit needs the exact name; while typing, a JS-escaped contains-match is
            // used.
            if (isFormSubmit) {
                searchText = searchText.trim();
                c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, QueryConstants.EQUAL);
            } else {
                searchText = JSUtil.getEscapedString(searchText);
                searchText = "*" + searchText.trim() + "*";
                c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, QueryConstants.LIKE, false);
            }
            c1 = c1.and(c);
        }
        
        // Join with SDUser
        String[] joinCol1 = {"USER_ID"};
        String[] joinCol2 = {"USERID"};
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join j = new Join("AaaUser", "SDUser", joinCol1, joinCol2, Join.INNER_JOIN);
        sq.addJoin(j);

        // Join with AaaUserContactInfo
        String[] joinCol21 = {"USER_ID"};
        String[] joinCol22 = {"USER_ID"};
        Join j2 = new Join("AaaUser", "AaaUserContactInfo", joinCol21, joinCol22, Join.LEFT_JOIN);
        sq.addJoin(j2);

        // Join with AaaContactInfo
        String[] joinCol31 = {"CONTACTINFO_ID"};
        String[] joinCol32 = {"CONTACTINFO_ID"};
        Join j3 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol31, joinCol32, Join.LEFT_JOIN);
        sq.addJoin(j3);

        // Join with UserDepartment
        String[] joinCol41 = {"USERID"};
        String[] joinCol42 = {"USERID"};
        Join j4 = new Join("SDUser", "UserDepartment", joinCol41, joinCol42, Join.LEFT_JOIN);
        sq.addJoin(j4);

        // Join with DepartmentDefinition
        String[] joinCol51 = {"DEPTID"};
        String[] joinCol52 = {"DEPTID"};
        Join j5 = new Join("UserDepartment", "DepartmentDefinition", joinCol51, joinCol52, Join.LEFT_JOIN);
        sq.addJoin(j5);

        //Join with PortalUsers
        String[] joinCol61 = {"USERID"};
        String[] joinCol62 = {"USERID"};
        sq.addJoin(new Join("SDUser", "PortalUsers", joinCol61, joinCol62, Join.LEFT_JOIN));
        sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        c1 = c1.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.EQUAL));

        if(userSearchFltr.equalsIgnoreCase("Site")) {
            Long reqSiteId = null;
            if (oboReqID != null) {
                reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(Long.parseLong(oboReqID));
            } else {
                reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID);
            }

            if(reqSiteId == null || reqSiteId.equals(0L) || reqSiteId.equals(-1L)) {
            //No site is associated with the logged in user and hence allow all the users (which shouldnt be a portal technician and to whom no site id was associated) with sitid as null to be shown.
            c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL));
            }
            else{
            c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), reqSiteId, QueryConstants.EQUAL));
            }
        } else if(userSearchFltr.equalsIgnoreCase("Department")) {
            Long deptId = null;
            if (oboReqID != null) {
                deptId = ServiceDeskUtil.getInstance().getUserDeptID(Long.parseLong(oboReqID));
            } else {
                deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedUserID);
            }
            c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL));
            
        }

        if (oboReqID != null) {
            c1 = c1.and(new Criteria(Column.getColumn("SDUser", "USERID"), Long.parseLong(oboReqID), QueryConstants.NOT_EQUAL));
        } else {
            c1 = c1.and(new Criteria(Column.getColumn("SDUser", "USERID"), loggedUserID, QueryConstants.NOT_EQUAL));
        }

        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));

        sq.setCriteria(c1);
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));

        sq = getModifiedQueryForOBOUserSearch(sq,loggedUserID,userSearchFltr);
        return sq;
    }

    /**
     * Hook for subclasses; returns the query unchanged here.
     */
    protected SelectQuery getModifiedQueryForOBOUserSearch(SelectQuery sq,Long loggedUserID,String userSearchFltr) throws Exception{
        return sq;
    }

    protected String getUserDetails(String user, String mappedId, String userID,boolean forOBOUser) throws Exception {
        return getUserDetails(user, mappedId,userID,null, forOBOUser);
    }

	/**
	 * Produces either hidden divs, when mappedId is given, or an object literal with unquoted keys
	 * such as USER_CONTACT and values quoted by JSONObject.quote. Values blocked by the user API's
	 * allowed keys are blanked, and a technician target outside the viewer's sites comes back with
	 * USER_SITEID NOT_IN_SITE.
	 */
	protected String getUserDetails(String user,String mappedId, String userID,Long accountId, boolean forOBOUser) throws Exception {
		final StringBuffer userDetails = new StringBuffer();
		if(mappedId != null && !"".equals(mappedId.trim())){
			userDetails.append("<div class='hide' id='userIdDiv'> -1 </div>");
		}else{
			userDetails.append("{");
		}
		
		Long requesterID = getUserIdToFetchUserDetails(user, accountId);
		Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
		logger.log(Level.FINE, "in getUserDetails loggedUserID: {0}",loggedUserID );
		DataObject loggedUserDO = null;
		if(loggedUserID != null) {
		    loggedUserDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(loggedUserID);
		    logger.log(Level.FINE, "in getUserDetails logged-in loggedUserDO: {0}",loggedUserDO);
		}
		// When a user id is supplied and its first name equals the typed text, that id wins over
		// the name lookup, which matters when names repeat. This is skipped for SCP when accountId
		// is -1.
		if(userID != null && !"".equals(userID) && !(ServiceDeskUtil.isSCPLicense() && accountId != null && accountId == -1)){//To ensure that you are comparing the same user whose name is OnfocusOut 
			DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
			if(!userDO.isEmpty()){
				String userName = (String)userDO.getFirstValue("AaaUser", "FIRST_NAME");
				if(userName != null && userName.equals(user)){
					requesterID = new Long(userID);
				}
			}
		}
		Vector loggedUserSites = null;
		if(loggedUserID != null) {
			loggedUserSites = ServiceDeskUtil.getInstance().getAllUserSites(loggedUserID, "SDP_REQUEST");
			logger.log(Level.FINE, "in getUserDetails logged-in userid:"+loggedUserID+" loggedUserSites: "+loggedUserSites);
		}
			 // Details are built only for technicians, for on-behalf-of lookups with that field
			 // enabled, for MSP account managers, or for MSP/SCP sales representatives; other
			 // callers go to the else branch.
			 if(requesterID != null && (ServiceDeskUtil.getInstance().isTechnician() 
			 || (forOBOUser && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "ON_BEHALF_OF_USERFIELD"))
			 || (ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))
			 || (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isSalesRepSDUserType()))) { 
				boolean getUserDetails = true;

				DataObject reqDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(requesterID);

				if(forOBOUser)
				{
					// For on-behalf-of lookups the target must appear in the full on-behalf-of
					// list; otherwise this literal text is returned instead of the object.
					SelectQuery oboSQL = getMatchingOBOUsersSQL("",false); // getting the list of OBO enabled users 
					DataObject oboAllowedDO = DataAccessUtil.getInstance().get(oboSQL); // getting the dataobject for OBO enabled users from  the list of ids mention in sqlObject
					if(oboAllowedDO.getRow("AaaUser",new Criteria(Column.getColumn("AaaUser","USER_ID"), new Long(requesterID),QueryConstants.EQUAL)) == null) // checking whether onBehalf user id exist
					{
						return "Invalid user id provided";
					}
				}
				if(reqDO.containsTable("AaaUser")){
					Row row = null;
					// When several user rows come back, the one matching userID is used, or the
					// first when no id was given.
					if(reqDO.size("AaaUser") > 1){
						if(userID!=null && !"".equals(userID)){
							row = reqDO.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long(userID), QueryConstants.EQUAL));
						}else{
							row = reqDO.getFirstRow("AaaUser");
						}
					}else{
						row = reqDO.getRow("AaaUser");
					}
					if(row != null) {
						String contactNo ="", dept="";
						Long site = 0L, deptHeadId = 0L;
						String siteName = "";
						String reportingToUser = "", reportingToEmail = "", deptHeadUser = "", deptHeadEmail = "",reportingToDept="", deptHeadUserDept = "";				
						String email="";
						String jobTitle="";
						String userId ="";
						userId = userId + (String.valueOf(row.get("USER_ID")));
						String usrName = (String)row.get("FIRST_NAME");
						
						Row r1 = reqDO.getRow("AaaUserContactInfo",new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"),(Long)row.get("USER_ID"),QueryConstants.EQUAL));
						if(r1 != null && r1.get("CONTACTINFO_ID") != null) {
							Row r2 = reqDO.getRow("AaaContactInfo",new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"),(Long)r1.get("CONTACTINFO_ID"),QueryConstants.EQUAL));
							if(r2 != null) {
								contactNo = (String)r2.get("LANDLINE");
								email = (String)r2.get("EMAILID"); 
							}
						}
						
						Row r3 = reqDO.getRow("UserDepartment",new Criteria(Column.getColumn("UserDepartment", "USERID"),(Long)row.get("USER_ID"),QueryConstants.EQUAL));
						if(r3 != null && r3.get("DEPTID") != null){
							Row r4 = reqDO.getRow("DepartmentDefinition",new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),(Long)r3.get("DEPTID"),QueryConstants.EQUAL));
							if(r4 != null) {
								dept = (String)r4.get("DEPTNAME");
								site = (Long)r4.get("SITEID");
								deptHeadId = (Long)r4.get("DEPTHEADID");
								deptHeadUser = ServiceDeskUtil.getInstance().getUserName(deptHeadId);
								deptHeadEmail = ServiceDeskUtil.getInstance().getUserEMailID(deptHeadId); 
								deptHeadUserDept = ServiceDeskUtil.getInstance().getUserDeptName(deptHeadId);
								// Requesters are never site-restricted. For a technician viewer, a
								// target that is not a requester must be in one of the viewer's
								// sites, or getUserDetails is cleared; the site name is set only
								// inside this check.
								if(UserAdminUtil.getInstance().isRequester(requesterID) || (loggedUserDO != null && loggedUserDO.containsTable("PortalTechnicians"))) {//Requester need not be restricted
									if(!UserAdminUtil.getInstance().isRequester(requesterID) && !loggedUserSites.contains((site == null ? 0L : site.longValue()))) {
										logger.log(Level.FINE,"(Typed)Requester's site is NOT available in logged-in tech's site.");
										getUserDetails = false;
									}
									else {
										logger.log(Level.FINE,"(Typed)Requester's site is available in logged-in tech's site.");
										//Site is set only for typed user and not for selected user.
										siteName = ServiceDeskUtil.getInstance().getSiteName(site);
									}
								}
							}
						}else{
							logger.log(Level.FINE,"dept is null for technician.");
							// With no department row, details are given only when the viewer's
							// sites include 0.
							if(loggedUserSites != null && loggedUserSites.contains(new Long(0L))) {
								logger.log(Level.FINE,"(Typed)Requester's not in any site is available in logged-in tech's site.");
								//Site is set only for typed user and not for selected user.
								siteName = ServiceDeskUtil.getInstance().getSiteName(site);
							}
							else {
								logger.log(Level.FINE,"(Typed)Requester's not in any site is NOT available in logged-in tech's site.");
								getUserDetails = false;
							}
						}

						Row r5= reqDO.getRow("SDUser",new Criteria(Column.getColumn("SDUser", "USERID"),(Long)row.get("USER_ID"),QueryConstants.EQUAL));
						if(r5 != null){
							jobTitle = (String)r5.get("JOBTITLE");
							Long reportingToUserid = (Long)r5.get("REPORTINGTO");
							reportingToUser = ServiceDeskUtil.getInstance().getUserName(reportingToUserid);
							reportingToEmail = ServiceDeskUtil.getInstance().getUserEMailID(reportingToUserid);
							reportingToDept = ServiceDeskUtil.getInstance().getUserDeptName(reportingToUserid);
						}
						Set<String> allowedUserFields=UserAPIUtil.getInstance().getAllowedAPIKeys();
						// Fields not among the allowed API keys are blanked: phone, associated
						// sites and job title. The site then becomes 0 and the site name
						// NOT_IN_SITE.
						if(contactNo == null || !allowedUserFields.contains("phone")){contactNo ="";}
						if(email == null){email ="";}
						if(dept == null){dept ="";}
						if(site == null || !allowedUserFields.contains("associated_sites")){site = 0L;}
						if(siteName == null || "".equals(siteName) || !allowedUserFields.contains("associated_sites")){siteName = "NOT_IN_SITE";}
						if(jobTitle == null || !allowedUserFields.contains("jobtitle")){jobTitle = "";}
						if(reportingToUser == null){reportingToUser = "";}
						if(reportingToEmail == null){reportingToEmail = "";}
						if(reportingToDept == null){reportingToDept = "";}
						if(deptHeadUser == null){deptHeadUser = "";}
						if(deptHeadEmail == null){deptHeadEmail = "";}
						if(deptHeadUserDept == null){deptHeadUserDept = "";}
						
						if(mappedId != null && !"".equals(mappedId.trim())){
							userDetails.append("<div class='hide' id='userId'>"+userId+"</div>");
							userDetails.append("<div class='hide' id='contactDiv'>"+XSSEncoder.getInstance().encodeHTML(contactNo)+"</div>");
							userDetails.append("<div class='hide' id='deptDiv'>"+XSSEncoder.getInstance().encodeHTML(dept)+"</div>");
							userDetails.append("<div class='hide' id='siteDiv'>"+site+"</div>");
						}else{
							if(getUserDetails){
							    userDetails.append("USER_CONTACT: "+JSONObject.quote(contactNo));
							    userDetails.append(", USER_USERID: \""+userId+"\"");
							    userDetails.append(", USER_EMAIL: "+JSONObject.quote(email));
							    userDetails.append(", USER_DEPT: "+JSONObject.quote(dept));
							    userDetails.append(", USER_SITEID: \""+site+"\"");
							    userDetails.append(", USER_SITENAME: "+JSONObject.quote(siteName));
							    userDetails.append(", USER_JOBTITLE: "+JSONObject.quote(jobTitle));
							    userDetails.append(", USER_REPORTUSER: "+JSONObject.quote(reportingToUser));
							    userDetails.append(", USER_REPORTUSEREMAIL: "+JSONObject.quote(reportingToEmail));
							    userDetails.append(", USER_REPORTUSERDEPT: "+JSONObject.quote(reportingToDept));
							    userDetails.append(", USER_DEPTHEADUSER : "+JSONObject.quote(deptHeadUser));
							    userDetails.append(", USER_DEPTHEADEMAIL: "+JSONObject.quote(deptHeadEmail));
							    userDetails.append(", USER_DEPTHEADUSERDEPT: "+JSONObject.quote(deptHeadUserDept));//might contain special characters
							}
							else{
							    userDetails.append("USER_CONTACT: "+JSONObject.quote(contactNo));
							    userDetails.append(", USER_USERID: \""+userId+"\"");
							    userDetails.append(", USER_EMAIL: "+JSONObject.quote(email));
							    userDetails.append(", USER_DEPT: "+JSONObject.quote(dept));
							    userDetails.append(", USER_SITEID: \"NOT_IN_SITE\"");
							    userDetails.append(", USER_JOBTITLE: "+JSONObject.quote(jobTitle));
							    userDetails.append(", USER_REPORTUSER: "+JSONObject.quote(reportingToUser));
							    userDetails.append(", USER_REPORTUSEREMAIL:  "+JSONObject.quote(reportingToEmail));
							    userDetails.append(", USER_REPORTUSERDEPT: "+JSONObject.quote(reportingToDept));
							    userDetails.append(", USER_DEPTHEADUSER : "+JSONObject.quote(deptHeadUser));
							    userDetails.append(", USER_DEPTHEADEMAIL: "+JSONObject.quote(deptHeadEmail));
							    userDetails.append(", USER_DEPTHEADUSERDEPT: "+JSONObject.quote(deptHeadUserDept)); //might contain special characters
							}
						}
						// Org roles are looked up only when a user id was given. Each role maps to
						// '[name] [email] [dept]', with the email and department parts left out
						// when empty; for example, with no email: '[Alex] [IT]'.
						HashMap<Long, Long> roleMap = new HashMap<Long, Long>();
						String orgUserEmail = "";
						if(userID!=null && !"".equals(userID)){
							roleMap = getUserIdForOrgRole(Long.parseLong(userID));
						}
						HashMap roleDefnMap = new HashMap<Long, String>();
						for(Long key : roleMap.keySet()){
							if(roleMap.get(key) != null){
								Long value = roleMap.get(key);
								String orgUser = "["+ServiceDeskUtil.getInstance().getUserName(value)+"]";
							    orgUserEmail = ServiceDeskUtil.getInstance().getUserEMailID(value);
								if(orgUserEmail != null && !"".equals(orgUserEmail)){
									orgUserEmail = " ["+orgUserEmail+"]";
								}else{
									orgUserEmail = "";
								}	                        	
								String orgUserDept = ServiceDeskUtil.getInstance().getUserDeptName(value);
								if(orgUserDept != null && !"".equals(orgUserDept)){
									orgUserDept = " ["+orgUserDept+"]";
								}else{
									orgUserDept = "";
								}
								roleDefnMap.put(key,orgUser+orgUserEmail+orgUserDept);
							}
						}
						JSONObject orgRoleJson = new JSONObject(roleDefnMap);
						if(mappedId != null && !"".equals(mappedId)){
							userDetails.append("<div class='hide' id='user_orgRoles'>"+XSSEncoder.getInstance().encodeHTML(orgRoleJson.toString())+"</div>");
						}else{
							userDetails.append(", USER_ORGROLES: "+orgRoleJson.toString());
						}
					}       
				}
			 }else {
				 	// Technicians on non-asset builds without mappedId get only USER_SITEID
				 	// NOT_IN_SITE; non-technicians get a permission text instead of fields.
				 	if(!ServiceDeskUtil.getInstance().isAssetBuild() && (mappedId == null || mappedId.equals("")) && ServiceDeskUtil.getInstance().isTechnician())
				 	{
			 			userDetails.append("USER_SITEID: \"NOT_IN_SITE\"");	
				 	}	
				 		if(!ServiceDeskUtil.getInstance().isTechnician())
				 		{
				 			userDetails.append("User does not have permissions to view."); 
				 		}	
			 }
		
		if(mappedId != null && !"".equals(mappedId.trim())){
			userDetails.append("<div class='hide' id='mappedIdDiv'>"+XSSEncoder.getInstance().encodeHTML(mappedId)+"</div>");
		}else{
			userDetails.append("}");	
		}
		return userDetails.toString();
	}

    /**
     * Hidden divs for the asset form. The output starts with userIdDiv -1 and ends with
     * mappedIdDiv, with id, phone, department and site from the v3 orguser GET between them.
     * Restricted users get a permission text for users outside their accessible sites.
     */
    protected String getUserDetailsForAsset(String user, String mappedId) throws Exception {
        StringBuffer userDetails = new StringBuffer();
        userDetails.append("<div class='hide' id='userIdDiv'> -1 </div>");
        Long requesterID = ServiceDeskUtil.getInstance().getUserID(user);
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        logger.log(Level.FINE, "in getUserDetailsForAsset loggedUserID: {0}", loggedUserID);
        if (requesterID != null) {
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                // A site of -1 means the user belongs to no site
                Long userSite = ServiceDeskUtil.getInstance().getUserSite(requesterID) == -1L ? null : ServiceDeskUtil.getInstance().getUserSite(requesterID);
                if ((userSite == null && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) || (userSite != null && !TechSiteMappingUtil.getInstance().siteTechAccessibility(userSite))) {
                    userDetails.append("User does not have permissions to view.");
                    // mappedId must be numeric or absent, because it is parsed with Long.valueOf.
                    Long mappedIdLongValue = mappedId != null ? Long.valueOf(mappedId) : null;
                    userDetails.append("<div class='hide' id='mappedIdDiv'>" + mappedIdLongValue + "</div>");
                    return userDetails.toString();
                }
            }
            APIRequest userGetAPI = SDPAPIUtil.invokeGetAPI("orguser", requesterID, null, null, Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), null);
            APIResult result = new APIResult(userGetAPI.er);
            JSONObject orgUserDetails = result.getResultJSON(EntityOperation.GET).optJSONObject("orguser");
            if (orgUserDetails != null) {
                String contactNo = orgUserDetails.optString("phone");
                JSONObject departmentJSON = orgUserDetails.optJSONObject("department");
                String dept = null;
                Long site = null;
                if (departmentJSON != null && departmentJSON.has("name")) {
                    dept = departmentJSON.optString("name");
                    if (departmentJSON.has("site")) {
                        JSONObject siteJSON = departmentJSON.optJSONObject("site");
                        if (siteJSON != null && siteJSON.has("id")) {
                            // optLong gives 0 for a site without a numeric id; a missing site
                            // stays null and becomes 0 below.
                            site = siteJSON.optLong("id");
                        }
                    }
                }
                String userId = "" + requesterID.toString();
                if (contactNo == null) {
                    contactNo = "";
                }
                if (dept == null) {
                    dept = "";
                }
                if (site == null) {
                    site = 0L;
                }
                Long userid = new Long(userId);
                userDetails.append("<div class='hide' id='userId'>" + userid + "</div>");
                userDetails.append("<div class='hide' id='contactDiv'>" + XSSEncoder.getInstance().encodeHTML(contactNo) + "</div>");
                userDetails.append("<div class='hide' id='deptDiv'>" + XSSEncoder.getInstance().encodeHTML(dept) + "</div>");
                userDetails.append("<div class='hide' id='siteDiv'>" + site + "</div>");
            }
        } else {
            userDetails.append("User does not have permissions to view.");
        }
        Long mappedIdLongValue = mappedId != null ? Long.valueOf(mappedId) : null;
        userDetails.append("<div class='hide' id='mappedIdDiv'>" + mappedIdLongValue + "</div>");
        return userDetails.toString();
    }

    /**
     * Hook for subclasses: resolves the user by name only; accountId is not used here.
     */
    protected Long getUserIdToFetchUserDetails(String user, Long accountId) throws Exception {
        Long userIdToFetchSDUser = null;
        userIdToFetchSDUser = ServiceDeskUtil.getInstance().getUserID(user);
        return userIdToFetchSDUser;
    }

    /**
     * For each org role except the four built-in placeholder names, keeps the first user RoleUtils
     * returns for this user; roles without a holder are left out. The query sorts roles by name,
     * but the returned HashMap keeps no order.
     */
    private HashMap getUserIdForOrgRole(long userid) throws Exception {
        HashMap roleUserMp = new HashMap();
        Long roleUserID = null;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("OrgRoles"));
        sq.addSelectColumn(Column.getColumn("OrgRoles", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("OrgRoles", "ORGROLENAME"), Boolean.TRUE));
        DataObject desigListDO = DataAccessUtil.getInstance().get(sq);
        Iterator itr = desigListDO.getRows("OrgRoles");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Long orgRoleID = (Long) row.get("ORGROLEID");
            String orgRoleName = (String) row.get("ORGROLENAME");
            if (!orgRoleName.equals("$DEPT_HEAD$") && !orgRoleName.equals("$REPORTING_TO$") && !orgRoleName.equals("$ACCOUNT_MANAGERS$") && !orgRoleName.equals("$POINT_OF_CONTACT$")) {
                ArrayList<Long> roleUserIds = RoleUtils.getInstance().getOrgRoleUserFor(userid, orgRoleID, null);
                if (roleUserIds.size() > 0) {
                    roleUserMp.put(orgRoleID, roleUserIds.get(0));
                    logger.log(Level.INFO, "sssssssorgrolesssss--2::{0}", roleUserMp);
                } else {
                    logger.log(Level.WARNING, "Reportingto : No orgRole user found for the user's Role ");
                }
            }
        }
        return roleUserMp;
    }

    /**
     * Returns all active users whose first name starts with the text, keyed by user id and ordered
     * by AlphabeticSortImpl. With the RequesterOnly setting the portal tables are joined, and the
     * MDH user criteria is not applied.
     */
    public TreeMap getUserNames(String str) throws Exception {
        DataObject reqDO = null;
        TreeMap allUserName = new TreeMap(new AlphabeticSortImpl());
        Criteria c = null;
        Criteria c1 = null;
        String userSearchFltr = null;
        c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", QueryConstants.EQUAL));
        userSearchFltr = (String) DBUtilities.getInstance().getResultObject("GlobalConfig", c, "PARAMVALUE");
        c1 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        if (str != null && !str.equals("")) {
            str = str + "*";
            c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), str, QueryConstants.LIKE, false);
            c1 = c1.and(c);
        }
        String[] joinCol1 = {"USER_ID"};
        String[] joinCol2 = {"USERID"};
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join j = new Join("AaaUser", "SDUser", joinCol1, joinCol2, Join.INNER_JOIN);
        sq.addJoin(j);
        if (userSearchFltr != null && userSearchFltr.equals("RequesterOnly")) {
            sq.addJoin(new Join("SDUser", "PortalUsers", joinCol2, joinCol2, Join.LEFT_JOIN));
            sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        } else {
            c1 = c1.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
        }
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.setCriteria(c1);
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        reqDO = DataAccessUtil.getInstance().get(sq);
        Iterator it = reqDO.getRows("AaaUser");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (row != null) {
                allUserName.put((Long) row.get("USER_ID"), (String) row.get("FIRST_NAME"));
            }
        }
        return allUserName;
    }

    /**
     * Turns the map values into HTML-encoded li markup in the map's order; an empty map gives the
     * empty marker.
     */
    protected String getAsString(TreeMap allUserName) {
        String reqNames = null;
        Iterator it2 = null;
        Set set = allUserName.keySet();
        Collection col = allUserName.values();
        set.iterator();
        it2 = col.iterator();
        String encodedText = null;
        while (it2.hasNext()) {
            try {
                encodedText = (String) it2.next();
                encodedText = XSSEncoder.getInstance().encodeHTML(encodedText);
            } catch (Exception e) {
            }
            if (reqNames == null) {
                reqNames = "<ul><li>" + encodedText + "</li>";
            } else {
                reqNames += "<li>" + encodedText + "</li>";
            }
        }
        if (reqNames != null) {
            reqNames += "</ul>";
        } else {
            reqNames = "<ul><li></li></ul>";
        }
        return reqNames;
    }

    /**
     * Email prefix search. The map is keyed by address, which removes duplicates and sorts them,
     * and at most ten rows are read, matching the query's own limit of ten.
     */
    public String getMatchingMailId(String str) throws Exception {
        String eMailID = null;
        TreeMap mailIDTree = new TreeMap(new AlphabeticSortImpl());
        if (str != null && !str.equals("")) {
            str = str + "*";
            SelectQuery sq = constructSQL(str);
            DataObject emailDO = DataAccessUtil.getInstance().get(sq);
            Iterator it = emailDO.getRows("AaaContactInfo");
            int count = 1;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String val = (String) row.get("EMAILID");
                if (!mailIDTree.containsValue(val)) {
                    mailIDTree.put(val, val);
                }
                if (++count > 10) {
                    break;
                }
            }
        }
        eMailID = getAsString(mailIDTree);
        return eMailID;
    }

    /**
     * Runs the drill-down query for four fixed categories and stores each result map's text under
     * its category, in insertion order. An exception stops the loop, and whatever was collected so
     * far is returned.
     */
    public LinkedHashMap getReportData(String val) throws Exception {
        String reportDetails = "";
        List list = new ArrayList(3);
        list.add("Mode");
        list.add("Stat");
        list.add("Technician");
        list.add("SLA");
        LinkedHashMap linkedHM = new LinkedHashMap();
        LinkedHashMap resultHM = new LinkedHashMap();
        try {
            for (int i = 0; i < list.size(); i++) {
                linkedHM = ReportUtil.getInstance().getData4DrillDownRpt(list.get(i).toString(), val);
                resultHM.put(list.get(i), linkedHM.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultHM;
    }

    /**
     * Parses 'key@value' pairs separated by '-', skipping pieces without exactly one '@'. Example:
     * 'Mode@Email-Stat@Open' gives {Mode=Email, Stat=Open}, which is passed to getTicketDetails.
     */
    public ArrayList getTicketData(String val) throws Exception {
        String[] val1 = null;
        String[] val2 = null;
        LinkedHashMap resultHM = new LinkedHashMap();
        ArrayList result = new ArrayList();
        try {
            val1 = val.split("-");
            for (int i = 0; i < val1.length; i++) {
                val2 = val1[i].split("@");
                if (val2.length == 2) {
                    resultHM.put(val2[0], val2[1]);
                }
            }
            result = ReportUtil.getInstance().getTicketDetails(resultHM);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Lists up to ten workstations whose name starts with the text and which do not have the
     * software yet, as li markup with hidden ids; restricted users see only their sites.
     */
    private String getMatchingWorkstation(String str, Long swId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
        String[] ws_Id = {"WORKSTATIONID"};
        String[] resId = {"RESOURCEID"};
        Join res_join = new Join("SystemInfo", "Resources", ws_Id, resId, Join.INNER_JOIN);
        sq.addJoin(res_join);
        sq.addSelectColumn(Column.getColumn("SystemInfo", "*"));
        logger.log(Level.INFO, ": Inside the Matching Workstation{0}{1}", new Object[]{swId, str});
        Criteria c = new Criteria(new Column("SoftwareInfo", "SOFTWAREID"), swId, QueryConstants.EQUAL);
        Vector alreadyExistingWS = DBUtilities.getInstance().getResultVector("SoftwareInfo", c, "WORKSTATIONID");
        Criteria searchCr = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), str.trim() + "*", QueryConstants.LIKE, false);
        // Leave out workstations that already have this software
        if (!alreadyExistingWS.isEmpty()) {
            // More than one id uses NOT_IN; a single id uses NOT_EQUAL.
            if (alreadyExistingWS.size() > 1) {
                searchCr = searchCr.and(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), alreadyExistingWS.toArray(), QueryConstants.NOT_IN));
            } else {
                searchCr = searchCr.and(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), alreadyExistingWS.get(0), QueryConstants.NOT_EQUAL));
            }
        }
        sq.setCriteria(searchCr);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId(), "CI", false);
        }
        String wsName;
        String wsDetails = null;
        Long wsId;
        int count = 1;
        DataObject wsObj = ResourcesUtil.getInstance().get(sq);
        logger.log(Level.INFO, ": wsObj{0}", new Object[]{wsObj});
        Iterator it = wsObj.getRows("SystemInfo");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (row == null) {
                continue;
            }
            wsName = (String) row.get("WORKSTATIONNAME");
            wsId = (Long) row.get("WORKSTATIONID");
            if (wsDetails != null) {
                wsDetails += "<li>" + XSSEncoder.getInstance().encodeHTML(wsName) + "<span class=\"informal\"><b class='hide'>" + wsId + "</b></span></li>";
            } else {
                wsDetails = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(wsName) + "<span class=\"informal\"><b class='hide'>" + wsId + "</b></span></li>";
            }
            count++;
            if (count > 10) {
                break;
            }
        }
        if (wsDetails != null) {
            wsDetails += "</ul>";
        } else {
            wsDetails = "<ul><li></li></ul>";
        }
        return wsDetails;
    }

    /**
     * Writes an XML response of DepartmentDefinition elements. A department with a site gets ','
     * and the site name appended, for example 'HR,North'. Unnamed departments are skipped, and
     * siteid is written only when set.
     */
    public void setDepartmentWithSites(DataObject deptDO, Map sitesMap, HttpServletResponse response) throws Exception {
        // Loads all active sites when the caller passed no map.
        if (sitesMap == null) {
            sitesMap = ServiceDeskUtil.getInstance().getAllActiveSites();
        }
        String deptName;
        Long deptId;
        String site;
        Long siteId;
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>");
        sb.append("<response>");
        Iterator itr = deptDO.getRows("DepartmentDefinition");
        while (itr.hasNext()) {
            Row deptRow = (Row) itr.next();
            deptName = (String) deptRow.get("DEPTNAME");
            deptId = (Long) deptRow.get("DEPTID");
            if (deptName == null || "".equals(deptName)) {
                continue;
            }
            siteId = (Long) deptRow.get("SITEID");
            site = "";
            if (sitesMap != null && siteId != null) {
                site = (String) sitesMap.get(siteId);
            }
            deptName = site == null || "".equals(site.trim()) ? deptName : deptName + "," + site;
            if (siteId != null) {
                sb.append("<DepartmentDefinition deptid=\"" + deptId + "\" deptname=\"" + XSSEncoder.getInstance().encodeHTML(deptName) + "\" siteid=\"" + siteId + "\"/>");
            } else {
                sb.append("<DepartmentDefinition deptid=\"" + deptId + "\" deptname=\"" + XSSEncoder.getInstance().encodeHTML(deptName) + "\"/>");
            }
        }
        sb.append("</response>");
        String value = sb.toString();
        logger.log(Level.INFO, "response XML for getting department : " + sb);
        PrintWriter out = response.getWriter();
        out.print(value);
        out.close();
    }

	
		/**
		 * Runs the query through the custom view manager and returns its table model; callers read
		 * cells by index.
		 */
		public CVTableModel getTableModel(SelectQuery sqImpl) throws Exception
		{
	        logger.entering("HdSelectQueryUtil","getTableModel",new Object[]{sqImpl});
	        CVTableModel model = null;

	        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
	        ViewData viewData = cvMgr.getData(new CustomViewRequest(sqImpl));
	        logger.log(Level.FINEST,"View Data : {0}", viewData);

	        model = (CVTableModel) viewData.getModel();

	        logger.exiting("HdSelectQueryUtil", "getTableModel", model);
	        return model;
		}

	
		// Builds the auto-complete list markup (at most ten entries) of users matching the search text.
		private String getMatchingApprovers(String searchText, HttpServletRequest req) throws Exception
		{
				String userDetails= null;
				SelectQuery sq = getMatchingApproversSQL(searchText, req);

				// Requesters get an extra scope from the ShowRequesters setting, which defaults to
				// 'Approver': 'Site' keeps the requester's site, 'Department' their department,
				// and 'Approver' the users listed as active approvers.
				if(ServiceDeskUtil.getInstance().getUserType().equals("Requester")){
					String filter = "Approver";
					DataObject daob=ServiceDeskUtil.getInstance().getGlobalConfigCache();
					Criteria crt1 = new Criteria(new Column("GlobalConfig","CATEGORY"),"RequestFeatures",QueryConstants.EQUAL);
					Criteria crt2 = new Criteria(new Column("GlobalConfig","PARAMETER"),"ShowRequesters",QueryConstants.EQUAL);
					crt1=crt1.and(crt2);
					Row gc = daob.getRow("GlobalConfig",crt1);
					if(gc!=null){
						filter = (String)gc.get("PARAMVALUE");
					}
					Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
					Criteria userCrit = sq.getCriteria();
					if(filter.equalsIgnoreCase("Site")){
						Long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID);
						// A site of 0 or -1 becomes null, so only users with no site match.
						if(reqSiteId.equals(0L) || reqSiteId.equals(-1L)){
							reqSiteId = null;
						}

						if(userCrit != null){
							userCrit = userCrit.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),reqSiteId,
								QueryConstants.EQUAL));
						} else {
							userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),reqSiteId,
								QueryConstants.EQUAL);
						}

						// The OR wraps everything before it, so users with no site match whatever
						// the earlier criteria were.
						if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
							if(userCrit != null){
								userCrit = userCrit.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),null,
									QueryConstants.EQUAL));
							} else {
								userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),null,
									QueryConstants.EQUAL);
							}
						}
					} else if(filter.equalsIgnoreCase("Department")){
							Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedUserID);
							if(userCrit != null){
								userCrit = userCrit.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),deptId,
									QueryConstants.EQUAL));
							} else {
								userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),deptId,
									QueryConstants.EQUAL);
							}
					} else if(filter.equalsIgnoreCase("Approver")){
						// Collects approver ids from rows whose APPROVERSTATUS is true and limits
						// the search to them.
						Criteria activeApprovers = new Criteria(Column.getColumn("SRApproverDetails", "APPROVERSTATUS"),Boolean.TRUE,QueryConstants.EQUAL);
						DataObject dob = DataAccessUtil.getInstance().get("SRApproverDetails",activeApprovers);
						Iterator it = dob.getRows("SRApproverDetails");
						ArrayList<Long> list = new ArrayList<Long>();
						while(it.hasNext()){
							Row r = (Row)it.next();
							list.add((Long)r.get("APPROVER"));
						}
						if(userCrit==null){
							userCrit = new Criteria(Column.getColumn("SDUser", "USERID"),list.toArray(),QueryConstants.IN);
							
						}else{
							userCrit = userCrit.and(new Criteria(Column.getColumn("SDUser", "USERID"),list.toArray(),QueryConstants.IN));
						}
						
					}
					sq.setCriteria(userCrit);
				}

				DataObject reqDO	= DataAccessUtil.getInstance().get(sq);
				Iterator it		= reqDO.getRows("AaaUser");
				Row row		= null;
				String mail		= "";
				String	dept		= "";
				int count=1;
				while(it.hasNext())
				{
					row			= (Row) it.next();
					if(row == null)
					{
						continue;
					}
					mail		= "";
					dept		= "";
					Long userId 		= (Long)row.get("USER_ID");
					String	usrName		= (String) row.get("FIRST_NAME");
					Row r1 = reqDO.getRow("AaaUserContactInfo",new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), ((Long) row.get("USER_ID")), QueryConstants.EQUAL));
					if ((r1 != null) && (r1.get("CONTACTINFO_ID") != null))
					{
						Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long)r1.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
						if (r2 != null) {
							mail = (String)r2.get("EMAILID");
						}
					}

					Row r3 = reqDO.getRow("UserDepartment",new Criteria(Column.getColumn("UserDepartment", "USERID"), ((Long) row.get("USER_ID")), QueryConstants.EQUAL));
					if((r3 != null) && (r3.get("DEPTID") != null))
					{
						Row r4	= reqDO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), ((Long) r3.get("DEPTID")), QueryConstants.EQUAL));
						if(r4 != null)
						{
							dept			= (String)r4.get("DEPTNAME");
						}
					}

					if(mail == null)
					{
						mail		= "";
					}

					if(dept == null)
					{
						dept		= "";
					}

					if(userDetails != null){
						userDetails += "<li>" +XSSEncoder.getInstance().encodeHTML(usrName) + "<span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(mail) + "</span><span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(dept) + "</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span></li>";
					} else {
						userDetails = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(usrName) + "<span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(mail) + "</span><span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(dept) + "</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span></li>";
					}

					count++;
					// Stops after ten items.
					if(count > 10)
						break;
				}

				if(userDetails != null){
					userDetails += "</ul>";
				} else {
					userDetails = "<ul><li></li></ul>";
				}
				return userDetails;
		}

		/**
		 * Approver search: active users whose first name starts with the text, joined to contact,
		 * department and portal tables. Requesters use the EditorFeature RequesterSearch setting
		 * instead of RequesterFeatures. With RequesterOnly, technicians are excluded and the site
		 * criteria applied; otherwise site-restricted technicians and MSP/SCP setups also see
		 * logical technicians.
		 */
		private SelectQuery getMatchingApproversSQL(String searchText, HttpServletRequest req) throws Exception
		{
				Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
				DataObject gDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"RequesterFeatures",QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"RequesterSearch" ,QueryConstants.EQUAL));
				String userSearchFltr = (String)gDO.getValue("GlobalConfig", "PARAMVALUE",criteria);
				Criteria c1	= new Criteria(com.adventnet.ds.query.Column.getColumn("PortalUsers","STATUS"),"ACTIVE",QueryConstants.EQUAL);
				if((searchText != null) && (!searchText.equals(""))){
					searchText = searchText.trim();
					searchText = searchText + "*";
					Criteria c = new Criteria(com.adventnet.ds.query.Column.getColumn("AaaUser", "FIRST_NAME"),searchText,QueryConstants.LIKE,false);
					c1				= c1.and(c);
					
				}
				String[] joinCol1	= {"USER_ID"};
				String[] joinCol2	= {"USERID"};
				SelectQuery sq	= new SelectQueryImpl(Table.getTable("AaaUser"));//No I18N
				Join j			= new Join("AaaUser", "SDUser", joinCol1, joinCol2, Join.INNER_JOIN);//No I18N
				sq.addJoin(j);
				String[] joinCol21	= {"USER_ID"};
				String[] joinCol22	= {"USER_ID"};
				Join j2			= new Join("AaaUser", "AaaUserContactInfo", joinCol21, joinCol22, Join.LEFT_JOIN);//No I18N
				sq.addJoin(j2);
				String[] joinCol31	= {"CONTACTINFO_ID"};
				String[] joinCol32	= {"CONTACTINFO_ID"};
				Join j3			= new Join("AaaUserContactInfo", "AaaContactInfo", joinCol31, joinCol32, Join.LEFT_JOIN);//No I18N
				sq.addJoin(j3);
				String[] joinCol41 = {"USERID"};//No I18N
				String[] joinCol42 = {"USERID"};//No I18N
				Join j4        = new Join("SDUser", "UserDepartment", joinCol41, joinCol42, Join.LEFT_JOIN);//No I18N
				sq.addJoin(j4);
				sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));//No I18N
				sq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));//No I18N
				
				String[] joinCol51 = {"DEPTID"};//No I18N
				String[] joinCol52 = {"DEPTID"};//No I18N
				Join j5        = new Join("UserDepartment", "DepartmentDefinition", joinCol51, joinCol52, Join.LEFT_JOIN);//No I18N
				sq.addJoin(j5);
				Criteria siteCriteria = null;
				// Uses the SDP_REQUEST restriction through isRestrictedAccess, which subclasses
				// may override.
				if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && isRestrictedAccess()){
					siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(loggedUserID, "DepartmentDefinition", "SITEID");//No I18N
				}
				if(ServiceDeskUtil.getInstance().getUserType().equals("Requester")){
					userSearchFltr = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "EditorFeature");
				}
				if((userSearchFltr != null) && (userSearchFltr.equalsIgnoreCase("RequesterOnly"))){
						sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));//No I18N
						c1	= c1.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.EQUAL));//No I18N
						c1 = c1.and(siteCriteria);
				}else{
					c1.and(MDHSettings.getInstance().getUserCriteria("SDUser"));//No I18N
					if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && isRestrictedAccess() && (ServiceDeskUtil.getInstance().isTechnicianCheck(loggedUserID)||ServiceDeskUtil.isMSPOrSCP())){
						Criteria viewCrit = TechSiteMappingUtil.getInstance().getLogicalTechForLoggedInTech(loggedUserID, "SDUser", "USERID", Boolean.valueOf(true));//No I18N
						if(siteCriteria != null){
							c1 = c1.and(siteCriteria.or(viewCrit));
						} else {
							c1 = c1.and(viewCrit);
						}
					}
				}
				sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
				sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
				sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
				sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
				sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
				sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
				sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
				sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
				sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
				sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
				sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
				sq.addSelectColumn(Column.getColumn("PortalUsers", "COSTPERHOUR"));

				sq.setCriteria(c1);
				sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
				return sq;
		}

		

		/**
		 * Builds li markup for the site's technicians, starting with a select-all item and leaving
		 * out those already added. A technician without email shows a localized no-email text and
		 * loses the hasvalidmailid attribute. An empty table gives an empty string; errors are
		 * printed and the partial markup is returned.
		 */
		private String filterTechnicianBySite(Long siteId, List<Long> alreadyAddedTechnicians) throws Exception
		 {
			StringBuffer buffer	= new StringBuffer();
			try{
				Hashtable technicians 	= ServiceDeskUtil.getInstance().getAllTechnician(siteId);

				Long userId			= null;
				String mailId			= null;
				String techDetails		= null;
				String template = null;
				if((technicians != null) && (technicians.size() > 0))
				{
					SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
						techDetails = "<li data-divid='showInTemplate' class='tmpthdr mTLi' style='background-color: transparent;'><span class='mArw fr hide'>&nbsp;</span> <span class='inrHtml'>"+bnd.getString("ae.cmdb.cirelationships.selectAll")+"</span></li>";
						buffer.append(techDetails);
						Iterator it		= technicians.keySet().iterator();
						while(it.hasNext())
						{
							template="<li value='USERID' id='temp1' hasvalidmailid='true' data-divid='showInTemplate' class='ADD_CLASS mTLi' style='background-color: transparent;'><span class='mArw fr hide'>&nbsp;</span><span class='inrHtml'>USERNAME<i>- EMAILID</i> </span></li>";
							userId		= (Long) it.next();
							if(alreadyAddedTechnicians != null && alreadyAddedTechnicians.contains(userId)){
								continue;
							}
							mailId      = ServiceDeskUtil.getInstance().getUserEMailID(userId);
							if((mailId == null) || (mailId.equals("")))
							{
									mailId		= bnd.getString("sdp.purchase.request.admin.settings.noemail");
									template	= template.replaceAll("hasvalidmailid='true'", "");
							}
							// Placeholders are replaced in this order: USERID, USERNAME, EMAILID,
							// then ADD_CLASS is cleared.
							techDetails = template.replaceAll("USERID", userId.toString()).replaceAll("USERNAME", XSSEncoder.getInstance().encodeHTML(((String) technicians.get(userId)))).replaceAll("EMAILID", XSSEncoder.getInstance().encodeHTML((mailId))).replaceAll("ADD_CLASS", "");
							buffer.append(techDetails);
						}

				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return buffer.toString();
			}

	    /**
	     * Hook for subclasses: the request-module restriction.
	     */
	    protected boolean isRestrictedAccess() throws Exception{
	        return ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST");
	    }

    /**
     * Builds the email search: addresses matching the pattern among active users within the MDH
     * user criteria, at most ten rows.
     */
    public SelectQuery constructSQL(String email)throws Exception
    {
        // comparator 2 is a pattern (like) match
        Criteria criteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, QueryConstants.LIKE, false);
        criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"),"ACTIVE",QueryConstants.EQUAL));
		criteria = criteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));        
        String[] joinCol1 = {"USER_ID"};
        String[] joinCol2 = {"USERID"};
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join j = new Join("AaaUser", "SDUser", joinCol1, joinCol2, Join.INNER_JOIN); 
        sq.addJoin(j); 
        String[] joinCol21 = {"USER_ID"};
        String[] joinCol22 = {"USER_ID"};
        Join j2 = new Join("AaaUser", "AaaUserContactInfo", joinCol21, joinCol22, Join.LEFT_JOIN); 
        sq.addJoin(j2); 
        String[] joinCol31 = {"CONTACTINFO_ID"};
        String[] joinCol32 = {"CONTACTINFO_ID"};
        Join j3 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol31, joinCol32, Join.LEFT_JOIN); 
        sq.addJoin(j3); 
        sq.setCriteria(criteria); 
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
	sq.setRange(new Range(0,10));
        return sq;
    }

    /**
     * Item markup: an li with the user id, the name, email and department in informal spans, and
     * the id again in a hidden b element. The first item opens the ul; the caller closes it.
     */
    protected String getModifiedUserDetails(String userDetails, String usrName, String mail, String dept, Long userId)throws Exception
    {
        usrName = encodeText(usrName);
        mail = encodeText(mail);
        dept = encodeText(dept);
        if(userDetails != null)
        {
            userDetails = userDetails + "<li id='"+userId+"'>"  +usrName + "<span class=\"informal\">"+mail+"</span><span class=\"informal\">"+dept+"</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span></li>"; //No I18N
        }
        else
        {
            userDetails = "<ul><li id='"+userId+"'>"  + usrName + "<span class=\"informal\">"+mail+"</span><span class=\"informal\">"+dept+"</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span></li>";  //No I18N
        }
        return userDetails;
    }

    /**
     * HTML encoding that passes null through.
     */
    private String encodeText(String value)
    {
        return value == null ? null : XSSEncoder.getInstance().encodeHTML(value);
    }

    /**
     * Returns up to fifty users as {id, text} objects. With isExcludeTech, the criteria is
     * replaced by active status with no portal technician row, so the name text no longer applies.
     */
    private JSONArray getMatchingUsersForSurveyFilter(String searchText,boolean isExcludeTech)throws Exception
    {
		JSONArray users = new JSONArray();
    	Long userId=null;
    	String usrName=null;
    	SelectQuery sq=null;
    	sq=getMatchingUsersSQL(searchText,true);
    	if(isExcludeTech)
    	{
    		sq.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));
    		sq.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},Join.LEFT_JOIN));
    		Criteria cri=new Criteria(Column.getColumn("PortalUsers","STATUS"),"ACTIVE",QueryConstants.EQUAL);
    		cri=cri.and(new Criteria(Column.getColumn("PortalTechnicians","ID"),null,QueryConstants.EQUAL));
    		sq.setCriteria(cri);
    		logger.log(Level.INFO,"Excluded Technicians");
    	}
    	sq.setRange(new Range(0,50));
    	DataObject reqDO=DataAccessUtil.getInstance().get(sq);
    	 Iterator it=reqDO.getRows("AaaUser");
    	 int count=1;
    	 while(it.hasNext())
    	 {
    		 Row row=(Row)it.next();
    		 if(row == null)
    		 {
    		     continue;
    		 }
    		 userId = (Long)row.get("USER_ID");
    		 usrName = (String)row.get("FIRST_NAME");
    		 JSONObject userobj = new JSONObject();
    		 userobj.put("id", userId);
    		 userobj.put("text", usrName);
    		 users.put(userobj);
    		 count++;
    		 if(count>50)
    		 {
    			 break;
    		 }
    	 }
        return users;
    }

    
    /**
     * Departments whose name starts with the text, sorted by name, at most ten, as li markup. The
     * id-to-name map is inverted, so departments with the same name collapse into one entry.
     */
    private String getMatchingDepartments(String searchText) throws Exception
    {
        String deptDetails = "<ul>"; //No I18N
        if(searchText != null && !"".equals(searchText.trim()))
        {
            searchText = searchText.trim()+"*";
        }
        // comparator 2 is a pattern (like) match
        Criteria cri = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), searchText, QueryConstants.LIKE, false);
        cri = getModifiedCriteriaForDeptSiteList(cri);
        HashMap deptMap = ServiceDeskUtil.getInstance().getDeptSiteList(cri);
        TreeMap sortedMap = new TreeMap( new AlphabeticSortImpl());
        // Example: ids 4 and 9 both named 'Sales' leave one 'Sales' entry, with whichever id was
        // put last.
        for (Object key : deptMap.keySet()) {
            sortedMap.put(deptMap.get(key), key);
        }
        Iterator iterKeys = sortedMap.keySet().iterator();
        Iterator iterVals = sortedMap.values().iterator();
        int count = 1;
        while(iterKeys.hasNext()){
            String deptName = (String)iterKeys.next();
            Long deptId = (Long)iterVals.next();         
            deptDetails = deptDetails+"<li id='"+deptId+"'>" + XSSEncoder.getInstance().encodeHTML(deptName) +"<span class=\"informal\"><b class='hide'>"+deptId+"</b></span></li>";  //No i18N
            count++;
            if(count>10){
                break;
            }
        }
        deptDetails = deptDetails+"</ul>"; //No I18N
        return deptDetails;
    }

    
    /**
     * This is the place for adding criteria to be checked in getMatchingDepartments
     * @param searchCri The criteria constructed only using dept name
     * @return Criteria
     */
    protected Criteria getModifiedCriteriaForDeptSiteList(Criteria searchCri) throws Exception {
        return searchCri;
    }

    
    /**
     * Technicians always pass. Others pass only when the project in projectid may be added or
     * edited through the bridge class loaded by name, with the text 'null' passed as a null id.
     * Without projectid the answer is false.
     */
    private boolean hasPermission(HttpServletRequest request) throws Exception{
        if(ServiceDeskUtil.getInstance().isTechnician()){
            return true;
        }
        if(request.getParameter("projectid")!=null) {
            String projectId = request.getParameter("projectid");
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            return sdpBridge.canUserAddOrEditProject("null".equals(projectId)?null:Long.valueOf(Long.parseLong(projectId)));
        }
        return false;
    }

    /**
     * Saves an uploaded header logo. Only PNG or GIF by content type is accepted; the file is
     * stored as Custom_HeadLogo.png or .gif under ../custom/customimages relative to the working
     * directory, replacing the old file of that type, and the format is recorded in global config.
     * Upload errors give their localized message; other failures give a combined failure text.
     */
    private JSONObject updateHeaderImage(HttpServletRequest request) throws Exception {
        boolean isSuccess = false;
        String message = "";
        try {
            String filePath = "";
            ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
            UploadedFileItem uploadedFileItem = fileList.get(0);
            if (uploadedFileItem.getException() != null)            //logo upload size,type exceeded
            {
                message = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
            } else {
                // A content type of 'image/png' becomes 'png'. Any other type leaves isSuccess
                // false with an empty message.
                String fileType = uploadedFileItem.getRequestContentType().toLowerCase().replace("image/", "");
                if ("png".equals(fileType) || "gif".equals(fileType)) {

                    filePath = ".." + File.separator + "custom" + File.separator + "customimages" + File.separator + "Custom_HeadLogo." + fileType;
                    new File(filePath).delete();
                    FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(filePath));
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("FILE_FORMAT", "HEADER_IMAGE", fileType);
                    isSuccess = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ResourceBundle resourceBundle = ResourcesUtil.getInstance().getResourceBundle(request);
            message = resourceBundle.getString("sdp.admin.SettingsAction.failure.headLogo")
                    + "\n"
                    + resourceBundle.getString("sdp.common.file.notmoved");
        }
        JSONObject result = new JSONObject();
        result.put("success", isSuccess);
        result.put("message", message);
        return result;
    }

    /**
     * Only SDAdmin users may change the flag; input_data's is_fafr_enabled is stored as text.
     * Non-admins get an authorization message, and errors give 'failure'.
     */
    private JSONObject updateMobileFAFRConfig(HttpServletRequest request) throws Exception {
        boolean isSuccess = false;
        String message = "";
        try {
            boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
            if (isSDAdmin) {
                JSONObject reqObj = new JSONObject(request.getParameter("input_data").toString());
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ISFAFRENABLED", "FAFR", reqObj.get("is_fafr_enabled").toString());
                isSuccess = true;
                message = "success";
            } else {
                SDResourceBundle bnd = new SDResourceBundle(request);
                message = bnd.getString("sdp.common.operation.autherror");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            message = "failure";
        }
        JSONObject result = new JSONObject();
        result.put("success", isSuccess);
        result.put("message", message);
        return result;
    }

    /**
     * Plain holder of per-software counts, all starting at zero; it has no methods.
     */
    class SoftwareDetails
    {
        private Long softwareId = null;
        private Long purchased = 0L;
        private Long installed = 0L;
        private Long allocated = 0L;
        private Long directlyallocated = 0L;
        private Long allocatedtoothers = 0L;
        private Long frequentlyUsed = 0L;
        private Long occasionallyUsed = 0L;
        private Long rarelyUsed = 0L;
        private Long cal = 0L;
    }

    /**
     * The same counts, kept per site and software.
     */
    class SiteSoftwareDetails
    {
        private Long siteId = null;
        private Long softwareId = null;
        private Long purchased = 0L;
        private Long installed = 0L;
        private Long allocated = 0L;
        private Long directlyallocated = 0L;
        private Long allocatedtoothers = 0L;
        private Long frequentlyUsed = 0L;
        private Long occasionallyUsed = 0L;
        private Long rarelyUsed = 0L;
        private Long cal = 0L;

        @Override
        public String toString() {
            // Prints only the site, software and purchased count.
            return " siteId = "+siteId+", softwareId = "+softwareId+", purchased = "+purchased;
        }
    }

    /**
     * For SDAdmin, site-admin or helpdesk-config users: if the chosen site's settings for configID
     * are taken from another site, returns both ids and names. A site of -1 or a configID of 0
     * never refers elsewhere, and other users get null.
     */
    public JSONObject checkReferSite(HttpServletRequest request) throws Exception {
	String siteIDStr = request.getParameter("siteID");
	String configIDStr = request.getParameter("configID");
	int configID = 0;
	Long siteID = null;
	JSONObject object = null;
	if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
	    if ((configIDStr != null) && !"null".equalsIgnoreCase(configIDStr)) {
		configID = Integer.parseInt(configIDStr);
	    }
	    if ((siteIDStr != null) && !"null".equalsIgnoreCase(siteIDStr)) {
		siteID = Long.parseLong(siteIDStr);
	    }
	    Long choosenSiteID = siteID;
	    boolean isReferredSite = false;
	    if (siteID != null) {
		if (!((siteID == -1) || configID == 0)) {
		    siteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, configID);
		    if (!choosenSiteID.equals(siteID)) {
			isReferredSite = true;
		    }
		}
	    }
	    if (isReferredSite) {
		String siteName = null;
		String choosenSiteName = null;
		String siteStatus = null;
		if (siteID != null) {
		    siteName = ServiceDeskUtil.getInstance().getSiteName(siteID);
		    choosenSiteName = ServiceDeskUtil.getInstance().getSiteName(choosenSiteID);
		    // parentSiteStatus InActive is added when getAllSite(true) has no entry for the
		    // referred site.
		    siteStatus = ServiceDeskUtil.getInstance().getAllSite(true).get(siteID) == null ? "InActive" : null;
		} else {
		    // When getReferedSiteID gives null, the default settings are reported with id -1.
		    siteID = -1l;
		    siteName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.defaultsetting");
		    choosenSiteName = ServiceDeskUtil.getInstance().getSiteName(choosenSiteID);
		}
		object = new JSONObject();
		object.put("CHOOSENSITEID", choosenSiteID);
		object.put("SITEREFERID", siteID);
		object.put("CHOOSENSITENAME", choosenSiteName);
		object.put("SITEREFERNAME", siteName);
		if (siteStatus != null) {
		    object.put("parentSiteStatus", siteStatus);
		}
	    }
	}
	return object;
    }

    /**
     * The key is kept in PasswordInfo, and only its row id is stored in global config under
     * GOOGLE_API_KEY. The first save inserts a row and records the generated id; later saves
     * update that row's value. An empty string clears the key.
     */
    private void addOrUpdateGoogleAPIKey(String passwordString) throws Exception {
        String passwordId = GlobalConfigUtil.getInstance().getGlobalConfigValue("-", "GOOGLE_API_KEY");
        if (passwordId == null || passwordId.isEmpty()) {
            DataObject passwordDO = ResourcesUtil.getInstance().constructDataObject();
            Row pwdRow = new Row("PasswordInfo");
            pwdRow.set("DOMAINPASSWORD", passwordString);
            passwordDO.addRow(pwdRow);
            // fillGeneratedValues assigns the new row's id before the row is stored, so the id can
            // go into global config in the same step.
            passwordDO = DataAccessUtil.getInstance().fillGeneratedValues(passwordDO);
            Row passwordRow = passwordDO.getRow("PasswordInfo");
            passwordId = String.valueOf(passwordRow.get("PASSWORDID"));
            ResourcesUtil.getInstance().getPersistenceLite().add(passwordDO);
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("-", "GOOGLE_API_KEY", passwordId.toString());
        } else {
            SelectQuery passwordSq = new SelectQueryImpl(Table.getTable("PasswordInfo"));
            passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "PASSWORDID"));
            passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "DOMAINPASSWORD"));
            Criteria passwordCr = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), Long.valueOf(Long.parseLong(passwordId)), QueryConstants.EQUAL);
            passwordSq.setCriteria(passwordCr);
            DataObject passwordDO = DataAccessUtil.getInstance().get(passwordSq);
            if (passwordDO != null) {
                Row passwordRow = passwordDO.getFirstRow("PasswordInfo");
                passwordRow.set("DOMAINPASSWORD", passwordString);
                passwordDO.updateRow(passwordRow);
                ResourcesUtil.getInstance().getPersistenceLite().update(passwordDO);
            }
        }
    }

    /**
     * Runs the internal integrations API delete for one action under its integration, as the
     * current technician, and turns the status messages into success or failure JSON. A 'failed'
     * status or any exception gives failure.
     */
    private JSONObject deleteUEMIntegrationInServlet(Long applicationId, Long actionId, HttpServletRequest request) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        try {
            SDPAPIForm form = new SDPAPIForm("delete", 2);
            form.setEntity("actions");
            form.setParentEntity("integrations");
            form.setParentEntityID(applicationId);
            form.setEntityID(actionId);
            form.setHttpRequest(request);
            form.setTechnicianID(ServiceDeskUtil.getInstance().getUserId());
            new SDPAPIIntegrationExecutor(form).performOperation();
            JSONObject apiResponse = (JSONObject) MessageUtil.getInstance().getStatusMessagesAsJson(form);
            if ("failed".equals(apiResponse.optString("status"))) {
                return ScanUtil.buildFailure(bnd.getString("uemserver.remove.integration.failure"));
            }
            return ScanUtil.buildSuccess(bnd.getString("uemserver.remove.integration.success"));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while deleting UEM integration: {0}", e.getMessage());
            return ScanUtil.buildFailure(bnd.getString("uemserver.remove.integration.failure"));
        }
    }
}
