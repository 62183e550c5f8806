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
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;
import javax.transaction.SystemException;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Properties;
import org.json.JSONObject;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import java.util.Date;
import java.util.Calendar;
import java.util.TimeZone;
import com.adventnet.ds.query.DerivedColumn;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.AssetActivityDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetDO;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.adventnet.ds.query.Range;
import com.adventnet.model.table.CVTableModel;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDOUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import java.lang.reflect.Method;
import java.util.Collection;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.tools.prevalent.Wield;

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
        Join join = new Join("ComponentType","ComponentDefinition",columns,columns,Join.LEFT_JOIN);
        sqImpl.addJoin(join);
        //Join the resource type so that consumable types can be excluded
        String[] resType = {"RESOURCETYPEID"};
        Join resourceTypeJoin = new Join("ComponentType","ResourceType",resType,resType,Join.LEFT_JOIN);
        sqImpl.addJoin(resourceTypeJoin);
        Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), getEditedProductType("Workstation"), QueryConstants.NOT_EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), getEditedProductType("Software"), QueryConstants.NOT_EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), getEditedProductType("Server"), QueryConstants.NOT_EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Consumable", QueryConstants.NOT_EQUAL));
        // The literal string "null" is treated the same as a missing type id, so no id filter is
        // added.
        if(typeId != null && !"null".equals(typeId)){
            criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), typeId, QueryConstants.EQUAL));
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
            Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), getEditedProductType("Software"), QueryConstants.NOT_EQUAL );
            // If there is no "Consumable" resource type, consumableTypeId stays null and the
            // exclusion is compared against null.
            DataObject dObj = DataAccessUtil.getInstance().get("ResourceType", new Criteria(Column.getColumn("ResourceType", "TYPE"), "Consumable",QueryConstants.EQUAL));
            Long consumableTypeId = null;
            if(dObj != null){
                if(dObj.containsTable("ResourceType")){
                    Row resTypeRow = dObj.getFirstRow("ResourceType");
                    consumableTypeId = (Long)resTypeRow.get("RESOURCETYPEID");
                }
            }
            c = c.and(new Criteria(Column.getColumn("ComponentType", "RESOURCETYPEID"), consumableTypeId,QueryConstants.NOT_EQUAL ));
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
        Criteria cri =new Criteria(Column.getColumn("ComponentType", "INACTIVE"), false, QueryConstants.EQUAL);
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
            Criteria c = new Criteria(new Column("ComponentDefinition", "COMPONENTID"), compID, QueryConstants.EQUAL);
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
    		Criteria ctt = new Criteria(colu, compName, QueryConstants.EQUAL);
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
    	Row componentRow = componentDO.getRow("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, QueryConstants.EQUAL));
    	if(componentRow != null){
    		Long componentTypeId = componentRow.getLong("COMPONENTTYPEID");
    		DataObject componentTypeDO = getAllComponentTypes();
    		Row componentTypeRow = componentTypeDO.getRow("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL));
    		if(componentTypeRow != null){
    			componentTypeName = componentTypeRow.getString("COMPONENTTYPENAME");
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
        Join join1 = new Join("SystemInfo", "Resources",new String[]{"WORKSTATIONID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN);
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
        Join join1 = new Join("Resources", "ComponentDefinition",new String[]{"COMPONENTID"},new String[]{"COMPONENTID"},Join.INNER_JOIN);
        sql.addJoin(join1);
        Join join2 = new Join("ComponentDefinition", "ComponentType",new String[]{"COMPONENTTYPEID"},new String[]{"COMPONENTTYPEID"},Join.INNER_JOIN);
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
                c1 = new Criteria(Column.getColumn("Resources", "SITEID"), vec.toArray(), QueryConstants.IN);
            }
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                ServiceDeskUtil.getInstance();
                if(ServiceDeskUtil.isMSPLicense()){
                    Join mspAssetJoin = new Join("Resources", "ResourceAccountMapping",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
                    sql.addJoin(mspAssetJoin);
                    if(c1 != null){
                        c1 = c1.or(new Criteria(Column.getColumn("ResourceAccountMapping", "ACCOUNTID"), MSPFactory.getAccountUtil().getMSPOrganization(), QueryConstants.EQUAL));
                    }else{
                        c1 = new Criteria(Column.getColumn("ResourceAccountMapping", "ACCOUNTID"), MSPFactory.getAccountUtil().getMSPOrganization(), QueryConstants.EQUAL);
                    }
                }
            }else if(c1 != null){
                c1 = c1.or(new Criteria(Column.getColumn("Resources", "SITEID") , null, QueryConstants.EQUAL));
            }else{
                c1 = new Criteria(Column.getColumn("Resources", "SITEID") , null, QueryConstants.EQUAL);
            }

            Criteria c2 = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), getEditedProductType("Software"), QueryConstants.NOT_EQUAL);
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
        Join join1 = new Join("Resources", "ComponentDefinition",new String[]{"COMPONENTID"},new String[]{"COMPONENTID"},Join.INNER_JOIN);
        sql.addJoin(join1);
        Join join2 = new Join("ComponentDefinition", "ComponentType",new String[]{"COMPONENTTYPEID"},new String[]{"COMPONENTTYPEID"},Join.INNER_JOIN);
        sql.addJoin(join2);
        // The site criterion may be null; the software exclusion is then the whole filter.
        Criteria c1 = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userId, "Resources", "SITEID");
        Criteria c2 = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), getEditedProductType("Software"), QueryConstants.NOT_EQUAL);
        if(c1 != null){
            c1 = c1.and(c2);
        }else{
            c1 = c2;
        }
        if(assetName != null){
            c1 = c1.and(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), assetName, QueryConstants.EQUAL, false));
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
           Join join=new Join("RegionDefinition","SiteDefinition",regId,regId,Join.LEFT_JOIN);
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
        Join join=new Join("SDOrganization","SiteDefinition",baseTableColumns,referencedTableColumns,Join.INNER_JOIN);
        sq.addJoin(join);
        // With a null deptid, no department join or criteria is added, so all organizations that
        // have a site definition are returned.
        if(deptid != null){
            Join join1 = new Join("SiteDefinition","DepartmentDefinition",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN);
            sq.addJoin(join1);
            Criteria c = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptid, QueryConstants.EQUAL);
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
        Join join=new Join("Resources","SiteDefinition",baseTableColumns,referencedTableColumns,Join.INNER_JOIN);
        sq.addJoin(join);
        String[] siteColumn1 ={"ORG_ID"};
        Join join_SiteDetails = new Join("SiteDefinition", "SDOrganization",
				referencedTableColumns, siteColumn1, Join.INNER_JOIN);
        sq.addJoin(join_SiteDetails);
        // With a null assetid, no criteria is set, and every resource with a site is returned
        // together with its organization.
        if(assetid != null){
            Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetid, QueryConstants.EQUAL);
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
                hash.put((Long)row.get("DEPTID"), allsites.get((Long)row.get("SITEID")) == null ? (String)row.get("DEPTNAME") : String.valueOf(row.get("DEPTNAME"))+", "+allsites.get((Long)row.get("SITEID")));
            }
        }
        return hash;
    }
    

    public DataObject getSiteDeptList(final Object[] siteID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition","SITEID"));
        // Departments come back sorted by name, ascending.
        sq.addSortColumn(new SortColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"), true));
        Criteria c = getSiteCriteriaForDepartment(siteID);
        sq.setCriteria(c);
        return DataAccessUtil.getInstance().get(sq);
    }

    protected Criteria getSiteCriteriaForDepartment(final Object[] siteID) throws Exception {
        Criteria c = null;
        // A single id filters only when it is greater than 0. A null, zero or negative id, or a
        // null array, adds no site filter.
        if (siteID != null && (siteID.length == 1)) {
            if (siteID[0] != null && (Long) siteID[0] > 0) {
                c = new  Criteria(Column.getColumn("DepartmentDefinition","SITEID"), siteID[0],QueryConstants.EQUAL);

            }
        } else if (siteID != null && siteID.length > 1) {
        	c = new  Criteria(Column.getColumn("DepartmentDefinition","SITEID"), siteID,QueryConstants.IN);
        }
        // A non-admin with restricted site access who also holds "Resources not in any site" also
        // sees departments with no site. If no site filter was set above, the result narrows to
        // only the site-less departments.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access"))
        {
            if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))
            {
                if(c != null){
                    c = c.or(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null, QueryConstants.EQUAL));
                }else{
                    c = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null, QueryConstants.EQUAL);
                }
            }
        }
        // Deleted departments are always excluded. When a site filter is set, this is ANDed onto
        // it, including the site-less OR branch.
        if(c==null){
            c = new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),false,QueryConstants.EQUAL);
        }else{
            c = c.and(Column.getColumn("DepartmentDefinition","ISDELETED"),false,QueryConstants.EQUAL);
        }
        return c;
    }

    public Map getAllSites() throws Exception{
        return ServiceDeskUtil.getInstance().getAllActiveSites();
    }

    public String getAssetName(Long assetID) throws Exception{
        String name = null;
        name = (String)dbUtils.getResultObject("Resources", new Criteria(Column.getColumn("Resources","RESOURCEID"), assetID, QueryConstants.EQUAL), "RESOURCENAME");
        return name;
    }

    public String getWorkstationName(Long wsID) throws Exception{
        String name = null;
        name = (String)dbUtils.getResultObject("Resources", new Criteria(Column.getColumn("Resources","RESOURCEID"), wsID, QueryConstants.EQUAL), "RESOURCENAME");
        return name;
    }

    public Long getWorkstationId(String wsName) throws Exception{
        return ScanUtil.getInstance().getWorkstationId(wsName,null);
    }

    public void deleteWorkstation(String[] ws) throws Exception{
        // Both flags default to false.
        deleteWorkstation(ws, Boolean.FALSE, Boolean.FALSE);
    }

    /**
     * Does nothing for a null or empty array.
     */
    public void deleteWorkstation(String[] ws, Boolean isBarcodeDeleted, Boolean isLoansClosed) throws Exception{
        if(ws == null || ws.length ==0){
            return;
        }

        Iterator itr;
        ArrayList<Long> loans = new ArrayList<>();

        Vector resIDs = new Vector();
        for(int i=0;i<ws.length;i++){
            resIDs.add(new Long(ws[i]));
        }

        // Remove recent items that refer to the assets' relationship instances
        DataObject assetRIDO = DataAccessUtil.getInstance().get("AssetRI", new Criteria(Column.getColumn("AssetRI", "ASSETID"), resIDs.toArray(), QueryConstants.IN));
        if(!assetRIDO.isEmpty()){
            Long[] itemId = new Long[assetRIDO.size("AssetRI")];
            itr = assetRIDO.getRows("AssetRI");
            int i=0;
            while (itr.hasNext()){
                Row assetRIRow = (Row)itr.next();
                itemId[i] = (Long)assetRIRow.get("ITEMID");
                i++;
            }
            DeleteUtil.executeDelete("RecentItems", new Criteria(Column.getColumn("RecentItems", "ITEMID"), itemId, QueryConstants.IN));
        }
        ArrayList<String> wsNameList = new ArrayList(ws.length);
        // Display names are read before deletion, while the items still exist. A non-numeric entry
        // in ws has already thrown NumberFormatException above, before anything was removed.
        for(int i=0;i<ws.length;i++){
        	wsNameList.add(CMDBUtil.getInstance().getCINameToDisplay(new Long(ws[i])));
        }

        // Work-order tables are updated before any asset row is deleted, and only in a service
        // desk build. The bridge class is loaded by name at runtime.
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            // invoked for service desk
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            ArrayList assetidList = new ArrayList();
            for(int i=0;i<resIDs.size();i++){
                assetidList.add((Long)resIDs.get(i));
            }
            sdpBridge.updateWOTablesOnAssetDeletion(assetidList);
        }

        try{
            int wsListSize = resIDs.size();
            int notDeletedSize = 0;
            // Each resource is tried on its own. A failure is counted, and the loop goes on to the
            // rest instead of stopping.
            for(int i=0; i<wsListSize;i++){
                Long resourceId = (Long)resIDs.get(i);
                // Bookings are updated before the resource rows are removed.
                AssetBookingUtil.getInstance().checkAndUpdateBookings(resourceId,Boolean.TRUE,Boolean.FALSE);
                try{
                	// Installed software and CALUsageInfo rows are removed before the Resources
                	// row they refer to.
                	deleteInstalledSoftwares(resourceId);
                	Criteria c = new Criteria(Column.getColumn("CALUsageInfo", "WORKSTATIONID"),resourceId, QueryConstants.EQUAL);
                	ResourcesUtil.getInstance().delete(c);
                	c = new Criteria(Column.getColumn("Resources","RESOURCEID"), resourceId, QueryConstants.EQUAL);
                	ResourcesUtil.getInstance().delete(c);
                         
                }catch(Exception e){
                	notDeletedSize++;
                	e.printStackTrace();
                }
            }
            // Raised only after every resource has been tried. Loans are then left open and no
            // system log entry is written.
            if(notDeletedSize > 0){
            	throw new Exception(notDeletedSize+" machines not deleted");
            }
            if (!loans.isEmpty()) {
                for (int i = 0; i < loans.size(); i++) {
                    Long loanId = loans.get(i);
                    AssetLoanUtil.getInstance().checkAndCloseLoan(loanId);
                }
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while deleting workstations");
            throw e;
        }

        Arrays.asList(ws);
		// Populate System Log
		ServiceDeskUtil.getInstance().populateSystemLog("Asset", "Workstation or server", "Deleted the workstations or servers : " +wsNameList, "", 2, 3);
    }

    
    

	/**
	 * Adds the given error row to the database.
	 * @param errorRow
	 */
	public void addErrorLog(final Row errorRow){
		// A null row is ignored. Failures are logged and never thrown to the caller.
		if(errorRow!=null){
			try{
				DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
				dObject.addRow(errorRow);
				addErrorLog(dObject);				
			}catch(Exception e){
				logger.log(Level.SEVERE,"Exception while adding error log.", e);
			}
		}		
	}

	
	/**
	 * This method adds the errorlog to the database.
	 * @param errorLog
	 */
	public void addErrorLog(final DataObject errorLog){
		// An empty DataObject is skipped. A failed add is logged with the DataObject's contents
		// and not rethrown.
		if(!errorLog.isEmpty()){
			try{
				ResourcesUtil.getInstance().add(errorLog);
			}catch(Exception dpe){				
				final String em = "Exception while adding error log messages into database : "+errorLog;
				logger.log(Level.SEVERE,em,dpe);
			}	
		}		
	}

	/**
	 * Return a scan,asset error row
	 * @param message
	 * @param module
	 * @param probableCause
	 * @return
	 */
	public Row getErrorRow(String message,String module,String probableCause) throws Exception{
		return ServiceDeskUtil.getInstance().getErrorRow(message, module, probableCause);
	}

	/**
	 * Returns the id of the workstation whose system service tag is same as the passed value
	 * @param serviceTag
	 * @return Long
	 * @throws Exception
	 */
	public Long getWorkstationIdForServiceTag(String serviceTag) throws Exception {
		Long wsId = null;
		// A null, blank or "-" tag counts as no tag and returns null without a query.
		if(serviceTag != null && !"".equals(serviceTag.trim()) && !"-".equals(serviceTag.trim())) {
			wsId = (Long) dbUtils.getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo","SERVICETAG"), serviceTag, QueryConstants.EQUAL,false), "WORKSTATIONID");
		}
		return wsId;
	}

	public boolean isDuplicateServiceTagAvail()throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DuplicateServiceTags"));
		sqImpl.addSelectColumn(Column.getColumn("DuplicateServiceTags", "*"));
		DataObject dObj=DataAccessUtil.getInstance().get(sqImpl);
		// True when any row exists, whether or not it is hidden.
		if(dObj.containsTable("DuplicateServiceTags"))
			return true;
		else
			return false;
	}

	public boolean isMismatchProductTypeAvail()throws Exception {
		long count = 0;
		long hide = 0;
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("MismatchedComponentTypeHistory"));
		sqImpl.addSelectColumn(Column.getColumn("MismatchedComponentTypeHistory", "*"));
		DataObject dObj=DataAccessUtil.getInstance().get(sqImpl);
		if(dObj.containsTable("MismatchedComponentTypeHistory")) {
			Iterator<Row> itr = dObj.getRows("MismatchedComponentTypeHistory");
			while(itr.hasNext()){
				final Row mismatchRow = itr.next();
				Boolean isHide = mismatchRow.getBoolean("ISHIDDEN");
				if(isHide) {
					hide += 1L;
				}
				count += 1L;
			}
			// True only if at least one row is not hidden. A table where every row is hidden
			// counts as having none.
			if(count==hide) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	public DataObject getMismatchProductTypes() throws Exception{
		// ID NOT_EQUAL null matches every row, so only ISHIDDEN narrows the result.
		Criteria c=new Criteria(Column.getColumn("MismatchedComponentTypeHistory", "ID"),null, QueryConstants.NOT_EQUAL);
		c=c.and(Column.getColumn("MismatchedComponentTypeHistory","ISHIDDEN"),false,QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get("MismatchedComponentTypeHistory",c);
	}

	
	/**
	 * Rows are hidden, not deleted. The update runs even when no id matched.
	 */
	public void removeMismatchProductTypes(final String[] mismatchPrimIds) throws Exception {
		Criteria c= new Criteria(Column.getColumn("MismatchedComponentTypeHistory", "ID"),mismatchPrimIds,QueryConstants.IN);
		final DataObject mismatchDob = DataAccessUtil.getInstance().get("MismatchedComponentTypeHistory",c);
		if(mismatchDob.containsTable("MismatchedComponentTypeHistory") && !mismatchDob.isEmpty()) {
			Iterator it=mismatchDob.getRows("MismatchedComponentTypeHistory");
			while(it.hasNext()){
				Row row=(Row)it.next();
				row.set("ISHIDDEN",true);
				mismatchDob.updateRow(row);
			}
		}
		ResourcesUtil.getInstance().update(mismatchDob);
	}

	
	public boolean isUpdateHistory(String tableName, int operation) throws Exception {
		return isUpdateHistory(tableName, null, null, null, operation);
	}

	public boolean isUpdateHistory(String columnName) throws Exception {
		return isUpdateHistory(null, columnName, null, null, -1);
	}

	
	public boolean isUpdateHistory(String columnName, Object oldValue, Object newValue, int operation) throws Exception {
		return isUpdateHistory(null, columnName, oldValue, newValue, operation);
	}

	
	/**
	 * Returns false when a change should be left out of history. A change in a column not named
	 * below is always recorded, and so is any change whose old or new value is null or does not
	 * parse as a number.
	 */
	private boolean isUpdateHistory(String tableName, String columnName, Object oldValue, Object newValue, int operation) throws Exception {
		boolean isUpdate = true;
		// Operation 2 on OsInfo is never recorded, whatever the column.
		if(operation == 2 && tableName !=null && tableName.equals("OsInfo")){
			isUpdate = false;
		}
		if(isUpdate && columnName !=null){
			if(columnName.equalsIgnoreCase("TOTALMEMORY") || columnName.equalsIgnoreCase("VIRTUALMEMORY")){
				if(oldValue != null && newValue!=null){
					try{
						float ov = Float.parseFloat(oldValue.toString());
						float nv = Float.parseFloat(newValue.toString());
						
						// Values are bytes, turned into GB before comparing. A change of 0.05 GB
						// (about 53,687,091 bytes) or less is ignored. For example, 8589934592 to
						// 8600000000 differs by about 0.0094 GB, so it is not recorded.
						float nvGB = nv / (1024f * 1024f * 1024f);
						float ovGB = ov / (1024f * 1024f * 1024f);
						
						float diffGB =  Math.abs(nvGB - ovGB);
						
						if(diffGB <= 0.05){
							isUpdate = false;
						}
					}catch(Exception e){
						isUpdate = true;
					}
				}
			}else if(columnName.equalsIgnoreCase("SPEED")){
				if(oldValue != null && newValue!=null){
					try{
						float ov = Float.parseFloat(oldValue.toString());
						float nv = Float.parseFloat(newValue.toString());
						
						float diff =  Math.abs(nv - ov);
						
						// A speed change of 5 or less is ignored, so 2400 to 2404 is not recorded
						// but 2400 to 2406 is.
						if(diff <= 5){
							isUpdate = false;
						}
						
					}catch(Exception e){
						isUpdate = true;
					}
				}
			}else if(columnName.equalsIgnoreCase("FREESPACE") || columnName.equalsIgnoreCase("FREESPACE")){
				if(oldValue != null && newValue!=null){
					try{
						float ov = Float.parseFloat(oldValue.toString());
						float nv = Float.parseFloat(newValue.toString());
						
						float diff =  Math.abs(nv - ov);
						
						// ignorableFreeSpace starts at 0, so unless a caller raises it, only an
						// unchanged free-space value is skipped.
						if(diff <= ignorableFreeSpace){
							isUpdate = false;
						}
					}catch(Exception e){
						isUpdate = true;
					}
				}
			}else {
				// These columns change often from scans and are never recorded.
				boolean res = columnName.equalsIgnoreCase("LASTAGENTSCANTIME") || columnName.equalsIgnoreCase("AGENTID") || columnName.equalsIgnoreCase("AGENTPORT") || columnName.equalsIgnoreCase("ISAGENTINSTALLED");
				res = res || columnName.equalsIgnoreCase("ISDEFAULTPRINTER") || columnName.equalsIgnoreCase("SERVERNAME");
				res = res || columnName.equalsIgnoreCase("NICDESCRIPTION") || columnName.equalsIgnoreCase("IPNETMASK") || columnName.equalsIgnoreCase("NICLEASE");
				res = res || columnName.equalsIgnoreCase("CPUMODEL") || columnName.equalsIgnoreCase("CPUVENDORINFO") || columnName.equalsIgnoreCase("CPUSTEPPING") || columnName.equalsIgnoreCase("PROCESSORCOUNT");
				res = res || columnName.equalsIgnoreCase("MANUFACTURER");				                   
		        res = res || columnName.equalsIgnoreCase("NETWORKID");
		        res = res || columnName.equalsIgnoreCase("DOMAINID");
				
				if(res){
					isUpdate = false;
				}				
			}
		}
		// For operation 2, FREQUENCY going from null or "0" to a non-zero value is a first
		// fill-in, not a change, so it is skipped.
		if(isUpdate && operation == 2 && columnName!=null && (columnName.equalsIgnoreCase("FREQUENCY"))){
			if((oldValue == null || "0".equals(oldValue.toString())) && newValue!=null && !("0".equals(newValue.toString()))){
				isUpdate = false;
			}
		}
		return	isUpdate;
	}

	
	public void moveToOldProductType(final String[] mismatchPrimIds) throws Exception {
		// The set drops repeated ids, so each mismatch is moved at most once. Null ids are
		// skipped.
		final Set<String> mismatchIds = new HashSet(Arrays.asList(mismatchPrimIds));
		final Iterator<String> mismatchIdsIter = mismatchIds.iterator();
		while (mismatchIdsIter.hasNext()) {
			String mismatchPrimId= mismatchIdsIter.next();
			int flag=0;
			if(mismatchPrimId!=null){
				DataObject mismatchDo=DataAccessUtil.getInstance().get("MismatchedComponentTypeHistory", new Criteria(Column.getColumn("MismatchedComponentTypeHistory", "ID"), mismatchPrimId,QueryConstants.EQUAL));
				if(mismatchDo.containsTable("MismatchedComponentTypeHistory")){
					// Only the first row for the id is used.
					Row mismatchRow=mismatchDo.getFirstRow("MismatchedComponentTypeHistory");
					String assetName = mismatchRow.getString("RESOURCENAME");
					String productName= mismatchRow.getString("COMPONENTNAME");
					String finalComponentType = mismatchRow.getString("SCANNEDCOMPONENTTYPENAME");
					String oldComponentType = mismatchRow.getString("OLDCOMPONENTTYPENAME");
					final DataObject entDob = DataAccessUtil.getInstance().get("EntityDefinition", (Criteria)null);
					final Long availableResourceId = getInstance().getResourceID(assetName);
					final Long prodId = getInstance().getComponentId(productName);
					final Long finalCompId = (Long)entDob.getValue("EntityDefinition", "ENTITY_ID", new Criteria(Column.getColumn("EntityDefinition", "DISPLAY_NAME"), finalComponentType, QueryConstants.EQUAL));
					final Long oldProductTypeId = (Long)entDob.getValue("EntityDefinition", "ENTITY_ID", new Criteria(Column.getColumn("EntityDefinition", "DISPLAY_NAME"), oldComponentType, QueryConstants.EQUAL));
					final HashMap<String, Boolean> transientMap = new HashMap<>();
					transientMap.put("FROM_SCAN", Boolean.TRUE);
					// The type is changed only when the resource is found and the old type differs
					// from the scanned one. FROM_SCAN marks the change as scan-driven.
					if (availableResourceId != null && !(oldProductTypeId.equals(finalCompId))) {
						ScanDataAPIUtil.getInstance().invokeModifyType(entDob, prodId, finalCompId, oldProductTypeId, availableResourceId, null, transientMap, null);
						logger.log(Level.INFO, "Moved the old product type as cx chose the respective option under Scan settings -> Mismatch product type list");
					}
				}
			}
		}
	}

	
	public void removeDuplicateServiceTag(final String[] serviceTags) throws Exception {
		// One delete per tag. Repeated tags cause extra deletes that match nothing.
		for (int i=0; i< serviceTags.length; i++) {
			Criteria c= new Criteria(Column.getColumn("DuplicateServiceTags", "SERVICETAG"), serviceTags[i], QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(c);
		}
	}

	public void addInvalidServiceTag(final String[] serviceTags) throws Exception {
		DataObject servicetagDO = ResourcesUtil.getInstance().constructDataObject();
		// Repeated tags in the input are collapsed, and tags already in InvalidServiceTagList are
		// skipped.
		Set<String> stags = new HashSet(Arrays.asList(serviceTags));
		Iterator<String> sTagIter = stags.iterator();
		while(sTagIter.hasNext()) {
			String serviceTag= sTagIter.next();
			int flag=0;
			if(serviceTag!=null){
				//check if serviceTag is already existed in InvalidServiceTagList table.
				Criteria c = new Criteria(Column.getColumn("InvalidServiceTagList", "SERVICETAG"), serviceTag, QueryConstants.EQUAL);
				final DataObject invalidServiceTagListDO = DataAccessUtil.getInstance().get("InvalidServiceTagList", c);
				if(invalidServiceTagListDO!=null && invalidServiceTagListDO.containsTable("InvalidServiceTagList")){
					continue;
				}
				Row servicetagRow = new Row("InvalidServiceTagList");
				servicetagRow.set("SERVICETAG",serviceTag);
				servicetagDO.addRow(servicetagRow);
			}			
		}
		// The rows returned by add are used because the audit needs INVALIDSERVICETAGID. One audit
		// entry is written for each added row.
		servicetagDO = ResourcesUtil.getInstance().add(servicetagDO);
		Iterator it = servicetagDO.getRows("InvalidServiceTagList");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			HashMap<String, Object> paraMap = new HashMap<>();
			paraMap.put("module", "invalid_service_tag");
			paraMap.put("operation", "invalid_service_tag_add");
			paraMap.put("entityId", row.getLong("INVALIDSERVICETAGID"));
			DataObject serviceTagAddSDo = ResourcesUtil.getInstance().constructDataObject();
			serviceTagAddSDo.addRow(row);
	        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(serviceTagAddSDo, null, paraMap);
		}
	}

	
	public DataObject getWorkstationInfo(Long wsId) throws Exception {
		// The table names given to getWorkstationDetails decide which parts of the workstation
		// record are loaded.
		final String[] tableArray = new String[] {"SystemInfoDomain", "SystemInfoNetwork", "OsInfo", "MemoryInfo", "ProcessorInfo", "KeyboardInfo", "MonitorInfo", "SoundCardInfo", "Resources", "ResourceOwner", "ChassisTypes","Barcodes"};
		return getWorkstationDetails(tableArray,wsId);
	}

    
    /**
     * Loads the caller's tables, then fixed groups of hardware tables, and merges every result
     * into the first DataObject. Each group is a separate query filtered on the same wsId.
     */
    private DataObject getWorkstationDetails(String[] tableArray, Long wsId) throws Exception {
        DataObject dObject = getHWInfo(tableArray, wsId);
        
        String[] tableArray_2 = { "PhysicalDriveInfo", "PortInfo" };
        DataObject dObject_2 = getHWInfo(tableArray_2, wsId);
        dObject.merge(dObject_2);
        
        String[] tableArray_3 = { "NetworkInfo", "NetworkDomainInfo"};
        DataObject dObject_3 = getHWInfo(tableArray_3, wsId);
        dObject.merge(dObject_3);
        
        String[] tableArray_4 = { "UsbInfo", "MemoryModuleInfo"};
        DataObject dObject_4 = getHWInfo(tableArray_4, wsId);
        dObject.merge(dObject_4);   
        
        String[] tableArray_5 = {"MouseInfo","MultiMediaInfo"};
        DataObject dObject_5 = getHWInfo(tableArray_5, wsId);
        dObject.merge(dObject_5);
        
        String[] tableArray_6 = {"DriveInfo","HardDiskInfo"};
        DataObject dObject_6 = getHWInfo(tableArray_6, wsId);
        dObject.merge(dObject_6);
        
        String[] tableArray_7 = {"NetworkDnsInfo","PrinterInfo","SystemADOUInfo"};
        DataObject dObject_7 = getHWInfo(tableArray_7, wsId);
        dObject.merge(dObject_7);
        
        String[] tableArray_8 = {"AgentInfo","UsersAccountInfo"};
        DataObject dObject_8 = getHWInfo(tableArray_8, wsId);
        dObject.merge(dObject_8);
        
        return dObject;
    }

    
    /**
     * Builds one query on SystemInfo for a single workstation, with all columns of each named
     * table added and joined by a rule chosen from the table name. Every element of tableArray
     * must be a String, or the cast throws ClassCastException.
     */
    public DataObject getHWInfo(final Object[] tableArray, final Long wsId) throws Exception {
        final String baseTableName = "SystemInfo";
        final SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTableName));
        sq.addSelectColumn(Column.getColumn("SystemInfo", "*")); 
        final String[] baseColumn = {"WORKSTATIONID"};
        for (int i =0; i< tableArray.length; i++ ){
            final String table = (String)tableArray[i];
            sq.addSelectColumn(Column.getColumn(table, "*"));
            if (!table.equals("Resources") && !table.equals("ResourceLease") && !table.equals("ResourceOwner")){
                // Barcodes and ChassisTypes join from Resources rather than from SystemInfo, so
                // they depend on Resources being in the same array.
                if (table.equals("Barcodes")) {
                    final String [] barcodeId = {"BARCODEID"};
                    final Join j = new Join("Resources", table, barcodeId, barcodeId, Join.LEFT_JOIN);
                    sq.addJoin(j);
                }else if (table.equalsIgnoreCase("VMInfo")) {
                    // Matches VMInfo.HOSTID against this workstation's id, so the rows returned
                    // are the virtual machines hosted on it.
                    final String [] hostid = {"HOSTID"};
                    final Join j = new Join("SystemInfo", table, baseColumn, hostid, Join.LEFT_JOIN);
                    sq.addJoin(j);
                }else if (table.equals("ChassisTypes")) {
                    sq.addJoin(new Join("Resources","ChassisTypes",new String []{"CHASSISTYPEID"},new String []{"ID"},Join.LEFT_JOIN));
                }
                else if(table.equals("NetworkInfo")){
                    sq.addJoin(new Join("SystemInfo","NetworkInfo",new String[]{"WORKSTATIONID"},new String[]{"WORKSTATIONID"},Join.LEFT_JOIN));
                    // Keeps network adapters in NETWORKID order.
                    sq.addSortColumn(new SortColumn("NetworkInfo", "NETWORKID", true));
                }
                else{
                    final Join j = new Join("SystemInfo", table, baseColumn, baseColumn, Join.LEFT_JOIN);
                    sq.addJoin(j);
                }
            } else {
                // Resources, ResourceLease and ResourceOwner are keyed by RESOURCEID, which is
                // matched against SystemInfo.WORKSTATIONID.
                final String [] resourceId = {"RESOURCEID"};
                final Join j = new Join("SystemInfo", table, baseColumn, resourceId, Join.LEFT_JOIN);
                sq.addJoin(j);
            }
            
        }
        final Criteria c = new Criteria(Column.getColumn(baseTableName, "WORKSTATIONID"), wsId, QueryConstants.EQUAL);
        sq.setCriteria(c);
        final DataObject resultDO = DataAccessUtil.getInstance().get(sq);
        return resultDO;
    }

    
    /**
     * The personality lookup is keyed by a SystemInfo row that carries only WORKSTATIONID.
     */
    public DataObject getUserInfoForWS (final Long wsId) throws Exception{
	    	Row row = new Row("SystemInfo");
	    	row.set("WORKSTATIONID", wsId);
	    	DataObject dObject=DataAccessUtil.getInstance().getForPersonality("SystemUserInfo",row);
			return dObject;
    }

    
    public static void addSuccessMessage(final HttpServletRequest request, final String message) throws Exception {
        // The message is appended straight after the localized prefix with no separator. A failing
        // bundle lookup propagates to the caller.
        request.setAttribute("operation_success", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.success") +message);
    }

    
    public static void addFailureMessage(final HttpServletRequest request, final String message) {
        request.setAttribute("operation_failed", "FAILURE : " + message);
    }

    
    public TreeMap getAllDomainForLogin() throws Exception {
        return getAllDomainForLogin(true);
    }

    
    
    /**
     * Returns domain names ordered by AlphabeticSortImpl, each mapped to a new empty
     * CommonListForm. If two rows share a name, the later row replaces the earlier one. An empty
     * result gives an empty map.
     */
    public TreeMap getAllDomainForLogin(boolean onlyPublic) throws Exception
    {
        Long id = null;
        final SelectQuery sq = getAllDomainForLoginSQL(onlyPublic);
        final DataObject dObject = DataAccessUtil.getInstance().get(sq);
        final TreeMap tm = new TreeMap<String, CommonListForm>(new AlphabeticSortImpl());
        if(dObject.isEmpty())
        {
            return tm;
        }
        else
        {
            final Iterator domains = dObject.getRows("DomainInfo");
            while(domains.hasNext())
            {
                final Row row = (Row)domains.next();
            	final String domainName = (String)row.get("DOMAINNAME");
                final Long domainId = (Long)row.get("DOMAINID");
                final CommonListForm clf = new CommonListForm();
                tm.put(domainName,clf);
            }
        }
        return tm;
    }

    
    /**
     * onlyPublic is unboxed, so passing null throws NullPointerException. When it is false, no
     * criteria is set and every domain is selected.
     */
    public SelectQuery getAllDomainForLoginSQL(final Boolean onlyPublic) throws Exception {
        final String tableName = "DomainInfo";
        final String tableName1 = "SDActiveDirectoryInfo";
        final SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "DOMAINID"));
        sq.addSelectColumn(Column.getColumn(tableName, "DOMAINNAME"));
    	if(onlyPublic){
    		final Boolean isPublic = Boolean.TRUE;
    		final Criteria c = new Criteria(Column.getColumn("DomainInfo", "ISPUBLIC"), isPublic, QueryConstants.EQUAL);
    		sq.setCriteria(c);
    	}
        return sq;
    }

    
    public DataObject getOtherDomains(final Long domainId) throws Exception{
    	final Criteria c = new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, QueryConstants.NOT_EQUAL);
		final DataObject dObject = DataAccessUtil.getInstance().get("DomainInfo", c);
		return dObject;
    }

    
		/**
		 * Returns the software on one workstation with its metering, installation key and usage
		 * rows. Users are reached through SWMeteringData.USERID, not directly from SoftwareInfo.
		 */
		public DataObject getSoftwareForWS(Long wsId) throws Exception
		{
			String tableName1 = "SoftwareInfo";
			String tableName2 = "SWMeteringData";
			String tableName3 = "SWInstallationKeyInfo";
			String tableName4 = "UsersAccountInfo";
			String tableName5 = "SWUsageInfo";
			String baseColumns[] = new String[1];
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName1));
			sq.addSelectColumn(Column.getColumn(tableName1, "*"));
			sq.addSelectColumn(Column.getColumn(tableName2, "*"));
			sq.addSelectColumn(Column.getColumn(tableName3, "*"));
			sq.addSelectColumn(Column.getColumn(tableName4, "*"));
			sq.addSelectColumn(Column.getColumn(tableName5, "*"));
			baseColumns[0] = "SOFTWAREINFOID";
			String referenceColumns[] = new String[1];
			referenceColumns[0] = "SOFTWAREINFOID";
			String swUserColumns[] = new String[1];
			swUserColumns[0] = "USERID";
			String userCols[] = new String[1];
			userCols[0] = "USERID";
			Join j2 = new Join(tableName1, tableName2, baseColumns,
					referenceColumns, Join.LEFT_JOIN);
			sq.addJoin(j2);
			Join j1 = new Join(tableName2, tableName4, swUserColumns, userCols,
					Join.LEFT_JOIN);
			sq.addJoin(j1);
			// A fresh array with the same column, so j2 and the later joins do not share one
			// array.
			baseColumns = new String[]{"SOFTWAREINFOID"};
			Join j3 = new Join(tableName1, tableName3, baseColumns,
					baseColumns, Join.LEFT_JOIN);
			sq.addJoin(j3);
			Join j4 = new Join(tableName1, tableName5, baseColumns,
					baseColumns, Join.LEFT_JOIN);
			sq.addJoin(j4);
			Criteria c = new Criteria(Column.getColumn(tableName1,
					"WORKSTATIONID"), wsId, QueryConstants.EQUAL);
			sq.setCriteria(c);
			DataObject returnDO = DataAccessUtil.getInstance().get(sq);
			return returnDO;
		}

      
    /**
     * Thresholds are strict, so exactly 1024 bytes prints "1024 bytes" and exactly 1048576 prints
     * "1024 KB". MB and KB are rounded to whole numbers: 1536 bytes is 1.5, which rounds to "2
     * KB", and 5000000 bytes is about 4.77, shown as "5 MB". Null gives "-". Zero and negative
     * values fall through to the bytes branch.
     */
    public static String convertByteIntoDisplayString(final Long inBytes){
        if (inBytes == null) {
            return "-";
        }
        final long value = inBytes;
        final float f = (float)value;
        float result = 0.0f;
        String resultStr = "";
        if (f > 1073741824.0f) {
             result = f / 1073741824.0f;
             resultStr = ServiceDeskUtil.truncate(""+result, 2) + " GB";
        }else if(f > (1024*1024)) {
            result = f / (1024*1024.0f);
            final int roundInt = Math.round(result);
            resultStr = roundInt + " MB";
        }else if(f > 1024) {
            result = f / (1024.0f);
            final int roundInt = Math.round(result);
            resultStr = roundInt + " KB";
        }else{
            resultStr = value + " bytes";
        }
        return resultStr;
    }

    
    /**
     * Rolls back only when the transaction is active or marked for rollback. Otherwise it logs and
     * returns. Every exception is logged and swallowed, so it can be called from a catch block
     * without hiding the original exception.
     */
    public static void rollback() {
        try {
            if ((ResourcesUtil.getInstance().getUserTransaction().getStatus() == Status.STATUS_ACTIVE) || (ResourcesUtil.getInstance().getUserTransaction().getStatus() == Status.STATUS_MARKED_ROLLBACK)) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
            else {
                logger.log(Level.INFO, "Rollback: No active transaction found");
            }
        }
        catch (final IllegalStateException ise) {
            logger.log(Level.SEVERE, "IllegalStateException while rolling back transaction. Transaction not active or illegal state", ise);
        }
        catch (final SystemException se) {
            logger.log(Level.SEVERE, "SystemException while rolling back transaction.", se);
        }
        catch (final Exception e) {
            logger.log(Level.SEVERE, "Exception while rolling back transaction.", e);
        }
    }

    
    public static void handleException(final int errorCode, final HttpServletRequest request, final Hashtable ht) {
           // If the shared handler itself fails, a generic failure message is placed on the
           // request instead of propagating the error.
           try{
                ServiceDeskUtil.getInstance().handleException(errorCode, request, ht);
            }
            catch(final Exception e){
                final String message = "Fatal Error : Atleast one of the low level module is not properly initialized.";
                logger.log(Level.SEVERE, message);
                ServiceDeskUtil.addFailureMessage(request, message, true);
            }
                         
    }

    
        /**
         * Thresholds are strict, so 1024 KB prints "1024 KB" and 2048 KB prints "2 MB". Null gives
         * "-".
         */
        public static String convertKilobyteIntoDisplayString(final Long inKBytes) {
        if (inKBytes == null) {
            return "-";
        }
        final long value = inKBytes;
        final float f = (float)value;
        float result = 0.0f;
        String resultStr = "";
        if (f > 1048576.0f) {
            result = f / 1048576.0f;
            resultStr = ServiceDeskUtil.truncate(""+result, 2) + " GB";
        }else if(f > 1024) {
            result = f / 1024.0f;
            final int roundInt = Math.round(result);
            resultStr = roundInt + " MB";
        }else{
            resultStr = value + " KB";
        }
        return resultStr;
    }

    
    public void deleteAssets(final ArrayList idList) throws Exception{
        deleteAssets(idList, false);
    }

        
    /**
     * A null or empty list returns at once and writes no system log.
     */
    public void deleteAssets(final ArrayList idList, final boolean isSWLicense) throws Exception {
        if(idList == null || idList.size() == 0){
            return;
        }
        Boolean isDeleted = false;
        Criteria c = null;
        final ArrayList<String> resList = new ArrayList<String>(idList.size());
        
        if(isSWLicense){
            // A license that is still linked to any license agreement is refused. The exception
            // lists the agreement numbers, HTML-encoded.
            SelectQuery sql = new SelectQueryImpl(Table.getTable("LAAssociation"));
            String [] agreementId = {"AGREEMENTID"};
            Join join1 = new Join("LAAssociation","LicenseAgreement",agreementId,agreementId,Join.LEFT_JOIN);
            sql.addJoin(join1);
            sql.addSelectColumn(Column.getColumn("LAAssociation", "LAASSOCIATIONID"));
            sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID"));
            sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTNUMBER"));
            sql.setCriteria(new Criteria(Column.getColumn("LAAssociation", "LICENSEID"), idList.toArray(), QueryConstants.IN));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            if(dObj.containsTable("LAAssociation")){
                	final StringBuffer agreements = new StringBuffer();
                    agreements.append("<br><ul>");
                    Row row = null;
                    final Iterator it = dObj.getRows("LicenseAgreement");
                    while (it.hasNext()) {
                        row = (Row)it.next();
                        agreements.append("<li>"+ XSSEncoder.getInstance().encodeHTML((String)row.get("AGREEMENTNUMBER"))+"</li>");
                    }
                    agreements.append("</ul>");
                throw new Exception(bnd.getString("ae.software.license.delete.associatedto.agreements.warn") + agreements);
            }
            sql = new SelectQueryImpl(Table.getTable("Resources"));
           	sql.addSelectColumn(Column.getColumn("Resources", "*"));
           	c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), idList.toArray(), QueryConstants.IN);
             sql.setCriteria(c);
             dObj = DataAccessUtil.getInstance().get(sql);
           	if(dObj.containsTable("Resources")){
           	    // A Resources row matched by the PURCHASELOTID criterion aborts the deletion with
           	    // the purchase-order warning.
           	    Row purchasedLicenseRow = dObj.getRow("Resources", new Criteria(Column.getColumn("Resources","PURCHASELOTID"), null, QueryConstants.NOT_EQUAL));
           	    if(purchasedLicenseRow != null){
           	        throw new Exception(bnd.getString("ae.software.license.delete.associatedto.po.warn"));
           	    }
           	    
           	}
           	
            try{
            // Rows are copied into a list first, so that deleteRow does not change the DataObject
            // while its row iterator is being walked.
            final List<Row> deletingRows = new ArrayList<Row>(dObj.size("Resources"));
    			Row row = null;
    			final Iterator it;
    			for(it = dObj.getRows("Resources"); it.hasNext();){
    				row = (Row)it.next();
    				deletingRows.add(row);
                }            
               for(final Row rowObj : deletingRows )	{
                    dObj.deleteRow(rowObj);
               }
			   	ResourcesUtil.getInstance().update(dObj);
            isDeleted = true;
            }
            catch(final Exception ex){
                ex.printStackTrace();
                throw new Exception(bnd.getString("ae.software.license.delete.associatedto.computers.warn"));
			}
           
        }else{
            
            final String[] workstationCIIds = getWorkstationCIIds(idList);
            
            // Loan and parent ids are gathered before the delete and handled after it. The
            // contains checks keep each id once, so each loan is closed and each parent recosted
            // only once.
            final ArrayList<Long> parentIds = new ArrayList<Long>();
            
            final ArrayList<Long> loans = new ArrayList<Long>();
            
            final ArrayList assetidList = new ArrayList();
            
            if(idList.size() > 0){
                final Iterator itr = idList.iterator();
                while(itr.hasNext()){
                    final Long ciId = (Long)itr.next();
                    if (ciId != null) {
                        final Long resId = ciId;
                        if(resId != null) {
                            assetidList.add(resId);
                            final Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(resId);
                            if(loanId != null) {
                                if(!loans.contains(loanId)) {
                                    loans.add(loanId);
                                }
                            }
                            final Long parentId = AssetUtil.getInstance().getParentResourceID(resId);
                            if(parentId != null) {
                                if(!parentIds.contains(parentId)) {
                                    parentIds.add(parentId);
                                }
                            }
                            AssetBookingUtil.getInstance().checkAndUpdateBookings(resId, true, false);
                        }
                    }
                    resList.add(CMDBUtil.getInstance().getCINameToDisplay(ciId));
                }
                // The bridge is loaded by name only in a service desk build, so this class has no
                // compile-time link to it. If the class is absent, Class.forName throws.
                if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                    final AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    sdpBridge.updateWOTablesOnAssetDeletion(assetidList);
                }
                c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetidList.toArray(), QueryConstants.IN);
                if(workstationCIIds != null){
                    c = c.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), workstationCIIds, QueryConstants.NOT_IN));
                }
                ResourcesUtil.getInstance().delete(c);
                isDeleted = true;
            }
            if(!loans.isEmpty()) {
                for(int i=0; i<loans.size(); i++) {
                    final Long loanId = loans.get(i);
                    AssetLoanUtil.getInstance().checkAndCloseLoan(loanId);
                }
            }
            if(workstationCIIds != null){
                deleteWorkstation(workstationCIIds);
                isDeleted = true;
            }
            if(!parentIds.isEmpty()) {
                for(int i=0; i<parentIds.size(); i++){
                    final Long parentId = parentIds.get(i);
                    if(parentId != null){
                        AssetCostUtil.getInstance().updateAssetCosts(parentId, true);
                    }
                }
            }
        }
        // Logged for both branches. In the license branch resList is never filled, so the entry
        // lists "[]".
        ServiceDeskUtil.getInstance().populateSystemLog("Asset", "Asset", "Deleted the assets :  " + resList, "", 2, 3);
        
    }

    
    private String[] getWorkstationCIIds(final ArrayList ciIds) throws Exception{
        // Returns null when the query finds no Resources rows. Otherwise it returns an array sized
        // to the row count, and the caller acts only on a non-null result.
        String[] workstationCIIds = null;
        final SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
        
        final String[] resourceId = {"RESOURCEID"};
        final String[] workstationId = {"WORKSTATIONID"};
        final Join systemInfo = new Join("Resources", "SystemInfo", resourceId, workstationId, Join.INNER_JOIN);
        query.addJoin(systemInfo);
        query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), ciIds.toArray(), QueryConstants.IN));
        final DataObject dObject = DataAccessUtil.getInstance().get(query);
        if(dObject.containsTable("Resources")){
            workstationCIIds = new String[dObject.size("Resources")];
            Long ciId = null;
            int count = 0;
            final Iterator it = dObject.getRows("Resources");
            while (it.hasNext()) {
                final Row row = (Row) it.next();
                ciId = (Long) row.get("RESOURCEID");
                workstationCIIds[count++] = ciId.toString();
                
            }   
        }
        
        return workstationCIIds;
    }

    
    /**
     * "unlimited", in any case, skips the count check. Any other value must parse as a long, or
     * NumberFormatException is thrown, and a missing key throws NullPointerException.
     */
    public boolean isLicenseCountAvailable() throws Exception {
        final ConcurrentHashMap licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
        final String allowedWS = (String)licenseProps.get("NoOfDevices");
        if (!allowedWS.equalsIgnoreCase("unlimited")) {
            final long allowedWSCount = Long.parseLong(allowedWS);
            final long wsCount = this.getWorkstationCount();
            // Returns false once the limit is reached: with 50 allowed, 50 workstations gives
            // false and 49 gives true.
            if (allowedWSCount <= wsCount) {
                return false;
            }
        }
        return true;
    }

	

	public long getWorkstationCount() throws Exception 
	{
		List tableNames = new ArrayList();
		tableNames.add("Resources");		
		tableNames.add("ComponentType");
		tableNames.add("ComponentDefinition");
		// The count is cached under IT_ASSETS_COUNT against Resources, ComponentType and
		// ComponentDefinition. It is recomputed only when the cache returns null.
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
			Join j1 = new Join("Resources", "ComponentDefinition", base, derived, Join.LEFT_JOIN);
			sq.addJoin(j1);
			String[] componentTypeId = new String[1];
			componentTypeId[0] = "COMPONENTTYPEID";
			Join j2 = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, Join.LEFT_JOIN);
			sq.addJoin(j2);
			String[] resourceTypeId = new String[1];
			resourceTypeId[0] = "RESOURCETYPEID";
			Join j3 = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, Join.LEFT_JOIN);
			sq.addJoin(j3);
			String[] resourceCategoryId = new String[1];
			resourceCategoryId[0] = "RESOURCECATEGORYID";
			Join j4 = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, Join.LEFT_JOIN);
			sq.addJoin(j4);
            String[] resStateId = new String[]{"RESOURCESTATEID"}; //No I18N
            Join resStateJoin = new Join("Resources", "ResourceState",resStateId,resStateId,Join.LEFT_JOIN);
            sq.addJoin(resStateJoin);
			
		
			// Only resources of category IT and type Asset count, excluding the disposed and
			// expired states.
			Criteria wsCrit = new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"), "IT", QueryConstants.EQUAL);
			wsCrit = wsCrit.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", QueryConstants.EQUAL));
			wsCrit = wsCrit.and(new Criteria(new Column("ResourceState","RESOURCESTATEID"), ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates().toArray(),QueryConstants.NOT_IN));
			
			sq.setCriteria(wsCrit);
			// The COUNT column is aliased back to Resources.RESOURCEID, so getFirstValue below
			// reads the count under that name.
			Column countColumn = Column.getColumn("Resources", "RESOURCEID").count();
			countColumn.setColumnName("RESOURCEID");
			countColumn.setTableAlias("Resources");
			sq.addSelectColumn(countColumn);
			DataObject wsCountDO = DataAccessUtil.getInstance().get(sq);
			// An empty result leaves the count at 0, which is cached as 0.
			Integer count = 0;
			if(!wsCountDO.isEmpty() && wsCountDO.containsTable("Resources")){
				count =  (Integer)wsCountDO.getFirstValue("Resources","RESOURCEID");
			}
			
			wsCount = count.longValue();
	
			CacheUtil.addToCache("IT_ASSETS_COUNT", wsCount,tableNames);	
		}
		logger.exiting("AssetUtil", "getWorkstationCount", new Long( wsCount));
		return wsCount;
	}


	public Object getResultObject(String tableName, String expectedColumn, String matchColumn, Object matchValue)throws Exception{		
		Criteria c = new Criteria(Column.getColumn(tableName,matchColumn),matchValue,QueryConstants.EQUAL);
		return DBUtilities.getInstance().getResultObject(tableName,c,expectedColumn);
	}

	
	
	public DataObject getRequesterId(String name) throws Exception
	{		
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		Criteria c = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),name,QueryConstants.LIKE,false);
		String[] base = new String[1];		
		base[0] = "USER_ID";
		String[] derived = new String[1];
		derived[0] = "USERID";
		Join j1 = new Join("AaaUser", "SDUser", base, derived, Join.INNER_JOIN);
		sq.addJoin(j1);
		Criteria c1 = new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",QueryConstants.LIKE,false);
		c = c.and(c1);
        c=c.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
		sq.setCriteria(c);
		DataObject dObject = DataAccessUtil.getInstance().get(sq);	        
		return dObject;		 
	}

	
	public DataObject getRequesterId(String name,String deptName,String siteName,String from) throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
		// Name and ACTIVE status are required. Department and site filters are added only for
		// non-null, non-empty values.
		Criteria c = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),name,QueryConstants.EQUAL);
		String[] base = new String[1];		
		base[0] = "USER_ID";
		String[] derived = new String[1];
		derived[0] = "USERID";
		Join j1 = new Join("AaaUser", "SDUser", base, derived, Join.LEFT_JOIN);
		sq.addJoin(j1);
		Criteria c1 = new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",QueryConstants.EQUAL);
		c = c.and(c1);
		c=c.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
		base = new String[1];
		base[0] = "USERID";
		derived = new String[1];
		derived[0] = "USERID";
		Join j2 = new Join("SDUser", "UserDepartment", base, derived, Join.LEFT_JOIN);
		sq.addJoin(j2);

		base = new String[1];
		base[0] = "DEPTID";
		derived = new String[1];
		derived[0] = "DEPTID";
		Join j3 = new Join("UserDepartment", "DepartmentDefinition", base, derived, Join.LEFT_JOIN);
		sq.addJoin(j3);
		base = new String[1];
		base[0] = "SITEID";
		derived = new String[1];
		derived[0] = "ORG_ID";
		Join j4 = new Join("DepartmentDefinition", "SDOrganization", base, derived, Join.LEFT_JOIN);
		sq.addJoin(j4);
		
		
		if(deptName != null && !deptName.equals("")){
			Criteria c2 = new Criteria(Column.getColumn("DepartmentDefinition","DEPTNAME"),deptName,QueryConstants.EQUAL,Boolean.FALSE.booleanValue());
			c = c.and(c2);
		}
		
		// With a non-null from: department plus site matches the site name. Department alone
		// requires a department with no site (SITEID null). A site without a department adds
		// nothing.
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

	public Long getCategoryId(String category) throws Exception{
		List tableNames = new ArrayList();
		tableNames.add("ResourceCategory");
		// The whole ResourceCategory table is cached as one DataObject and searched in memory for
		// each call.
		DataObject resourceCategoryDO =(DataObject) CacheManager.getCacheRepository().getFromCache("RESOURCECATEGORIES",tableNames,true);
		if(resourceCategoryDO == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ResourceCategory"));
			sql.addSelectColumn(Column.getColumn("ResourceCategory","*"));
			resourceCategoryDO = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("RESOURCECATEGORIES",resourceCategoryDO,tableNames);	
		}
		Long resourceCategoryId = null;
		Criteria criteria = new Criteria(Column.getColumn("ResourceCategory","CATEGORY"),category,QueryConstants.EQUAL,false);
		Row resourceCategoryRow = resourceCategoryDO.getRow("ResourceCategory",criteria);
		// Returns null when no category with that name exists.
		if(resourceCategoryRow != null)
		{
			resourceCategoryId = (Long)resourceCategoryRow.get("RESOURCECATEGORYID");
		}
		return resourceCategoryId;	
	}

	
	public Hashtable getSiteUsersList(Long userid) throws Exception{
        ArrayList<Long> sites=null;
        DataObject dObj=null;
        // With a user id, the list is limited to that user's associated and referenced sites. With
        // null, no site filter is passed on.
        if(userid!=null){
        sites=TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(userid);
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
			// Keyed by USER_ID, so a user returned once per department row appears only once. The
			// Hashtable does not keep the query's FIRST_NAME order.
			hash.put((Long)row.get("USER_ID"), (String)row.get("FIRST_NAME"));
		}
		}
		return hash;

	}

	public DataObject getSiteUsersList(Object[] siteID) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
        String[] columns3 = {"USER_ID"};
        String[] columns4 = {"USERID"};
       
        Join join1 = new Join("SDUser", "AaaUser", columns4, columns3, Join.LEFT_JOIN);
        sq.addJoin(join1);
        Join join2 = new Join("AaaUser", "UserDepartment", columns3, columns4, Join.LEFT_JOIN);
        sq.addJoin(join2);
        String[] columns1 = {"DEPTID"};

        Join join3 = new Join("UserDepartment", "DepartmentDefinition", columns1, columns1, Join.LEFT_JOIN);
        sq.addJoin(join3);
        sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"), true));
        
		Criteria c=null;
		// A single site id narrows the list only when it is a positive Long. A null, zero or
		// negative id leaves users of every site. A non-Long element fails the cast.
		if(siteID!=null && siteID.length==1){
			if(siteID[0]!=null && (Long)siteID[0] > 0){
		    c=new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID[0], QueryConstants.EQUAL);
			}
		}else if(siteID!=null && siteID.length>1){
			c=new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),siteID , QueryConstants.IN);
		}
		// Restricted non-admin technicians who hold "Resources not in any site" also see users
		// whose department has no site, ORed with any site filter.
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
		// Whenever site ids were passed, departments must be undeleted, with ISDELETED either null
		// or false. This check is applied even when a lone id of zero added no site filter.
		if(siteID!=null && siteID.length>0){
			Criteria temp=new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"),null,QueryConstants.EQUAL);
			if(c==null){
				c=temp.or(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"),new Boolean(false),QueryConstants.EQUAL));
			}else{
				c=c.and(temp.or(Column.getColumn("DepartmentDefinition", "ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL));
			}
		}
		// Only ACTIVE users are ever returned, and the MDH user criteria always applies on top.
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

	public ArrayList getResourceState() throws Exception{
		ArrayList arrayList = new ArrayList();
		DataObject stateDO =  ResourceStateInfoUtil.getInstance().getAllResourceStateDO();
		Iterator it = stateDO.getRows("ResourceState");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Long stateId = (Long) row.get("RESOURCESTATEID");
			String state = (String) row.get("DISPLAYSTATE");
			CommonListForm f = new CommonListForm();
			// The id is stored as a String in the list form.
			f.setId(stateId.toString());
			f.setName(state);
			arrayList.add(f);
		}
		return arrayList;
	}

	
	public Long getResourceTypeId(String type) throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("ResourceType");
		// Same scheme as getCategoryId: the whole ResourceType table is cached and the id is null
		// when the type name is absent.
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

	public Long getComponentTypeId(String typeName, boolean internalName) throws Exception{
		DataObject componentTypes = getAllComponentTypes();
		Long typeId = null;
		// internalName chooses whether typeName is matched against INTERNALNAME or
		// COMPONENTTYPENAME. Only the INTERNALNAME criteria passes false as its fourth argument.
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
     * Declared synchronized and runs inside a LoadbalancerSynchronized block closed by
     * try-with-resources, so get-or-create calls are serialized. getOnly must not be null because
     * it is unboxed.
     */
    public synchronized JSONObject getOrAddProduct(Boolean getOnly, String discoveredModel, String manufacturer, Long componentTypeId) throws Exception {
        try (LoadbalancerSynchronized lbSync = new LoadbalancerSynchronized()) { // No I18N
            if (getOnly) {
                logger.log(Level.SEVERE, "Going to get Product: " + discoveredModel);
                Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
                JSONObject searchCriteria = new JSONObject();
                searchCriteria.put("field", "name");
                searchCriteria.put("condition", "is");
                searchCriteria.put("value", discoveredModel);
                JSONObject listInfo = new JSONObject();
                listInfo.put("search_criteria", searchCriteria);
                JSONObject productInputData = new JSONObject();
                productInputData.put("list_info", listInfo);
                // The search runs as the system user and matches the product name exactly ("is")
                // against discoveredModel.
                APIRequest apiRequest = SDPAPIUtil.invokeAPICall("product", null, EntityOperation.GET, productInputData, null, null, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), systemUserId, Boolean.valueOf(true), null, Boolean.valueOf(true));
                JSONObject response = apiRequest.er.getResultJSON(EntityOperation.GET);
                // The list GET response carries response_status as an array, read at index 0. The
                // ADD branch below reads it as an object.
                if (response.has("response_status") && "success".equals(response.optJSONArray("response_status").optJSONObject(0).optString("status")) && response.has("products")) {
                    JSONObject ret = response.optJSONArray("products").optJSONObject(0);
                    // Returns the first matching product, or null when none matched or the entry
                    // is empty.
                    return ret != null && !ret.isEmpty() ? ret : null;
                } else {
                    logger.log(Level.SEVERE, "Exception while product fetch");
                    return null;
                }
            } else {
                logger.log(Level.SEVERE, "Going to create Product: " + discoveredModel);
                JSONObject pt = new JSONObject();
                pt.put("name", discoveredModel);
                // Manufacturer is optional and is left out of the request when null.
                if (manufacturer != null) {
                    pt.put("manufacturer", manufacturer);
                }
                JSONObject pType = new JSONObject();
                pType.put("id", componentTypeId);
                pt.put("all_product_type", pType);
                APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("product", null, pt, null, Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false), Boolean.FALSE);
                JSONObject response = apiRequest.er.getResultJSON(EntityOperation.ADD);
                // On failure the create path throws rather than returning null, so callers can
                // tell "not found" from "not created".
                if (!response.has("response_status") || !"success".equals(response.optJSONObject("response_status").optString("status"))
                        || !response.has("product")) {
                    logger.log(Level.SEVERE, "Unable to create Product: reponse: " + response);
                    throw new Exception("Unable to create product");
                }
                return response.getJSONObject("product");
            }
        }
    }

    
    public TreeMap getGroups() throws Exception {
        return getGroups(null);
    }

    public TreeMap getGroups(Long loggedUser) throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("ResourceGroup");
        TreeMap tm = null;
        // IT360 installs never read or write the group cache and always query.
        if (!ServiceDeskUtil.isIT360()) {
            // The cache key includes the user id, so a null user shares the key "null_GROUPS".
            tm = (TreeMap) CacheManager.getCacheRepository().getFromCache(loggedUser + "_GROUPS", tableNames, true);
        }
        if (tm == null) {
            // Entries are ordered by AlphabeticSortImpl on group name. A later group with the same
            // name replaces the earlier one.
            tm = new TreeMap(new AlphabeticSortImpl());
            DataObject groupDO = null;
            // Under restricted access with a known user, only groups created by that user or by
            // the logical technicians mapped to them are listed. Otherwise every group is loaded.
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
                    Properties prop = new Properties();
                    // Each value holds GroupId and IsStaticGroup.
                    prop.put("GroupId", gId);
                    prop.put("IsStaticGroup", isStaticGroup);
                    tm.put(groupName, prop);
                }
            }
            if (!ServiceDeskUtil.isIT360()) {
                CacheManager.getCacheRepository().addToCache(loggedUser + "_GROUPS", tm, tableNames);
            }
        }
        return tm;
    }

    /**
     * Maps each component type name to its list view URL, with keys in name order. Category and
     * type filters are combined with AND. Two types with the same name leave only the later row's
     * URL.
     */
    public TreeMap getProductTypes(String category, String type) throws Exception {
        TreeMap compTypeHt = new TreeMap();
        Criteria c = null;
        if (category != null) {
            Long resourceCategoryId = getCategoryId(category);
            c =  new Criteria(Column.getColumn("ComponentType","RESOURCECATEGORYID"),resourceCategoryId,QueryConstants.EQUAL);
        }
        if (type != null) {
            Long resourceTypeId = getResourceTypeId(type);
            if(c == null) {
                c =  new Criteria(Column.getColumn("ComponentType","RESOURCETYPEID"),resourceTypeId,QueryConstants.EQUAL);
            } else {
                c = c.and(new Criteria(Column.getColumn("ComponentType","RESOURCETYPEID"),resourceTypeId,QueryConstants.EQUAL));
            }
        }
        DataObject componentTypeDO = getAllComponentTypes();
        Iterator rows = componentTypeDO.getRows("ComponentType", c);
        while(rows.hasNext()) {
            Row row = (Row)rows.next();
            String componentTypeName = (String)row.get("COMPONENTTYPENAME");
            Long componentTypeId = (Long)row.get("COMPONENTTYPEID");
            // Built-in types are matched by their edited names, so renamed Workstation, Server and
            // Software types still open their own list views. The match is exact and
            // case-sensitive.
            if(componentTypeName.equals(getEditedProductType("Workstation"))){
                compTypeHt.put(componentTypeName,"/WorkstationListView.do?mode=get&isServer=false");
            }else if(componentTypeName.equals(getEditedProductType("Server"))){
                compTypeHt.put(componentTypeName,"/WorkstationListView.do?mode=get&isServer=true");
            }else if(componentTypeName.equals(getEditedProductType("Software"))){
                compTypeHt.put(componentTypeName,"/SoftwareListView.do");
            }else{
                // The name goes into a query string, so it is URL-encoded. The numeric id needs no
                // encoding.
                compTypeHt.put(componentTypeName, "/AssetListView.do?mode=get&TypeID="+componentTypeId+"&Type="+XSSEncoder.getInstance().encodeURL(componentTypeName)+"&isFirst=true");
            }
        }
        return compTypeHt;
    }

    /**
     * Replaces any criteria on the base query with TYPE = "Asset".
     */
    public SelectQuery getAllAssetsSQL() {
        SelectQueryImpl sqImpl = (SelectQueryImpl) getAllResourcesSQL();
        Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", QueryConstants.EQUAL);
        sqImpl.setCriteria(criteria);
        return sqImpl;
    }

    /**
     * The inner joins drop resources that lack a component definition, component type or resource
     * type. The left join keeps resources with no barcode. No select columns are added here.
     */
    public SelectQuery getAllResourcesSQL() {
        String[] componentId = {"COMPONENTID"};
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
        Join join = new Join("Resources", "ComponentDefinition", componentId, componentId, Join.INNER_JOIN);
        sqImpl.addJoin(join);
        String[] componentTypeId = {"COMPONENTTYPEID"};
        Join join_compType = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, Join.INNER_JOIN);
        sqImpl.addJoin(join_compType);
        String[] resourceTypeId = {"RESOURCETYPEID"};
        Join join_resourceType = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, Join.INNER_JOIN);
        sqImpl.addJoin(join_resourceType);
        String[] barcodeId = {"BARCODEID"};
        Join join_barcodes = new Join("Resources", "Barcodes", barcodeId, barcodeId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_barcodes);
        return sqImpl;
    }

    /**
     * Returns every state change of one resource together with its owner, association and user
     * details. Left joins keep state rows that have no owner history.
     */
    public DataObject getResourceOwnerHistory(Long resourceId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceStateHistory"));
        String[]  stateHistoryId = {"STATEHISTORYID"};
        Join join = new Join("ResourceStateHistory","ResourceOwnerHistory",stateHistoryId,stateHistoryId,Join.LEFT_JOIN);
        sqImpl.addJoin(join);

        String[] stateId = {"RESOURCESTATEID"};
        Join join_resourceState = new Join("ResourceStateHistory","ResourceState",stateId,stateId,Join.LEFT_JOIN);
        sqImpl.addJoin(join_resourceState);

        String[] assetOwnerId = {"RESOURCEOWNERID"};
        Join join_1 = new Join("ResourceOwnerHistory","ResourceAssociationHistory",assetOwnerId,assetOwnerId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_1);

        String[] asstToResourceId = {"ASSTTORESOURCEID"};
        String[] rId = {"RESOURCEID"};
        Join join_Resources = new Join("ResourceAssociationHistory","Resources",asstToResourceId,rId,Join.LEFT_JOIN);
        sqImpl.addJoin(join_Resources);

        String[] userId = {"USERID"};
        Join join_sdUser = new Join("ResourceOwnerHistory", "SDUser", userId, userId,Join.LEFT_JOIN);
        sqImpl.addJoin(join_sdUser);

        String[] user_Id = {"USER_ID"};
        Join join_aaaUser = new Join("SDUser", "AaaUser", userId, user_Id,Join.LEFT_JOIN);
        sqImpl.addJoin(join_aaaUser);

        String[] deptId = {"DEPTID"};
        Join join_dept = new Join("ResourceOwnerHistory", "DepartmentDefinition", deptId, deptId,Join.LEFT_JOIN);
        sqImpl.addJoin(join_dept);

        // SDUser and AaaUser are joined three times, so these joins need the aliases SDUserRSH,
        // AAAUserRSH, SDUserAOH and AAAUserAOH. The unaliased pair is the owner, RSH is the user
        // who made the state change, and AOH is the task user.
        Join join_sdUserRSH = new Join("ResourceStateHistory", "SDUser", userId, userId,"ResourceStateHistory","SDUserRSH",Join.LEFT_JOIN);
        sqImpl.addJoin(join_sdUserRSH);

        Join join_aaaUserRSH = new Join("SDUser", "AaaUser", userId, user_Id,"SDUserRSH","AAAUserRSH",Join.LEFT_JOIN);
        sqImpl.addJoin(join_aaaUserRSH);

        String[] taskUserId = {"TASKUSERID"};
        Join join_sdUserAOH = new Join("ResourceOwnerHistory", "SDUser", taskUserId, userId,"ResourceOwnerHistory","SDUserAOH",Join.LEFT_JOIN);
        sqImpl.addJoin(join_sdUserAOH);

        Join join_aaaUserAOH = new Join("SDUser", "AaaUser", userId, user_Id,"SDUserAOH","AAAUserAOH",Join.LEFT_JOIN);
        sqImpl.addJoin(join_aaaUserAOH);
		
		// Only ID and NAME are selected from this table.
		Join integrationKeyDefnJoin = new Join("ResourceStateHistory", "IntegrationKeyDefinition", new String[]{"INTEGRATIONKEYID"}, new String[]{"ID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(integrationKeyDefnJoin); 

        sqImpl.setCriteria(new Criteria(Column.getColumn("ResourceStateHistory","RESOURCEID"),resourceId,QueryConstants.EQUAL));
        sqImpl.addSelectColumn(Column.getColumn("ResourceStateHistory", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceState", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceOwnerHistory", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceAssociationHistory", "*"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SDUser", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SDUserRSH", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AAAUserRSH", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SDUserAOH", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AAAUserAOH", "*"));
		sqImpl.addSelectColumn(Column.getColumn("IntegrationKeyDefinition", "ID"));
		sqImpl.addSelectColumn(Column.getColumn("IntegrationKeyDefinition", "NAME"));
        // Rows are ordered by state start time, then by owner start time.
        SortColumn sc1 = new SortColumn(Column.getColumn("ResourceStateHistory", "STARTTIME"), true);
        SortColumn sc2 = new SortColumn(Column.getColumn("ResourceOwnerHistory", "STARTTIME"), true);
        sqImpl.addSortColumn(sc1);
        sqImpl.addSortColumn(sc2);
        DataObject compDO = DataAccessUtil.getInstance().get(sqImpl);
        return compDO;
    }

    /**
     * Attaches the resource to the asset whose id is given as a string. If the target state does
     * not keep ownership, only the state is changed and no owner, association, site, cost or loan
     * updates happen. A null or non-numeric asset string throws NumberFormatException.
     */
    public void handleAssociationChange(Long resourceId,String asset,Long resourceStateId,Long taskUserId,Long siteId, Long previousSite, String changeComment)throws Exception{
        Boolean isOwershipMaintained = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId);
        if(!isOwershipMaintained){
            handleState(resourceId,resourceStateId,taskUserId,true,changeComment);
        }
        else{
            // The parent is read before the update so its costs can still be recalculated after
            // the association changes.
            Long parentId = getInstance().getParentResourceID(resourceId);
            // One timestamp is shared by the owner history start time and the loan return.
            Long time = System.currentTimeMillis();
            Long assetId = new Long(asset);
            Long userId = null;
            Long deptId = null;
            boolean addAssociationHistory = true;
            Criteria c = new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEID"), resourceId,QueryConstants.EQUAL);
            c = c.and(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), assetId,QueryConstants.EQUAL);
            DataObject resAsso = DataAccessUtil.getInstance().get("ResourceAssociation", c);
            if(resAsso.containsTable("ResourceAssociation")){
                Row resourceOwnerRow = resAsso.getFirstRow("ResourceAssociation");
                if(resourceOwnerRow!=null){
                    addAssociationHistory = false;
                }
            }
            // These checks run before handleState so that a rejected request records no state
            // history.
            if(AssetApiUtil.isLoanableAsset(resourceId) && assetId!=null){
                throw new Exception("Loanable asset cannot be owned.");
            }
            else if(CommonAssetUtil.getInstance().getAssetStateId("To Be Returned").equals(resourceStateId)){
                throw new Exception("Asset can be associated in the given state");
            }
            else if(assetId!=null && isAssetOwnedByInactiveUser(assetId)){
                throw new Exception("Asset Cannot Be Associated to Assets owned by Inactive User");
            }

            Long stateHistoryId = handleState(resourceId,resourceStateId,taskUserId,false,changeComment);

            DataObject newDO = ResourcesUtil.getInstance().constructDataObject();

                // The resource takes the user and department of the asset it is attached to. If
                // that asset has no ResourceOwner row, both stay null and the resource is written
                // with no owner.
                c = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), assetId,QueryConstants.EQUAL);
                DataObject ownerDO = DataAccessUtil.getInstance().get("ResourceOwner", c);
                if(ownerDO.containsTable("ResourceOwner")){
                    Row resourceOwnerRow = ownerDO.getFirstRow("ResourceOwner");
                    userId = (Long) resourceOwnerRow.get("USERID");
                    deptId = (Long) resourceOwnerRow.get("DEPTID");
                }
                c = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resourceId,QueryConstants.EQUAL);
                ownerDO = DataAccessUtil.getInstance().get("ResourceOwner", c);
                //add userid,dept id
                Row row = new Row("ResourceOwner");
                row.set("RESOURCEID", resourceId);
                row.set("USERID",userId);
                row.set("DEPTID",deptId);
                newDO.addRow(row);

            CMDBUtil.getInstance().getConfigurationItemID(resourceId);
            CMDBUtil.getInstance().getConfigurationItemID(assetId);
            Row resourceAssociationRow = new Row("ResourceAssociation");
            // Links to the owner row through its RESOURCEOWNERID, which is never set here. Both
            // rows go into the same DataObject and are written by one update call.
            resourceAssociationRow.set("RESOURCEOWNERID", row.get("RESOURCEOWNERID"));
            resourceAssociationRow.set("RESOURCEID", row.get("RESOURCEID"));
            resourceAssociationRow.set("ASSTTORESOURCEID", assetId);
            newDO.addRow(resourceAssociationRow);

            Long regionId = null;
            // The site is overwritten with siteId even when that is null, so a null siteId clears
            // the resource's site.
            Long assetSiteID = siteId;
            Long assetRegionID = null;
            if (siteId != null) {
                assetRegionID = CommonAssetUtil.getInstance().getRegionID(siteId);
                regionId = assetRegionID;
            }
            Criteria resoLocationCriteria =  new Criteria(Column.getColumn("Resources","RESOURCEID"), resourceId, QueryConstants.EQUAL);
            DataObject resoLocationDO = DataAccessUtil.getInstance().get("Resources",resoLocationCriteria);
            if(resoLocationDO.containsTable("Resources")){
                Row resoLocationRow = resoLocationDO.getFirstRow("Resources");
                resoLocationRow.set("SITEID",assetSiteID);
                resoLocationDO.updateRow(resoLocationRow);
                newDO.merge(resoLocationDO);
            }
            CMDBUtil.getInstance().updateSiteForSoftware(assetSiteID, resourceId);
            //add association history
            Row assetOwnerHistoryRow = new Row("ResourceOwnerHistory");
            assetOwnerHistoryRow.set("RESOURCEID",resourceId);
            assetOwnerHistoryRow.set("STARTTIME",time);
            assetOwnerHistoryRow.set("STATEHISTORYID",stateHistoryId);
            assetOwnerHistoryRow.set("TASKUSERID",taskUserId);
            assetOwnerHistoryRow.set("USERID",userId);
            assetOwnerHistoryRow.set("DEPTID",deptId);
            newDO.addRow(assetOwnerHistoryRow);

            Row resoAssoHistoryRow = new Row("ResourceAssociationHistory");
            resoAssoHistoryRow.set("RESOURCEOWNERID", assetOwnerHistoryRow.get("RESOURCEOWNERID"));
            resoAssoHistoryRow.set("RESOURCEID", assetOwnerHistoryRow.get("RESOURCEID"));
            resoAssoHistoryRow.set("ASSTTORESOURCEID", assetId);
            resoAssoHistoryRow.set("COMMENTS",changeComment);
            newDO.addRow(resoAssoHistoryRow);

            // Owner, association, site and history rows are written in one call. Cost, loan and
            // booking updates run only after it succeeds.
            ResourcesUtil.getInstance().update(newDO);
            AssetCostUtil.getInstance().updateAssetCosts(assetId, true);
            if(parentId != null) {
                AssetCostUtil.getInstance().updateAssetCosts(parentId, true);
            }
            Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
            // Attaching ends any active loan, returned with the same timestamp and inherited user
            // as the owner history.
            if(loanId!=null && asset!=null){
                AssetLoanUtil.getInstance().returnLoanedAsset(resourceId,null,time,userId,changeComment);
            }
            AssetBookingUtil.getInstance().checkAndUpdateBookings(resourceId,true,false);

            //change state of the associated resources as "in use".
            resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
            List associatedResources = getImmediateAssociatedResources(resourceId,previousSite);
            for(int i=0;i<associatedResources.size();i++){
                Long rId = (Long) associatedResources.get(i);
                handleAssociationChange(rId,resourceId.toString(),resourceStateId,taskUserId,siteId,previousSite,changeComment);
            }
        }
    }

    /**
     * Overload that passes a null change comment.
     */
    public Long handleState(Long resourceId,Long currentStateId,Long userId,boolean changeStateForAssociatedResources) throws Exception{
        Long stHistoryId =	handleState(resourceId,currentStateId,userId,changeStateForAssociatedResources,null);
        return stHistoryId;
    }

    /**
     * Overload that marks the call as not from the API.
     */
    public Long handleState(Long resourceId,Long currentStateId,Long userId,boolean changeStateForAssociatedResources,String changeComment) throws Exception{
        Long stHistoryId = handleState(false,resourceId,currentStateId,userId,changeStateForAssociatedResources,changeComment);
        return stHistoryId;
    }

    /**
     * Overload that turns notification on.
     */
    public Long handleState(Boolean isFromAPI, Long resourceId,Long currentStateId,Long userId,boolean changeStateForAssociatedResources,String changeComment) throws Exception{
        Long stHistoryId =	handleState(isFromAPI,resourceId,currentStateId,userId,changeStateForAssociatedResources,changeComment,true);
        return stHistoryId;
    }

    /**
     * Passes true for the final argument. The returned state history id is what the owner history
     * row links to.
     */
    public Long handleState(Boolean isFromAPI, Long resourceId,Long currentStateId,Long userId,boolean changeStateForAssociatedResources,String changeComment, Boolean toBeNotified) throws Exception{
        return handleState(isFromAPI,resourceId,currentStateId,userId,changeStateForAssociatedResources,changeComment,toBeNotified,true);
    }

	public Long handleState(Boolean isFromAPI, Long resourceId, Long currentStateId, Long userId, boolean changeStateForAssociatedResources,String changeComment, Boolean toBeNotified,boolean isUserChanged) throws Exception {

		// One timestamp is shared by every write below, so the closed row's ENDTIME equals the new
		// row's STARTTIME and the loan return uses the same instant.
		Long time = System.currentTimeMillis();
		Long stHistoryId = null;
		Boolean isOwnerEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(currentStateId);	
		Long parentId = getParentResourceID(resourceId);

		// The open history row is the one whose ENDTIME is still null.
		Criteria criteria = new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), resourceId,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null,QueryConstants.EQUAL));
		DataObject resoStHistoryDO = DataAccessUtil.getInstance().get("ResourceStateHistory",criteria);

		Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
		CommonAssetUtil.getInstance().getAssetStateId("In Use");
		Long inRepairStateId = CommonAssetUtil.getInstance().getAssetStateId("In Repair");
		Long expiredStateId = CommonAssetUtil.getInstance().getAssetStateId("Expired");
		Long disposedStateId = CommonAssetUtil.getInstance().getAssetStateId("Disposed");
		
		boolean isActiveUser = true;
		boolean isAttachedOwnedByInActiveUser = false;
		// The owner and parent checks only feed the In Repair exception to de-assignment, so they
		// are skipped for other states.
		if(inRepairStateId.equals(currentStateId)) {
			
			DataObject ownerDO = DataAccessUtil.getInstance().get("ResourceOwner",new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resourceId,QueryConstants.EQUAL));
			if(ownerDO.containsTable("ResourceOwner") && ownerDO.getFirstRow("ResourceOwner") !=null){
				Row userRow = ownerDO.getFirstRow("ResourceOwner");
				Long user = (Long)userRow.get("USERID");
				if(user!=null) {
					isActiveUser = isActiveUser(user);
				}
			}
			
			ownerDO = DataAccessUtil.getInstance().get("ResourceAssociation",new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEID"), resourceId,QueryConstants.EQUAL));
			if(ownerDO.containsTable("ResourceAssociation") && ownerDO.getFirstRow("ResourceAssociation") !=null){
				Row assocRow = ownerDO.getFirstRow("ResourceAssociation");
				Long assocAsset = (Long)assocRow.get("ASSTTORESOURCEID");
				if(assocAsset!=null) {
					isAttachedOwnedByInActiveUser = isAssetOwnedByInactiveUser(assocAsset);
				}
			}
		}		
		
		boolean isITAsset = false;
		boolean isStateChange = true;
		Criteria resCriteria = new Criteria(new Column("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		DataObject resDO = DataAccessUtil.getInstance().get("Resources",resCriteria);
		if(resDO.containsTable("Resources")) {
			Row resRow = resDO.getFirstRow("Resources");
			Long componentId = (Long)resRow.get("COMPONENTID");
			isITAsset = isITResource(componentId);
		}

		// Calls coming through the API raise no notifications.
		Boolean isNotify = !isFromAPI;

		List associatedResources = getAssociateAssets(resourceId);	
		Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
		if(resoStHistoryDO.containsTable("ResourceStateHistory")){
			Row stHisRow = resoStHistoryDO.getFirstRow("ResourceStateHistory");
			stHistoryId = (Long) stHisRow.get("STATEHISTORYID");
			Long prevStateId = (Long)stHisRow.get("RESOURCESTATEID");
			Boolean isPrevStateOwnerEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(prevStateId);	

			isStateChange = !prevStateId.equals(currentStateId); 
			if(!isFromAPI && loanId!=null) {
				AssetLoanUtil.getInstance().returnLoanedAsset(resourceId,currentStateId,time,userId,changeComment);
			}	
			else{
				// Moving into In Repair keeps the current owner, unless the new state keeps
				// ownership, the asset is on loan, its owner is inactive or the asset it is
				// attached to is owned by an inactive user. Every other target state de-assigns.
				if(!currentStateId.equals(inRepairStateId) || (currentStateId.equals(inRepairStateId) && (isOwnerEnabled || loanId!=null || !isActiveUser || isAttachedOwnedByInActiveUser))) {
					// History is written for the de-assignment only when the state or the user
					// actually changes.
					boolean updateHistory=(isStateChange || isUserChanged);
					deAssignResource(resourceId, time,isNotify,toBeNotified,updateHistory);
				}
				if(currentStateId.equals(expiredStateId) || currentStateId.equals(disposedStateId)) {
					removeConnectedAssets(resourceId);
				}
				if(currentStateId.equals(disposedStateId)){
					removeLoanableAssets(resourceId);
				}
				if(!currentStateId.equals(expiredStateId) && !currentStateId.equals(disposedStateId)) {			
					// Bringing an IT asset back from Expired or Disposed fails with error code
					// 18021 when the licence count is used up. This is thrown before the Resources
					// row is written, so the stored state stays unchanged.
					if((prevStateId.equals(expiredStateId) || prevStateId.equals(disposedStateId)) && isITAsset && !isLicenseCountAvailable()) {
						Long allowedWSCount = getWorkstationCount();
						ServiceDeskException sde = new ServiceDeskException("Your license type does not allow you to add or discover more than "+allowedWSCount+" Workstations.");
						sde.setErrorCode(18021);
						throw sde;
					}
				} else {
					// Entering Expired or Disposed frees the workstation's software licences.
					handleDeallocateSWLicense(resourceId);
				}
				Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(prevStateId);

				// Costs are recalculated on the parent when the state being left kept ownership,
				// or was In Repair on an attached asset.
				if(isOwnershipEnabled || (prevStateId.equals(inRepairStateId) && parentId != null)){
					AssetCostUtil.getInstance().updateAssetCosts(parentId,true);
				}
			}
			// Re-applying the current state runs the side effects above but adds no history row,
			// and returns the open row's id.
			if(prevStateId.equals(currentStateId)){
				return stHistoryId;
			}
			// With an active loan and a non-API call, no new history row is written here.
			if(loanId==null || isFromAPI) {
				stHisRow.set("ENDTIME", time);
				resoStHistoryDO.updateRow(stHisRow);

				ResourcesUtil.getInstance().update(resoStHistoryDO);
				SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
				if (!isOwnerEnabled && isPrevStateOwnerEnabled) { //Fetch the workstation's logged users so they can be cleared when ownership is lost.
					query.addJoin(new Join("Resources","SystemInfo",new String[] {"RESOURCEID"},new String[] {"WORKSTATIONID"},Join.LEFT_JOIN));
					query.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
					query.addSelectColumn(Column.getColumn("SystemInfo", "LOGGEDONUSER"));
					query.addSelectColumn(Column.getColumn("SystemInfo", "LOGGEDUSER"));	
				}
				query.addSelectColumn(Column.getColumn("Resources","*"));
				query.setCriteria(new Criteria(Column.getColumn("Resources","RESOURCEID"), resourceId,QueryConstants.EQUAL)); 
				DataObject newDO = DataAccessUtil.getInstance().get(query);
				if (!isOwnerEnabled && newDO.containsTable("SystemInfo") && isPrevStateOwnerEnabled) {
					ownerShipToNonOwnerShipChanges(newDO, userId, time);
				}
				Row resourceRow = newDO.getFirstRow("Resources");
				resourceRow.set("RESOURCESTATEID", currentStateId);
				newDO.updateRow(resourceRow);

				Row row = new Row("ResourceStateHistory");
				row.set("RESOURCEID", resourceId);
				row.set("RESOURCESTATEID", currentStateId);
				row.set("PREVRESOURCESTATEID", prevStateId);
				row.set("USERID", userId);
				row.set("STARTTIME", time);
				row.set("COMMENTS", changeComment);
				newDO.addRow(row);

				newDO = ResourcesUtil.getInstance().update(newDO);
				// newDO was loaded from Resources and holds no other history row, so its first
				// ResourceStateHistory row is the one just added, now carrying its generated id.
				Row newRow = newDO.getFirstRow("ResourceStateHistory");
				stHistoryId = (Long) newRow.get("STATEHISTORYID");
			}
		} 
		else{
			Criteria crit = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId,QueryConstants.EQUAL);
			DataObject resourceDO=DataAccessUtil.getInstance().get("Resources", crit);
			Long prevStateId = (Long)resourceDO.getFirstValue("Resources", "RESOURCESTATEID");
			if(!currentStateId.equals(inRepairStateId) || (currentStateId.equals(inRepairStateId) && (isOwnerEnabled || loanId!=null || !isActiveUser || isAttachedOwnedByInActiveUser))) {			
				deAssignResource(resourceId, time,isNotify,toBeNotified,true);
			}
			if(currentStateId.equals(expiredStateId) || currentStateId.equals(disposedStateId)) {
				removeConnectedAssets(resourceId);
			}
			if(currentStateId.equals(disposedStateId)){
				removeLoanableAssets(resourceId);
			}
			if(!currentStateId.equals(expiredStateId) && !currentStateId.equals(disposedStateId)) {
				if((prevStateId.equals(expiredStateId) || prevStateId.equals(disposedStateId)) && isITAsset && !isLicenseCountAvailable()) {
					Long allowedWSCount = getWorkstationCount();
					ServiceDeskException sde = new ServiceDeskException("Your license type does not allow you to add or discover more than "+allowedWSCount+" Workstations.");
					sde.setErrorCode(18021);
					throw sde;
				}	
			} else {
				handleDeallocateSWLicense(resourceId);
			}

			Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId,QueryConstants.EQUAL);
			DataObject newDO = DataAccessUtil.getInstance().get("Resources",c);
			Row resourceRow = newDO.getFirstRow("Resources");
			resourceRow.set("RESOURCESTATEID", currentStateId);
			newDO.updateRow(resourceRow);

			Row row = new Row("ResourceStateHistory");
			row.set("RESOURCEID", resourceId);
			row.set("RESOURCESTATEID", currentStateId);
			row.set("USERID", userId);
			row.set("STARTTIME", time);
			row.set("COMMENTS", changeComment);
			newDO.addRow(row);
			newDO = ResourcesUtil.getInstance().update(newDO);
			Row newRow = newDO.getFirstRow("ResourceStateHistory");
			stHistoryId = (Long) newRow.get("STATEHISTORYID");
		}
		// Each attached asset or component is sent to In Store with the same user and comment.
		if(changeStateForAssociatedResources){
			for (int i = 0; i < associatedResources.size(); i++) {
				Long rId = (Long)associatedResources.get(i);
				handleState(rId, inStoreStateId, userId, true, changeComment);
			}
			// Components still In Use under this resource lose their owner and department, under
			// the same In Repair rule as de-assignment.
			if(!currentStateId.equals(inRepairStateId) || (currentStateId.equals(inRepairStateId) && (isOwnerEnabled || loanId!=null))) {
				List associatedComp = getAssociateCompInUse(resourceId);

				UpdateQuery uquery = new UpdateQueryImpl("ResourceOwner");
				Criteria compCri = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), associatedComp.toArray(),QueryConstants.IN);			
				uquery.setCriteria(compCri);
				uquery.setUpdateColumn("USERID",null);
				uquery.setUpdateColumn("DEPTID",null);		
				ResourcesUtil.getInstance().update(uquery);
			}
		}
		
		// Disposal also drops network details, whichever branch ran and even when the state was
		// already Disposed.
		if(currentStateId.longValue() == disposedStateId.longValue()) {
			removeNetworkInfo(resourceId);
		}

		return stHistoryId;
	}

	/**
	 * A Disposed asset is marked as not loanable.
	 */
	private void removeLoanableAssets(Long resourceId)throws Exception{
		UpdateQuery uquery = new UpdateQueryImpl("Resources");
		uquery.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL));

		uquery.setUpdateColumn("ISLOANABLE", false);
		ResourcesUtil.getInstance().update(uquery);	
	}

	/**
	 * Clears the workstation's current and last logged-on user and appends a CI history detail row
	 * for each one cleared. Changes stay in wsDO until the caller saves it.
	 */
	public DataObject ownerShipToNonOwnerShipChanges(DataObject wsDO, Long userId, Long time) throws Exception{
		Row systeminfoRow = wsDO.getFirstRow("SystemInfo");
		String loggedOnUser = systeminfoRow.getString("LOGGEDONUSER");
		String loggedUser = systeminfoRow.getString("LOGGEDUSER");
		// "-" marks an empty last-logged user, so it is neither cleared again nor logged.
		if (loggedOnUser!=null || (loggedUser!=null && !loggedUser.equals("-"))) {
			wsDO.getFirstRow("Resources");
			if (loggedOnUser!=null) {
				// The current user is cleared to null, while the last-logged user is reset to "-".
				systeminfoRow.set("LOGGEDONUSER",null);
				Row rowForLoggedOnUser = CMDBUtil.getInstance().constructRowForCIHistory(wsDO.getFirstValue("CIHISTORY", "HISTORYID"), "SYSTEMINFO", "Logged On User", "-", null, loggedOnUser, "-", 2, "-", "CIHISTORYDETAILS");
				wsDO.addRow(rowForLoggedOnUser);
			}
			if (loggedUser!=null && !loggedUser.equals("-")) {
				systeminfoRow.set("LOGGEDUSER", "-");
				Row rowForLoggedUser = CMDBUtil.getInstance().constructRowForCIHistory(wsDO.getFirstValue("CIHISTORY", "HISTORYID"), "SYSTEMINFO", "Last Logged In User ", "-","-", loggedUser, "-", 2, "-", "CIHISTORYDETAILS");
				wsDO.addRow(rowForLoggedUser);
			}
			wsDO.updateRow(systeminfoRow);
		}
		return wsDO;
	}

	/**
	 * Returns the ids of resources attached to resId whose resource type is Asset or Component.
	 * The list is empty when none are attached.
	 */
	public List getAssociateAssets(Long resId) throws Exception {
		List associatedResources = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceAssociation"));

		String[] resourceId = {"RESOURCEID"};
		Join resJoin = new Join("ResourceAssociation","Resources",resourceId,resourceId,Join.LEFT_JOIN);
		sq.addJoin(resJoin);

		String[] compId = {"COMPONENTID"};
		Join compDefJoin = new Join("Resources","ComponentDefinition",compId,compId,Join.LEFT_JOIN);
		sq.addJoin(compDefJoin);

		String[] compTypeId = {"COMPONENTTYPEID"};
		Join compTypeJoin = new Join("ComponentDefinition","ComponentType",compTypeId,compTypeId,Join.LEFT_JOIN);
		sq.addJoin(compTypeJoin);

		String[] resTypeId = {"RESOURCETYPEID"};
		Join resTypeJoin = new Join("ComponentType","ResourceType",resTypeId,resTypeId,Join.LEFT_JOIN);
		sq.addJoin(resTypeJoin);

		Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resId,QueryConstants.EQUAL);
		Criteria resourceTypeCriteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset",QueryConstants.EQUAL);
		resourceTypeCriteria = resourceTypeCriteria.or(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Component",QueryConstants.EQUAL));
		criteria = criteria.and(resourceTypeCriteria);

		sq.setCriteria(criteria);

		sq.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
		sq.addSelectColumn(Column.getColumn("Resources", "*"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("ComponentType", "*"));
		sq.addSelectColumn(Column.getColumn("ResourceType", "*"));

		DataObject associatedAssetDO = DataAccessUtil.getInstance().get(sq);
		if(associatedAssetDO.containsTable("ResourceAssociation")) {
			Iterator it = associatedAssetDO.getRows("ResourceAssociation");
			while (it.hasNext()) {
				Row resourceAssociationRow = (Row) it.next();
				Long rId = (Long)resourceAssociationRow.get("RESOURCEID");
				associatedResources.add(rId);
			}
		}
		return associatedResources;
	}

	/**
	 * Like getAssociateAssets, but only Component-type resources whose state is In Use.
	 */
	private List getAssociateCompInUse(Long resId) throws Exception {
		List associatedComp = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceAssociation"));	

		String[] resourceId = {"RESOURCEID"};
		Join resJoin = new Join("ResourceAssociation","Resources",resourceId,resourceId,Join.LEFT_JOIN);
		sq.addJoin(resJoin);

		String[] compId = {"COMPONENTID"};
		Join compDefJoin = new Join("Resources","ComponentDefinition",compId,compId,Join.LEFT_JOIN);
		sq.addJoin(compDefJoin);

		String[] compTypeId = {"COMPONENTTYPEID"};
		Join compTypeJoin = new Join("ComponentDefinition","ComponentType",compTypeId,compTypeId,Join.LEFT_JOIN);
		sq.addJoin(compTypeJoin);

		String[] resTypeId = {"RESOURCETYPEID"};
		Join resTypeJoin = new Join("ComponentType","ResourceType",resTypeId,resTypeId,Join.LEFT_JOIN);
		sq.addJoin(resTypeJoin);

		String[] resState = {"RESOURCESTATEID"};
		Join resStateJoin = new Join("Resources","ResourceState",resState,resState,Join.LEFT_JOIN);
		sq.addJoin(resStateJoin);

		Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resId,QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("ResourceType", "TYPE"), "Component",0);	
		criteria = criteria.and(Column.getColumn("ResourceState", "STATEDESC"), "In Use",0);

		sq.setCriteria(criteria);

		sq.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
		sq.addSelectColumn(Column.getColumn("Resources", "*"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("ComponentType", "*"));
		sq.addSelectColumn(Column.getColumn("ResourceType", "*"));
		sq.addSelectColumn(Column.getColumn("ResourceState", "*"));

		DataObject associatedAssetDO = DataAccessUtil.getInstance().get(sq);
		if(associatedAssetDO.containsTable("ResourceAssociation")) {
			Iterator it = associatedAssetDO.getRows("ResourceAssociation");
			while (it.hasNext()) {
				Row resourceAssociationRow = (Row) it.next();
				Long rId = (Long)resourceAssociationRow.get("RESOURCEID");
				associatedComp.add(rId);
			}
		}
		return associatedComp;
	}

	/**
	 * Failures are logged and not rethrown, so a state change continues even if licences stay
	 * linked.
	 */
	public void handleDeallocateSWLicense(Long workstationId) throws Exception {
		Criteria criteria = new Criteria(new Column("SoftwareInfo","WORKSTATIONID"),workstationId,QueryConstants.EQUAL);
		try {
			UpdateQuery uquery = new UpdateQueryImpl("SoftwareInfo");
			uquery.setCriteria(criteria);
			uquery.setUpdateColumn("LICENSEID", null);
			ResourcesUtil.getInstance().update(uquery);
		} catch (Exception e) {
			String message = "Exception while dissociating license from workstation.";
			logger.log(Level.SEVERE, message, e);
		}
	}

	/**
	 * Recalculates the asset's costs and updates its bookings when it leaves service.
	 */
	public void removeConnectedAssets(Long resourceId) throws Exception{
		CMDBUtil.getInstance().getConfigurationItemID(resourceId);
		AssetCostUtil.getInstance().updateAssetCosts(resourceId,true);
		AssetBookingUtil.getInstance().checkAndUpdateBookings(resourceId,Boolean.TRUE,Boolean.FALSE);
	}

	/**
	 * Only direct attachments located at previousSite are returned, not attachments of
	 * attachments.
	 */
	public List getImmediateAssociatedResources(Long resourceId, Long previousSite) throws Exception{
		List associatedResources = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
		sq.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
		String [] base = {"RESOURCEID"} ;
		String  [] ref = {"RESOURCEID"};
		Join resLocation = new Join("ResourceAssociation","Resources",base,ref,Join.LEFT_JOIN);
		sq.addJoin(resLocation);

		Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resourceId,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("Resources", "SITEID"), previousSite,QueryConstants.EQUAL));
		sq.setCriteria(criteria);

		DataObject resourceAssociationDO = DataAccessUtil.getInstance().get(sq);

		if(resourceAssociationDO.containsTable("ResourceAssociation"))
		{
			Iterator it = resourceAssociationDO.getRows("ResourceAssociation");
			while (it.hasNext()) {
				Row resourceAssociationRow = (Row) it.next();
				Long rId = (Long)resourceAssociationRow.get("RESOURCEID");
				associatedResources.add(rId);
			}

		}

		return associatedResources;
	}

    /**
     * Removes the lease and ownership of a resource. When updateOnwerHistory is true, it also sets
     * the given time as ENDTIME on the live ResourceOwnerHistory row. isNotify must be non-null
     * whenever that row has a USERID, since it is unboxed there. toBeNotified is only unboxed when
     * isNotify is true.
     */
    private void deAssignResource(Long resourceId, Long time, Boolean isNotify, Boolean toBeNotified, boolean updateOnwerHistory) throws Exception
    {
        //Delete row from ResourceLease
        Criteria c = new Criteria(Column.getColumn("ResourceLease", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        DataObject rlDO = DataAccessUtil.getInstance().get("ResourceLease", c);
        if(rlDO.containsTable("ResourceLease"))
        {
            // Only the first matching lease row is deleted. With no lease, this step is skipped.
            Row rlRow = rlDO.getFirstRow("ResourceLease");
            ResourcesUtil.getInstance().delete(rlRow);
        }

        //Delete resource owner info
        Criteria deleteCriteria = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        // Deletes every ResourceOwner row of the resource, however many there are.
        ResourcesUtil.getInstance().delete(deleteCriteria);

        if(updateOnwerHistory) {
            //Update end time in ResourceOwnerHistory table
            Criteria criteria = new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, QueryConstants.EQUAL)); //We have to update only live row. There should be only one such row.
            DataObject dO = DataAccessUtil.getInstance().get("ResourceOwnerHistory", criteria);
            if(dO.containsTable("ResourceOwnerHistory"))
            {
                // If several rows have a null ENDTIME, only the first gets the end time.
                Row asOwnerHistoryRow = dO.getFirstRow("ResourceOwnerHistory");
                asOwnerHistoryRow.set("ENDTIME", time);
                dO.updateRow(asOwnerHistoryRow);
                ResourcesUtil.getInstance().update(dO);
                Long deassignedFromUser = (Long) asOwnerHistoryRow.get("USERID");
                // The notification goes to the user named in the history row. It is sent only when
                // that row names a user and both flags are true.
                if(deassignedFromUser != null && isNotify && toBeNotified) {
                    AssetNotificationUtil.getInstance().notifyDeAssignOwnerInfo(resourceId, deassignedFromUser);
                }
            }
        }
    }

