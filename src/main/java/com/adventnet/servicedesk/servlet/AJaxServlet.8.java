package com.adventnet.servicedesk.servlet;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class AJaxServlet extends HttpServlet 
{
		private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());
	
		/**
		 * Casts the view's model, so a model that is not a CVTableModel fails here.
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

				// Only requesters get this narrowing. Other user types run the query exactly as
				// built.
				if(ServiceDeskUtil.getInstance().getUserType().equals("Requester")){
					String filter = "Approver";
					DataObject daob=ServiceDeskUtil.getInstance().getGlobalConfigCache();
					Criteria crt1 = new Criteria(new Column("GlobalConfig","CATEGORY"),"RequestFeatures",0);
					Criteria crt2 = new Criteria(new Column("GlobalConfig","PARAMETER"),"ShowRequesters",0);
					crt1=crt1.and(crt2);
					Row gc = daob.getRow("GlobalConfig",crt1);
					// With no config row the filter stays "Approver".
					if(gc!=null){
						filter = (String)gc.get("PARAMVALUE");
					}
					Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
					Criteria userCrit = sq.getCriteria();
					if(filter.equalsIgnoreCase("Site")){
						Long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID);
						// getRequesterSite must return a value here, since equals is called on it.
						// A site of 0 or -1 becomes null, so the clause then matches users whose
						// department has no site.
						if(reqSiteId.equals(0L) || reqSiteId.equals(-1L)){
							reqSiteId = null;
						}

						if(userCrit != null){
							userCrit = userCrit.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),reqSiteId,
								0));
						} else {
							userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),reqSiteId,
								0);
						}

						// This is OR-ed onto everything built so far, not only onto the site
						// clause, so it widens the whole result.
						if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
							if(userCrit != null){
								userCrit = userCrit.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),null,
									0));
							} else {
								userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),null,
									0);
							}
						}
					} else if(filter.equalsIgnoreCase("Department")){
							Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedUserID);
							if(userCrit != null){
								userCrit = userCrit.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),deptId,
									0));
							} else {
								userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),deptId,
									0);
							}
					} else if(filter.equalsIgnoreCase("Approver")){
						Criteria activeApprovers = new Criteria(Column.getColumn("SRApproverDetails", "APPROVERSTATUS"),Boolean.TRUE,0);
						DataObject dob = DataAccessUtil.getInstance().get("SRApproverDetails",activeApprovers);
						Iterator it = dob.getRows("SRApproverDetails");
						ArrayList<Long> list = new ArrayList<Long>();
						while(it.hasNext()){
							Row r = (Row)it.next();
							list.add((Long)r.get("APPROVER"));
						}
						if(userCrit==null){
							userCrit = new Criteria(Column.getColumn("SDUser", "USERID"),list.toArray(),8);
							
						}else{
							userCrit = userCrit.and(new Criteria(Column.getColumn("SDUser", "USERID"),list.toArray(),8));
						}
						
					}
					sq.setCriteria(userCrit);
				}

				DataObject reqDO	= DataAccessUtil.getInstance().get(sq);
				// Only AaaUser rows drive the loop. Contact, email and department values are
				// looked up per user in the same joined DataObject, and any that are missing end
				// up as an empty string.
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
					Row r1 = reqDO.getRow("AaaUserContactInfo",new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), ((Long) row.get("USER_ID")), 0));
					if ((r1 != null) && (r1.get("CONTACTINFO_ID") != null))
					{
						Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long)r1.get("CONTACTINFO_ID"), 0));
						if (r2 != null) {
							mail = (String)r2.get("EMAILID");
						}
					}

					Row r3 = reqDO.getRow("UserDepartment",new Criteria(Column.getColumn("UserDepartment", "USERID"), ((Long) row.get("USER_ID")), 0));
					if((r3 != null) && (r3.get("DEPTID") != null))
					{
						Row r4	= reqDO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), ((Long) r3.get("DEPTID")), 0));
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

					// The user id is a Long, so it goes into the hidden element without encoding.
					if(userDetails != null){
						userDetails += "<li>" +XSSEncoder.getInstance().encodeHTML(usrName) + "<span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(mail) + "</span><span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(dept) + "</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span></li>";
					} else {
						userDetails = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(usrName) + "<span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(mail) + "</span><span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(dept) + "</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span></li>";
					}

					// count is 1 before the first entry and 11 after the tenth, which is when the
					// loop breaks.
					count++;
					if(count > 10)
						break;
				}

				if(userDetails != null){
					userDetails += "</ul>";
				} else {
					// With no matches the markup is still a one-item list, never null.
					userDetails = "<ul><li></li></ul>";
				}
				return userDetails;
		}

		private SelectQuery getMatchingApproversSQL(String searchText, HttpServletRequest req) throws Exception
		{
				Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
				DataObject gDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"RequesterFeatures",0);
				criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"RequesterSearch" ,0));
				String userSearchFltr = (String)gDO.getValue("GlobalConfig", "PARAMVALUE",criteria);
				Criteria c1	= new Criteria(com.adventnet.ds.query.Column.getColumn("PortalUsers","STATUS"),"ACTIVE",0);
				// "  jo " becomes "jo*". Text that is only whitespace becomes "*". Null or empty
				// text adds no name condition.
				if((searchText != null) && (!searchText.equals(""))){
					searchText = searchText.trim();
					searchText = searchText + "*";
					Criteria c = new Criteria(com.adventnet.ds.query.Column.getColumn("AaaUser", "FIRST_NAME"),searchText,2,false);
					c1				= c1.and(c);
					
				}
				String[] joinCol1	= {"USER_ID"};
				String[] joinCol2	= {"USERID"};
				SelectQuery sq	= new SelectQueryImpl(Table.getTable("AaaUser"));//No I18N
				Join j			= new Join("AaaUser", "SDUser", joinCol1, joinCol2, 2);//No I18N
				sq.addJoin(j);
				String[] joinCol21	= {"USER_ID"};
				String[] joinCol22	= {"USER_ID"};
				Join j2			= new Join("AaaUser", "AaaUserContactInfo", joinCol21, joinCol22, 1);//No I18N
				sq.addJoin(j2);
				String[] joinCol31	= {"CONTACTINFO_ID"};
				String[] joinCol32	= {"CONTACTINFO_ID"};
				Join j3			= new Join("AaaUserContactInfo", "AaaContactInfo", joinCol31, joinCol32, 1);//No I18N
				sq.addJoin(j3);
				String[] joinCol41 = {"USERID"};//No I18N
				String[] joinCol42 = {"USERID"};//No I18N
				Join j4        = new Join("SDUser", "UserDepartment", joinCol41, joinCol42, 1);//No I18N
				sq.addJoin(j4);
				// PortalUsers.ID is what the PortalTechnicians join below uses.
				sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));//No I18N
				sq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));//No I18N
				
				String[] joinCol51 = {"DEPTID"};//No I18N
				String[] joinCol52 = {"DEPTID"};//No I18N
				Join j5        = new Join("UserDepartment", "DepartmentDefinition", joinCol51, joinCol52, 1);//No I18N
				sq.addJoin(j5);
				Criteria siteCriteria = null;
				// siteCriteria stays null unless this is not an asset build, sites are enabled and
				// access is restricted.
				if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && isRestrictedAccess()){
					siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(loggedUserID, "DepartmentDefinition", "SITEID");//No I18N
				}
				if(ServiceDeskUtil.getInstance().getUserType().equals("Requester")){
					userSearchFltr = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "EditorFeature");
				}
				// "RequesterOnly" keeps users that have no PortalTechnicians row, which excludes
				// technicians.
				if((userSearchFltr != null) && (userSearchFltr.equalsIgnoreCase("RequesterOnly"))){
						sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 1));//No I18N
						c1	= c1.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0));//No I18N
						c1 = c1.and(siteCriteria);
				}else{
					c1.and(MDHSettings.getInstance().getUserCriteria("SDUser"));//No I18N
					if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && isRestrictedAccess() && (ServiceDeskUtil.getInstance().isTechnicianCheck(loggedUserID)||ServiceDeskUtil.isMSPOrSCP())){
						Criteria viewCrit = TechSiteMappingUtil.getInstance().getLogicalTechForLoggedInTech(loggedUserID, "SDUser", "USERID", Boolean.valueOf(true));//No I18N
						// With a site restriction, users are kept if they match either the site
						// criteria or the logical-technician criteria.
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
				// Results are sorted by first name, so the ten-entry cap in getMatchingApprovers
				// keeps the first ten in that order.
				sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
				return sq;
		}
		

		/**
		 * Builds list items for the technicians of a site, skipping ids in
		 * alreadyAddedTechnicians. If any exception occurs, it returns whatever markup was built
		 * before the failure.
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
				// The select-all header is added whenever the site has technicians, even if every
				// one of them is skipped later.
				if((technicians != null) && (technicians.size() > 0))
				{
					SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
						techDetails = "<li data-divid='showInTemplate' class='tmpthdr mTLi' style='background-color: transparent;'><span class='mArw fr hide'>&nbsp;</span> <span class='inrHtml'>"+bnd.getString("ae.cmdb.cirelationships.selectAll")+"</span></li>";
						buffer.append(techDetails);
						// Hashtable key order is unspecified, so the order of the items is too.
						Iterator it		= technicians.keySet().iterator();
						while(it.hasNext())
						{
							// The template is reset on each pass because a missing email removes
							// its hasvalidmailid attribute.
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
							// USERID is replaced everywhere in the template, including inside the
							// value attribute.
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
	     * Both site-restriction checks in getMatchingApproversSQL depend on this, so an override
	     * changes which users they filter.
	     */
	    protected boolean isRestrictedAccess() throws Exception{
	        return ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST");
	    }
}
