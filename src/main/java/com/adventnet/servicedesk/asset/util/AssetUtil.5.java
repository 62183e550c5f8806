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
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class AssetUtil {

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

}
