package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class AssetUtil {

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
					new String[] { "SERVICEINFOID" }, 1);
			sql.addJoin(serviceInfoJoin);
			sql.addSelectColumn(new Column("ServiceVendor", "*"));
			sql.addSelectColumn(new Column("ServiceInfo", "*"));

			Criteria criteria = new Criteria(Column.getColumn("ServiceVendor", "VENDORID"), vendorId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo", "ISDELETED"), Boolean.valueOf(false), 0));
			// Part numbers that are null, empty or "-" are kept out of the list.
			criteria = criteria.and(new Criteria(new Column("ServiceInfo", "PARTNO"), null, 1));
			criteria = criteria.and(new Criteria(new Column("ServiceInfo", "PARTNO"), "", 1));
			criteria = criteria.and(new Criteria(new Column("ServiceInfo", "PARTNO"), "-", 1));
			if ((serachedPartNo != null) && (!"".equals(serachedPartNo))) {
				criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo", "PARTNO"), "*" + serachedPartNo + "*", 2, false));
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
					new String[] { "COMPONENTID" }, 1);
			sql.addJoin(componentDefJoin);

			Criteria criteria = new Criteria(new Column("ComponentVendor", "VENDORID"), vendorId, 0);
			criteria = criteria.and(new Criteria(new Column("ComponentDefinition", "PARTNO"), null, 1));
			criteria = criteria.and(new Criteria(new Column("ComponentDefinition", "PARTNO"), "", 1));
			criteria = criteria.and(new Criteria(new Column("ComponentDefinition", "PARTNO"), "-", 1));

			// A componentTypeId of -1, like null, means no filter on component type.
			if ((componentTypeId != null) && (componentTypeId != -1)) {
				criteria = criteria.and(new Criteria(new Column("ComponentDefinition", "COMPONENTTYPEID"), componentTypeId, 0));
			}

			if ((serachedPartNo != null) && (!"".equals(serachedPartNo))) {
				criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinition", "PARTNO"), "*" + serachedPartNo + "*",
						2, false));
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
		sql.addJoin(new Join("Resources", "NetworkInfo", new String[] { "RESOURCEID" }, new String[] { "WORKSTATIONID" }, 1));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "IPADDRESSES"));
		sql.addSelectColumn(Column.getColumn("Resources", "PRIMARYIPADDRESS"));
		sql.addSelectColumn(Column.getColumn("NetworkInfo", "*"));

		Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceID, 0);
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
			Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), childID, 0);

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

		Criteria crit11 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Role", 0);
		Criteria crit22 = crit11.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Allow Remote Control Access", 0));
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
			Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, 0);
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
		userQuery.addJoin(new Join("ResourceOwner", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 2));
		userQuery.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
		Criteria userCriteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", 0);
		userCriteria = userCriteria.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
		userQuery.setCriteria(userCriteria);

		DerivedColumn dc = new DerivedColumn("RESOURCEID", userQuery);
		return new Criteria(Column.getColumn("Resources", "RESOURCEID"), dc, 9);
	}

	public boolean isActiveUser(Long userId) throws Exception {
		DataObject userObj = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
		Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0);
		cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
		// On a cache miss the database is checked for USERID and ACTIVE only. When the user is
		// cached, the helpdesk must also match the current one.
		if (userObj == null) {
			DataObject userDO = DataAccessUtil.getInstance().get("PortalUsers", cri);
			return (!userDO.isEmpty()) && (userDO.containsTable("PortalUsers"));
		}
		cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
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
				new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), assetId, 0));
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
