/*
 * Gathers the asset checks and changes the v3 API layer needs. Some methods only read rows: loan
 * flag, associations, user status, department visibility, software count and the remote-control
 * setting. Others change data. They move assets between sites, take ownership from a user or move
 * it to the user's new department, and delete assets through the v3 API. Reads and updates go
 * through DataAccessUtil, ResourcesUtil or AssetDO. The methods share no state beyond the lazily
 * created singleton, so each call stands on its own.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asset operations of the v3 layer: ownership, associations, loans, site moves and the checks
 * around them.
 */
public class AssetApiUtil {
	private static final Logger LOGGER = Logger.getLogger(AssetApiUtil.class.getName());
	private static AssetApiUtil util = null;

	public static AssetApiUtil getInstance() {
		if (util == null) {
			util = new AssetApiUtil();
		}
		return util;
	}

	/**
	 * True for a literal IPv6 address such as fe80::1 (host names are not looked up).
	 */
	public static boolean isIpv6Address(String address) {
		// Without a colon the string cannot be an IPv6 literal, so it returns false before
		// InetAddress can try to resolve it as a host name. Strings with a colon are parsed, and
		// anything that fails to parse also gives false.
		if (address == null || address.indexOf(':') < 0) {
			return false;
		}
		try {
			return InetAddress.getByName(address) instanceof Inet6Address;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * True when the asset is marked loanable (Resources.ISLOANABLE).
	 */
	public static boolean isLoanableAsset(Long resourceID) throws Exception {
		DataObject dataObject = AssetDO.getInstance().getDataObject((Object) resourceID);
		// Only a stored Boolean TRUE counts. A missing asset, a missing Resources row or a null
		// flag all give false.
		return dataObject != null && dataObject.containsTable("Resources") && Boolean.TRUE.equals(dataObject.getFirstValue("Resources", "ISLOANABLE"));
	}

	/**
	 * Ids of the resources attached to the given one (ResourceAssociation rows pointing at it);
	 * with bothDirections also the resource it is itself attached to.
	 */
	public List getImmediateAssociatedResources(Long resourceID, boolean bothDirections) throws Exception {
		List<Long> resourceIDs = new ArrayList<Long>();
		// Rows whose ASSTTORESOURCEID is the given id attach other resources to it. bothDirections
		// adds the rows whose RESOURCEID is the given id, which name what it is attached to.
		Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resourceID, QueryConstants.EQUAL);
		if (bothDirections) {
			criteria = criteria.or(new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEID"), resourceID, QueryConstants.EQUAL));
		}
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceAssociation", criteria);
		if (dataObject != null && dataObject.containsTable("ResourceAssociation")) {
			Iterator rows = dataObject.getRows("ResourceAssociation");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// The id taken is the row's other end. Example for asset 10: a row with RESOURCEID
				// 5 and ASSTTORESOURCEID 10 yields 5. With bothDirections, a row with RESOURCEID
				// 10 and ASSTTORESOURCEID 20 yields 20.
				Long id = resourceID.equals(row.get("RESOURCEID")) ? (Long) row.get("ASSTTORESOURCEID") : (Long) row.get("RESOURCEID");
				// A resource linked in both directions would show up twice, so ids already in the
				// list are skipped and the first-seen order is kept.
				if (id != null && !resourceIDs.contains(id)) {
					resourceIDs.add(id);
				}
			}
		}
		return resourceIDs;
	}

	public boolean isActiveUser(Long userID) throws Exception {
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL));
		// String.valueOf turns a null STATUS into the text "null", so a user with no status counts
		// as inactive rather than causing an exception. The match ignores case.
		return dataObject != null && dataObject.containsTable("SDUser") && "ACTIVE".equalsIgnoreCase(String.valueOf(dataObject.getFirstValue("SDUser", "STATUS")));
	}

	/**
	 * Deletes the asset through the v3 API of its entity; a failed delete is thrown.
	 */
	public void deleteAsset(String entityName, Long resourceID) throws Exception {
		APIRequest apiRequest = SDPAPIUtil.invokeDeleteAPI(entityName, resourceID, null, ServiceDeskUtil.getInstance().getUserId(), true, false, false, null);
		// A failed delete shows only in the returned request, not as an exception, so the result
		// is checked here and turned into a thrown Exception.
		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			throw new Exception("Unable to delete " + entityName + " " + resourceID);
		}
	}

	/**
	 * True when every department of the user lies in a site the logged-in technician may see; a
	 * user with no department is not site bound.
	 */
	public boolean isLoggedUserAllowedForUser(Long userID) throws Exception {
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userID, QueryConstants.EQUAL));
		// No department rows means the user belongs to no site, so access is granted.
		if (dataObject == null || !dataObject.containsTable("UserDepartment")) {
			return true;
		}
		Iterator rows = dataObject.getRows("UserDepartment");
		while (rows.hasNext()) {
			Long deptID = (Long) ((Row) rows.next()).get("DEPTID");
			// The first department the check rejects ends the loop with false. Rows with a null
			// DEPTID are skipped.
			if (deptID != null && !DepartmentApiUtil.getInstance().isUserAllowedForDepartment(0L, deptID)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves the assets of the given (deleted) sites to the new site.
	 */
	public void modifySiteAssociation(String[] siteIDs, Long newSiteID) throws Exception {
		Long[] ids = new Long[siteIDs.length];
		for (int i = 0; i < siteIDs.length; i++) {
			// Each id is trimmed and parsed, so " 12" becomes 12. A non-numeric entry throws
			// NumberFormatException before anything is updated.
			ids[i] = Long.valueOf(siteIDs[i].trim());
		}
		UpdateQuery updateQuery = new UpdateQueryImpl("Resources");
		updateQuery.setUpdateColumn("SITEID", newSiteID);
		// A single IN update moves the assets of all the listed sites at once, for example sites 3
		// and 4 to site 9.
		updateQuery.setCriteria(new Criteria(Column.getColumn("Resources", "SITEID"), ids, QueryConstants.IN));
		ResourcesUtil.getInstance().update(updateQuery);
	}

	/**
	 * The global "Allow Remote Control Access" role setting; allowed when it is not set.
	 */
	public boolean checkGlobalRemoteRole() throws Exception {
		Object value = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Role", "Allow Remote Control Access");
		// An unset value allows access. A set value allows it only when its text is "true" in any
		// case, since Boolean.valueOf reads every other text as false.
		return value == null || Boolean.valueOf(value.toString());
	}

	/**
	 * True when a scan recorded any software on the workstation.
	 */
	public boolean isSoftwarePresent(Long workstationID) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		selectQuery.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count());
		selectQuery.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationID, QueryConstants.EQUAL));
		// Only whether the count is above zero matters, not the number itself.
		return DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1) > 0;
	}

	/**
	 * Takes the user off as owner of the helpdesk's assets. With keepDepartment an asset that is
	 * also owned by a department stays with it; otherwise the ownership row goes.
	 */
	public void deAssignOwnership(Long userID, Long helpdeskID, boolean keepDepartment) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceOwner"));
		// The join to Resources is needed only for the HELPDESKID filter. With a null helpdeskID,
		// the user's ownership rows in every helpdesk are handled.
		selectQuery.addJoin(new Join("ResourceOwner", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userID, QueryConstants.EQUAL);
		if (helpdeskID != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("Resources", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL));
		}
		selectQuery.setCriteria(criteria);
		DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(selectQuery);
		if (dataObject == null || !dataObject.containsTable("ResourceOwner")) {
			return;
		}
		// The rows are copied into a list first, so deleting or updating them in the DataObject
		// does not disturb an iterator over that same DataObject.
		List<Row> rows = new ArrayList<Row>();
		Iterator iterator = dataObject.getRows("ResourceOwner");
		while (iterator.hasNext()) {
			rows.add((Row) iterator.next());
		}
		for (Row row : rows) {
			// Example: a row with USERID 7 and DEPTID 3 keeps department 3 and loses only the user
			// when keepDepartment is set. A row with USERID 7 and no DEPTID is always deleted.
			if (keepDepartment && row.get("DEPTID") != null) {
				row.set("USERID", null);
				dataObject.updateRow(row);
			}
			else {
				dataObject.deleteRow(row);
			}
		}
		// All updates and deletes gathered above are written together in one update call.
		com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dataObject);
		// The logged count covers both cleared rows and deleted rows.
		LOGGER.log(Level.INFO, "Ownership of {0} assets taken from user {1}", new Object[] { rows.size(), userID });
	}

	/**
	 * When a user moves to another department, the assets the user owns together with the old
	 * department follow to the new one.
	 */
	public void handleUserChangesForAsset(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// A bean without a department key leaves ownership untouched. A department given
		// explicitly as null does go through.
		if (oldBean == null || newBean == null || !newBean.has("department")) {
			return;
		}
		Long oldDeptID = oldBean.isNull("department") ? null : oldBean.getEntityBeanObject("department").getId();
		Long newDeptID = newBean.isNull("department") ? null : newBean.getEntityBeanObject("department").getId();
		// Nothing moves when the user had no department or stays in the same one.
		if (oldDeptID == null || oldDeptID.equals(newDeptID)) {
			return;
		}
		UpdateQuery updateQuery = new UpdateQueryImpl("ResourceOwner");
		// When the new department is explicitly null, the matching rows get a null DEPTID.
		updateQuery.setUpdateColumn("DEPTID", newDeptID);
		Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), newBean.getId(), QueryConstants.EQUAL);
		// Example: user 7 moves from department 3 to department 5. Rows with USERID 7 and DEPTID 3
		// change to DEPTID 5, while rows of user 7 under other departments stay as they are.
		updateQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), oldDeptID, QueryConstants.EQUAL)));
		ResourcesUtil.getInstance().update(updateQuery);
	}
}
