package com.adventnet.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class AJaxServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());

    protected String getUserDetailsForAsset(String user, String mappedId) throws Exception {
        StringBuffer userDetails = new StringBuffer();
        // This placeholder is always written first, even when real user divs follow.
        userDetails.append("<div class='hide' id='userIdDiv'> -1 </div>");
        Long requesterID = ServiceDeskUtil.getInstance().getUserID(user);
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        logger.log(Level.FINE, "in getUserDetailsForAsset loggedUserID: {0}", loggedUserID);
        if (requesterID != null) {
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                // A site of -1 means the user belongs to no site
                Long userSite = ServiceDeskUtil.getInstance().getUserSite(requesterID) == -1L ? null : ServiceDeskUtil.getInstance().getUserSite(requesterID);
                // Access is refused in two cases: the requester has no site and the viewer lacks
                // the "Resources not in any site" role, or the requester's site is not accessible
                // to the viewer. The early return still adds mappedIdDiv, so the client gets that
                // div on every path.
                if ((userSite == null && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) || (userSite != null && !TechSiteMappingUtil.getInstance().siteTechAccessibility(userSite))) {
                    userDetails.append("User does not have permissions to view.");
                    // Long.valueOf throws NumberFormatException on a non-numeric mappedId; a null
                    // mappedId is rendered as the text "null".
                    Long mappedIdLongValue = mappedId != null ? Long.valueOf(mappedId) : null;
                    userDetails.append("<div class='hide' id='mappedIdDiv'>" + mappedIdLongValue + "</div>");
                    return userDetails.toString();
                }
            }
            APIRequest userGetAPI = SDPAPIUtil.invokeGetAPI("orguser", requesterID, null, null, Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), null);
            APIResult result = new APIResult(userGetAPI.er);
            JSONObject orgUserDetails = result.getResultJSON(EntityOperation.GET).optJSONObject("orguser");
            // If the API returns no orguser object, only userIdDiv and mappedIdDiv are written.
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
                            site = siteJSON.optLong("id");
                        }
                    }
                }
                String userId = "" + requesterID.toString();
                // These defaults keep the hidden divs from showing "null": an empty phone and
                // department, and site 0 when the department has no site.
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
     * Only the user name is used to resolve the ID; the result may be null when no user matches.
     */
    protected Long getUserIdToFetchUserDetails(String user, Long accountId) throws Exception {
        Long userIdToFetchSDUser = null;
        userIdToFetchSDUser = ServiceDeskUtil.getInstance().getUserID(user);
        return userIdToFetchSDUser;
    }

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
            // These four reserved role names are skipped. Any other role is mapped to the first
            // user returned for it. Roles with no user are left out of the map.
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

    public TreeMap getUserNames(String str) throws Exception {
        DataObject reqDO = null;
        TreeMap allUserName = new TreeMap(new AlphabeticSortImpl());
        Criteria c = null;
        Criteria c1 = null;
        String userSearchFltr = null;
        c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
        c = c.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", 0));
        userSearchFltr = (String) DBUtilities.getInstance().getResultObject("GlobalConfig", c, "PARAMVALUE");
        c1 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
        // The appended "*" turns the typed text into a prefix match on first name. With null or
        // empty text, every row passing the other criteria is returned.
        if (str != null && !str.equals("")) {
            str = str + "*";
            c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), str, 2, false);
            c1 = c1.and(c);
        }
        String[] joinCol1 = {"USER_ID"};
        String[] joinCol2 = {"USERID"};
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join j = new Join("AaaUser", "SDUser", joinCol1, joinCol2, 2);
        sq.addJoin(j);
        // The RequesterOnly setting in GlobalConfig adds the portal joins. Otherwise the MDH user
        // criteria are added instead.
        if (userSearchFltr != null && userSearchFltr.equals("RequesterOnly")) {
            sq.addJoin(new Join("SDUser", "PortalUsers", joinCol2, joinCol2, 1));
            sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 1));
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
                // Rows are keyed by USER_ID, so a repeated ID overwrites the earlier name.
                allUserName.put((Long) row.get("USER_ID"), (String) row.get("FIRST_NAME"));
            }
        }
        return allUserName;
    }

    /**
     * Only the map's values are rendered; keys are ignored. Each value is HTML-encoded into one
     * list item.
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
            // An empty map still yields an empty one-item list, so the client always receives a ul
            // element.
            reqNames = "<ul><li></li></ul>";
        }
        return reqNames;
    }

    public String getMatchingMailId(String str) throws Exception {
        String eMailID = null;
        TreeMap mailIDTree = new TreeMap(new AlphabeticSortImpl());
        // Null or empty input skips the query and returns the empty list markup.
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
                // count starts at 1 and is pre-incremented, so the loop stops after the tenth row
                // it reads. Rows whose address is already in the tree still use up one of those
                // ten reads.
                if (++count > 10) {
                    break;
                }
            }
        }
        eMailID = getAsString(mailIDTree);
        return eMailID;
    }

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
            // The four categories are fetched in this order. An exception stops the loop, so a
            // partial map may be returned.
            for (int i = 0; i < list.size(); i++) {
                linkedHM = ReportUtil.getInstance().getData4DrillDownRpt(list.get(i).toString(), val);
                // Each category's result is stored as the map's string form, not as the map
                // itself.
                resultHM.put(list.get(i), linkedHM.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultHM;
    }

    public ArrayList getTicketData(String val) throws Exception {
        String[] val1 = null;
        String[] val2 = null;
        LinkedHashMap resultHM = new LinkedHashMap();
        ArrayList result = new ArrayList();
        try {
            // Expected input is "key@value" pairs joined by "-". A pair without exactly one "@" is
            // dropped. A value containing "-" would be cut at that point.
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

    private String getMatchingWorkstation(String str, Long swId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
        String[] ws_Id = {"WORKSTATIONID"};
        String[] resId = {"RESOURCEID"};
        Join res_join = new Join("SystemInfo", "Resources", ws_Id, resId, 2);
        sq.addJoin(res_join);
        sq.addSelectColumn(Column.getColumn("SystemInfo", "*"));
        logger.log(Level.INFO, ": Inside the Matching Workstation{0}{1}", new Object[]{swId, str});
        Criteria c = new Criteria(new Column("SoftwareInfo", "SOFTWAREID"), swId, 0);
        Vector alreadyExistingWS = DBUtilities.getInstance().getResultVector("SoftwareInfo", c, "WORKSTATIONID");
        Criteria searchCr = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), str.trim() + "*", 2, false);
        // Leave out workstations that already have this software
        if (!alreadyExistingWS.isEmpty()) {
            // A list of several IDs uses comparator 9 with an array, and a single ID uses
            // comparator 1 with the plain value.
            if (alreadyExistingWS.size() > 1) {
                searchCr = searchCr.and(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), alreadyExistingWS.toArray(), 9));
            } else {
                searchCr = searchCr.and(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), alreadyExistingWS.get(0), 1));
            }
        }
        sq.setCriteria(searchCr);
        // For restricted technicians, site criteria for the logged-in user further narrow the
        // workstation search.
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
                // The hidden b element carries the workstation ID next to the encoded name for the
                // client to pick up.
                wsDetails += "<li>" + XSSEncoder.getInstance().encodeHTML(wsName) + "<span class=\"informal\"><b class='hide'>" + wsId + "</b></span></li>";
            } else {
                wsDetails = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(wsName) + "<span class=\"informal\"><b class='hide'>" + wsId + "</b></span></li>";
            }
            count++;
            // count starts at 1 and rises after each appended row, so at most ten workstations are
            // listed. Null rows are skipped before the increment and don't count toward the ten.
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

    public void setDepartmentWithSites(DataObject deptDO, Map sitesMap, HttpServletResponse response) throws Exception {
        // When no site map is passed, all active sites are loaded so department labels can show
        // their site.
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
            // Departments with a null or empty name are left out of the XML.
            if (deptName == null || "".equals(deptName)) {
                continue;
            }
            siteId = (Long) deptRow.get("SITEID");
            site = "";
            if (sitesMap != null && siteId != null) {
                site = (String) sitesMap.get(siteId);
            }
            // The label becomes "Dept,Site" only when a non-blank site name was found; otherwise
            // it is the department name alone.
            deptName = site == null || "".equals(site.trim()) ? deptName : deptName + "," + site;
            // The siteid attribute is written only for departments that have a site.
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
        // Closing the writer ends the response body, so nothing can be written to this response
        // afterwards.
        out.close();
    }
}
