/*
 * Reads and changes asset-module data (products, product types, vendor links, services and
 * installed software) through persistence queries and the v3 API helpers. Lookup methods either
 * filter an already loaded DataObject or build a SelectQuery, then copy names into
 * insertion-ordered maps for pick lists. The vendor lists page through results with a Range
 * computed from a page index and a page size. Deletion work either goes through the bulk-delete
 * API in batches of 100 (installed software) or runs inside a user transaction that deletes rows
 * and writes system log entries (consumable product types).
 */
package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDOUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AssetUtil
{
	private static Logger logger = Logger.getLogger(AssetUtil.class.getName());

	
	/**
	 * Returns component ID to name for every ComponentDefinition row that passes the optional
	 * filters. The order follows the rows of the loaded DataObject. If that table is absent, the
	 * map is empty.
	 */
	public HashMap getAllComponentsWithoutSoftware(Long productTypeId) throws Exception {
		HashMap ht = new LinkedHashMap();
		DataObject compDO = getAllComponentsDO();
		if (compDO.containsTable("ComponentDefinition"))
		{
			// Stays null when neither filter applies, and is then passed to getRows as is.
			Criteria c = null;
			if (MDHSettings.getInstance().isITHelpdesk())
			{
				// Exclude the software type and all of its child types
				Long softwareTypeId = ComponentTypeDOUtil.getInstance().getComponentTypeIDFromInternalName("Software");
				Collection<Long> softwareChildIds = ProductTypeEntityUtil.getInstance().getChildIDs(softwareTypeId);
				// The parent software type is added to its child IDs so that the exclusion covers
				// the whole subtree.
				softwareChildIds.add(softwareTypeId);
				c=new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),softwareChildIds.toArray(),9);
			}
			
			// When a product type is given, only component types compatible with it are kept,
			// ANDed with the software exclusion if that was built.
			if(productTypeId != null)
			{
				Collection<Long> productTypeIds  = AssetModuleEntityUtil.getInstance().getProductCompatibleProductTypeIDs(productTypeId);
				if(c  != null)
				{
					c = c.and(new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),productTypeIds.toArray(),8));
				}
				else
				{
					c = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),productTypeIds.toArray(),8);
				}
			}
			
			Iterator rows = compDO.getRows("ComponentDefinition",c);
			
			
			// A LinkedHashMap keeps the row order. A repeated component ID would overwrite the
			// earlier name.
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
	 * Removes every SoftwareInfo record of one workstation by collecting their IDs and passing
	 * them to deleteInstalledCount in chunks. Any exception, from the query or from a failed API
	 * call, is printed here and not rethrown to the caller.
	 */
	public void deleteInstalledSoftwares(Long resourceId) throws Exception
	{		
		try
		{
			logger.log(Level.INFO, "Delete software List, WorkStation id is -----> " +resourceId );				
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
			query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
			query.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
			query.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), resourceId, 0) );
			
			DataObject dObject = DataAccessUtil.getInstance().get(query);
			// With no matching rows the table is absent, so nothing is deleted.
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
	                // Flushes a batch each time it reaches 100 IDs, then reuses the list. For
	                // example, 250 IDs are sent as 100, 100 and then 50 by the remainder check
	                // below.
	                for ( int i=0; i < swInfoIds.size(); i++ ) {
	                   	tempSWInfoIds.add( (Long) swInfoIds.get(i) );
	                    if ( tempSWInfoIds.size() == 100) 
	                    {
	                       	deleteInstalledCount( tempSWInfoIds );
	                        tempSWInfoIds.clear();
	                    }
                	}
	                // Sends the last partial batch, which happens whenever the count is not a
	                // multiple of 100.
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
	  * Deletes one batch of software installations through the bulk-delete API as the logged-in
	  * user. A null or empty list is a no-op.
	  */
	 public void deleteInstalledCount(ArrayList<Long> swInfoIds) throws Exception 
	    {  
		 if(swInfoIds != null && !swInfoIds.isEmpty())
		 {
			 Long[] softwareInfoIds = swInfoIds.toArray(new Long[0]);
			 APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("software_installation", softwareInfoIds, null, SDPAPIUtil.getLoggedInUser(), false, true, false , null, Boolean.FALSE);
			 // The API reports failure through the returned request rather than an exception, so
			 // it is turned into one here.
			 if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest))
				{
					throw new Exception("Error in API call while deleting the software installation");
				}
			
		 }
	    }
	
	/**
	 * Looks up the replenishments that reference any of the given products and records their IDs
	 * in a single system log entry. It makes no change to the rows themselves.
	 */
	public void handleProductDeletionForReplenishments (Long[] productIds) throws Exception
	{		
		DataObject dObj = DataAccessUtil.getInstance().get("AssetReplenishments",new Criteria(Column.getColumn("AssetReplenishments", "PRODUCTID"), productIds, 8));
		if(dObj != null && dObj.containsTable("AssetReplenishments")){
			
			Iterator it = dObj.getRows("AssetReplenishments");
			// Its toString output is written into the log text, for example "[5, 9]".
			Vector repIds = new Vector();
			while( it.hasNext() ) 
	        {
				Row repRow = (Row)it.next();
				repIds.add((Long) repRow.get("ASSETREPLENISHMENTID")); 
	        }
			
			// A logging failure is printed and does not fail the caller.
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
	
	
	/**
	 * Same as the two-argument form, with no API request.
	 */
	public JSONObject deleteProductType(Long componentTypeId) throws Exception {
		return deleteProductType(componentTypeId, null);
	}

	/**
	 * Only Consumable resource types are handled, by deleteConsumable. For any other type, the
	 * result is null, so callers must check for it. The apiRequest argument is not used here.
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
	 * Deletes a product type together with the products defined under it, and returns isSuccess
	 * and a localized message. If the ID is null or the query finds nothing, the result has
	 * isSuccess false and an empty message.
	 */
	public JSONObject deleteConsumable(Long componentTypeId) throws Exception {
		JSONObject resultJSON = new JSONObject();
		Boolean isSuccess 	  = false;
		String message 		  = "";
		
		if(componentTypeId != null)
		{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentType"));
			String[] componentTypeIds = {"COMPONENTTYPEID"};
			Join componentJoin = new Join("ComponentType","ComponentDefinition",componentTypeIds,componentTypeIds, 1); 
			sql.addJoin(componentJoin);
			sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
			sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
			sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
			sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
			sql.addSelectColumn(Column.getColumn("ComponentType", "INTERNALNAME"));
			Criteria cri = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId, 0);
			sql.setCriteria(cri);
			
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			SDResourceBundle bnd = new SDResourceBundle(userId);
			
			String productType = "";
			
			try
			{
				DataObject daOb = DataAccessUtil.getInstance().get(sql);
				
				// The join pulls the type row together with its ComponentDefinition rows, so one
				// query yields both the product names and the type name.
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
							// Names are deduplicated, so the log and the count below count
							// distinct product names.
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
					
					// Begins its own transaction only when none is active, and commits only in
					// that case. When called inside an outer transaction, that transaction decides
					// the commit.
					if(!isActiveTrans)
					{
						ResourcesUtil.getInstance().getUserTransaction().begin();
					}
					
					if(!products.isEmpty())
					{
						// Products are deleted by name, matching every collected COMPONENTNAME in
						// one call.
						ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), products.toArray(), 8));
						
						for(int i = 0; i < products.size(); i++)
						{
							ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Product", "Deleted the Product : "+(String)products.get(i),"",2,3);
						}
					}
					
					// Types without an internal name are deleted; built-in ones are only marked inactive
					Row internalRow = daOb.getRow("ComponentType");
					if(internalRow.get("INTERNALNAME") == null){
						ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"), componentTypeId, 0));	
					}
					else
					{
						productTypeRow.set("INACTIVE", Boolean.TRUE);
						daOb.updateRow(productTypeRow);
						ResourcesUtil.getInstance().update(daOb);
					}
					
					isSuccess = true;
					Object[] data = {productType};
					// The type name fills the placeholder of the success message.
					message = bnd.getString("sdp.admin.common.delete.success", data);
					String log = "";
					// The extra log line is only added when products were removed. Otherwise the
					// entry ends with just a period after the newline.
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
				// Any failure rolls back, and the message reports that the type is in use,
				// whatever the actual cause was.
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
	 * Lists product names supplied by one vendor, optionally limited to a type and a name search,
	 * sorted by name and paged. rowCount must be 1 to 100. The map is keyed and valued by name, so
	 * two components with the same name give one entry.
	 */
	public LinkedHashMap getAllVendorComponentsToSelect(Long vendorId,Long componentTypeId,Integer rowCount,String searchText,int pagesToSkip) throws Exception
	{
		if(rowCount < 1 || rowCount > 100)
		{
			throw new IllegalArgumentException("Row Count must be between 1 and 100");
		}
		LinkedHashMap hashmap = new LinkedHashMap();
		// Both IDs must be non-null, otherwise an empty map is returned. A componentTypeId of -1
		// means no type filter.
		if(vendorId != null && componentTypeId != null)
		{
			Criteria criteria = new Criteria(new Column("ComponentVendor", "VENDORID"),vendorId, 0);
			
			if(componentTypeId != null && componentTypeId != -1)
			{
				Collection<Long> productTypeIds  = AssetModuleEntityUtil.getInstance().getProductCompatibleProductTypeIDs(componentTypeId);
				criteria = criteria.and(new Criteria(new Column("ComponentDefinition", "COMPONENTTYPEID"), productTypeIds.toArray(), 8));
			}
			if (searchText != null && !"".equals(searchText)) 
			{
				// The search text is wrapped in asterisks so it can match anywhere in the name.
				criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"),"*" + searchText + "*",2,false));
			}
			SelectQueryImpl selectqueryimpl = new SelectQueryImpl(new Table("ComponentVendor"));
	        String as[] = {
	            "COMPONENTID"
	        };
	        Join join = new Join("ComponentVendor", "ComponentDefinition", as, as, 1);
	        selectqueryimpl.addJoin(join);
	        String as1[] = {
	            "COMPONENTTYPEID"
	        };
	        Join join1 = new Join("ComponentDefinition", "ComponentType", as1, as1, 1);
	        selectqueryimpl.addJoin(join1);
	        selectqueryimpl.setCriteria(criteria);
	        selectqueryimpl.addSelectColumn(new Column("ComponentVendor", "*"));
	        selectqueryimpl.addSelectColumn(new Column("ComponentDefinition", "*"));
	        selectqueryimpl.addSelectColumn(new Column("ComponentType", "COMPONENTTYPEID"));
	        selectqueryimpl.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), true));
	        if(rowCount != null) 
	        {
	        	// The start index is pagesToSkip times rowCount plus one. For example, page index
	        	// 2 with 25 rows per page starts at 51 and asks for 25 rows.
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
	 * Lists names of services linked to a vendor that are not marked deleted, optionally filtered
	 * by a name search, sorted by name and paged. It uses the same 1 to 100 row-count rule and the
	 * same Range arithmetic as the product list.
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
		Join join1 = new Join("ServiceVendor", "VendorDefinition", serviceVendorIdColum, vendorIdColum, 1);
		sql.addJoin(join1);
		String serviceVendorServiceInfoId[] = {"SERVICEINFOID"};
		String serviceInfoId[] =  {"SERVICEINFOID"};
		Join join4 = new Join("ServiceVendor", "ServiceInfo", serviceVendorServiceInfoId, serviceInfoId, 1);
		sql.addJoin(join4);
		
		sql.addSelectColumn(new Column("ServiceVendor","*"));
		sql.addSelectColumn(new Column("ServiceInfo", "*"));
		
		Criteria criteria = new Criteria(Column.getColumn("ServiceVendor","VENDORID"), vendorId,0);
		// Services flagged ISDELETED are left out of the list.
		criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo","ISDELETED"), Boolean.FALSE,0));
		if((serachedServiceName != null) && (!"".equals(serachedServiceName))){
			criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo","SERVICENAME"),"*"+serachedServiceName+"*" ,2, false));
		}
		sql.setCriteria(criteria);
		
		 if(rowCount != null) 
	        {
	        	Range range = new Range( (pagesToSkip * rowCount) +1,rowCount);
	        	sql.setRange(range);
	        }
		sql.addSortColumn(new SortColumn(Column.getColumn("ServiceInfo","SERVICENAME"),true));
		DataObject dataobject = DataAccessUtil.getInstance().get(sql);
		
		Iterator iterator = dataobject.getRows("ServiceInfo");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			// Keyed by name, so services sharing a name appear once.
			hashmap.put(row.get("SERVICENAME"), (String) row.get("SERVICENAME"));
		}
		return hashmap;
	}
	
	/**
	 * Reports whether any of the given vendor-product links still appears on an open purchase
	 * order. One purchase-order query runs per link row. The loop stops at the first hit, and the
	 * result is false when no IDs match.
	 */
	public Boolean isVendorProductAssociationInUse(String[] componentVendorId) throws Exception
	{
		Boolean isInUse = false;
		
		DataObject poDO = null;
		SelectQueryImpl sqlQ = new SelectQueryImpl(Table.getTable("ComponentVendor"));
		sqlQ.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTVENDORID"));
		sqlQ.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTID"));
		sqlQ.addSelectColumn(Column.getColumn("ComponentVendor", "VENDORID"));
		
		Criteria crit = new Criteria(Column.getColumn("ComponentVendor","COMPONENTVENDORID"), componentVendorId, 8);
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
				
				Join piJoin = new Join("PurchaseOrder", "PurchaseOrderItem", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, 1);
				sql.addJoin(piJoin);
				
				Join psJoin = new Join("PurchaseOrder", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
				sql.addJoin(psJoin);
				
				// A match needs the same vendor and the same component on an item, with the
				// order's status name being neither Canceled nor Closed.
				Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "VENDORID"), (Long)row.get("VENDORID"),0);
				cri = cri.and(new Criteria(Column.getColumn("PurchaseOrderItem", "COMPONENTID"), (Long)row.get("COMPONENTID"),0));
				cri = cri.and(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Canceled",1));
				cri = cri.and(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Closed",1));
				sql.setCriteria(cri);
				
				poDO = DataAccessUtil.getInstance().get(sql);
				
				// A non-empty result contains the PurchaseOrder table, which is taken as the link
				// being in use.
				isInUse = poDO.containsTable("PurchaseOrder");
				
				if(isInUse)
				{
					break;
				}
			}	
		}
		return isInUse;
	}	
		
}
