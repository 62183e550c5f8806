package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AssetUtil {

    /**
     * Returns the PURCHASEORDERID linked to the resource through its purchase lot and order item,
     * or -1 when no order item is found. If several rows come back, only the first is used.
     */
    public Long getPONumber(Long licenseId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
        String[] poLotId = {"PURCHASELOTID"};
        Join purchaseLot = new Join("Resources", "PurchaseLot", poLotId, poLotId, 1);
        sql.addJoin(purchaseLot);
        String[] poItemId = {"PURCHASEORDERITEMID"};
        Join purchaseExtId = new Join("PurchaseLot", "PurchaseOrderItem", poItemId, poItemId, 1);
        sql.addJoin(purchaseExtId);
        sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID"));
        sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"));
        sql.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseId, 0));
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
            DataObject dObj = DataAccessUtil.getInstance().get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0));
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
        int days1 = (int) hr1 / 24;
        int days2 = (int) hr2 / 24;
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
            Criteria cr = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0);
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
        Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), serviceTag, 0, false);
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
        Join join = new Join("Resources", "ResourceLease", resourceId, resourceId, 1);
        sqImpl.addJoin(join);
        String[] resourceStateId = {"RESOURCESTATEID"};
        Join join_state = new Join("Resources", "ResourceState", resourceStateId, resourceStateId, 1);
        sqImpl.addJoin(join_state);
        String[] vendorId = {"VENDORID"};
        Join join_vendor = new Join("Resources", "VendorDefinition", vendorId, vendorId, 1);
        sqImpl.addJoin(join_vendor);
        String[] componentId = {"COMPONENTID"};
        Join join_compDef = new Join("Resources", "ComponentDefinition", componentId, componentId, 1);
        sqImpl.addJoin(join_compDef);
        String[] componentTypeId = {"COMPONENTTYPEID"};
        Join join_compType = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, 1);
        sqImpl.addJoin(join_compType);
        Join join_AssetOwner = new Join("Resources", "ResourceOwner", resourceId, resourceId, 1);
        sqImpl.addJoin(join_AssetOwner);
        String[] assetOwnerId = {"RESOURCEOWNERID"};
        Join join_AssetToAsset = new Join("ResourceOwner", "ResourceAssociation", assetOwnerId, assetOwnerId, 1);
        sqImpl.addJoin(join_AssetToAsset);
        String[] asstToResourceId = {"ASSTTORESOURCEID"};
        // Resources is joined a second time under the alias AssetToAssetResource. This keeps the
        // associated asset's columns apart from those of the main Resources table. Filters meant
        // for the associated asset must use this alias.
        Join join_Resources = new Join("ResourceAssociation", "Resources", asstToResourceId, resourceId, "ResourceAssociation", "AssetToAssetResource", 1);
        sqImpl.addJoin(join_Resources);
        String[] userId = {"USERID"};
        Join join_sdUser = new Join("ResourceOwner", "SDUser", userId, userId, 1);
        sqImpl.addJoin(join_sdUser);
        String[] user_Id = {"USER_ID"};
        // SDUser.USERID is matched to AaaUser.USER_ID. The column names differ between the two
        // tables.
        Join join_aaaUser = new Join("SDUser", "AaaUser", userId, user_Id, 1);
        sqImpl.addJoin(join_aaaUser);
        String[] deptId = {"DEPTID"};
        Join join_dept = new Join("ResourceOwner", "DepartmentDefinition", deptId, deptId, 1);
        sqImpl.addJoin(join_dept);
        String[] siteId = {"SITEID"};
        Join join_site = new Join("Resources", "SiteDefinition", siteId, siteId, 1);
        sqImpl.addJoin(join_site);
        String[] orgId = {"ORG_ID"};
        // SITEID on SiteDefinition is matched against ORG_ID, so a site's id and its organization
        // id are the same value.
        Join join_site_name = new Join("SiteDefinition", "SDOrganization", siteId, orgId, 1);
        sqImpl.addJoin(join_site_name);
        String[] regionId = {"REGIONID"};
        Join join_region = new Join("SiteDefinition", "RegionDefinition", regionId, regionId, 1);
        sqImpl.addJoin(join_region);
        String[] workstationId = {"WORKSTATIONID"};
        // SystemInfo is keyed by WORKSTATIONID and matched to Resources.RESOURCEID, so a
        // workstation's id is the same as its resource id. NetworkInfo is joined the same way.
        Join join_SystemInfo = new Join("Resources", "SystemInfo", resourceId, workstationId, 1);
        sqImpl.addJoin(join_SystemInfo);
        String[] domainId = {"DOMAINID"};
        Join join_SystemInfoDomain = new Join("SystemInfo", "SystemInfoDomain", workstationId, workstationId, 1);
        sqImpl.addJoin(join_SystemInfoDomain);
        Join join_Domain = new Join("SystemInfoDomain", "DomainInfo", domainId, domainId, 1);
        sqImpl.addJoin(join_Domain);
        Join join_MemInfo = new Join("SystemInfo", "MemoryInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_MemInfo);
        Join join_OsInfo = new Join("SystemInfo", "OsInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_OsInfo);
        Join join_ProcessorInfo = new Join("SystemInfo", "ProcessorInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_ProcessorInfo);
        Join join_MonitorInfo = new Join("SystemInfo", "MonitorInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_MonitorInfo);
        Join join_MouseInfo = new Join("SystemInfo", "MouseInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_MouseInfo);
        Join join_KeyboardInfo = new Join("SystemInfo", "KeyboardInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_KeyboardInfo);
        Join join_networkInfo = new Join("Resources", "NetworkInfo", resourceId, workstationId, 1);
        sqImpl.addJoin(join_networkInfo);
        // Only RESOURCEID is selected. The joins are there so that criteria added by the caller
        // can refer to any of the joined tables.
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        return sqImpl;
    }

    public SelectQueryImpl createDynamicGroupSQLByGroup() throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Resources"));
        String[] resourceId = {"RESOURCEID"};
        Join join = new Join("Resources", "ResourceLease", resourceId, resourceId, 1);
        sqImpl.addJoin(join);
        String[] resourceStateId = {"RESOURCESTATEID"};
        Join join_state = new Join("Resources", "ResourceState", resourceStateId, resourceStateId, 1);
        sqImpl.addJoin(join_state);
        String[] vendorId = {"VENDORID"};
        Join join_vendor = new Join("Resources", "VendorDefinition", vendorId, vendorId, 1);
        sqImpl.addJoin(join_vendor);
        String[] componentId = {"COMPONENTID"};
        Join join_compDef = new Join("Resources", "ComponentDefinition", componentId, componentId, 1);
        sqImpl.addJoin(join_compDef);
        String[] componentTypeId = {"COMPONENTTYPEID"};
        // This differs from createDynamicGroupSQL: ComponentType is joined on Resources.ENTITY_ID
        // here rather than through ComponentDefinition, so the two queries can name different
        // types for the same asset.
        Join join_compType = new Join("Resources", "ComponentType", new String[]{"ENTITY_ID"}, componentTypeId, 1);
        sqImpl.addJoin(join_compType);
        Join join_AssetOwner = new Join("Resources", "ResourceOwner", resourceId, resourceId, 1);
        sqImpl.addJoin(join_AssetOwner);
        String[] assetOwnerId = {"RESOURCEOWNERID"};
        Join join_AssetToAsset = new Join("ResourceOwner", "ResourceAssociation", assetOwnerId, assetOwnerId, 1);
        sqImpl.addJoin(join_AssetToAsset);
        String[] asstToResourceId = {"ASSTTORESOURCEID"};
        Join join_Resources = new Join("ResourceAssociation", "Resources", asstToResourceId, resourceId, "ResourceAssociation", "AssetToAssetResource", 1);
        sqImpl.addJoin(join_Resources);
        String[] userId = {"USERID"};
        Join join_sdUser = new Join("ResourceOwner", "SDUser", userId, userId, 1);
        sqImpl.addJoin(join_sdUser);
        String[] user_Id = {"USER_ID"};
        Join join_aaaUser = new Join("SDUser", "AaaUser", userId, user_Id, 1);
        sqImpl.addJoin(join_aaaUser);
        String[] deptId = {"DEPTID"};
        Join join_dept = new Join("ResourceOwner", "DepartmentDefinition", deptId, deptId, 1);
        sqImpl.addJoin(join_dept);
        String[] siteId = {"SITEID"};
        Join join_site = new Join("Resources", "SiteDefinition", siteId, siteId, 1);
        sqImpl.addJoin(join_site);
        String[] orgId = {"ORG_ID"};
        Join join_site_name = new Join("SiteDefinition", "SDOrganization", siteId, orgId, 1);
        sqImpl.addJoin(join_site_name);
        String[] regionId = {"REGIONID"};
        Join join_region = new Join("SiteDefinition", "RegionDefinition", regionId, regionId, 1);
        sqImpl.addJoin(join_region);
        String[] workstationId = {"WORKSTATIONID"};
        Join join_SystemInfo = new Join("Resources", "SystemInfo", resourceId, workstationId, 1);
        sqImpl.addJoin(join_SystemInfo);
        String[] domainId = {"DOMAINID"};
        Join join_SystemInfoDomain = new Join("SystemInfo", "SystemInfoDomain", workstationId, workstationId, 1);
        sqImpl.addJoin(join_SystemInfoDomain);
        Join join_Domain = new Join("SystemInfoDomain", "DomainInfo", domainId, domainId, 1);
        sqImpl.addJoin(join_Domain);
        Join join_MemInfo = new Join("SystemInfo", "MemoryInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_MemInfo);
        Join join_OsInfo = new Join("SystemInfo", "OsInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_OsInfo);
        Join join_ProcessorInfo = new Join("SystemInfo", "ProcessorInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_ProcessorInfo);
        Join join_MonitorInfo = new Join("SystemInfo", "MonitorInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_MonitorInfo);
        Join join_MouseInfo = new Join("SystemInfo", "MouseInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_MouseInfo);
        Join join_KeyboardInfo = new Join("SystemInfo", "KeyboardInfo", workstationId, workstationId, 1);
        sqImpl.addJoin(join_KeyboardInfo);
        Join join_networkInfo = new Join("Resources", "NetworkInfo", resourceId, workstationId, 1);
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
        return new Criteria(new Column("Resources", "RESOURCESTATEID"), new Long[]{expiredId,disposedId}, 9);
    }

}
