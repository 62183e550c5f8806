/*
 * Asset lookup helpers built on the persistence query API. The IT asset count excludes disposed
 * and expired states. Category and type ids are looked up in whole tables held in cache, and
 * component type ids in the full component type data. Active users are found by first name with
 * department and site filters, or by site, and group lists are built for a user. Products are read
 * or created through the API layer. The cached results are stored under fixed string keys together
 * with the table names they depend on, and the product call runs inside an instance lock plus a
 * LoadbalancerSynchronized block.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

 public class AssetUtil 
{
    private static Logger logger = Logger.getLogger(AssetUtil.class.getName());
	

	/**
	 * Returns the cached count when present. On a miss it joins Resources to ComponentDefinition,
	 * ComponentType, ResourceType, ResourceCategory and ResourceState. It counts rows whose
	 * category is "IT" and type is "Asset" and whose state is not among the disposed or expired
	 * ids, then caches the result as a Long under IT_ASSETS_COUNT.
	 */
	public long getWorkstationCount() throws Exception 
	{
		List tableNames = new ArrayList();
		tableNames.add("Resources");		
		tableNames.add("ComponentType");
		tableNames.add("ComponentDefinition");
		Long wsCount = (Long) CacheUtil.getFromCache("IT_ASSETS_COUNT",tableNames,true);
		if(wsCount == null)
		{
			logger.entering("AssetUtil", "getWorkstationCount");
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
			String[] ressourceId = new String[1];
			ressourceId[0] = "RESOURCEID"; 
			String[] base = new String[1];
			base[0] = "COMPONENTID";
			String[] derived = new String[1];
			derived[0] = "COMPONENTID";
			Join j1 = new Join("Resources", "ComponentDefinition", base, derived, 1);
			sq.addJoin(j1);
			String[] componentTypeId = new String[1];
			componentTypeId[0] = "COMPONENTTYPEID";
			Join j2 = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, 1);
			sq.addJoin(j2);
			String[] resourceTypeId = new String[1];
			resourceTypeId[0] = "RESOURCETYPEID";
			Join j3 = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 1);
			sq.addJoin(j3);
			String[] resourceCategoryId = new String[1];
			resourceCategoryId[0] = "RESOURCECATEGORYID";
			Join j4 = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 1);
			sq.addJoin(j4);
            String[] resStateId = new String[]{"RESOURCESTATEID"}; //No I18N
            Join resStateJoin = new Join("Resources", "ResourceState",resStateId,resStateId,1);
            sq.addJoin(resStateJoin);
			
		
			Criteria wsCrit = new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"), "IT", QueryConstants.EQUAL);
			wsCrit = wsCrit.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", QueryConstants.EQUAL));
			wsCrit = wsCrit.and(new Criteria(new Column("ResourceState","RESOURCESTATEID"), ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates().toArray(),QueryConstants.NOT_IN));
			
			sq.setCriteria(wsCrit);
			// The aggregate is renamed to RESOURCEID under alias Resources so the count can be
			// read back with getFirstValue("Resources","RESOURCEID") below.
			Column countColumn = Column.getColumn("Resources", "RESOURCEID").count();
			countColumn.setColumnName("RESOURCEID");
			countColumn.setTableAlias("Resources");
			sq.addSelectColumn(countColumn);
			DataObject wsCountDO = DataAccessUtil.getInstance().get(sq);
			// Stays 0 when the query returns no Resources rows; the cast below expects the count
			// to come back as an Integer.
			Integer count = 0;
			if(!wsCountDO.isEmpty() && wsCountDO.containsTable("Resources")){
				count =  (Integer)wsCountDO.getFirstValue("Resources","RESOURCEID");
			}
			
			wsCount = count.longValue();
	
			// The same three table names used for the lookup are passed again as the entry's table
			// list.
			CacheUtil.addToCache("IT_ASSETS_COUNT", wsCount,tableNames);	
		}
		logger.exiting("AssetUtil", "getWorkstationCount", new Long( wsCount));
		return wsCount;
	}


	/**
	 * Builds an equality criterion on matchColumn and lets DBUtilities read expectedColumn from
	 * tableName. For example, ("AaaUser","FIRST_NAME","USER_ID",5L) asks for FIRST_NAME where
	 * USER_ID equals 5.
	 */
	public Object getResultObject(String tableName, String expectedColumn, String matchColumn, Object matchValue)throws Exception{		
		Criteria c = new Criteria(Column.getColumn(tableName,matchColumn),matchValue,QueryConstants.EQUAL);
		return DBUtilities.getInstance().getResultObject(tableName,c,expectedColumn);
	}
	
	
	/**
	 * Selects USER_ID for users whose FIRST_NAME matches name and whose SDUser STATUS is "ACTIVE",
	 * narrowed further by the MDHSettings user criteria. Several users can share a first name, so
	 * the DataObject may hold more than one row. The comparator and join codes differ from the
	 * overload below.
	 */
	public DataObject getRequesterId(String name) throws Exception
	{		
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		Criteria c = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),name,2,false);
		String[] base = new String[1];		
		base[0] = "USER_ID";
		String[] derived = new String[1];
		derived[0] = "USERID";
		Join j1 = new Join("AaaUser", "SDUser", base, derived, 2);
		sq.addJoin(j1);
		Criteria c1 = new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",2,false);
		c = c.and(c1);
        c=c.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
		sq.setCriteria(c);
		DataObject dObject = DataAccessUtil.getInstance().get(sq);	        
		return dObject;		 
	}
	
	/**
	 * Selects USER_ID and DEPTID through the chain AaaUser, SDUser, UserDepartment,
	 * DepartmentDefinition and SDOrganization, where DepartmentDefinition.SITEID meets
	 * SDOrganization.ORG_ID. It always requires an exact FIRST_NAME, ACTIVE status and the
	 * MDHSettings user criteria.
	 */
	public DataObject getRequesterId(String name,String deptName,String siteName,String from) throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
		Criteria c = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),name,QueryConstants.EQUAL);
		String[] base = new String[1];		
		base[0] = "USER_ID";
		String[] derived = new String[1];
		derived[0] = "USERID";
		Join j1 = new Join("AaaUser", "SDUser", base, derived, 1);
		sq.addJoin(j1);
		Criteria c1 = new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",QueryConstants.EQUAL);
		c = c.and(c1);
		c=c.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
		base = new String[1];
		base[0] = "USERID";
		derived = new String[1];
		derived[0] = "USERID";
		Join j2 = new Join("SDUser", "UserDepartment", base, derived, 1);
		sq.addJoin(j2);

		base = new String[1];
		base[0] = "DEPTID";
		derived = new String[1];
		derived[0] = "DEPTID";
		Join j3 = new Join("UserDepartment", "DepartmentDefinition", base, derived, 1);
		sq.addJoin(j3);
		base = new String[1];
		base[0] = "SITEID";
		derived = new String[1];
		derived[0] = "ORG_ID";
		Join j4 = new Join("DepartmentDefinition", "SDOrganization", base, derived, 1);
		sq.addJoin(j4);
		
		
		// Filters on department name only when one is given; null and "" both skip it.
		if(deptName != null && !deptName.equals("")){
			Criteria c2 = new Criteria(Column.getColumn("DepartmentDefinition","DEPTNAME"),deptName,QueryConstants.EQUAL,Boolean.FALSE.booleanValue());
			c = c.and(c2);
		}
		
		// With from set, siteName counts only together with a department. If both are given, the
		// organization name must match. If only a department is given, the department's SITEID
		// must be null. For example, from="x", deptName="HR", siteName="" gives DEPTNAME=HR and
		// SITEID null, while a site without a department adds no site filter.
		if(from !=null){
			if(deptName != null && !deptName.equals("") && siteName != null && !siteName.equals("")){
				Criteria c3 = new Criteria(Column.getColumn("SDOrganization","NAME"),siteName,QueryConstants.EQUAL,Boolean.FALSE.booleanValue());
				c = c.and(c3);				
			}
			else if(deptName != null && !deptName.equals("")){
				Criteria c4 = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null,QueryConstants.EQUAL,Boolean.FALSE.booleanValue());
				c = c.and(c4);
			}
			
		}
		else if(siteName != null && !siteName.equals("")){
			Criteria c3 = new Criteria(Column.getColumn("SDOrganization","NAME"),siteName,QueryConstants.EQUAL,Boolean.FALSE.booleanValue());
			c = c.and(c3);
		}
		sq.setCriteria(c);
		DataObject dObject = DataAccessUtil.getInstance().get(sq);	        
		return dObject;		 
		
	}
	/**
	 * Loads the whole ResourceCategory table once under the key RESOURCECATEGORIES and then
	 * matches CATEGORY in memory. Returns null when no category matches.
	 */
	public Long getCategoryId(String category) throws Exception{
		List tableNames = new ArrayList();
		tableNames.add("ResourceCategory");
		DataObject resourceCategoryDO =(DataObject) CacheManager.getCacheRepository().getFromCache("RESOURCECATEGORIES",tableNames,true);
		if(resourceCategoryDO == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ResourceCategory"));
			sql.addSelectColumn(Column.getColumn("ResourceCategory","*"));
			resourceCategoryDO = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("RESOURCECATEGORIES",resourceCategoryDO,tableNames);	
		}
		Long resourceCategoryId = null;
		// This criterion is evaluated against the cached DataObject, not sent to the database.
		Criteria criteria = new Criteria(Column.getColumn("ResourceCategory","CATEGORY"),category,QueryConstants.EQUAL,false);
		Row resourceCategoryRow = resourceCategoryDO.getRow("ResourceCategory",criteria);
		if(resourceCategoryRow != null)
		{
			resourceCategoryId = (Long)resourceCategoryRow.get("RESOURCECATEGORYID");
		}
		return resourceCategoryId;	
	}
	
	/**
	 * A non-null userid limits the list to the sites TechSiteMappingUtil returns for that user,
	 * and a null userid passes null, which means no site filter. Rows are folded into USER_ID to
	 * FIRST_NAME pairs, so the query's name sort is lost. Hashtable rejects null keys and values,
	 * so each row needs both columns.
	 */
	public Hashtable getSiteUsersList(Long userid) throws Exception{
        ArrayList<Long> sites=null;
        DataObject dObj=null;
        if(userid!=null){
        sites=TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(userid);
        // An empty site list becomes an empty array, which the overload treats like null: no site
        // or ISDELETED condition is added.
        dObj=getSiteUsersList(sites.toArray());
        }else{
            dObj=getSiteUsersList((Object[])null);
        }
        Hashtable hash = new Hashtable();
		if(dObj.containsTable("AaaUser")){
		Iterator it = dObj.getRows("AaaUser");
		Row row = null;
		while(it.hasNext()){
			row = (Row)it.next();
			hash.put((Long)row.get("USER_ID"), (String)row.get("FIRST_NAME"));
		}
		}
		return hash;

	}

	/**
	 * Joins SDUser, AaaUser, UserDepartment and DepartmentDefinition and returns USER_ID and
	 * FIRST_NAME sorted ascending by FIRST_NAME. Only ACTIVE users that pass the MDHSettings user
	 * criteria are kept, filtered by the sites given.
	 */
	public DataObject getSiteUsersList(Object[] siteID) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
        String[] columns3 = {"USER_ID"};
        String[] columns4 = {"USERID"};
       
        Join join1 = new Join("SDUser", "AaaUser", columns4, columns3, 1);
        sq.addJoin(join1);
        Join join2 = new Join("AaaUser", "UserDepartment", columns3, columns4, 1);
        sq.addJoin(join2);
        String[] columns1 = {"DEPTID"};

        Join join3 = new Join("UserDepartment", "DepartmentDefinition", columns1, columns1, 1);
        sq.addJoin(join3);
        sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"), true));
        
		Criteria c=null;
		// A single id filters by equality only when it is non-null and positive, so {0L} adds no
		// site filter. Elements are cast to Long, so callers must pass Long values. Two or more
		// ids use IN.
		if(siteID!=null && siteID.length==1){
			if(siteID[0]!=null && (Long)siteID[0] > 0){
		    c=new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID[0], QueryConstants.EQUAL);
			}
		}else if(siteID!=null && siteID.length>1){
			c=new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),siteID , QueryConstants.IN);
		}
		// A user without SDAdmin who holds both "Restrict site access" and "Resources not in any
		// site" also sees departments with no site. For example, {5L} becomes SITEID=5 OR SITEID
		// null, and a null array becomes SITEID null alone.
		if(!(com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")
				&& com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
			if(c!=null)
			{
				c = c.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),null,QueryConstants.EQUAL));
			}
			else
			{
				c=new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),null,QueryConstants.EQUAL);
			}
		}
		// For a non-empty array, departments must have ISDELETED null or false. This is ANDed
		// after the site condition, so (site match OR no site) AND not deleted.
		if(siteID!=null && siteID.length>0){
			Criteria temp=new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"),null,QueryConstants.EQUAL);
			if(c==null){
				c=temp.or(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"),new Boolean(false),QueryConstants.EQUAL));
			}else{
				c=c.and(temp.or(Column.getColumn("DepartmentDefinition", "ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL));
			}
		}
		// The ACTIVE status check is added in either branch, so the query always has a criterion
		// before the MDHSettings criteria are ANDed on.
		if(c == null)
		{
			c=new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",QueryConstants.EQUAL);
		}
		else
		{
			c=c.and(Column.getColumn("SDUser","STATUS"),"ACTIVE",QueryConstants.EQUAL);
		}
        c=c.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
		
		sq.setCriteria(c);	
		return DataAccessUtil.getInstance().get(sq);
		
	}
	/**
	 * Turns every state row, including disposed and expired ones, into a CommonListForm. Each form
	 * gets the RESOURCESTATEID as a string id and DISPLAYSTATE as the name, in the DataObject's
	 * row order.
	 */
	public ArrayList getResourceState() throws Exception{
		ArrayList arrayList = new ArrayList();
		DataObject stateDO =  ResourceStateInfoUtil.getInstance().getAllResourceStateDO();
		Iterator it = stateDO.getRows("ResourceState");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Long stateId = (Long) row.get("RESOURCESTATEID");
			String state = (String) row.get("DISPLAYSTATE");
			CommonListForm f = new CommonListForm();
			f.setId(stateId.toString());
			f.setName(state);
			arrayList.add(f);
		}
		return arrayList;
	}	
	
	/**
	 * Uses the same pattern as getCategoryId: the ResourceType table is cached under RESOURCETYPES
	 * and TYPE is matched in memory. Returns null when no type matches.
	 */
	public Long getResourceTypeId(String type) throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("ResourceType");
		DataObject resourceTypeDO =(DataObject) CacheManager.getCacheRepository().getFromCache("RESOURCETYPES",tableNames,true);
		if(resourceTypeDO == null) {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ResourceType"));
			sql.addSelectColumn(Column.getColumn("ResourceType","*"));
			resourceTypeDO = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("RESOURCETYPES",resourceTypeDO,tableNames);	
		}
		Long resourceTypeId = null;
		Criteria criteria = new Criteria(Column.getColumn("ResourceType","TYPE"),type,QueryConstants.EQUAL,false);
		Row resourceTypeRow = resourceTypeDO.getRow("ResourceType",criteria);
		if(resourceTypeRow != null) {
			resourceTypeId = (Long)resourceTypeRow.get("RESOURCETYPEID");
		}
		return resourceTypeId;
	}

	/**
	 * Looks up COMPONENTTYPEID in the full component type DataObject. With internalName true it
	 * matches INTERNALNAME using the four-argument criterion form. Otherwise it matches the
	 * display COMPONENTTYPENAME with a plain equality.
	 */
	public Long getComponentTypeId(String typeName, boolean internalName) throws Exception{
		DataObject componentTypes = getAllComponentTypes();
		Long typeId = null;
		if(internalName){
			Criteria crit = new Criteria(Column.getColumn("ComponentType","INTERNALNAME"),typeName,QueryConstants.EQUAL, false);
			typeId = (Long)componentTypes.getValue("ComponentType","COMPONENTTYPEID",crit);
		}
		else{
			Criteria crit = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),typeName,QueryConstants.EQUAL);
			typeId = (Long)componentTypes.getValue("ComponentType","COMPONENTTYPEID",crit);
		}
		return typeId;
	}
	
    /**
     * Holds the instance lock and a LoadbalancerSynchronized resource, which try-with-resources
     * closes on every exit, including the thrown exception. getOnly is unboxed, so a null value
     * throws. Reading returns the first product named discoveredModel, or null. Creating returns
     * the new product or throws.
     */
    public synchronized JSONObject getOrAddProduct(Boolean getOnly, String discoveredModel, String manufacturer, Long componentTypeId) throws Exception {
        try (LoadbalancerSynchronized lbSync = new LoadbalancerSynchronized()) { // No I18N
            if (getOnly) {
                logger.log(Level.SEVERE, "Going to get Product: " + discoveredModel);
                // The GET call runs as the system user returned by ServiceDeskUtil.
                Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
                JSONObject searchCriteria = new JSONObject();
                searchCriteria.put("field", "name");
                searchCriteria.put("condition", "is");
                searchCriteria.put("value", discoveredModel);
                JSONObject listInfo = new JSONObject();
                listInfo.put("search_criteria", searchCriteria);
                JSONObject productInputData = new JSONObject();
                productInputData.put("list_info", listInfo);
                APIRequest apiRequest = SDPAPIUtil.invokeAPICall("product", null, EntityOperation.GET, productInputData, null, null, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), systemUserId, Boolean.valueOf(true), null, Boolean.valueOf(true));
                JSONObject response = apiRequest.er.getResultJSON(EntityOperation.GET);
                // The GET response carries response_status as an array whose first element holds
                // status. The ADD branch below reads it as a single object.
                if (response.has("response_status") && "success".equals(response.optJSONArray("response_status").optJSONObject(0).optString("status")) && response.has("products")) {
                    JSONObject ret = response.optJSONArray("products").optJSONObject(0);
                    // An empty first product object is treated like no product and yields null.
                    return ret != null && !ret.isEmpty() ? ret : null;
                } else {
                    logger.log(Level.SEVERE, "Exception while product fetch");
                    return null;
                }
            } else {
                logger.log(Level.SEVERE, "Going to create Product: " + discoveredModel);
                JSONObject pt = new JSONObject();
                pt.put("name", discoveredModel);
                // The manufacturer is sent only when non-null. The component type id becomes the
                // product's all_product_type id.
                if (manufacturer != null) {
                    pt.put("manufacturer", manufacturer);
                }
                JSONObject pType = new JSONObject();
                pType.put("id", componentTypeId);
                pt.put("all_product_type", pType);
                APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("product", null, pt, null, Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false), Boolean.FALSE);
                JSONObject response = apiRequest.er.getResultJSON(EntityOperation.ADD);
                // Any missing status, a non-success status or a missing product key raises an
                // exception after logging the full response.
                if (!response.has("response_status") || !"success".equals(response.optJSONObject("response_status").optString("status"))
                        || !response.has("product")) {
                    logger.log(Level.SEVERE, "Unable to create Product: reponse: " + response);
                    throw new Exception("Unable to create product");
                }
                return response.getJSONObject("product");
            }
        }
    }
    
    /**
     * Delegates with a null user, so the cache key becomes "null_GROUPS" and the restricted branch
     * is skipped.
     */
    public TreeMap getGroups() throws Exception {
        return getGroups(null);
    }

    /**
     * Caches per user under loggedUser + "_GROUPS", for example 42 gives "42_GROUPS". The cache is
     * neither read nor written when ServiceDeskUtil.isIT360() is true. The result maps GROUPNAME
     * to Properties holding GroupId and IsStaticGroup.
     */
    public TreeMap getGroups(Long loggedUser) throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("ResourceGroup");
        TreeMap tm = null;
        if (!ServiceDeskUtil.isIT360()) {
            tm = (TreeMap) CacheManager.getCacheRepository().getFromCache(loggedUser + "_GROUPS", tableNames, true);
        }
        if (tm == null) {
            // Keys are ordered by the AlphabeticSortImpl comparator, so the query's sort order
            // does not decide the map order.
            tm = new TreeMap(new AlphabeticSortImpl());
            DataObject groupDO = null;
            // Under restricted access with a known user, only groups created by that user or by
            // the logical techs from TechSiteMappingUtil are read. Otherwise every ResourceGroup
            // row is read.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess() && loggedUser != null) {//strict-tech
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceGroup"));
                sql.addSelectColumn(Column.getColumn("ResourceGroup", "*"));
                Column col = Column.getColumn("ResourceGroup", "GROUPNAME");
                SortColumn sortCol = new SortColumn(col, true);
                sql.addSortColumn(sortCol);
                Criteria cri = new Criteria(Column.getColumn("ResourceGroup", "CREATEDBY"), loggedUser, QueryConstants.EQUAL).or(TechSiteMappingUtil.getInstance().getLogicalTechForLoggedInTech(loggedUser, "ResourceGroup", "CREATEDBY", true));
                sql.setCriteria(cri);
                groupDO = DataAccessUtil.getInstance().get(sql);
            }else{
                groupDO = DataAccessUtil.getInstance().get("ResourceGroup", (Criteria) null);
            }
            if (groupDO.containsTable("ResourceGroup")) {
                Iterator it = groupDO.getRows("ResourceGroup");
                while (it.hasNext()) {
                    Row resourceGroupRow = (Row) it.next();
                    Long gId = (Long) resourceGroupRow.get("GROUPID");
                    String groupName = (String) resourceGroupRow.get("GROUPNAME");
                    Boolean isStaticGroup = (Boolean) resourceGroupRow.get("ISSTATICGROUP");
                    // Properties, as a Hashtable, rejects null values, so GROUPID and
                    // ISSTATICGROUP must be set on each row.
                    Properties prop = new Properties();
                    prop.put("GroupId", gId);
                    prop.put("IsStaticGroup", isStaticGroup);
                    // Rows with the same GROUPNAME overwrite one another, so the last one read
                    // wins.
                    tm.put(groupName, prop);
                }
            }
            if (!ServiceDeskUtil.isIT360()) {
                CacheManager.getCacheRepository().addToCache(loggedUser + "_GROUPS", tm, tableNames);
            }
        }
        return tm;
    }
}
