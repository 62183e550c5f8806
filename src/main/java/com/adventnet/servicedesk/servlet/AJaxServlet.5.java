package com.adventnet.servicedesk.servlet;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Iterator;
import javax.servlet.http.HttpServlet;

/**
 * AJaxServlet
 * This servlet returns response to ajax call in html forms to server
 */
public class AJaxServlet extends HttpServlet {

    private String getMatchingReportingToUsers(String searchText)
            throws Exception {
        String userDetails = null;
        SelectQuery sq = getReportingTOSQL(searchText, true);
        // The query already returns at most 10 rows, and the counter below also stops after the
        // tenth item written. The counter starts at 1 and is raised after each item, so the break
        // comes once it reaches 11. Null rows are skipped without raising it.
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

                // These lookups search the same DataObject by the key columns the query selects. A
                // user missing from a left-joined table gets no matching row, and the mail or
                // department stays empty.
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

            // EMAILID and DEPTNAME can hold null. They are turned into empty strings before
            // encoding, so each item always has its three spans.
            if (mail == null) {
                mail = "";
            }
            if (dept == null) {
                dept = "";
            }

            // userId is a Long and is appended without encoding. The client reads it from the
            // hidden bold element in the last span.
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

        // An empty result still yields a list with one empty item rather than null.
        if (userDetails != null) {
            userDetails = userDetails + "</ul>";
        }
        else {
            userDetails = "<ul><li></li></ul>";
        }

        return userDetails;
    }

    protected SelectQuery getReportingTOSQL(String searchText,boolean isForTech) throws Exception {
        return getMatchingUsersSQL(searchText,isForTech);
    }

    protected SelectQuery getMatchingUsersSQL(String searchText) throws Exception {
        return getMatchingUsersSQL(searchText,false);
    }

    protected SelectQuery getMatchingUsersSQL(String searchText,boolean isForTech) throws Exception {
        return getMatchingUsersSQL(searchText,isForTech,null);
    }

    private SelectQuery getMatchingUsersSQL(String searchText,boolean isForTech,String module) throws Exception { //NO OUTPUTENCODING
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        Criteria c1 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        if (searchText != null && !searchText.equals("")) {
            // Trimming happens after the empty check. " bob " becomes "*bob*", but input of only
            // spaces becomes "**".
            searchText = "*" + searchText.trim() + "*";
            Criteria c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, QueryConstants.LIKE, false);
            c1 = c1.and(c);
        }

        // Join with SDUser
        String[] joinCol1 = {"USER_ID"};
        String[] joinCol2 = {"USERID"};
        // The inner join keeps only users that have an SDUser row. The later left joins keep users
        // without contact, department or portal rows, and those columns come back null.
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
        // Site restriction applies only outside the asset build, with sites enabled, with
        // SDP_REQUEST restricted, and when the module is not "Change". Otherwise siteCriteria
        // stays null.
        if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && !"Change".equals(module)){
            siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("DepartmentDefinition", "SITEID");
        }
        // The criteria must be set here because getModifiedQueryForUserSearch reads them back with
        // getCriteria and replaces them.
        sq.setCriteria(c1);

	sq = getModifiedQueryForUserSearch(sq,siteCriteria,loggedUserID,module,isForTech);

        // The key columns of every joined table are selected so that getMatchingReportingToUsers
        // can link the rows in the returned DataObject.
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
     * The RequesterSearch value from the cached GlobalConfig picks the filter. "RequesterOnly"
     * limits non-technician searches to requesters. Any other value, or a technician search,
     * applies the MDH user criteria and the site criteria instead.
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
                // PortalTechnicians is left-joined on PortalUsers.ID, so a null ID means the user
                // is not a portal technician.
                c1 = c1.and(techCriteria);
		techCriteria = null;
                // when creating a request.
                if("Request".equals(module)) {
                    // Logged in technician should always be shown when creating a request.
                    techCriteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), loggedUserID, QueryConstants.EQUAL);
                }
		
                if(techCriteria != null) {
                	// This is OR'ed after the requester-only filter so the logged-in technician
                	// can still be listed when creating a request.
                	c1 = c1.or(techCriteria);
                }
                c1 = c1.and(siteCriteria);
	}
	else {
                // Criteria for filtering based on MDH settings.
		c1 = c1.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
                
                // This repeats the site condition from getMatchingUsersSQL. It merges the site
                // criteria passed in with the logical-technician criteria for the logged-in user.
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
     * This builds the on-behalf-of user search. oboReqID, when given, replaces the logged-in user
     * as the reference for the site, department and self-exclusion checks.
     */
    private SelectQuery getMatchingOBOUsersSQL(String searchText, boolean isFormSubmit, String oboReqID) throws Exception {
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        String userSearchFltr = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS", "RequesterFeatures");

        Criteria c1 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        if (searchText != null && !searchText.equals("")) {
           
            Criteria c = null;
            // On form submit the trimmed name must match exactly. While typing, the text is
            // escaped and wrapped in wildcards for a LIKE match.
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
        // Portal technicians are always excluded from on-behalf-of candidates, whatever the filter
        // setting.
        c1 = c1.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.EQUAL));

        // The SHOW_OBOUSERS value must be non-null here, or equalsIgnoreCase throws. Values other
        // than "Site" and "Department" add no extra filter.
        if(userSearchFltr.equalsIgnoreCase("Site")) {
            Long reqSiteId = null;
            if (oboReqID != null) {
                // oboReqID must be numeric, or Long.parseLong throws NumberFormatException.
                reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(Long.parseLong(oboReqID));
            } else {
                reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID);
            }

            // A null, 0 or -1 site means no site. Only users whose department has a null SITEID
            // match then, which also covers users with no department because of the left joins.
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

        // The reference user is never offered as their own on-behalf-of candidate.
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

        // The hook runs after criteria and sort are set. The default returns the query unchanged.
        sq = getModifiedQueryForOBOUserSearch(sq,loggedUserID,userSearchFltr);
        return sq;
    }

    protected SelectQuery getModifiedQueryForOBOUserSearch(SelectQuery sq,Long loggedUserID,String userSearchFltr) throws Exception{
        return sq;
    }

    /**
     * This forwards to the five-argument overload with null as the fourth argument.
     */
    protected String getUserDetails(String user, String mappedId, String userID,boolean forOBOUser) throws Exception {
        return getUserDetails(user, mappedId,userID,null, forOBOUser);
    }

    
}