/**
 * Walks resource -> ComponentDefinition -> ComponentType -> ResourceType and returns true only
 * when TYPE equals "Asset" exactly, case included. A missing row at any step gives false.
 */
public boolean isAsset(Long resourceId) throws Exception{
        // Get the component Id
        Long componentId = new DepreciationUtil().getComponentId(resourceId);
        DataObject componentDO = getAllProducts();
        Row componentRow = componentDO.getRow("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"), componentId,QueryConstants.EQUAL));
        if(componentRow != null){
           // Get the component type Id
        Long componentTypeId = componentRow.getLong("COMPONENTTYPEID");
        DataObject componentTypeDO = getComponentTypes();
        Row componentTypeRow = componentTypeDO.getRow("ComponentType",new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL));

       if(componentTypeRow != null){
            // Get the resource type Id
        Long resourceTypeId = componentTypeRow.getLong("RESOURCETYPEID");
        // The ResourceType row is looked up in the DataObject from getComponentTypes. That
        // DataObject must hold ResourceType rows as well as ComponentType rows, or this method
        // returns false.
        Row resourceTypeRow = componentTypeDO.getRow("ResourceType",new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"), resourceTypeId, QueryConstants.EQUAL));
        if(resourceTypeRow != null){
                    // A matched row with a null TYPE throws NullPointerException here.
                    if(resourceTypeRow.getString("TYPE").equals("Asset")){
                            return true;
                    }
                    else{
                            return false;
                    }
        }
        else{
                return false;
        }
       }
       else{
        return false;
       }
        }else{
         return false;
        }
}

    public boolean isWorkstation(Long resourceId) throws Exception
    {
        // The resource id is used as the workstation id. The result is true when at least one
        // SystemInfo row exists for it.
        Criteria c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL);
        DataObject dO = DataAccessUtil.getInstance().get("SystemInfo", c);
        if(dO.containsTable("SystemInfo"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean isSoftware(Long resourceId) throws Exception
    {
        // True when the resource has at least one SoftwareLicenses row.
        Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        DataObject dO = DataAccessUtil.getInstance().get("SoftwareLicenses", criteria);
        if(dO.containsTable("SoftwareLicenses"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean isWindowsWorkstation(Long resourceId) throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(new Table("SystemInfo")) ;
        // Inner join, so a workstation with no OsInfo row is never reported as Windows.
        Join joinOSinfo = new Join("SystemInfo", "OsInfo", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"},Join.INNER_JOIN);
        sql.addJoin(joinOSinfo); 
        Criteria c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL);
        // The pattern matches OS names that contain "windows" anywhere.
        c = c.and(new Criteria(Column.getColumn("OsInfo", "OSNAME"), "*windows*", QueryConstants.LIKE,false));
        sql.setCriteria(c) ;
        sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        sql.addSelectColumn(Column.getColumn("OsInfo", "WORKSTATIONID"));
        RelationalAPI.getInstance().getSelectSQL(sql);
        DataObject dO = DataAccessUtil.getInstance().get(sql);
        // SystemInfo rows are present only when the workstation matches and its OS name matches
        // too.
        if(dO.containsTable("SystemInfo"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    
    //usage:   get costs
    public DataObject getResourceCosts(Long resourceId) throws Exception
    {
        // Returns every ResourceCost row of the resource, oldest DATE first, with its cost factor
        // and ResourceToCost data when present. Returns an empty DataObject when the resource has
        // no cost rows.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceCost"));

        // Join resourceCost and resourceCostFactor table
        String[] costFactorId = { "RESOURCECOSTFACTORID" };
        // Left join, so a cost row without a factor is still returned.
        Join join = new Join("ResourceCost", "ResourceCostFactor", costFactorId, costFactorId,
                Join.LEFT_JOIN);
        sqImpl.addJoin(join);

        // Join resource to cost and resource cost table
        String[] rId = { "RESOURCEID" };
        Join resToCostJoin = new Join("ResourceCost", "ResourceToCost", rId, rId,
                Join.LEFT_JOIN);
        sqImpl.addJoin(resToCostJoin);

        // Create the criteria on resourceId
        Criteria criteria = new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"),
                resourceId, QueryConstants.EQUAL);

        // Add the criteria to the query
        sqImpl.setCriteria(criteria);

        // Add the columns to the query
        sqImpl.addSelectColumn(Column.getColumn("ResourceCost", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceCostFactor", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceToCost", "*"));

        // add order by date ascending
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("ResourceCost", "DATE"), true));

        // get the data in DataObject
        DataObject costDO = DataAccessUtil.getInstance().get(sqImpl);

        return costDO;
    }

    //usage: purchase cost for all components of an asset
    public DataObject getResourceComponentCosts(Long resourceId) throws Exception{
        String[] componentId = { "COMPONENTID" };
        // Returns the components attached to the given asset, with their purchase costs.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
        //Resources -- ComponentDefinition
        Join join = new Join("Resources", "ComponentDefinition", componentId, componentId,
                Join.INNER_JOIN);
        sqImpl.addJoin(join);

        //ComponentDefinition -- ComponentType
        String[] componentTypeId = {"COMPONENTTYPEID"};
        Join join_componentType = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId,
                Join.INNER_JOIN);
        sqImpl.addJoin(join_componentType);

        //ComponentType -- ResourceType
        String[] resourceTypeId = {"RESOURCETYPEID"};
        Join join_resourceType = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId,
                Join.INNER_JOIN);
        sqImpl.addJoin(join_resourceType);

        //Resources -- ResourceOwner
        String[] rId = { "RESOURCEID" };
        // Inner joins to ResourceOwner and ResourceAssociation. A component is listed only if it
        // has an owner row associated with the asset. Ownership, not a column on the component
        // itself, ties it to the asset.
        Join join_resources = new Join("Resources", "ResourceOwner", rId, rId,
                Join.INNER_JOIN);
        sqImpl.addJoin(join_resources);

        //ResourceOwner -- ResourceAssociation
        String[] resourceOwnerId = { "RESOURCEOWNERID" };
        Join join_resourceOwner = new Join("ResourceOwner", "ResourceAssociation", resourceOwnerId, resourceOwnerId,
                Join.INNER_JOIN);
        sqImpl.addJoin(join_resourceOwner);

        //Resources -- ResourceCost
        Join join_resourceCost = new Join("Resources", "ResourceCost", rId, rId,
                Join.LEFT_JOIN);
        // The cost tables are left-joined, so components without cost rows are still listed.
        sqImpl.addJoin(join_resourceCost);

        //Resources -- ResourceToCost
        Join join_resourceToCost = new Join("Resources", "ResourceToCost", rId, rId,
                Join.LEFT_JOIN);
        sqImpl.addJoin(join_resourceToCost);

        // resourceId here is the parent asset, matched on ASSTTORESOURCEID, not on the component's
        // own RESOURCEID.
        Criteria c = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resourceId, QueryConstants.EQUAL);
        // Exact match on "Component". Other resource types attached to the asset are left out.
        c = c.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Component", QueryConstants.EQUAL));

        // Add the criteria to the query
        sqImpl.setCriteria(c);

        // Add the columns to the query
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceCost", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceToCost", "*"));
        // Only the id and name of ComponentType are fetched. ResourceType is used only for
        // filtering, and none of its columns are selected.
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));

        // get the data in DataObject
        DataObject costDO = DataAccessUtil.getInstance().get(sqImpl);

        return costDO;
    }


    /**
     *use: Contract details of an Asset
     * @param resourceId
     * @return DataObject
     * @throws Exception
     */
    public DataObject getResourceContracts(Long resourceId) throws Exception
    {
        // ContractDetails only links contracts to the resource and filters by it. None of its
        // columns are selected; only MaintenanceContract and the vendor's id and name come back.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ContractDetails"));

        // Join ContractDetails and Maintenance contract table
        String[] contractId = { "CONTRACTID" };
        Join join = new Join("ContractDetails", "MaintenanceContract", contractId, contractId,
                Join.LEFT_JOIN);
        sqImpl.addJoin(join);

        String[] vendorId = { "VENDORID" };
        String[] vendor = { "MAINTENANCEVENDOR" };        
        // MaintenanceContract.MAINTENANCEVENDOR holds the vendor id and is matched to
        // VendorDefinition.VENDORID. The left join keeps contracts that have no vendor.
        Join join_vendor = new Join("MaintenanceContract", "VendorDefinition", vendor,vendorId,
                Join.LEFT_JOIN);
        sqImpl.addJoin(join_vendor);

        // Create the criteria on resourceId
        Criteria criteria = new Criteria(Column.getColumn("ContractDetails", "RESOURCEID"),
                resourceId, QueryConstants.EQUAL);

        // Add the criteria to the query
        sqImpl.setCriteria(criteria);

        // Add the columns to the query
        sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
        sqImpl.addSelectColumn(Column.getColumn("VendorDefinition", "VENDORID"));
        sqImpl.addSelectColumn(Column.getColumn("VendorDefinition", "NAME"));

        DataObject contractDO = DataAccessUtil.getInstance().get(sqImpl);

        return contractDO;
    }

    /**
     * Method used to get required details of the resources.
     * @param rId The resource id of the requested assets.
     * @return The required assets details for all the resources.
     * @throws Exception an exception.
     */
    public DataObject getResourceDO(Long rId) throws Exception
    {
        // All joins are left joins, so the Resources row comes back even when state, component,
        // network, association or vendor rows are missing.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));

        // Join resource and component definition definition
        sqImpl.addJoin(new Join("Resources", "ComponentDefinition",new String[]{"COMPONENTID"},new String[]{"COMPONENTID"},Join.LEFT_JOIN));

        // Join resource and resource state table
        sqImpl.addJoin(new Join("Resources", "ResourceState", new String[]{"RESOURCESTATEID"}, new String[]{"RESOURCESTATEID"}, Join.LEFT_JOIN));

        //Join resource and network info table 
        sqImpl.addJoin(new Join("Resources", "NetworkInfo", new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"},Join.LEFT_JOIN));


        // Matches association rows by this resource's own RESOURCEID, not by ASSTTORESOURCEID.
        sqImpl.addJoin(new Join("Resources", "ResourceAssociation" , new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},Join.LEFT_JOIN));


        // Deleted vendors are not filtered out; ISDELETED is returned with them.
        sqImpl.addJoin(new Join("Resources", "VendorDefinition" , new String[]{"VENDORID"}, new String[]{"VENDORID"},Join.LEFT_JOIN));        

        //add select column to the query
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCESTATEID"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceState", "RESOURCESTATEID"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceState", "DISPLAYSTATE"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "IPADDRESS"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceAssociation", "RESOURCEID"));
        sqImpl.addSelectColumn(Column.getColumn("VendorDefinition", "VENDORID"));
        sqImpl.addSelectColumn(Column.getColumn("VendorDefinition", "NAME"));
        sqImpl.addSelectColumn(Column.getColumn("VendorDefinition", "ISDELETED"));

        
        //Set the criteria to the RESOURCEID
        sqImpl.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"),rId,QueryConstants.EQUAL));
        //get the data
        DataObject resourceDO = DataAccessUtil.getInstance().get(sqImpl);

        return resourceDO;
    }

    
    /**
     * use: details of resource, components
     * @param rId
     * @return DataObject
     * @throws Exception
     */
     public DataObject getResourceDetails(Long rId) throws Exception
    {
       //A detailed table of Resources 

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));

        // Every join below is a left join. A resource with no depreciation, cost, lease, owner,
        // site or purchase data still yields its Resources row, with those tables absent. This
        // array serves as both sides of the RESOURCEID joins and as the left side of the
        // SystemInfo join.
        String[] resourceId = { "RESOURCEID" };

        //join resource and depreciation detail
        Join depDetail = new Join("Resources", "DepreciationDetails", new String[]{"DEPRECIATIONID"}, new String[]{"DEPRECIATIONID"}, Join.LEFT_JOIN );
        sqImpl.addJoin(depDetail);

        //join depreciation detail and depreciation type
        String[] depriciationTypeId = { "DEPRECIATIONTYPEID" };
        Join depTypeJoin = new Join("DepreciationDetails", "DepreciationType", depriciationTypeId , depriciationTypeId, Join.LEFT_JOIN );
        sqImpl.addJoin(depTypeJoin );

        // Join resource and resource cost table
        Join resCostJoin = new Join("Resources", "ResourceCost", resourceId, resourceId, Join.LEFT_JOIN);
        sqImpl.addJoin(resCostJoin);

        //Join resource and ResourceLease
        Join join = new Join("Resources", "ResourceLease", resourceId, resourceId, Join.LEFT_JOIN);
        sqImpl.addJoin(join);

        // Join resource and resource state table
        String[] resourceStateId = { "RESOURCESTATEID" };
        Join join_state = new Join("Resources", "ResourceState", resourceStateId, resourceStateId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_state);

        // Join resource and component definition definition
        String[] componentId = { "COMPONENTID" };
        Join join_compDef = new Join("Resources", "ComponentDefinition", componentId, componentId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_compDef);

        // Join component definition and component type definition
        String[] componentTypeId = { "COMPONENTTYPEID" };
        Join join_compType = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_compType);

        // Join Component type and resource type defnition
        String[] resourceTypeId = { "RESOURCETYPEID" };
        Join join_resourceType = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_resourceType);

        // Join Component type and resource category defnition
        String[] resourceCategoryId = { "RESOURCECATEGORYID" };
        Join join_resourceCategory = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_resourceCategory);

        //join resource and AssetOwner
        Join join_AssetOwner = new Join("Resources", "ResourceOwner", resourceId, resourceId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_AssetOwner);

        //join AssetOwner and AssetToAsset
        String[] assetOwnerId = {"RESOURCEOWNERID"};
        Join join_AssetToAsset = new Join("ResourceOwner", "ResourceAssociation", assetOwnerId, assetOwnerId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_AssetToAsset);

        //join AssetToAsset and Resources
        String[] associatedToResourceId = {"ASSTTORESOURCEID"};
        // ResourceAssociation.ASSTTORESOURCEID points back into Resources. The alias
        // "AssetToAssetResource" keeps this second copy of Resources apart from the base table,
        // and its columns are selected under that alias.
        Join join_Resources = new Join("ResourceAssociation", "Resources", associatedToResourceId, resourceId , "ResourceAssociation" , "AssetToAssetResource", Join.LEFT_JOIN);
        sqImpl.addJoin(join_Resources);
        
        //join AssetOwner and SdUser
        String[] userId = {"USERID"};
        Join join_sdUser = new Join("ResourceOwner", "SDUser", userId, userId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_sdUser);

        //join sdUser and aaaUser
        String[] user_Id = {"USER_ID"};
        // SDUser.USERID is matched to AaaUser.USER_ID.
        Join join_aaaUser = new Join("SDUser", "AaaUser", userId, user_Id, Join.LEFT_JOIN);
        sqImpl.addJoin(join_aaaUser);

        //join resource and site definition
        String[] siteId = { "SITEID" };
        Join join_site = new Join("Resources", "SiteDefinition", siteId, siteId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_site);

        //join SiteDefinition and SDOrganization
        String[] baseTableColumns3 = { "SITEID" };
        String[] referencedTableColumns3 = { "ORG_ID" };
        // SiteDefinition.SITEID is matched against SDOrganization.ORG_ID, not a SITEID column, so
        // a site's id is used as its organization id.
        Join join3 = new Join("SiteDefinition", "SDOrganization", baseTableColumns3, referencedTableColumns3, Join.LEFT_JOIN);
        sqImpl.addJoin(join3);

        //join siteDefinition and RegionDefinition
        String[] regionId = { "REGIONID" };
        Join join_region = new Join("SiteDefinition", "RegionDefinition", regionId, regionId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_region);
         
        //join ResourcesOwners and DepartmentDefinition
        String[] deptId = { "DEPTID" };
        Join join_dept = new Join("ResourceOwner", "DepartmentDefinition", deptId, deptId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_dept);
        
        //join DepartmentDefinition and the site of the department
        String[] deptSiteId = { "SITEID" };
        // A second join to SDOrganization, for the department's site. It is aliased "deptSite" so
        // it does not clash with the SDOrganization row joined from SiteDefinition. It reuses
        // referencedTableColumns3, so DepartmentDefinition.SITEID is matched to ORG_ID.
        Join join_dept_site = new Join("DepartmentDefinition", "SDOrganization", deptSiteId, referencedTableColumns3, "DepartmentDefinition" , "deptSite", Join.LEFT_JOIN);
        sqImpl.addJoin(join_dept_site);


             
        //join resources and workstation
        String[] workstationId = { "WORKSTATIONID" };
        // Resources.RESOURCEID is matched to SystemInfo.WORKSTATIONID, so a workstation's resource
        // id is its workstation id. isWorkstation relies on the same rule.
        Join join_workstation = new Join("Resources", "SystemInfo", resourceId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_workstation);    
        
        //join resources and chassistypes
        sqImpl.addJoin(new Join("Resources", "ChassisTypes", new String[]{"CHASSISTYPEID"}, new String[]{"ID"}, Join.LEFT_JOIN));

        //join resources and PurchaseLot
        String[] PurchaselotID = { "PURCHASELOTID" };
        Join join_purchaseslot = new Join("Resources", "PurchaseLot", PurchaselotID, PurchaselotID, Join.LEFT_JOIN);
        sqImpl.addJoin(join_purchaseslot);

        //purchaseLot and purchaseOrderItems
        String[] PurchaseorderItemid = { "PURCHASEORDERITEMID"};
        Join join_purchaseorderitem=new Join("PurchaseLot", "PurchaseOrderItem", PurchaseorderItemid , PurchaseorderItemid, Join.LEFT_JOIN);
        sqImpl.addJoin(join_purchaseorderitem);

        //purchaseOrderItems and purchaseorder
        String[] purchaseorderid = { "PURCHASEORDERID" };
        Join join_purchaseorder=new Join("PurchaseOrderItem", "PurchaseOrder", purchaseorderid , purchaseorderid, Join.LEFT_JOIN);
        sqImpl.addJoin(join_purchaseorder);
        

        //Join Resources and NetworkInfo
        resourceId = new String[]{"RESOURCEID"};
        String[] wsId =  new String[]{"WORKSTATIONID"};
        // NetworkInfo is keyed by WORKSTATIONID, which is matched to the resource id.
        Join join_netWork =new Join("Resources", "NetworkInfo", resourceId, wsId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_netWork);
        //to get the cost of the resource
        Join join_cost = new Join("Resources", "ResourceToCost", resourceId, resourceId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_cost);

        //Join Resources and Barcodes
        String[] barcodeId =  new String[]{"BARCODEID"};
        Join join_barcode =new Join("Resources", "Barcodes", barcodeId, barcodeId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_barcode);
        
        // Create the criteria on resourceId
        Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"),
                rId, QueryConstants.EQUAL);

        // Add the criteria to the query
        sqImpl.setCriteria(criteria);

        // Add the columns to the query
        sqImpl.addSelectColumn(Column.getColumn("DepreciationType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("DepreciationDetails", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceCost", "*"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceLease", "*"));
        sqImpl.addSelectColumn(Column.getColumn("RegionDefinition", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceState", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceCategory", "*"));        
        sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AssetToAssetResource", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SDUser", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ChassisTypes", "*"));
        sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceToCost", "*"));
        sqImpl.addSelectColumn(Column.getColumn("Barcodes", "*"));
        sqImpl.addSelectColumn(Column.getColumn("PurchaseLot", "*"));
        sqImpl.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
        sqImpl.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
        // Selected under the deptSite alias, not as SDOrganization.
        sqImpl.addSelectColumn(Column.getColumn("deptSite", "*"));



        DataObject resourceDO = DataAccessUtil.getInstance().get(sqImpl);

        return resourceDO;
    }

	
	/** This method is used for getting user details of the Asset
	* @param resourceDO
	* @param request
	* @return ownerDetails
	*/
	public String getOwnerDetails(DataObject resourceDO, HttpServletRequest request) throws Exception
	{
		// Stays null when the DataObject is null or has no ResourceOwner table. Exceptions are
		// printed and swallowed, so the caller gets whatever text was built before the failure.
		String ownerDetails=null;
		try
		{
			if(resourceDO != null){
				if(resourceDO.containsTable("ResourceOwner"))
				{
					// A lease row takes precedence, so an owned and leased resource starts with
					// the leased label and any other owned resource starts with the assigned
					// label.
					if(resourceDO.containsTable("ResourceLease"))
						ownerDetails = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.resource.state.leased");
					else
						ownerDetails = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.resource.state.assigned");
					
					if(resourceDO.containsTable("ResourceOwner"))
					{
						boolean assgToUser = false;
						if(resourceDO.containsTable("AaaUser"))
						{
							Row aaaUserRow=resourceDO.getFirstRow("AaaUser");
							String firstName=(String)aaaUserRow.get("FIRST_NAME");
							// The name is HTML-encoded before the account-manager and VIP icon
							// helpers run. Only the user's own text is escaped, and any markup
							// those helpers add is kept as it is.
							firstName=XSSEncoder.getInstance().encodeHTML(firstName);
							// Icons are added only outside the asset-only build and only when an
							// SDUser row is present. The account-manager icon is added only under
							// an MSP license.
							if(!ServiceDeskUtil.getInstance().isAssetBuild() && resourceDO.containsTable("SDUser"))
							{
								Row sdRow=resourceDO.getFirstRow("SDUser");
								if(ServiceDeskUtil.getInstance().isMSPLicense()) {
									firstName=UserAdminUtil.getInstance().getAccMgrNameWithIcon(firstName , (Long)sdRow.get("USERID"));
								}
								Boolean isVIPUser = (Boolean)sdRow.get("ISVIPUSER");
								firstName=UserAdminUtil.getInstance().getRequesterNameWithVIPIcon(firstName , isVIPUser);
							}
							ownerDetails+=" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.resource.state.user")+" "+firstName;
							assgToUser = true;
						}
						if(resourceDO.containsTable("DepartmentDefinition"))
						{
							Row deptRow=resourceDO.getFirstRow("DepartmentDefinition");
							String deptName=(String)deptRow.get("DEPTNAME");
							deptName=XSSEncoder.getInstance().encodeHTML(deptName);
							// When a user was already named, the department follows in parentheses
							// after a colon, as in "<label> <user> Ann (<dept>: Sales)". Without a
							// user, the department label and name are appended plainly.
							if(assgToUser){
								ownerDetails+=" ("+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.dept")+": "+deptName+")";
							}
							else{
								ownerDetails+=" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.dept")+" "+deptName;
							}
						}
						if(resourceDO.containsTable("AssetToAssetResource"))
						{
							Row assetRow=resourceDO.getFirstRow("AssetToAssetResource");
							String assetName=XSSEncoder.getInstance().encodeHTML((String)assetRow.get("RESOURCENAME"));
							Long assetId=(Long) assetRow.get("RESOURCEID");
							String isPrintPreviewForDB = (String) request.getAttribute("isPrintPreview");
							String link = assetName;
							// In print preview the asset name stays plain text. Otherwise it links
							// to the asset's details page by its RESOURCEID.
							if(!"true".equals(isPrintPreviewForDB)) {
								link = "<a class=\"FontBlackLink\" href=\"ViewWSDetails.do?wsId="+assetId+"\">"+assetName+"</a>";
							}
							// This replaces the text built above instead of appending to it. A
							// resource associated with another asset therefore shows only the
							// associate message, with the asset name or link in place of {0}.
							ownerDetails = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.resource.state.associate");
							ownerDetails = ownerDetails.replace("{0}", link);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ownerDetails;
	}

	/** This method is used for getting all the states that can be assigned to the Asset
	* @return Hashtable of state id to display state
	*/
	public Hashtable getAllStates() throws Exception
	{
		Hashtable allStates = new Hashtable();
		// Every ResourceState row with no filter, keyed by RESOURCESTATEID with DISPLAYSTATE as
		// the value.
		allStates = dbUtils.getKeyValueListAsHashtable("ResourceState", null, "RESOURCESTATEID", "DISPLAYSTATE" );
		return allStates;
	}

	/**
	 * Follows component to component type to resource category. Returns true only when the
	 * category name is exactly "IT", compared case-sensitively. A null id returns false without
	 * querying.
	 */
	public boolean isITResource(Long componentId) throws Exception
	{
		if(componentId!=null)
		{
			DataObject componentDO = getAllProducts();
			DataObject componentTypeDO = getComponentTypes();

			Row componentRow = componentDO.getRow("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),componentId,QueryConstants.EQUAL));
			Long componentTypeId = componentRow.getLong("COMPONENTTYPEID");

			// The component type, resource category and resource type rows are all read from the
			// DataObject returned by getComponentTypes.
			Row componentTypeRow = componentTypeDO.getRow("ComponentType",new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),componentTypeId,QueryConstants.EQUAL));
			Long resourceCategoryId = componentTypeRow.getLong("RESOURCECATEGORYID");

			Row resourceCategoryRow = componentTypeDO.getRow("ResourceCategory",new Criteria(Column.getColumn("ResourceCategory","RESOURCECATEGORYID"),resourceCategoryId,QueryConstants.EQUAL));
			String categoryName = resourceCategoryRow.getString("CATEGORY");

			if(categoryName.equals("IT"))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Follows component to component type to resource type. Returns true only when the type is
	 * exactly "Component". A null id returns false without querying.
	 */
	public boolean isComponent(Long componentId) throws Exception
	{
		if(componentId!=null)
		{
			DataObject componentDO = getAllProducts();
			DataObject componentTypeDO = getComponentTypes();

			Row componentRow = componentDO.getRow("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),componentId,QueryConstants.EQUAL));
			Long componentTypeId = componentRow.getLong("COMPONENTTYPEID");

			Row componentTypeRow = componentTypeDO.getRow("ComponentType",new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),componentTypeId,QueryConstants.EQUAL));
			Long resourceTypeId = componentTypeRow.getLong("RESOURCETYPEID");

			Row resourceTypeRow = componentTypeDO.getRow("ResourceType",new Criteria(Column.getColumn("ResourceType","RESOURCETYPEID"),resourceTypeId,QueryConstants.EQUAL));
			String resourceType = resourceTypeRow.getString("TYPE");

			if(resourceType.equals("Component"))
			{
				return true;
			}
		}
		return false;
	}

	/** This method returns the site id of the corresponding user
	* @param -> userId, deptId
	*/
	public Long getSiteId(Long userId,Long deptId) throws Exception{
		Long siteId = null;
		String[] columns = new String[]{"DEPTID"};
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		Join join = new Join("DepartmentDefinition","UserDepartment",columns, columns, Join.LEFT_JOIN);
		sqImpl.addJoin(join);
		// A null or non-positive id adds no filter. When both ids are skipped the query runs
		// without criteria, and the site of whichever department row comes first is returned.
		Criteria cri = null;
		if(userId != null && userId>0){
			cri = new Criteria (Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL);
		}
		if(deptId != null && deptId>0){
			if(cri == null){
				cri = new Criteria (Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL);
			} else{
				cri = cri.and(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0);
			}
		}
		sqImpl.setCriteria(cri);
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));														
		DataObject userDeptDO = DataAccessUtil.getInstance().get(sqImpl);
		// A user in several departments yields only the first row's site. The result is null when
		// no department matches.
		if(userDeptDO.containsTable("DepartmentDefinition")){
			Row deptRow = userDeptDO.getFirstRow("DepartmentDefinition");
			siteId = (Long) deptRow.get("SITEID");
		}
		return siteId;
	}

	/** This method returns the dataobject containing the site,department id of the corresponding user
	* @param -> userId, siteId
	*/
	
	public DataObject getUserDepartment(Long userId,Long siteId) throws Exception{
		
		String[] columns = new String[]{"DEPTID"};
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("UserDepartment"));
		Join join = new Join("UserDepartment","DepartmentDefinition",columns, columns, Join.LEFT_JOIN);
		sqImpl.addJoin(join);
		String[] siteColumn1 = {"SITEID"};
		String[] siteColumn2 = {"ORG_ID"};
		Join join_SiteDetails = new Join("DepartmentDefinition", "SDOrganization", siteColumn1, siteColumn2, Join.LEFT_JOIN);
		sqImpl.addJoin(join_SiteDetails);

		// Same filtering rule as getSiteId: a null or non-positive userId or siteId is ignored,
		// and with both ignored every user-department pairing is returned.
		Criteria cri = null;
		if(userId != null && userId>0){
			cri = new Criteria (Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL);
		}
		if(siteId != null && siteId>0){
			if(cri == null){
				cri = new Criteria (Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
			} else{
				cri = cri.and(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0);
			}
		}
		sqImpl.setCriteria(cri);
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));														
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));														
		
		return DataAccessUtil.getInstance().get(sqImpl);
	}

	
	public Long getDepartmentIdForUser(Long userId) throws Exception
	{
		Long deptId =null;
		String[] columns = new String[]{"DEPTID"};
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("UserDepartment"));
		Join join = new Join("UserDepartment","DepartmentDefinition",columns, columns, Join.LEFT_JOIN);
		sqImpl.addJoin(join);
		sqImpl.setCriteria(new Criteria(Column.getColumn("UserDepartment","USERID"), userId,QueryConstants.EQUAL));
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));														
		DataObject userDeptDO = DataAccessUtil.getInstance().get(sqImpl);
		// Returns only the first department's id for a user who belongs to more than one, and null
		// when the user has none.
		if(userDeptDO.containsTable("DepartmentDefinition")){
			Row deptRow = userDeptDO.getFirstRow("DepartmentDefinition");
			deptId = (Long) deptRow.get("DEPTID");
		}
		return deptId;
	}

	
	public Long getSiteIdForDepartment(Long deptId) throws Exception
	{
		Long siteId =null;
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));														
		sqImpl.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"), deptId,QueryConstants.EQUAL));
		DataObject siteDO = DataAccessUtil.getInstance().get(sqImpl);
		if(siteDO.containsTable("DepartmentDefinition")){
			Row deptRow = siteDO.getFirstRow("DepartmentDefinition");
			siteId = (Long) deptRow.get("SITEID");
		}
		return siteId;
	}

	/** This method returns the siteid for the corresponding site name
	* @param -> siteName
	*/
	public Long getSiteId(String siteName) throws Exception{
		// Delegates the name-to-id lookup entirely to CommonAssetUtil.
		return CommonAssetUtil.getInstance().getSiteId(siteName);
	}

	public String isADUsersImported()
	{
		String result = null;
		try 
		{
			Criteria crit = new Criteria(Column.getColumn("ADConfig","PARAMETER"), "LAST_IMPORTED_AT",QueryConstants.EQUAL);
			DataObject importDO = DataAccessUtil.getInstance().get("ADConfig", crit);
			if (!importDO.isEmpty()) {
			    String importTimeStr = (String)importDO.getFirstValue("ADConfig","PARAMVALUE");
			    // A stored value of "0" means no import has run and yields null. Any other value
			    // is read as epoch milliseconds, so "86400000" prints as one day after 1 January
			    // 1970 in the server's default time zone.
			    if (!"0".equals(importTimeStr.trim())) {
				result = new Date(new Long(importTimeStr).longValue()).toString();
			    }
			}
		}
		catch(Exception e)
		{
			// A missing or unparsable value ends here, and the method returns null instead of
			// throwing.
			logger.log(Level.INFO,"Exception while getting Last AD Import Info");
		    e.printStackTrace();
		}
		return result;
	}

	
	/**
	 * This method is used to getting the product details for a specific products
	 * @param productID
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject getProductDetails(Long productID) throws Exception
	{
		logger.entering("ProductDefAction", "getProductDetails",productID);
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "MANUFACTURERNAME"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "PARTNO"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMMENTS"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COST"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "DEPRECIATIONID"));
		sq.addSelectColumn(Column.getColumn("DepreciationDetails", "*"));
		sq.addSelectColumn(Column.getColumn("DepreciationType", "*"));
		sq.addSelectColumn(Column.getColumn("ComponentVendor", "*"));
		sq.addSelectColumn(Column.getColumn("VendorDefinition", "NAME"));
		sq.addSelectColumn(Column.getColumn("VendorDefinition", "VENDORID"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"));
		sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sq.addSelectColumn(Column.getColumn("ComponentType", "*"));
		String[] componentId = new String[]{"COMPONENTID"};
		// The depreciation tables are joined only when there is no SCP license.
		if(!ServiceDeskUtil.getInstance().isSCPLicense()){
			Join depDetail = new Join("ComponentDefinition","DepreciationDetails",new String[] {"DEPRECIATIONID"},new String[] {"DEPRECIATIONID"},Join.LEFT_JOIN);
			sq.addJoin(depDetail);
			String[] depriciationTypeId = new String[] {"DEPRECIATIONTYPEID"};
			Join depTypeJoin = new Join("DepreciationDetails","DepreciationType",depriciationTypeId,depriciationTypeId, Join.LEFT_JOIN);
			sq.addJoin(depTypeJoin);
		}
		Join compDefSWJoin = new Join("ComponentDefinition","ComponentDefinitionSoftware",componentId, componentId, Join.LEFT_JOIN);
		sq.addJoin(compDefSWJoin);
		String[] componentTypeId = new String[] {"COMPONENTTYPEID"};
		Join componentTypeJoin = new Join("ComponentDefinition","ComponentType",componentTypeId, componentTypeId, Join.LEFT_JOIN);
		sq.addJoin(componentTypeJoin);
		String[] softwareId = new String[] {"SOFTWAREID"};
		Join swJoin = new Join("ComponentDefinitionSoftware","SoftwareList",softwareId, softwareId, Join.LEFT_JOIN);
		sq.addJoin(swJoin);

		Join compVendorJoin = new Join("ComponentDefinition","ComponentVendor",componentId,componentId,Join.LEFT_JOIN);
		sq.addJoin(compVendorJoin);
		
		String[] vendorId = new String[] {"VENDORID"};
		Join vendorDefJoin = new Join("ComponentVendor","VendorDefinition",vendorId,vendorId,Join.LEFT_JOIN);
		sq.addJoin(vendorDefJoin);
	
		// A null id sets no criteria, so every product is fetched. The result must still hold at
		// least one ComponentDefinition row, or the method throws.
		if(productID!=null)
		{
			Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), productID, QueryConstants.EQUAL); 	
			sq.setCriteria(criteria);
			
		}	
		DataObject prodDO = DataAccessUtil.getInstance().get(sq);
		if(!prodDO.isEmpty() && prodDO.containsTable("ComponentDefinition"))
		{
			logger.exiting("ProductDefAction", "getProductDetails", prodDO);
			return prodDO;
			
		}
		// An empty result is reported as an exception with the no-data error code, never as null
		// or an empty DataObject.
		ServiceDeskException sde = new ServiceDeskException("Product does not exist.");
		sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
		throw sde;
	}

	/**
	 * This method is used to getting the product details for a specific products
	 * @param productID
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject getProductDetailsForAssetAddForm(Long productID) throws Exception
	{
		logger.entering("ProductDefAction", "getProductDetailsForAssetAddForm",productID);
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "MANUFACTURERNAME"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "PARTNO"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMMENTS"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COST"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "DEPRECIATIONID"));
		sq.addSelectColumn(Column.getColumn("DepreciationDetails", "*"));
		sq.addSelectColumn(Column.getColumn("DepreciationType", "*"));
		sq.addSelectColumn(Column.getColumn("ComponentVendor", "*"));
		sq.addSelectColumn(Column.getColumn("VendorDefinition", "VENDORID"));
		sq.addSelectColumn(Column.getColumn("VendorDefinition", "NAME"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"));
		sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sq.addSelectColumn(Column.getColumn("ComponentType", "*"));
		String[] componentId = new String[]{"COMPONENTID"};
		// The depreciation joins are added here regardless of license, which differs from
		// getProductDetails.
		Join depDetail = new Join("ComponentDefinition","DepreciationDetails",new String[] {"DEPRECIATIONID"},new String[] {"DEPRECIATIONID"},Join.LEFT_JOIN);
		sq.addJoin(depDetail);
		
		String[] depriciationTypeId = new String[] {"DEPRECIATIONTYPEID"};
		Join depTypeJoin = new Join("DepreciationDetails","DepreciationType",depriciationTypeId,depriciationTypeId, Join.LEFT_JOIN);
		sq.addJoin(depTypeJoin);

		Join compDefSWJoin = new Join("ComponentDefinition","ComponentDefinitionSoftware",componentId, componentId, Join.LEFT_JOIN);
		sq.addJoin(compDefSWJoin);
		String[] componentTypeId = new String[] {"COMPONENTTYPEID"};
		Join componentTypeJoin = new Join("ComponentDefinition","ComponentType",componentTypeId, componentTypeId, Join.LEFT_JOIN);
		sq.addJoin(componentTypeJoin);
		String[] softwareId = new String[] {"SOFTWAREID"};
		Join swJoin = new Join("ComponentDefinitionSoftware","SoftwareList",softwareId, softwareId, Join.LEFT_JOIN);
		sq.addJoin(swJoin);

		Join compVendorJoin = new Join("ComponentDefinition","ComponentVendor",componentId,componentId,Join.LEFT_JOIN);
		sq.addJoin(compVendorJoin);

		String[] vendorId = new String[] {"VENDORID"};
		Join vendorDefJoin = new Join("ComponentVendor","VendorDefinition", vendorId,vendorId,Join.LEFT_JOIN);
		sq.addJoin(vendorDefJoin);

		Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), productID, QueryConstants.EQUAL); 	
		sq.setCriteria(criteria);
		
		DataObject prodDO = DataAccessUtil.getInstance().get(sq);
		// A null id returns the result even when it is empty, which differs from
		// getProductDetails. A non-null id with no match still throws.
		if((!prodDO.isEmpty() && prodDO.containsTable("ComponentDefinition")) || (productID == null))
		{
			logger.exiting("ProductDefAction", "getProductDetailsForAssetAddForm", prodDO);
			return prodDO;
			
		}
		ServiceDeskException sde = new ServiceDeskException("Product does not exist.");
		sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
		throw sde;
	}

	public boolean isSWLicense(Long resourceId) throws Exception
	{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
		Criteria c = new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"),resourceId,QueryConstants.EQUAL);
		sqImpl.setCriteria(c);
		sqImpl.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
		DataObject dO = DataAccessUtil.getInstance().get(sqImpl);
		// True when at least one SoftwareLicenses row carries this RESOURCEID.
		if(dO.containsTable("SoftwareLicenses"))
			return true;
		else
			return false;
	}

    /**
     * Returns the PURCHASEORDERID linked to the resource through its purchase lot and order item,
     * or -1 when no order item is found. If several rows come back, only the first is used.
     */
    public Long getPONumber(Long licenseId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
        String[] poLotId = {"PURCHASELOTID"};
        Join purchaseLot = new Join("Resources", "PurchaseLot", poLotId, poLotId, Join.LEFT_JOIN);
        sql.addJoin(purchaseLot);
        String[] poItemId = {"PURCHASEORDERITEMID"};
        Join purchaseExtId = new Join("PurchaseLot", "PurchaseOrderItem", poItemId, poItemId, Join.LEFT_JOIN);
        sql.addJoin(purchaseExtId);
        sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID"));
        sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"));
        sql.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("PurchaseOrderItem")) {
            return (Long) dObject.getFirstRow("PurchaseOrderItem").get("PURCHASEORDERID");
        }
        return -1L;
    }

    /**
     * Returns an empty string for null or non-positive IDs, which includes the -1 that getPONumber
     * returns. An empty string also comes back when no PurchaseOrder row matches.
     */
    public String getPOCustomNumber(Long poID) throws Exception {
        String poCusNumber = "";
        if (poID != null && poID != -1 && poID > 0) {
            DataObject dObj = DataAccessUtil.getInstance().get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, QueryConstants.EQUAL));
            if (dObj != null && !dObj.isEmpty() && dObj.containsTable("PurchaseOrder")) {
                poCusNumber = (String) dObj.getFirstRow("PurchaseOrder").get("POCUSTOMID");
            }
        }
        return poCusNumber;
    }

    public String removeDomainPrefix(String loginName) throws Exception {
        if (loginName != null && loginName.lastIndexOf("\\") != -1) {
            loginName = loginName.substring(loginName.lastIndexOf("\\") + 1, loginName.length());
        }
        return loginName;
    }

    /**
     * Counts local calendar-day boundaries crossed, not elapsed 24-hour periods. With a UTC zone,
     * 23:00 on one day to 01:00 the next gives 1, and 01:00 to 23:00 on the same day gives 0. The
     * result is negative when date2 is earlier than date1.
     */
    public int printDiff(Date date1, Date date2, String fmt, TimeZone tz) {
        Calendar cal1 = null;
        Calendar cal2 = null;
        if (tz == null) {
            cal1 = Calendar.getInstance();
            cal2 = Calendar.getInstance();
        } else {
            cal1 = Calendar.getInstance(tz);
            cal2 = Calendar.getInstance(tz);
        }
        //first date
        cal1.setTime(date1);
        // Each date gets the zone and DST offset in force at its own instant, so dates on either
        // side of a DST switch are each moved to their own local wall-clock time before being
        // divided into days.
        long ldate1 = date1.getTime() + cal1.get(Calendar.ZONE_OFFSET) +
                cal1.get(Calendar.DST_OFFSET);
        //second date
        cal2.setTime(date2);
        long ldate2 = date2.getTime() + cal2.get(Calendar.ZONE_OFFSET) +
                cal2.get(Calendar.DST_OFFSET);
        //hour(int) in date1
        int hr1 = (int) (ldate1 / 3600000); //60*60*1000
        //hour(int) in date2
        int hr2 = (int) (ldate2 / 3600000);
        //# of days elapsed since the epoch, in local time
        int days1 = hr1 / 24;
        int days2 = hr2 / 24;
        int dateDiff = days2 - days1;
        return dateDiff;
    }

    /**
     * Only moves the Resources row's SITEID when isUpdateResLocOnly is set. Bookings and software
     * sites are updated in every case.
     */
    public void handleSiteChange(Long resourceId, Long siteId, Long previousSite, boolean isUpdateResLocOnly, boolean isCiHistoryForParentNeeded) throws Exception {
        Long regionId = null;
        if (siteId != null) {
            regionId = CommonAssetUtil.getInstance().getRegionID(siteId);
        }
        if (isUpdateResLocOnly) {
            Criteria cr = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
            DataObject resLocationDo = DataAccessUtil.getInstance().get("Resources", cr);
            if (resLocationDo.containsTable("Resources")) {
                Row resourceLocationRow = resLocationDo.getFirstRow("Resources");
                resourceLocationRow.set("SITEID", siteId);
                resLocationDo.updateRow(resourceLocationRow);
                ResourcesUtil.getInstance().update(resLocationDo);
            }
        }
        //AssetBooking
        AssetBookingUtil.getInstance().checkAndUpdateBookings(resourceId, true, false);
        //Software
        CMDBUtil.getInstance().updateSiteForSoftware(siteId, resourceId);
        if (isCiHistoryForParentNeeded) {
            Long ciId = CMDBUtil.getInstance().getConfigurationItemID(resourceId);
            ArrayList array = new ArrayList();
            // The new site goes first and the previous site second. handleAddDeleteCIhistory
            // receives the two in this order.
            array.add(siteId);
            array.add(previousSite);
            CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciId, "SDOrganization", 2, null, array, null);
        }
        // Each associated resource recurses with both flags forced to true. Its row is always
        // rewritten and its CI history always logged, whatever the top-level call asked for. The
        // same siteId and previousSite pass down to every level.
        List associatedResources = getImmediateAssociatedResources(resourceId, previousSite);
        for (int i = 0; i < associatedResources.size(); i++) {
            Long rId = (Long) associatedResources.get(i);
            handleSiteChange(rId, siteId, previousSite, true, true);
        }
    }

    /**
     * Returns null when no SystemInfo row carries the tag. If several rows do, the first row's
     * WORKSTATIONID is returned.
     */
    public Long getWorkStationIdWithServiceTag(String serviceTag) throws Exception {
        Long wsId = null;
        Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), serviceTag, QueryConstants.EQUAL, false);
        DataObject siDO = DataAccessUtil.getInstance().get("SystemInfo", criteria);
        if (siDO.containsTable("SystemInfo")) {
            Row siRow = siDO.getFirstRow("SystemInfo");
            wsId = (Long) siRow.get("WORKSTATIONID");
        }
        return wsId;
    }

    public SelectQueryImpl createDynamicGroupSQL() throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Resources"));
        String[] resourceId = {"RESOURCEID"};
        Join join = new Join("Resources", "ResourceLease", resourceId, resourceId, Join.LEFT_JOIN);
        sqImpl.addJoin(join);
        String[] resourceStateId = {"RESOURCESTATEID"};
        Join join_state = new Join("Resources", "ResourceState", resourceStateId, resourceStateId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_state);
        String[] vendorId = {"VENDORID"};
        Join join_vendor = new Join("Resources", "VendorDefinition", vendorId, vendorId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_vendor);
        String[] componentId = {"COMPONENTID"};
        Join join_compDef = new Join("Resources", "ComponentDefinition", componentId, componentId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_compDef);
        String[] componentTypeId = {"COMPONENTTYPEID"};
        Join join_compType = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_compType);
        Join join_AssetOwner = new Join("Resources", "ResourceOwner", resourceId, resourceId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_AssetOwner);
        String[] assetOwnerId = {"RESOURCEOWNERID"};
        Join join_AssetToAsset = new Join("ResourceOwner", "ResourceAssociation", assetOwnerId, assetOwnerId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_AssetToAsset);
        String[] asstToResourceId = {"ASSTTORESOURCEID"};
        // Resources is joined a second time under the alias AssetToAssetResource. This keeps the
        // associated asset's columns apart from those of the main Resources table. Filters meant
        // for the associated asset must use this alias.
        Join join_Resources = new Join("ResourceAssociation", "Resources", asstToResourceId, resourceId, "ResourceAssociation", "AssetToAssetResource", Join.LEFT_JOIN);
        sqImpl.addJoin(join_Resources);
        String[] userId = {"USERID"};
        Join join_sdUser = new Join("ResourceOwner", "SDUser", userId, userId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_sdUser);
        String[] user_Id = {"USER_ID"};
        // SDUser.USERID is matched to AaaUser.USER_ID. The column names differ between the two
        // tables.
        Join join_aaaUser = new Join("SDUser", "AaaUser", userId, user_Id, Join.LEFT_JOIN);
        sqImpl.addJoin(join_aaaUser);
        String[] deptId = {"DEPTID"};
        Join join_dept = new Join("ResourceOwner", "DepartmentDefinition", deptId, deptId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_dept);
        String[] siteId = {"SITEID"};
        Join join_site = new Join("Resources", "SiteDefinition", siteId, siteId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_site);
        String[] orgId = {"ORG_ID"};
        // SITEID on SiteDefinition is matched against ORG_ID, so a site's id and its organization
        // id are the same value.
        Join join_site_name = new Join("SiteDefinition", "SDOrganization", siteId, orgId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_site_name);
        String[] regionId = {"REGIONID"};
        Join join_region = new Join("SiteDefinition", "RegionDefinition", regionId, regionId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_region);
        String[] workstationId = {"WORKSTATIONID"};
        // SystemInfo is keyed by WORKSTATIONID and matched to Resources.RESOURCEID, so a
        // workstation's id is the same as its resource id. NetworkInfo is joined the same way.
        Join join_SystemInfo = new Join("Resources", "SystemInfo", resourceId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_SystemInfo);
        String[] domainId = {"DOMAINID"};
        Join join_SystemInfoDomain = new Join("SystemInfo", "SystemInfoDomain", workstationId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_SystemInfoDomain);
        Join join_Domain = new Join("SystemInfoDomain", "DomainInfo", domainId, domainId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_Domain);
        Join join_MemInfo = new Join("SystemInfo", "MemoryInfo", workstationId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_MemInfo);
        Join join_OsInfo = new Join("SystemInfo", "OsInfo", workstationId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_OsInfo);
        Join join_ProcessorInfo = new Join("SystemInfo", "ProcessorInfo", workstationId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_ProcessorInfo);
        Join join_MonitorInfo = new Join("SystemInfo", "MonitorInfo", workstationId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_MonitorInfo);
        Join join_MouseInfo = new Join("SystemInfo", "MouseInfo", workstationId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_MouseInfo);
        Join join_KeyboardInfo = new Join("SystemInfo", "KeyboardInfo", workstationId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_KeyboardInfo);
        Join join_networkInfo = new Join("Resources", "NetworkInfo", resourceId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_networkInfo);
        // Only RESOURCEID is selected. The joins are there so that criteria added by the caller
        // can refer to any of the joined tables.
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        return sqImpl;
    }

    public SelectQueryImpl createDynamicGroupSQLByGroup() throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Resources"));
        String[] resourceId = {"RESOURCEID"};
        Join join = new Join("Resources", "ResourceLease", resourceId, resourceId, Join.LEFT_JOIN);
        sqImpl.addJoin(join);
        String[] resourceStateId = {"RESOURCESTATEID"};
        Join join_state = new Join("Resources", "ResourceState", resourceStateId, resourceStateId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_state);
        String[] vendorId = {"VENDORID"};
        Join join_vendor = new Join("Resources", "VendorDefinition", vendorId, vendorId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_vendor);
        String[] componentId = {"COMPONENTID"};
        Join join_compDef = new Join("Resources", "ComponentDefinition", componentId, componentId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_compDef);
        String[] componentTypeId = {"COMPONENTTYPEID"};
        // This differs from createDynamicGroupSQL: ComponentType is joined on Resources.ENTITY_ID
        // here rather than through ComponentDefinition, so the two queries can name different
        // types for the same asset.
        Join join_compType = new Join("Resources", "ComponentType", new String[]{"ENTITY_ID"}, componentTypeId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_compType);
        Join join_AssetOwner = new Join("Resources", "ResourceOwner", resourceId, resourceId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_AssetOwner);
        String[] assetOwnerId = {"RESOURCEOWNERID"};
        Join join_AssetToAsset = new Join("ResourceOwner", "ResourceAssociation", assetOwnerId, assetOwnerId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_AssetToAsset);
        String[] asstToResourceId = {"ASSTTORESOURCEID"};
        Join join_Resources = new Join("ResourceAssociation", "Resources", asstToResourceId, resourceId, "ResourceAssociation", "AssetToAssetResource", Join.LEFT_JOIN);
        sqImpl.addJoin(join_Resources);
        String[] userId = {"USERID"};
        Join join_sdUser = new Join("ResourceOwner", "SDUser", userId, userId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_sdUser);
        String[] user_Id = {"USER_ID"};
        Join join_aaaUser = new Join("SDUser", "AaaUser", userId, user_Id, Join.LEFT_JOIN);
        sqImpl.addJoin(join_aaaUser);
        String[] deptId = {"DEPTID"};
        Join join_dept = new Join("ResourceOwner", "DepartmentDefinition", deptId, deptId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_dept);
        String[] siteId = {"SITEID"};
        Join join_site = new Join("Resources", "SiteDefinition", siteId, siteId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_site);
        String[] orgId = {"ORG_ID"};
        Join join_site_name = new Join("SiteDefinition", "SDOrganization", siteId, orgId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_site_name);
        String[] regionId = {"REGIONID"};
        Join join_region = new Join("SiteDefinition", "RegionDefinition", regionId, regionId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_region);
        String[] workstationId = {"WORKSTATIONID"};
        Join join_SystemInfo = new Join("Resources", "SystemInfo", resourceId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_SystemInfo);
        String[] domainId = {"DOMAINID"};
        Join join_SystemInfoDomain = new Join("SystemInfo", "SystemInfoDomain", workstationId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_SystemInfoDomain);
        Join join_Domain = new Join("SystemInfoDomain", "DomainInfo", domainId, domainId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_Domain);
        Join join_MemInfo = new Join("SystemInfo", "MemoryInfo", workstationId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_MemInfo);
        Join join_OsInfo = new Join("SystemInfo", "OsInfo", workstationId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_OsInfo);
        Join join_ProcessorInfo = new Join("SystemInfo", "ProcessorInfo", workstationId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_ProcessorInfo);
        Join join_MonitorInfo = new Join("SystemInfo", "MonitorInfo", workstationId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_MonitorInfo);
        Join join_MouseInfo = new Join("SystemInfo", "MouseInfo", workstationId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_MouseInfo);
        Join join_KeyboardInfo = new Join("SystemInfo", "KeyboardInfo", workstationId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_KeyboardInfo);
        Join join_networkInfo = new Join("Resources", "NetworkInfo", resourceId, workstationId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_networkInfo);
        Column c;
        sqImpl.addSelectColumn(new Column("Resources", "RESOURCEID", "ASSETID"));
        // The alias, table alias and column name are set again on the aggregate so result readers
        // can find it under the same names as a plain column. Each later column follows the same
        // pattern.
        c = new Column("Resources", "RESOURCEID", "ASSETID").maximum();
        c.setColumnAlias("CI_CIID");
        c.setTableAlias("Resources");
        c.setColumnName("RESOURCEID");
        sqImpl.addSelectColumn(c);
        c = new Column("Resources", "RESOURCENAME", "AssetName").maximum();
        c.setColumnAlias("AssetName");
        c.setTableAlias("Resources");
        c.setColumnName("RESOURCENAME");
        sqImpl.addSelectColumn(c);
        // Rows are sorted on the aggregated AssetName, which is the only value the sort can use
        // once rows are grouped.
        SortColumn sc = new SortColumn(c, true);
        sqImpl.addSortColumn(sc);
        c = new Column("ResourceLease", "RESOURCEID", "IsLeased").maximum();
        c.setColumnAlias("IsLeased");
        c.setTableAlias("ResourceLease");
        c.setColumnName("RESOURCEID");
        sqImpl.addSelectColumn(c);
        c = new Column("ResourceLease", "ENDTIME", "LeaseEnd").maximum();
        c.setColumnAlias("LeaseEnd");
        c.setTableAlias("ResourceLease");
        c.setColumnName("ENDTIME");
        sqImpl.addSelectColumn(c);
        c = new Column("ComponentDefinition", "COMPONENTNAME", "ProductName").maximum();
        c.setColumnAlias("ProductName");
        c.setTableAlias("ComponentDefinition");
        c.setColumnName("COMPONENTNAME");
        sqImpl.addSelectColumn(c);
        c = new Column("AssetToAssetResource", "RESOURCEID", "OwnerResourceId").maximum();
        c.setColumnAlias("OwnerResourceId");
        c.setTableAlias("AssetToAssetResource");
        c.setColumnName("RESOURCEID");
        sqImpl.addSelectColumn(c);
        c = new Column("AssetToAssetResource", "RESOURCENAME", "AssociatedTo").maximum();
        c.setColumnAlias("AssociatedTo");
        c.setTableAlias("AssetToAssetResource");
        c.setColumnName("RESOURCENAME");
        sqImpl.addSelectColumn(c);
        c = new Column("DepartmentDefinition", "DEPTID").maximum();
        c.setColumnAlias("DEPTID");
        c.setTableAlias("DepartmentDefinition");
        c.setColumnName("DEPTID");
        sqImpl.addSelectColumn(c);
        c = new Column("DepartmentDefinition", "DEPTNAME", "Department").maximum();
        c.setColumnAlias("Department");
        c.setTableAlias("DepartmentDefinition");
        c.setColumnName("DEPTNAME");
        sqImpl.addSelectColumn(c);
        c = Column.getColumn("SDOrganization", "ORG_ID").maximum();
        c.setColumnName("ORG_ID");
        c.setTableAlias("SDOrganization");
        sqImpl.addSelectColumn(c);
        c = new Column("SDOrganization", "NAME", "Site").maximum();
        c.setColumnAlias("Site");
        c.setTableAlias("SDOrganization");
        c.setColumnName("NAME");
        sqImpl.addSelectColumn(c);
        c = new Column("AaaUser", "USER_ID", "AllocatedTo").maximum();
        c.setColumnAlias("AllocatedTo");
        c.setTableAlias("AaaUser");
        c.setColumnName("USER_ID");
        sqImpl.addSelectColumn(c);
        c = new Column("AaaUser", "FIRST_NAME", "User").maximum();
        c.setColumnAlias("User");
        c.setTableAlias("AaaUser");
        c.setColumnName("FIRST_NAME");
        sqImpl.addSelectColumn(c);
        c = new Column("ResourceState", "DISPLAYSTATE", "AssetState").maximum();
        c.setColumnAlias("AssetState");
        c.setTableAlias("ResourceState");
        c.setColumnName("DISPLAYSTATE");
        sqImpl.addSelectColumn(c);
        c = new Column("ComponentType", "COMPONENTTYPENAME", "ComponentType").maximum();
        c.setColumnAlias("ComponentType");
        c.setTableAlias("ComponentType");
        c.setColumnName("COMPONENTTYPENAME");
        sqImpl.addSelectColumn(c);
        c = new Column("Resources", "ENTITY_ID", "AssetEntityID").maximum();
        c.setColumnAlias("AssetEntityID");
        c.setTableAlias("Resources");
        c.setColumnName("ENTITY_ID");
        sqImpl.addSelectColumn(c);
        // Grouping on RESOURCEID alone is valid only because every other selected column is
        // wrapped in maximum(). One-to-many joins such as associations or network rows then
        // collapse into one row per resource.
        java.util.List list = new java.util.ArrayList(2);
        list.add(new Column("Resources", "RESOURCEID"));
        GroupByClause gbc = new GroupByClause(list);
        sqImpl.setGroupByClause(gbc);
        return sqImpl;
    }

    /**
     * Looks up state IDs by exact display names. If "Expired" or "Disposed" is absent, a null ID
     * goes into the criteria array. If a name appears twice, the last match wins.
     */
    public Criteria getRemovedAssetCriteria() throws Exception {
        Long disposedId = null;
        Long expiredId = null;
        java.util.ArrayList list = AssetUtil.getInstance().getResourceState();
        CommonListForm f = null;
        for (int i = 0; i < list.size(); i++) {
            f = (CommonListForm) list.get(i);
            if ("Expired".equals(f.getName())) {
                expiredId = new Long(f.getId());
            } else if ("Disposed".equals(f.getName())) {
                disposedId = new Long(f.getId());
            }
        }
        return new Criteria(new Column("Resources", "RESOURCESTATEID"), new Long[]{expiredId,disposedId}, QueryConstants.NOT_IN);
    }



    /**
     * Returns the name for the given ComponentType ID. Returns null when no row matches or when
     * the lookup fails; a failure is logged and not rethrown.
     */
    public String getComponentTypeByName(Long componentTypeID)
    {
    	String componentName = null;
        try {
        	Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"),componentTypeID,QueryConstants.EQUAL);
        	DataObject componentTypeDo = this.getAllComponentTypes();
        	componentName = (String) componentTypeDo.getValue("ComponentType", "COMPONENTTYPENAME", c);			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while get FQDN from host name: ");
			e.printStackTrace();
		}
		return componentName;
	}

    public static DataObject getAllComponentTypes() throws Exception
    {
    	return CommonAssetUtil.getInstance().getAllComponentTypes();
    }

    
    /**
     * All three tables are cached together under "ALLPRODUCTTYPESDO". Left joins keep component
     * types that have no resource type or category.
     */
    public DataObject getComponentTypes() throws Exception
    {
        DataObject productTypesDO = null;
        
        List tableNames = new ArrayList();
        tableNames.add("ComponentType");
        tableNames.add("ResourceType");
        tableNames.add("ResourceCategory");
        
        productTypesDO = (DataObject)CacheManager.getCacheRepository().getFromCache("ALLPRODUCTTYPESDO", tableNames, true);
        
        if(productTypesDO == null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentType"));
            
            String[] typeId = {"COMPONENTTYPEID"};
            
            sql.addSelectColumn(Column.getColumn("ComponentType","*"));
            
            String[] resourceTypeId = {"RESOURCETYPEID"};
            Join resourceTypeJoin = new Join("ComponentType","ResourceType",resourceTypeId,resourceTypeId,Join.LEFT_JOIN);
            
            sql.addJoin(resourceTypeJoin);
            
            String[] resourceCategoryId = {"RESOURCECATEGORYID"};
            Join resourceCategoryJoin = new Join("ComponentType","ResourceCategory",resourceCategoryId,resourceCategoryId,Join.LEFT_JOIN);
            sql.addJoin(resourceCategoryJoin);
            sql.addSelectColumn(Column.getColumn("ResourceCategory","*"));
            sql.addSelectColumn(Column.getColumn("ResourceType","*"));
            
            productTypesDO = DataAccessUtil.getInstance().get(sql);
            
            CacheManager.getCacheRepository().addToCache("ALLPRODUCTTYPESDO",productTypesDO,tableNames);
        }
        
        return productTypesDO;
    }

    
    /**
     * True only when the component type name matches exactly, its resource type is "Asset" and its
     * category is "IT". A null name, or any missing row, gives false.
     */
    public boolean isITAssetComponentType(String componentType) throws Exception
    {
        boolean isITAssetComponentType = false;
        
        if(componentType != null)
        {
            Criteria criteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),componentType,QueryConstants.EQUAL);
            
            DataObject componentTypesDO = getAllComponentTypes();
            Row componentTypeRow = componentTypesDO.getRow("ComponentType",criteria);

            Long resourceTypeId = null;
            Long resourceCategoryId = null;

            
            if(componentTypeRow != null)
            {
                resourceTypeId = (Long)componentTypeRow.get("RESOURCETYPEID");
            
                resourceCategoryId = (Long)componentTypeRow.get("RESOURCECATEGORYID");           
            
                criteria = new Criteria(Column.getColumn("ResourceType","RESOURCETYPEID"),resourceTypeId,QueryConstants.EQUAL);
  
                Row resourceTypeRow = componentTypesDO.getRow("ResourceType",criteria);
                
                if(resourceTypeRow != null)
                {
                    String resourceType = (String)resourceTypeRow.get("TYPE");
                    
                    if((resourceType != null) && (resourceType.equals("Asset")))      
                    {
                        criteria = new Criteria(Column.getColumn("ResourceCategory","RESOURCECATEGORYID"),resourceCategoryId,QueryConstants.EQUAL);
            
                        Row resourceCategoryRow = componentTypesDO.getRow("ResourceCategory",criteria);
                
                        if(resourceCategoryRow != null)
                        {
                            String resourceCategory = (String)resourceCategoryRow.get("CATEGORY");
                    
                            if((resourceCategory != null) && (resourceCategory.equals("IT")))      
                            {
                                isITAssetComponentType = true;
                            }
                        }
                    }
                }
            }
        }
                
        return isITAssetComponentType;
    }

    
    /**
     * SDAdmin is checked first and short-circuits every data lookup. A resource with no site, or
     * no Resources row at all, is allowed through the "Resources not in any site" role or an
     * OrganizationLicenses row for it.
     */
    public boolean isUserAllowed(Long userId, Long assetId) throws Exception {

        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return true;
        }

        Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetId, QueryConstants.EQUAL);
        DataObject resourceLocationDO = DataAccessUtil.getInstance().get("Resources", criteria);

        if (resourceLocationDO.containsTable("Resources")) {
            Long siteId = ((Long) resourceLocationDO.getFirstValue("Resources", "SITEID"));

            if (siteId == null) {

                if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                    return true;
                } else {

                    criteria = new Criteria(Column.getColumn("OrganizationLicenses", "RESOURCEID"), assetId, QueryConstants.EQUAL);
                    resourceLocationDO = DataAccessUtil.getInstance().get("OrganizationLicenses", criteria);

                    if (resourceLocationDO.containsTable("OrganizationLicenses")) {
                        return true;
                    }
                }
            }

            // A site-bound resource needs either technician access to the site, or, on MSP/SCP,
            // account-manager access to it. A null siteId that reached here has already failed the
            // siteless checks, so it ends as false.
            if ((siteId != null) && ((TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)) || ((ServiceDeskUtil.isMSPOrSCP()) && (MSPFactory.getMSPDeskUtil().checkSiteAccessForAccMgr(siteId))))) {
                return true;
            }
        }else{

            if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                return true;
            } else {
                criteria = new Criteria(Column.getColumn("OrganizationLicenses", "RESOURCEID"), assetId, QueryConstants.EQUAL);
                resourceLocationDO = DataAccessUtil.getInstance().get("OrganizationLicenses", criteria);

                if (resourceLocationDO.containsTable("OrganizationLicenses")) {
                    return true;
                }
            }
        }

        return false;
    }

    
    public void handleDepartmentDeletion(Long deptId, Long userId, Long siteID, boolean isBulk, boolean invokedFromSiteDelete) throws Exception
    {
    	SelectQuery subQuery = null;
    	DerivedColumn deptIDS = null;
    			
    	// Bulk mode needs a site: it matches every department of siteID through a subquery and
    	// ignores deptId. If isBulk is set but siteID is null, only deptId is processed.
    	if(isBulk && siteID != null) {
    		subQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
    		subQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
    		subQuery.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, QueryConstants.EQUAL));
    		        
    		deptIDS = new DerivedColumn("DEPTID", subQuery);
    	}
    	
    	Criteria criteria = null;
    	
    	if(deptIDS != null) {
    		criteria = new Criteria(Column.getColumn("UserDepartment", "DEPTID"), deptIDS, QueryConstants.IN);
    	} else {
    		criteria = new Criteria(Column.getColumn("UserDepartment","DEPTID"),deptId,QueryConstants.EQUAL);
    	}
    	
		// UserDepartment links are deleted only outside an MDH setup and only when this is not a
		// site deletion.
		if(!(MDHSettings.getInstance().isMDHSetup()) && !invokedFromSiteDelete) {
        	ResourcesUtil.getInstance().delete(criteria);
        }
    	
    	// Software licenses of the department(s) always lose their DEPTID, whatever the setup or
    	// caller. The update goes through MDHSettings rather than ResourcesUtil.
    	Criteria criteria1 = null;

    	if(deptIDS != null) {
    		criteria1 = new Criteria(Column.getColumn("SoftwareLicenses", "DEPTID"), deptIDS, QueryConstants.IN);
    	} else {
    		criteria1 = new Criteria(Column.getColumn("SoftwareLicenses","DEPTID"),deptId,QueryConstants.EQUAL);
    	}
    	
    	UpdateQuery updateQuery = new UpdateQueryImpl("SoftwareLicenses");
    	updateQuery.setUpdateColumn("DEPTID",null);
    	updateQuery.setCriteria(criteria1);
    	MDHSettings.getInstance().updateAllHelpdeskData(updateQuery);
        
    	// Clear the department from assets owned by it; an asset that has neither an owning user
    	// nor an association is moved back to the "In Store" state instead.
    	if((!(MDHSettings.getInstance().isMDHSetup()) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && (!invokedFromSiteDelete || (MDHSettings.getInstance().isMDHSetup()))) {
    		// This block runs outside an MDH setup or for an SDAdmin. It is skipped for a site
    		// deletion unless the setup is MDH.
    		String[] resourceOwnerId = {"RESOURCEOWNERID"};
    		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceOwner"));
    		Join join = new Join("ResourceOwner","ResourceAssociation",resourceOwnerId,resourceOwnerId,Join.LEFT_JOIN);
    		sqImpl.addJoin(join);

    		String[] resourceId = {"RESOURCEID"};
    		Join join_resources = new Join("ResourceOwner","Resources",resourceId,resourceId,Join.LEFT_JOIN);
    		sqImpl.addJoin(join_resources);

    		if(deptIDS != null) {
    			criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptIDS, QueryConstants.IN);   
    		} else {
    			criteria = new Criteria(Column.getColumn("ResourceOwner","DEPTID"),deptId,QueryConstants.EQUAL);   
    		}

    		sqImpl.setCriteria(criteria);
    		sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
    		sqImpl.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
    		sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "*"));

    		// Rows are selected through ResourceOwner filtered by department, so the department
    		// criterion limits which resources are loaded.
    		DataObject resourceDeptDO = ResourcesUtil.getInstance().get(sqImpl);
    		if(resourceDeptDO.containsTable("Resources"))
    		{
    			boolean toUpdate = false;
    			Iterator resourceRows = resourceDeptDO.getRows("Resources");
    			while(resourceRows.hasNext())
    			{
    				Row resourceRow = (Row)resourceRows.next();
    				Long rId = (Long)resourceRow.get("RESOURCEID");

    				// Each Resources row here was reached through a ResourceOwner row of the
    				// department, so an owner row with this RESOURCEID is expected in the same DO.
    				Criteria c = new Criteria(Column.getColumn("ResourceOwner","RESOURCEID"),rId,QueryConstants.EQUAL);
    				Row rOwnerRow = resourceDeptDO.getRow("ResourceOwner",c);
    				Long uId = (Long)rOwnerRow.get("USERID");
    				if(uId != null)
    				{
    					rOwnerRow.set("DEPTID",null);
    					resourceDeptDO.updateRow(rOwnerRow);
    					toUpdate = true; 
    				}
    				else 
    				{

    					// The lookup matches on RESOURCEOWNERID alone, so any association of this
    					// owner row counts.
    					Row rAssociationRow = new Row("ResourceAssociation");		 
    					rAssociationRow.set("RESOURCEOWNERID",rOwnerRow.get("RESOURCEOWNERID"));
    					rAssociationRow = resourceDeptDO.findRow(rAssociationRow);
    					if(rAssociationRow != null) {

    						rOwnerRow.set("DEPTID",null);
    						resourceDeptDO.updateRow(rOwnerRow);
    						toUpdate = true; 
    					} else
    					{
    						// With no owning user and no association, the owner row keeps its
    						// DEPTID and the asset is sent to the "In Store" state instead.
    						Long resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");	
    						this.getInstance().handleState(rId, resourceStateId, userId, true);
    					}
    				}
    			}
    			// All owner-row changes are written in one update, and only when at least one row
    			// was cleared.
    			if(toUpdate){
    				ResourcesUtil.getInstance().update(resourceDeptDO);
    			}
    		}
    	}
    	
    	// Departments are soft-deleted by setting ISDELETED, and only for an SDOrgAdmin. The audit
    	// rows are read after that update, so they carry ISDELETED = true.
    	if(ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
    		if(deptIDS != null) {
    			criteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptIDS, QueryConstants.IN);   
    		} else {
    			criteria = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptId,QueryConstants.EQUAL);   
    		}
    		
    		updateQuery = new UpdateQueryImpl("DepartmentDefinition");
    		updateQuery.setCriteria(criteria);
    		updateQuery.setUpdateColumn("ISDELETED",true);
    		ResourcesUtil.getInstance().update(updateQuery);

    		// In bulk mode each department gets its own audit entry, with that department's row as
    		// the data.
    		if(deptIDS != null) {
    			Criteria c = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptIDS,QueryConstants.IN);
    			DataObject dObj = ResourcesUtil.getInstance().get("DepartmentDefinition",c);
    			Iterator itr = dObj.getRows("DepartmentDefinition");
    			while(itr.hasNext()){
    					Row deptRow = (Row)itr.next();
    					Long departmentId = deptRow.getLong("DEPTID");
    					DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
    					tempDO.addRow(deptRow);
    					Map<String,Object> paraMap = new HashMap<String,Object>();
    					paraMap.put("module","department");
    					paraMap.put("operation","delete");
    					paraMap.put("entityId",departmentId);
    					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, tempDO, paraMap);
    			}
    		} else {
    			Criteria c = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptId,QueryConstants.EQUAL);   
    			DataObject dObj = ResourcesUtil.getInstance().get("DepartmentDefinition",c);

    			Map<String,Object> paraMap = new HashMap<String,Object>();
    			paraMap.put("module","department");
    			paraMap.put("operation","delete");
    			paraMap.put("entityId",deptId);
    			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, dObj, paraMap);
    		}
    	}
    }

	public Long getResourceID(String resourceName) throws Exception{
		return getResourceID(resourceName,null);
	}

	/**
	 * Several matches return the first row. No match returns null. The site filter is added only
	 * when siteId is given.
	 */
	public Long getResourceID(String resourceName, Long siteId) throws Exception{
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), resourceName, QueryConstants.EQUAL, false);
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		if(siteId != null) {
			cri = cri.and(new Criteria(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.EQUAL));
		}
		query.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		if(dObj.containsTable("Resources")){
			Row row = dObj.getFirstRow("Resources");
			return (Long)row.get("RESOURCEID") ;
		}
		return null;
	}

	
	/**
	 * The service tag is tried first, then the workstation name. AGENTID and MACADDRESS are read
	 * but do not take part in the lookup.
	 */
	public Long getWorkstationIdToUpdate(HashMap wsDetails) throws Exception
	{
		Long wsId = null;

		String agentId = (String) wsDetails.get("AGENTID");
		String serviceTag = (String) wsDetails.get("SERVICETAG");
		String wsName = (String) wsDetails.get("WSNAME");
		String macAddress = (String) wsDetails.get("MACADDRESS");
		if(wsId == null) {
			wsId = getWorkstationIdForServiceTag(serviceTag);
		}
		
		if(wsId == null) {
			wsId = getWorkstationId(wsName);
		}
		return wsId;
	}

 
	/**
	 * Only active users are returned, sorted by first name in ascending order. Both SDUser columns
	 * are added only under an MSP license.
	 */
	public DataObject getUsersList(Long loggedUserId, Long siteId, Long deptId) throws Exception
	{
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		if(ServiceDeskUtil.getInstance().isMSPLicense()){
			sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
			sqImpl.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
		}

		String[] u_Id = {"USER_ID"};
		String[] uId = {"USERID"};
		Join userdept = new Join("AaaUser","UserDepartment",u_Id,uId,Join.LEFT_JOIN);
		sqImpl.addJoin(userdept);
		
		Join userdept1 = new Join("AaaUser","SDUser",u_Id,uId,Join.LEFT_JOIN);
		sqImpl.addJoin(userdept1);
		
		String[] deptIdj = {"DEPTID"};
		Join sitedeptj = new Join("UserDepartment","DepartmentDefinition",deptIdj,deptIdj,Join.LEFT_JOIN);
		sqImpl.addJoin(sitedeptj);
		
		// Comparing SDUser.STATUS to "ACTIVE" drops users with no SDUser row, even though the join
		// is a left join.
		Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		cri = cri.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
		
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		
		// A null or non-positive deptId means no department filter.
		if((deptId != null) && (deptId > 0)) {
			cri = cri.and(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL);
		}
		
		// Site restriction applies to the department's SITEID, so a user without a department has
		// no site to match.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")){
			cri = cri.and(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(loggedUserId, "DepartmentDefinition","SITEID") );
		}
		sqImpl.setCriteria(cri);

		return DataAccessUtil.getInstance().get(sqImpl);
	}

	/**
	 * The ResourceType table is searched with a ComponentType.COMPONENTTYPEID criterion. Returns
	 * null when no row is found.
	 */
	public String getResourceTypeForComponentTypeId(Long componentTypeID)throws Exception {
		String returnValue = null;
		AssetUtil.getInstance();
		DataObject componentTypeDob = AssetUtil.getAllComponentTypes();
		Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"),componentTypeID,QueryConstants.EQUAL);
		Row typeRow =componentTypeDob.getRow("ResourceType",c);
		if(typeRow!=null){
			returnValue = (String)typeRow.get("TYPE");
		}
		return returnValue;
	}

	/**
	 * assetType must be non-null, since equals is called on it. The result holds the Resources row
	 * plus every related table, each joined with a left join.
	 */
	public DataObject getResourcesData(long resourceID,String assetType) throws Exception {
		String tab[] ={"ResourceCost","ResourceOwner","ResourceAssociation","ResourceContract","SystemInfo","AssetRI","ContractDetails","StaticGroup","SystemInfoNetwork","ResourceAttachment","ResourceConnection","ResourceService"};
		ArrayList tableArr = new ArrayList();
		for(int i=0;i<tab.length;i++) {
			tableArr.add(tab[i]);
		}
		// Builds seven numbered variants of each custom-field table. i = 0 gives the base name and
		// 1..6 give "_001".."_006". Outside the IT helpdesk, "_" and the current helpdesk are
		// appended, so i = 3 with helpdesk h gives "AssetAdditionalFields_003_h". The "_00" prefix
		// holds only while i stays below 10.
		for(int i=0;i<=6;i++){
			String tableName = "AssetAdditionalFields"+(i==0?"":"_00"+i)+(MDHSettings.getInstance().isITHelpdesk() ? "" : "_"+MDHThreadLocal.getHelpdesk());
			tableArr.add(tableName);
			tableName = "AssetMultiSelectTable"+(i==0?"":"_00"+i)+(MDHSettings.getInstance().isITHelpdesk() ? "" : "_"+MDHThreadLocal.getHelpdesk());
			tableArr.add(tableName);
		}
		Object [] tables = tableArr.toArray();

		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		String tableName = null;
		DataObject dObj=null;
		String baseTable      = "Resources";
		String[] basecolumn   = { "RESOURCEID" };
		for (int i=0;i<tables.length;i++)   {
			String colName = "RESOURCEID";
			tableName = (String)tables[i];
			// These tables link on their own key column rather than RESOURCEID. All of them are
			// still matched against Resources.RESOURCEID.
			if(tableName.equals("SystemInfo") || tableName.equals("NetworkInfo") || tableName.equals("SystemInfoNetwork")){
				colName = "WORKSTATIONID";
			}else if(tableName.equals("AssetRI")) {
				colName = "ASSETID";
			}else if(tableName.equals("ResourceConnection")){
				colName = "CONNECTEDRESOURCEID";
			}
			String[] childcolumn  = { colName };
			sq.addJoin(new Join(baseTable, tableName, basecolumn, childcolumn, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
		}

		Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"),new Long(resourceID),QueryConstants.EQUAL);
		sq.setCriteria(criteria);
		sq.addSelectColumn(Column.getColumn("Resources", "*"));
		dObj=DataAccessUtil.getInstance().get(sq);

		// Hardware details for workstations are fetched in several table groups and merged into
		// the same DO.
		if(assetType.equals("Workstation")){
			String []tableArray = {"SystemInfoDomain","Desktop","Laptop","WorkStationRI","VMHosts"};
			DataObject dObj1= this.getHWInfo(tableArray,new Long(resourceID));
			dObj.merge(dObj1);
			
			String []tableArray_1 = {"SystemUserInfo","MemoryInfo","OsInfo","OsHotFixInfo"};
			DataObject dObj2= this.getHWInfo(tableArray_1,new Long(resourceID));
			dObj.merge(dObj2);
			
			String []tableArray_2 = {"ProcessorInfo","DriveInfo","HardDiskInfo","KeyboardInfo"};
			DataObject dObj3= this.getHWInfo(tableArray_2,new Long(resourceID));
			dObj.merge(dObj3);
			
			String []tableArray_3 = {"MonitorInfo","MouseInfo","MultiMediaInfo","SoundCardInfo"};
			DataObject dObj4= this.getHWInfo(tableArray_3,new Long(resourceID));
			dObj.merge(dObj4);
			
			String []tableArray_4 = {"SoftwareInfo","UnInsSoftwareInfo"};
			DataObject dObj5= this.getHWInfo(tableArray_4,new Long(resourceID));
			dObj.merge(dObj5);
						
			String []tableArray_5 = {"SWMeterHistory","SWMeter","SystemHotFixInfo"};
			DataObject dObj6= this.getHWInfo(tableArray_5,new Long(resourceID));
			dObj.merge(dObj6);
		}
		return dObj;
	}

    public void reconcile(long rID1, long rID2, String assetType) throws Exception {
    	// Saved because this method can set the thread-wide skip-user-validation flag (owner and
    	// history steps below); the finally block puts it back on every exit.
    	boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
		try { 
			ResourcesUtil.getInstance().getUserTransaction().begin();
			
			// The child is merged into the parent and then deleted. At most one of the two may
			// come from a purchase lot, and that one always becomes the child.
			long parentID = 0, childID = 0;
			boolean isR1FromPO = false, isR2FromPO = false;
			Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), new Long(rID1), QueryConstants.EQUAL);
			Object obj = DBUtilities.getInstance().getResultObject("Resources", c, "PURCHASELOTID");
			if(obj!=null) {
				isR1FromPO = true;
			}
			
			c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), new Long(rID2), QueryConstants.EQUAL);
			obj = DBUtilities.getInstance().getResultObject("Resources", c, "PURCHASELOTID");
			if(obj!=null) {
				isR2FromPO = true;
			}
			
			if(isR1FromPO && isR2FromPO) {
				throw new Exception("ae.asset.reconcile.bothPOerror");
			}
			else if(isR1FromPO && !isR2FromPO) {
				parentID = rID2;
				childID = rID1;
			}
			else if(!isR1FromPO && isR2FromPO) {
				parentID = rID1;
				childID = rID2;
			}
			else {
				// Neither asset comes from a purchase lot, so the parent is picked from type and
				// scan data.
				DataObject rID1DO=AssetDO.getInstance().getDataObject(Long.valueOf(rID1));
				DataObject rID2DO=AssetDO.getInstance().getDataObject(Long.valueOf(rID2));
				Long 	r1D1LastScanTime = AssetActivityDOUtil.getInstance().getLastScanSuccessTime(rID1),
						r1D2LastScanTime = AssetActivityDOUtil.getInstance().getLastScanSuccessTime(rID2);
				if(rID1DO.containsTable("Resources") && rID2DO.containsTable("Resources")){
					Long   r1EntityId = rID1DO.getFirstRow("Resources").getLong("ENTITY_ID"),
						   r2EntityId = rID2DO.getFirstRow("Resources").getLong("ENTITY_ID");
					ArrayList r1EntityIds = SDModuleUtil.getChildModules(r1EntityId);
					r1EntityIds.add(r1EntityId);
					ArrayList r2EntityIds = SDModuleUtil.getChildModules(r2EntityId);
					r2EntityIds.add(r2EntityId);
					// The types match if either entity is the other's own entity or one of its
					// child modules. For example, r2 passes if r2EntityId is among
					// getChildModules(r1EntityId).
					boolean isSimilarType = ( (r1EntityIds.contains(r2EntityId)) || (r2EntityIds.contains(r1EntityId)) );
					if(!isSimilarType){
						throw new Exception("asset.actions.reconcile.invalid.producttype");
					}
					//get the most recent scanned asset as parent
					if(r1D1LastScanTime != null && r1D2LastScanTime != null){				
						if( r1D1LastScanTime > r1D2LastScanTime){
							parentID = rID1;childID = rID2;
						} else{
							parentID = rID2;childID = rID1;
						}
					} else if(r1D1LastScanTime != null){
						parentID = rID1;childID = rID2;
					} else if(r1D2LastScanTime != null){
						parentID = rID2;childID = rID1;
					} else if( rID1 > rID2){
						parentID = rID1;childID = rID2;
					} else{
						parentID = rID2;childID = rID1;
					}
				}else{
					throw new Exception("asset.actions.reconcile.invalidId");
				}
			}
			
			// Update Resources table, import data of child WS to parent WS.
			DataObject assetDataObj, poDataObj;
			boolean changeResToPOResState = false, isParentAssetAssociated = false, isChildAssetAlsoAssociated = false;
			Long associatedAssetId = null;
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
			String[]    resId={"RESOURCEID"};
			Join resJoin = new Join("ResourceAssociation","Resources",resId,resId,Join.LEFT_JOIN);
			sq.addJoin(resJoin);
			String[]    compId={"COMPONENTID"};
			Join comJoin = new Join("Resources","ComponentDefinition",compId,compId,Join.LEFT_JOIN);
			sq.addJoin(comJoin);
			String[]    compTypeId={"COMPONENTTYPEID"};
			Join comTypeJoin = new Join("ComponentDefinition","ComponentType",compTypeId,compTypeId,Join.LEFT_JOIN);
			sq.addJoin(comTypeJoin);
			String[]    resTypeId={"RESOURCETYPEID"};
			Join resTypeJoin = new Join("ComponentType","ResourceType",resTypeId,resTypeId,Join.LEFT_JOIN);
			sq.addJoin(resTypeJoin);
			sq.addSelectColumn(Column.getColumn("ResourceAssociation","*"));
			// Set only when some Asset-type resource is associated to the parent. Combined with
			// the child's own association, this keeps the child's owner from being copied (see the
			// second table pass).
			c = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), Long.valueOf(parentID), QueryConstants.EQUAL);   //Parent Asset
			c = c.and(Column.getColumn("ResourceType", "TYPE"), "Asset", 0);
			sq.setCriteria(c);
			DataObject dataObj = DataAccessUtil.getInstance().get(sq);
			if(dataObj.containsTable("ResourceAssociation")){
				isParentAssetAssociated=true;
	    	 }
			// A child that still has resources associated to it cannot be merged. The message
			// names the child asset.
			List assetsAssocToChild = AssetApiUtil.getInstance().getImmediateAssociatedResources(childID, false);
    		if(!assetsAssocToChild.isEmpty()){
    			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    			throw (new Exception(bnd.getString("sdp.asset.reconcile.child.asset.assoc.error", new Object[]{getAssetName(Long.valueOf(childID))})));
    		}
			poDataObj = getResourcesData(childID, assetType);
			assetDataObj = getResourcesData(parentID, assetType);
			
			// NetworkInfo rows are merged into both DataObjects so they take part in the fill-in
			// and copy passes below.
			String[] networkTables = new String[] {"NetworkInfo"};
			DataObject poNWDataObject = getHWInfo(networkTables, childID);
			DataObject assetNWDataObject = getHWInfo(networkTables, parentID);
			poDataObj.merge(poNWDataObject);
			assetDataObj.merge(assetNWDataObject);
			
			// The child is itself associated to another asset. That asset's id is kept so its
			// costs are recomputed after commit, and so it can be reused for a new parent
			// association.
			if (poDataObj.containsTable("ResourceAssociation") && poDataObj.getFirstValue("ResourceAssociation", "RESOURCEID") != null) {
				associatedAssetId = getInstance().getParentResourceID(childID);
				isChildAssetAlsoAssociated = true;
			}
			
			// Connections that point at the child are re-pointed at the parent directly in the
			// database, inside the open transaction. The second RESOURCEID condition on the parent
			// narrows which rows change.
			if (poDataObj.containsTable("ResourceConnection")) {
				UpdateQuery uq = new UpdateQueryImpl("ResourceConnection");
				Criteria cri = new Criteria(Column.getColumn("ResourceConnection", "CONNECTEDRESOURCEID"), new Long(childID),
						QueryConstants.EQUAL);
				cri = cri.and(new Criteria(Column.getColumn("ResourceConnection", "RESOURCEID"), new Long(parentID), QueryConstants.NOT_EQUAL));
				uq.setCriteria(cri);
				uq.setUpdateColumn("CONNECTEDRESOURCEID", new Long(parentID));
				DataAccessUtil.getInstance().update(uq);
			}
			
			// The child's services move to the parent. When the parent already has services, a
			// child row is skipped if the parent already has the same SERVICEID.
			if(poDataObj.containsTable("ResourceService")) {
				DataObject tempObj = assetDataObj.getDataObject("ResourceService",(Criteria) null);
				Iterator poRows = poDataObj.getRows("ResourceService");
				ArrayList<Row> poRowList = new ArrayList<>();
				if(tempObj.containsTable("ResourceService")) {
					while(poRows.hasNext()) {
						Row poRow = (Row)poRows.next();
						poRowList.add(poRow);
						Long serviceId = poRow.getLong("SERVICEID");
						Row tempRow = tempObj.getRow("ResourceService", new Criteria(Column.getColumn("ResourceService", "SERVICEID"),serviceId,QueryConstants.EQUAL));
						if(tempRow == null) {
							poRow.set("RESOURCEID", new Long(parentID));
							assetDataObj.addRow(poRow);
						}
					}
				}
				else {
					while(poRows.hasNext()) {
						Row poRow = (Row)poRows.next();
						poRowList.add(poRow);
						poRow.set("RESOURCEID", new Long(parentID));
						assetDataObj.addRow(poRow);
					}
				}
			}
			
			// First pass, over the parent's tables. For a table both sides have with equal row
			// counts, rows are paired in iteration order. A parent column that is null, "-" or ""
			// takes the child's value if that value is none of these. Tables with unequal counts
			// are left alone.
			List assetTableNames = assetDataObj.getTableNames();
			Iterator assetTables = assetTableNames.iterator();
			while(assetTables.hasNext()) {
				String tableName = (String)assetTables.next();
				// The names come from the parent's own tables, so the ResourceOwner test always
				// holds. The parent's owner is never overwritten here.
				if(tableName.equals("ResourceAssociation") || tableName.equals("ResourceConnection") || tableName.equals("ResourceService") || (tableName.equals("ResourceOwner") && assetDataObj.containsTable("ResourceOwner")) || tableName.equals("SoftwareInfo"))
					continue;
				if(poDataObj.containsTable(tableName)) {
					int assRowCount = assetDataObj.size(tableName), poRowCount = poDataObj.size(tableName);
					if(assRowCount == poRowCount) {
						Iterator assRows = assetDataObj.getRows(tableName);
						Iterator poRows = poDataObj.getRows(tableName);
						while(assRows.hasNext()) {
							Row assRow = (Row)assRows.next();
							Row poRow = (Row)poRows.next();
							List cols = assRow.getColumns();
							for(int k = 0; k < cols.size(); k++) {
								String colName = (String)cols.get(k);
								// Values are compared as loaded, so sets made earlier in this loop
								// do not change the test.
								Object assValue = assRow.getOriginalValue(colName), poValue = poRow.getOriginalValue(colName);
								if((assValue == null || "-".equals(assValue) || "".equals(assValue)) && ( poValue != null && !"-".equals(poValue) && !"".equals(poValue))){
									assRow.set(colName, poValue);
									assetDataObj.updateRow(assRow);
								}
							}
						}
					}
				}
			}
			
			// Second pass, over the child's tables. It adds child rows to the parent, each
			// rewritten to point at parentID.
			Iterator poTables = poDataObj.getTableNames().iterator();
			List attachmentIds = new ArrayList();
			while(poTables.hasNext()) {
				String tableName = (String)poTables.next();
				if(tableName.equals("ResourceAssociation") || tableName.equals("ResourceConnection") || tableName.equals("ResourceService") || tableName.equals("AssetRI")) {
					continue;
				}
				if(isParentAssetAssociated && isChildAssetAlsoAssociated && (tableName.equals("ResourceOwner") || tableName.equals("ResourceAssociation"))) {
					continue;
				}
				// Attachment rows are moved as they are, with the same ATTACHMENTID, under the
				// parent. Their ids are collected so the child's stored rows can be deleted before
				// the parent is saved.
				if (tableName.equals("ResourceAttachment")) {
					Iterator attachmentRowsInPO = poDataObj.getRows(tableName);
					while(attachmentRowsInPO.hasNext()){
						Row attachmentRow = (Row) attachmentRowsInPO.next();
						Long attachmentId = (Long) attachmentRow.get("ATTACHMENTID");
						attachmentRow.set("RESOURCEID", new Long(parentID));
						assetDataObj.addRow(attachmentRow);
						attachmentIds.add(attachmentId);
					}
					continue;
				}else if (tableName.equals("StaticGroup")) {
					if(poDataObj.containsTable("StaticGroup")) {
						Iterator it = poDataObj.getRows("StaticGroup");
						while(it.hasNext()) {
							Row poRow = (Row)it.next();
							Row assetStRow = new Row("StaticGroup");
							assetStRow.set("GROUPID", poRow.get("GROUPID"));
							assetStRow.set("RESOURCEID", new Long(parentID));
							if(assetDataObj.findRow(assetStRow) == null) {
								assetDataObj.addRow(assetStRow);
							}
						}
					}
					continue;
				}else if(tableName.equals("ResourceCost")){
					Iterator costRowsInPO = poDataObj.getRows(tableName);
					while(costRowsInPO.hasNext()){
						Row costRow = (Row) costRowsInPO.next();
						Long childCostFactorID = (Long) costRow.get("RESOURCECOSTFACTORID");
						String childCostFactor = CommonAssetUtil.getInstance().getCostFactor(childCostFactorID);
						if(!"Purchase Cost".equals(childCostFactor)){//purchase cost will be handled seperately
							Row resourceCostRow = new Row("ResourceCost");
							resourceCostRow.set("RESOURCEID", new Long(parentID));
							resourceCostRow.set("RESOURCECOSTFACTORID", costRow.get("RESOURCECOSTFACTORID"));
							resourceCostRow.set("COST", costRow.get("COST"));
							resourceCostRow.set("DATE", costRow.get("DATE"));
							resourceCostRow.set("DESCRIPTION", costRow.get("DESCRIPTION"));
							assetDataObj.addRow(resourceCostRow);
						}else{
							Double childAssetPurchaseCost = costRow.getDouble("COST");
							if(childAssetPurchaseCost != null && childAssetPurchaseCost != 0){//only add cost from purchase order if there's a cost associated with it
								if(assetDataObj.containsTable("ResourceCost")){
									DataObject parentPurchaseCostDO = assetDataObj.getDataObject("ResourceCost", new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), childCostFactorID, QueryConstants.EQUAL));
									Row assetCostRow = parentPurchaseCostDO.getFirstRow("ResourceCost");
									if(assetCostRow != null){
										Double purchaseCost=(Double)assetCostRow.get("COST");
										if(purchaseCost==null||purchaseCost==0){
											assetCostRow.set("COST", childAssetPurchaseCost);
											assetCostRow.set("DATE", costRow.get("DATE"));
											assetCostRow.set("DESCRIPTION", costRow.get("DESCRIPTION"));
											assetDataObj.updateRow(assetCostRow);
										}
									}else{
										Row resourceCostRow = new Row("ResourceCost");
										resourceCostRow.set("RESOURCEID", new Long(parentID));
										resourceCostRow.set("RESOURCECOSTFACTORID", costRow.get("RESOURCECOSTFACTORID"));
										resourceCostRow.set("COST", costRow.get("COST"));
										resourceCostRow.set("DATE", costRow.get("DATE"));
										resourceCostRow.set("DESCRIPTION", costRow.get("DESCRIPTION"));
										assetDataObj.addRow(resourceCostRow);
									}
								}else{
									Row resourceCostRow = new Row("ResourceCost");
									resourceCostRow.set("RESOURCEID", new Long(parentID));
									resourceCostRow.set("RESOURCECOSTFACTORID", costRow.get("RESOURCECOSTFACTORID"));
									resourceCostRow.set("COST", costRow.get("COST"));
									resourceCostRow.set("DATE", costRow.get("DATE"));
									resourceCostRow.set("DESCRIPTION", costRow.get("DESCRIPTION"));
									assetDataObj.addRow(resourceCostRow);
								}
							}
						}
					}
					continue;
				}else if(!assetTableNames.contains(tableName)) {
					// A lease row from the child makes the parent loanable.
					if(tableName.equals("ResourceLease")){
						Row resourceRow=assetDataObj.getRow("Resources");
						resourceRow.set("ISLOANABLE", true);
						assetDataObj.updateRow(resourceRow);
					}
					Iterator poRows = poDataObj.getRows(tableName);
					while(poRows.hasNext()) {
						Row poRow = (Row)poRows.next();
						List primaryKeys = poRow.getPKColumns();
						Row newRow = new Row(tableName);

						if(tableName.equals("ResourceAssociation") || tableName.equals("ResourceConnection") || tableName.equals("ResourceService") || (tableName.equals("ResourceAssociation") && assetDataObj.containsTable("ResourceOwner")) || (tableName.equals("ResourceOwner") && assetDataObj.containsTable("ResourceOwner"))) {
							continue;
						}
						else if(tableName.equals("ResourceOwner")) {
							changeResToPOResState = true;
							Long deptId = poRow.getLong("DEPTID"), userId = poRow.getLong("USERID");
							if(deptId != null || userId != null) {
								// An inactive owning user would otherwise fail user validation
								// during the save. The flag is reset in finally.
								if(userId != null && !AssetApiUtil.getInstance().isActiveUser(userId)){
									MDHThreadLocal.setUserSkipValidation(true);
								}
							}
							else {
								// The child has no user or department, so it is owned by
								// association to an asset. If that asset is the parent itself,
								// nothing is carried over and the state is kept.
								Row resourceAssociationRow = poDataObj.containsTable("ResourceAssociation") ? poDataObj.getFirstRow("ResourceAssociation") : null;
								if(resourceAssociationRow != null) {
									long associatedAssetId1 = resourceAssociationRow.getLong("ASSTTORESOURCEID");
									if(associatedAssetId1 == parentID) {
										changeResToPOResState = false;
										continue;
									}
								}
								// Otherwise the parent gets a new owner row plus an association
								// row to the child's associated asset. The two rows are linked by
								// the RESOURCEOWNERID taken from the new owner row.
								Row resourceOwnerRow = new Row("ResourceOwner");
								resourceOwnerRow.set("RESOURCEID", Long.valueOf(parentID));
								Object newResourceOwnerId = resourceOwnerRow.get("RESOURCEOWNERID");
								Row parentResourceAssociationRow = new Row("ResourceAssociation");
								parentResourceAssociationRow.set("RESOURCEOWNERID", newResourceOwnerId);
								parentResourceAssociationRow.set("RESOURCEID", Long.valueOf(parentID));
								parentResourceAssociationRow.set("ASSTTORESOURCEID", associatedAssetId);
								assetDataObj.addRow(resourceOwnerRow);
								assetDataObj.addRow(parentResourceAssociationRow);
								continue;
							}
						}

						List cols = poRow.getColumns();
						for(int k = 0; k < cols.size(); k++) {
							String colName = (String)cols.get(k);
							if(primaryKeys.contains(colName) && !colName.equals("RESOURCEID") && !colName.equals("WORKSTATIONID"))
								continue;
							else {
								if(colName.equals("RESOURCEID") || colName.equals("WORKSTATIONID"))
									newRow.set(colName, new Long(parentID));
								else {
									Object poObjValue = poRow.get(colName);
									if(poObjValue != null)
										newRow.set(colName, poRow.get(colName));
								}
							}
						}
						assetDataObj.addRow(newRow);
					}
				}
				if(tableName.equals("StaticGroup")) {
					Row stgrpRow = assetDataObj.getFirstRow("StaticGroup");
					stgrpRow.set("GROUPID", poDataObj.getFirstValue("StaticGroup", "GROUPID"));
					assetDataObj.updateRow(stgrpRow);
				}
			}
			
			// The parent takes the child's resource state, and its association row is re-linked to
			// the parent's owner row.
			if(changeResToPOResState) {
				Row resStateRow = assetDataObj.getFirstRow("Resources");
				resStateRow.set("RESOURCESTATEID", poDataObj.getFirstValue("Resources", "RESOURCESTATEID"));
				assetDataObj.updateRow(resStateRow);
				
				if(assetDataObj.containsTable("ResourceAssociation")) {
					Row resourceAssociation = assetDataObj.getFirstRow("ResourceAssociation");
					resourceAssociation.set("RESOURCEOWNERID", assetDataObj.getFirstValue("ResourceOwner", "RESOURCEOWNERID"));
					assetDataObj.updateRow(resourceAssociation);
				}
			}
			
			DataObject depDOForParentId = new DepreciationUtil().getResourceDepreciationInfo(parentID);
			assetDataObj.merge(depDOForParentId);

			DataObject depDOForChildId = new DepreciationUtil().getResourceDepreciationInfo(childID);
			poDataObj.merge(depDOForChildId);

			// Both flags are unboxed in the test below, so neither may be null.
			Boolean isDepreciationConfiguredForParent = (Boolean) assetDataObj.getFirstValue("Resources", "ISDEPRECIATIONCONFIGURED");
			Boolean isDepreciationConfiguredForChild = (Boolean) poDataObj.getFirstValue("Resources", "ISDEPRECIATIONCONFIGURED");

			// This applies only when the child has depreciation and the parent does not.
			// Asset-level depreciation is copied with its DEPRECIATIONID. Otherwise the parent is
			// marked configured only if both share the same COMPONENTID.
			if (!(isDepreciationConfiguredForParent) && isDepreciationConfiguredForChild) {
				Row childResourceRow = poDataObj.getFirstRow("Resources");

				if (childResourceRow != null) {
					if (childResourceRow.getBoolean("IS_ASSET_DEPRECIATION")) {
						Row parentResourceRow = assetDataObj.getFirstRow("Resources");

						if (parentResourceRow != null) {
							parentResourceRow.set("IS_ASSET_DEPRECIATION", true);
							parentResourceRow.set("ISDEPRECIATIONCONFIGURED", true);
							parentResourceRow.set("DEPRECIATIONID", childResourceRow.get("DEPRECIATIONID"));
							assetDataObj.updateRow(parentResourceRow);
						}
					}
					else {
						Long childCompId = (Long) poDataObj.getFirstValue("Resources", "COMPONENTID");
						Long parentCompId = (Long) assetDataObj.getFirstValue("Resources", "COMPONENTID");

						if (parentCompId.equals(childCompId)) {

							Row resConfDep = assetDataObj.getFirstRow("Resources");
							resConfDep.set("ISDEPRECIATIONCONFIGURED", true);
							assetDataObj.updateRow(resConfDep);
						}
					}
				}
			}
			
			// The child's LastAuditInfo rows are deleted rather than carried over.
			String[] deleteBeforeUpdate = new String[] { "LastAuditInfo" };
			int delId = 0, delTableSize = deleteBeforeUpdate.length;
			for (delId = 0; delId < delTableSize; delId++) {
				Criteria delCri = new Criteria(new Column(deleteBeforeUpdate[delId], "WORKSTATIONID"), Long.valueOf(childID), QueryConstants.EQUAL);
				ResourcesUtil.getInstance().delete(delCri);
			}
			
			// This must run before the parent is saved, because the same attachment ids are
			// re-inserted under the parent.
			if(attachmentIds.size()>0){
				Criteria attachmentDelCri =  new Criteria(new Column("ResourceAttachment", "ATTACHMENTID"), attachmentIds.toArray(), QueryConstants.IN);
				DeleteUtil.executeDelete("ResourceAttachment", attachmentDelCri);
			}
			// VM host and VM rows are taken from the child only when the parent has none of them.
			if(!assetDataObj.containsTable("VMHosts") && poDataObj.containsTable("VMHosts")){
				Row vmHostsRow = poDataObj.getRow("VMHosts");
				assetDataObj.addRow(vmHostsRow);
			}
			if(!assetDataObj.containsTable("VMInfo") && poDataObj.containsTable("VMInfo")){
				Iterator<Row> vmRows = poDataObj.getRows("VMInfo");
				while(vmRows.hasNext()){
					assetDataObj.addRow(vmRows.next());
				}
			}
			// A single save writes every change gathered for the parent above.
			ResourcesUtil.getInstance().update(assetDataObj);
			String[] history_tables = new String[] {"ResourceStateHistory", "ResourceOwnerHistory", "ResourceAssociationHistory"};
			DataObject poHistDataObj = getResourceOwnerHistory(childID);
			// Users named in the child's state and owner history, without duplicates. If any of
			// them has resigned, user validation is skipped so their history can be copied.
			ArrayList<Long> userIds = new ArrayList<Long>();
			if(poHistDataObj!=null && !poHistDataObj.isEmpty())
			{
				Iterator itr = poHistDataObj.getRows("ResourceStateHistory");
				while(itr.hasNext())
				{
					Row r = (Row)itr.next();
					if(r.getLong("USERID") != null && !userIds.contains(r.getLong("USERID")))
					{
						userIds.add(r.getLong("USERID"));
					}
				}
				itr = poHistDataObj.getRows("ResourceOwnerHistory");
				while(itr.hasNext())
				{
					Row r = (Row)itr.next();
					if(r.getLong("USERID") != null && !userIds.contains(r.getLong("USERID")))
					{
						userIds.add(r.getLong("USERID"));
					}
					if(r.getLong("TASKUSERID") != null && !userIds.contains(r.getLong("TASKUSERID")))
					{
						userIds.add(r.getLong("TASKUSERID"));
					}
				}
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDUser"));
				sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
				sql.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
				Criteria cri = new Criteria(Column.getColumn("SDUser", "USERID"), userIds.toArray(), QueryConstants.IN);
				cri = cri.and(Column.getColumn("SDUser", "STATUS"), "RESIGNED", 0);
				sql.setCriteria(cri);
				DataObject resignedUserDO = DataAccessUtil.getInstance().get(sql);
				if(resignedUserDO !=null && !resignedUserDO.isEmpty() && resignedUserDO.containsTable("SDUser")){
					MDHThreadLocal.setUserSkipValidation(true);
				}
			}
			DataObject assetHistDataObj = getResourceOwnerHistory(parentID);
			// The parent's state is being replaced, so its open state entry (no ENDTIME) is closed
			// at the current time.
			if(changeResToPOResState) {
				Criteria stateHistoryCR = new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, QueryConstants.EQUAL);
				Iterator poRows = assetHistDataObj.getRows("ResourceStateHistory", stateHistoryCR);
				if(poRows.hasNext()) {
					Row assetRow = (Row)poRows.next();
					assetRow.set("ENDTIME", Long.valueOf(System.currentTimeMillis()));
					assetHistDataObj.updateRow(assetRow);
				}
			}
			
			// Only ResourceStateHistory drives the copy. Owner history is copied under each copied
			// state, and association history under each copied owner, so the new keys link the
			// copied rows together.
			for(int k = 0; k < history_tables.length; k++) {
				String tableName = history_tables[k];
				if(assetTableNames.contains(tableName) || !poHistDataObj.containsTable(tableName))
					continue;
				Iterator poRows = poHistDataObj.getRows(tableName);
				if(tableName.equals("ResourceStateHistory")) {
					// Without a state change, only child state rows that pass the ENDTIME filter
					// are copied. With a state change, all of them are copied.
					if(!changeResToPOResState) {
						Criteria stateHistoryCR = new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, QueryConstants.NOT_EQUAL);
						poRows = poHistDataObj.getRows(tableName, stateHistoryCR);
					}
					while(poRows.hasNext()) {
						Row poRow = (Row)poRows.next();
						Row stateRow = new Row("ResourceStateHistory");
						Long oldStateHistID = (Long)poRow.get("STATEHISTORYID");
						stateRow.set("RESOURCEID", new Long(parentID));
						stateRow.set("RESOURCESTATEID", poRow.get("RESOURCESTATEID"));
						stateRow.set("PREVRESOURCESTATEID", poRow.get("PREVRESOURCESTATEID"));
						stateRow.set("STARTTIME", poRow.get("STARTTIME"));
						stateRow.set("ENDTIME", poRow.get("ENDTIME"));
						stateRow.set("USERID", poRow.get("USERID"));
						assetHistDataObj.addRow(stateRow);
						
						Criteria crit = new Criteria(Column.getColumn("ResourceOwnerHistory", "STATEHISTORYID"), oldStateHistID, QueryConstants.EQUAL);
						Iterator ownerHistRows = poHistDataObj.getRows("ResourceOwnerHistory", crit);
						while(ownerHistRows.hasNext()) {
							Row ownHistRow = (Row)ownerHistRows.next();
							Row nRow = new Row("ResourceOwnerHistory");
							nRow.set("RESOURCEID", new Long(parentID));
							// The key comes from the new parent state row, not the child's, so the
							// copied owner history stays attached to the copied state.
							nRow.set("STATEHISTORYID", stateRow.get("STATEHISTORYID"));
							nRow.set("STARTTIME", ownHistRow.get("STARTTIME"));
							nRow.set("ENDTIME", ownHistRow.get("ENDTIME"));
							nRow.set("TASKUSERID", ownHistRow.get("TASKUSERID"));
							nRow.set("ISLEASED", ownHistRow.get("ISLEASED"));
							nRow.set("USERID", ownHistRow.get("USERID"));
							nRow.set("DEPTID", ownHistRow.get("DEPTID"));
							assetHistDataObj.addRow(nRow);
							
							Criteria assocAssetHistory = new Criteria(Column.getColumn("ResourceAssociationHistory", "RESOURCEOWNERID"), ownHistRow.getLong("RESOURCEOWNERID"), QueryConstants.EQUAL);
							Iterator assocHistRows = poHistDataObj.getRows("ResourceAssociationHistory", assocAssetHistory);
							while(assocHistRows.hasNext()) {
								Row assocHistRow = (Row)assocHistRows.next();
								Row nAssocRow = new Row("ResourceAssociationHistory");
								nAssocRow.set("RESOURCEID", new Long(parentID));
								nAssocRow.set("ASSTTORESOURCEID", assocHistRow.get("ASSTTORESOURCEID"));
								nAssocRow.set("RESOURCEOWNERID", nRow.get("RESOURCEOWNERID"));
								assetHistDataObj.addRow(nAssocRow);
							}
						}
					}
				}
			}
			ResourcesUtil.getInstance().update(assetHistDataObj);
			String[] workstations = {"" + childID};
			// Problems, requests and changes are re-pointed from child to parent, except in the
			// asset build.
			if(!ServiceDeskUtil.getInstance().isAssetBuild()){//no need to update assets of associations in asset build
				updateProblemTableOnReconcile(new Long(parentID), new Long(childID));
				updateRequestTableOnReconcile(new Long(parentID), new Long(childID));
				updateChangeReleaseTableOnReconcile(new Long(parentID), new Long(childID));
			}
			// Everything after this commit runs outside the transaction.
			ResourcesUtil.getInstance().getUserTransaction().commit();
			removeEntryFromPOConflictWS(rID1, rID2);
			
			
			// Costs are recomputed for the parent and for the asset the child was associated to.
			if(associatedAssetId!=null){
				AssetCostUtil.getInstance().updateAssetCosts(associatedAssetId, true, true);
			}
			AssetCostUtil.getInstance().updateAssetCosts(Long.valueOf(parentID), true, true);
			// Entity ids and names are read from the DataObjects loaded earlier, before the child
			// asset is deleted below.
			Long parentEntityId=assetDataObj.getFirstRow("Resources").getLong("ENTITY_ID");
			Long childEntityId=poDataObj.getFirstRow("Resources").getLong("ENTITY_ID");
			String parentAssetName=assetDataObj.getFirstRow("Resources").getString("RESOURCENAME");
			String childAssetName=poDataObj.getFirstRow("Resources").getString("RESOURCENAME");
			DataSyncUtil.getInstance().updateEntityInstanceAssociationOnMerge(parentID, childID, parentEntityId, childEntityId);
			String parentEntityName=SDModuleUtil.getEntityName(parentEntityId);
			JSONObject inputData = new JSONObject().put("history_description", "The "+childAssetName+" is reconciled with "+parentAssetName);
			SDPAPIUtil.invokeUpdateAPI(parentEntityName,Long.valueOf(parentID),null,inputData,ServiceDeskUtil.getInstance().getUserId(),true,true,false,false,null,false,false);
			String childEntityName=SDModuleUtil.getEntityName(childEntityId);
			// The child is deleted last, after its data has been copied and its references
			// re-pointed.
			AssetApiUtil.getInstance().deleteAsset(childEntityName,childID);
			JSONObject userAuditObject = new JSONObject();
			userAuditObject.put("action", "Reconcile");
			userAuditObject.put("module", parentEntityName);
			userAuditObject.put("module_id", parentID);
			userAuditObject.put("mode","Application");
			UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject,null);
		}
		catch (Exception e) {
			rollback();
			e.printStackTrace();
			throw e;
		}
		finally {
			MDHThreadLocal.setUserSkipValidation(skipUserValidation);
		}
    }

    /**
     * Moves the change and release associations of the child asset to the parent asset,
     * skipping entities that are already associated with the parent.
     * @param parentId
     * @param childId
     * @throws Exception 
     */
    private void updateChangeReleaseTableOnReconcile(Long parentId, Long childId) throws Exception{

       // The three arrays are parallel. Index i pairs a link table with its asset column and with
       // the entity column read from it, so a new table needs an entry at the same position in all
       // three.
       String [] sdp_tables = new String [] { "ChangeToAsset", "ReleaseToAsset" }; 
       String [] sdp_cols = new String [] {"ASSETID", "ASSETID" };
       String [] sdp_entity = new String [] { "CHANGEID", "RELEASEID" };

        for(int i=0; i<sdp_tables.length; i++){
            String tableName = sdp_tables[i];
		       // The set is rebuilt for each table, so change IDs are never compared with release
		       // IDs.
		       HashSet<Long> entitiesWithParentAssociation = new HashSet<>();
		        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		        // The parent's links are read before any child row is repointed, so that a child
		        // row cannot create a second link from the parent to the same entity.
		        Criteria criteria = new Criteria(Column.getColumn(tableName, sdp_cols[i]), parentId,QueryConstants.EQUAL);
		        sq.setCriteria(criteria);
		        sq.addSelectColumn(Column.getColumn(tableName, "*"));
		
		        DataObject dObj = DataAccessUtil.getInstance().get(sq);
		        if(dObj.containsTable(tableName)){
		            Iterator rows = dObj.getRows(tableName);
		            while(rows.hasNext()){
		                Row row = (Row)rows.next();
		                entitiesWithParentAssociation.add(row.getLong(sdp_entity[i]));
		            }
		        }
		
		        sq = new SelectQueryImpl(Table.getTable(tableName));
		        criteria = new Criteria(Column.getColumn(tableName, sdp_cols[i]), childId, QueryConstants.EQUAL);
		        sq.setCriteria(criteria);
		        sq.addSelectColumn(Column.getColumn(tableName, "*"));
		
		        boolean isChanged = false;
		        dObj = DataAccessUtil.getInstance().get(sq);
		        if(dObj.containsTable(tableName)){
		            // This flag is set whenever the table comes back, even if every row was
		            // skipped, so the update below can run with no modified rows.
		            isChanged = true;
		            Iterator rows = dObj.getRows(tableName);
		            while(rows.hasNext()){
		                Row row = (Row)rows.next();
		                // A child row whose entity is already linked to the parent is left on the
		                // child. For example, if the parent has changes 5 and 7 and the child has
		                // 7 and 9, only the row for 9 moves to the parent, and the row for 7 stays
		                // on the child.
		                if(!entitiesWithParentAssociation.contains(row.getLong(sdp_entity[i]))){
		                    row.set(sdp_cols[i], parentId);
		                    dObj.updateRow(row);
		                }
		            }
		        }
		
		        if(isChanged){
                      // One update per table writes every row modified in this DataObject.
                      ResourcesUtil.getInstance().update(dObj);
		        }
		  }

    }

    
    /**
     * Moves the problem associations of the child asset to the parent asset.
     * @param parentID
     * @param childID
     * @throws Exception 
     */
    private void updateProblemTableOnReconcile(Long parentID, Long childID) throws Exception{

        // Unlike the change and release tables, existing parent links are not checked here. Every
        // child row is repointed, so a problem linked to both assets ends up with two rows for the
        // parent.
        String [] sdp_tables = new String [] {"ProblemToAsset"};
        String [] sdp_cols = new String [] {"ASSETID"};

        for(int i=0; i<sdp_tables.length; i++)
        {
            String tableName = sdp_tables[i];
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Criteria criteria = new Criteria(Column.getColumn(tableName, sdp_cols[i]), childID, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));

            boolean isChanged = false;
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            if(dObj.containsTable(tableName)){
                isChanged = true;
                Iterator rows = dObj.getRows(tableName);
                while(rows.hasNext()){
                    Row row = (Row)rows.next();
                    row.set(sdp_cols[i], parentID);
                    dObj.updateRow(row);
                }
            }

            if(isChanged){
                ResourcesUtil.getInstance().update(dObj);
            }
        }
    }

    
    /**
     * If the existing resource with the same name exists then rename the old asset name to
     * with _old appended to it. 
     * @param wsId
     * @param wsName
     * @throws Exception 
     */
    public String renameAsset(Long wsId, String wsName) throws Exception{
        // A null wsId returns null and renames nothing.
        String newName = null;
        if(wsId != null){
            // The first candidate is wsName + "_old". If that name is taken, "_1", "_2" and so on
            // are appended until a free name is found. For example, if "PC1_old" and "PC1_old_1"
            // both exist, the result is "PC1_old_2".
            newName = wsName + "_old";
            int n = 1;
            Long resId = getResourceID(newName);
            if(resId != null){
                String tempName = newName;
                // The loop ends only when getResourceID returns null for a candidate.
                while(true){
                    resId = getResourceID(tempName + "_" + n);
                    if(resId == null){
                        newName = tempName + "_" + n;
                        break;
                    }
                    n++;
                }
            }
            try{
                Entity parentEntity = Entity.getByName("asset_asset");
                JSONObject input = new JSONObject();
                input.put("name", newName);
                HashMap transientObj = new HashMap();
                transientObj.put("is_scan_data", true);
                APIRequest renameRequest = SDPAPIUtil
                        .invokeUpdateAPI("asset_asset", wsId, parentEntity.getPath(),
                        input, ServiceDeskUtil.getInstance().getSystemUser(),
                        true, true, true, false, transientObj, false, false);

                JSONObject responseObjS = renameRequest.er
                        .getResultJSON(EntityOperation.UPDATE);
                logger.log(Level.INFO, "Rename Api response: "+responseObjS.toString());
                // Only SUCCESS and FAILED are checked. Any other final status returns newName
                // without throwing.
                if (renameRequest.er.getFinalStatus() 
                        == MessageType.SUCCESS) {
                    logger.log(Level.INFO, "Operation : Asset Rename - success");
                } else if (renameRequest.er.getFinalStatus() 
                        == MessageType.FAILED) {
                    logger.log(Level.INFO, "Operation : Rename - failed");
                    List<EntityMessages> errMsgs = renameRequest.er.getMessages();
                    // On failure, only the first message of the first entity is logged and carried
                    // into the exception.
                    EntityMessages entityMsg = errMsgs.get(0);

                    List<Message> messages = entityMsg.getMessages();
                    if (messages.size() > 0) {
                        logger.log(Level.SEVERE, "Error message in API : " + entityMsg
                                .getMessages().get(0).getMessageJSON());
                        int errorCode = entityMsg.getMessages().get(0).getErrorCode();
                        throw new SDPAPIException(errorCode, entityMsg
                                .getMessages().get(0).getMessageJSON());
                    } else {
                        // A failure that has no messages still throws, with a fixed error code.
                        throw new SDPAPIException(4004);
                    }
                }
            }catch(Exception e){
                logger.log(Level.INFO, "Exception when rename the workstaion during scan");
                // This catch also receives the SDPAPIException thrown above. Every failure calls
                // rollback and then rethrows the original exception to the caller.
                rollback();
                throw e;
            }
            
        }
        return newName;
    }

    
    
    /**
     *
     * @return no. of non-software assets, filtered by the given state description when it is not null
     * @throws Exception
     */
    public int getResourcesCountByState(String state) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
        String[] resourceStateId = {"RESOURCESTATEID"};

        Join resourceJoin = new Join("Resources", "ResourceState", resourceStateId,
                resourceStateId, Join.LEFT_JOIN);
        sql.addJoin(resourceJoin);

        //join among resources & componentdefinition
        String[] componentId = {"COMPONENTID"};
        Join join_CompDef = new Join("Resources", "ComponentDefinition", componentId,
                componentId, Join.LEFT_JOIN);
        sql.addJoin(join_CompDef);

        //join among ComponentDefinition & ComponentType to get the ComponentType
        String[] componentTypeId = {"COMPONENTTYPEID"};
        Join join_CompType = new Join("ComponentDefinition", "ComponentType", componentTypeId,
                componentTypeId, Join.LEFT_JOIN);
        sql.addJoin(join_CompType);

        //join among ComponentType & ResourceType to get the ResourceType
        String[] resourceTypeId = {"RESOURCETYPEID"};
        Join join_TypeCatg = new Join("ComponentType", "ResourceType", resourceTypeId,
                resourceTypeId, Join.LEFT_JOIN);
        sql.addJoin(join_TypeCatg);

        // Counting distinct RESOURCEIDs yields a single row, and the joins cannot inflate the
        // count when they repeat a resource.
        Range range = new Range(1, 0);
        sql.setRange(range);
        Column c = Column.getColumn("Resources", "RESOURCEID");		
        c = c.distinct();
        c = c.count();
        c.setColumnName("ResourceCount");		
        sql.addSelectColumn(c);

        Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"),
                "Software", QueryConstants.NOT_EQUAL);
        // The state must equal STATEDESC exactly. A null state counts across all states.
        if (state != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceState", "STATEDESC"),
                    state, QueryConstants.EQUAL));
        }
        sql.setCriteria(criteria);

        // Site tables and criteria are added only under restricted access. Otherwise the count
        // spans all sites.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
            ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance()
                    .getUserId());
        }

        // Stays 0 when the query returns no row.
        Integer resourceCount = new Integer(0);
        CVTableModel cvModel1 = com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil.getInstance().getCVModel(sql);
        new Hashtable();
        int rowCount1 = cvModel1.getRowCount();
        for (int i = 0; i < rowCount1; i++) {
            HashMap row = (HashMap) cvModel1.getRow(i);
            Set set1 = row.entrySet();
            Iterator it1 = set1.iterator();
            while (it1.hasNext()) {
                Map.Entry entry1 = (Map.Entry) it1.next();
                Column theCol1 = (Column) entry1.getKey();
                String colName = theCol1.getColumnName();
                // The value is found by the name set on the count column above, so the two strings
                // must stay the same.
                if (colName.equals("ResourceCount")) {
                    resourceCount = (Integer) row.get(theCol1);
                }
            }
        }
        return resourceCount;
    }

    
    /**
     *
     * @return no of assets with lease expiry
     * @throws Exception
     */
    public int getLeaseExpiredAssets() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
        String[] columns = {"RESOURCEID"};

        Join resourceJoin = new Join("Resources", "ResourceLease", columns, columns,
                Join.LEFT_JOIN);
        sq.addJoin(resourceJoin);
        Join userJoin = new Join("Resources", "ResourceOwner", columns, columns,
                Join.LEFT_JOIN);
        sq.addJoin(userJoin);

        String[] userid1 = {"USERID"};
        String[] userid2 = {"USER_ID"};

        // This is midnight today in the JVM default time zone. Milliseconds are not cleared, so a
        // call at 14:05:07.250 gives 00:00:00.250 today.
        Date now = new Date();
        now.setHours(0);
        now.setMinutes(0);
        now.setSeconds(0);
        long todaysTime = now.getTime();
        // ENDTIME is compared as epoch milliseconds against that value.
        Criteria criteria = new Criteria(Column.getColumn("ResourceLease", "ENDTIME"),
                new Long(todaysTime), QueryConstants.LESS_THAN);
        sq.setCriteria(criteria);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteTables(sq, "RESOURCEID", "Resources");
            ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance()
                    .getUserId());
        }


        Range range = new Range(1, 0);
        sq.setRange(range);
        Column c = Column.getColumn("Resources", "RESOURCEID");
        c = c.distinct();
        c = c.count();
        c.setColumnName("LeasedAssetsCount");
        sq.addSelectColumn(c);

        Integer leasedAssetsCount = new Integer(0);
        CVTableModel cvModel1 = com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil.getInstance().getCVModel(sq);
        new Hashtable();
        int rowCount1 = cvModel1.getRowCount();
        for (int i = 0; i < rowCount1; i++) {
            HashMap row = (HashMap) cvModel1.getRow(i);
            Set set1 = row.entrySet();
            Iterator it1 = set1.iterator();
            while (it1.hasNext()) {
                Map.Entry entry1 = (Map.Entry) it1.next();
                Column theCol1 = (Column) entry1.getKey();
                String colName = theCol1.getColumnName();
                // This must match the column name set on the count column above.
                if (colName.equals("LeasedAssetsCount")) {
                    leasedAssetsCount = (Integer) row.get(theCol1);
                }
            }
        }
        return leasedAssetsCount;
    }

    
    /**
     * Checks for OS name; an empty or unknown OS name counts as Windows
     * @param wsId
     * @return 
     */
    public boolean isNonWindowOS(Long wsId) throws Exception{
        // A null wsId returns true, meaning non-Windows. A workstation without an OsInfo row
        // returns false, because os is null.
        boolean res = true;
        if(wsId != null){
           String os = (String) DBUtilities.getInstance().getResultObject("OsInfo", new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL), "OSNAME" );
           // The match is case-insensitive on the substrings "microsoft" or "windows". An empty
           // name or "-" counts as Windows.
           if(os == null || "".equals(os) || "-".equals(os) || os.toLowerCase().indexOf("microsoft") != -1 || os.toLowerCase().indexOf("windows")!= -1 ){
               res = false;
           }
        }
        return res;
    }

    
    /**
     * Returns the object containing the data of UserSiteMapping,SDOrganization 
     * and RegionDefinition tables to know the mapping between userId and RegionId of his site.
     * @return
     * @throws Exception
     */
    public DataObject getUserRegionsAsDo(Long userid) throws Exception
    {
        DataObject orgDO = null;
        List tableNames = new ArrayList(3);
        tableNames.add("UserSiteMapping");
        tableNames.add("SDOrganization");
        tableNames.add("RegionDefinition");
        // The cache key is per user, and the entry is registered against the three listed tables.
        orgDO = (DataObject) CacheManager.getCacheRepository().getFromCache(userid+"_USERREGIONSDO", tableNames, true);

        if(orgDO == null)
        {
            Object[] sites = null;
            
            if(ServiceDeskUtil.getInstance().isRestrictedAccess())
            {
                Map keyMap = ServiceDeskUtil.getInstance().getUserSites(userid);
                sites = keyMap.keySet().toArray();
            }
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RegionDefinition"));
            String[] regId = {"REGIONID"};
            Join join = new Join("RegionDefinition","SiteDefinition",regId,regId,Join.LEFT_JOIN);
            sq.addJoin(join);
            sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONID"));
            Column col = Column.getColumn("RegionDefinition", "REGIONNAME");
            // The join yields one row per site. Grouping by REGIONID with MAX(REGIONNAME)
            // collapses these to one row per region. The alias keeps REGIONNAME readable under its
            // usual name.
            col = col.maximum();
            col.setColumnName("REGIONNAME");
            col.setColumnAlias("REGIONNAME");
            col.setTableAlias("RegionDefinition");
            sq.addSelectColumn(col);
            // The site restriction is applied whether or not restricted access is on.
            sq.setCriteria(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userid,"SiteDefinition","SITEID"));
            List list = new ArrayList(1);
            list.add(Column.getColumn("RegionDefinition", "REGIONID"));
            GroupByClause gbc = new GroupByClause(list);
            sq.setGroupByClause(gbc);
            orgDO = DataAccessUtil.getInstance().get(sq);
            CacheManager.getCacheRepository().addToCache(userid+"_USERREGIONSDO", orgDO, tableNames);
        }
        return orgDO;
    }

    
    /**
     * Returns the componenttypeid based on the componentid
     * @param componentId
     * @return
     * @throws Exception
     */
    public Long getComponentTypeId(Long componentId) throws Exception{
        Long componentTypeId = null;
        DataObject compDefDO = this.getAllProducts();
        // Returns null when the products DataObject is null, when componentId is null, or when no
        // row matches.
        if(compDefDO != null && componentId != null){
            Criteria compDefCriteria = new Criteria(new Column("ComponentDefinition", "COMPONENTID"), componentId, QueryConstants.EQUAL);
            // The lookup runs on the in-memory DataObject, not on the database.
            Row compDefRow = compDefDO.getRow("ComponentDefinition", compDefCriteria);
            if(compDefRow != null){
                componentTypeId = (Long) compDefRow.get("COMPONENTTYPEID");
            }
        }
        return componentTypeId;
    }

    /**
     * Method to get DataObject for AllProducts Object
     * @return DataObject containing all Product details
     * @throws java.lang.Exception
     */
    public DataObject getAllProducts() throws Exception {
        return CommonAssetUtil.getInstance().getAllProducts(); 
    }

    
    /* 
     * Method to get all the assets in a site; the returned table is left empty
     */
    public Hashtable getSiteAssets(Criteria siteCrit, boolean isCIIDBased) throws Exception {
        Hashtable ht = new Hashtable();
        
        String[] columns = {"RESOURCEID"};

        SelectQueryImpl sqImpl = (SelectQueryImpl) this.getAllAssetsSQL();
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));

        // When siteCrit is given, it is ANDed with the base query's criteria. When siteCrit is
        // null, the base criteria stay as they are.
        if (sqImpl.getCriteria() != null) {
            Criteria selQryCrit = sqImpl.getCriteria();
            if (siteCrit != null) {
                siteCrit = siteCrit.and(selQryCrit);
            }
        }
        if (siteCrit != null) {
            sqImpl.setCriteria(siteCrit);
        }
        
        DataObject resourceDO = DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = resourceDO.getRows("Resources");
        while (it.hasNext()) {
            Row row = (Row) it.next();
        }
             
        return ht;
    }

    /**
     * Method to get Product Description as String value
     * @param prdID ProductID whose description is needed
     * @return the product description, or an empty string when none is set
     * @throws java.lang.Exception
     */
    public String getProductInfo(Long prdID) throws Exception {
        String prdInfo = "";
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMMENTS"));

        sql.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), prdID, QueryConstants.EQUAL));
        DataObject prdDO = DataAccessUtil.getInstance().get(sql);

        // No matching row leaves the description as "".
        if(prdDO.containsTable("ComponentDefinition")) {
            Object value = prdDO.getValue("ComponentDefinition", "COMMENTS", (Criteria) null);
            // The value is trimmed, and "-" counts as no description. For example, "  -  " gives
            // "".
            prdInfo = ((value!=null) && !(value.toString().trim().equals("-")))?value.toString().trim():"";
        }
        return prdInfo;
    }

    /**
     * Fetch all the components DataObject from DB or cache
     * This method should be used for retrieving a Components row with a known PK COMPONENTID
     * @return DataObject containing ComponentDefinition rows for all Components
     * @throws java.lang.Exception
     */
    public DataObject getAllComponentsDO() throws Exception {
        DataObject componentDO = (DataObject)CacheUtil.getFromCache("COMPONENT_DO");
        if(componentDO == null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
            // Rows are sorted by name, so callers that iterate over this DataObject get components
            // in name order.
            sq.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), true));
            componentDO = DataAccessUtil.getInstance().get(sq);
            
            ArrayList tableLst = new ArrayList(1);
            tableLst.add("ComponentDefinition");
            // The cache entry is registered against ComponentDefinition.
            CacheUtil.addToCache("COMPONENT_DO", componentDO, tableLst);
        }
        return componentDO;
    }

    
    /**
     * Returns all componentname and respective id's as map based on the given component type 
     * @param typeId
     * @return
     * @throws Exception
     */
    public Map getProductsMap(Long typeId) throws Exception
    {
        DataObject componentDO = this.getAllComponentsDO();
        Criteria cr = null;
        // A null or non-positive typeId returns every component.
        if(typeId != null && typeId > 0){
            cr = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), typeId, QueryConstants.EQUAL);
        }
        Iterator iter2 = componentDO.getRows("ComponentDefinition", cr);
        // LinkedHashMap keeps the name order of the source rows. The 100 is only an initial
        // capacity.
        Map productMap = new LinkedHashMap(100);
        while (iter2.hasNext()) {
            Row comRow = (Row) iter2.next();
            Long key = (Long) comRow.get("COMPONENTID");
            String name = (String) comRow.get("COMPONENTNAME");
            productMap.put(key, name);
        }
        return productMap;
    }

    /**
     * Fills request attributes for the asset detail view: currentHWData and wsdetails (the same
     * object), lastAuditData, rdsOptions, wsDetailsHash, resourceDetailsDO and ciId. The request
     * must already carry a Boolean "isWorkstation"; if it is missing, unboxing it throws a
     * NullPointerException.
     */
    public void setWSDetails(Long wsId, HttpServletRequest request)
            throws Exception {
        HashMap wsDetailsHash = new HashMap();

        boolean isWorkstation = ((Boolean) request.getAttribute("isWorkstation")).booleanValue();
        DataObject currentHWData = null;
        DataObject lastAuditData = null;

        if (isWorkstation) {
            currentHWData = AssetUtil.getInstance().getWorkstationInfo(wsId);
            // VMHosts and VMInfo are merged into the workstation data so the isHost and isVirtual
            // checks below can see them. An empty result is not merged.
            DataObject vmDO = getHWInfo(new String[]{"VMHosts", "VMInfo"}, wsId);
            if (!vmDO.isEmpty()) {
                currentHWData.merge(vmDO);
            }
        } else {
            currentHWData = AssetUtil.getInstance().getResourceDetails(wsId);
        }
		
        request.setAttribute("currentHWData", currentHWData);
        request.setAttribute("wsdetails", currentHWData);

        String name = null;
        String mbRamMemory = "-";
        String mbVirtualMemory = "-";
        String address = null;
        String product = null;
        String state = null;
        String resourceTag = null;
        String resourceSlNo = null;
        String barCode = null;
        String vendorName = null;
        String acqDate = null;
        String expDate = null;
        String warrantyExpDate = null;
        String partno = null;
        String POnumber = null;
        String leaseStart = null;
        String leaseEnd = null;
        String region = null;

        String site = null;
        String location = null;

        String currency = ServiceDeskUtil.getInstance().getDefaultCurrency();
        String currentAssetValue = null;
        String componentTypeStr = null;
        String osName = "-"; //NO18N
        String ownerDetails = null;
        String scanStatus = null;
        String agentVersion = "-";
        String domainNameForSummary = "-";
        String loggedUser = "-";
        String cpuName = "";
        String serviceTag = "";
        String scanTime = "";
        String errorString = null;
        String errorMessage = null;
        String ownerType = null;
        String ownerName = null;
        String ownerId = null;
        String vmHostName = null;
        String scanType = "-";
        String scanMode = "-";

        // CurrentCost may be absent from the map. The null case is handled where currentAssetValue
        // is built.
        Double currentBookValue = (Double) AssetCostUtil.getInstance().getAssetCostsAsHashMap(wsId).get("CurrentCost");

        boolean displayPONo = false;
        boolean displayLocation = false;
        boolean isAssociated = false;
        boolean isWSInExpiredDisposedState = false;
        boolean isAgentInstalled = false;
        boolean isHost = false;
        boolean isSoftware = false;
        boolean isPersonal = false;
        boolean isVirtual = false;
        boolean isDelta = false;
        boolean isScanEnabled = false;

        // Long variables
        Long poId = null;
        Long componentTypeID = null;
        Long siteId = null;
        Long userId = null;
        Long componentId = null;
        Long vmHostId = null;
        // Row variables
        Row resourceRow = null;
        Row systemInfoRow = null;
        Row memoryInfoRow = null;
        Row processorInfoRow = null;
        Row keyboardInfoRow = null;
        Row monitorInfoRow = null;
        Row networkDomainInfoRow = null;
        Row resourceLeaseRow = null;
        Row componentTypeRow = null;
        Row osInfoRow = null;

        // primitive transformations on currentDO

        if (currentHWData.containsTable("SystemInfo")) {
            systemInfoRow = currentHWData.getFirstRow("SystemInfo");
            // Unboxing requires ISAGENTINSTALLED to be non-null whenever SystemInfo is present.
            isAgentInstalled = (Boolean) systemInfoRow.get("ISAGENTINSTALLED");
            loggedUser = (String) systemInfoRow.get("LOGGEDUSER");
			serviceTag = (String) systemInfoRow.get("SERVICETAG");
        }

        if (currentHWData.containsTable("ComponentType")) {
            componentTypeRow = currentHWData.getFirstRow("ComponentType");
            componentTypeStr = (String) componentTypeRow.get("COMPONENTTYPENAME");
            componentTypeID = (Long) componentTypeRow.get("COMPONENTTYPEID");
        }

        if (currentHWData.containsTable("OsInfo")) {
            osInfoRow = currentHWData.getFirstRow("OsInfo");
            osName = (String) osInfoRow.get("OSNAME"); //NO18N
        }

        if (currentHWData.containsTable("VMHosts")) {
            isHost = true;
        }

        if (currentHWData.containsTable("VMInfo")) {
            isVirtual = true;
			// HOSTID refers to another workstation. Its name is read from SystemInfo by that id,
			// and stays null when there is no host id.
			vmHostId =(Long) currentHWData.getFirstValue("VMInfo", "HOSTID");
			if(vmHostId != null){
				vmHostName = (String)DBUtilities.getInstance().getResultObject("SystemInfo",new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),vmHostId , QueryConstants.EQUAL), "WORKSTATIONNAME"); //No I18n
			}
        }

        // Memory is stored in kilobytes and converted for display. A null column leaves the "-"
        // default.
        if (currentHWData.containsTable("MemoryInfo")) {
            memoryInfoRow = currentHWData.getFirstRow("MemoryInfo");
            Long ramMemory = (Long) memoryInfoRow.get("TOTALMEMORY");
            if (ramMemory != null) {
                mbRamMemory = AssetUtil.convertKilobyteIntoDisplayString(ramMemory);
            }
            ramMemory = (Long) memoryInfoRow.get("VIRTUALMEMORY");
            if (ramMemory != null) {
                mbVirtualMemory = AssetUtil.convertKilobyteIntoDisplayString(ramMemory);
            }
        }
        if (currentHWData.containsTable("ProcessorInfo")) {
            processorInfoRow = currentHWData.getFirstRow("ProcessorInfo");
            cpuName = (String) processorInfoRow.get("CPUNAME");
        }
        if (currentHWData.containsTable("KeyboardInfo")) {
            keyboardInfoRow = currentHWData.getFirstRow("KeyboardInfo");
        }

        if (currentHWData.containsTable("MonitorInfo")) {
            monitorInfoRow = currentHWData.getFirstRow("MonitorInfo");
        }

        if (currentHWData.containsTable("NetworkDomainInfo")) {
            networkDomainInfoRow = currentHWData.getFirstRow("NetworkDomainInfo");
        }

        currentHWData.getRows("DriveInfo");
        currentHWData.getRows("PhysicalDriveInfo");
        currentHWData.getRows("HardDiskInfo");
        currentHWData.getRows("MouseInfo");
        currentHWData.getRows("NetworkInfo");
        currentHWData.getRows("NetworkDnsInfo");

        DataObject userData = getInstance().getUserInfoForWS(wsId);

        Row userRow = null;
        Row userContactRow = null;
        if (userData.containsTable("AaaUser")) {
            userRow = userData.getFirstRow("AaaUser");
            userId = (Long) userRow.get("USER_ID");
        }

        if (userData.containsTable("AaaContactInfo")) {
            userContactRow = userData.getFirstRow("AaaContactInfo");
        }
        Row userInfoRow = null;
        if (userData.containsTable("SystemUserInfo")) {
            userInfoRow = userData.getFirstRow("SystemUserInfo");
        }

        Row deptRow = null;
        if (userData.containsTable("DepartmentDefinition")) {
            deptRow = userData.getFirstRow("DepartmentDefinition");
        }
        Row domainRow = null;
        // The link row is swapped for the DomainInfo row. It becomes null when the domain lookup
        // returns nothing.
        if (currentHWData.containsTable("SystemInfoDomain")) {
            domainRow = currentHWData.getFirstRow("SystemInfoDomain");
            Long domainId = (Long) domainRow.get("DOMAINID");
            DataObject domainDo = ScanUtil.getInstance().getDomainInfo(domainId);
            domainRow = null;
            if (!domainDo.isEmpty()) {
                domainRow = domainDo.getFirstRow("DomainInfo");
            }
        }

        // Workstation data from getWorkstationInfo is looked up separately from the resource
        // record. For other assets, currentHWData already came from getResourceDetails and is
        // reused here.
        DataObject resourceDetailsDO = null;
        if (isWorkstation) {
            resourceDetailsDO = AssetUtil.getInstance().getResourceDetails(wsId);
        } else {
            resourceDetailsDO = currentHWData;
        }

        Long resourceId = null;
        Long ciId = null;

        if (resourceDetailsDO.containsTable("Resources")) {
            resourceRow = resourceDetailsDO.getFirstRow("Resources");
            name = (String) resourceRow.get("RESOURCENAME");
            componentId = (Long) resourceRow.get("COMPONENTID");

            product = (String) resourceDetailsDO.getFirstValue("ComponentDefinition", "COMPONENTNAME");
            partno = (String) resourceDetailsDO.getFirstValue("ComponentDefinition", "PARTNO");
            if (partno == null) {
                partno = "-";
            }
            state = (String) resourceDetailsDO.getFirstValue("ResourceState", "DISPLAYSTATE");
            // Unboxing requires ISSCANENABLED to be non-null.
            isScanEnabled = (Boolean) resourceDetailsDO.getFirstValue("ResourceState", "ISSCANENABLED");
            resourceId = (Long) resourceRow.get("RESOURCEID");

			resourceTag = (String) resourceRow.get("ASSETTAG");
            if (resourceTag == null || resourceTag.equals("")) {
                resourceTag = "-";
            }
            resourceSlNo = (String) resourceRow.get("SERIALNO");
            if (resourceSlNo == null || resourceSlNo.equals("")) {
                resourceSlNo = "-";
            }
            Long barCodeId = (Long) resourceRow.get("BARCODEID");
            if (barCodeId != null) {
                barCode = (String) resourceDetailsDO.getFirstValue("Barcodes", "BARCODE");
            }
            if (barCode == null || barCode.equals("")) {
                barCode = "-";
            }
            Long vendorId = (Long) resourceRow.get("VENDORID");
            if (vendorId != null) {
                vendorName = VendorUtil.getInstance().getVendorName(vendorId);
            } else {
                vendorName = "-";
            }
            Long acqDateLong = (Long) resourceRow.get("ACQUISITIONDATE");

            // A null or zero date counts as unset and shows "-". The same rule applies to expiry
            // and warranty dates.
            if (acqDateLong != null && acqDateLong != 0) {
                acqDate = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), acqDateLong, "N/A");
            } else {
                acqDate = "-";
            }

            Long expiryDateLong = (Long) resourceRow.get("EXPIRYDATE");
            if (expiryDateLong != null && expiryDateLong != 0) {
                expDate = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), expiryDateLong, "N/A");
            } else {
                expDate = "-";
            }

            Long warrantyExpDatelong = (Long) resourceRow.get("WARRANTYEXPIRY");

            if (warrantyExpDatelong != null && warrantyExpDatelong != 0) {

                warrantyExpDate = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), warrantyExpDatelong, "N/A");
            } else {
                warrantyExpDate = "-";
            }

            if (resourceDetailsDO.containsTable("ResourceOwner")) {
                ownerDetails = getInstance().getOwnerDetails(resourceDetailsDO, request);
            }
            // Unboxing requires ISPERSONAL to be non-null.
            isPersonal = (Boolean) resourceRow.get("ISPERSONAL");
            address = (String) resourceRow.get("IPADDRESSES");
        }
        if (resourceDetailsDO.containsTable("PurchaseOrder")) {
            POnumber = (String) resourceDetailsDO.getFirstValue("PurchaseOrder", "POCUSTOMID");
            poId = (Long) resourceDetailsDO.getFirstValue("PurchaseOrder", "PURCHASEORDERID");
            displayPONo = true;
        }
        // The PO number is shown only when both the custom id and the PO id are present. Otherwise
        // the flag is cleared and "-" is shown, even if the table was there.
        if ((POnumber == null)|| (poId == null)) {
             displayPONo = false;
             POnumber="-";
        }

        if (resourceDetailsDO.containsTable("ResourceLease")) {

            resourceLeaseRow = resourceDetailsDO.getFirstRow("ResourceLease");

            // Unlike the resource dates above, only null falls back to "-" here. A zero time is
            // passed to the formatter.
            Long leaseStartLong = (Long) resourceLeaseRow.get("STARTTIME");
            if (leaseStartLong != null) {
                leaseStart = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), leaseStartLong, "N/A");
            } else {
                leaseStart = "-";
            }
            Long leaseEndLong = (Long) resourceLeaseRow.get("ENDTIME");
            if (leaseEndLong != null) {
                leaseEnd = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), leaseEndLong, "N/A");
            } else {
                leaseEnd = "-";
            }
        }
        if (resourceDetailsDO.containsTable("Resources")) {
            Row resourceLocationRow = resourceDetailsDO.getFirstRow("Resources");
            if (resourceLocationRow.get("LOCATION") != null) {
                location = (String) resourceLocationRow.get("LOCATION");
            }
            // An empty string, the literal "null" and "-" all count as no location.
            if((location != null) && !("".equals(location)) && !(location.equals("null")) && !(location.equals("-"))){
                displayLocation=true;
            }
        }
        if (resourceDetailsDO.containsTable("RegionDefinition")) {
            region = (String) resourceDetailsDO.getFirstValue("RegionDefinition", "REGIONNAME");
            // Presence of the region or site table alone sets displayLocation, even if the name is
            // later normalised to "-".
            displayLocation=true;
        }
        if (resourceDetailsDO.containsTable("SDOrganization")) {
            site = (String) resourceDetailsDO.getFirstValue("SDOrganization", "NAME");
            siteId = (Long) resourceDetailsDO.getFirstValue("SDOrganization", "ORG_ID");
            displayLocation=true;
        }

        if (region == null || region.equals("")) {
            region = "-";
        }
        if (site == null || site.equals("")) {
            site = "-";
        }

        if (location == null || location.equals("")) {
            location = "-";
        }
        if (resourceDetailsDO.containsTable("ResourceAssociation")) {
            isAssociated = true;
        }
        // Zero and null cost both display as "-". Locale.US fixes '.' as the decimal separator
        // whatever the server locale is. The pattern gives two decimals and no grouping, so 1234.5
        // becomes "1234.50". DecimalFormat rounds half-even, so 0.125 becomes "0.12".
        if ((currentBookValue != null) && (currentBookValue != 0)) {
            DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
            NumberFormat nf = new DecimalFormat("############0.00", dfs);
            currentAssetValue = nf.format(new Double(currentBookValue.toString()));
        } else {
            currentAssetValue = "-";
        }

        if (currentHWData.containsTable("AgentInfo")) {
            Row aiRow = currentHWData.getFirstRow("AgentInfo");
            agentVersion = (String) aiRow.get("AGENTVERSION");
            if (agentVersion == null) {
                agentVersion = "-";
            }
        }

        if (currentHWData.containsTable("SystemInfoDomain")) {
            Row systemDomainRow = currentHWData.getFirstRow("SystemInfoDomain");
            Long domainId = (Long) systemDomainRow.get("DOMAINID");
            if (domainId != null) {
                DataObject domainDO = ScanUtil.getInstance().getDomainInfo(domainId);
                if (!domainDO.isEmpty() && domainDO.containsTable("DomainInfo")) {
                    domainNameForSummary = (String) domainDO.getFirstValue("DomainInfo", "DOMAINNAME");
                }
            }
        }

        // Owner fields are overwritten in this order: department, then user, then asset. When
        // several of these tables are present, the asset owner wins. Each id column must be
        // non-null for the toString call.
        if (resourceDetailsDO.containsTable("DepartmentDefinition")) {
            Row depRow = resourceDetailsDO.getFirstRow("DepartmentDefinition");
            ownerName = (String) depRow.get("DEPTNAME");
            ownerId = ((Long) depRow.get("DEPTID")).toString();
            ownerType = "Dept"; //No I18N
        }

        if (resourceDetailsDO.containsTable("AaaUser")) {
            Row aaaUserRow = resourceDetailsDO.getFirstRow("AaaUser");
            ownerName = (String) aaaUserRow.get("FIRST_NAME");
            // ISVIPUSER is put only outside asset builds and only when SDUser is present, so the
            // key may be absent from the map.
            if (!ServiceDeskUtil.getInstance().isAssetBuild() && resourceDetailsDO.containsTable("SDUser")){
                Row sdRow = resourceDetailsDO.getFirstRow("SDUser");
                Boolean isVIPUser=(Boolean)sdRow.get("ISVIPUSER");
                wsDetailsHash.put("ISVIPUSER",isVIPUser);
            }
            ownerId = ((Long) aaaUserRow.get("USER_ID")).toString();
            ownerType = "user"; //No I18N
        }

        if (resourceDetailsDO.containsTable("AssetToAssetResource")) {
            Row assetRow = resourceDetailsDO.getFirstRow("AssetToAssetResource");
            ownerName = (String) assetRow.get("RESOURCENAME"); // No I18N
            ownerId = ((Long) assetRow.get("RESOURCEID")).toString();
            ownerType = "Asset"; // No I18N
        }

        boolean isITAsset = false;
        // Both tables are needed. Only TYPE "Asset" with CATEGORY "IT" qualifies, and a null TYPE
        // or CATEGORY throws.
        if (resourceDetailsDO.containsTable("ResourceType") && (resourceDetailsDO.containsTable("ResourceCategory"))) {

            Row resourceTypeRow = resourceDetailsDO.getFirstRow("ResourceType");
            String resourceType = (String) resourceTypeRow.get("TYPE");
            Row resourceCategoryRow = resourceDetailsDO.getFirstRow("ResourceCategory");
            String resourceCategory = (String) resourceCategoryRow.get("CATEGORY");
            if (resourceType.equals("Asset") && resourceCategory.equals("IT")) {
                isITAsset = true;
            }
        }
        // IT assets get a freshly constructed DataObject. For all other assets lastAuditData stays
        // null in the request.
        if(isITAsset){
                lastAuditData = DataAccessUtil.getInstance().constructDataObject();
        }
        
        request.setAttribute("lastAuditData", lastAuditData);
        // Requires state to be non-null, which only happens when the Resources table supplied
        // DISPLAYSTATE. Otherwise equals throws a NullPointerException.
        isWSInExpiredDisposedState = (state.equals("Expired") || state.equals("Disposed"));
        DepreciationUtil dUtil = new DepreciationUtil();
        // This flag is stored under the key "isSWLicenseForAction".
        if (dUtil.isSwOrConsumableType(componentId)) {
            isSoftware = true;
        }

        request.getHeader("User-Agent");

        // The options depend on osName, which stays "-" when there is no OsInfo table.
        ArrayList rdsList = getRDSMethods(osName);
        request.setAttribute("rdsOptions", rdsList);

        // These keys are read by name from the request attribute. Renaming one breaks its readers.
        // scanStatus, scanType, scanMode, scanTime, errorString, errorMessage and isDelta keep
        // their initial values in this method.
        wsDetailsHash.put("name", name);
        wsDetailsHash.put("mbRamMemory", mbRamMemory);
        wsDetailsHash.put("mbVirtualMemory", mbVirtualMemory);
        wsDetailsHash.put("address", address);
        wsDetailsHash.put("product", product);
        wsDetailsHash.put("state",state);
        wsDetailsHash.put("resourceTag", resourceTag);
        wsDetailsHash.put("resourceSlNo", resourceSlNo);

        wsDetailsHash.put("barCode", barCode);
        wsDetailsHash.put("acqDate", acqDate);
        wsDetailsHash.put("expDate", expDate);
        wsDetailsHash.put("warrantyExpDate", warrantyExpDate);
        wsDetailsHash.put("isPersonal", isPersonal);
        wsDetailsHash.put("partno", partno);
        wsDetailsHash.put("POnumber", POnumber);
        wsDetailsHash.put("leaseStart", leaseStart);
        wsDetailsHash.put("leaseEnd", leaseEnd);

        wsDetailsHash.put("region", region);
        wsDetailsHash.put("vendorName", vendorName);
        wsDetailsHash.put("site", site);
        wsDetailsHash.put("location", location);

        wsDetailsHash.put("currency", currency);
        wsDetailsHash.put("currentAssetValue", currentAssetValue);
        wsDetailsHash.put("displayPONo", displayPONo);
        wsDetailsHash.put("displayLocation", displayLocation);

        wsDetailsHash.put("isAssociated", isAssociated);

        wsDetailsHash.put("isSWLicenseForAction", isSoftware);

        wsDetailsHash.put("isWSInExpiredDisposedState", isWSInExpiredDisposedState);
        wsDetailsHash.put("isHost", isHost);
		wsDetailsHash.put("isAgentInstalled", isAgentInstalled);
        //Ids
		wsDetailsHash.put("poId", poId);
        wsDetailsHash.put("siteId", siteId);
        wsDetailsHash.put("userId", userId);

		wsDetailsHash.put("osName", osName);
		wsDetailsHash.put("componentTypeStr", componentTypeStr);
		wsDetailsHash.put("componentTypeID", componentTypeID);
		wsDetailsHash.put("ownerDetails", ownerDetails);
		wsDetailsHash.put("scanStatus", scanStatus);
		wsDetailsHash.put("agentVersion", agentVersion);
		wsDetailsHash.put("domainNameForSummary", domainNameForSummary);
		wsDetailsHash.put("loggedUser", loggedUser);
		wsDetailsHash.put("cpuName", cpuName);
		wsDetailsHash.put("serviceTag", serviceTag);
		wsDetailsHash.put("scanTime", scanTime);
		wsDetailsHash.put("errorString", errorString);
		wsDetailsHash.put("errorMessage", errorMessage);

		wsDetailsHash.put("ownerName", ownerName);
        wsDetailsHash.put("ownerId", ownerId);
        wsDetailsHash.put("ownerType", ownerType);
        wsDetailsHash.put("isITAsset", isITAsset);
        wsDetailsHash.put("isVirtual", isVirtual);
        wsDetailsHash.put("vmHostName",vmHostName);
        wsDetailsHash.put("vmHostId",vmHostId);
        wsDetailsHash.put("scanType",scanType);
        wsDetailsHash.put("scanMode",scanMode);
        wsDetailsHash.put("isDelta",isDelta);
        wsDetailsHash.put("isScanEnabled",isScanEnabled);

        request.setAttribute("wsDetailsHash", wsDetailsHash);
        request.setAttribute("resourceDetailsDO", resourceDetailsDO);
        // ciId is never assigned here, so this attribute is always null.
        request.setAttribute("ciId", ciId);
    }

    /**
     * Formats with Locale.US, two decimals and no grouping, so 1234567.891 becomes "1234567.89". A
     * null number returns "0.0" with one decimal, not the "0.00" that a zero value would give.
     */
    public String getNumberInDecimalFormat(Double number) throws Exception {
        if (number != null) {
            DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
            NumberFormat nf = new DecimalFormat("###############0.00", dfs);
            return nf.format(new Double(number.toString()));
        } else {
            return "0.0";
        }
    }

	public List getVMDataForView(final DataObject vmsData) throws Exception {
		Iterator vmRowItr = vmsData.getRows("VMInfo");
		int count = 0;
		// The totals are filled by a first pass over every VMInfo row, so each VM's share
		// percentage can be computed in the second pass. For example, shares of 1000, 2000 and
		// 1000 give a total of 4000, and the first VM shows 25.
		double totalMemShares = 0d; // Required for the formula = vmMemShares/Total of Memory Shares for all Vms on that Host
		double totalCPUShares = 0d; // Required for the formula = vmCPUShares/Total of CPU Shares for all Vms on that Host.
		while (vmRowItr.hasNext()) {
			count++;
			final Row vmRow = (Row) vmRowItr.next();
			final Integer memoryShares = ((Integer) vmRow.get("MEMORYSHARES"));
			if (memoryShares != null) {
				totalMemShares += memoryShares;
			}
			final Integer cpuShares = ((Integer) vmRow.get("CPUSHARES"));
			if (cpuShares != null) {
				totalCPUShares += cpuShares;
			}
		}
		// The percentages are formatted as whole numbers using US conventions.
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(0);
		nf.setMinimumFractionDigits(0);
		// SystemInfo describes the host that the VMs run on. Its server type decides whether the
		// Hyper-V CPU columns are used.
		final Row sysInfo = vmsData.getRow("SystemInfo");
		Boolean isHyperV = false;
		if (sysInfo != null) {
			final Long wsId = (Long) sysInfo.get("WORKSTATIONID");
			final Long vmHostServerTypeId = ScanUtil.getInstance().getVMHostsServerTypeId(wsId);
			if (vmHostServerTypeId != null && vmHostServerTypeId.longValue() == ScanUtil.getInstance().getVMServerTypeId("HyperV").longValue()) {
				isHyperV = true;
			}
		}

		final List vms = new ArrayList();
		// This is a fresh iterator for the second pass, because the first one was used up summing
		// the shares.
		vmRowItr = vmsData.getRows("VMInfo");
		while (vmRowItr.hasNext()) { // for each vm
			final Properties vmProp = new Properties();
			final Row vmRow = (Row) vmRowItr.next();
			String name = "";
			String vmName = "";
			String os = "";
			String memReservation = "";
			String memLimit = "";
			String memShares = "";
			String memSharesLevel = "";
			String memSharesPercent = "";
			String cpuReservation = "";
			String cpuLimit = "";
			String cpuShares = "";
			String cpuSharesLevel = "";
			String cpuSharesPercent = "";

			final Long vmId = (Long) vmRow.get("WORKSTATIONID");
			final Criteria resource_VmsCriteria = new Criteria(Column.getColumn("RESOURCES_VMS", "RESOURCEID"), vmId, QueryConstants.EQUAL);
			final Row resourceRow = vmsData.getRow("RESOURCES_VMS", resource_VmsCriteria);
			name = (String) resourceRow.get("RESOURCENAME");
			final Long resourceId = (Long) resourceRow.get("RESOURCEID");
			final Row osRow = vmsData.getRow("OsInfo", new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), vmId, QueryConstants.EQUAL));
			if (osRow != null) {
				os = (String) osRow.get("OSNAME");
			}
			vmName = (String) vmRow.get("VMNAME");
			if (vmName == null) {
				vmName = "-";
			}
			final Long memoryReservation = (Long) vmRow.get("MEMORYRESERVATION");
			if (memoryReservation != null) {
				memReservation = memoryReservation.toString();
			}
			final Long memoryLimit = (Long) vmRow.get("MEMORYLIMIT");
			if (memoryLimit != null) {
				// A stored limit of -1 is shown as "Unlimited" rather than as a number.
				if (memoryLimit == -1) {
					memLimit = "Unlimited";
				} else {
					memLimit = memoryLimit.toString();
				}
			}
			final Integer memoryShares = ((Integer) vmRow.get("MEMORYSHARES"));
			if (memoryShares != null) {
				memShares = memoryShares.toString();
				// Percentages are floored, not rounded. For example, 1000 of 3000 shares is 33.33,
				// shown as 33. A VM with no shares value gets no percentage and shows "-".
				final double memoryPercentage = (new Double(memoryShares) * 100) / totalMemShares;

				memSharesPercent = nf.format((int) Math.floor(memoryPercentage));
			}

			memSharesLevel = (String) vmRow.get("MEMORYSHARESLEVEL");
			Long cpulReservation = (Long) vmRow.get("CPURESERVATION");
			Long cpulLimit = (Long) vmRow.get("CPULIMIT");
			// On a Hyper-V host, the CPU reservation and limit shown come from the percentage
			// columns, replacing the absolute values read above.
			if (isHyperV) {
				final Integer cpuReserv = (Integer) vmRow.get("CPURESERVATIONINPERCENTAGE");
			       final Integer cpuLim = (Integer) vmRow.get("CPULIMITINPERCENTAGE");
				cpulReservation = cpuReserv != null ? Long.valueOf(cpuReserv.longValue()) : null;
				cpulLimit = cpuLim != null ? Long.valueOf(cpuLim.longValue()) : null;			
			}

			if (cpulReservation != null) {
				cpuReservation = cpulReservation.toString();
			}
			if (cpulLimit != null) {
				if (cpulLimit == -1) {
					cpuLimit = "Unlimited";
				} else {
					cpuLimit = cpulLimit.toString();
				}
			}
			final Integer cpulShares = ((Integer) vmRow.get("CPUSHARES"));
			if (cpulShares != null) {
				cpuShares = cpulShares.toString();
				final double cpuPercentage = (new Double(cpulShares) * 100) / totalCPUShares;
				cpuSharesPercent = nf.format((int) Math.floor(cpuPercentage));
			}
			cpuSharesLevel = (String) vmRow.get("CPUSHARESLEVEL");

			// Every field that is null or empty is shown as "-", so each VM's Properties always
			// holds the same set of keys.
			if (name != null && !name.equals("")) {
				vmProp.put("Name", name);
			} else {
				vmProp.put("Name", "-");
			}

			if (vmName != null && !vmName.equals("")) {
				vmProp.put("VMName", vmName);
			} else {
				vmProp.put("VMName", "-");
			}

			if (os != null && !os.equals("")) {
				vmProp.put("OS", os);
			} else {
				vmProp.put("OS", "-");
			}

			if (memReservation != null && !memReservation.equals("")) {
				vmProp.put("Memory_Reservation", memReservation);
			} else {
				vmProp.put("Memory_Reservation", "-");
			}

			if (memLimit != null && !memLimit.equals("")) {
				vmProp.put("Memory_Limit", memLimit);
			} else {
				vmProp.put("Memory_Limit", "-");
			}

			if (memShares != null && !memShares.equals("")) {
				vmProp.put("Memory_Shares", memShares);
			} else {
				vmProp.put("Memory_Shares", "-");
			}

			if (memSharesLevel != null && !memSharesLevel.equals("")) {
				vmProp.put("Memory_Shares_Level", memSharesLevel);
			} else {
				vmProp.put("Memory_Shares_Level", "-");
			}

			if (memSharesPercent != null && !memSharesPercent.equals("")) {
				vmProp.put("Memory_Shares_Percent", memSharesPercent);
			} else {
				vmProp.put("Memory_Shares_Percent", "-");
			}

			if (cpuReservation != null && !cpuReservation.equals("")) {
				vmProp.put("CPU_Reservation", cpuReservation);
			} else {
				vmProp.put("CPU_Reservation", "-");
			}

			if (cpuLimit != null && !cpuLimit.equals("")) {
				vmProp.put("CPU_Limit", cpuLimit);
			} else {
				vmProp.put("CPU_Limit", "-");
			}

			if (cpuShares != null && !cpuShares.equals("")) {
				vmProp.put("CPU_Shares", cpuShares);
			} else {
				vmProp.put("CPU_Shares", "-");
			}

			if (cpuSharesLevel != null && !cpuSharesLevel.equals("")) {
				vmProp.put("CPU_Shares_Level", cpuSharesLevel);
			} else {
				vmProp.put("CPU_Shares_Level", "-");
			}

			if (cpuSharesPercent != null && !cpuSharesPercent.equals("")) {
				vmProp.put("CPU_Shares_Percent", cpuSharesPercent);
			} else {
				vmProp.put("CPU_Shares_Percent", "-");
			}

			// The guest link is added only when a resource id exists, so a consumer of these
			// Properties may find no Guest_link key.
			if (resourceId != null) {
				vmProp.put("Guest_link", "ViewWSDetails.do?wsId=" + resourceId.toString());
			}
			vms.add(vmProp);
		}
		return vms;
	}



     public void splitDeleteQuery(final String tableName, final String columnName, final Object[] objArray, final int comparator, final boolean caseSensitive)
            throws Exception {
        // The values are deleted in batches of at most 10000 per criteria. For example, 25000
        // values give batches of 10000, 10000 and 5000, starting at indexes 0, 10000 and 20000. An
        // empty array issues no delete.
        final int totalCount = objArray.length;
        final int limit = 10000;
        int itr = 0;
        int countInQuery = 0;
        int beginIndex = 0;
        int totalCountForIteration = totalCount;
        while (totalCountForIteration > 0) {
            countInQuery = totalCountForIteration > limit ? limit : totalCountForIteration;
            totalCountForIteration -= countInQuery;
            Object[] objarrayDel = new Object[countInQuery];
            beginIndex = limit * (itr++);
            System.arraycopy(objArray, beginIndex, objarrayDel, 0, countInQuery);
            final Criteria cr = new Criteria(Column.getColumn(tableName, columnName), objarrayDel, comparator, caseSensitive);
            // Each batch is a separate delete call. An exception in a later batch propagates after
            // the earlier batches have already been issued.
            ResourcesUtil.getInstance().delete(cr);
        }
    }

    /**
   * <p>
   * Gets Edited ProductType Details.<br>
   * </p>
   * 
   * @param productTypeName productTypeName
   * @return String component type name
   * 
   */
	public String getEditedProductType(String productTypeName) throws Exception {
		final DataObject typeDO = getAllComponentTypes();
		// The internal name is matched without regard to case. The display name of the matching
		// component type is returned.
		final Criteria cri = new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), productTypeName, QueryConstants.EQUAL, false);
		   final Long componentypeId = (Long) typeDO.getValue("ComponentType", "COMPONENTTYPEID", cri);
		final String Type = (String) typeDO.getValue("ComponentType", "COMPONENTTYPENAME", cri);
		return Type;
	}

	/**
	 * ConsoleAgent is reached through reflection, so this class compiles without it. Any failure,
	 * such as a missing class or method or an exception inside the call, is printed and turns into
	 * a null return.
	 */
	private static Object invokeConsoleAgentMethod(String methodName, Class[] partypes, Object[] arglist) {
		Class consoleAgentClass = null;
		Method getInstanceMethod = null;
		Object o = null;
		Object toReturn = null;
		try {
			consoleAgentClass = Class.forName("com.adventnet.console.agent.ConsoleAgent");
			getInstanceMethod = consoleAgentClass.getMethod("getInstance");
			// The Class object is passed as the receiver, so this works only if getInstance is
			// static.
			o = getInstanceMethod.invoke(consoleAgentClass);
			Method consoleAgentMethodToBeInvoked = consoleAgentClass.getMethod(methodName, partypes);
			toReturn = consoleAgentMethodToBeInvoked.invoke(o, arglist);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}

   /**
    * <p>
    * Gets the Functionality Details for Category.<br>
    * </p>
    * 
    * @param category Functionality Category
    * @return Properties Functionality Details
    * 
    */
	public static Properties getLicCategProps(String category) {
		Properties toReturn = null;
		// A null or blank category returns null without calling ConsoleAgent. Null is also
		// returned when the call fails or yields nothing.
		if (category == null || category.trim().equals("")) {
			return null;
		}
		try {
			Class[] partypes = new Class[1];
			partypes[0] = String.class;
			Object[] arglist = new Object[1];
			arglist[0] = new String(category);
			Object obj = invokeConsoleAgentMethod("getLicCategProps", partypes, arglist);
			toReturn = (obj != null) ? (Properties) obj : null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}

	public boolean isValidServiceTag(final String serviceTag) {
		boolean isValidServiceTag = false;
		if (serviceTag != null) {
		   String tmpStr = null;
		   // Runs of whitespace are collapsed to one space and the result is trimmed. For example,
		   // "  AB   12 " becomes "AB 12".
		   String serviceTagConsice = serviceTag.replaceAll("\\s+", " ");
		   serviceTagConsice = serviceTagConsice != null ? serviceTagConsice.trim() : null;
			try {
				Criteria c = new Criteria(Column.getColumn("InvalidServiceTagList", "SERVICETAG"), serviceTag, QueryConstants.EQUAL, false);
				// Both the raw tag and the collapsed tag are checked case-insensitively against
				// the invalid list. The tag is valid only when neither one matches.
				if (serviceTagConsice != null && !serviceTag.equals(serviceTagConsice)) {
					c = c.or(new Criteria(Column.getColumn("InvalidServiceTagList", "SERVICETAG"), serviceTagConsice, QueryConstants.EQUAL, false));
				}
				tmpStr = (String) DBUtilities.getInstance().getResultObject("InvalidServiceTagList", c, "SERVICETAG");
				if (tmpStr == null) {
					isValidServiceTag = true;
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while processing ServiceTag - {0}", serviceTag);
				e.printStackTrace();
			}
		}
		return isValidServiceTag;
	}

	
public void removeEntryFromPOConflictWS(Long scannedWSId, Long poReceivedWSId) throws Exception {
		// Only the conflict rows that match both the scanned and the received workstation ids are
		// removed.
		Criteria criteria = new Criteria(Column.getColumn("POConflictWS", "SCANNEDWSID"), scannedWSId, QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("POConflictWS", "RECEIVEDWSID"), poReceivedWSId, 0);
		ResourcesUtil.getInstance().delete(criteria);
	}

	
	

	public DataObject getRDSMethodsDO() throws Exception {
		DataObject rdsDO = null;
		// The result is cached under RDS_METHODS and registered against the three tables it reads,
		// so the joined query runs only on a cache miss.
		rdsDO = (DataObject) CacheUtil.getFromCache("RDS_METHODS");
		ArrayList tableNames = null;
		if (rdsDO == null) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("RdsMethods"));

			Join join1 = new Join("RdsMethods", "RdsCommands", new String[] { "RDSID" }, new String[] { "RDSID" }, Join.LEFT_JOIN);
			Join join2 = new Join("RdsCommands", "RdsTargetOS", new String[] { "RDSCOMMANDID" }, new String[] { "RDSCOMMANDID" }, Join.LEFT_JOIN);
			sq.addJoin(join1);
			sq.addJoin(join2);
			sq.addSelectColumn(Column.getColumn("RdsMethods", "*"));
			sq.addSelectColumn(Column.getColumn("RdsCommands", "*"));
			sq.addSelectColumn(Column.getColumn("RdsTargetOS", "*"));

			// Rows are ordered first by ISJREPLUGINREQUIRED and then by NAME, both ascending.
			sq.addSortColumn(new SortColumn(Column.getColumn("RdsMethods", "ISJREPLUGINREQUIRED"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("RdsMethods", "NAME"), true));
		
			rdsDO = DataAccessUtil.getInstance().get(sq);

			tableNames = new ArrayList(3);
			tableNames.add("RdsMethods");
			tableNames.add("RdsCommands");
			tableNames.add("RdsTargetOS");
			CacheManager.getCacheRepository().addToCache("RDS_METHODS", rdsDO, tableNames);
		}
		return rdsDO;
	}

	public ArrayList getRDSMethods(String targetOSType) throws Exception {
		DataObject rdsDO = getRDSMethodsDO();
		Iterator rdsRows = null;
		Row rdsRow = null;

		ArrayList rdsList = new ArrayList();
		// The OS type acts only as a gate. When it is null, empty or "-", an empty list is
		// returned. Otherwise only the enabled "UEM Product" rows are listed.
		if (targetOSType != null && !"".equals(targetOSType) && !"-".equals(targetOSType)) {

			Criteria rdsCri = new Criteria(Column.getColumn("RdsMethods", "NAME"), "UEM Product", QueryConstants.EQUAL);
			rdsCri = rdsCri.and(new Criteria(Column.getColumn("RdsMethods", "ISENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL));
			
			String name = null;
			String dispName = null;
			Properties uemList = null;

			rdsRows = rdsDO.getRows("RdsMethods", rdsCri);
			while (rdsRows.hasNext()) {
				rdsRow = (Row) rdsRows.next();

				Long rdsId = (Long) rdsRow.get("RDSID");

				name = (String) rdsRow.get("NAME");
				dispName = (String) rdsRow.get("DISPLAYNAME");
				uemList = new Properties();
				uemList.put("rdsId", rdsId);
				uemList.put("name", name);
				String integProdName = DCBundlingUtil.getInstance().getIntegProdName();
				// The display name comes from PRODUCT_TO_KEY_MAP for the integrated product, not
				// from the row's DISPLAYNAME.
				dispName = (String)DCBundlingUtil.PRODUCT_TO_KEY_MAP.get(integProdName);
				uemList.put("dispName", dispName);
				Hashtable rdsMap = new Hashtable();
				// Each list entry is a single-key map from the rds id to its properties.
				rdsMap.put(rdsId, uemList);
				rdsList.add(rdsMap);
			}
		}
		logger.log(Level.INFO, "rdsList - {0}", rdsList);
		return rdsList;
	}

	public HashMap getAssetNames(ArrayList aList) throws Exception{
		// Every element of the list must be a Long. Ids with no returned Resources row get no
		// entry in the map.
		Long[] idArray = new Long[aList.size()];
		for (int i = 0; i < idArray.length; i++) {
			idArray[i] = (Long) aList.get(i);
		}
		final HashMap idVsName = new HashMap();
		final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		final Criteria crit = new Criteria(Column.getColumn("Resources", "RESOURCEID"),idArray,QueryConstants.IN);
		sql.setCriteria(crit);
		final DataObject dObj = DataAccessUtil.getInstance().get(sql);
		final Iterator vals = dObj.getRows("Resources");
		while (vals.hasNext()) {
			final Row val = (Row)vals.next();
			idVsName.put(val.get("RESOURCEID"),val.get("RESOURCENAME"));
		}
		return idVsName;
	}

	/**
	 * This method Gets the Parent Resource for the given Child Resource Id
	 * It returns null if there is no parent
	 */
	public Long getParentResourceID(Long childResId) throws Exception {
		DataObject dObj = null;
		Long parentResId = null;
		// A null child id returns null without running a query.
		if(childResId != null){
			final SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
			Criteria cri = new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEID"),childResId, QueryConstants.EQUAL);
			sql.setCriteria(cri);
			sql.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
			dObj = DataAccessUtil.getInstance().get(sql);

			if(dObj.containsTable("ResourceAssociation")){
				Iterator resAssRows = dObj.getRows("ResourceAssociation");
				Row resAssRow = null;
				// When several association rows exist, the parent from the last row iterated is
				// returned.
				while(resAssRows.hasNext()){
					resAssRow = (Row)resAssRows.next();
					parentResId = (Long)resAssRow.get("ASSTTORESOURCEID");
				}
			}
		}
		return  parentResId;
	}

	public HashMap getAllComponentsForBarcodes() throws Exception {
		// A LinkedHashMap keeps the components in the order the query returns them.
		final HashMap ht = new LinkedHashMap();
		Criteria c = null;
		// In IT helpdesk mode, the software type itself is added to its child type ids before the
		// criteria is built from them.
		if (MDHSettings.getInstance().isITHelpdesk()) {
			final Long softwareTypeId = ComponentTypeDOUtil.getInstance().getComponentTypeIDFromInternalName("Software");
			Collection<Long> softwareChildIds = ProductTypeEntityUtil.getInstance().getChildIDs(softwareTypeId);
			softwareChildIds.add(softwareTypeId);
			c = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), softwareChildIds.toArray(), QueryConstants.NOT_IN);
		}
		// exclude components whose product type belongs to the consumable resource type
		final DataObject dObj = DataAccessUtil.getInstance().get("ResourceType", new Criteria(Column.getColumn("ResourceType", "TYPE"), "Consumable", QueryConstants.EQUAL));
		// This stays null when no Consumable resource type row exists, and the subquery then
		// compares RESOURCETYPEID with null.
		Long consumableTypeId = null;
		if (dObj != null && dObj.containsTable("ResourceType")) {
			final Row resTypeRow = dObj.getFirstRow("ResourceType");
			consumableTypeId = (Long) resTypeRow.get("RESOURCETYPEID");
		}
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ComponentType"));
		sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		sq.setCriteria(new Criteria(Column.getColumn("ComponentType", "RESOURCETYPEID"), consumableTypeId, QueryConstants.EQUAL));
		Column consumableProducts = new DerivedColumn("COMPONENTTYPEID", sq);

		// The consumable-type criteria is ANDed onto the helpdesk criteria when that one exists.
		// Otherwise it stands alone.
		if (c != null) {
			c = c.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), consumableProducts, QueryConstants.NOT_IN));
		} else {
			c = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), consumableProducts, QueryConstants.NOT_IN);
		}

		final DataObject componentsDO = DataAccessUtil.getInstance().get("ComponentDefinition", c);
		if (componentsDO.containsTable("ComponentDefinition")) {
			final Iterator rows = componentsDO.getRows("ComponentDefinition");
			while (rows.hasNext()) {
				final Row row = (Row) rows.next();
				final Long compId = (Long) row.get("COMPONENTID");
				final String componentName = (String) row.get("COMPONENTNAME");
				ht.put(compId, componentName);
			}
		}
		return ht;
	}

	
	/**
	 * Returns component id to name, in the order the rows come back. The result is empty when the
	 * data object has no ComponentDefinition table.
	 */
	public HashMap getAllComponentsWithoutSoftware(Long productTypeId) throws Exception {
		HashMap ht = new LinkedHashMap();
		DataObject compDO = getAllComponentsDO();
		if (compDO.containsTable("ComponentDefinition"))
		{
			// Stays null when neither filter below applies, and is then passed to getRows as is.
			Criteria c = null;
			if (MDHSettings.getInstance().isITHelpdesk())
			{
				// Exclude the software type and all of its child types
				Long softwareTypeId = ComponentTypeDOUtil.getInstance().getComponentTypeIDFromInternalName("Software");
				Collection<Long> softwareChildIds = ProductTypeEntityUtil.getInstance().getChildIDs(softwareTypeId);
				// The software type itself is added so it is excluded along with its children.
				softwareChildIds.add(softwareTypeId);
				c=new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),softwareChildIds.toArray(),QueryConstants.NOT_IN);
			}
			
			if(productTypeId != null)
			{
				Collection<Long> productTypeIds  = AssetModuleEntityUtil.getInstance().getProductCompatibleProductTypeIDs(productTypeId);
				// Both filters must hold together, so the product-type filter is ANDed onto the
				// software exclusion when that exists.
				if(c  != null)
				{
					c = c.and(new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),productTypeIds.toArray(),QueryConstants.IN));
				}
				else
				{
					c = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),productTypeIds.toArray(),QueryConstants.IN);
				}
			}
			
			Iterator rows = compDO.getRows("ComponentDefinition",c);
			
			
			while(rows.hasNext()){
				Row row = (Row)rows.next();
				Long compId = (Long)row.get("COMPONENTID");
				String componentName = (String)row.get("COMPONENTNAME");			
				ht.put(compId, componentName);
			}
			
			
		}
		
		return ht;
	}

	/**
	 * Any failure, including a failed batch, is caught and printed here, so the caller never sees
	 * an exception. Batches after the failing one are not attempted.
	 */
	public void deleteInstalledSoftwares(Long resourceId) throws Exception
	{		
		try
		{
			logger.log(Level.INFO, "Delete software List, WorkStation id is -----> " +resourceId );				
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
			query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
			query.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
			query.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL) );
			
			DataObject dObject = DataAccessUtil.getInstance().get(query);
			if( dObject.containsTable("SoftwareInfo") )
			{
				ArrayList swInfoIds         = new ArrayList();
				Row rowObj                  = null;
				
				Iterator it = dObject.getRows("SoftwareInfo");
			    while ( it.hasNext() ) 
		        {
		            rowObj = (Row)it.next();
		            swInfoIds.add( (Long) rowObj.get("SOFTWAREINFOID") );
		        }
				
			    if ( swInfoIds.size() > 0 ) 
	            {
					// Delete in batches of 100
					ArrayList tempSWInfoIds = new ArrayList();
	                // Example: 250 ids give three calls with 100, 100 and 50 ids.
	                for ( int i=0; i < swInfoIds.size(); i++ ) {
	                   	tempSWInfoIds.add( (Long) swInfoIds.get(i) );
	                    if ( tempSWInfoIds.size() == 100) 
	                    {
	                       	deleteInstalledCount( tempSWInfoIds );
	                        tempSWInfoIds.clear();
	                    }
                	}
	                // Sends the remainder that did not fill a full batch.
	                if ( tempSWInfoIds.size() > 0) 
	                {	                 	
	                    deleteInstalledCount(tempSWInfoIds);
	                }           
	            }				
			}					
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	 
	 /**
	  * A null or empty list does nothing. Throws when the bulk-delete API call is not reported
	  * successful.
	  */
	 public void deleteInstalledCount(ArrayList<Long> swInfoIds) throws Exception 
	    {  
		 if(swInfoIds != null && !swInfoIds.isEmpty())
		 {
			 Long[] softwareInfoIds = swInfoIds.toArray(new Long[0]);
			 APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("software_installation", softwareInfoIds, null, SDPAPIUtil.getLoggedInUser(), false, true, false , null, Boolean.FALSE);
			 if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest))
				{
					throw new Exception("Error in API call while deleting the software installation");
				}
			
		 }
	    }

	
	/**
	 * Only collects the matching replenishment ids and writes them to the system log. A failure
	 * while logging is printed and does not propagate.
	 */
	public void handleProductDeletionForReplenishments (Long[] productIds) throws Exception
	{		
		DataObject dObj = DataAccessUtil.getInstance().get("AssetReplenishments",new Criteria(Column.getColumn("AssetReplenishments", "PRODUCTID"), productIds, QueryConstants.IN));
		if(dObj != null && dObj.containsTable("AssetReplenishments")){
			
			Iterator it = dObj.getRows("AssetReplenishments");
			Vector repIds = new Vector();
			while( it.hasNext() ) 
	        {
				Row repRow = (Row)it.next();
				repIds.add((Long) repRow.get("ASSETREPLENISHMENTID")); 
	        }
			
			try
			{
				ServiceDeskUtil.getInstance().populateSystemLog("Asset", "Asset Replenishment","Asset replenishment IDs "+repIds.toString()+" have been deleted from the application. These replenishments have been deleted as a result of the deletion of their respective product.","Manual deletion of product leading to the deletion of the corresponding replenishments.",2,3);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
		}
	}

	
	
	public JSONObject deleteProductType(Long componentTypeId) throws Exception {
		return deleteProductType(componentTypeId, null);
	}

	/**
	 * Only consumable types are handled. For any other resource type this returns null rather than
	 * a result object.
	 */
	public JSONObject deleteProductType(Long componentTypeId, APIRequest apiRequest) throws Exception {

		JSONObject resultJSON = new JSONObject();
		String resType = AssetUtil.getInstance().getResourceTypeForComponentTypeId(componentTypeId);

		if("Consumable".equals(resType)) {
			resultJSON = deleteConsumable(componentTypeId);
		} else {
			resultJSON = null;
		}

		return resultJSON;

	}

	
	/**
	 * Always returns a JSON object with isSuccess and message. A null id or a type with no rows
	 * gives isSuccess false and an empty message.
	 */
	public JSONObject deleteConsumable(Long componentTypeId) throws Exception {
		JSONObject resultJSON = new JSONObject();
		Boolean isSuccess 	  = false;
		String message 		  = "";
		
		if(componentTypeId != null)
		{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentType"));
			String[] componentTypeIds = {"COMPONENTTYPEID"};
			// The join keeps the type row even when it has no products, so the type can still be
			// found and deleted.
			Join componentJoin = new Join("ComponentType","ComponentDefinition",componentTypeIds,componentTypeIds, Join.LEFT_JOIN); 
			sql.addJoin(componentJoin);
			sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
			sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
			sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
			sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
			sql.addSelectColumn(Column.getColumn("ComponentType", "INTERNALNAME"));
			Criteria cri = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL);
			sql.setCriteria(cri);
			
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			SDResourceBundle bnd = new SDResourceBundle(userId);
			
			String productType = "";
			
			try
			{
				DataObject daOb = DataAccessUtil.getInstance().get(sql);
				
				if(!daOb.isEmpty())
				{
					ArrayList<String> products = new ArrayList<>();
					
					Iterator itr = daOb.getRows("ComponentDefinition");
					
					while(itr.hasNext())
					{
						Row row = (Row)itr.next();
						if(row != null)
						{
							String productName = (String) row.get("COMPONENTNAME");
							// Names are de-duplicated because the join can return the same product
							// name more than once.
							if(productName != null && !products.contains(productName))
							{
								products.add(productName);
							}
						}
					}
					
					Row productTypeRow = daOb.getRow("ComponentType");
					if(productTypeRow != null)
					{
						productType = (String) productTypeRow.get("COMPONENTTYPENAME");
					}
					
					// Status 6 means no transaction is active yet
					boolean isActiveTrans = false;
					if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != 6)
					{
						isActiveTrans = true;
					}
					
					// Begins and later commits only when no transaction was already running.
					// Otherwise the work joins the caller's transaction and the caller commits it.
					if(!isActiveTrans)
					{
						ResourcesUtil.getInstance().getUserTransaction().begin();
					}
					
					if(!products.isEmpty())
					{
						// Products are deleted before their type.
						ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), products.toArray(), QueryConstants.IN));
						
						for(int i = 0; i < products.size(); i++)
						{
							ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Product", "Deleted the Product : "+products.get(i),"",2,3);
						}
					}
					
					// Types without an internal name are deleted; built-in ones are only marked inactive
					Row internalRow = daOb.getRow("ComponentType");
					if(internalRow.get("INTERNALNAME") == null){
						ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL));	
					}
					else
					{
						productTypeRow.set("INACTIVE", Boolean.TRUE);
						daOb.updateRow(productTypeRow);
						ResourcesUtil.getInstance().update(daOb);
					}
					
					isSuccess = true;
					Object[] data = {productType};
					message = bnd.getString("sdp.admin.common.delete.success", data);
					String log = "";
					if(products.size() > 0)
					{
						log = "Product type "+productType+" and its associated "+products.size()+" product(s) have been deleted.";
					}
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Product Type","Delete operation for the Product Type "+productType+" completed successfully. \n"+log+".","",2,3);
					if(!isActiveTrans)
					{
						ResourcesUtil.getInstance().getUserTransaction().commit();
					}

				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				rollback();
				Object[] data = {productType};
				message = bnd.getString("ae.admin.asset.productType.deleteProductType.productInUse", data);
			}
		}
		
		resultJSON.put("isSuccess", isSuccess);
		resultJSON.put("message", message);
		return resultJSON;
	}

	/**
	 * Returns product names keyed by name, sorted ascending. Products with the same name collapse
	 * into one entry. Both vendorId and componentTypeId must be non-null, or the map is empty.
	 */
	public LinkedHashMap getAllVendorComponentsToSelect(Long vendorId,Long componentTypeId,Integer rowCount,String searchText,int pagesToSkip) throws Exception
	{
		if(rowCount < 1 || rowCount > 100)
		{
			throw new IllegalArgumentException("Row Count must be between 1 and 100");
		}
		LinkedHashMap hashmap = new LinkedHashMap();
		if(vendorId != null && componentTypeId != null)
		{
			Criteria criteria = new Criteria(new Column("ComponentVendor", "VENDORID"),vendorId, QueryConstants.EQUAL);
			
			// -1 means no product-type filter.
			if(componentTypeId != null && componentTypeId != -1)
			{
				Collection<Long> productTypeIds  = AssetModuleEntityUtil.getInstance().getProductCompatibleProductTypeIDs(componentTypeId);
				criteria = criteria.and(new Criteria(new Column("ComponentDefinition", "COMPONENTTYPEID"), productTypeIds.toArray(), QueryConstants.IN));
			}
			if (searchText != null && !"".equals(searchText)) 
			{
				// The asterisks make this match names that contain the search text anywhere.
				criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"),"*" + searchText + "*",QueryConstants.LIKE,false));
			}
			SelectQueryImpl selectqueryimpl = new SelectQueryImpl(new Table("ComponentVendor"));
	        String as[] = {
	            "COMPONENTID"
	        };
	        Join join = new Join("ComponentVendor", "ComponentDefinition", as, as, Join.LEFT_JOIN);
	        selectqueryimpl.addJoin(join);
	        String as1[] = {
	            "COMPONENTTYPEID"
	        };
	        Join join1 = new Join("ComponentDefinition", "ComponentType", as1, as1, Join.LEFT_JOIN);
	        selectqueryimpl.addJoin(join1);
	        selectqueryimpl.setCriteria(criteria);
	        selectqueryimpl.addSelectColumn(new Column("ComponentVendor", "*"));
	        selectqueryimpl.addSelectColumn(new Column("ComponentDefinition", "*"));
	        selectqueryimpl.addSelectColumn(new Column("ComponentType", "COMPONENTTYPEID"));
	        selectqueryimpl.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), true));
	        if(rowCount != null) 
	        {
	        	// Range start is 1-based. Example: pagesToSkip 2 with rowCount 25 starts at row 51
	        	// and returns up to 25 rows.
	        	Range range = new Range( (pagesToSkip * rowCount) +1,rowCount);
	        	selectqueryimpl.setRange(range);
	        }

			DataObject dataobject = DataAccessUtil.getInstance().get(selectqueryimpl);
			Iterator iterator = dataobject.getRows("ComponentDefinition");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				hashmap.put((String) row.get("COMPONENTNAME"),(String) row.get("COMPONENTNAME"));
			}
		
		}
		return hashmap;
	}

	
	/**
	 * Returns names of non-deleted services linked to the vendor, keyed by name and sorted
	 * ascending. Duplicate names collapse into one entry.
	 */
	public LinkedHashMap getAllServicesAssociatedWithVendorToSelect(Long vendorId,Integer rowCount,String serachedServiceName,int pagesToSkip) throws Exception
	{
		if(rowCount < 1 || rowCount > 100)
		{
			throw new IllegalArgumentException("Row Count must be between 1 and 100");
		}
		
		LinkedHashMap hashmap = new LinkedHashMap();
		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceVendor"));
		String serviceVendorIdColum[] = {"VENDORID"};
		String vendorIdColum[] =  {"VENDORID"};
		Join join1 = new Join("ServiceVendor", "VendorDefinition", serviceVendorIdColum, vendorIdColum, Join.LEFT_JOIN);
		sql.addJoin(join1);
		String serviceVendorServiceInfoId[] = {"SERVICEINFOID"};
		String serviceInfoId[] =  {"SERVICEINFOID"};
		Join join4 = new Join("ServiceVendor", "ServiceInfo", serviceVendorServiceInfoId, serviceInfoId, Join.LEFT_JOIN);
		sql.addJoin(join4);
		
		sql.addSelectColumn(new Column("ServiceVendor","*"));
		sql.addSelectColumn(new Column("ServiceInfo", "*"));
		
		Criteria criteria = new Criteria(Column.getColumn("ServiceVendor","VENDORID"), vendorId,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo","ISDELETED"), Boolean.FALSE,QueryConstants.EQUAL));
		if((serachedServiceName != null) && (!"".equals(serachedServiceName))){
			criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo","SERVICENAME"),"*"+serachedServiceName+"*" ,QueryConstants.LIKE, false));
		}
		sql.setCriteria(criteria);
		
		 if(rowCount != null) 
	        {
	        	// Same paging as for vendor products: start row = pagesToSkip * rowCount + 1.
	        	Range range = new Range( (pagesToSkip * rowCount) +1,rowCount);
	        	sql.setRange(range);
	        }
		sql.addSortColumn(new SortColumn(Column.getColumn("ServiceInfo","SERVICENAME"),true));
		DataObject dataobject = DataAccessUtil.getInstance().get(sql);
		
		Iterator iterator = dataobject.getRows("ServiceInfo");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			hashmap.put(row.get("SERVICENAME"), (String) row.get("SERVICENAME"));
		}
		return hashmap;
	}

	
	/**
	 * True as soon as one of the given vendor-product associations appears on a purchase order
	 * that is neither Canceled nor Closed. False when no id matches or no such order exists.
	 */
	public Boolean isVendorProductAssociationInUse(String[] componentVendorId) throws Exception
	{
		Boolean isInUse = false;
		
		DataObject poDO = null;
		SelectQueryImpl sqlQ = new SelectQueryImpl(Table.getTable("ComponentVendor"));
		sqlQ.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTVENDORID"));
		sqlQ.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTID"));
		sqlQ.addSelectColumn(Column.getColumn("ComponentVendor", "VENDORID"));
		
		Criteria crit = new Criteria(Column.getColumn("ComponentVendor","COMPONENTVENDORID"), componentVendorId, QueryConstants.IN);
		sqlQ.setCriteria(crit);
		
		DataObject dObj = DataAccessUtil.getInstance().get(sqlQ);
		
		if(dObj.containsTable("ComponentVendor"))
		{
			Iterator rows = dObj.getRows("ComponentVendor");
			while(rows.hasNext())
			{
				Row row     = (Row)rows.next();
				// Look for open purchase orders of this vendor that contain the product
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
				sql.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
				sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID"));
				sql.addSelectColumn(Column.getColumn("POStatus", "STATUSID"));
				
				Join piJoin = new Join("PurchaseOrder", "PurchaseOrderItem", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, Join.LEFT_JOIN);
				sql.addJoin(piJoin);
				
				Join psJoin = new Join("PurchaseOrder", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.LEFT_JOIN);
				sql.addJoin(psJoin);
				
				Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "VENDORID"), (Long)row.get("VENDORID"),QueryConstants.EQUAL);
				cri = cri.and(new Criteria(Column.getColumn("PurchaseOrderItem", "COMPONENTID"), (Long)row.get("COMPONENTID"),QueryConstants.EQUAL));
				// Both exclusions must hold, so orders in either of these statuses are ignored.
				cri = cri.and(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Canceled",QueryConstants.NOT_EQUAL));
				cri = cri.and(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Closed",QueryConstants.NOT_EQUAL));
				sql.setCriteria(cri);
				
				poDO = DataAccessUtil.getInstance().get(sql);
				
				isInUse = poDO.containsTable("PurchaseOrder");
				
				// Stops at the first association found in use; the remaining ones are not queried.
				if(isInUse)
				{
					break;
				}
			}	
		}
		return isInUse;
	}

	/**
	 * Returns part id to part number for one vendor, sorted by part number, one page at a time.
	 * Only the categories "Services" and "Assets" are queried; any other or null category returns
	 * an empty map.
	 */
	public LinkedHashMap getAllPartNoToSelect(Long vendorId, String category, Long componentTypeId, Integer rowCount,
			String serachedPartNo, int pagesToSkip) throws Exception {
		// rowCount is unboxed here, so it has to be a non-null value from 1 to 100 before any
		// query is built.
		if (rowCount < 1 || rowCount > 100L) {
			throw new IllegalArgumentException("Row Count must be between 1 and 100");
		}

		SelectQueryImpl sql = null;
		LinkedHashMap hashmap = new LinkedHashMap();
		if (category != null && "Services".equals(category)) {
			sql = new SelectQueryImpl(new Table("ServiceVendor"));
			Join serviceInfoJoin = new Join("ServiceVendor", "ServiceInfo", new String[] { "SERVICEINFOID" },
					new String[] { "SERVICEINFOID" }, Join.LEFT_JOIN);
			sql.addJoin(serviceInfoJoin);
			sql.addSelectColumn(new Column("ServiceVendor", "*"));
			sql.addSelectColumn(new Column("ServiceInfo", "*"));

			Criteria criteria = new Criteria(Column.getColumn("ServiceVendor", "VENDORID"), vendorId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
			// Part numbers that are null, empty or "-" are kept out of the list.
			criteria = criteria.and(new Criteria(new Column("ServiceInfo", "PARTNO"), null, QueryConstants.NOT_EQUAL));
			criteria = criteria.and(new Criteria(new Column("ServiceInfo", "PARTNO"), "", QueryConstants.NOT_EQUAL));
			criteria = criteria.and(new Criteria(new Column("ServiceInfo", "PARTNO"), "-", QueryConstants.NOT_EQUAL));
			if ((serachedPartNo != null) && (!"".equals(serachedPartNo))) {
				criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo", "PARTNO"), "*" + serachedPartNo + "*", QueryConstants.LIKE, false));
			}

			sql.setCriteria(criteria);
			if (rowCount != null) {
				// The range start counts from 1. For example, pagesToSkip 2 with rowCount 25
				// starts at row 51 and returns 25 rows.
				Range range = new Range(pagesToSkip * rowCount + 1, rowCount);
				sql.setRange(range);
			}
			sql.addSortColumn(new SortColumn(Column.getColumn("ServiceInfo", "PARTNO"), true));

			DataObject serviceDO = DataAccessUtil.getInstance().get(sql);

			Row row = null;
			// The put runs in the update clause, after the body has read the row, so every fetched
			// row is added. The LinkedHashMap keeps the PARTNO sort order.
			for (Iterator iterator = serviceDO.getRows("ServiceInfo"); iterator.hasNext(); hashmap.put(
					(Long) row.get("SERVICEINFOID"), (String) row.get("PARTNO"))) {
				row = (Row) iterator.next();
			}
		} else if (category != null && "Assets".equals(category)) {
			sql = new SelectQueryImpl(new Table("ComponentVendor"));
			Join componentDefJoin = new Join("ComponentVendor", "ComponentDefinition", new String[] { "COMPONENTID" },
					new String[] { "COMPONENTID" }, Join.LEFT_JOIN);
			sql.addJoin(componentDefJoin);

			Criteria criteria = new Criteria(new Column("ComponentVendor", "VENDORID"), vendorId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(new Column("ComponentDefinition", "PARTNO"), null, QueryConstants.NOT_EQUAL));
			criteria = criteria.and(new Criteria(new Column("ComponentDefinition", "PARTNO"), "", QueryConstants.NOT_EQUAL));
			criteria = criteria.and(new Criteria(new Column("ComponentDefinition", "PARTNO"), "-", QueryConstants.NOT_EQUAL));

			// A componentTypeId of -1, like null, means no filter on component type.
			if ((componentTypeId != null) && (componentTypeId != -1)) {
				criteria = criteria.and(new Criteria(new Column("ComponentDefinition", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL));
			}

			if ((serachedPartNo != null) && (!"".equals(serachedPartNo))) {
				criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinition", "PARTNO"), "*" + serachedPartNo + "*",
						QueryConstants.LIKE, false));
			}

			sql.setCriteria(criteria);
			sql.addSelectColumn(new Column("ComponentVendor", "*"));
			sql.addSelectColumn(new Column("ComponentDefinition", "*"));
			sql.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition", "PARTNO"), true));

			if (rowCount != null) {
				Range range = new Range(pagesToSkip * rowCount + 1, rowCount);
				sql.setRange(range);
			}

			DataObject dataobject = DataAccessUtil.getInstance().get(sql);

			Row row = null;
			for (Iterator iterator = dataobject.getRows("ComponentDefinition"); iterator.hasNext(); hashmap.put(
					(Long) row.get("COMPONENTID"), (String) row.get("PARTNO"))) {
				row = (Row) iterator.next();
			}
		}
		return hashmap;
	}

	/**
	 * Clears both IP columns on the resource and deletes its NetworkInfo rows in a single update.
	 * Nothing changes when neither IP column is set, even if NetworkInfo rows exist.
	 */
	public void removeNetworkInfo(Long resourceID) throws Exception {
		SelectQuery sql = new SelectQueryImpl(new Table("Resources"));
		sql.addJoin(new Join("Resources", "NetworkInfo", new String[] { "RESOURCEID" }, new String[] { "WORKSTATIONID" }, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "IPADDRESSES"));
		sql.addSelectColumn(Column.getColumn("Resources", "PRIMARYIPADDRESS"));
		sql.addSelectColumn(Column.getColumn("NetworkInfo", "*"));

		Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
		sql.setCriteria(criteria);

		DataObject dob = DataAccessUtil.getInstance().get(sql);

		if (dob.containsTable("Resources")) {
			Row row = dob.getFirstRow("Resources");

			if ((row.getString("IPADDRESSES") != null) || (row.getString("PRIMARYIPADDRESS") != null)) {
				DataAccessUtil.getInstance().constructDataObject();
				ServiceDeskUtil.getInstance().getUserId();

				if (row.getString("IPADDRESSES") != null)
					row.set("IPADDRESSES", null);
				if (row.getString("PRIMARYIPADDRESS") != null)
					row.set("PRIMARYIPADDRESS", null);

				dob.updateRow(row);

				if (dob.containsTable("NetworkInfo"))
					dob.deleteRows("NetworkInfo", (Criteria) null);
				ResourcesUtil.getInstance().update(dob);
			}
		}
	}

	/**
	 * Joins the elements with commas and trims each one. An Object[] element is flattened into
	 * comma-separated values. For example, ["a", " b "] gives "a,b", and an empty vector gives "".
	 */
	public String makeString(Vector v) {
		String Str = "";
		String el = "";
		Object[] elemArray = null;

		for (int i = 0; i < v.size(); i++) {
			if ((v.elementAt(i) instanceof Object[])) {
				elemArray = (Object[]) v.elementAt(i);
				el = "";
				for (int j = 0; j < elemArray.length; j++) {
					if (el.equals("")) {
						el = elemArray[j].toString();
					} else
						el = el + "," + elemArray[j];
				}
			} else {
				el = (String) v.elementAt(i);
			}
			if (el != null) {
				el = el.trim();

				// Only the last element is written without a trailing comma.
				if (i == v.size() - 1)
					Str = Str + el;
				else {
					Str = Str + el + ",";
				}
			}
		}
		return Str;
	}

	/**
	 * Moves every reference in these tables from the child asset to the parent. Each table is
	 * saved in its own update call, in array order.
	 */
	private void updateRequestTableOnReconcile(Long parentID, Long childID) throws Exception {
		String[] sdp_tables = { "WorkOrder", "WorkOrderToAsset", "Arc_WorkOrderToAsset", "SWorkOrderToAsset" };
		String columnName = "ASSETID";
		for (int i = 0; i < sdp_tables.length; i++) {
			String tableName = sdp_tables[i];
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
			Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), childID, QueryConstants.EQUAL);

			sq.setCriteria(criteria);

			DataObject dObj = DataAccessUtil.getInstance().get(sq);

			if (dObj.containsTable(tableName)) {
				Iterator rows = dObj.getRows(tableName);
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					row.set(columnName, parentID);
					dObj.updateRow(row);
				}
				ResourcesUtil.getInstance().update(dObj);
			}
		}
	}

	public boolean isRemoteControlEnabled() throws Exception {
		boolean isEnabled = false;

		DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();

		Criteria crit11 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Role", QueryConstants.EQUAL);
		Criteria crit22 = crit11.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Allow Remote Control Access", QueryConstants.EQUAL));
		Row row = gcDO.getRow("GlobalConfig", crit22);
		String rda = (String) row.get("PARAMVALUE");
		// A missing PARAMVALUE counts as allowed. Remote control still needs all five conditions
		// to hold.
		boolean rdaCtrl = true;
		if (rda != null) {
			rdaCtrl = Boolean.valueOf(rda).booleanValue();
		}
		Wield w = Wield.getInstance();
		String licType = w.getUserType();
		boolean isFreeVersion = false;
		// License type "F" always disables remote control.
		if ((licType != null) && (licType.equals("F"))) {
			isFreeVersion = true;
		}

		if ((rdaCtrl) && (!isFreeVersion)
				&& (ServiceDeskUtil.getInstance().isUserContainsRole("AERemoteControl"))
				&& (ServiceDeskUtil.getInstance().isModuleEnabled("RemoteDesktop"))
				&& (!SDDataManager.getInstance().isDemoBuild())) {
			isEnabled = true;
		}
		return isEnabled;
	}

	public boolean isValidServiceTag(Long entityId) throws Exception {
		String serviceTag = null;
		Row entityRow = getSystemInfoRow(entityId);
		if (entityRow != null) {
			serviceTag = entityRow.getString("SERVICETAG");
		}
		// A service tag that is null, empty, "-" or "--", or that starts with "vmware" in any
		// case, is not valid.
		boolean isValid = (serviceTag != null) && (!serviceTag.isEmpty()) && (!serviceTag.equalsIgnoreCase("-"))
				&& (!serviceTag.equalsIgnoreCase("--")) && (!serviceTag.toLowerCase().startsWith("vmware"));
		return isValid;
	}

	/**
	 * Returns null when wsId is null or no SystemInfo row exists. When there are several rows,
	 * only the first is returned.
	 */
	public Row getSystemInfoRow(Long wsId) throws Exception {
		Row row = null;
		if (wsId != null) {
			Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL);
			DataObject sysInfoDO = DataAccessUtil.getInstance().get("SystemInfo", criteria);
			if ((sysInfoDO != null) && (!sysInfoDO.isEmpty()) && (sysInfoDO.containsTable("SystemInfo"))) {
				row = sysInfoDO.getFirstRow("SystemInfo");
			}
		}
		return row;
	}

	/**
	 * Matches Resources whose RESOURCEID is owned by a user with status RESIGNED in the current
	 * helpdesk. No other non-active status is included.
	 */
	public Criteria getAssetsOwnedByInactiveUsers() {
		SelectQueryImpl userQuery = new SelectQueryImpl(Table.getTable("ResourceOwner"));
		userQuery.addJoin(new Join("ResourceOwner", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, Join.INNER_JOIN));
		userQuery.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
		Criteria userCriteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", QueryConstants.EQUAL);
		userCriteria = userCriteria.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
		userQuery.setCriteria(userCriteria);

		DerivedColumn dc = new DerivedColumn("RESOURCEID", userQuery);
		return new Criteria(Column.getColumn("Resources", "RESOURCEID"), dc, QueryConstants.NOT_IN);
	}

	public boolean isActiveUser(Long userId) throws Exception {
		DataObject userObj = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
		Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
		// On a cache miss the database is checked for USERID and ACTIVE only. When the user is
		// cached, the helpdesk must also match the current one.
		if (userObj == null) {
			DataObject userDO = DataAccessUtil.getInstance().get("PortalUsers", cri);
			return (!userDO.isEmpty()) && (userDO.containsTable("PortalUsers"));
		}
		cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
		DataObject userDO = userObj.getDataObject("PortalUsers", cri);
		return (!userDO.isEmpty()) && (userDO.containsTable("PortalUsers"));
	}

	/**
	 * Returns false when the asset has no owner row or its USERID is null. Only the first owner
	 * row is checked.
	 */
	public boolean isAssetOwnedByInactiveUser(Long assetId) throws Exception {
		boolean isValid = false;
		DataObject assetDO = DataAccessUtil.getInstance().get("ResourceOwner",
				new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), assetId, QueryConstants.EQUAL));
		if (assetDO.containsTable("ResourceOwner")) {
			Row assetRow = assetDO.getFirstRow("ResourceOwner");
			Long userId = (Long) assetRow.get("USERID");
			if (userId != null) {
				isValid = !isActiveUser(userId);
			}
		}
		return isValid;
	}
}
