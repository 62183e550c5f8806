package com.adventnet.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.integrations.SDPAPIIntegrationExecutor;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AJaxServlet extends HttpServlet
{
    private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());

    public SelectQuery constructSQL(String email)throws Exception
    {
        // comparator 2 is a pattern (like) match
        Criteria criteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, 2, false);
        criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"),"ACTIVE",0));
		criteria = criteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));        
        String[] joinCol1 = {"USER_ID"};
        String[] joinCol2 = {"USERID"};
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join j = new Join("AaaUser", "SDUser", joinCol1, joinCol2, 2); 
        sq.addJoin(j); 
        String[] joinCol21 = {"USER_ID"};
        String[] joinCol22 = {"USER_ID"};
        Join j2 = new Join("AaaUser", "AaaUserContactInfo", joinCol21, joinCol22, 1); 
        sq.addJoin(j2); 
        String[] joinCol31 = {"CONTACTINFO_ID"};
        String[] joinCol32 = {"CONTACTINFO_ID"};
        Join j3 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol31, joinCol32, 1); 
        sq.addJoin(j3); 
        sq.setCriteria(criteria); 
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
	// At most 10 matching users are returned.
	sq.setRange(new Range(0,10));
        return sq;
    }

    /**
     * Appends one <li> per call, and the first call, with null, opens "<ul>". The closing "</ul>"
     * is never added here, so the caller must append it. Text fields are HTML-encoded. userId is a
     * Long, so it cannot carry markup.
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

    private String encodeText(String value)
    {
        // Null passes through, so string concatenation by the caller prints "null".
        return value == null ? null : XSSEncoder.getInstance().encodeHTML(value);
    }

    private JSONArray getMatchingUsersForSurveyFilter(String searchText,boolean isExcludeTech)throws Exception
    {
		JSONArray users = new JSONArray();
    	Long userId=null;
    	String usrName=null;
    	SelectQuery sq=null;
    	sq=getMatchingUsersSQL(searchText,true);
    	if(isExcludeTech)
    	{
    		sq.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},1));
    		sq.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},1));
    		Criteria cri=new Criteria(Column.getColumn("PortalUsers","STATUS"),"ACTIVE",0);
    		cri=cri.and(new Criteria(Column.getColumn("PortalTechnicians","ID"),null,0));
    		sq.setCriteria(cri);
    		logger.log(Level.INFO,"Excluded Technicians");
    	}
    	// The loop below also stops at 50 users, matching this range. Null rows are skipped and
    	// not counted.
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
    
    private String getMatchingDepartments(String searchText) throws Exception
    {
        String deptDetails = "<ul>"; //No I18N
        if(searchText != null && !"".equals(searchText.trim()))
        {
            // Appends "*" for a prefix match on the trimmed text, e.g. " Sales " becomes "Sales*".
            // Null or blank text is passed on unchanged.
            searchText = searchText.trim()+"*";
        }
        // comparator 2 is a pattern (like) match
        Criteria cri = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), searchText, 2, false);
        cri = getModifiedCriteriaForDeptSiteList(cri);
        HashMap deptMap = ServiceDeskUtil.getInstance().getDeptSiteList(cri);
        // Names become keys here, so departments whose names compare equal under
        // AlphabeticSortImpl collapse into one entry. The id put last wins.
        TreeMap sortedMap = new TreeMap( new AlphabeticSortImpl());
        for (Object key : deptMap.keySet()) {
            sortedMap.put(deptMap.get(key), key);
        }
        // These two iterators stay in step because a TreeMap returns its values in key order. Each
        // name is therefore paired with its own id.
        Iterator iterKeys = sortedMap.keySet().iterator();
        Iterator iterVals = sortedMap.values().iterator();
        int count = 1;
        while(iterKeys.hasNext()){
            String deptName = (String)iterKeys.next();
            Long deptId = (Long)iterVals.next();         
            deptDetails = deptDetails+"<li id='"+deptId+"'>" + XSSEncoder.getInstance().encodeHTML(deptName) +"<span class=\"informal\"><b class='hide'>"+deptId+"</b></span></li>";  //No i18N
            count++;
            // Stops after 10 departments. count starts at 1, so the break comes when count reaches
            // 11.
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
     * Technicians always pass, without any project check.
     */
    private boolean hasPermission(HttpServletRequest request) throws Exception{
        if(ServiceDeskUtil.getInstance().isTechnician()){
            return true;
        }
        // Non-technicians need a projectid. The literal "null" means no project, and any other
        // non-numeric value throws NumberFormatException.
        if(request.getParameter("projectid")!=null) {
            String projectId = request.getParameter("projectid");
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            return sdpBridge.canUserAddOrEditProject("null".equals(projectId)?null:Long.valueOf(Long.parseLong(projectId)));
        }
        return false;
    }

    private JSONObject updateHeaderImage(HttpServletRequest request) throws Exception {
        boolean isSuccess = false;
        String message = "";
        try {
            String filePath = "";
            // Only the first uploaded file is used. A missing attribute or an empty list throws,
            // which the catch below reports as the failure message.
            ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
            UploadedFileItem uploadedFileItem = fileList.get(0);
            if (uploadedFileItem.getException() != null)            //logo upload size,type exceeded
            {
                message = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
            } else {
                // Content type is lowercased before "image/" is removed, e.g. "image/PNG" gives
                // "png". Types other than png and gif leave success false with an empty message.
                String fileType = uploadedFileItem.getRequestContentType().toLowerCase().replace("image/", "");
                if ("png".equals(fileType) || "gif".equals(fileType)) {

                    // The path is relative to the working directory, e.g.
                    // "../custom/customimages/Custom_HeadLogo.png". Only the file with the same
                    // extension is deleted, so an older logo of the other type stays on disk. The
                    // FILE_FORMAT/HEADER_IMAGE config value saved below records which of the two
                    // is current.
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

    private JSONObject updateMobileFAFRConfig(HttpServletRequest request) throws Exception {
        boolean isSuccess = false;
        String message = "";
        try {
            // Only SDAdmin may change the setting. A missing input_data or is_fafr_enabled throws
            // and is reported as the literal message "failure".
            boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
            if (isSDAdmin) {
                JSONObject reqObj = new JSONObject(request.getParameter("input_data").toString());
                // The flag is stored as the string form of the JSON value, e.g. "true".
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

    class SoftwareDetails
    {
        /**
         * Counters start at 0L, not null. Only the id is null until set.
         */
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
            // Lists only siteId, softwareId and purchased, not the usage counters.
            return " siteId = "+siteId+", softwareId = "+softwareId+", purchased = "+purchased;
        }
    }
    /**
     * Returns null unless the user has SDAdmin, SDSiteAdmin or HelpdeskConfig and the site refers
     * to another one. The literal "null" in either parameter is treated as absent.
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
		// The lookup is skipped for site -1 or a missing configID (0). No referral is reported in
		// those cases.
		if (!((siteID == -1) || configID == 0)) {
		    siteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, configID);
		    // The chosen id is non-null here. If the lookup returns null it counts as referred,
		    // and the branch below maps that case to the default settings with id -1.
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
		    // Marked "InActive" when the referred site is not in the map returned by
		    // getAllSite(true).
		    siteStatus = ServiceDeskUtil.getInstance().getAllSite(true).get(siteID) == null ? "InActive" : null;
		} else {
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

    private void addOrUpdateGoogleAPIKey(String passwordString) throws Exception {
        // The global config holds only the PASSWORDID of a PasswordInfo row, never the key itself.
        // A stored id that is not numeric makes Long.parseLong below throw NumberFormatException.
        String passwordId = GlobalConfigUtil.getInstance().getGlobalConfigValue("-", "GOOGLE_API_KEY");
        if (passwordId == null || passwordId.isEmpty()) {
            DataObject passwordDO = ResourcesUtil.getInstance().constructDataObject();
            Row pwdRow = new Row("PasswordInfo");
            pwdRow.set("DOMAINPASSWORD", passwordString);
            passwordDO.addRow(pwdRow);
            // Generated values are filled before the add so PASSWORDID is known. The config entry
            // is written only after the row has been added.
            passwordDO = DataAccessUtil.getInstance().fillGeneratedValues(passwordDO);
            Row passwordRow = passwordDO.getRow("PasswordInfo");
            passwordId = String.valueOf(passwordRow.get("PASSWORDID"));
            ResourcesUtil.getInstance().getPersistenceLite().add(passwordDO);
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("-", "GOOGLE_API_KEY", passwordId.toString());
        } else {
            SelectQuery passwordSq = new SelectQueryImpl(Table.getTable("PasswordInfo"));
            passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "PASSWORDID"));
            passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "DOMAINPASSWORD"));
            Criteria passwordCr = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), Long.valueOf(Long.parseLong(passwordId)), 0);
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
     * Failures in the API call or the operation are logged and returned as a failure JSON and do
     * not propagate. Only creating the resource bundle can throw out of this method.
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
            // A completed call can still report "failed" in its status messages. That case is
            // turned into the failure response.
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
