package com.adventnet.servicedesk.servlet;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.OUImporter;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.home.util.LicenseReminderUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.reports.action.ReportRequestScheduler;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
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
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.utils.WhatsNewUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.zoho.servicedesk.util.SDPHAUtil;
import java.io.File;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class AJaxServlet extends HttpServlet
{
private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());
  
  public void doPost(HttpServletRequest request, HttpServletResponse response)
  {   
    logger.log(Level.INFO, " AJaxServlet's doPost called ... ");
    try
    {
      String action      = request.getParameter("action");
                    logger.log(Level.INFO, " AJaxServlet's action = "+action);
      request.getQueryString();
      String search      = request.getParameter("search");
      String value       = null;

      response.setCharacterEncoding("UTF-8");

      if(action!=null && action.trim().equals("ExportAsPDF")){
                PDFExport pdfExport = new PDFExport();
                pdfExport.HandlePdfCall(request,response);
                return;
            }

      if(ServiceDeskUtil.getInstance().getUserId().longValue() == -1)
      {
        if(!ServiceDeskUtil.getInstance().reloadCredentials(request))
        {
          logger.log(Level.SEVERE, "AjaxFilter - unable to reload user credential - NOT proceeding further");
          request.getSession().invalidate();
          return;
        }
      }
      if("saveSDPConfig".equals(action)){
    	  final String methodName = "saveSDPConfig";
    	  logger.log(Level.INFO, "Entered into {0} action", methodName);
    	  
    	  SDResourceBundle bnd = new SDResourceBundle(request);
    	  JSONObject responseJSON = new JSONObject();
    	  int ecBuildNumber = UEMMetaDataUtil.getBuildNumber();
    	  if (ecBuildNumber < 114254001) {
    		  responseJSON.put("dcConfigured", false);
	          responseJSON.put("errorCode", "1001");
	          responseJSON.put("errorMessage", bnd.getString("sdp.dc.common.warning.notcompatible"));
	          logger.log(Level.INFO, "UEM Product not supported for UEM to SDP/AE configuration in this build {0}", new Object[]{ecBuildNumber});
    	  }
    	  else {
	    	  String serverProtocal = String.valueOf(request.getParameter("protocol"));
	    	  String serverName = String.valueOf(request.getParameter("serverName"));
	    	  String sdpAuthKey = String.valueOf(request.getParameter("authKey"));
	    	  String serverPort = request.getParameter("port");
	    	  if(serverPort == null || serverPort.trim().equals("")){
			      serverPort = ServiceDeskUtil.getInstance().getPort().toString();
			  }
	    	  JSONObject sdpConfigMap = new JSONObject();
	    	  sdpConfigMap.put("serverProtocol", serverProtocal);
	    	  sdpConfigMap.put("serverName", serverName);
	    	  sdpConfigMap.put("sdpAuthKey", sdpAuthKey);
	    	  sdpConfigMap.put("serverPort", serverPort);
	    	  sdpConfigMap.put("isPlugInMode", "true");
	    	  
	    	  if(!DCBundlingUtil.getInstance().isDCConfigured()){
	    		  logger.log(Level.INFO, "DC is not configured/reachable.");
	    		  responseJSON.put("dcConfigured", false);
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
		    	  ScanUtil.getInstance().saveSDPConfigurationInEC(responseJSON, sdpConfigMap);
		      }
    	  }
    	  response.setContentType("application/json");
		  response.setCharacterEncoding("UTF-8");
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
          logger.entering("AjaxServlet", "post - deleteUEMServerIntegrationKey");
          response.setContentType("application/json");
		  response.setCharacterEncoding("UTF-8");
		  response.setHeader("Content-disposition", "attachment; filename=deleteUEMServerIntegrationKey.json");
          PrintWriter out = response.getWriter();
          try{
        		String userChoosedOption = request.getParameter("userChoosedOption");
	        	Long applicationId = Long.parseLong(request.getParameter("applicationId"));
        		Long actionId = Long.parseLong(request.getParameter("actionId"));
	        	JSONObject integrationResult = deleteUEMIntegrationInServlet(applicationId, actionId, request);
	        	if (!"success".equalsIgnoreCase(integrationResult.optString("status"))) {
	        		out.print(integrationResult);
	        		return;
	        	}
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
          response.setContentType("text/html");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          try
          {
              if(request.getParameter("siteId") != null)
              {
                    Long siteId = Long.valueOf(request.getParameter("siteId"));
                    if(siteId == -2)
                    {
                        siteId = null;
                    }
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
                    CalculateCompliance compliance = new CalculateCompliance();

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
                                softwareIds[i++]=Long.parseLong(tempSoftwareId);
                            }
                        }
                        compliance.updateAllocatedDetails(softwareIds);
                    }
                    else
                    {
                        compliance.updateAllocatedDetails(null);
                    }
		    compliance.applySuiteScanRule(softwareIds);
                    compliance.updateOverallSoftwareCompliance(softwareIds);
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
          response.setContentType("text/plain");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
          try {
	      SDResourceBundle bnd = new SDResourceBundle(request);
              String swId = request.getParameter("swId");
              String wsIdsStr = request.getParameter("wsIds");
              value = "null";
              if(swId != null && wsIdsStr != null) {
                  String[] wsIdsArr = wsIdsStr.split(",");
                  Long wsIds[] = new Long[wsIdsArr.length];
                  for(int i=0;i<wsIdsArr.length;i++) {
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
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                Integer siteCount = Integer.valueOf(request.getParameter("siteCount"));
                try
                {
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
                String key = request.getParameter("key");
                logger.log(Level.FINE, "AjaxServlet >> getWorkstationScanProgress key " + key );
				String operations = "";
                HttpSession httpsession = request.getSession();
                synchronized(httpsession){
					operations = (String)httpsession.getAttribute("WS_SCAN_PROGRESS_"+key);
					httpsession.removeAttribute("WS_SCAN_PROGRESS_"+key);
				}
				String nonce = com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest());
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
            if(search == null || search.equals("")){
                String[] reqName = request.getParameterValues("reqName");
                search = reqName[reqName.length-1];
            }

            response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");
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
            if(search == null || search.equals("")){
                search = request.getParameter("reqName");
            }
            response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");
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
            if (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
                logger.log(Level.FINE , " Action : searchMailId ");
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-Disposition", "attachment; filename=mail_id.xml");
                String to = request.getParameter("to");
                String ccAddress = request.getParameter("ccAddress");
                String bccAddress = request.getParameter("bccAddress");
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
                if (index != -1 && index != search.length()) {
                    search = search.substring(index + 1, search.length());
                }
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
             Long swManufacturer = new Long(request.getParameter("swManufacturer"));
             Long swInstallationType = new Long(request.getParameter("swInstallationType"));
             Long swComplianceType = new Long(request.getParameter("swComplianceType"));
             Long userAccessType = null;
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
             Boolean isPerpetual = (request.getParameter("isPerpetual") == null)?Boolean.FALSE:Boolean.TRUE;
             Boolean isFree      = (request.getParameter("isFree") == null)?Boolean.FALSE:Boolean.TRUE;
             Boolean isNodeLocked= (request.getParameter("isNodeLocked") == null)?Boolean.FALSE:Boolean.TRUE;
             String mode = request.getParameter("mode"); 
             String[] licenseOptions = request.getParameterValues("swLicenseOption");
	     DataObject dObject = null;
             if("add".equals(mode))
             {
		dObject = new SoftwareUtil().addSoftwareLicenseType(licenseType,swManufacturer,swInstallationType,userAccessType,swComplianceType,isPerpetual,isFree,isNodeLocked, licenseOptions);			
             }else{
		dObject = new SoftwareUtil().updateSoftwareLicenseType(licenseTypeId, licenseType,swManufacturer,swInstallationType,userAccessType,swComplianceType,isPerpetual,isFree,isNodeLocked,licenseOptions);		
             }
			response.setContentType("text/xml");
                        response.setHeader("Content-disposition", "attachment; filename=AddSoftwareLicenseType.xml");
                        response.setCharacterEncoding("UTF-8");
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
          Long vendor = new Long(request.getParameter("swvendor"));
          String description = request.getParameter("description");
          DataObject dObj = new SoftwareUtil().addSoftwareManufacturer(swMfgName,vendor,description);
          response.setContentType("text/xml");
          response.setHeader("Content-disposition", "attachment; filename=AddSoftwareManufacturer.xml");
          response.setCharacterEncoding("UTF-8");
          if(dObj.containsTable("SoftwareManufacturer")) {
               Do2XmlConverter.transform(dObj,response.getOutputStream(),"data",true);
            }
          return ;
      }
      else if("change_as_managed_software".equals(action)){
          Long swId = new Long(request.getParameter("softwareId"));
          response.setContentType("text/xml");
          response.setHeader("Content-disposition", "attachment; filename=ChangeAsManagedSoftware.xml");
          response.setCharacterEncoding("UTF-8");
          PrintWriter out = response.getWriter();
	  SDResourceBundle bnd = new SDResourceBundle(request);
          try{
	     if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")){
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
	String[] licenseTypeIds = request.getParameterValues("licenseTypeId");
        response.setContentType("text/xml");
        response.setHeader("Content-disposition", "attachment; filename=DeleteLicenseTypes.xml");
        response.setCharacterEncoding("UTF-8");
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {  
		SDResourceBundle bnd = new SDResourceBundle(request);
		Row row = null;
		Long createdBy = null;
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
	Long swId = new Long(request.getParameter("swId"));
	String desc = request.getParameter("description");
	response.setContentType("text/plain");
     	response.setCharacterEncoding("UTF-8");
	PrintWriter out = response.getWriter();
	try{
		UpdateQuery uquery = new UpdateQueryImpl("SoftwareList");
		Criteria acrit = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),swId,0);			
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
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.close();
		return ;
      }
      else if("get_associated_user_dept".equals(action) && (hasPermission(request) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))) {
          Long userId = new Long(request.getParameter("userId"));
          Long siteId = null;
	  if((request.getParameter("siteId") != null) && !"".equals(request.getParameter("siteId"))){
	  	siteId = new Long(request.getParameter("siteId"));
	  }
          DataObject dObj = AssetUtil.getInstance().getUserDepartment(userId, siteId);
          response.setContentType("text/xml");
          response.setCharacterEncoding("UTF-8");
          response.setHeader("Content-disposition", "attachment; filename=get_associated_user_dept.xml");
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
          if(!AssetApiUtil.getInstance().isLoggedUserAllowedForUser(userId)){
		    response.sendRedirect("/jsp/AuthError.jsp");
		    return;
	  }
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
         isLoggedUserAllowedForUser = TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId);              
         JSONObject responseJSON = new JSONObject();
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
		boolean isRefresh = Boolean.valueOf(request.getParameter("isRefresh"));
		boolean isFullSync = Boolean.valueOf(request.getParameter("isFullSync"));
		String objectType = request.getParameter("objectType");
		DataObject aDSDomainConfig = ADUtil.getInstance().getADSDomainConfig(domainName, "DEFAULT_NAMING_CONTEXT");
		String defaultNamingContext = null;
		if(aDSDomainConfig != null && aDSDomainConfig.containsTable("ADSDomainConfiguration")) {
			defaultNamingContext = (String) aDSDomainConfig.getFirstRow("ADSDomainConfiguration").getString("DEFAULT_NAMING_CONTEXT");
		}
		OUImporter ouImporter = new OUImporter(domainName, null, defaultNamingContext, null, null, objectType, isRefresh, isFullSync);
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

            Map keyMap = null;

            //Call get associated sites function, convert to xml and update the response
            ArrayList sites = TechSiteMappingUtil.getInstance().getAccessibleSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "Assets");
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
                  Do2XmlConverter.transform(data,response.getOutputStream(),"data",true);
              }
            return ;
      }
      else if(action!=null && action.trim().equals("getWOListViewCount"))
      {
                String countValue = "false";

                HttpSession httpsession = request.getSession();

                //Getting the query stored in user session
                SelectQuery countSql =(SelectQuery) httpsession.getAttribute("WOLISTVIEW_COUNT_QUERY");

                if(ServiceDeskUtil.isMSPOrSCP())
                {
                    countSql = (SelectQuery)ServiceDeskUtil.getInstance().getFromLocalCache("WOLISTVIEW_COUNT_QUERY", request);
                }

                logger.log(Level.FINE , "countSql : {0}",countSql);
                //Get the table list

                List tableList = countSql.getTableList();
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

                countSql.addSelectColumn(countCol);

                Range limitRow = new Range(1,0);
                countSql.setRange(limitRow);


                logger.log(Level.FINE, "countSql : {0}",RelationalAPI.getInstance().getSelectSQL(countSql));

                //Run the query
                CVTableModel model = getTableModel(countSql);

                Integer totalCount = 0;
                if(model != null)
                {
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
          if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin")) {
             return;
          }
          String allScheduledReportStatus = Boolean.valueOf(request.getParameter("allScheduledReportStatus")).toString();
          try{
              ReportDataUtil.getInstance().updateReportConfigParamValue("Scheduled_Reports", "Disable_All", allScheduledReportStatus);
			  String status = allScheduledReportStatus.equalsIgnoreCase(Boolean.TRUE.toString()) ? "Suspended" : "Reinstated";
			  ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Schedule Reports", "All Scheduled Report Status Changed To: "+status+"\nAction Performed By: "+ServiceDeskUtil.getInstance().getUserName(), "Changing Status initiated", 2, 2);
              ReportUtil.getInstance().populateUserAuditLog(status, null, "schedule_report", request, null);
          }
          catch(Exception exception){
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
            String[] serviceInput = request.getParameter("serviceNames").split(",");
			ArrayList<String> inactiveServicesName = VendorServicesUtil.getInstance().getAllInActiveServices(serviceInput);
            if(inactiveServicesName != null && inactiveServicesName.size() >0)
			{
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
          str = unManagedSoftwareName.toString().replaceAll("[\\s\\[\\]]", "");
        }
        out.print(str);
        out.close();
        return;
      }
      else if (action != null && action.trim().equals("deleteWidgetFromDashboard"))
      {
            Long reportID = Long.valueOf(request.getParameter("reportId"));
            Long widgetId = Long.valueOf(request.getParameter("widgetId"));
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
            StringBuffer output = new StringBuffer("{\"userDetails\": [{");

            if(ServiceDeskUtil.getInstance().isMSPLicense()){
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
    	  String attachmentPath = request.getParameter("attchPath");
		  File  attachmentPathFile = new File(attachmentPath);
    	  boolean isValidPath = false;
    	  String defaultAttachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
    	  String newCanonicalPath = attachmentPathFile.getCanonicalPath().toLowerCase()+ File.separator;
    	  String serverCanonicalPath = new File(defaultAttachmentPath).getCanonicalPath().toLowerCase() + File.separator;
    	  String attachPattern = "^(?!.*\\.\\.).*$";
		  if(SecurityUtil.matchPattern(attachmentPath,attachPattern) && ( newCanonicalPath.equals(serverCanonicalPath) || newCanonicalPath.indexOf(serverCanonicalPath) != 0 ))
    	  {
    		  isValidPath = true;
    	  }
    	  String testFile = "checkForPresence";
    	  Boolean pathAccessible = false;
    	  File checkIfPresent = null;
		  try{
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
		  value = "{\"status\":"+pathAccessible+",\"isValidPath\":"+isValidPath+"}";
		  PrintWriter out = response.getWriter();
		  out.print(value);
		  out.close();
		  return;
      }
	  else if("hideReportInfoPanel".equals(action))
	  {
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
							date = Long.parseLong(dateStr);
							startdate = request.getParameter( "scheduleDate" );
						}
						FulljsonResponse = ADUtil.getInstance().updateSchedule(schedule,date,startdate,request,"ADFullUserSyncTemplate","ADFullUserSyncSchedule");
						if(FulljsonResponse.has("status") && FulljsonResponse.get("status").equals("Success")){
							DeljsonResponse = ADUtil.getInstance().updateSchedule(schedule,null,null,request,"ADDeltaUserSyncTemplate","ADDeltaUserSyncSchedule");
						}
						mergedJSON = new JSONObject(FulljsonResponse, JSONObject.getNames(FulljsonResponse));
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
		
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
		 	 Boolean isUserAllowedToViewAsset1 =  AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), new Long(r1));		         
			 Boolean isUserAllowedToViewAsset2 =  AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), new Long(r2));
			 if(!(isUserAllowedToViewAsset1 & isUserAllowedToViewAsset2)){
			    throw new Exception("user.permission.reconcile.site");
			 }
		}
		if("asset_asset".equalsIgnoreCase(assetType)){
			throw new Exception("asset.actions.reconcile.asset_asset.producttype");
		}
		Entity entity = Entity.getByName(assetType);
		if(AssetModuleEntityUtil.getInstance().isComputerHierarchy(entity)){
			assetType = "Workstation";
		}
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
				if("updateAMS".equals(mailType)) //No I18N
				{
					String title = "Need AMS as XML for ServiceDeskPlus"; //No I18N
					String description = "<html><head></head><body> Hi, <br><br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; We are willing to get AMS as XML file. Consider this email as a request for AMS XML file and provide us the AMS. Mentioned below are our license details.<br>"; //NO I18N
					description += licensedetails; //No I18N
					description += "</body></html>"; //No I18N
					try{
						String messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, description, emails, contentType);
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
					message += "CC Address : "+emails+",\nComments : "+comments; //No I18N
					logTitle = "Update AMS"; //No I18N
				}
				else if("renewAMS".equals(mailType)) //No I18N
				{
					try{
						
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
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("BANNER_PREVIEW","ADMIN_HISTORY","false");
            return;
        }
	    else if("getFileProtectionSettings".equals(action))
	    {
	    	JSONObject jsonResponse = new JSONObject();
			JSONObject gdprObj = new JSONObject();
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
            JSONObject privacyObj = new JSONObject(privacySettings);
            privacyObj = privacyObj.getJSONObject("PRIVACYSETTINGS");
            JSONObject gdprObj = privacyObj.getJSONObject("GDPR");
            try {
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
			if(isEnabled){
			    GlobalConfigUtil.getInstance().updateGlobalConfigValue("Enabled","Maps","true");
			    if(isGMapsEnabled){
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
		    List<UploadedFileItem> uploadedFiles = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
			if (uploadedFiles != null) {
				UploadedFileItem uploadedItem = uploadedFiles.get(0);
				File excelFile = uploadedItem.getUploadedFile();
				if (excelFile != null) {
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
	    	JSONObject jsonResponse = securitySettingsUtil.getUpdatePasswordPolicy(pwd_Policy);
	    	PrintWriter out = response.getWriter();
	    	out.print(jsonResponse);
			out.close();
			return;
	    }
		else if("hideDCContentMsg".equals(action)) {
			PrintWriter out = response.getWriter();
			try {
				DCBundlingUtil.getInstance().setDCParameter("SHOW_HEADER_SUCCESS","false");
			}catch(Exception e) {
				e.printStackTrace();
			}
			out.close();
			return;
		}
		else if("closeDCHeaderMsg".equals(action)) {
			try {
				String operation = request.getParameter("operation");
				ServiceDeskUtil.getInstance().setUserPreference(request, operation, "false");
			}catch(Exception e) {
				e.printStackTrace();
			}
			return;
		}
		else if("saveThemes".equals(action)) {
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
			value = SDPHAUtil.getInstance().haSetupProcess(jsonResponse);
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

			if (primary_server_IP != null && (!primary_server_IP.isEmpty())) {
				JSONObject jsonResponse = new JSONObject(request.getParameter("haConfigRepl"));
				if (primary_server_IP.equals(jsonResponse.getString("primary_server_IP")) && secondary_server_IP.equals(jsonResponse.getString("secondary_server_IP"))) {
					value = SDPHAUtil.getInstance().haSetupProcess(jsonResponse);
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
                    paramMap.put("user_Agent", userAgent);
                }
                String ipAddress = request.getRemoteAddr();
                if(ipAddress != null){
                    paramMap.put("ip_Address", ipAddress);
                }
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
                    new SDResourceBundle(request);
                    response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg="+"sdp.admin.invalidparam");
                    return;
      }
    }

    catch(Exception e)
    {
      e.printStackTrace();
    }

    return;
  }
  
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

}
