package com.adventnet.servicedesk.servlet;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.SoftwareInfoUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.software.core.SoftwareFactory;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.AzureADUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.calvodex.servicedesk.asset.task.SnmpDataSyncTask;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.asset.util.SolarwindsUtil;
import com.calvodex.servicedesk.azure.UserSyncUtil;
import com.calvodex.servicedesk.common.listview.MickeyListViewUtil;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.ReportUtilities;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.software.util.SoftwareMeteringUtil;
import com.calvodex.servicedesk.util.XLSParser;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.HeaderUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.utils.WhatsNewUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.zoho.servicedesk.util.SDPHAUtil;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Servlet that dispatches AJAX actions for software licensing, assets, users, reports and settings.
 */
public class AJaxServlet extends HttpServlet
{
    private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());

	@Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            String action = request.getParameter("action");
            String param = request.getQueryString();
            String search = request.getParameter("search");
            String value = null;
            
            response.setCharacterEncoding("UTF-8");
            
            if (action != null && action.equals("CheckRequestSelectableUDFColumnsAllowedLimit"))
            {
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
				Long moduleId = Long.parseLong(request.getParameter("moduleId"));
				String notifyType = request.getParameter("notifyType");
				String module = request.getParameter("module");
				try
				{
					JSONObject responseData = new JSONObject();
					TechnicianSpaceUtil technicianSpaceUtil = TechnicianSpaceUtil.getInstance();
					boolean entityExists = technicianSpaceUtil.isBellNotifEntityIDExist(notifyType, moduleId);
					responseData.put("message", entityExists);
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
            if ("calculateSoftwareCompliance".equals(action))
            {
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
            	Long deptId = request.getParameter("department") == null ? null : new Long (request.getParameter("department"));
            	Long licenseID = new Long (request.getParameter("licenseID"));
            	SDResourceBundle bnd = new SDResourceBundle(request);
                response.setContentType("text/xml");
                response.setHeader("Content-Disposition", "attachment; filename=unlicensed_sw_installations.xml");
                response.setCharacterEncoding("UTF-8");
                if(deptId != null && deptId != (-1L) && !DepartmentApiUtil.getInstance().isUserAllowedForDepartment(0l, deptId)){
                	return;
                }
               
                if(SoftwareUtil.getInstance().isLicenseDisposed(licenseID)){
                 	
                	return;
                }
                
                if(request.getParameter("site")!=null)
               	{
                	siteId = new Long(request.getParameter("site"));
                	if(siteId == -2L && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
                		return;
                	}
                	if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)){
                	
                		return;
                	}
				}
                 if(licenseID!=null && (licenseID != -1 && ServiceDeskUtil.getInstance().isRestrictedAccess() && !(com.calvodex.sdpod.v3api.utils.AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseID)))){ 
                
            	  return;
			  }
                if(request.getParameter("swId") != null){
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
					swId = new SoftwareUtil().getSoftwareId(new Long(request.getParameter("compId")));
					if(swId != null){
						dObj = new SoftwareUtil().getUnLicensedInstallations(swId, deptId, siteId, licenseID, request.getParameter("searchText"));
					}
				}
                if(dObj != null && !dObj.isEmpty())
                {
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
            		DataObject tmpoptions = DataAccessUtil.getInstance().get("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses","LICENSEOPTIONID"), list.toArray(), 8));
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
            		String listValue = ",";
            		for(Object obj:list)
            		{
            			listValue= listValue + "," + obj ;
            		}
            		listValue = listValue + ",";
            		response.addHeader("unusedoptions", listValue);
            	}
            	response.addHeader("licenseTypeId", licenseTypeId.toString());
            	DataObject tmptypeused = DataAccessUtil.getInstance().get("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses","LICENSETYPEID"), licenseTypeId, 0));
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
            	if (productId != null && productId > 0L)
				{
					Long siteId = new Long (request.getParameter("siteId"));
					DataObject dObj = null;
					if(siteId == -2L && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
	        			
						return;
	        		}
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
						if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)){
		                	
		            		return;
		            	}
						dObj = new SoftwareUtil().getInstalledWorkstations(productId, siteId);
					}
					response.setContentType("text/xml");
		            response.setHeader("Content-disposition", "attachment; filename=workstations.xml");
		            response.setCharacterEncoding("UTF-8");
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
				String[] arrOfStr = selecteddate.split("/");
				int month = Integer.parseInt(arrOfStr[0]) - 1;
				int date = Integer.parseInt(arrOfStr[1]);
				int year = Integer.parseInt(arrOfStr[2]);
				int hrs = Integer.parseInt(arrOfStr[3]);
				int mins = Integer.parseInt(arrOfStr[4]);
				TimeZone browser_stm = TimeZone.getTimeZone(browsertimezone);
				GregorianCalendar browser_gC = new GregorianCalendar(browser_stm);
				browser_gC.set(year, month, date, hrs, mins, 0);
				long browser_offset_value = browser_stm.getOffset(browser_gC.getTimeInMillis()) * -1;
				TimeZone user_stm = TimeZone.getTimeZone(usertimezone);
				GregorianCalendar user_gC = new GregorianCalendar(user_stm);
				user_gC.set(year, month, date, hrs, mins, 0);
				long user_millis = user_gC.getTimeInMillis();
				int browserDay = browser_gC.get(Calendar.HOUR_OF_DAY);
				int userDay = user_gC.get(Calendar.HOUR_OF_DAY);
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
                if (action != null && action.trim().equals("checkUser") && hasPermission(request))
                {
                    Long userID = ServiceDeskUtil.getInstance().getUserID(search);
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
                    request.getSession().setAttribute("Flash_MainCrit", search);
                    Set set = result.keySet();
                    Iterator itr = set.iterator();
                    while(itr.hasNext())
                	{
                		Object obj = itr.next();                		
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
            if(action != null && action.trim().equals("getSMSConfigJSON"))
            {
                String defautJsonFileName = "sms-integrations.json";
                String customJsonFileName = "custom-sms-integrations.json";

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
				request.setAttribute("isExportOperation", "true");
				MickeyListViewUtil.getInstance().export(request,response, fileType, stateData);
			}
			else if ("getMickeyListExportInfo".equals(action))
			{
				String viewName = request.getParameter("viewName");
				Long helpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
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
            	String properties = request.getParameter("prop");
                logger.log(Level.FINE,"properties parameter entered is ::"+properties);
            	Method getSystemPropertiesMethod = null;
            	Object utilObject = null;
            	Class[] a = new Class[2];
            	a[0] = String.class;
            	a[1] = HttpServletRequest.class;
            	Object[] s = new Object[2];
            	try{
                    Class SystemInfoUtil = Class.forName("com.calvodex.servicedesk.tools.SystemInfoUtil");
	               	Method getInstanceMethod = SystemInfoUtil.getMethod("getInstance");
	        		utilObject = getInstanceMethod.invoke(SystemInfoUtil);
	               	getSystemPropertiesMethod = SystemInfoUtil.getMethod("getSystemProperties", a);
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
    			o365acc.setCriteria(new Criteria (new Column("O365Account", "O365CREDENTIALID"), null ,0));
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
				if(ServiceDeskUtil.getInstance().isRestrictedAccess()&&!com.calvodex.sdpod.v3api.utils.AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId)){				
						RequestDispatcher requestDispatcher=request.getRequestDispatcher("/jsp/AuthError.jsp");
						requestDispatcher.forward(request, response);
						logger.log(Level.SEVERE,"Forwarded to auth error");
						return;
				}
				if(ScanUtil.getInstance().isDisposedORExpired(wsId)){
					response.sendRedirect("/jsp/AuthError.jsp");
				}
				Long swInfoId = Long.valueOf(request.getParameter("swInfoId"));
				JSONArray responseJSON = SoftwareMeteringUtil.getInstance().getUsageDetailsForSuiteInstallationTab(swInfoId, wsId);
				PrintWriter out = response.getWriter();
				out.print(responseJSON);
				out.close();
    		}
            
            else if("validPredefinedPassword".equals(action)) {
            	try {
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
               response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
