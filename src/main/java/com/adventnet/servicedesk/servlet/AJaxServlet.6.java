package com.adventnet.servicedesk.servlet;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import org.json.JSONObject;

public class AJaxServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());
	/**
	 * Builds one of two formats, chosen by whether mappedId is non-blank: hidden HTML divs, or a
	 * brace-wrapped object literal with unquoted keys (not strict JSON). The opening and closing
	 * pieces are added at the start and end, so every branch in between must write only the body.
	 */
	protected String getUserDetails(String user,String mappedId, String userID,Long accountId, boolean forOBOUser) throws Exception {
		final StringBuffer userDetails = new StringBuffer();
		if(mappedId != null && !"".equals(mappedId.trim())){
			// In HTML mode this placeholder always goes first; the real id follows in the 'userId'
			// div only when a requester row is found.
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
		// userID replaces the id resolved from the typed name only when that user's first name
		// equals the typed name. This keeps a stale id from a different user from being used. It
		// is skipped for an SCP license with accountId -1.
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
			 // Requester details are produced only for technicians, for the on-behalf-of field
			 // when that feature is enabled, for MSP account managers, and for MSP or SCP sales
			 // reps. Everyone else falls to the else branch.
			 if(requesterID != null && (ServiceDeskUtil.getInstance().isTechnician() 
			 || (forOBOUser && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "ON_BEHALF_OF_USERFIELD"))
			 || (ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))
			 || (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isSalesRepSDUserType()))) { 
				boolean getUserDetails = true;

				DataObject reqDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(requesterID);

				if(forOBOUser)
				{
					SelectQuery oboSQL = getMatchingOBOUsersSQL("",false); // getting the list of OBO enabled users 
					DataObject oboAllowedDO = DataAccessUtil.getInstance().get(oboSQL); // getting the dataobject for OBO enabled users from  the list of ids mention in sqlObject
					// The early return gives plain text, not the opening "{" or div built so far,
					// so callers must accept this bare string.
					if(oboAllowedDO.getRow("AaaUser",new Criteria(Column.getColumn("AaaUser","USER_ID"), new Long(requesterID),0)) == null) // checking whether onBehalf user id exist
					{
						return "Invalid user id provided";
					}
				}
				if(reqDO.containsTable("AaaUser")){
					Row row = null;
					// When several AaaUser rows are cached, the explicit userID picks the row.
					// Without it the first row is used.
					if(reqDO.size("AaaUser") > 1){
						if(userID!=null && !"".equals(userID)){
							row = reqDO.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long(userID), 0));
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
						
						Row r1 = reqDO.getRow("AaaUserContactInfo",new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"),(Long)row.get("USER_ID"),0));
						if(r1 != null && r1.get("CONTACTINFO_ID") != null) {
							Row r2 = reqDO.getRow("AaaContactInfo",new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"),(Long)r1.get("CONTACTINFO_ID"),0));
							if(r2 != null) {
								contactNo = (String)r2.get("LANDLINE");
								email = (String)r2.get("EMAILID"); 
							}
						}
						
						Row r3 = reqDO.getRow("UserDepartment",new Criteria(Column.getColumn("UserDepartment", "USERID"),(Long)row.get("USER_ID"),0));
						if(r3 != null && r3.get("DEPTID") != null){
							Row r4 = reqDO.getRow("DepartmentDefinition",new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),(Long)r3.get("DEPTID"),0));
							if(r4 != null) {
								dept = (String)r4.get("DEPTNAME");
								site = (Long)r4.get("SITEID");
								deptHeadId = (Long)r4.get("DEPTHEADID");
								deptHeadUser = ServiceDeskUtil.getInstance().getUserName(deptHeadId);
								deptHeadEmail = ServiceDeskUtil.getInstance().getUserEMailID(deptHeadId); 
								deptHeadUserDept = ServiceDeskUtil.getInstance().getUserDeptName(deptHeadId);
								// The site check runs only when the target is a requester or the
								// logged-in user has a PortalTechnicians row. A requester is never
								// hidden here, and a null site counts as site 0.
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
							// With no department the user has no site. Details are shown only if
							// the technician's sites include 0, which is the "not in any site"
							// entry.
							logger.log(Level.FINE,"dept is null for technician.");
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

						Row r5= reqDO.getRow("SDUser",new Criteria(Column.getColumn("SDUser", "USERID"),(Long)row.get("USER_ID"),0));
						if(r5 != null){
							jobTitle = (String)r5.get("JOBTITLE");
							Long reportingToUserid = (Long)r5.get("REPORTINGTO");
							reportingToUser = ServiceDeskUtil.getInstance().getUserName(reportingToUserid);
							reportingToEmail = ServiceDeskUtil.getInstance().getUserEMailID(reportingToUserid);
							reportingToDept = ServiceDeskUtil.getInstance().getUserDeptName(reportingToUserid);
						}
						// Phone, site and job title are blanked unless their API keys are allowed.
						// A site that is filtered out is reported as 0 with the name
						// "NOT_IN_SITE".
						Set<String> allowedUserFields=UserAPIUtil.getInstance().getAllowedAPIKeys();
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
						
						// HTML mode writes these four divs even when getUserDetails is false.
						if(mappedId != null && !"".equals(mappedId.trim())){
							userDetails.append("<div class='hide' id='userId'>"+userId+"</div>");
							userDetails.append("<div class='hide' id='contactDiv'>"+XSSEncoder.getInstance().encodeHTML(contactNo)+"</div>");
							userDetails.append("<div class='hide' id='deptDiv'>"+XSSEncoder.getInstance().encodeHTML(dept)+"</div>");
							userDetails.append("<div class='hide' id='siteDiv'>"+site+"</div>");
						}else{
							if(getUserDetails){
							    // quote() adds the surrounding quotes and escapes the text. userId
							    // and site are numbers, so they get literal quotes instead.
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
						HashMap<Long, Long> roleMap = new HashMap<Long, Long>();
						String orgUserEmail = "";
						// Org roles are looked up only when an explicit userID is given. Otherwise
						// the map stays empty and "{}" is emitted.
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
				 	// A technician in object mode, outside an asset build, still gets USER_SITEID
				 	// so the site field can be reset.
				 	if(!ServiceDeskUtil.getInstance().isAssetBuild() && (mappedId == null || mappedId.equals("")) && ServiceDeskUtil.getInstance().isTechnician())
				 	{
			 			userDetails.append("USER_SITEID: \"NOT_IN_SITE\"");	
				 	}	
				 		// Non-technicians get a bare message inside the braces or div instead of
				 		// key/value pairs.
				 		if(!ServiceDeskUtil.getInstance().isTechnician())
				 		{
				 			userDetails.append("User does not have permissions to view."); 
				 		}	
			 }
		
		// The mapped id is echoed back HTML-encoded so the caller can match the response to its
		// field.
		if(mappedId != null && !"".equals(mappedId.trim())){
			userDetails.append("<div class='hide' id='mappedIdDiv'>"+XSSEncoder.getInstance().encodeHTML(mappedId)+"</div>");
		}else{
			userDetails.append("}");	
		}
		return userDetails.toString();
	}

}
