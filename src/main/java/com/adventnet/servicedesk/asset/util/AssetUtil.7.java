package com.adventnet.servicedesk.asset.util;

import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

public class AssetUtil {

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
        Row componentRow = componentDO.getRow("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"), componentId,0));
        if(componentRow != null){
           // Get the component type Id
        Long componentTypeId = componentRow.getLong("COMPONENTTYPEID");
        DataObject componentTypeDO = getComponentTypes();
        Row componentTypeRow = componentTypeDO.getRow("ComponentType",new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId, 0));

       if(componentTypeRow != null){
            // Get the resource type Id
        Long resourceTypeId = componentTypeRow.getLong("RESOURCETYPEID");
        // The ResourceType row is looked up in the DataObject from getComponentTypes. That
        // DataObject must hold ResourceType rows as well as ComponentType rows, or this method
        // returns false.
        Row resourceTypeRow = componentTypeDO.getRow("ResourceType",new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"), resourceTypeId, 0));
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

}
