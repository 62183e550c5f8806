/*
 * Asset-module helpers that read component types, resources and users through the persistence
 * layer, decide whether the current user may see an asset, and carry a department deletion through
 * to users, licences and assets. Component-type lookups resolve rows in a DataObject from
 * getAllComponentTypes or from the ALLPRODUCTTYPESDO cache, following ComponentType to
 * ResourceType and ResourceCategory by id. Roles checked through ServiceDeskUtil, together with
 * MDHSettings flags, choose which steps run. Department deletion unlinks users, clears licence
 * departments, clears or returns owned assets, then soft-deletes and audits the departments.
 * getResourcesData builds one wide left-join query per resource and merges in hardware data for
 * workstations.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil
{
    private static Logger logger = Logger.getLogger(AssetUtil.class.getName());



    /**
     * Resolves the id to a name by filtering the shared component-type DataObject in memory rather
     * than querying again. Any exception is logged and swallowed, so a null result can mean either
     * that no row matched or that the lookup failed.
     */
    public String getComponentTypeByName(Long componentTypeID)
    {
    	String componentName = null;
        try {
        	Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"),componentTypeID,QueryConstants.EQUAL);
        	DataObject componentTypeDo = this.getAllComponentTypes();
        	componentName = (String) componentTypeDo.getValue("ComponentType", "COMPONENTTYPENAME", c);			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while get FQDN from host name: ");
			e.printStackTrace();
		}
		return componentName;
	}

    /**
     * Static delegate to CommonAssetUtil. The other lookups in this class take their
     * component-type DataObject from here, except getComponentTypes, which builds its own.
     */
    public static DataObject getAllComponentTypes() throws Exception
    {
    	return CommonAssetUtil.getInstance().getAllComponentTypes();
    }
    
    /**
     * Returns component types with their resource type and resource category rows in one
     * DataObject, served from the cache when possible.
     */
    public DataObject getComponentTypes() throws Exception
    {
        DataObject productTypesDO = null;
        
        List tableNames = new ArrayList();
        tableNames.add("ComponentType");
        tableNames.add("ResourceType");
        tableNames.add("ResourceCategory");
        
        // The cache entry is registered against these three table names under the key
        // ALLPRODUCTTYPESDO. A null result is a cache miss, which triggers the query below; the
        // same key and table list must be used when the entry is added back.
        productTypesDO = (DataObject)CacheManager.getCacheRepository().getFromCache("ALLPRODUCTTYPESDO", tableNames, true);
        
        if(productTypesDO == null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentType"));
            
            String[] typeId = {"COMPONENTTYPEID"};
            
            sql.addSelectColumn(Column.getColumn("ComponentType","*"));
            
            String[] resourceTypeId = {"RESOURCETYPEID"};
            // Both joins are LEFT joins, so a component type with no resource type or category
            // still appears, with empty joined columns.
            Join resourceTypeJoin = new Join("ComponentType","ResourceType",resourceTypeId,resourceTypeId,Join.LEFT_JOIN);
            
            sql.addJoin(resourceTypeJoin);
            
            String[] resourceCategoryId = {"RESOURCECATEGORYID"};
            Join resourceCategoryJoin = new Join("ComponentType","ResourceCategory",resourceCategoryId,resourceCategoryId,Join.LEFT_JOIN);
            sql.addJoin(resourceCategoryJoin);
            sql.addSelectColumn(Column.getColumn("ResourceCategory","*"));
            sql.addSelectColumn(Column.getColumn("ResourceType","*"));
            
            productTypesDO = DataAccessUtil.getInstance().get(sql);
            
            // The freshly loaded result is stored so that later calls skip the database until the
            // entry is removed from the cache.
            CacheManager.getCacheRepository().addToCache("ALLPRODUCTTYPESDO",productTypesDO,tableNames);
        }
        
        return productTypesDO;
    }
    
    /**
     * Returns true only when all three links resolve: the named component type exists, its
     * ResourceType TYPE is exactly "Asset", and its ResourceCategory CATEGORY is exactly "IT". A
     * null name, a missing row at any step, or a different spelling or case returns false.
     */
    public boolean isITAssetComponentType(String componentType) throws Exception
    {
        boolean isITAssetComponentType = false;
        
        if(componentType != null)
        {
            Criteria criteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),componentType,QueryConstants.EQUAL);
            
            DataObject componentTypesDO = getAllComponentTypes();
            Row componentTypeRow = componentTypesDO.getRow("ComponentType",criteria);

            Long resourceTypeId = null;
            Long resourceCategoryId = null;

            
            if(componentTypeRow != null)
            {
                resourceTypeId = (Long)componentTypeRow.get("RESOURCETYPEID");
            
                // The category id is read now but only used after the resource type has been
                // confirmed as "Asset".
                resourceCategoryId = (Long)componentTypeRow.get("RESOURCECATEGORYID");           
            
                criteria = new Criteria(Column.getColumn("ResourceType","RESOURCETYPEID"),resourceTypeId,QueryConstants.EQUAL);
  
                Row resourceTypeRow = componentTypesDO.getRow("ResourceType",criteria);
                
                if(resourceTypeRow != null)
                {
                    String resourceType = (String)resourceTypeRow.get("TYPE");
                    
                    if((resourceType != null) && (resourceType.equals("Asset")))      
                    {
                        criteria = new Criteria(Column.getColumn("ResourceCategory","RESOURCECATEGORYID"),resourceCategoryId,QueryConstants.EQUAL);
            
                        Row resourceCategoryRow = componentTypesDO.getRow("ResourceCategory",criteria);
                
                        if(resourceCategoryRow != null)
                        {
                            String resourceCategory = (String)resourceCategoryRow.get("CATEGORY");
                    
                            if((resourceCategory != null) && (resourceCategory.equals("IT")))      
                            {
                                isITAssetComponentType = true;
                            }
                        }
                    }
                }
            }
        }
                
        return isITAssetComponentType;
    }
    
    /**
     * Access is decided in order: an SDAdmin is always allowed. An asset with no site, or no
     * Resources row at all, is allowed by the "Resources not in any site" role or by an
     * OrganizationLicenses row for that id. An asset with a site is allowed by technician site
     * access or, on MSP/SCP, by account-manager site access. Anything else returns false.
     */
    public boolean isUserAllowed(Long userId, Long assetId) throws Exception {

        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return true;
        }

        Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetId, QueryConstants.EQUAL);
        DataObject resourceLocationDO = DataAccessUtil.getInstance().get("Resources", criteria);

        if (resourceLocationDO.containsTable("Resources")) {
            Long siteId = ((Long) resourceLocationDO.getFirstValue("Resources", "SITEID"));

            if (siteId == null) {

                // A resource with a null SITEID that fails both checks here falls through to the
                // sited check below, which needs a non-null site, so it ends at false.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                    return true;
                } else {

                    criteria = new Criteria(Column.getColumn("OrganizationLicenses", "RESOURCEID"), assetId, QueryConstants.EQUAL);
                    resourceLocationDO = DataAccessUtil.getInstance().get("OrganizationLicenses", criteria);

                    if (resourceLocationDO.containsTable("OrganizationLicenses")) {
                        return true;
                    }
                }
            }

            // The null guard matters because this line is reached for site-less resources that
            // failed the checks above.
            if ((siteId != null) && ((TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)) || ((ServiceDeskUtil.isMSPOrSCP()) && (MSPFactory.getMSPDeskUtil().checkSiteAccessForAccMgr(siteId))))) {
                return true;
            }
        }else{

            if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                return true;
            } else {
                criteria = new Criteria(Column.getColumn("OrganizationLicenses", "RESOURCEID"), assetId, QueryConstants.EQUAL);
                resourceLocationDO = DataAccessUtil.getInstance().get("OrganizationLicenses", criteria);

                if (resourceLocationDO.containsTable("OrganizationLicenses")) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * When isBulk is set and siteID is non-null, every department of that site is processed
     * through an IN sub-query and deptId is ignored; otherwise only deptId is matched. The same
     * choice is repeated for each table touched below, so both forms must be kept in step.
     */
    public void handleDepartmentDeletion(Long deptId, Long userId, Long siteID, boolean isBulk, boolean invokedFromSiteDelete) throws Exception
    {
    	SelectQuery subQuery = null;
    	DerivedColumn deptIDS = null;
    			
    	if(isBulk && siteID != null) {
    		subQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
    		subQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
    		subQuery.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, QueryConstants.EQUAL));
    		        
    		// The sub-query is embedded as a derived column, so department ids are resolved inside
    		// each statement rather than loaded here.
    		deptIDS = new DerivedColumn("DEPTID", subQuery);
    	}
    	
    	Criteria criteria = null;
    	
    	if(deptIDS != null) {
    		criteria = new Criteria(Column.getColumn("UserDepartment", "DEPTID"), deptIDS, QueryConstants.IN);
    	} else {
    		criteria = new Criteria(Column.getColumn("UserDepartment","DEPTID"),deptId,QueryConstants.EQUAL);
    	}
    	
		// User-department links are deleted only outside an MDH setup and only when this is not
		// part of a site deletion.
		if(!(MDHSettings.getInstance().isMDHSetup()) && !invokedFromSiteDelete) {
        	ResourcesUtil.getInstance().delete(criteria);
        }
    	
    	Criteria criteria1 = null;

    	if(deptIDS != null) {
    		criteria1 = new Criteria(Column.getColumn("SoftwareLicenses", "DEPTID"), deptIDS, QueryConstants.IN);
    	} else {
    		criteria1 = new Criteria(Column.getColumn("SoftwareLicenses","DEPTID"),deptId,QueryConstants.EQUAL);
    	}
    	
    	// Licences keep their rows; only their DEPTID is set to null. The update goes through
    	// MDHSettings.updateAllHelpdeskData instead of ResourcesUtil.
    	UpdateQuery updateQuery = new UpdateQueryImpl("SoftwareLicenses");
    	updateQuery.setUpdateColumn("DEPTID",null);
    	updateQuery.setCriteria(criteria1);
    	MDHSettings.getInstance().updateAllHelpdeskData(updateQuery);
        
    	// Clear the department from assets owned by it; an asset that has neither an owning user
    	// nor an association is moved back to the "In Store" state instead.
    	if((!(MDHSettings.getInstance().isMDHSetup()) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && (!invokedFromSiteDelete || (MDHSettings.getInstance().isMDHSetup()))) {
    		// The query starts from ResourceOwner, so each Resources row returned has a matching
    		// owner row for the chosen department(s), and the association rows come along for the
    		// in-memory check below.
    		String[] resourceOwnerId = {"RESOURCEOWNERID"};
    		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceOwner"));
    		Join join = new Join("ResourceOwner","ResourceAssociation",resourceOwnerId,resourceOwnerId,Join.LEFT_JOIN);
    		sqImpl.addJoin(join);

    		String[] resourceId = {"RESOURCEID"};
    		Join join_resources = new Join("ResourceOwner","Resources",resourceId,resourceId,Join.LEFT_JOIN);
    		sqImpl.addJoin(join_resources);

    		if(deptIDS != null) {
    			criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptIDS, QueryConstants.IN);   
    		} else {
    			criteria = new Criteria(Column.getColumn("ResourceOwner","DEPTID"),deptId,QueryConstants.EQUAL);   
    		}

    		sqImpl.setCriteria(criteria);
    		sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
    		sqImpl.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
    		sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "*"));

    		DataObject resourceDeptDO = (DataObject)ResourcesUtil.getInstance().get(sqImpl);
    		if(resourceDeptDO.containsTable("Resources"))
    		{
    			// Collects whether any owner row was changed, so that all changes go back in a
    			// single update after the loop.
    			boolean toUpdate = false;
    			Iterator resourceRows = resourceDeptDO.getRows("Resources");
    			while(resourceRows.hasNext())
    			{
    				Row resourceRow = (Row)resourceRows.next();
    				Long rId = (Long)resourceRow.get("RESOURCEID");

    				Criteria c = new Criteria(Column.getColumn("ResourceOwner","RESOURCEID"),rId,QueryConstants.EQUAL);
    				Row rOwnerRow = resourceDeptDO.getRow("ResourceOwner",c);
    				// Example: an owner row with USERID 5 keeps its user and just loses its
    				// department. An owner row with no user but an association row also loses its
    				// department. An owner row with neither has its asset set to the "In Store"
    				// state instead.
    				Long uId = (Long)rOwnerRow.get("USERID");
    				if(uId != null)
    				{
    					rOwnerRow.set("DEPTID",null);
    					resourceDeptDO.updateRow(rOwnerRow);
    					toUpdate = true; 
    				}
    				else 
    				{

    					Row rAssociationRow = new Row("ResourceAssociation");		 
    					rAssociationRow.set("RESOURCEOWNERID",rOwnerRow.get("RESOURCEOWNERID"));
    					// findRow matches on RESOURCEOWNERID alone, because that is the only
    					// column set on this template row.
    					rAssociationRow = resourceDeptDO.findRow(rAssociationRow);
    					if(rAssociationRow != null) {

    						rOwnerRow.set("DEPTID",null);
    						resourceDeptDO.updateRow(rOwnerRow);
    						toUpdate = true; 
    					} else
    					{
    						Long resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");	
    						// This state change runs immediately for each asset, unlike the
    						// owner-row edits, which wait for the batch update.
    						this.getInstance().handleState(rId, resourceStateId, userId, true);
    					}
    				}
    			}
    			if(toUpdate){
    				// Writes every owner row modified in the loop. It is skipped when every asset
    				// went to "In Store", since those rows were not changed here.
    				ResourcesUtil.getInstance().update(resourceDeptDO);
    			}
    		}
    	}
    	
    	// Only an SDOrgAdmin soft-deletes the departments and writes audit entries. Other callers
    	// leave the department rows untouched.
    	if(ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
    		if(deptIDS != null) {
    			criteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptIDS, QueryConstants.IN);   
    		} else {
    			criteria = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptId,QueryConstants.EQUAL);   
    		}
    		
    		updateQuery = new UpdateQueryImpl("DepartmentDefinition");
    		updateQuery.setCriteria(criteria);
    		// Departments are flagged ISDELETED instead of being removed, so the re-read below
    		// still finds their rows to audit.
    		updateQuery.setUpdateColumn("ISDELETED",true);
    		ResourcesUtil.getInstance().update(updateQuery);

    		if(deptIDS != null) {
    			Criteria c = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptIDS,QueryConstants.IN);
    			DataObject dObj = ResourcesUtil.getInstance().get("DepartmentDefinition",c);
    			// In bulk mode each department gets its own audit entry, built from a DataObject
    			// holding only that department's row.
    			Iterator itr = dObj.getRows("DepartmentDefinition");
    			while(itr.hasNext()){
    					Row deptRow = (Row)itr.next();
    					Long departmentId = (Long)deptRow.getLong("DEPTID");
    					DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
    					tempDO.addRow((Row)deptRow);
    					Map<String,Object> paraMap = new HashMap<String,Object>();
    					paraMap.put("module","department");
    					paraMap.put("operation","delete");
    					paraMap.put("entityId",departmentId);
    					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, tempDO, paraMap);
    			}
    		} else {
    			Criteria c = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptId,QueryConstants.EQUAL);   
    			DataObject dObj = ResourcesUtil.getInstance().get("DepartmentDefinition",c);

    			Map<String,Object> paraMap = new HashMap<String,Object>();
    			paraMap.put("module","department");
    			paraMap.put("operation","delete");
    			paraMap.put("entityId",deptId);
    			// In single mode the fetched DataObject is passed whole, with deptId as the entity
    			// id.
    			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, dObj, paraMap);
    		}
    	}
    }

	/**
	 * Same as the two-argument lookup with no site filter.
	 */
	public Long getResourceID(String resourceName) throws Exception{
		return getResourceID(resourceName,null);
	}

	/**
	 * Matches by resource name, plus SITEID when siteId is non-null. When several resources match,
	 * the RESOURCEID of the first row returned is used; when none match, the result is null.
	 */
	public Long getResourceID(String resourceName, Long siteId) throws Exception{
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), resourceName, QueryConstants.EQUAL, false);
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		if(siteId != null) {
			cri = cri.and(new Criteria(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.EQUAL));
		}
		query.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		if(dObj.containsTable("Resources")){
			Row row = dObj.getFirstRow("Resources");
			return (Long)row.get("RESOURCEID") ;
		}
		return null;
	}
	
	/**
	 * Tries the service tag first and falls back to the workstation name only when that gives
	 * null. The result can still be null if both lookups fail.
	 */
	public Long getWorkstationIdToUpdate(HashMap wsDetails) throws Exception
	{
		Long wsId = null;

		String agentId = (String) wsDetails.get("AGENTID");
		String serviceTag = (String) wsDetails.get("SERVICETAG");
		String wsName = (String) wsDetails.get("WSNAME");
		String macAddress = (String) wsDetails.get("MACADDRESS");
		if(wsId == null) {
			wsId = getWorkstationIdForServiceTag(serviceTag);
		}
		
		if(wsId == null) {
			wsId = getWorkstationId(wsName);
		}
		return wsId;
	}
 
	/**
	 * Lists active users sorted by first name. The user criteria from MDHSettings are always
	 * added, while the department and site-restriction filters apply only when their conditions
	 * hold.
	 */
	public DataObject getUsersList(Long loggedUserId, Long siteId, Long deptId) throws Exception
	{
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		// The SDUser id and VIP flag are selected only under an MSP licence. The SDUser join
		// itself is always added, because the STATUS filter depends on it.
		if(ServiceDeskUtil.getInstance().isMSPLicense()){
			sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
			sqImpl.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
		}

		String[] u_Id = {"USER_ID"};
		String[] uId = {"USERID"};
		Join userdept = new Join("AaaUser","UserDepartment",u_Id,uId,Join.LEFT_JOIN);
		sqImpl.addJoin(userdept);
		
		Join userdept1 = new Join("AaaUser","SDUser",u_Id,uId,Join.LEFT_JOIN);
		sqImpl.addJoin(userdept1);
		
		String[] deptIdj = {"DEPTID"};
		Join sitedeptj = new Join("UserDepartment","DepartmentDefinition",deptIdj,deptIdj,Join.LEFT_JOIN);
		sqImpl.addJoin(sitedeptj);
		
		Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		cri = cri.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
		
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		
		// A null, zero or negative deptId means no department filter.
		if((deptId != null) && (deptId > 0)) {
			cri = cri.and(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL);
		}
		
		// Users with the "Restrict site access" role see only users whose department belongs to a
		// site they may access, as decided by TechSiteMappingUtil for loggedUserId.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")){
			cri = cri.and(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(loggedUserId, "DepartmentDefinition","SITEID") );
		}
		sqImpl.setCriteria(cri);

		return DataAccessUtil.getInstance().get(sqImpl);
	}

	/**
	 * Returns the TYPE from the first ResourceType row that the component-type id criterion
	 * selects in the shared component-type DataObject, or null when there is no such row.
	 */
	public String getResourceTypeForComponentTypeId(Long componentTypeID)throws Exception {
		String returnValue = null;
		AssetUtil.getInstance();
		DataObject componentTypeDob = AssetUtil.getAllComponentTypes();
		Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"),componentTypeID,QueryConstants.EQUAL);
		Row typeRow =componentTypeDob.getRow("ResourceType",c);
		if(typeRow!=null){
			returnValue = (String)typeRow.get("TYPE");
		}
		return returnValue;
	}

	/**
	 * Loads one resource and all its related rows in a single query, left-joining each child table
	 * on the resource id. Workstations also get hardware, OS and software tables merged in.
	 * assetType must not be null, because equals is called on it.
	 */
	public DataObject getResourcesData(long resourceID,String assetType) throws Exception {
		String tab[] ={"ResourceCost","ResourceOwner","ResourceAssociation","ResourceContract","SystemInfo","AssetRI","ContractDetails","StaticGroup","SystemInfoNetwork","ResourceAttachment","ResourceConnection","ResourceService"};
		ArrayList tableArr = new ArrayList();
		for(int i=0;i<tab.length;i++) {
			tableArr.add(tab[i]);
		}
		// The loop runs for i = 0 to 6, adding 14 table names in pairs. For example, i = 0 gives
		// "AssetAdditionalFields" and i = 3 gives "AssetAdditionalFields_003". Outside the IT
		// helpdesk, each name also ends with "_" followed by the helpdesk from MDHThreadLocal.
		for(int i=0;i<=6;i++){
			String tableName = "AssetAdditionalFields"+(i==0?"":"_00"+i)+(MDHSettings.getInstance().isITHelpdesk() ? "" : "_"+MDHThreadLocal.getHelpdesk());
			tableArr.add(tableName);
			tableName = "AssetMultiSelectTable"+(i==0?"":"_00"+i)+(MDHSettings.getInstance().isITHelpdesk() ? "" : "_"+MDHThreadLocal.getHelpdesk());
			tableArr.add(tableName);
		}
		Object [] tables = tableArr.toArray();

		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		String tableName = null;
		DataObject dObj=null;
		String baseTable      = "Resources";
		String[] basecolumn   = { "RESOURCEID" };
		for (int i=0;i<tables.length;i++)   {
			String colName = "RESOURCEID";
			tableName = (String)tables[i];
			// Each child table joins on its own key column: SystemInfo and SystemInfoNetwork use
			// WORKSTATIONID, AssetRI uses ASSETID, ResourceConnection uses CONNECTEDRESOURCEID,
			// and all others use RESOURCEID.
			if(tableName.equals("SystemInfo") || tableName.equals("NetworkInfo") || tableName.equals("SystemInfoNetwork")){
				colName = "WORKSTATIONID";
			}else if(tableName.equals("AssetRI")) {
				colName = "ASSETID";
			}else if(tableName.equals("ResourceConnection")){
				colName = "CONNECTEDRESOURCEID";
			}
			String[] childcolumn  = { colName };
			// All joins are LEFT joins, so the resource row is returned even when a child table
			// has no matching rows.
			sq.addJoin(new Join(baseTable, tableName, basecolumn, childcolumn, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
		}

		Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"),new Long(resourceID),QueryConstants.EQUAL);
		sq.setCriteria(criteria);
		sq.addSelectColumn(Column.getColumn("Resources", "*"));
		dObj=DataAccessUtil.getInstance().get(sq);

		if(assetType.equals("Workstation")){
			String []tableArray = {"SystemInfoDomain","Desktop","Laptop","WorkStationRI","VMHosts"};
			// Hardware tables are fetched through getHWInfo in six groups. Each result is merged
			// into the main DataObject, so the caller receives a single combined object.
			DataObject dObj1= this.getHWInfo(tableArray,new Long(resourceID));
			dObj.merge(dObj1);
			
			String []tableArray_1 = {"SystemUserInfo","MemoryInfo","OsInfo","OsHotFixInfo"};
			DataObject dObj2= this.getHWInfo(tableArray_1,new Long(resourceID));
			dObj.merge(dObj2);
			
			String []tableArray_2 = {"ProcessorInfo","DriveInfo","HardDiskInfo","KeyboardInfo"};
			DataObject dObj3= this.getHWInfo(tableArray_2,new Long(resourceID));
			dObj.merge(dObj3);
			
			String []tableArray_3 = {"MonitorInfo","MouseInfo","MultiMediaInfo","SoundCardInfo"};
			DataObject dObj4= this.getHWInfo(tableArray_3,new Long(resourceID));
			dObj.merge(dObj4);
			
			String []tableArray_4 = {"SoftwareInfo","UnInsSoftwareInfo"};
			DataObject dObj5= this.getHWInfo(tableArray_4,new Long(resourceID));
			dObj.merge(dObj5);
						
			String []tableArray_5 = {"SWMeterHistory","SWMeter","SystemHotFixInfo"};
			DataObject dObj6= this.getHWInfo(tableArray_5,new Long(resourceID));
			dObj.merge(dObj6);
		}
		return dObj;
	}
}
