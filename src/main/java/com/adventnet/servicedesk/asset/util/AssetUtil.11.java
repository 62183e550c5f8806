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
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.AssetActivityDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetDO;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class AssetUtil {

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
			Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), new Long(rID1), 0);
			Object obj = DBUtilities.getInstance().getResultObject("Resources", c, "PURCHASELOTID");
			if(obj!=null) {
				isR1FromPO = true;
			}
			
			c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), new Long(rID2), 0);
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
			Join resJoin = new Join("ResourceAssociation","Resources",resId,resId,1);
			sq.addJoin(resJoin);
			String[]    compId={"COMPONENTID"};
			Join comJoin = new Join("Resources","ComponentDefinition",compId,compId,1);
			sq.addJoin(comJoin);
			String[]    compTypeId={"COMPONENTTYPEID"};
			Join comTypeJoin = new Join("ComponentDefinition","ComponentType",compTypeId,compTypeId,1);
			sq.addJoin(comTypeJoin);
			String[]    resTypeId={"RESOURCETYPEID"};
			Join resTypeJoin = new Join("ComponentType","ResourceType",resTypeId,resTypeId,1);
			sq.addJoin(resTypeJoin);
			sq.addSelectColumn(Column.getColumn("ResourceAssociation","*"));
			// Set only when some Asset-type resource is associated to the parent. Combined with
			// the child's own association, this keeps the child's owner from being copied (see the
			// second table pass).
			c = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), Long.valueOf(parentID), 0);   //Parent Asset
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
						0);
				cri = cri.and(new Criteria(Column.getColumn("ResourceConnection", "RESOURCEID"), new Long(parentID), 1));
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
						Row tempRow = tempObj.getRow("ResourceService", new Criteria(Column.getColumn("ResourceService", "SERVICEID"),serviceId,0));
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
									DataObject parentPurchaseCostDO = assetDataObj.getDataObject("ResourceCost", new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), childCostFactorID, 0));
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
				Criteria delCri = new Criteria(new Column(deleteBeforeUpdate[delId], "WORKSTATIONID"), Long.valueOf(childID), 0);
				ResourcesUtil.getInstance().delete(delCri);
			}
			
			// This must run before the parent is saved, because the same attachment ids are
			// re-inserted under the parent.
			if(attachmentIds.size()>0){
				Criteria attachmentDelCri =  new Criteria(new Column("ResourceAttachment", "ATTACHMENTID"), attachmentIds.toArray(), 8);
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
					assetDataObj.addRow((Row)vmRows.next());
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
				Criteria cri = new Criteria(Column.getColumn("SDUser", "USERID"), userIds.toArray(), 8);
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
				Criteria stateHistoryCR = new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, 0);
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
						Criteria stateHistoryCR = new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, 1);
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
						
						Criteria crit = new Criteria(Column.getColumn("ResourceOwnerHistory", "STATEHISTORYID"), oldStateHistID, 0);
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
							
							Criteria assocAssetHistory = new Criteria(Column.getColumn("ResourceAssociationHistory", "RESOURCEOWNERID"), ownHistRow.getLong("RESOURCEOWNERID"), 0);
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
}
