/*
 * Groups asset helpers that build SelectQuery objects and read or write rows through
 * DataAccessUtil and ResourcesUtil. Two private methods move change, release and problem links
 * from a child asset to a parent during reconciliation; change and release links that the parent
 * already has are skipped. renameAsset picks a free "_old" name, applies it through the v3 update
 * API, and calls rollback() on any failure. The counts of assets by state and of lease expiries
 * add site criteria under restricted access, and user regions and component definitions are read
 * from a cache before querying and stored after. The only shared field is the static logger, and
 * getComponentTypeId and getProductsMap build on getAllProducts and getAllComponentsDO.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds no instance fields, so every instance behaves the same and the methods keep no state
 * between calls.
 */
public class AssetUtil {


    private static Logger logger = Logger.getLogger(AssetUtil.class.getName());

    /**
     * Moves the change and release associations of the child asset to the parent asset,
     * skipping entities that are already associated with the parent.
     * @param parentId
     * @param childId
     * @throws Exception 
     */
    private void updateChangeReleaseTableOnReconcile(Long parentId, Long childId) throws Exception{

       // The three arrays are parallel: index i pairs a table with its asset column and the entity
       // column used to spot duplicates, so a new table needs an entry at the same position in all
       // three.
       String [] sdp_tables = new String [] { "ChangeToAsset", "ReleaseToAsset" }; 
       String [] sdp_cols = new String [] {"ASSETID", "ASSETID" };
       String [] sdp_entity = new String [] { "CHANGEID", "RELEASEID" };

        for(int i=0; i<sdp_tables.length; i++){
            String tableName = sdp_tables[i];
		       // Rebuilt for each table, this set holds the entity ids already linked to the
		       // parent, so a change linked to both assets is not moved and no second parent row
		       // for it is created.
		       HashSet<Long> entitiesWithParentAssociation = new HashSet<>();
		        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		        Criteria criteria = new Criteria(Column.getColumn(tableName, sdp_cols[i]), parentId,0);
		        sq.setCriteria(criteria);
		        sq.addSelectColumn(Column.getColumn(tableName, "*"));
		
		        DataObject dObj = DataAccessUtil.getInstance().get(sq);
		        if(dObj.containsTable(tableName)){
		            Iterator rows = dObj.getRows(tableName);
		            while(rows.hasNext()){
		                Row row = (Row)rows.next();
		                entitiesWithParentAssociation.add((Long)row.getLong(sdp_entity[i]));
		            }
		        }
		
		        // The query and criteria variables are reused to read the child's rows from the
		        // same table.
		        sq = new SelectQueryImpl(Table.getTable(tableName));
		        criteria = new Criteria(Column.getColumn(tableName, sdp_cols[i]), childId, 0);
		        sq.setCriteria(criteria);
		        sq.addSelectColumn(Column.getColumn(tableName, "*"));
		
		        // isChanged turns true as soon as the child has any row in the table, even if
		        // every row is later skipped as a duplicate; the update call then still runs.
		        boolean isChanged = false;
		        dObj = DataAccessUtil.getInstance().get(sq);
		        if(dObj.containsTable(tableName)){
		            isChanged = true;
		            Iterator rows = dObj.getRows(tableName);
		            while(rows.hasNext()){
		                Row row = (Row)rows.next();
		                // Example: parent linked to changes {5}, child to {5, 8}: only the row for
		                // 8 is set to parentId, and the child's row for 5 keeps pointing at the
		                // child.
		                if(!entitiesWithParentAssociation.contains(row.getLong(sdp_entity[i]))){
		                    row.set(sdp_cols[i], parentId);
		                    dObj.updateRow(row);
		                }
		            }
		        }
		
		        if(isChanged){
                      // Writes back all rows marked with updateRow in one call per table.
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

        // Single-entry arrays keep the loop shape of the change and release method, but here every
        // child row is set to the parent without checking what the parent already holds.
        String [] sdp_tables = new String [] {"ProblemToAsset"};
        String [] sdp_cols = new String [] {"ASSETID"};

        for(int i=0; i<sdp_tables.length; i++)
        {
            String tableName = sdp_tables[i];
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Criteria criteria = new Criteria(Column.getColumn(tableName, sdp_cols[i]), childID, 0);
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));

            boolean isChanged = false;
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            // When the child has no ProblemToAsset rows, nothing is written.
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
        // With a null wsId no lookup or API call is made and null is returned.
        String newName = null;
        if(wsId != null){
            // Candidates are tried in order: wsName_old, then wsName_old_1, wsName_old_2 and so
            // on. Example: if "PC1_old" and "PC1_old_1" already resolve through getResourceID, the
            // name becomes "PC1_old_2".
            newName = wsName + "_old";
            int n = 1;
            Long resId = getResourceID(newName);
            if(resId != null){
                String tempName = newName;
                // Ends only when a candidate with no matching resource is found; each pass makes
                // one getResourceID lookup.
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
                // The is_scan_data flag travels with the update as a transient value rather than
                // as part of the JSON input.
                HashMap transientObj = new HashMap();
                transientObj.put("is_scan_data", true);
                // Runs the update as the system user against the asset_asset entity path; the
                // boolean flags are passed by position, so their order must match the
                // invokeUpdateAPI signature.
                APIRequest renameRequest = SDPAPIUtil
                        .invokeUpdateAPI("asset_asset", wsId, parentEntity.getPath(),
                        input, ServiceDeskUtil.getInstance().getSystemUser(),
                        true, true, true, false, transientObj, false, false);

                JSONObject responseObjS = renameRequest.er
                        .getResultJSON(EntityOperation.UPDATE);
                logger.log(Level.INFO, "Rename Api response: "+responseObjS.toString());
                // Only SUCCESS and FAILED are acted on; any other final status leaves just the
                // logged response, and the new name is still returned.
                if (renameRequest.er.getFinalStatus() 
                        == MessageType.SUCCESS) {
                    logger.log(Level.INFO, "Operation : Asset Rename - success");
                } else if (renameRequest.er.getFinalStatus() 
                        == MessageType.FAILED) {
                    logger.log(Level.INFO, "Operation : Rename - failed");
                    // Reads only the first entity message and its first message for the error code
                    // and JSON; when that list is empty, the fixed code 4004 is thrown instead.
                    List<EntityMessages> errMsgs = renameRequest.er.getMessages();
                    EntityMessages entityMsg = errMsgs.get(0);

                    List<Message> messages = entityMsg.getMessages();
                    if (messages.size() > 0) {
                        logger.log(Level.SEVERE, "Error message in API : " + entityMsg
                                .getMessages().get(0).getMessageJSON());
                        int errorCode = entityMsg.getMessages().get(0).getErrorCode();
                        throw new SDPAPIException(errorCode, entityMsg
                                .getMessages().get(0).getMessageJSON());
                    } else {
                        throw new SDPAPIException(4004);
                    }
                }
            }catch(Exception e){
                logger.log(Level.INFO, "Exception when rename the workstaion during scan");
                rollback();
                throw e;
            }
            
        }
        // The returned name is the one sent in the update, so callers can reuse it without another
        // lookup.
        return newName;
    }
    
    
    /**
     *
     * @return no. of non-software assets, filtered by the given state description when it is not null
     * @throws Exception
     */
    public int getResourcesCountByState(String state) throws Exception {
        // Resources is joined through ResourceState, ComponentDefinition, ComponentType and
        // ResourceType so that both the state description and the resource type can be filtered in
        // one query.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
        String[] resourceStateId = {"RESOURCESTATEID"};

        Join resourceJoin = new Join("Resources", "ResourceState", resourceStateId,
                resourceStateId, 1);
        sql.addJoin(resourceJoin);

        //join among resources & componentdefinition
        String[] componentId = {"COMPONENTID"};
        Join join_CompDef = new Join("Resources", "ComponentDefinition", componentId,
                componentId, 1);
        sql.addJoin(join_CompDef);

        //join among ComponentDefinition & ComponentType to get the ComponentType
        String[] componentTypeId = {"COMPONENTTYPEID"};
        Join join_CompType = new Join("ComponentDefinition", "ComponentType", componentTypeId,
                componentTypeId, 1);
        sql.addJoin(join_CompType);

        //join among ComponentType & ResourceType to get the ResourceType
        String[] resourceTypeId = {"RESOURCETYPEID"};
        Join join_TypeCatg = new Join("ComponentType", "ResourceType", resourceTypeId,
                resourceTypeId, 1);
        sql.addJoin(join_TypeCatg);

        // The count runs over distinct RESOURCEID values under the alias ResourceCount, so a
        // resource reached through several joined rows is counted once.
        Range range = new Range(1, 0);
        sql.setRange(range);
        Column c = Column.getColumn("Resources", "RESOURCEID");		
        c = c.distinct();
        c = c.count();
        c.setColumnName("ResourceCount");		
        sql.addSelectColumn(c);

        // TYPE is compared to "Software" with operator 1, and STATEDESC with operator 0 only when
        // a state is given; with a null state every state is counted.
        Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"),
                "Software", 1);
        if (state != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceState", "STATEDESC"),
                    state, 0));
        }
        sql.setCriteria(criteria);

        // Under restricted access the site tables and the current user's site criteria are added,
        // so the count covers only that user's sites.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
            ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance()
                    .getUserId());
        }

        // Stays 0 when the model returns no row or no ResourceCount column.
        Integer resourceCount = new Integer(0);
        CVTableModel cvModel1 = com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil.getInstance().getCVModel(sql);
        new Hashtable();
        int rowCount1 = cvModel1.getRowCount();
        // Columns are matched by name rather than position; if several rows carried ResourceCount,
        // the last one read would win.
        for (int i = 0; i < rowCount1; i++) {
            HashMap row = (HashMap) cvModel1.getRow(i);
            Set set1 = row.entrySet();
            Iterator it1 = set1.iterator();
            while (it1.hasNext()) {
                Map.Entry entry1 = (Map.Entry) it1.next();
                Column theCol1 = (Column) entry1.getKey();
                String colName = theCol1.getColumnName();
                if (colName.equals("ResourceCount")) {
                    resourceCount = (Integer) row.get(theCol1);
                }
            }
        }
        // Auto-unboxed to int, so a null value read from the row would throw NullPointerException
        // here.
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

        // ResourceLease and ResourceOwner are both joined on RESOURCEID.
        Join resourceJoin = new Join("Resources", "ResourceLease", columns, columns,
                1);
        sq.addJoin(resourceJoin);
        Join userJoin = new Join("Resources", "ResourceOwner", columns, columns,
                1);
        sq.addJoin(userJoin);

        String[] userid1 = {"USERID"};
        String[] userid2 = {"USER_ID"};

        // The cutoff is today with hours, minutes and seconds set to zero in the default time
        // zone; ENDTIME is compared to it as epoch milliseconds with operator 7.
        Date now = new Date();
        now.setHours(0);
        now.setMinutes(0);
        now.setSeconds(0);
        long todaysTime = now.getTime();
        Criteria criteria = new Criteria(Column.getColumn("ResourceLease", "ENDTIME"),
                new Long(todaysTime), 7);
        sq.setCriteria(criteria);
        // Under restricted access the count is narrowed to the current user's sites, as in
        // getResourcesCountByState.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteTables(sq, "RESOURCEID", "Resources");
            ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance()
                    .getUserId());
        }


        // The count runs over distinct RESOURCEID values under the alias LeasedAssetsCount, so an
        // asset joined to several lease or owner rows is counted once.
        Range range = new Range(1, 0);
        sq.setRange(range);
        Column c = Column.getColumn("Resources", "RESOURCEID");
        c = c.distinct();
        c = c.count();
        c.setColumnName("LeasedAssetsCount");
        sq.addSelectColumn(c);

        // Stays 0 when no row carries LeasedAssetsCount; a null value in that column would fail on
        // unboxing at the return.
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
        // Starts true, so a null wsId counts as non-Windows.
        boolean res = true;
        if(wsId != null){
           String os = (String) DBUtilities.getInstance().getResultObject("OsInfo", new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), wsId, 0), "OSNAME" );
           // Matching is case-insensitive on substrings. Examples: "Microsoft Windows 10" gives
           // false, "Ubuntu 20.04" gives true, and null, "" or "-" give false.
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
        // The cache key is the user id followed by "_USERREGIONSDO", and the same three table
        // names are passed here and when storing.
        orgDO = (DataObject) CacheManager.getCacheRepository().getFromCache(userid+"_USERREGIONSDO", tableNames, true);

        if(orgDO == null)
        {
            Object[] sites = null;
            
            if(ServiceDeskUtil.getInstance().isRestrictedAccess())
            {
                Map keyMap = ServiceDeskUtil.getInstance().getUserSites(userid);
                sites = keyMap.keySet().toArray();
            }
            // Grouping on REGIONID and taking the maximum REGIONNAME gives one row per region that
            // has a site matching the user's site-restricted criteria.
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RegionDefinition"));
            String[] regId = {"REGIONID"};
            Join join = new Join("RegionDefinition","SiteDefinition",regId,regId,1);
            sq.addJoin(join);
            sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONID"));
            Column col = Column.getColumn("RegionDefinition", "REGIONNAME");
            // The aggregate is renamed and aliased back to REGIONNAME under the RegionDefinition
            // table alias, so readers of the result can use the plain column name.
            col = col.maximum();
            col.setColumnName("REGIONNAME");
            col.setColumnAlias("REGIONNAME");
            col.setTableAlias("RegionDefinition");
            sq.addSelectColumn(col);
            sq.setCriteria(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userid,"SiteDefinition","SITEID"));
            List list = new ArrayList(1);
            list.add(Column.getColumn("RegionDefinition", "REGIONID"));
            GroupByClause gbc = new GroupByClause(list);
            sq.setGroupByClause(gbc);
            orgDO = DataAccessUtil.getInstance().get(sq);
            // The result is stored even when it holds no rows, so the next call for this user
            // skips the query.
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
        // Filters the product DataObject in memory instead of querying; a null componentId, a null
        // DataObject or no matching row gives null.
        DataObject compDefDO = this.getAllProducts();
        if(compDefDO != null && componentId != null){
            Criteria compDefCriteria = new Criteria(new Column("ComponentDefinition", "COMPONENTID"), componentId, 0);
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

        // Starts from the query returned by getAllAssetsSQL, adds every Resources column and sorts
        // on RESOURCENAME.
        SelectQueryImpl sqImpl = (SelectQueryImpl) this.getAllAssetsSQL();
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));

        // When both the base query and siteCrit carry criteria they are combined with AND; with
        // siteCrit null the base criteria stay as they are; with no base criteria siteCrit is used
        // alone.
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
        // Stays empty when no ComponentDefinition row matches prdID.
        String prdInfo = "";
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMMENTS"));

        sql.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), prdID, 0));
        DataObject prdDO = DataAccessUtil.getInstance().get(sql);

        if(prdDO.containsTable("ComponentDefinition")) {
            // Reads COMMENTS without further filtering, relying on the query having selected only
            // the row for prdID.
            Object value = prdDO.getValue("ComponentDefinition", "COMMENTS", (Criteria) null);
            // Example: "  Laptop model  " becomes "Laptop model", while null, "-" or " - " become
            // an empty string, because the dash test runs after trimming.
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
        // On a cache miss every column of every ComponentDefinition row is loaded, sorted on
        // COMPONENTNAME, and stored under COMPONENT_DO with ComponentDefinition as its table.
        DataObject componentDO = (DataObject)CacheUtil.getFromCache("COMPONENT_DO");
        if(componentDO == null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
            sq.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), true));
            componentDO = DataAccessUtil.getInstance().get(sq);
            
            ArrayList tableLst = new ArrayList(1);
            tableLst.add("ComponentDefinition");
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
        // A null or non-positive typeId leaves cr null, so getRows is called without a type
        // filter.
        if(typeId != null && typeId > 0){
            cr = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), typeId, 0);
        }
        Iterator iter2 = componentDO.getRows("ComponentDefinition", cr);
        // A LinkedHashMap keeps insertion order, so the map follows the order getRows returns rows
        // in; keys are COMPONENTID and values COMPONENTNAME, and the capacity of 100 only sizes
        // the map.
        Map productMap = new LinkedHashMap(100);
        while (iter2.hasNext()) {
            Row comRow = (Row) iter2.next();
            Long key = (Long) comRow.get("COMPONENTID");
            String name = (String) comRow.get("COMPONENTNAME");
            productMap.put(key, name);
        }
        return productMap;
    }
    
}
