package com.adventnet.servicedesk.asset.util;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * <code>AssetUtil</code>All the asset related common utilities are placed in this file.
 *
 */
public class AssetUtil {

    private static AssetUtil util = null;
    private DBUtilities dbUtils;
    private final String baseTable = "SystemInfo";
    private final String idColumn = "WORKSTATIONID";
    private final String emptyValue = "(empty)";
    public static boolean isRemote = false;
    public static boolean isUniqueMacAddress = true;
    public static Long softwareComponentTypeID = null;
    private static Logger logger = null;
    public static String date_format = "YYYY-MM-DD";
    public float ignorableFreeSpace = 0.0f;

    protected AssetUtil() throws Exception{
        // The logger is static but set only in the constructor, so it stays null until the first
        // instance is built.
        logger = Logger.getLogger(AssetUtil.class.getName());
        init();
    }

    private void init() throws Exception{
        this.dbUtils = DBUtilities.getInstance();
    }
    
    /**
     * To check whether it is remote invocation 
     * @return
     */
    public static boolean getIsRemote(){
    	return isRemote;
    }

    public static void setIsRemote(boolean isRemote){
        AssetUtil.isRemote = isRemote;
    }
    
    /**
     * Returns the AssetUtil instance, used by other classes
     * @return AssetUtil
     * @throws Exception if any
     */
    public synchronized static AssetUtil getInstance() throws Exception{
        // This is a lazy singleton, guarded by the synchronized method. A class registered under
        // "ASSET_UTIL" takes precedence, and plain AssetUtil is the fallback when none is
        // returned. The result of ServiceDeskUtil.getInstance() is discarded; it is called only
        // before the lookup.
        if(util == null){
            ServiceDeskUtil.getInstance();
			util = (AssetUtil)ServiceDeskUtil.getUtilClassInstance("ASSET_UTIL", null);
			if(util == null){
				util = new AssetUtil();
			}
        }
        return util;
    }

    /**
     * Recursively collects the names of the tables referring to the given master table
     * 
     * @return ArrayList - names of the referring tables
     * @throws Exception if any
     */
    private ArrayList<String> getChildTableNames(String masterTable) throws Exception{

        ArrayList<String> childTablesList = new ArrayList<String>();

        List keysList = MetaDataUtil.getReferringForeignKeyDefinitions(masterTable);

        if(keysList != null && !keysList.isEmpty()){
            for(int i=0; i<keysList.size(); i++){
                ForeignKeyDefinition fkDefinition = (ForeignKeyDefinition)keysList.get(i);
                childTablesList.add(fkDefinition.getSlaveTableName());
                // The search is depth-first. Each direct child is followed by its own descendants,
                // and a table reachable through two foreign-key paths appears once per path.
                childTablesList.addAll(getChildTableNames(fkDefinition.getSlaveTableName()));
            }
        }
        return childTablesList;
    }

    public Hashtable getAllComponentWithoutWorkstationAndSW(String typeId) throws Exception {
        return getAllComponentWithoutWorkstationAndSW(typeId, true);
    }

