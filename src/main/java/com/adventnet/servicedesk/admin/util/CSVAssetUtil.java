/*
 * Turns names found during asset and user import into record identifiers: domain names into
 * DomainInfo ids, department names (optionally scoped to a site) into department ids through the
 * list, add and update API, and a technician first name into joined user rows. getInstance hands
 * out one shared instance, preferring one supplied by ServiceDeskUtil.getUtilClassInstance and
 * otherwise building this class. The getDomainId overloads all funnel into the three-argument
 * form, with omitted flags passed as false. Domain and department lookups can create or restore
 * records when no live match exists.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSVAssetUtil {

    private static Logger logger = Logger.getLogger(CSVAssetUtil.class.getName());

    /**
     * Shared instance; it is created only inside the synchronized getInstance, so concurrent first
     * calls still get one object.
     */
    private static CSVAssetUtil csvUtil = null;
    
    private static final String CSV_MSP_SITEID = "CSV_SITEID";
    
    public static synchronized CSVAssetUtil getInstance() throws Exception {
        if (csvUtil == null) {
            try {
                csvUtil = (CSVAssetUtil) ServiceDeskUtil.getUtilClassInstance("CSVAssetUtil", null);
            } catch (Exception ex) {
                // The failure is logged and swallowed, so a failed lookup of the supplied class
                // falls through to plain construction below.
                logger.log(Level.INFO, "Error in CSVAssetUtil getInstance() :: " + ex.getMessage());
            }
            if (csvUtil == null) {
                csvUtil = new CSVAssetUtil();
            }
        }

        return csvUtil;
    }
    
    public Long getDomainId(String domainName) throws Exception
    {
    	return this.getDomainId(domainName, false);
    }
    
    public Long getDomainId(String domainName, Boolean isUserImport) throws Exception
    {
    	return this.getDomainId(domainName, isUserImport, false);
    }
    
    /**
     * The props map is not read; the call behaves exactly like the three-argument form.
     */
    public Long getDomainId(String domainName, Boolean isUserImport, Boolean fromScan, HashMap props) throws Exception 
    {
    	return this.getDomainId(domainName, isUserImport, fromScan);
    }
    
    public Long getDomainId(String domainName, Boolean isUserImport, Boolean fromScan) throws Exception
    {
    	Long domainId = null;
        // A null or blank name returns null without any lookup.
        if (domainName != null && !"".equals(domainName.trim())) {

            DataObject domainDO = ScanUtil.getInstance().getDomainInfo(domainName);
            // A missing domain is created only when the current user has the SDAdmin role or the
            // caller flags a user import; otherwise domainDO stays empty and null is returned.
            if (domainDO.isEmpty() && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || isUserImport)) {

                DataObject domDO = ResourcesUtil.getInstance().constructDataObject();
                Row domainRow = new Row("DomainInfo");
                // The name is stored upper-cased, so "corp" is saved as "CORP", while the lookup
                // above uses the name as given.
                domainRow.set("DOMAINNAME", domainName.toUpperCase());
                // A null fromScan counts as false, leaving ISPUBLIC unset for non-scan creations.
                if (fromScan != null && fromScan) {
                    domainRow.set("ISPUBLIC", false);
                }
                domDO.addRow(domainRow);
                // The result of add replaces domainDO so the DOMAINID read below comes from the
                // newly stored row.
                domainDO = ResourcesUtil.getInstance().add(domDO);
            }
            if (domainDO.containsTable("DomainInfo")) {
                Row domRow = domainDO.getFirstRow("DomainInfo");
                domainId = (Long) domRow.get("DOMAINID");
            }
        }
        return domainId;
    }
    
    public Long getDeptIdForImport(String deptName, String siteName) throws Exception{
    	
    	Long deptId =null;
    	// A null or blank department name yields null.
    	if (deptName != null && !"".equals(deptName.trim())) {
    		
    		JSONObject input_data = new JSONObject();
    	
    		JSONObject search_cri = new JSONObject().put("field", "name").put("condition", "is").put("value", deptName).put("logical_operator", "AND");
    		
    		JSONArray child_cri = new JSONArray();
    		// With no site name the child criterion requires an empty site, so a site-less name
    		// never matches a department that belongs to a site.
    		if(siteName != null)
    		{
    			child_cri.put(new JSONObject().put("field", "site.name").put("condition", "is").put("value", siteName).put("logical_operator", "AND"));
    		}
    		else
    		{
    			child_cri.put(new JSONObject().put("field", "site").put("condition", "is").put("value", JSONObject.NULL).put("logical_operator", "AND"));
    		}
    		
			search_cri.put("children",child_cri);
    		
    		input_data.put("search_criteria", search_cri);
    		// The "all" filter and the "deleted" field let deleted departments be found, so they
    		// can be restored rather than duplicated.
    		input_data.put("filter_by", new JSONObject().put("name", "all"));
    		input_data.put("fields_required",new JSONArray().put("id").put("deleted"));
    		JSONObject listInfo = new JSONObject().put("list_info",input_data);
    		APIRequest request =  SDPAPIUtil.invokeListAPICall("department", listInfo, null, null, null, ServiceDeskUtil.getInstance().getUserId(), true, false, null, null, null, true);
			JSONArray deptJSON = request.result.getResultJSON(EntityOperation.GET).optJSONArray("departments");
			// Only the first matching department is used when several share the name.
			if(deptJSON.length()>0)
			{
				deptId=Long.parseLong(deptJSON.getJSONObject(0).getString("id"));
				Boolean isDeleted = (Boolean) deptJSON.getJSONObject(0).get("deleted");
				// A matching department that was deleted is restored instead of creating a new one
				if(isDeleted) {
					JSONObject inputJSONForUpdate = new JSONObject();
					inputJSONForUpdate.put("deleted", false);
					APIRequest requestObject = SDPAPIUtil.invokeUpdateAPI("department", deptId, null, inputJSONForUpdate, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, true, true);
					// If restoring fails, null is returned instead of the id of the still-deleted
					// department.
					if(!requestObject.er.getFinalStatus().equals(MessageType.SUCCESS)) {
						return null;
					}
				}
			}
			else
			{
				// No match, deleted or not, so a new department is added, linked to the site by
				// name when one is given.
				JSONObject inputJSONForAdd = new JSONObject();
				inputJSONForAdd.put("name", deptName);
				if(siteName != null)
				{
					inputJSONForAdd.put("site", new JSONObject().put("name", siteName));
				}
				inputJSONForAdd.put("description", "This department is created during asset import");
				APIRequest requestObject = SDPAPIUtil.invokeAddAPI("department", null, inputJSONForAdd, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, true, false);
				JSONObject deptJSONForAdd = requestObject.result.getResultJSON(EntityOperation.ADD).optJSONObject("department");
				// The API returns the id as a JSON string, so it is parsed into a Long.
				deptId=Long.parseLong(deptJSONForAdd.getString("id"));
			}
    	}
    	return deptId;
    }
    
    /**
     * Returns the fetched rows rather than a single id; callers read USER_ID or the portal ids
     * from the DataObject.
     */
    public DataObject getTechId(String name) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("SDUser","USERID"));
        sq.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
        sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        sq.addSelectColumn(Column.getColumn("PortalUsers","STATUS"));
        // The given name is matched with LIKE against FIRST_NAME only.
        Criteria c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, QueryConstants.LIKE, false);
        Join j1 = new Join("AaaUser","SDUser",new String[]{"USER_ID"},new String[]{"USERID"}, Join.INNER_JOIN);
        sq.addJoin(j1);
        Join j2= new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"}, Join.INNER_JOIN);
        sq.addJoin(j2);
        // All three joins are inner, so only users with SDUser, PortalUsers and PortalTechnicians
        // rows, that is technicians, can match.
        Join j3=new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"}, Join.INNER_JOIN);
        sq.addJoin(j3);
        // Inactive portal users are excluded even when their first name matches.
        Criteria c1 = new Criteria(Column.getColumn("PortalUsers","STATUS"),"ACTIVE", QueryConstants.EQUAL);
        c=c.and(c1);
        sq.setCriteria(c);
        logger.log(Level.INFO, "Query framed to fetch user id for the string : {0}",sq);
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.INFO, "Data fetched for the query : {0}",dObject);
        return dObject;
    }
    
}
