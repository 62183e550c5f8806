package com.adventnet.servicedesk.servlet;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;

public class AJaxServlet extends HttpServlet 
{
    
    /**
     * Serializes the element as indented XML. The text is written to a character writer, so
     * "ISO-8859-1" only sets the declared encoding, not the string's bytes.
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
     * Builds an HTML <ul> of at most 10 managed software entries, with each li id set to
     * SOFTWAREID. A null or empty search builds no criteria, so the listing is not filtered by
     * name.
     */
    private String getAllMatchingSoftware(String searchText) throws Exception {
        String productDetails = null;
        
        Criteria criteria = null;
        
        if (searchText != null && !searchText.equals("")) {
            
            // The trimmed text gets a trailing '*'. Whitespace-only input becomes just "*".
            searchText = searchText.trim() + "*";
            
            criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), searchText, 2, false);
            
            criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"),(Long)CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"),0);
        }
        
        DataObject dObj = SoftwareUtil.getInstance().getAllSoftware(criteria);
        Iterator it = dObj.getRows("SoftwareList");
        
        // Count starts at 1 and is pre-incremented, so the 10th row raises it to 11 and ends the
        // loop.
        int count = 1;
        while (it.hasNext()) {
            
            Row row = (Row)it.next();
            if (row == null)
                continue;
            
            if (productDetails != null) {
                // Names are HTML-encoded. The numeric id goes into the attribute as is.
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
            // An empty result still yields a list with one empty item, so callers always get a
            // <ul>.
            productDetails = "<ul><li></li></ul>";
        }
        
        return productDetails;
    }
    
    /**
     * Fills up to 10 entries from products, then managed software (IT helpdesk only), then
     * services. productTypeId filters only when it is positive.
     */
    private String getAllMatchingProducts(String searchText, Long productTypeId) throws Exception {
    	String componentDefinition = "ComponentDefinition";
    	String componentName = "COMPONENTNAME";
    	String componentId = "COMPONENTID";
    	String componentTypeId = "COMPONENTTYPEID";
        String productDetails = null;
        
        Criteria criteria = null;
        
        if (searchText != null && !searchText.equals("")) {
            
            // Products match the text anywhere in the name because of the leading and trailing
            // '*'.
            searchText = "*"+searchText.trim() + "*";
            
            criteria = new Criteria(Column.getColumn(componentDefinition, componentName), searchText, 2, false);
            
            if(productTypeId != null && productTypeId > 0L){
            	criteria = criteria.and(Column.getColumn(componentDefinition, componentTypeId),productTypeId, 0);
            }
        }
        
        DataObject dObj = AssetUtil.getInstance().getAllProducts();
        // The criteria filters rows of the cached product DataObject, not the query that loaded
        // it.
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
            // With count starting at 1, this runs only when at most 8 products were added. For
            // example, 8 rows give count 9, while 9 rows give count 10 and skip it.
            if (count < 10) {
                criteria = null;
                if (searchText != null && !searchText.equals("")) {
                    
                    searchText = searchText.trim() + "*";
                    
                    criteria = new Criteria(Column.getColumn(softwareList, softwareName), searchText, 2, false);
                    
                    // The "Managed" type filter is added only when that software type exists.
                    if (CommonAssetUtil.getInstance().getSoftwareTypes() != null && CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed") != null) {
                        criteria = criteria.and(Column.getColumn(softwareList, softwareTypeId),(Long)CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"),0);
                    }
                }
                
                dObj = SoftwareUtil.getInstance().getAllSoftware(criteria);
                it = dObj.getRows(softwareList);
                while (it.hasNext()) {
                    
                    Row row = (Row)it.next();
                    if (row == null)
                        continue;
                    
                    if (productDetails == null) {
                        // The li id comes from getComponentId for the software id, not from
                        // SOFTWAREID itself.
                        productDetails = "<ul><li id='"+CommonAssetUtil.getInstance().getComponentId((Long)row.get(softwareId))+"'>"+ XSSEncoder.getInstance().encodeHTML(row.get(softwareName).toString()) + "</li>";            
                    }
                    else if (productDetails.indexOf(row.get(softwareName).toString()) < 0) {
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
        // Services are tried only while count is below 10, using the same counter as the sections
        // above.
        if (count < 10) {
            criteria = null;
            if (searchText != null && !searchText.equals("")) {
                
                searchText = searchText.trim() + "*";
                
                criteria = new Criteria(Column.getColumn(serviceInfo, serviceName), searchText, 2, false);
                
                // The same productTypeId is also applied to VENDORSERVICESTYPEID.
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
     * Lists up to 10 users from the list returned for the logged-in user, filtered by FIRST_NAME
     * when search text is given.
     */
    protected String getAllMatchingUsers(String searchText, HttpServletRequest request) throws Exception {
        String userDetails = null;
        
        Criteria criteria = null;
        
        if (searchText != null && !searchText.equals("")) {
            
            searchText = searchText.trim() + "*";
            
            criteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, 2, false);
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
            
            // The name is encoded before the icon helpers run, so any markup they add is not
            // escaped.
            usrName = XSSEncoder.getInstance().encodeHTML(usrName);
            
            
            if(ServiceDeskUtil.getInstance().isMSPLicense())
            {	            	
						usrName = UserAdminUtil.getInstance().getAccMgrNameWithIcon(usrName,userId);
            }
            // The VIP row is looked up in the same DataObject. Users without an SDUser row get no
            // VIP icon.
            Row vipRow = dObj.getRow("SDUser",new Criteria(Column.getColumn("SDUser","USERID"),userId,0));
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
    
    protected String getMatchingUsers(String searchText, boolean isForTech, boolean oboUserSearch)
		throws Exception
	{
		// Overloads default module to null and applyRestrictions to false.
		return getMatchingUsers(searchText, isForTech, oboUserSearch,null);
	}
    
    protected String getMatchingUsers(String searchText, boolean isForTech, boolean oboUserSearch, String module)
    throws Exception
	{
		return getMatchingUsers(searchText, isForTech, oboUserSearch,module,false);
	}
    
    /**
     * applyRestrictions must not be null, because it is unboxed on every row at the VIP check.
     */
    protected String getMatchingUsers(String searchText, boolean isForTech, boolean oboUserSearch, String module, Boolean applyRestrictions)
    throws Exception
	{
    String userDetails = null;
	SelectQuery sq = null;
	if(!oboUserSearch)
	{
		// The query built here must already carry criteria, since the technician branch calls
		// and() on it.
		sq = getMatchingUsersSQL(searchText,isForTech,module);
	}
	else
	{
		sq = getMatchingOBOUsersSQL(searchText,false);
	}
    // This limits the fetch to 10 rows. The loop counter below enforces the same limit again.
    sq.setRange(new Range(0, 10));
	if(isForTech)
	{
		String pt = "PortalTechnicians";//No I18N
		String pu = "PortalUsers";//No I18N
		String ID = "ID";//No I18N
		String status = "STATUS";//No I18N
		Join tech = new Join("SDUser", "PortalUsers", 
		new String[] { "USERID" }, 
		new String[] { "USERID" }, 1);//No I18N
		sq.addJoin(tech);
		
		Join techId = new Join(pu, pt, 
		new String[] { ID }, 
		new String[] { ID }, 2);//No I18N
		sq.addJoin(techId);
		
		// only active users that are also portal technicians
		Criteria criteria = sq.getCriteria();
		Criteria techCriteria = new Criteria(Column
			.getColumn(pt,ID), null,1);
		techCriteria = techCriteria.and(new Criteria(Column
			.getColumn(pu,status), "ACTIVE",0 ));
		criteria = criteria.and(techCriteria);
		sq.setCriteria(criteria);
		
		// The join columns are selected so their tables are part of the returned DataObject.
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
    
    // With applyRestrictions set, email, department and VIP flag are shown only if "email_id",
    // "department" and "is_vipuser" are in this set.
    Set<String> allowedKeys = UserAPIUtil.getInstance().getAllowedAPIKeys();  

    int count = 1;
    while (it.hasNext()) 
    {
        Row row = (Row)it.next();
        if (row == null)
            continue;
        
        // Email and department default to "" when the user has no contact or department row, or
        // when the key is not allowed.
        String mail = "";//No I18N
        String dept = "";//No I18N
        String userIDColumn = "USER_ID";

        Long userId = (Long)row.get(userIDColumn);
        String usrName = (String)row.get("FIRST_NAME");

		// Related rows are matched by USER_ID inside the one fetched DataObject, with no extra
		// query per user.
		contactInfoRow = reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", userIDColumn), (Long)row.get(userIDColumn),0));
        if(contactInfoRow != null)
        {
			if(contactInfoRow.get("CONTACTINFO_ID") != null && (!applyRestrictions || (applyRestrictions && allowedKeys.contains("email_id"))))
			{
				contactRow = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long)contactInfoRow.get("CONTACTINFO_ID"), 0));
				if(contactRow != null)
				{
					mail = (String)contactRow.get("EMAILID");
				}
			}
        }

		deptRow = reqDO.getRow("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), (Long)row.get(userIDColumn),0));
        if(deptRow != null)
        {
			if(deptRow.get("DEPTID") != null  && (!applyRestrictions || (applyRestrictions && allowedKeys.contains("department"))))
			{
				deptDefRow = reqDO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), (Long)deptRow.get("DEPTID"),0));
				if(deptDefRow != null)
				{
					dept = (String)deptDefRow.get("DEPTNAME");
				}
			}
        }
		// The stored EMAILID and DEPTNAME can be null, so they are reset to "" before encoding.
		if(mail == null)
		{
			mail = "";
		}
        if(dept == null)
		{
			dept = "";
		}

		usrName = XSSEncoder.getInstance().encodeHTML(usrName);

		sdUserRow = reqDO.getRow("SDUser", new Criteria(Column.getColumn("SDUser", userid), (Long)row.get(userIDColumn),0));

	    if(ServiceDeskUtil.getInstance().isMSPLicense())
	    {
		    usrName = UserAdminUtil.getInstance().getAccMgrNameWithIcon(usrName,(Long)row.get(userIDColumn));
	    }
		// When the VIP key is not allowed, false is used and sdUserRow is never read. Otherwise
		// every listed user must have an SDUser row, or this throws.
		Boolean isVipUser = (applyRestrictions && !allowedKeys.contains("is_vipuser")) ? false : (Boolean)sdUserRow.get("ISVIPUSER");
	    usrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon(usrName,isVipUser);

		// Department and mail are encoded here because they are passed on as ready-to-emit text.
		dept = XSSEncoder.getInstance().encodeHTML(dept);
		mail = XSSEncoder.getInstance().encodeHTML(mail);
		// The accumulated string is passed in and replaced by the returned one. The closing </ul>
		// is added after the loop.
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
}