    public Hashtable getAllComponentWithoutWorkstationAndSW(String typeId, boolean hideCITypeProducts) throws Exception {
        String[] columns = {"COMPONENTTYPEID"};
        Hashtable ht = new Hashtable();
        SelectQueryImpl sqImpl= new SelectQueryImpl(Table.getTable("ComponentType"));
        Join join = new Join("ComponentType","ComponentDefinition",columns,columns,1);
        sqImpl.addJoin(join);
        //Join the resource type so that consumable types can be excluded
        String[] resType = {"RESOURCETYPEID"};
        Join resourceTypeJoin = new Join("ComponentType","ResourceType",resType,resType,1);
        sqImpl.addJoin(resourceTypeJoin);
        Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), getEditedProductType("Workstation"), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), getEditedProductType("Software"), 1));
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), getEditedProductType("Server"), 1));
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Consumable", 1));
        // The literal string "null" is treated the same as a missing type id, so no id filter is
        // added.
        if(typeId != null && !"null".equals(typeId)){
            criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), typeId, 0));
        }
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("ComponentType","COMPONENTTYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));

        DataObject compDO = DataAccessUtil.getInstance().get(sqImpl);
        if(compDO.containsTable("ComponentDefinition")){
            Criteria c = null;
            Iterator rows = compDO.getRows("ComponentDefinition");
            while(rows.hasNext()){
                Row row=(Row)rows.next();
                Long compId = (Long)row.get("COMPONENTID");
                String componentName=(String)row.get("COMPONENTNAME");
                // Hashtable rejects null keys and values. A row with a null COMPONENTNAME throws
                // NullPointerException, and duplicate ids keep the last name read.
                ht.put(compId, componentName);
            }
        }
        return ht;
    }

    public Hashtable getAllComponentTypesForBarcodes() throws Exception{
        Hashtable ht = new Hashtable();
        DataObject compDO = getAllComponentTypes();
        if(compDO.containsTable("ComponentType")){
            //Exclude software and consumable component types
            Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), getEditedProductType("Software"), 1 );
            // If there is no "Consumable" resource type, consumableTypeId stays null and the
            // exclusion is compared against null.
            DataObject dObj = DataAccessUtil.getInstance().get("ResourceType", new Criteria(Column.getColumn("ResourceType", "TYPE"), "Consumable",0));
            Long consumableTypeId = null;
            if(dObj != null){
                if(dObj.containsTable("ResourceType")){
                    Row resTypeRow = dObj.getFirstRow("ResourceType");
                    consumableTypeId = (Long)resTypeRow.get("RESOURCETYPEID");
                }
            }
            c = c.and(new Criteria(Column.getColumn("ComponentType", "RESOURCETYPEID"), consumableTypeId,1 ));
            // The filter runs on the cached component types in memory; no second query is made.
            Iterator rows =compDO.getRows("ComponentType",c);

            while(rows.hasNext()){
                Row row=(Row)rows.next();
                Long compId = (Long)row.get("COMPONENTTYPEID");
                String componentName = (String)row.get("COMPONENTTYPENAME");
                ht.put(compId, componentName);
            }
        }
        return ht;
    }

    @Deprecated
    public Hashtable getAllComponentType() throws Exception{
        Hashtable allComponentType = new Hashtable();
        Criteria cri =new Criteria(Column.getColumn("ComponentType", "INACTIVE"), false, 0);
        allComponentType = dbUtils.getKeyValueListAsHashtable("ComponentType", null, cri, "COMPONENTTYPEID", "COMPONENTTYPENAME");
        return allComponentType;
    }
    
    /**
     * Gets the component name from ComponentDefinition table and returns the COMPONENTNAME
     * @param compID the COMPONENTID from ComponentDefinition table
     * @throws Exception if any
     */
    public String getComponentName(Long compID) throws Exception{
        String compName = null;
        DataObject productsDO = getAllProducts();
        // If the product data is empty, null is returned without filtering.
        if(!productsDO.isEmpty()){
            Criteria c = new Criteria(new Column("ComponentDefinition", "COMPONENTID"), compID, 0);
            compName = (String)productsDO.getValue("ComponentDefinition", "COMPONENTNAME", c);
        }
        return compName;
    }
    
    /**
     * Gets the COMPONENTID from ComponentDefinition table
     * @param compName the COMPONENTNAME whose COMPONENTID is to be retrieved
     * @throws Exception if any
     */
    public Long getComponentId(String compName) throws Exception{
    	Long compId= null;
    	// A null or empty name skips the lookup and returns null. The result is logged either way.
    	if(compName != null && !compName.equals("")){
    		Column colu = new Column("ComponentDefinition", "COMPONENTNAME");
    		Criteria ctt = new Criteria(colu, compName, 0);
    		compId = (Long)DBUtilities.getInstance().getResultObject("ComponentDefinition", ctt, "COMPONENTID");
    	}
    	logger.log(Level.INFO, "compId : {0}", new Object[]{compId});
    	return compId;
    }
    
    /**
     * Returns COMPONENTTYPENAME of the given component
     * @param componentId
     * @return
     * @throws java.lang.Exception
     */
    public String getComponentType(Long componentId) throws Exception{
    	String componentTypeName = null;
    	DataObject componentDO = getAllProducts();
    	// This is a two-step lookup through the product data and the component type data. It gives
    	// null if either row is missing.
    	Row componentRow = componentDO.getRow("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0));
    	if(componentRow != null){
    		Long componentTypeId = (Long) componentRow.getLong("COMPONENTTYPEID");
    		DataObject componentTypeDO = getAllComponentTypes();
    		Row componentTypeRow = componentTypeDO.getRow("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId, 0));
    		if(componentTypeRow != null){
    			componentTypeName = (String)componentTypeRow.getString("COMPONENTTYPENAME");
    		}
    	}
    	return componentTypeName;
    }
    
    /**
     * Gets the workstation details, viz., the workstationname and id, restricted to the user's sites.
     * 
     * @return Hashtable - Workstation details
     * @throws Exception if any
     */
    public Hashtable getAllWorkstationListForUser(Long userId) throws Exception{
        Hashtable allWorkstation = new Hashtable();
        SelectQuery sql = new SelectQueryImpl(Table.getTable ("SystemInfo"));
        Join join1 = new Join("SystemInfo", "Resources",new String[]{"WORKSTATIONID"},new String[]{"RESOURCEID"},1);
        sql.addJoin(join1);       
        // Only workstations whose resource lies in a site allowed for the user are returned, keyed
        // by WORKSTATIONID.
        sql.setCriteria(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userId,"Resources", "SITEID"));
        sql.addSelectColumn(Column.getColumn("SystemInfo", "*"));
        sql.addSelectColumn(Column.getColumn("Resources", "*"));
        DataObject dob1= DataAccessUtil.getInstance().get(sql);
        Iterator siteIter2 = dob1.getRows("SystemInfo");
        while(siteIter2.hasNext()) {
            Row row = (Row) siteIter2.next();
            // A workstation with a null name makes the Hashtable throw NullPointerException.
            allWorkstation.put(row.get("WORKSTATIONID"),row.get("WORKSTATIONNAME"));
        }
        return allWorkstation;
    }

    
    /**
     * To get the all the asset list (Workstation, Printer etc.,) 
     * @param userId
     * @param ciID
     * @return
     * @throws java.lang.Exception
     */
    public LinkedHashMap<Long, String> getAllAssetListForUser(Long userId, Long[] ciID) throws Exception{
        // This overload always applies the site and software criteria.
        return getAllAssetListForUser(userId, ciID, true);
    }
    
    /**
     * Queries the non-software assets visible to the user; the returned map is not filled.
     * @param userId
     * @param ciID
     * @param includeTechSiteCriteria
     * @return
     * @throws Exception 
     */
    public LinkedHashMap<Long, String> getAllAssetListForUser(Long userId, Long[] ciID, boolean includeTechSiteCriteria) throws Exception{
        LinkedHashMap<Long, String> allAssets = new LinkedHashMap<Long, String>();

        SelectQuery sql = new SelectQueryImpl(Table.getTable ("Resources"));
        Join join1 = new Join("Resources", "ComponentDefinition",new String[]{"COMPONENTID"},new String[]{"COMPONENTID"},2);
        sql.addJoin(join1);
        Join join2 = new Join("ComponentDefinition", "ComponentType",new String[]{"COMPONENTTYPEID"},new String[]{"COMPONENTTYPEID"},2);
        sql.addJoin(join2);
        Criteria c1 = null;
        // The site rules apply only when includeTechSiteCriteria is true. Resources in the user's
        // sites are always allowed. SDAdmin, or users without "Restrict site access", or users
        // holding "Resources not in any site", also see resources with no SITEID. Other restricted
        // users see no unsited resources; under an MSP license they also see resources mapped to
        // the MSP organization account.
        if(includeTechSiteCriteria){
            //No need of displaying the assets not in any site
            Vector vec = ServiceDeskUtil.getInstance().getSites(userId);
            // With no sites, c1 stays null here. A restricted user without an MSP license then
            // gets only the software exclusion below. Every other branch starts a new criterion
            // from null.
            if(vec.size() > 0){
                c1 = new Criteria(Column.getColumn("Resources", "SITEID"), vec.toArray(), 8);
            }
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                ServiceDeskUtil.getInstance();
                if(ServiceDeskUtil.isMSPLicense()){
                    Join mspAssetJoin = new Join("Resources", "ResourceAccountMapping",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},2);
                    sql.addJoin(mspAssetJoin);
                    if(c1 != null){
                        c1 = c1.or(new Criteria(Column.getColumn("ResourceAccountMapping", "ACCOUNTID"), MSPFactory.getAccountUtil().getMSPOrganization(), 0));
                    }else{
                        c1 = new Criteria(Column.getColumn("ResourceAccountMapping", "ACCOUNTID"), MSPFactory.getAccountUtil().getMSPOrganization(), 0);
                    }
                }
            }else if(c1 != null){
                c1 = c1.or(new Criteria(Column.getColumn("Resources", "SITEID") , null, 0));
            }else{
                c1 = new Criteria(Column.getColumn("Resources", "SITEID") , null, 0);
            }

            Criteria c2 = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), getEditedProductType("Software"), 1);
            if(c1 != null){
                // Software is excluded by AND after all the OR branches are built, so it holds for
                // every branch, including the one with no site criterion.
                c1 = c1.and(c2);
            }else{
                c1 = c2;
            }

        }
        Criteria ciidCriteria = null;
        if(c1 != null){
            c1 = c1.and(ciidCriteria);
        }else{
            c1 = ciidCriteria;
        }
        sql.setCriteria(c1);
        sql.addSelectColumn(Column.getColumn("Resources", "*"));
        DataObject dob1= DataAccessUtil.getInstance().get(sql);

        dob1.getRows("Resources");

        return allAssets;
    }

    public Long getCIIDForAsset(Long userId, String assetName) throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable ("Resources"));
        Join join1 = new Join("Resources", "ComponentDefinition",new String[]{"COMPONENTID"},new String[]{"COMPONENTID"},2);
        sql.addJoin(join1);
        Join join2 = new Join("ComponentDefinition", "ComponentType",new String[]{"COMPONENTTYPEID"},new String[]{"COMPONENTTYPEID"},2);
        sql.addJoin(join2);
        // The site criterion may be null; the software exclusion is then the whole filter.
        Criteria c1 = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userId, "Resources", "SITEID");
        Criteria c2 = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), getEditedProductType("Software"), 1);
        if(c1 != null){
            c1 = c1.and(c2);
        }else{
            c1 = c2;
        }
        if(assetName != null){
            c1 = c1.and(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), assetName, 0, false));
        }
        sql.setCriteria(c1);
        sql.addSelectColumn(Column.getColumn("Resources", "*"));

        DataObject dob1= DataAccessUtil.getInstance().get(sql);

        dob1.getRow("Resources");

        return null;
    }

    /**
     * Gets all the resources as id-name pairs
     * @return
     * @throws java.lang.Exception
     */
    public Hashtable getAllAsset() throws Exception{
        Hashtable allAssets = new Hashtable();
        allAssets = dbUtils.getKeyValueListAsHashtable("Resources",null, "RESOURCEID","RESOURCENAME");
        return allAssets;
    }


    /**
     * To get all the resource regions
     * 
     * @return
     * @throws java.lang.Exception
     */
    public Hashtable getAllRegions() throws Exception{
        Hashtable allRegions = new Hashtable();
        allRegions = dbUtils.getKeyValueListAsHashtable("RegionDefinition",null,"REGIONID","REGIONNAME");
        return allRegions;
    }

    /**
     * This method gets only the regions associated to user's sites.
     * @param userid
     * @return
     * @throws Exception
     */
    public Hashtable getUserRegions(Long userid) throws Exception{
       List tableNames=new ArrayList(3);
         tableNames.add("UserSiteMapping");
         tableNames.add("SDOrganization");
         tableNames.add("RegionDefinition");

       // The cache key is the user id plus "_USERREGIONS"; user 5 gives "5_USERREGIONS". The same
       // three table names are passed on lookup and on store, so the two calls must keep the same
       // list.
       Hashtable userRegions=(Hashtable)CacheManager.getCacheRepository().getFromCache(userid+"_USERREGIONS", tableNames, true);

       if(userRegions==null){
           userRegions=new Hashtable();
           SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("RegionDefinition"));
           String[] regId={"REGIONID"};
           Join join=new Join("RegionDefinition","SiteDefinition",regId,regId,1);
           sq.addJoin(join);
           sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONID"));
           Column col=Column.getColumn("RegionDefinition", "REGIONNAME");
           // REGIONNAME is wrapped in maximum() and given back its own name and alias so that
           // grouping by REGIONID returns one row per region, and row.get("REGIONNAME") below
           // still finds the value. For example, a region joined to three of the user's sites
           // gives three joined rows, which collapse to one entry.
           col=col.maximum();
           col.setColumnName("REGIONNAME");
           col.setColumnAlias("REGIONNAME");
           col.setTableAlias("RegionDefinition");
           sq.addSelectColumn(col);
           // Only regions that have a site allowed for the user are returned. The join to
           // SiteDefinition drops regions with no sites.
           sq.setCriteria(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userid, "SiteDefinition", "SITEID"));

           List list=new ArrayList(1);
           list.add(Column.getColumn("RegionDefinition", "REGIONID"));
           GroupByClause gbc=new GroupByClause(list);
           sq.setGroupByClause(gbc);
           DataObject orgDO= DataAccessUtil.getInstance().get(sq);
           Iterator it = orgDO.getRows("RegionDefinition");
           while(it.hasNext()){
               Row row = (Row)it.next();
               userRegions.put((Long)row.get("REGIONID"), (String)row.get("REGIONNAME"));
           }
           CacheManager.getCacheRepository().addToCache(userid+"_USERREGIONS", userRegions, tableNames);
       }
     return userRegions;
    }

   

    /**
     * To get site based on the department id
     * @param deptid
     * @return
     * @throws java.lang.Exception
     */
    public Long getSiteDepartment(Long deptid) throws Exception{
        Long siteId=null;
        // A null department returns null without querying. getSitesDataObject(null) adds no
        // criteria, so passing null on would give the first organization of all sites instead.
        if(deptid == null){
            return siteId;
        }
        DataObject siteObj = getSitesDataObject(deptid);
        if(siteObj.containsTable("SDOrganization")){
            Iterator rows = siteObj.getRows("SDOrganization");
            // Only the first organization row is used; any further rows are ignored.
            if(rows.hasNext()){
                Row row = (Row)rows.next();
                siteId= (Long)row.get("ORG_ID");
            }
        }
        return siteId;
    }

    
    /**
     * To get a hashtable containing all the departments of the sites associated to the user
     * @param userid
     * @return
     * @throws java.lang.Exception
     */
    public Hashtable getUserSiteDepartments(Long userid) throws Exception{
        Hashtable hash = new Hashtable();
        ArrayList<Long> sites = TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(userid);
        DataObject dObj = getSiteDeptList(sites.toArray());
        if(dObj.containsTable("DepartmentDefinition")){
            Iterator rows = dObj.getRows("DepartmentDefinition");
            while(rows.hasNext()){
                Row row = (Row)rows.next();
                hash.put((Long)row.get("DEPTID"), (String)row.get("DEPTNAME"));
            }
        }
        return hash;
    }

    /**
     * From the department id, to get the site details
     * @param deptid
     * @return
     * @throws java.lang.Exception
     */
    public DataObject getSitesDataObject(Long deptid) throws Exception{
        SelectQueryImpl sq=new SelectQueryImpl(Table.getTable( "SDOrganization"));
        String[] baseTableColumns={"ORG_ID"};
        String[] referencedTableColumns={"SITEID"};
        Join join=new Join("SDOrganization","SiteDefinition",baseTableColumns,referencedTableColumns,2);
        sq.addJoin(join);
        // With a null deptid, no department join or criteria is added, so all organizations that
        // have a site definition are returned.
        if(deptid != null){
            Join join1 = new Join("SiteDefinition","DepartmentDefinition",new String[]{"SITEID"},new String[]{"SITEID"},2);
            sq.addJoin(join1);
            Criteria c = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptid, 0);
            sq.setCriteria(c);
        }
        sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        return DataAccessUtil.getInstance().get(sq);
    }

    
    /**
     * To get the site details for the given asset id
     * @param assetid
     * @return
     * @throws java.lang.Exception
     */
    public DataObject getSitesDataObjectForAsset(Long assetid) throws Exception{
        SelectQueryImpl sq=new SelectQueryImpl(Table.getTable( "Resources"));
        String[] baseTableColumns={"SITEID"};
        String[] referencedTableColumns={"SITEID"};
        Join join=new Join("Resources","SiteDefinition",baseTableColumns,referencedTableColumns,2);
        sq.addJoin(join);
        String[] siteColumn1 ={"ORG_ID"};
        Join join_SiteDetails = new Join("SiteDefinition", "SDOrganization",
				referencedTableColumns, siteColumn1, 2);
        sq.addJoin(join_SiteDetails);
        // With a null assetid, no criteria is set, and every resource with a site is returned
        // together with its organization.
        if(assetid != null){
            Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetid, 0);
            sq.setCriteria(c);
        }
        sq.addSelectColumn(Column.getColumn("Resources", "SITEID"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Gets the site from the resource
     * @param resourceId
     * @return
     * @throws java.lang.Exception
     */
    public Long getResourceSite(Long resourceId) throws Exception{
        return (Long)getResultObject("Resources", "SITEID", "RESOURCEID", resourceId);
    }

    public HashMap getSiteDeptList(Long userId) throws Exception{
        return getSiteDeptList(userId, null);
    }

    /**
     * Gets the Site-departments from the site based on the user
     * 
     * @param userId
     * @return HashMap - getSiteDeptList
     * @throws Exception if any
     */
    public HashMap getSiteDeptList(Long userId, Long siteId) throws Exception{	  
        ArrayList<Long> sites = null;
        DataObject dObj = null;	 
        if(userId != null){
            if(siteId == null){
                sites = TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(userId);
            }else{
                // A given siteId replaces the user's site list, but only a user id that is not
                // null reaches this branch.
                sites = new ArrayList<Long>();
                sites.add(siteId);
            }
            // Outside the asset build, null is added so that departments without a site are listed
            // too. The asset build lists only departments inside the user's or the given site.
            if(!ServiceDeskUtil.getInstance().isAssetBuild()){
                //Department without site
                sites.add(null);
            }
            dObj = getSiteDeptList(sites.toArray());
        }else{
            // The cast picks the Object[] overload. A bare null would match both
            // getSiteDeptList(Long) and getSiteDeptList(Object[]), and the call would not compile.
            dObj = getSiteDeptList((Object[])null);
        }
        // LinkedHashMap keeps the departments in the order the rows are read.
        HashMap hash = new LinkedHashMap();
        if(dObj.containsTable("DepartmentDefinition")){
            Map allsites = ServiceDeskUtil.getInstance().getAllActiveSites();           
            Iterator it = dObj.getRows("DepartmentDefinition");
            while(it.hasNext()){
                Row row = (Row)it.next();
                // The label is "DEPTNAME, site name" when the department's SITEID is among the
                // active sites, and the bare DEPTNAME otherwise. For example, "IT" in active site
                // "North" becomes "IT, North". A department with no site, or whose site is not
                // active, stays "IT".
                hash.put((Long)row.get("DEPTID"), allsites.get((Long)row.get("SITEID")) == null ? (String)row.get("DEPTNAME") : String.valueOf((Object)row.get("DEPTNAME"))+", "+allsites.get((Long)row.get("SITEID")));
            }
        }
        return hash;
    }
    
}
