/*
 * Utility methods for asset screens and their lookups. They read through DataAccessUtil select
 * queries or the shared DBUtilities helper and return plain values, hashtables or whole
 * DataObjects. getOwnerDetails builds an HTML-ready ownership line from a DataObject the caller
 * has already loaded, including any owner, lease, user, department and parent-asset tables. The
 * other lookups each build their own SelectQueryImpl from a base table, joins on matching key
 * columns and optional criteria, then read the first matching row. No state is kept between calls
 * except the two helper references, so the methods can be called in any order.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AssetUtil
{

	/**
	 * Shared helper used by getAllStates for the key/value read of ResourceState.
	 */
	private DBUtilities dbUtils = DBUtilities.getInstance();
	/**
	 * Class-wide logger used by isADUsersImported and the entering/exiting traces of the product
	 * lookups.
	 */
	private static Logger logger = Logger.getLogger(AssetUtil.class.getName());
	
	/** This method is used for getting user details of the Asset
	* @param resourceDO
	* @param request
	* @return ownerDetails
	*/
	public String getOwnerDetails(DataObject resourceDO, HttpServletRequest request) throws Exception
	{
		// Stays null when resourceDO is null or has no ResourceOwner table, so callers must handle
		// a null ownership line.
		String ownerDetails=null;
		try
		{
			if(resourceDO != null){
				if(resourceDO.containsTable("ResourceOwner"))
				{
					// The leased label wins over the assigned label whenever a ResourceLease table
					// is present in the same DataObject.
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
							// The name is HTML-encoded before the decorators below receive it,
							// because the result is inserted into page markup.
							firstName=XSSEncoder.getInstance().encodeHTML(firstName);
							// The SDUser-based decorations apply only outside the asset build.
							// When the MSP license is active, the account-manager decoration runs
							// first and its output is then passed to the VIP decoration.
							if(!ServiceDeskUtil.getInstance().isAssetBuild() && resourceDO.containsTable("SDUser"))
							{
								Row sdRow=resourceDO.getFirstRow("SDUser");
								if(ServiceDeskUtil.getInstance().isMSPLicense()) {
									firstName=UserAdminUtil.getInstance().getAccMgrNameWithIcon(firstName , (Long)sdRow.get("USERID"));
								}
								Boolean isVIPUser = (Boolean)sdRow.get("ISVIPUSER");
								firstName=UserAdminUtil.getInstance().getRequesterNameWithVIPIcon(firstName , isVIPUser);
							}
							// The result takes the form state label, user label, decorated name,
							// for example "<assigned> <user> firstName".
							ownerDetails+=" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.resource.state.user")+" "+firstName;
							assgToUser = true;
						}
						if(resourceDO.containsTable("DepartmentDefinition"))
						{
							Row deptRow=resourceDO.getFirstRow("DepartmentDefinition");
							String deptName=(String)deptRow.get("DEPTNAME");
							deptName=XSSEncoder.getInstance().encodeHTML(deptName);
							// When a user was already appended, the department goes in parentheses
							// after the name, as in "<assigned> <user> firstName (<dept>: Sales)".
							// Without a user it follows the state label directly, as in
							// "<assigned> <dept> Sales".
							if(assgToUser){
								ownerDetails+=" ("+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.dept")+": "+deptName+")";
							}
							else{
								ownerDetails+=" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.dept")+" "+deptName;
							}
						}
						// When the resource belongs to another asset, everything built above is
						// discarded and replaced by the associate message alone.
						if(resourceDO.containsTable("AssetToAssetResource"))
						{
							Row assetRow=resourceDO.getFirstRow("AssetToAssetResource");
							String assetName=XSSEncoder.getInstance().encodeHTML((String)assetRow.get("RESOURCENAME"));
							Long assetId=(Long) assetRow.get("RESOURCEID");
							String isPrintPreviewForDB = (String) request.getAttribute("isPrintPreview");
							String link = assetName;
							// Print preview sets the request attribute isPrintPreview to "true"
							// and gets the bare encoded name. In every other case the name becomes
							// a link to the parent asset's details page, keyed by its RESOURCEID.
							if(!"true".equals(isPrintPreviewForDB)) {
								link = "<a class=\"FontBlackLink\" href=\"ViewWSDetails.do?wsId="+assetId+"\">"+assetName+"</a>";
							}
							ownerDetails = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.resource.state.associate");
							// Each "{0}" in the localized associate text is replaced with the link
							// or plain name.
							ownerDetails = ownerDetails.replace("{0}", link);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Failures are only printed, so the caller gets whatever text was built before the
			// exception, or null.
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
		// The fresh Hashtable above is replaced by the helper's result, which maps each
		// RESOURCESTATEID to its DISPLAYSTATE.
		allStates = dbUtils.getKeyValueListAsHashtable("ResourceState", null, "RESOURCESTATEID", "DISPLAYSTATE" );
		return allStates;
	}

	/**
	 * Follows three lookups: from the product's COMPONENTTYPEID to its ComponentType row, then
	 * from that row's RESOURCECATEGORYID to its ResourceCategory row. The result is true only when
	 * the category name is exactly "IT". A null componentId returns false without any lookups.
	 */
	public boolean isITResource(Long componentId) throws Exception
	{
		if(componentId!=null)
		{
			// The product rows come from getAllProducts. The component type, resource category and
			// resource type rows all come from the single DataObject returned by
			// getComponentTypes.
			DataObject componentDO = getAllProducts();
			DataObject componentTypeDO = getComponentTypes();

			Row componentRow = componentDO.getRow("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),componentId,0));
			Long componentTypeId = (Long)componentRow.getLong("COMPONENTTYPEID");

			Row componentTypeRow = componentTypeDO.getRow("ComponentType",new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),componentTypeId,0));
			Long resourceCategoryId = (Long)componentTypeRow.getLong("RESOURCECATEGORYID");

			Row resourceCategoryRow = componentTypeDO.getRow("ResourceCategory",new Criteria(Column.getColumn("ResourceCategory","RESOURCECATEGORYID"),resourceCategoryId,0));
			String categoryName = (String)resourceCategoryRow.getString("CATEGORY");

			if(categoryName.equals("IT"))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the same lookup chain as isITResource but branches at ComponentType to RESOURCETYPEID
	 * and the ResourceType row. It returns true only when TYPE is exactly "Component" and returns
	 * false for a null componentId.
	 */
	public boolean isComponent(Long componentId) throws Exception
	{
		if(componentId!=null)
		{
			DataObject componentDO = getAllProducts();
			DataObject componentTypeDO = getComponentTypes();

			Row componentRow = componentDO.getRow("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),componentId,0));
			Long componentTypeId = (Long)componentRow.getLong("COMPONENTTYPEID");

			Row componentTypeRow = componentTypeDO.getRow("ComponentType",new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),componentTypeId,0));
			Long resourceTypeId = (Long)componentTypeRow.getLong("RESOURCETYPEID");

			Row resourceTypeRow = componentTypeDO.getRow("ResourceType",new Criteria(Column.getColumn("ResourceType","RESOURCETYPEID"),resourceTypeId,0));
			String resourceType = (String)resourceTypeRow.getString("TYPE");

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
		Join join = new Join("DepartmentDefinition","UserDepartment",columns, columns, 1);
		sqImpl.addJoin(join);
		Criteria cri = null;
		if(userId != null && userId>0){
			cri = new Criteria (Column.getColumn("UserDepartment", "USERID"), userId, 0);
		}
		if(deptId != null && deptId>0){
			if(cri == null){
				cri = new Criteria (Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0);
			} else{
				cri = cri.and(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0);
			}
		}
		sqImpl.setCriteria(cri);
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));														
		DataObject userDeptDO = DataAccessUtil.getInstance().get(sqImpl);
		// When several departments match, only the SITEID of the first returned row is used. When
		// none match, null is returned.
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
		Join join = new Join("UserDepartment","DepartmentDefinition",columns, columns, 1);
		sqImpl.addJoin(join);
		String[] siteColumn1 = {"SITEID"};
		String[] siteColumn2 = {"ORG_ID"};
		Join join_SiteDetails = new Join("DepartmentDefinition", "SDOrganization", siteColumn1, siteColumn2, 1);
		sqImpl.addJoin(join_SiteDetails);

		Criteria cri = null;
		if(userId != null && userId>0){
			cri = new Criteria (Column.getColumn("UserDepartment", "USERID"), userId, 0);
		}
		if(siteId != null && siteId>0){
			if(cri == null){
				cri = new Criteria (Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0);
			} else{
				cri = cri.and(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0);
			}
		}
		sqImpl.setCriteria(cri);
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));														
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));														
		
		return DataAccessUtil.getInstance().get(sqImpl);
	}
	
	/**
	 * Filters on userId with no null or range guard and returns the DEPTID of the first joined
	 * department row. It returns null when the user has no department.
	 */
	public Long getDepartmentIdForUser(Long userId) throws Exception
	{
		Long deptId =null;
		String[] columns = new String[]{"DEPTID"};
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("UserDepartment"));
		Join join = new Join("UserDepartment","DepartmentDefinition",columns, columns, 1);
		sqImpl.addJoin(join);
		sqImpl.setCriteria(new Criteria(Column.getColumn("UserDepartment","USERID"), userId,0));
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));														
		DataObject userDeptDO = DataAccessUtil.getInstance().get(sqImpl);
		if(userDeptDO.containsTable("DepartmentDefinition")){
			Row deptRow = userDeptDO.getFirstRow("DepartmentDefinition");
			deptId = (Long) deptRow.get("DEPTID");
		}
		return deptId;
	}
	
	/**
	 * Reads the department row by DEPTID and returns its SITEID, or null when no row exists.
	 */
	public Long getSiteIdForDepartment(Long deptId) throws Exception
	{
		Long siteId =null;
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));														
		sqImpl.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"), deptId,0));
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
		// Delegates the name-to-id lookup to CommonAssetUtil.
		return CommonAssetUtil.getInstance().getSiteId(siteName);
	}

	/**
	 * Returns the time of the last directory import as Date.toString text, or null when no import
	 * has happened or the value cannot be read.
	 */
	public String isADUsersImported()
	{
		String result = null;
		try 
		{
			Criteria crit = new Criteria(Column.getColumn("ADConfig","PARAMETER"), "LAST_IMPORTED_AT",0);
			DataObject importDO = DataAccessUtil.getInstance().get("ADConfig", crit);
			if (!importDO.isEmpty()) {
			    // PARAMVALUE holds the import time as a string of milliseconds since the epoch,
			    // for example "1000" for one second after it. The value "0", after trimming
			    // surrounding whitespace, means no import has been recorded, and the method then
			    // keeps null.
			    String importTimeStr = (String)importDO.getFirstValue("ADConfig","PARAMVALUE");
			    if (!"0".equals(importTimeStr.trim())) {
				result = new Date(new Long(importTimeStr).longValue()).toString();
			    }
			}
		}
		catch(Exception e)
		{
			// A missing value or a value that is not a number ends up here, and null is returned.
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
		// The entering and exiting trace calls pass "ProductDefAction" as the source class name.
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
		// Under the SCP license the depreciation joins are skipped, while the depreciation select
		// columns above are still listed.
		if(!ServiceDeskUtil.getInstance().isSCPLicense()){
			Join depDetail = new Join("ComponentDefinition","DepreciationDetails",new String[] {"DEPRECIATIONID"},new String[] {"DEPRECIATIONID"},1);
			sq.addJoin(depDetail);
			String[] depriciationTypeId = new String[] {"DEPRECIATIONTYPEID"};
			Join depTypeJoin = new Join("DepreciationDetails","DepreciationType",depriciationTypeId,depriciationTypeId, 1);
			sq.addJoin(depTypeJoin);
		}
		Join compDefSWJoin = new Join("ComponentDefinition","ComponentDefinitionSoftware",componentId, componentId, 1);
		sq.addJoin(compDefSWJoin);
		String[] componentTypeId = new String[] {"COMPONENTTYPEID"};
		Join componentTypeJoin = new Join("ComponentDefinition","ComponentType",componentTypeId, componentTypeId, 1);
		sq.addJoin(componentTypeJoin);
		String[] softwareId = new String[] {"SOFTWAREID"};
		Join swJoin = new Join("ComponentDefinitionSoftware","SoftwareList",softwareId, softwareId, 1);
		sq.addJoin(swJoin);

		Join compVendorJoin = new Join("ComponentDefinition","ComponentVendor",componentId,componentId,1);
		sq.addJoin(compVendorJoin);
		
		String[] vendorId = new String[] {"VENDORID"};
		Join vendorDefJoin = new Join("ComponentVendor","VendorDefinition",vendorId,vendorId,1);
		sq.addJoin(vendorDefJoin);
	
		// A null productID leaves the query without criteria, so the DataObject covers every
		// product rather than a single one.
		if(productID!=null)
		{
			Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), productID, 0); 	
			sq.setCriteria(criteria);
			
		}	
		DataObject prodDO = DataAccessUtil.getInstance().get(sq);
		// An empty result or one without ComponentDefinition rows does not return normally; it
		// throws a ServiceDeskException carrying the ER_NO_DATA_EXISTS error code.
		if(!prodDO.isEmpty() && prodDO.containsTable("ComponentDefinition"))
		{
			logger.exiting("ProductDefAction", "getProductDetails", prodDO);
			return prodDO;
			
		}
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
		Join depDetail = new Join("ComponentDefinition","DepreciationDetails",new String[] {"DEPRECIATIONID"},new String[] {"DEPRECIATIONID"},1);
		sq.addJoin(depDetail);
		
		String[] depriciationTypeId = new String[] {"DEPRECIATIONTYPEID"};
		Join depTypeJoin = new Join("DepreciationDetails","DepreciationType",depriciationTypeId,depriciationTypeId, 1);
		sq.addJoin(depTypeJoin);

		Join compDefSWJoin = new Join("ComponentDefinition","ComponentDefinitionSoftware",componentId, componentId, 1);
		sq.addJoin(compDefSWJoin);
		String[] componentTypeId = new String[] {"COMPONENTTYPEID"};
		Join componentTypeJoin = new Join("ComponentDefinition","ComponentType",componentTypeId, componentTypeId, 1);
		sq.addJoin(componentTypeJoin);
		String[] softwareId = new String[] {"SOFTWAREID"};
		Join swJoin = new Join("ComponentDefinitionSoftware","SoftwareList",softwareId, softwareId, 1);
		sq.addJoin(swJoin);

		Join compVendorJoin = new Join("ComponentDefinition","ComponentVendor",componentId,componentId,1);
		sq.addJoin(compVendorJoin);

		String[] vendorId = new String[] {"VENDORID"};
		Join vendorDefJoin = new Join("ComponentVendor","VendorDefinition", vendorId,vendorId,1);
		sq.addJoin(vendorDefJoin);

		// The criterion is set even when productID is null, unlike in getProductDetails.
		Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), productID, 0); 	
		sq.setCriteria(criteria);
		
		DataObject prodDO = DataAccessUtil.getInstance().get(sq);
		// The productID == null clause lets the add form open with a DataObject that may be empty.
		if((!prodDO.isEmpty() && prodDO.containsTable("ComponentDefinition")) || (productID == null))
		{
			logger.exiting("ProductDefAction", "getProductDetailsForAssetAddForm", prodDO);
			return prodDO;
			
		}
		ServiceDeskException sde = new ServiceDeskException("Product does not exist.");
		sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
		throw sde;
	}

	/**
	 * Returns true when at least one SoftwareLicenses row has the given RESOURCEID, and false
	 * otherwise.
	 */
	public boolean isSWLicense(Long resourceId) throws Exception
	{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
		Criteria c = new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"),resourceId,0);
		sqImpl.setCriteria(c);
		sqImpl.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
		// Only the key column is selected, because the method needs the row's presence and no
		// other values.
		DataObject dO = DataAccessUtil.getInstance().get(sqImpl);
		if(dO.containsTable("SoftwareLicenses"))
			return true;
		else
			return false;
	}
		
}
