/*
 * Changes an asset's lifecycle state and keeps the records tied to it in step. handleState looks
 * up state ids by name, closes the open ResourceStateHistory row, writes the new state on
 * Resources together with a new history row, and returns that row's id. Depending on the old and
 * new states, it also deassigns the owner, returns an active loan, clears connected assets,
 * bookings, loanability and software licenses, recalculates costs, or refuses the change. The
 * helper queries find resources attached to a given resource through ResourceAssociation joined
 * down to ResourceType.
 */
package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil {

	private static Logger logger = Logger.getLogger(AssetUtil.class.getName());

	/**
	 * Returns the STATEHISTORYID of the current history row. When an open row already holds the
	 * target state, its own id is returned and no new row is written. When the asset is on an
	 * active loan and the call is not from the API, the loan is returned and the state write is
	 * skipped, so the old open row's id comes back. When no open row exists, a first history row
	 * is created and its generated id is returned.
	 */
	public Long handleState(Boolean isFromAPI, Long resourceId, Long currentStateId, Long userId, boolean changeStateForAssociatedResources,String changeComment, Boolean toBeNotified,boolean isUserChanged) throws Exception {

		// One timestamp is shared by the loan return, the deassignment, the closing ENDTIME and
		// the new STARTTIME, so adjacent history rows meet exactly.
		Long time = System.currentTimeMillis();
		Long stHistoryId = null;
		Boolean isOwnerEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(currentStateId);	
		// The parent is read before anything changes; the cost update further down uses it.
		Long parentId = getParentResourceID(resourceId);

		// An open history row is one with a null ENDTIME; only the first such row is used below.
		Criteria criteria = new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), resourceId,0);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null,0));
		DataObject resoStHistoryDO = DataAccessUtil.getInstance().get("ResourceStateHistory",criteria);

		Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
		CommonAssetUtil.getInstance().getAssetStateId("In Use");
		Long inRepairStateId = CommonAssetUtil.getInstance().getAssetStateId("In Repair");
		Long expiredStateId = CommonAssetUtil.getInstance().getAssetStateId("Expired");
		Long disposedStateId = CommonAssetUtil.getInstance().getAssetStateId("Disposed");
		
		boolean isActiveUser = true;
		boolean isAttachedOwnedByInActiveUser = false;
		// Owner and attachment checks are made only when moving into In Repair. Only the first
		// ResourceOwner row and the first ResourceAssociation row are examined. The results decide
		// below whether the owner is kept during repair.
		if(inRepairStateId.equals(currentStateId)) {
			
			DataObject ownerDO = DataAccessUtil.getInstance().get("ResourceOwner",new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resourceId,0));
			if(ownerDO.containsTable("ResourceOwner") && ownerDO.getFirstRow("ResourceOwner") !=null){
				Row userRow = ownerDO.getFirstRow("ResourceOwner");
				Long user = (Long)userRow.get("USERID");
				if(user!=null) {
					isActiveUser = isActiveUser(user);
				}
			}
			
			ownerDO = DataAccessUtil.getInstance().get("ResourceAssociation",new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEID"), resourceId,0));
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
		Criteria resCriteria = new Criteria(new Column("Resources", "RESOURCEID"), resourceId, 0);
		DataObject resDO = DataAccessUtil.getInstance().get("Resources",resCriteria);
		if(resDO.containsTable("Resources")) {
			Row resRow = resDO.getFirstRow("Resources");
			Long componentId = (Long)resRow.get("COMPONENTID");
			isITAsset = isITResource(componentId);
		}

		// API callers get the notification flag turned off in every deAssignResource call.
		Boolean isNotify = !isFromAPI;

		List associatedResources = getAssociateAssets(resourceId);	
		Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
		if(resoStHistoryDO.containsTable("ResourceStateHistory")){
			Row stHisRow = resoStHistoryDO.getFirstRow("ResourceStateHistory");
			stHistoryId = (Long) stHisRow.get("STATEHISTORYID");
			Long prevStateId = (Long)stHisRow.get("RESOURCESTATEID");
			Boolean isPrevStateOwnerEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(prevStateId);	

			isStateChange = !prevStateId.equals(currentStateId); 
			// An active loan on a non-API call is handled by the loan return alone. Deassignment,
			// asset removal and the license check in the else branch are all bypassed.
			if(!isFromAPI && loanId!=null) {
				AssetLoanUtil.getInstance().returnLoanedAsset(resourceId,currentStateId,time,userId,changeComment);
			}	
			else{
				// Any target other than In Repair always deassigns. Moving into In Repair
				// deassigns only if the target state has ownership enabled, a loan is active, the
				// owner is inactive, or the attached-to asset is owned by an inactive user. For
				// example, In Use to In Repair with an active owner, no loan and a non-ownership
				// repair state keeps the owner.
				if(!currentStateId.equals(inRepairStateId) || (currentStateId.equals(inRepairStateId) && (isOwnerEnabled || loanId!=null || !isActiveUser || isAttachedOwnedByInActiveUser))) {
					// The deassignment is told to record history only when the state or the user
					// actually changes. Re-saving the same state for the same user passes false.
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
					// Reviving an IT asset from Expired or Disposed into a live state requires
					// isLicenseCountAvailable. Otherwise a ServiceDeskException carrying the
					// allowed workstation count and error code 18021 is thrown, before the new
					// state and history row are written.
					if((prevStateId.equals(expiredStateId) || prevStateId.equals(disposedStateId)) && isITAsset && !isLicenseCountAvailable()) {
						Long allowedWSCount = getWorkstationCount();
						ServiceDeskException sde = new ServiceDeskException("Your license type does not allow you to add or discover more than "+allowedWSCount+" Workstations.");
						sde.setErrorCode(18021);
						throw sde;
					}
				} else {
					// Moving into Expired or Disposed detaches every software license recorded
					// against this resource.
					handleDeallocateSWLicense(resourceId);
				}
				Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(prevStateId);

				// Parent costs are recalculated when the previous state had ownership enabled, or
				// when leaving In Repair with a known parent.
				if(isOwnershipEnabled || (prevStateId.equals(inRepairStateId) && parentId != null)){
					AssetCostUtil.getInstance().updateAssetCosts(parentId,true);
				}
			}
			// This same-state return also skips the associated-resource cascade and the network
			// cleanup below.
			if(prevStateId.equals(currentStateId)){
				return stHistoryId;
			}
			if(loanId==null || isFromAPI) {
				// The open row is closed first and saved on its own, so at most one row per
				// resource has a null ENDTIME once the new row is added.
				stHisRow.set("ENDTIME", time);
				resoStHistoryDO.updateRow(stHisRow);

				ResourcesUtil.getInstance().update(resoStHistoryDO);
				SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
				if (!isOwnerEnabled && isPrevStateOwnerEnabled) { //Fetch the workstation's logged users so they can be cleared when ownership is lost.
					query.addJoin(new Join("Resources","SystemInfo",new String[] {"RESOURCEID"},new String[] {"WORKSTATIONID"},1));
					query.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
					query.addSelectColumn(Column.getColumn("SystemInfo", "LOGGEDONUSER"));
					query.addSelectColumn(Column.getColumn("SystemInfo", "LOGGEDUSER"));	
				}
				query.addSelectColumn(Column.getColumn("Resources","*"));
				query.setCriteria(new Criteria(Column.getColumn("Resources","RESOURCEID"), resourceId,0)); 
				DataObject newDO = DataAccessUtil.getInstance().get(query);
				// The logged-user cleanup runs only when ownership is lost and the join actually
				// produced a SystemInfo row.
				if (!isOwnerEnabled && newDO.containsTable("SystemInfo") && isPrevStateOwnerEnabled) {
					ownerShipToNonOwnerShipChanges(newDO, userId, time);
				}
				Row resourceRow = newDO.getFirstRow("Resources");
				// The state change and the new history row go into one DataObject, so a single
				// update persists both. The generated STATEHISTORYID is then read back from the
				// DataObject that the update returns.
				resourceRow.set("RESOURCESTATEID", currentStateId);
				newDO.updateRow(resourceRow);

				Row row = new Row("ResourceStateHistory");
				row.set("RESOURCEID", resourceId);
				row.set("RESOURCESTATEID", currentStateId);
				// The previous state is recorded here; the first-history branch below leaves
				// PREVRESOURCESTATEID unset.
				row.set("PREVRESOURCESTATEID", prevStateId);
				row.set("USERID", userId);
				row.set("STARTTIME", time);
				row.set("COMMENTS", changeComment);
				newDO.addRow(row);

				newDO = ResourcesUtil.getInstance().update(newDO);
				Row newRow = newDO.getFirstRow("ResourceStateHistory");
				stHistoryId = (Long) newRow.get("STATEHISTORYID");
			}
		} 
		else{
			// With no open history row, the previous state is taken from the Resources row itself.
			Criteria crit = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId,0);
			DataObject resourceDO=DataAccessUtil.getInstance().get("Resources", crit);
			Long prevStateId = (Long)resourceDO.getFirstValue("Resources", "RESOURCESTATEID");
			if(!currentStateId.equals(inRepairStateId) || (currentStateId.equals(inRepairStateId) && (isOwnerEnabled || loanId!=null || !isActiveUser || isAttachedOwnedByInActiveUser))) {			
				// History is always requested here, because this resource has no earlier history
				// row.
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

			Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId,0);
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
		// The cascade runs after this resource's own state is saved.
		if(changeStateForAssociatedResources){
			for (int i = 0; i < associatedResources.size(); i++) {
				Long rId = (Long)associatedResources.get(i);
				// Each attached asset or component is sent to the In Store state with the same
				// user and comment, through the five-argument handleState.
				handleState(rId, inStoreStateId, userId, true, changeComment);
			}
			// Unlike the deassignment rule above, this check ignores the active-user flags. Moving
			// into In Repair clears component owners only when the target state has ownership or a
			// loan is active.
			if(!currentStateId.equals(inRepairStateId) || (currentStateId.equals(inRepairStateId) && (isOwnerEnabled || loanId!=null))) {
				// In-use components attached to this resource have their owning user and
				// department cleared in one bulk UpdateQuery.
				List associatedComp = getAssociateCompInUse(resourceId);

				UpdateQuery uquery = new UpdateQueryImpl("ResourceOwner");
				Criteria compCri = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), associatedComp.toArray(),8);			
				uquery.setCriteria(compCri);
				uquery.setUpdateColumn("USERID",null);
				uquery.setUpdateColumn("DEPTID",null);		
				ResourcesUtil.getInstance().update(uquery);
			}
		}
		
		// Network info is removed only for Disposed, and only when the state actually changed,
		// since the same-state case returned earlier.
		if(currentStateId.longValue() == disposedStateId.longValue()) {
			removeNetworkInfo(resourceId);
		}

		return stHistoryId;
	}
	/**
	 * Marks the resource as not loanable with a direct update, without loading the row.
	 * handleState calls it only when moving into Disposed.
	 */
	private void removeLoanableAssets(Long resourceId)throws Exception{
		UpdateQuery uquery = new UpdateQueryImpl("Resources");
		uquery.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0));

		uquery.setUpdateColumn("ISLOANABLE", false);
		ResourcesUtil.getInstance().update(uquery);	
	}
	/**
	 * Expects wsDO to hold a SystemInfo row and reads HISTORYID from its first CIHISTORY row. A
	 * logged-on user is cleared to null and a last-logged user to "-". For each value cleared, a
	 * CIHISTORYDETAILS row carrying the old value is added. The same DataObject is changed in
	 * place and returned, and handleState persists it with the state update.
	 */
	public DataObject ownerShipToNonOwnerShipChanges(DataObject wsDO, Long userId, Long time) throws Exception{
		Row systeminfoRow = wsDO.getFirstRow("SystemInfo");
		String loggedOnUser = systeminfoRow.getString("LOGGEDONUSER");
		String loggedUser = systeminfoRow.getString("LOGGEDUSER");
		// A last-logged user of "-" already counts as no user, so nothing is changed or logged for
		// it.
		if (loggedOnUser!=null || (loggedUser!=null && !loggedUser.equals("-"))) {
			wsDO.getFirstRow("Resources");
			if (loggedOnUser!=null) {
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
	 * Returns the RESOURCEIDs of resources attached to resId (where ASSTTORESOURCEID equals resId)
	 * whose resource type is Asset or Component. Ids come in row order, and the list is empty when
	 * nothing matches. The four joins exist only to reach ResourceType.TYPE for that filter.
	 */
	public List getAssociateAssets(Long resId) throws Exception {
		List associatedResources = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceAssociation"));

		String[] resourceId = {"RESOURCEID"};
		Join resJoin = new Join("ResourceAssociation","Resources",resourceId,resourceId,1);
		sq.addJoin(resJoin);

		String[] compId = {"COMPONENTID"};
		Join compDefJoin = new Join("Resources","ComponentDefinition",compId,compId,1);
		sq.addJoin(compDefJoin);

		String[] compTypeId = {"COMPONENTTYPEID"};
		Join compTypeJoin = new Join("ComponentDefinition","ComponentType",compTypeId,compTypeId,1);
		sq.addJoin(compTypeJoin);

		String[] resTypeId = {"RESOURCETYPEID"};
		Join resTypeJoin = new Join("ComponentType","ResourceType",resTypeId,resTypeId,1);
		sq.addJoin(resTypeJoin);

		Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resId,0);
		Criteria resourceTypeCriteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset",0);
		// The Asset or Component alternatives are grouped before being combined with the
		// attachment condition, so both types stay limited to this parent.
		resourceTypeCriteria = resourceTypeCriteria.or(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Component",0));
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
	 * Same shape as getAssociateAssets, but narrowed to Component types whose current state
	 * description is In Use. The extra ResourceState join supplies STATEDESC.
	 */
	private List getAssociateCompInUse(Long resId) throws Exception {
		List associatedComp = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceAssociation"));	

		String[] resourceId = {"RESOURCEID"};
		Join resJoin = new Join("ResourceAssociation","Resources",resourceId,resourceId,1);
		sq.addJoin(resJoin);

		String[] compId = {"COMPONENTID"};
		Join compDefJoin = new Join("Resources","ComponentDefinition",compId,compId,1);
		sq.addJoin(compDefJoin);

		String[] compTypeId = {"COMPONENTTYPEID"};
		Join compTypeJoin = new Join("ComponentDefinition","ComponentType",compTypeId,compTypeId,1);
		sq.addJoin(compTypeJoin);

		String[] resTypeId = {"RESOURCETYPEID"};
		Join resTypeJoin = new Join("ComponentType","ResourceType",resTypeId,resTypeId,1);
		sq.addJoin(resTypeJoin);

		String[] resState = {"RESOURCESTATEID"};
		Join resStateJoin = new Join("Resources","ResourceState",resState,resState,1);
		sq.addJoin(resStateJoin);

		Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resId,0);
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
	 * Clears LICENSEID on every SoftwareInfo row of the workstation. Any failure is logged at
	 * SEVERE and swallowed, so a state change does not fail because of license cleanup.
	 */
	public void handleDeallocateSWLicense(Long workstationId) throws Exception {
		Criteria criteria = new Criteria(new Column("SoftwareInfo","WORKSTATIONID"),workstationId,0);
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
	 * Used for Expired and Disposed targets. It recalculates the resource's own costs and updates
	 * its bookings through the cost and booking utilities.
	 */
	public void removeConnectedAssets(Long resourceId) throws Exception{
		CMDBUtil.getInstance().getConfigurationItemID(resourceId);
		AssetCostUtil.getInstance().updateAssetCosts(resourceId,true);
		AssetBookingUtil.getInstance().checkAndUpdateBookings(resourceId,Boolean.TRUE,Boolean.FALSE);
	}

	/**
	 * Returns the ids of resources attached directly to resourceId whose SITEID equals
	 * previousSite. Only ResourceAssociation columns are selected, and Resources is joined only
	 * for the site filter. An empty list means none matched.
	 */
	public List getImmediateAssociatedResources(Long resourceId, Long previousSite) throws Exception{
		List associatedResources = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
		sq.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
		String [] base = {"RESOURCEID"} ;
		String  [] ref = {"RESOURCEID"};
		Join resLocation = new Join("ResourceAssociation","Resources",base,ref,1);
		sq.addJoin(resLocation);

		Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resourceId,0);
		criteria = criteria.and(new Criteria(Column.getColumn("Resources", "SITEID"), previousSite,0));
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

}
