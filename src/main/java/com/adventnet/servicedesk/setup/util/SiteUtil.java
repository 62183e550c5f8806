/*
 * Manages sites and their per-site configuration. It reads and writes site records, the
 * SiteConfigSettings rows whose SETTINGDETAIL is "refer", "copy" or "custom", and the departments,
 * support groups, SLAs and business rules tied to a site. Site deletion runs in stages:
 * validateAndModifyInputToEntityMovementHashMap checks the requested moves, preprocessSiteDelete
 * moves associated users, assets and configurations inside a transaction, handleSiteDelete either
 * deletes the site or only marks it deleted, and postprocessSiteDelete notifies portal admins
 * using data that checkSiteAssociationInAllPortals stored in MDHThreadLocal. Many methods switch
 * the thread-local helpdesk and user to work in each portal, then restore the saved values in
 * finally blocks.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.SiteDefForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily created singleton. The constructor is protected, so getInstance can return a subclass
 * supplied through the "Site_Util" lookup, and internal calls made through getInstance() reach
 * that subclass's methods.
 */
public class SiteUtil 
{
    private static Logger logger = Logger.getLogger(SiteUtil.class.getName());
    
    /**
     * Cached instance. getInstance sets it once, under the class lock, and returns it on every
     * later call.
     */
    private static SiteUtil util = null;
    
    /**
     * Persistence handle taken in the constructor. deactivateSites,
     * skipQueryInterceptorAndDeleteData and addRowToUserSiteMapping use it for updates, deletes
     * and inserts.
     */
    private ResourcesUtil persistenceRemote = null;
    
    /**
     * Values stored in SiteConfigSettings.SETTINGDETAIL and in the "mode" key of the settings
     * JSON. With "custom", REFER_TO_SITE_ID holds the site's own ID; with "refer" it holds another
     * site, or null.
     */
    public static final String REFER_STRING_CONSTANT = "refer";
    public static final String COPY_STRING_CONSTANT = "copy";
    public static final String CUSTOM_STRING_CONSTANT = "custom";
    public static final String TECHNICIANS = "technicians";
    public static final String OPERATIONAL_HOURS="operational_hours";
    public static final String HOLIDAYS="holidays";
    public static final String DEPARTMENTS="departments";
    public static final String GROUPS="groups";
    public static final String SLA="sla";
    public static final String MODE_KEY = "mode";
    /**
     * Maps a SiteConfigSettings CONFIGID to its key under the "settings" JSON. The add and edit
     * settings builders iterate it, and getConfigIdForName is its inverse. Config 8 is not in the
     * map; getSiteRelatedSettingsDOForAddOperation always adds that row separately.
     */
    public static final HashMap<Integer,String> SETTINGSMAP = new HashMap();
    public static final String SETTINGS_CONSTANT="settings";
    public static final String SITE_ENTITY_CONSTANTS = "site";
    /**
     * Maps API entity names to the site module name used for site permission lookups. Several
     * request-related entities share one module, and the asset device types share another.
     */
    public static Map<String, String> entityVsSiteModule = new HashMap<String, String>();
    /**
     * Two sentinels for "no site". validateAndGetSiteIdForAPI accepts an input ID of 0 when the
     * requester's site is -1, because both mean the same thing.
     */
    public static final long NOT_ASSOCIATED_TO_ANY_SITE_ZERO_CONSTANT=0L;
    public static final long NOT_ASSOCIATED_TO_ANY_SITE_NEGATIVE_ONE_CONSTANT=-1L;
    static{
    	SETTINGSMAP.put(2,HOLIDAYS);
    	SETTINGSMAP.put(7, TECHNICIANS);
    	SETTINGSMAP.put(4, GROUPS);
    	SETTINGSMAP.put(3, DEPARTMENTS);
		SETTINGSMAP.put(6, SLA);  	
    	
		entityVsSiteModule.put("request", "SDP_REQUEST");
		entityVsSiteModule.put("requestsold", "SDP_REQUEST");
		entityVsSiteModule.put("draft", "SDP_REQUEST");
		entityVsSiteModule.put("sticky_note", "SDP_REQUEST");
		entityVsSiteModule.put("project", "SDP_REQUEST");
		entityVsSiteModule.put("project_template", "SDP_REQUEST");
		entityVsSiteModule.put("lifecycle", "SDP_REQUEST");
		entityVsSiteModule.put("worklog_timer", "SDP_REQUEST");
		entityVsSiteModule.put("request_note", "SDP_REQUEST");
		entityVsSiteModule.put("asset", "Assets");
		entityVsSiteModule.put("printer", "Assets");
		entityVsSiteModule.put("switch", "Assets");
		entityVsSiteModule.put("workstation", "Assets");
		entityVsSiteModule.put("router", "Assets");
		
    }
    
    /**
     * Synchronized, so concurrent first calls create one instance. The registered "Site_Util"
     * class is tried first; if that lookup yields null, a plain SiteUtil is built.
     */
    public static synchronized SiteUtil getInstance() throws Exception
    {
        if ( util == null /* NO l10n*/ )
        {
            ServiceDeskUtil.getInstance();
            util = (SiteUtil) ServiceDeskUtil.getUtilClassInstance("Site_Util",null);
            if(util == null){
                util = new SiteUtil();
            }
        }
        
        return util;
    }
    
    protected SiteUtil() throws Exception
    {
        persistenceRemote = ResourcesUtil.getInstance();
    }
	
    
    private Long addDept(String deptName, Long siteId) throws Exception {
		// Resolves the department through the CSV import helper, which finds or creates a
		// department by name within the named site. A null siteId passes a null site name.
		// updateUserSite calls this when the target site has no department with a matching name.
		logger.log(Level.INFO, "Entering addDept method with deptName: {0} and siteId: {1}", new Object[]{deptName, siteId});
    	Long deptId = null;
	        try {
	            deptId = CSVAssetUtil.getInstance().getDeptIdForImport(deptName, siteId != null ? ServiceDeskUtil.getInstance().getSiteName(siteId) : null);
	        } catch (Exception e) {
	            logger.severe("Exception occurred while adding department. Name:" + deptName);
	            e.printStackTrace();
	            // Logs and rethrows, so updateUserSite aborts and the enclosing delete transaction
	            // does not commit.
	            throw e;
	        }
		logger.log(Level.INFO, "Exiting addDept method with deptId: {0}", deptId);
	        return deptId;
	    }

    
    public Long getDepartmentID(String deptName, String siteId) throws Exception{
    	
    	// Looks up one department ID by name within a site. The name criterion is built with its
    	// case flag set to false. Returns null when no row matches, and only the first DEPTID when
    	// several match.
    	SelectQueryImpl deptQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
    	deptQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
    	Criteria deptSelCri = new Criteria(new Column("DepartmentDefinition","DEPTNAME"), deptName, QueryConstants.EQUAL, false);
    	// siteId is passed as a String and compared straight to the SITEID column. A null siteId
    	// compares SITEID against null, which getDepartmentsInDefaultSite uses to mean the default
    	// site.
    	deptSelCri = deptSelCri.and(new Criteria(new Column("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
 		deptQuery.setCriteria(deptSelCri);
 		DataObject depDO = DataAccessUtil.getInstance().get(deptQuery);
 		if(depDO.containsTable("DepartmentDefinition")){
 			return new Long(depDO.getFirstValue("DepartmentDefinition","DEPTID").toString());
 		}
 		else{
 			return null;
 		}
    }
    
    private void updateSiteChangeForLicenses(Long deletedSiteId, Long newSiteId) throws Exception{
    	// Moves each license of the deleted site to newSiteId. For each base license, its
    	// downgrade licenses plus the license itself are deallocated and then allocated to the new
    	// site as one group. A null license list does nothing.
    	List<Long> licenses = CommonAssetUtil.getInstance().getSiteLicenses(deletedSiteId);
    	if(licenses!=null){
    		// Downgrade rows for every license are fetched in one query; extractDowngradeLicenses
    		// then filters them in memory for each base license.
    		DataObject downgradeLicensesDO = CommonAssetUtil.getInstance().getDowngradeLicenses(licenses);
    		for(Long licenseId:licenses){
    			List<Long> downgradeLicenses=extractDowngradeLicenses(downgradeLicensesDO, licenseId);
    			downgradeLicenses.add(licenseId);
    			CommonAssetUtil.getInstance().deAllocateLicenses(downgradeLicenses);	
    			// A null target site is replaced by -2 before allocation. The reassignment lasts
    			// through later iterations, and since it yields the same value each time it has no
    			// further effect.
    			newSiteId = (newSiteId == null) ? -2l : newSiteId;
    			CommonAssetUtil.getInstance().allocateLicenseToSite(downgradeLicenses, newSiteId, true);
    		}
    	}
    }

    private List<Long> extractDowngradeLicenses(DataObject downgradeLicensesDO, Long baseLicenseId) throws Exception{
    	// Collects DOWNGRADEDLICENSEID values whose BASELICENSEID matches, from the prefetched
    	// object without another query. Returns an empty, mutable list when none match, so the
    	// caller can append the base license.
    	List downgradeLicenseIds = new ArrayList<Long>();
    	Criteria criteria = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"),baseLicenseId,QueryConstants.EQUAL );
    	Iterator it = downgradeLicensesDO.getRows("DowngradeLicenses", criteria);
		while (it.hasNext()) {
			downgradeLicenseIds.add((Long)((Row)it.next()).get("DOWNGRADEDLICENSEID"));    		
    	}
    	return downgradeLicenseIds;
    }

    public void deleteSiteDepartments(Long siteID) throws Exception{
    	// Only non-deleted departments of the site are gathered. They are then removed with one
    	// bulk department delete API call, which also runs the API's own dependency handling. No
    	// call is made when the site has none.
    	logger.log(Level.INFO, "Deleting the departments for site ID {0}", siteID);
    	
    	//deleting the departments of the site ID
    	SelectQuery subQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
    	subQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		Criteria cr = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, QueryConstants.EQUAL);
		cr = cr.and(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
		subQuery.setCriteria(cr);
		DataObject dObj = DataAccessUtil.getInstance().get(subQuery);
		ArrayList<Long> deptIds = new ArrayList<Long>();
		 Iterator it = dObj.getRows("DepartmentDefinition");
	    	while(it.hasNext()){
	    		Row row = (Row) it.next();
	    		if(row!=null){
	    			deptIds.add(row.getLong("DEPTID"));
	    		}
	    	}
	    	if(!deptIds.isEmpty()){
	    		APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("department", deptIds.toArray(new Long[0]), null, ServiceDeskUtil.getInstance().getUserId(), false, false, false, null,false);
	    	// A failed bulk call throws, so callers inside a transaction roll back.
	    	// deleteChildEntity swallows this exception.
	    	if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
	    		logger.log(Level.SEVERE, "Deletion/Marking as Inactive of the Departments during site edit failed for Site ID {0}", siteID);
	    		throw new Exception("Error in API call while deleting the Departments.");
	    	}
    	}
    	logger.log(Level.INFO, "Exiting the deleteSiteDepartments method");
    }
    
    public Long getDefaultSiteId()throws Exception{
		// The default site is taken to be the smallest key in the all-site map. Collections.min
		// throws NoSuchElementException when the map is empty.
		SiteUtil.logger.info("getDefaultSiteId() - Entering");
    	Map sites=ServiceDeskUtil.getInstance().getAllSite();
    	return (Long)Collections.min(sites.keySet());
    }
    
    public void deleteSLASites(Long siteID,String[] siteIds) throws Exception{
		// Soft-deletes and then hard-deletes the SLAs of one site or of several. If both arguments
		// are given, the siteIds IN criterion replaces the single-site one.
		SiteUtil.logger.info("deleteSLASites() - Entering");
    	Criteria sitecrt=null;
    	
    	if(siteID!=null){
    		sitecrt = new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteID, QueryConstants.EQUAL);
    	}
    	if(siteIds!=null){
    		sitecrt = new Criteria(Column.getColumn("SLADefinition","SITEID"), (Object[])siteIds, QueryConstants.IN);
    	}
    	DataObject sladob = MDHSettings.getInstance().getAllHelpdeskData("SLADefinition",sitecrt);
    	
    	//making ISDELETED 'true' for the SLADefinition table.
    	sladob.set("SLADefinition", "ISDELETED", Boolean.TRUE);
    	MDHSettings.getInstance().updateAllHelpdeskData(sladob);
    	//deleting the sla associated to that site
    	Iterator slaIter = sladob.getRows("SLADefinition");
    	while(slaIter.hasNext()){
    		Row slaRow = (Row)slaIter.next();
    		Long slaId = new Long(slaRow.get("SLAID").toString());
    		try{
    		// Each SLA is deleted on its own, with the thread-local helpdesk and user cleared. A
    		// failure is logged and the loop goes on to the next SLA.
    		skipQueryInterceptorAndDeleteData(new Criteria(Column.getColumn("SLADefinition","SLAID"),new Long(slaId.longValue()),QueryConstants.EQUAL));
    		}catch(Exception e){
    			logger.log(Level.INFO, "Exception occurred while making SLA ISDELETED true.", e);
    		}
    	}
		SiteUtil.logger.info("deleteSLASites() - Exiting");
    }
    
    public void deleteGroupSite(Long siteID,String[] siteIds) throws Exception{
		// Deletes the site's support groups one at a time through the support_group delete API.
		// The API handles each group's dependents; failures are logged and never thrown.
		SiteUtil.logger.info("deleteGroupSite() - Entering");
    	Criteria sitecrt=null;
    	if(siteID!=null){
    		sitecrt = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteID, QueryConstants.EQUAL);
    	}
    	if(siteIds!=null){
    		sitecrt = new Criteria(Column.getColumn("QueueDefinition","SITEID"), (Object[])siteIds, QueryConstants.IN);
    	}
    	//deleting the group associated to that site "QueueDefinition"
    	DataObject gpdob = MDHSettings.getInstance().getAllHelpdeskData("QueueDefinition",sitecrt);
    	Iterator gpIter = gpdob.getRows("QueueDefinition");
		// The current helpdesk is saved once. Under MDH each group's delete runs in the group's
		// own HELPDESKID portal, and the finally block restores the saved helpdesk after every
		// group.
		Long oldHelpDeskId = MDHThreadLocal.getHelpdesk();
    	while(gpIter.hasNext()){
    		Row gpRow = (Row)gpIter.next();
    		Long gpId = new Long(gpRow.get("QUEUEID").toString());
		if (MDHSettings.getInstance().isMDHSetup()){
			MDHThreadLocal.setHelpdeskId(gpRow.getLong("HELPDESKID"));
		}
		try{
		    APIRequest delRequest = SDPAPIUtil.invokeDeleteAPI("support_group", gpId, null, MDHThreadLocal.getUserId(), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null);
		    if(!SDPAPIUtil.isAPICallSuccessfull(delRequest))
		    {
			logger.log(Level.SEVERE, "Deletion/Marking as Inactive of the Support Groups during site edit failed Group ID {0}", gpId);
		    }
			    }catch(Exception r)
			{
			r.printStackTrace();
			logger.severe("Exception occurred while deleting the Support Groups. Group ID:" + gpId);
		    }finally{
    		if (MDHSettings.getInstance().isMDHSetup()){
	    			MDHThreadLocal.setHelpdeskId(oldHelpDeskId);
			}
		    }
    	}
		SiteUtil.logger.info("deleteGroupSite() - Exiting");
    }
    
    public void deleteBRforTheGivenSite(Long siteID)throws Exception{
    	// Public entry for deleting business rule groups tied only to this site; see
    	// handleBRDeletion.
    	handleBRDeletion(siteID);
    }
    
    public void autoActivateSite(Long siteID) throws Exception
    {
    	if(siteID != null)
    	{
	    	Criteria crt = new Criteria(Column.getColumn("SiteDefinition", "SITEID"),siteID,QueryConstants.EQUAL);
	    	crt = crt.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"),Integer.valueOf(3),QueryConstants.NOT_EQUAL));
	    	DataObject sitedaob = DataAccessUtil.getInstance().get(AdminSelectQueryUtil.getInstance().getSiteList(crt));
	    	if(sitedaob.containsTable("SiteDefinition"))
	    	{
	    		Boolean siteisDeleted = (Boolean)sitedaob.getFirstValue("SiteDefinition","ISDELETED");
	    		if(siteisDeleted)
	    		{
	    			sitedaob.set("SiteConfigSettings", "SETTINGDETAIL", REFER_STRING_CONSTANT);
	    			sitedaob.set("SiteDefinition", "ISDELETED", Boolean.FALSE );
	    			// The site flag and the config modes are written in one update, so they change
	    			// together.
	    			ResourcesUtil.getInstance().update(sitedaob);
	    		}
	    	}    	
    	}
    	
    }
    
    
    public DataObject getNotDeletedSites(String[] sites) throws Exception
    {
    	Criteria sitecrt = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), sites, QueryConstants.NOT_IN ); 
    	sitecrt=sitecrt.and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, QueryConstants.EQUAL));        	
    	SelectQuery sq = AdminSelectQueryUtil.getInstance().getSiteList(sitecrt);
    	SortColumn sc = new SortColumn(Column.getColumn("SDOrganization", "NAME"), true);
        sq.addSortColumn(sc);
    	DataObject daob = DataAccessUtil.getInstance().get(sq);
    	return daob;
    }
    
    public DataObject getDepartmentsInDefaultSite() throws Exception
    {
    	// Sites store a null SITEID for the default site, so a null equality criterion selects the
    	// default site's departments. getSupportGroupsInDefaultSite follows the same rule for
    	// QueueDefinition.
    	Criteria defaultSite = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL);
    	return (DataAccessUtil.getInstance().get("DepartmentDefinition", defaultSite));
    }
    
    public DataObject getSupportGroupsInDefaultSite() throws Exception
    {
    	Criteria defaultSite = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL);
    	return (DataAccessUtil.getInstance().get("QueueDefinition", defaultSite));
    }
    public ArrayList getSitesForConfig(Integer configID, String siteType,Long siteReference) throws Exception{
        // Returns the SITEIDs whose row for configID has the given mode and referenced site. A
        // siteReference of -1 returns every active site that has a row for that config.
        ArrayList sitesList = new ArrayList();
        //cache it based on each configID
        DataObject siteConfSettingDO = (DataObject)CacheUtil.getFromCache("SITECONFIGSETTINGSCONFIG"+configID);
        if(siteConfSettingDO == null){
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
            sq.addJoin(new Join("SiteDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"},Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn("SiteDefinition","*"));
            sq.addSelectColumn(Column.getColumn("SiteConfigSettings","*"));
            Criteria crt = new Criteria(Column.getColumn("SiteDefinition","ISDELETED"),false, QueryConstants.EQUAL);
            // The CONFIGID condition sits in the WHERE clause, so active sites with no settings
            // row for this config drop out despite the LEFT JOIN.
            crt = crt.and(new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"), configID, QueryConstants.EQUAL));
            sq.setCriteria(crt);
            siteConfSettingDO = DataAccessUtil.getInstance().get(sq);
            ArrayList tableNames = new ArrayList();
            tableNames.add("SiteConfigSettings");
            tableNames.add("SiteDefinition");
            CacheUtil.addToCache("SITECONFIGSETTINGSCONFIG"+configID, siteConfSettingDO, tableNames);
        }
        Criteria cri=null;
        //apply criteria as per refered site id null condition or actual id
            Long showAllSites = -1L;
        // Example: getCopyDefaultSettingsSites(2) passes "copy" and null, so the filter keeps
        // config 2 rows with SETTINGDETAIL "copy" and a null REFER_TO_SITE_ID.
        if(!(showAllSites.equals(siteReference))){
            cri = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), siteType, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), siteReference, QueryConstants.EQUAL));
        }
        Iterator itr = siteConfSettingDO.getRows("SiteConfigSettings",cri);
        while(itr.hasNext()){
            Row r = (Row)itr.next();
            sitesList.add(r.get("SITEID"));
        }
        return sitesList;
    }
    public ArrayList getCopyDefaultSettingsSites(Integer configID) throws Exception{
        // Sites that copy the default site's settings for configID; the null reference selects
        // rows not pointing at any other site.
        return getSitesForConfig(configID,COPY_STRING_CONSTANT,null);
    
    }
    public ArrayList getCustomDefaultSettingsSites(Integer configID) throws Exception{
        // Same lookup as getCopyDefaultSettingsSites, but for sites in "custom" mode with a null
        // reference.
        return getSitesForConfig(configID,CUSTOM_STRING_CONSTANT,null);   
    
    }
    
    private Criteria getDeptGroupSubqueryCriteria(final Long citypeID, Long siteID) throws Exception{
	final SelectQuery sql = new SelectQueryImpl(Table.getTable("CI"));
	sql.addSelectColumn(Column.getColumn("CI", "CINAME"));
	Criteria crit = null;
	sql.setCriteria(crit.and(new Criteria(Column.getColumn("CI", "SITEID"), siteID, QueryConstants.EQUAL)));
	final DerivedColumn dColumn = new DerivedColumn("CINAME", sql);
	return new Criteria(Column.getColumn("CI", "CINAME"), dColumn, QueryConstants.NOT_IN, false);
    }

    public void addCITypeForGrp(final SiteDefForm form, final Long siteId, String operation) throws Exception{
        final Long supportGroupType = null;
        final ResourcesUtil pr = ResourcesUtil.getInstance();
        final DataObject grpDO = pr.constructDataObject();
        ArrayList groupList = null;
        DataObject ciDO = null;
    	if("update".equals(operation)){
    		Table tb = Table.getTable("CI");
	        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
	        sqImpl.addSelectColumn(Column.getColumn("CI", "*"));
	        Criteria cri = new Criteria(Column.getColumn("CI", "SITEID"), null, QueryConstants.EQUAL);
	        Criteria grpCrit = null;
	        ciDO = DataAccessUtil.getInstance().constructDataObject();
	        if(!ciDO.isEmpty()){
	    		operation = "add";
	        }
    	}
    	// Runs only for an "add" operation whose group setting is "copy" (case ignored). Each
    	// support group of the default site becomes a CI row for the new site plus a linked
    	// BaseElement row, and all rows are inserted in one add call.
    	if(COPY_STRING_CONSTANT.equalsIgnoreCase(form.getGroupsSetting()) && "add".equals(operation)){
    	    DataObject defaultGroups = getSupportGroupsInDefaultSite();
    		final Iterator defGIt = defaultGroups.getRows("QueueDefinition");
                String gName;
                String gDesc;
                Row defGRow;
    		while (defGIt.hasNext()) {
				defGRow = (Row)defGIt.next();
	    		gName = (String)defGRow.get("QUEUENAME");
	    		gDesc = (String)defGRow.get("QUEUEDESCRIPTION");
	    		// When a CI data object is present, a default group is copied only if a CI with
	    		// the same name already exists in it.
	    		if( ciDO!= null ){
	    		    Row ciRow = ciDO.getRow("CI", new Criteria(Column.getColumn("CI", "CINAME"),gName,QueryConstants.EQUAL));
	    		    if( ciRow == null ){
	    			continue;
	    		    }
	    		}
	    		Row ciRow = new Row("CI");
	    		
	    		ciRow.set("CINAME",gName );
	            ciRow.set("DESCRIPTION", gDesc);
	    		ciRow.set("SITEID", siteId);
	    		Row supportGroupRow = new Row("BaseElement");
                supportGroupRow.set("CIID", ciRow.get("CIID"));

	            grpDO.addRow(ciRow);
	            grpDO.addRow(supportGroupRow);
    		}
    		pr.add(grpDO);
    	}
    	  
    }
    public void addCITypeForDept(final SiteDefForm form, final Long siteId, String operation) throws Exception{
        // Copies the default site's departments into CI rows for the site. Names already present
        // as CIs for the site are skipped, with case ignored. This runs only when the department
        // setting is "copy" and the setup is not MDH.
        final Long departmentType = null;
        final ResourcesUtil pr = ResourcesUtil.getInstance();
        final DataObject depDO = pr.constructDataObject();
        DataObject ciDO = null;
    	ArrayList deptList = null;
    	
        deptList = getDepartmentCIListForSite(siteId, departmentType);
    	// A case-insensitive TreeSet makes "Sales" and "SALES" count as one name, so neither is
    	// copied again.
    	Set deptSet = new TreeSet(String.CASE_INSENSITIVE_ORDER);
    	deptSet.addAll(deptList);
    	if( COPY_STRING_CONSTANT.equalsIgnoreCase(form.getDepartmentsSetting()) && !MDHSettings.getInstance().isMDHSetup() ){
    		DataObject defaultDepartments = getDepartmentsInDefaultSite();
    		final Iterator defDepIt = defaultDepartments.getRows("DepartmentDefinition");
                String dName, dDesc;
                Row defGRow, ciRow;
    		while (defDepIt.hasNext()) {
				defGRow = (Row)defDepIt.next();
	    		dName = (String)defGRow.get("DEPTNAME");
	    		if( !deptSet.contains( dName ) ){
    		    		dDesc = (String)defGRow.get("DEPTDESC");
    		    		if( ciDO != null ){
    		    		    ciRow = ciDO.getRow("CI", new Criteria(Column.getColumn("CI", "CINAME"),dName,QueryConstants.EQUAL));
    		    		    if( ciRow == null ){
    		    			continue;
    		    		    }
    		    		}
    		    		ciRow = new Row("CI");
    		    		ciRow.set("CINAME",dName );
    		            ciRow.set("DESCRIPTION", dDesc);
    		    		ciRow.set("SITEID", siteId);
    		            depDO.addRow(ciRow);
    	    		}
    		}
    		// All new CI rows are inserted in one add call; when no default department qualifies,
    		// an empty object is passed.
    		pr.add(depDO);
    	}
    	  
    }
    private ArrayList<String> getDepartmentCIListForSite(Long siteId, Long departmentType) throws Exception{
	// Returns the CINAME of every CI row with this SITEID, or an empty list if there are none. A
	// null siteId matches CIs with no site.
	Table tb = Table.getTable("CI");
	SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
	sqImpl.addSelectColumn(Column.getColumn("CI", "*"));
	Criteria cri = new Criteria(Column.getColumn("CI", "SITEID"), siteId, QueryConstants.EQUAL);
	Criteria depCrit = null;
	sqImpl.setCriteria(cri);
	DataObject ciDO = DataAccessUtil.getInstance().get(sqImpl);
	ArrayList<String> deptList = new ArrayList<String>();
	Iterator<Row> ciDeptIter = null;
	
	if(ciDO.containsTable("CI")){
    	    ciDeptIter = ciDO.getRows("CI");
    	    Row ciDeptRow = null;
    	    String ciDeptName = null;
    	    while(ciDeptIter.hasNext()){
    	        ciDeptRow = ciDeptIter.next();
    	        ciDeptName = (String) ciDeptRow.get("CINAME");
    	        deptList.add(ciDeptName);
    	    }
	}
    	return deptList;
    }
    
    public JSONObject getSiteReferModel() throws Exception{
    	
    	final ArrayList tableNames = new ArrayList();
    	tableNames.add("SiteConfigSettings");
    	JSONObject siteReferJSON = null;
    	// Double-checked caching. The unlocked read serves the common case, and the second read
    	// inside synchronized(this) stops two threads from both rebuilding the map. The cache
    	// entry is tied to SiteConfigSettings.
    	siteReferJSON = (JSONObject)CacheUtil.getFromCache("SITE_REFER_MODEL", tableNames,true);
    	if(siteReferJSON == null){
    		synchronized(this){
	    		siteReferJSON = (JSONObject)CacheUtil.getFromCache("SITE_REFER_MODEL", tableNames,true);
	    		if(siteReferJSON == null){
		    		SelectQuery siteSQL = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
		    		siteSQL.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
		    		siteSQL.addSelectColumn(Column.getColumn("SiteConfigSettings", "CONFIGID"));
		    		siteSQL.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITECONFIGID"));
		    		siteSQL.addSelectColumn(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"));
		    		siteSQL.addSelectColumn(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"));
		    		Criteria crit = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), 7, QueryConstants.EQUAL);
					crit = crit.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), REFER_STRING_CONSTANT, QueryConstants.EQUAL));
					crit = crit.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), null, QueryConstants.NOT_EQUAL));
		    		siteSQL.setCriteria(crit);
					DataObject siteDO = DataAccessUtil.getInstance().get(siteSQL);
					siteReferJSON = new JSONObject();
					final Iterator siteIter = siteDO.getRows("SiteConfigSettings");
					Row siteRow = null;
					Long siteID = null;
					Long siteReference = null;
					while(siteIter.hasNext()){
						siteRow = (Row)siteIter.next();
						siteID = (Long)siteRow.get("SITEID");
						siteReference = (Long)siteRow.get("REFER_TO_SITE_ID");
						siteReferJSON.put(siteID.toString(), siteReference);
					}
					CacheUtil.addToCache("SITE_REFER_MODEL", siteReferJSON, tableNames);
	    		}
	    	}
    	}
    	return siteReferJSON;
    }
    /*
     * preparing setSiteReferList for JSP Display
     */
    public void setFormReferSiteList(HttpServletRequest request) throws Exception{
    	// Fills "holiSiteReferList" (config 2) and "restSiteReferList" (config 6) for the site
    	// form. Each list holds the sites that may be chosen as the reference, with the default
    	// entry 0 added by getAsArrayListWithDefault.
    	Map holiSiteReferMap=null;
    	Map restSiteReferMap=null; 
    	String siteID = request.getParameter("id");
		String mode =  request.getParameter("mode");
		String[] siteIds = request.getParameterValues("checkbox");
		Set unwantedSiteSet = new HashSet();
		// In edit, bulkedit or delete mode, every checked site is left out. A checkbox value that
		// does not parse as a number is logged and skipped, and the other values still count.
		if (siteIds != null && ("edit".equalsIgnoreCase(mode) || "bulkedit".equalsIgnoreCase(mode) || "delete".equalsIgnoreCase(mode))) {
    		for (int i = 0; i < siteIds.length; i++) {
        		try
        		{
                    unwantedSiteSet.add(new Long(siteIds[i]));
        		}
        		catch (Exception e) {
        			logger.log(Level.INFO, "Exception occurred in modifying stringarray to set:",e);
        		}
    		}
    	} 
    	else if ((siteID != null) && ("edit".equalsIgnoreCase(mode))) {
            unwantedSiteSet.add(new Long(siteID));
    	}
    	holiSiteReferMap=  AdminOperationalUtil.getInstance().getSitesForSiteConfig((Long)null, 2);
    	restSiteReferMap= AdminOperationalUtil.getInstance().getSitesForSiteConfig((Long)null, 6);   
		holiSiteReferMap.keySet().removeAll(unwantedSiteSet);// No i18N
		restSiteReferMap.keySet().removeAll(unwantedSiteSet);// No i18N
		// A site already chosen as the reference, passed as a request attribute, is put back even
		// if it was just excluded. Its name comes from getAllSite(false); the attributes are then
		// removed so they do not carry over.
		if(request.getAttribute("setSiteRefer") != null){
			restSiteReferMap.put((Long)request.getAttribute("setSiteRefer"), ServiceDeskUtil.getInstance().getAllSite(false).get(request.getAttribute("setSiteRefer")));
		}
		if(request.getAttribute("setSiteReferHoli") != null){
			holiSiteReferMap.put((Long)request.getAttribute("setSiteReferHoli"), ServiceDeskUtil.getInstance().getAllSite(false).get(request.getAttribute("setSiteReferHoli")));
		}
		request.removeAttribute("setSiteRefer");
		request.removeAttribute("setSiteReferHoli");
		request.setAttribute("holiSiteReferList",ServiceDeskUtil.getAsArrayListWithDefault(holiSiteReferMap, 0l));// No i18N
		request.setAttribute("restSiteReferList",ServiceDeskUtil.getAsArrayListWithDefault(restSiteReferMap, 0l));// No i18N
	    
    }
    public String getSiteConfigName(int configID) throws Exception{
        // Maps config IDs to fixed English labels. Example: 4 gives "Technicians / Site
        // Association". IDs 6, 8 and any other unlisted value fall back to "Site Configuration".
        String configName = "Site Configuration";
        
        if(configID == 1){
        	configName =  "Operational hours";
        }else if(configID == 2){
        	configName =  "Holidays";
        }else if(configID == 3){
        	configName =  "Departments";
        }else if(configID == 4){
        	configName =  "Technicians / Site Association";
        }else if(configID == 5){
        	configName =  "Support Groups";
        }else if(configID == 7){
        	configName =  "Service Level Agreements";
        }

        return configName;
    }
    
    /*
     * Get all sites for the given user by moduleName
     */
    public Map getUserSites(Long userId, String module) throws Exception{
    	// Returns the user's permitted sites for the module. Users holding SDAdmin,
    	// ViewRequestsNotInAnySite or "Resources not in any site", and all-access technicians,
    	// also get key 0 for "Not associated to any site".
    	ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Map userSites = sdUtil.getUserSites(userId,module);
		/*If the user is an SDAdmin or an all access technician or has a "not in any site" role then 'Not associated to any site'
	    should be added to siteslist which is to be displayed in the Site dropdown*/
		if(sdUtil.isUserContainsRole("SDAdmin", userId) || sdUtil.getSDAllAccessTechnicians(null).containsKey(userId) ||
				sdUtil.isUserContainsRole("ViewRequestsNotInAnySite", userId) ||sdUtil.isUserContainsRole("Resources not in any site", userId)){
			userSites.put(0l, "Not associated to any site");
		}
    	return userSites;
    }

	/*
	 * Check for the permission to the site for a user and return siteid if all good
	*/
	public Long validateAndGetSiteIdForAPI(JSONObject siteJSON,Long currentSiteId,Long userId,String siteModule) throws Exception
	{
		// optLong with a -1 default marks "id not supplied", so the name branch is used only when
		// the id is absent. The method returns null whenever the user may not use the site,
		// leaving the caller to reject it.
		long siteId = siteJSON.optLong("id",-1L);
		String siteName = siteJSON.optString("name",null);
		Long siteIdToReturn = null;
		if(siteId != -1L){//site id is mentioned in the site json
			// The caller's current site is accepted without a permission check, so an entity that
			// already sits in a site can keep it.
			if(currentSiteId != null && currentSiteId.equals(siteId)){//site id is same as the current site id
				siteIdToReturn = siteId;
			}
			else{//site id is not same as current site
				// Requesters, meaning users who are neither technicians nor account managers under
				// an MSP license, may only pass their own site.
				if(!ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && !(ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId))){
					/*
					 * if current operation is not being performed by technicians or account managers (in MSP builds)
					 * then make sure the site passed is same as the requester's site, or not associated to any site
					 * User associated site checking will happen only for techs and account managers
					 */
					long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(userId);
					// Example: a requester with no site has requester site -1, so the only id
					// accepted is 0. A requester in site 12 is accepted only for id 12.
					if(reqSiteId == siteId || (reqSiteId==-1L && siteId==0L)){ // recieved input site id is same as requesters associate site
						siteIdToReturn = siteId;
					}
				}
				else{//operation is being performed by technician or account manager (in MSP builds)
					// Technicians and MSP account managers are checked against getUserSites, so id
					// 0 passes for roles that add "Not associated to any site".
					Map<Long,String> userPermittedSites = getUserSites(userId,siteModule);
					if(userPermittedSites.containsKey(siteId)){ // given site id is avaiable in user permitted site list
						siteIdToReturn = siteId;
					}
				}
			}
		}else if(siteName != null){//site name is mentioned in the site json
			/*
			 * for technicians the site name is looked up in the user permitted site list,
			 * for requesters the site name should be of the site where user is associated
			 */
			if(!ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && !(ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId))){
				long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(userId);
				Map<Long,String> activeSites = ServiceDeskUtil.getInstance().getAllActiveSites();
				// For requesters, the name must match, case ignored, the name of their own site
				// among the active sites. Otherwise the result stays null.
				if(activeSites.get(reqSiteId)!=null && activeSites.get(reqSiteId).equalsIgnoreCase(siteName)){//checks if site name is same as the requester's site name (ignoring case)
					siteIdToReturn = reqSiteId;
				}
			}
			else{
				Map<Long,String> userPermittedSites = getUserSites(userId,siteModule);
				for(Map.Entry<Long,String> entry : userPermittedSites.entrySet()){
					// The first permitted site whose name matches, case ignored, is chosen. With
					// duplicate names, the winner depends on the map's iteration order.
					if(siteName.equalsIgnoreCase(entry.getValue())){ // site name is present/available in user permitted site list
						siteIdToReturn = entry.getKey();
						break;
					}
				}
			}
			//fall back to the current site if its name matches
			if(siteIdToReturn == null && currentSiteId != null){
				Map allSites = ServiceDeskUtil.getInstance().getAllSite();
				String currentSiteName = (String)allSites.get(currentSiteId);
				if(siteName.equalsIgnoreCase(currentSiteName)){//checks if site name is same as the current site name (ignoring case)
					siteIdToReturn = currentSiteId;
				}
			}
		}

		return siteIdToReturn;
	}
	/*
	* Convert site into JSON for API
	*/
	public JSONObject getTrimmedSiteForAPI(Long siteId,Boolean selectAll) throws Exception{
		// Returns {"id":…,"name":…} for a known site, or null for a null or unknown ID. The
		// negation of selectAll is passed to getAllSite; isActiveSite uses getAllSite(true) for
		// its active-site check.
		JSONObject siteJSON = null;
		if(siteId != null){
			Map sites = ServiceDeskUtil.getInstance().getAllSite(!selectAll);
			if(sites.containsKey(siteId)){
				siteJSON = new JSONObject().put("id",siteId).put("name", sites.get(siteId));
			}
		}
		return siteJSON;
	}
	public DataObject addSiteDetails(final SiteDefForm form, Long userID) throws Exception{
	logger.log(Level.FINE, "addSiteDetails - starts");
		DataObject addedCatg= null;
	    // A user transaction wraps the whole site creation, so the site rows, CI copies and
	    // settings rows commit together or not at all.
	    ResourcesUtil.getInstance().getUserTransaction().begin();
		try {
		addedCatg = AdminOperationalUtil.getInstance().addSiteInfo(form, userID, false);
		Long siteId = (Long)addedCatg.getFirstValue("SiteDefinition", "SITEID");
		getInstance().addCITypeForGrp(form, siteId, "add");
		getInstance().addCITypeForDept(form, siteId, "add");
		// Outside MDH, and when not an asset build, config settings come from the form. Under MDH,
		// fixed default rows are created in every portal instead. In an asset build outside MDH,
		// neither step runs.
		if(!ServiceDeskUtil.getInstance().isAssetBuild()  && !MDHSettings.getInstance().isMDHSetup()){
			AdminOperationalUtil.getInstance().setSiteConfigurationSettings((Long)addedCatg.getFirstValue("SDOrganization", "ORG_ID"), form);
		}
		else if(MDHSettings.getInstance().isMDHSetup()){
			addNewSiteToOtherPortals(siteId);
		}
		ResourcesUtil.getInstance().getUserTransaction().commit();
		} catch (Exception e) {
			// On any failure the transaction is rolled back. If the rollback itself fails, that is
			// only logged, so the caller sees the original exception.
			try {
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			} catch (Exception rollbackEx) {
				logger.log(Level.SEVERE, "Rollback failed while adding site", rollbackEx);
			}
			throw e;
		}
	logger.log(Level.FINE, "addSiteDetails - ends");
		return addedCatg;
	}

	public void deleteQueuesAndQueueTechsDuringSiteEdit(APIRequest apiRequest, Long siteID, Map<String, FieldDiff> diff) throws Exception {
		// Acts only on a PUT whose diff shows the groups mode changing from "custom" to "refer".
		// In that case the site's own support groups and their technician links are removed. The
		// old and new settings must both contain a groups object, or getJSONObject throws.
		if(apiRequest.operation.getHttpMethod().equals("put")){
			if(diff.containsKey(SiteUtil.SETTINGS_CONSTANT)){
				if(((JSONObject) diff.get(SiteUtil.SETTINGS_CONSTANT).getOldValue()).getJSONObject(SiteUtil.GROUPS).get(MODE_KEY).equals("custom")){
					if(((JSONObject) diff.get(SiteUtil.SETTINGS_CONSTANT).getNewValue()).getJSONObject(SiteUtil.GROUPS).get(MODE_KEY).equals("refer")){
						Criteria c1 = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteID, QueryConstants.EQUAL);
						DataObject dataObject = ResourcesUtil.getInstance().get("QueueDefinition", c1);
						Iterator it = dataObject.getRows("QueueDefinition");
						while (it.hasNext()) {
							Row r = (Row) it.next();
							Criteria c2 = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), r.get("QUEUEID"), QueryConstants.EQUAL);
							try {
								// Each queue is deleted by itself with its failure ignored, so one
								// queue that cannot be removed does not stop the rest.
								ResourcesUtil.getInstance().delete(c1.and(c2));
							} catch (Exception e) {
							}
						}

						// Queues that survived the deletes above are flagged ISDELETED. This
						// update runs after the loop, so it only touches the remaining rows.
						UpdateQuery uquery = new UpdateQueryImpl("QueueDefinition");
						uquery.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "SITEID"),siteID, QueryConstants.EQUAL));
						uquery.setUpdateColumn("ISDELETED", true);
						ResourcesUtil.getInstance().update(uquery);
						SelectQuery subQuery = new SelectQueryImpl(Table.getTable("QueueDefinition"));
						subQuery.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
						subQuery.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteID, QueryConstants.EQUAL));
						DerivedColumn derivedColumn = new DerivedColumn("QUEUEID", subQuery);
						// Technician-to-queue rows are removed through a subquery over the site's
						// queue IDs, so any queue still present in QueueDefinition has its links
						// cleared.
						Criteria queueCriteria = new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), derivedColumn, QueryConstants.IN);
						DeleteQuery deleteQueuetech = new DeleteQueryImpl("Queue_Technician");
						deleteQueuetech.setCriteria(queueCriteria);
						DeleteUtil.executeDelete(deleteQueuetech);
					}
				}
			}
		}

	}
	public JSONObject getAllActiveSitesAsJson() throws Exception
	{
		   // Produces {"Sites":[{"id":…,"name":…}, …]} from the active-site map, in the map's
		   // iteration order.
		   Map siteList = ServiceDeskUtil.getInstance().getAllActiveSites();
	    	JSONObject jo = new JSONObject();
	        org.json.JSONArray ja = new org.json.JSONArray();

	        for (Object key:siteList.keySet()){
	        	Object value = siteList.get(key);
	            JSONObject item = new JSONObject();
	           	item.put("id",key);
	           	item.put("name",value);   //No I18N
	            ja.put(item);
	        }
            jo.put("Sites", ja);   //No I18N
	        return jo;
	}
	/**
     * Adds the site configuration settings rows of the new site in every portal.
     * @param siteId - id of the new site
     */
	public void addNewSiteToOtherPortals(Long siteId) throws Exception
	{
		// Under MDH, inserts the six default SiteConfigSettings rows for the new site into each
		// portal. Outside MDH it does nothing except log.
		logger.info("Adding new site to other portals");
		if(MDHSettings.getInstance().isMDHSetup()){
		Map helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames() ;
		Iterator itr = helpdeskDetails.keySet().iterator();
		DataObject dObjectNew = null;
		Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
		try {
			MDHThreadLocal.setUserSkipValidation(true);	
			while (itr.hasNext()) {
				Long HelpDeskID = (Long) itr.next();
				// Switches the thread-local context to each helpdesk so the add below is written
				// into that portal. The finally block reloads the caller's helpdesk and clears
				// skip-validation, even after a failure.
				MDHThreadLocal.loadHelpdeskDetails(HelpDeskID);
				Row rowObj = null;
				dObjectNew = DataAccessUtil.getInstance().constructDataObject();
				// Loops over IDs 2 to 8 without 5, giving rows for configs 2, 3, 4, 6, 7 and 8.
				// Config 3 is "custom" and refers to the site itself; the rest are "refer" with a
				// null reference.
				for (int i = 2; i <= 8; i++) {
					if (i != 5 ) {
						rowObj = new Row("SiteConfigSettings");
						rowObj.set("SITEID", siteId);
						rowObj.set("CONFIGID", i);
						if (3 == i) {
							rowObj.set("SETTINGDETAIL", "custom");
							rowObj.set("REFER_TO_SITE_ID", siteId);
						} else {
							rowObj.set("SETTINGDETAIL", "refer");
							rowObj.set("REFER_TO_SITE_ID", (Long) null);
						}
						dObjectNew.addRow(rowObj);
					}
				}
				// Each portal is inserted by its own add call. A failure in one portal stops the
				// loop, and portals already done keep their rows.
				ResourcesUtil.getInstance().add(dObjectNew);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskID);
			MDHThreadLocal.setUserSkipValidation(false);
		}
	}
		logger.info("Adding new site to other portals completed");
	}
	
	private Boolean usersPresentInGivenSites(Long siteID) throws Exception {
		// Checks for any user whose department belongs to the site. Range(0,1) fetches at most one
		// row, and the presence of the UserDepartment table in the result means at least one such
		// user exists.
		Criteria crt = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, QueryConstants.EQUAL);
		SelectQuery sqImpl = AdminSelectQueryUtil.getInstance().getUserSiteAssociation(crt);
		sqImpl.setRange(new Range(0,1));
		DataObject usersDO = DataAccessUtil.getInstance().get(sqImpl);
		if (usersDO.containsTable("UserDepartment")) {
			return true;
		}
		return false;
	}

	private Boolean isAssetAssociated(Long siteID) throws Exception {
		// Returns true if any Resources row has this SITEID. Only one row is fetched, since a
		// single match is enough.
		Criteria crt = new Criteria(Column.getColumn("Resources", "SITEID"), siteID, QueryConstants.EQUAL);
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
		sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sqImpl.setCriteria(crt);
		sqImpl.setRange(new Range(0,1));
		DataObject assetDO = DataAccessUtil.getInstance().get(sqImpl);
		if (assetDO.containsTable("Resources")) {
			return true;
		}
		return false;
	}

	private void updateUserSite(Long fromSiteID, Long toSiteID) throws Exception 
	{
		// Moves every user of the source site to a department of the same name in the target site.
		// A missing department is created through addDept. A null toSiteID matches departments
		// with no site, which is the default site.
		logger.info("Updating user department started");
		Criteria crt = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), fromSiteID, QueryConstants.EQUAL);
		DataObject usersDO = DataAccessUtil.getInstance().get(AdminSelectQueryUtil.getInstance().getUserSiteAssociation(crt));
		Criteria chgcrt = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), toSiteID, QueryConstants.EQUAL);
		DataObject chgusersDO = DataAccessUtil.getInstance().get("DepartmentDefinition", chgcrt);
		Iterator prevdeptIter = usersDO.getRows("DepartmentDefinition");
		while (prevdeptIter.hasNext()) {
			Row prevdept = (Row) prevdeptIter.next();
			// Names are matched with the criterion's case flag set to false, against departments
			// already loaded for the target site. A department created earlier in this loop is not
			// in that snapshot.
			Criteria deptCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), prevdept.get("DEPTNAME").toString(), QueryConstants.EQUAL, false);
			Long prevdeptId = (Long) prevdept.get("DEPTID");
			Row currdeptRow = chgusersDO.getRow("DepartmentDefinition", deptCrit);
			Long deptId;
			if (currdeptRow == null) {
			    logger.info("Department not found in the target site, creating a new department");
			    deptId = addDept(prevdept.get("DEPTNAME").toString(), toSiteID);
			}
			else {
			    deptId = new Long(currdeptRow.get("DEPTID").toString());
			}
			Iterator userDeptItr = usersDO.getRows("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "DEPTID"),
			prevdeptId, QueryConstants.EQUAL));
			ArrayList<Long> userList = new ArrayList<Long>();
			while (userDeptItr.hasNext()) {
				Row userDeptRow = (Row) userDeptItr.next();
				userList.add((Long) userDeptRow.get("USERID"));
			}
			// Users are moved in one bulk update API call per department. Under MDH the "orguser"
			// entity is updated; otherwise "user".
			if(userList.size() != 0) {
			    JSONObject inputData = new JSONObject();
                inputData.put("department", new JSONObject().put("id",deptId));
                String entityName = MDHSettings.getInstance().isMDHSetup() ? "orguser" : "user";
                APIRequest apiRequest = SDPAPIUtil.invokeBulkUpdateAPI(entityName, userList.toArray(new Long[userList.size()]), null, inputData, MDHThreadLocal.getUserId(), true, true, true, false, null,false,true);
                // Any non-success status in the API response throws, which aborts the move and so
                // the delete transaction.
                checkAPIResponse(apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONArray("response_status"));
			}
		}
		logger.info("Updating user department completed");
	}

    private void updateAssetSite(String[] siteIds, Long newSiteId) throws Exception 
    {
		// Reassigns the assets of each listed site to newSiteId. On IT helpdesks, it also moves
		// the site's licenses and migrates its SiteIPMapping entry.
		logger.info("Updating asset site started");
		logger.info("Modifyingsite association for asset started");
		// Assets of all listed sites are moved in one call, before the per-site license and IP
		// handling.
		AssetApiUtil.getInstance().modifySiteAssociation(siteIds, newSiteId);
		logger.info("Modifyingsite association for asset completed");
		for (int i = 0; i < siteIds.length; i++) {
			if(MDHSettings.getInstance().isITHelpdesk())			{
				logger.info("updateSiteChangeForLicenses started");
				updateSiteChangeForLicenses(Long.valueOf(siteIds[i]), newSiteId);
				logger.info("updateSiteChangeForLicenses completed");
				
				// IP mapping migration is best effort. Any exception in this block is logged as
				// SEVERE and swallowed, so the asset move and license moves still stand.
				try {
					// check site_ip_mapping
					SelectQuery autoSiteQ = new SelectQueryImpl(Table.getTable("SiteIPMapping"));
					autoSiteQ.addSelectColumn(Column.getColumn("SiteIPMapping", "ID"));
					autoSiteQ.addSelectColumn(Column.getColumn("SiteIPMapping", "SITEID"));
					autoSiteQ.addSelectColumn(Column.getColumn("SiteIPMapping", "IPADDRESS"));
					Criteria autoSiteC = new Criteria(Column.getColumn("SiteIPMapping", "SITEID"), Long.valueOf(Long.parseLong(siteIds[i])), QueryConstants.EQUAL);
					autoSiteQ.setCriteria(autoSiteC);
					DataObject dobCheck = DataAccessUtil.getInstance().get(autoSiteQ);

					// Only the first mapping row of the old site is used. It is deleted, and its
					// IP value is carried to the target site.
					if (dobCheck != null && dobCheck.containsTable("SiteIPMapping")) {
						Row autoSiteR = dobCheck.getFirstRow("SiteIPMapping");
						Long oldId = Long.parseLong(autoSiteR.get("ID").toString());
						String oldIP = autoSiteR.get("IPADDRESS").toString();
						
						// delete site_ip_mapping
						APIRequest delRequest = SDPAPIUtil.invokeDeleteAPI("site_ip_mapping", oldId, null, MDHThreadLocal.getUserId(), Boolean.valueOf(true),
								Boolean.valueOf(true), Boolean.valueOf(false), null);
						JSONObject delResponse = delRequest.er.getResultJSON(EntityOperation.DELETE);
						if (delResponse != null && delResponse.has("response_status")) {
							JSONObject rs = delResponse.optJSONObject("response_status");
							if (rs != null && rs.has("status") && "success".equals(rs.optString("status"))) {
								logger.log(Level.INFO, "site_ip_mapping removed for the site being deleted");
							} else {
								logger.log(Level.INFO, "unable to remove site_ip_mapping for the site being deleted");
							}
						}
						
						if (newSiteId != null) {
							APIRequest upRequest = null;
							JSONObject upResponse = null;
							JSONObject siteip = new JSONObject();
							// check site_ip_mapping for the newly associated site
							SelectQuery autoSiteQ2 = new SelectQueryImpl(Table.getTable("SiteIPMapping"));
							autoSiteQ2.addSelectColumn(Column.getColumn("SiteIPMapping", "ID"));
							autoSiteQ2.addSelectColumn(Column.getColumn("SiteIPMapping", "SITEID"));
							autoSiteQ2.addSelectColumn(Column.getColumn("SiteIPMapping", "IPADDRESS"));
							Criteria autoSiteC2 = new Criteria(Column.getColumn("SiteIPMapping", "SITEID"), newSiteId, QueryConstants.EQUAL);
							autoSiteQ2.setCriteria(autoSiteC2);
							DataObject dobCheck2 = DataAccessUtil.getInstance().get(autoSiteQ2);
							
							if (dobCheck2 != null && dobCheck2.containsTable("SiteIPMapping")) {
								Row autoSiteR2 = dobCheck2.getFirstRow("SiteIPMapping");
								Long oldId2 = Long.parseLong(autoSiteR2.get("ID").toString());
								String oldIP2 = autoSiteR2.get("IPADDRESS").toString();
								// When the target already has a mapping, the two IP values are
								// joined with a comma, old site first. Example: old "A" and target
								// "B" become "A,B" on the target's row.
								siteip.put("ipaddress", oldIP+","+oldIP2);
								siteip.put("id", oldId2);
								upRequest = SDPAPIUtil.invokeUpdateAPI("site_ip_mapping", oldId2, null, siteip, MDHThreadLocal.getUserId(),
										Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), null, Boolean.valueOf(false),Boolean.FALSE);
							} else {
								// there is no entry for the new site, so add one with the old ip
								siteip.put("ipaddress", oldIP);
								JSONObject site = new JSONObject();
								site.put("id", newSiteId);
								// With no mapping on the target, a new one is added that holds
								// only the old site's IP value and is linked to the target site.
								siteip.accumulate("site", site);
								upRequest = SDPAPIUtil.invokeAddAPI("site_ip_mapping", null, siteip, MDHThreadLocal.getUserId(), 
										Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), null, Boolean.valueOf(false),Boolean.FALSE);
							}
							
							if (!SDPAPIUtil.isAPICallSuccessfull(upRequest)) {
								logger.log(Level.SEVERE, "Failed to add/update site_ip_mapping for the newly associated site");
							} else {
								logger.info("site_ip_mapping added/updated for the newly associated site");
							}
						}
					} else {
						logger.log(Level.INFO, "site_ip_mapping is not present for the site being deleted");
					}
					
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Failed to Hanlde site_ip_mapping entity migration during Site delete", e);
				}
				
			}	
		}
		logger.info("Updating asset site completed");
	}


	private void checkAPIResponse(JSONArray response) throws Exception {
		// Every status entry must report "success". The first failing entry throws, using its
		// first message when there is one, so later entries are not checked.
		for (int i = 0; i < response.length(); i++) {
			JSONObject temp = response.getJSONObject(i);
			if (temp.has("status") && temp.getString("status").equals("success")) {
				continue;
			} else {
				if (temp.has("messages")) {
					logger.severe("Failed during updating user's department" + temp.getJSONArray("messages").get(0).toString());
					throw new Exception(temp.getJSONArray("messages").get(0).toString());
				} else {
					logger.severe("Failed during updating user's department");
					throw new Exception("Failed during updating user's department");
				}
			}
		}

	}
	
	public HashMap<String, Object> validateAndModifyInputToEntityMovementHashMap(JSONObject inputJSON, Long[] ids) throws Exception
	{
		// Returns the movement input keyed by site ID string, plus "update_site_related_entities"
		// and "update_portal_user_criteria". The ID_/NAME_ sets that fill
		// convertedJSONInputToCriteria are used only to check that the referenced sites exist.
		HashMap<String, Object> convertedJSONInputToCriteria = new HashMap<>();
		HashMap<String, Object> inputMap = new HashMap<>();
		if(inputJSON !=null)
		{
			if(inputJSON.has("update_site_referring_configurations") && !ServiceDeskUtil.getInstance().isAssetBuild()) //ensuring the input is having the update_site_referring_configurations
			{
				int site_id_count = 0;
				JSONArray configMovement = inputJSON.getJSONArray("update_site_referring_configurations");
				for(int i=0; i< configMovement.length(); i++)
				{
					JSONObject site_referring_configurations = (JSONObject) configMovement.get(i);
					boolean hasSiteIDInInput = site_referring_configurations.has("id") ? true: false;
					// A configuration entry without an "id" is paired with the site at the same
					// position in ids, so such entries must follow the order of ids.
					String inputSiteID = hasSiteIDInInput ? site_referring_configurations.get("id").toString(): ids[i].toString();
					if(hasSiteIDInInput)
					{
						site_id_count++;
						// The "id" is removed once it has been read, so the stored entry holds
						// only the movement keys that getSiteSpecificInput later merges.
						site_referring_configurations.remove("id");
					}
					genarateInputValidatorHashMap("update_site_referring_configurations", site_referring_configurations, convertedJSONInputToCriteria, inputSiteID);
					inputMap.put(inputSiteID, site_referring_configurations);
				}
				//when only a single site is deleted, site id is optional
				//otherwise site id must be mentioned in all the configurations or in none of them
				if(ids.length != 1 && ((site_id_count !=0 && (site_id_count != configMovement.length())) || (site_id_count == 0 && configMovement.length() != ids.length)))
				{
					throw new SDPAPIException(4001,new JSONObject().put("INVALID_INPUT", (site_id_count!=0)?"site id should be mentioned in all the move_site_referring_configurations json":"number of site and size of move_site_referring_configurations is not same"));
				}
			}
			if(inputJSON.has("update_site_related_entities")) //update_site_related_entities
			{
				JSONObject site_related_entities = inputJSON.getJSONObject("update_site_related_entities");
				genarateInputValidatorHashMap("update_site_related_entities", site_related_entities, convertedJSONInputToCriteria, null);
				inputMap.put("update_site_related_entities", site_related_entities);
			}
			if(inputJSON.has("update_portal_user_criteria") && !ServiceDeskUtil.getInstance().isAssetBuild()) //update_portal_user_criteria
			{
				JSONObject portalUserCriteria = inputJSON.getJSONObject("update_portal_user_criteria");
				genarateInputValidatorHashMap("update_portal_user_criteria", portalUserCriteria, convertedJSONInputToCriteria, null);
				// An empty portal criteria object is validated but left out of the result, so it
				// later counts as missing input.
				if(portalUserCriteria.length() != 0)
				{
					inputMap.put("update_portal_user_criteria", portalUserCriteria);
				}
			}
		}
		if(convertedJSONInputToCriteria.size() != 0)
		{
			// Database checks run only when some site ID, site name or department ID was
			// collected.
			validateInput(convertedJSONInputToCriteria, ids);
		}
		return inputMap;
	}
	
	private void validateInput(HashMap<String, Object> convertedJSONInputToCriteria, Long[] ids) throws Exception
	{		
		// All supplied IDs and names are fetched in one query restricted to active sites that are
		// not being deleted. Each key is then checked in memory against that one result.
		Criteria idAttributeCriteria = getInputSiteIDs(convertedJSONInputToCriteria);
		Criteria nameAttributeCriteria = getInputSiteNames(convertedJSONInputToCriteria);
		DataObject siteDO = getBaseSiteDOForDelete(ids, idAttributeCriteria.or(nameAttributeCriteria));
		validateAttributes(siteDO, convertedJSONInputToCriteria);
	}
	
	private void validateAttributes(DataObject siteDO, HashMap<String, Object> convertedJSONInputToCriteria) throws Exception
	{		
		// Department IDs are checked first. After that each key is checked by prefix. The
		// "ID_refer" and "NAME_refer" tests must come before the plain "ID_" and "NAME_" tests,
		// because those would also match.
		handleSpecialCases(convertedJSONInputToCriteria);
		for(String key : convertedJSONInputToCriteria.keySet())
		{
			if(key.startsWith("ID_"+"refer")) //ID_referHolidaysFromSite,ID_referTechnicianGroupSlaFromSite
			{
				HashSet<Long> setID = (HashSet<Long>) convertedJSONInputToCriteria.get(key);
				validateReferringInputID(siteDO, key, setID);
			}
			else if(key.startsWith("NAME_"+"refer")) //NAME_referHolidaysFromSite,NAME_referTechnicianGroupSlaFromSite
			{
				validateReferringInputName(siteDO, key, convertedJSONInputToCriteria);
			}
			else if(key.startsWith("ID_")) // all the other site id inputs
			{
				HashSet<Long> setID = (HashSet<Long>) convertedJSONInputToCriteria.get(key);
				// The number of matched organizations must equal the set size. Any ID that is
				// unknown, inactive or part of the deletion reduces the count and raises 4001
				// naming the key.
				if(siteDO.getDataObject("SDOrganization", getInputIDCriteria(setID)).size("SDOrganization") != setID.size())
				{
					throw new SDPAPIException(4001, key);
				}
			}
			else if(key.startsWith("NAME_")) // all the other site name inputs
			{
				HashSet<String> setName = (HashSet<String>) convertedJSONInputToCriteria.get(key);
				if(siteDO.getDataObject("SDOrganization", getInputNameCriteria(setName)).size("SDOrganization") != setName.size())
				{
					throw new SDPAPIException(4001, key);
				}
			}
		}
	}
	
	private void validateReferringInputName(DataObject siteDO, String key, HashMap<String, Object> convertedJSONInputToCriteria) throws Exception
	{
		// Checks that every name matched a candidate site, then turns the matched rows into
		// ORG_IDs and applies the same config check as for IDs.
		HashSet<String> setName = (HashSet<String>) convertedJSONInputToCriteria.get(key);
		DataObject tempDO = siteDO.getDataObject("SDOrganization", getInputNameCriteria(setName));
		if(tempDO.size("SDOrganization") == setName.size())
		{
			HashSet<Long> setID = new HashSet<>();
			Iterator itr = tempDO.getRows("SDOrganization");
			while(itr.hasNext())
			{
				setID.add((Long)((Row)itr.next()).get("ORG_ID"));
				validateReferringInputID(siteDO, key, setID);
			}
		}
		else
		{
			throw new SDPAPIException(4001, key);
		}
	}
	
	private void validateReferringInputID(DataObject siteDO, String key, HashSet<Long> setID) throws Exception
	{
		// Each referenced site must have a SiteConfigSettings row for the relevant config. Keys
		// containing "holiday" use config 2; all others use config 4.
		Long[] siteIDs = new Long[setID.size()];
		setID.toArray(siteIDs);
		Criteria baseCriteria = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"),siteIDs,QueryConstants.IN);
		//if config is 4 then it is tech group sla, if it's 2 then holidays.
		Object configID = 4;
		if(key.toLowerCase().contains("holiday")) 
		{
			configID = 2;
		}
		baseCriteria = baseCriteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configID, QueryConstants.EQUAL));
		// getBaseSiteDOForDelete joins only config rows whose mode is not "refer". A site that
		// itself refers elsewhere therefore has no row and cannot become the new reference.
		DataObject siteconfigDO = siteDO.getDataObject("SiteConfigSettings", baseCriteria);
		if(siteconfigDO.size("SiteConfigSettings") != siteIDs.length)
		{
			throw new SDPAPIException(4001, key);
		}
	}
	
	private void handleSpecialCases(HashMap<String, Object> convertedJSONInputToCriteria) throws Exception
	{
		DataObject deptDO;
		// The department IDs from the portal user criteria must all exist and not be deleted.
		HashSet<Long> deptSetID = (HashSet<Long>) convertedJSONInputToCriteria.get("DeptID_updatePortalUserCriteria");
		if(deptSetID != null)
		{
			Long[] deptIDs = new Long[deptSetID.size()];
			deptSetID.toArray(deptIDs);
			Criteria deptIDCriteria = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptIDs,QueryConstants.IN);
			SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
			// A COUNT over DEPTID is aliased back to DepartmentDefinition.DEPTID, so getFirstValue
			// reads the count. Example: three IDs with one deleted give a count of 2, not 3, so
			// 4001 is raised.
			Column countColumn = Column.getColumn("DepartmentDefinition","DEPTID").count();
			countColumn.setColumnName("DEPTID"); 
			countColumn.setTableAlias("DepartmentDefinition");
			sqImpl.addSelectColumn(countColumn);
			sqImpl.setCriteria(deptIDCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),false,QueryConstants.EQUAL)));
			deptDO = DataAccessUtil.getInstance().get(sqImpl);
			Object count = deptDO.getFirstValue("DepartmentDefinition","DEPTID");
			if((Integer)count != deptIDs.length)
			{
				throw new SDPAPIException(4001, "DeptID_updatePortalUserCriteria");
			}
		}
	}
	
	private Criteria getInputSiteIDs(HashMap<String, Object> convertedJSONInputToCriteria)
	{
		// Unions every set whose key starts with "ID_", including the "ID_refer" sets, into one IN
		// criterion on ORG_ID.
		HashSet<Long> setID = new HashSet<>();
		for(String key : convertedJSONInputToCriteria.keySet())
		{
			if(key.startsWith("ID_"))
			{
				setID.addAll((HashSet<Long>) convertedJSONInputToCriteria.get(key));
			}
		}
		return getInputIDCriteria(setID);
	}
	
	private Criteria getInputSiteNames(HashMap<String, Object> convertedJSONInputToCriteria)
	{
		// Unions every "NAME_" set. Returns null when no names were supplied.
		HashSet<String> setName = new HashSet<>();
		for(String key : convertedJSONInputToCriteria.keySet())
		{
			if(key.startsWith("NAME_"))
			{
				setName.addAll((HashSet<String>) convertedJSONInputToCriteria.get(key));
			}
		}
		if(setName.size() != 0)
		{
			return getInputNameCriteria(setName);
		}
		return null;
	}
	
	//base criteria for the site delete queries
	private Criteria getBaseCriteriaForSiteDelete(Long[] ids) throws Exception
	{
		// Candidate targets are active sites outside the deletion set, so a site being deleted
		// cannot be chosen as the destination of its own entities.
		Criteria baseCriteria = new Criteria(Column.getColumn("SiteDefinition","ISDELETED"),false,QueryConstants.EQUAL);
		baseCriteria = baseCriteria.and(new Criteria(Column.getColumn("SiteDefinition","SITEID"),ids,QueryConstants.NOT_IN));
		return baseCriteria;
	}
	
	private void genarateInputValidatorHashMap(String inputName, JSONObject inputJSON, HashMap<String, Object> convertedJSONInputToCriteria, String inputSiteID) throws Exception
	{
		// The bridge class is loaded by reflection and only outside asset builds. The two branches
		// that use it are reached only for inputs that the caller already skips in asset builds.
		AeSdpBridgeInterface aeSdpBridgeInterface=null;
		if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
			aeSdpBridgeInterface = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		}
		if(inputName.equals("update_portal_user_criteria"))
		{
			aeSdpBridgeInterface.validatePortalUserCriteria(inputJSON, convertedJSONInputToCriteria);
		}
		else if(inputName.equals("update_site_referring_configurations"))
		{
			aeSdpBridgeInterface.fetchSiteReferringConfigsSiteForValidation(inputJSON, convertedJSONInputToCriteria,inputSiteID);
		}
		else if(inputName.equals("update_site_related_entities"))
		{
			fetchSiteRelatedEntitesSiteForValidation(inputJSON, convertedJSONInputToCriteria);
		}
	}
	
	private Criteria getInputIDCriteria(HashSet<Long> setID)
	{
		// IN criterion on SDOrganization.ORG_ID. An empty set produces an empty value array.
		Long[] siteIDs = new Long[setID.size()];
		setID.toArray(siteIDs);
		return new Criteria(Column.getColumn("SDOrganization","ORG_ID"),siteIDs,QueryConstants.IN);
	}
	
	private Criteria getInputNameCriteria(HashSet<String> setName)
	{
		// Names are matched with the case flag set to false; updateNameAndIDFromSiteObject has
		// already lowercased them.
		String[] siteNames = new String[setName.size()];
		setName.toArray(siteNames);
		return new Criteria(Column.getColumn("SDOrganization","NAME"),siteNames,QueryConstants.IN, false);
	}
	public void updateNameAndIDFromSiteObject(HashSet<Long> setID, HashSet<String> setName, JSONObject siteObject)
	{
		// optLong returns 0 when "id" is absent. An id of -1 means "no site" and is not validated.
		// With id 0 the name is used instead, lowercased: {"name":"HQ"} adds "hq".
		Long siteID = siteObject.optLong("id");
		String siteName = siteObject.optString("name");
		if(siteID != 0l)
		{
			if(siteID != -1l)
			{
				setID.add(siteID);
			}
		}
		else if(!siteName.equals(""))
		{
			setName.add(siteName.toLowerCase());
		}
	}
	
	private void fetchSiteRelatedEntitesSiteForValidation(JSONObject inputJSON, HashMap<String, Object> convertedJSONInputToCriteria) throws Exception
	{
		// Each movement key (move_user_to, move_asset_to and so on) must map to a site object.
		// Empty objects are skipped here and are reported as missing later by
		// validateSiteForDeletionAndSanitizeInput.
		Iterator keys =  inputJSON.keys(); //move_user_to,move_asset_to,move_template_to,move_pm_task_to,...
		HashSet<Long> setID = new HashSet<>();
		HashSet<String> setName = new HashSet<>();
		while(keys.hasNext())
		{
			JSONObject siteObject = (JSONObject) inputJSON.get((String)keys.next());
			if(siteObject.length()!=0)
			{
				updateNameAndIDFromSiteObject(setID, setName, siteObject);
			}
		}
		if(setID.size() != 0)
		{
			convertedJSONInputToCriteria.put("ID_validateSiteRelatedEntities",setID);
		}
		if(setName.size() != 0)
		{
			convertedJSONInputToCriteria.put("NAME_validateSiteRelatedEntities",setName);
		}
	}
	
	public void preprocessSiteDelete(APIRequest apiRequest, HashMap<String, Object> entityMovementHashMap) throws Exception
	{
		logger.info("preprocessSiteDelete started");
		// The site comes from the API request, so the same map prepared for a bulk delete is
		// reduced to this site's part.
		Long siteID = apiRequest.inputData.getCurrentEntityID();
		JSONObject entityMovement = getSiteSpecificInput(entityMovementHashMap, siteID);
		boolean success = false;
		try
		{
			// Validation and every entity move run in one transaction, so a failed move undoes the
			// moves made before it.
			apiRequest.beginTxn(); // NO I18N
			validateSiteForDeletionAndSanitizeInput(siteID, entityMovement);
			performEntityMovement(siteID, entityMovement);
			apiRequest.commitTxn(); // NO I18N
			success = true;
		}
		catch(Exception e)
		{
			logger.severe("Exception in preprocessSiteDelete: " + e.getMessage()); // NO I18N
			e.printStackTrace();
			throw e;
		}
		finally
		{	
			// Portal user criteria and MDH SiteAssociation cleanup run only after a successful
			// commit and outside the transaction. On failure, endTxn closes the transaction
			// without commit.
			if(success)
			{
				if(entityMovement.has("update_portal_user_criteria"))
				{
					updatePortalUserCriteria(entityMovement.get("update_portal_user_criteria"));
				}
				if(MDHSettings.getInstance().isMDHSetup() && MDHUsers.getInstance().isUserContainsRole("SDAdmin")) 
				{
					removeEntityFromSiteAssociation(siteID);
				}
			}
			else
			{
				apiRequest.endTxn(); //NO I18N
			}
		}
		logger.info("preprocessSiteDelete completed");
	}
	
	private JSONObject getSiteSpecificInput(HashMap<String, Object> entityMovementHashMap, Long siteID) throws Exception
	{
		// Builds one site's movement input. Shared related-entity moves go in first. This site's
		// configuration moves then overwrite any key with the same name, and the portal user
		// criteria goes last.
		JSONObject entityMovement = new JSONObject();
		if(entityMovementHashMap.containsKey("update_site_related_entities"))
		{
			JSONObject tempEntityMovement = (JSONObject) entityMovementHashMap.get("update_site_related_entities");
			Iterator<String> keys = tempEntityMovement.keys();
			while(keys.hasNext())
			{
				String key = keys.next();
				entityMovement.put(key, tempEntityMovement.get(key));
			}
		}
		if(entityMovementHashMap.containsKey(siteID.toString()))
		{
			JSONObject configMovement = (JSONObject) entityMovementHashMap.get(siteID.toString());
			Iterator<String> keys = configMovement.keys();
			while(keys.hasNext())
			{
				String key = keys.next();
				entityMovement.put(key, configMovement.get(key));
			}
		}
		if(entityMovementHashMap.containsKey("update_portal_user_criteria"))
		{
			entityMovement.put("update_portal_user_criteria", entityMovementHashMap.get("update_portal_user_criteria"));
		}
		return entityMovement;
	}
	
	private void validateSiteForDeletionAndSanitizeInput(Long siteID, JSONObject entityMovement) throws Exception
	{	
		logger.info("validateSiteForDeletionAndSanitizeInput started");
		// Each association the site really has must have a non-empty movement instruction. Keys
		// that have no matching association are removed from the input.
		JSONObject siteReferringAndAssociatedEntities = getSiteReferringAndAssociatedEntities(siteID);
		JSONArray associatedEntities = (siteReferringAndAssociatedEntities.has("associated_entities"))? siteReferringAndAssociatedEntities.getJSONArray("associated_entities") : new JSONArray();
		JSONObject referringConfigs = (siteReferringAndAssociatedEntities.has("configurations_being_referred_by_other_sites"))? siteReferringAndAssociatedEntities.getJSONObject("configurations_being_referred_by_other_sites"): new JSONObject();
				
		// A copy is made so the referred configuration names and the portal criteria marker can be
		// added without changing the original list, which is returned in the 4005 error.
		JSONArray tempAssociatedEntities = new JSONArray(associatedEntities.toString());
		// adding the referred configurations and the portal user criteria to the list
		Iterator<String> keys = referringConfigs.keys();
		while(keys.hasNext())
		{
			Object configName = keys.next();
			// The "name" entry in the referring-configurations object is not a configuration, so
			// it is skipped.
			if(!configName.equals("name"))
			{
				tempAssociatedEntities.put(configName); 
			}
		}
		if(siteReferringAndAssociatedEntities.has("portal_user_criteria"))
		{
			tempAssociatedEntities.put("portal_user_criteria");
		}
		Map<String, String> SITEASSOCIATION_KEYMAPPING = getSiteAssociation_keyMapping();
		
		List<String> list = new ArrayList<>();
		keys = entityMovement.keys();
		while(keys.hasNext())
		{
			list.add(keys.next()); // all the keys
		}	
		
		for(int i=0;i<tempAssociatedEntities.length();i++)
		{
			String entityMovementName = SITEASSOCIATION_KEYMAPPING.get(tempAssociatedEntities.get(i));
			// A missing or empty move for any association raises 4005, carrying the full
			// association report. Example: associations ["users","asset"] with only move_user_to
			// given fails on move_asset_to.
			if(!entityMovement.has(entityMovementName) || entityMovement.getJSONObject(entityMovementName).length() == 0)
			{
				logger.severe("Exception in validateSiteForDeletionAndSanitizeInput: " + entityMovementName + " is not present in the input"); // NO I18N
				throw new SDPAPIException(4005, siteReferringAndAssociatedEntities);
			}
			else 
			{
				list.remove(entityMovementName);
			}
		}
		
		//sanitizing input
		keys = list.iterator();
		while(keys.hasNext())
		{
			// Example: with only "users" associated, an input with move_user_to and move_asset_to
			// keeps only move_user_to, so no move runs for entities the site does not have.
			entityMovement.remove(keys.next());
		}
		logger.info("validateSiteForDeletionAndSanitizeInput completed");
	}
	
	private JSONObject getSiteReferringAndAssociatedEntities(Long siteID) throws Exception
	{
		logger.info("getSiteReferringAndAssociatedEntities started");
		AeSdpBridgeInterface aeSdpBridgeInterface = null;   
		if(!ServiceDeskUtil.getInstance().isAssetBuild()) 
		{
		    aeSdpBridgeInterface = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); // NO OUTPUTENCODING
		}
		JSONArray associatedEntity = new JSONArray();
		JSONObject referringEntity = null;
		JSONObject portalUserCriteria = null;
		// An MDH org admin sees only whether users belong to the site. Everyone else must be
		// SDAdmin, or SDAccountAdmin under an MSP license, otherwise 4002 is raised.
		if(MDHSettings.getInstance().isMDHSetup() && MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin"))
		{
			if(usersPresentInGivenSites(siteID))
			{
				associatedEntity.put("users");
			}
		}
		else
		{
			if (!MDHUsers.getInstance().isUserContainsRole("SDAdmin") && !(ServiceDeskUtil.isMSPLicense() && MDHUsers.getInstance().isUserContainsRole("SDAccountAdmin"))) 
			{
				throw new SDPAPIException(4002);
			}
			if(aeSdpBridgeInterface != null)
			{
				if(MDHSettings.getInstance().isMDHSetup())
				{
					// Portal user criteria usage is collected only under MDH and when the bridge
					// is available.
					portalUserCriteria = aeSdpBridgeInterface.inActiveEntityUsedInPortalCriteria();
				}
			}
			associatedEntity = getSiteAssociatedEntities(siteID, aeSdpBridgeInterface);
			referringEntity = getSiteReferringEntities(siteID, aeSdpBridgeInterface);
		}
		logger.info("getSiteReferringAndAssociatedEntities completed");
		return getFinalJSON(associatedEntity, referringEntity,portalUserCriteria);
	}
	
	private JSONArray getSiteAssociatedEntities(Long siteID, AeSdpBridgeInterface aeSdpBridgeInterface) throws Exception
	{
		JSONArray associatedEntity = new JSONArray();
		// An asset or an IP mapping on the site is reported as one "asset" association, because
		// updateAssetSite moves both.
		if(isAssetAssociated(siteID) || isSiteIpMapped(siteID)) //checking whether an asset or an ip mapping is associated with the site
		{
			associatedEntity.put("asset");
		}
		if(aeSdpBridgeInterface!=null)
		{
			if(aeSdpBridgeInterface.isRequestTemplateAssociated(siteID))
			{
				associatedEntity.put("request_template");
			}
			if(aeSdpBridgeInterface.isPMTaskAssociated(siteID))
			{
				associatedEntity.put("pm_task");
			}
		}
		// Outside MDH, users are reported here. Under MDH an org admin gets the user check in
		// getSiteReferringAndAssociatedEntities instead.
		if(!MDHSettings.getInstance().isMDHSetup() && usersPresentInGivenSites(siteID))
		{
			associatedEntity.put("users");
		}
		return associatedEntity;
	}
	
	private JSONObject getSiteReferringEntities(Long siteID, AeSdpBridgeInterface aeSdpBridgeInterface) throws Exception
	{
		// Returns null in asset builds, where no bridge is loaded. getFinalJSON and
		// checkSiteAssociationInAllPortals both accept null.
		JSONObject referringEntity = null;
		if(aeSdpBridgeInterface != null)
		{
			referringEntity = aeSdpBridgeInterface.siteReferringEntities(siteID);
		}
		return referringEntity;
	}
	
	private JSONObject getFinalJSON(JSONArray associatedEntity,JSONObject referringEntity, JSONObject portalUserCriteria)throws Exception
	{
		// Empty or null parts are omitted, so a site with no associations yields {} and validation
		// asks for no movement keys.
		JSONObject finalJSON = new JSONObject();
		if(associatedEntity.length() != 0)
		{
			finalJSON.put("associated_entities",associatedEntity);
		}
		if(referringEntity != null && referringEntity.length() != 0)
		{
			finalJSON.put("configurations_being_referred_by_other_sites",referringEntity);
		}
		if(portalUserCriteria != null && portalUserCriteria.length() !=0)
		{
			finalJSON.put("portal_user_criteria",portalUserCriteria);
		}
		return finalJSON;
	}
	
	private Map<String, String> getSiteAssociation_keyMapping() throws Exception
	{
		// Maps an association name from the report to the input key that must carry its
		// destination. Example: "holidays" needs "refer_referring_holidays_from".
		Map<String, String> SITEASSOCIATION_KEYMAPPING = new HashMap<>();
		SITEASSOCIATION_KEYMAPPING.put("users", "move_user_to");
		SITEASSOCIATION_KEYMAPPING.put("asset", "move_asset_to");
		SITEASSOCIATION_KEYMAPPING.put("request_template", "move_template_to");
		SITEASSOCIATION_KEYMAPPING.put("pm_task", "move_pm_task_to");
		SITEASSOCIATION_KEYMAPPING.put("holidays", "refer_referring_holidays_from");
		SITEASSOCIATION_KEYMAPPING.put("tech_group_sla", "refer_referring_tech_group_sla_from");
		SITEASSOCIATION_KEYMAPPING.put("portal_user_criteria", "update_portal_user_criteria");
		return SITEASSOCIATION_KEYMAPPING;
	}
	
	
	private void performEntityMovement(Long siteID, JSONObject entities) throws Exception
	{
		// SDPAPIException passes through unchanged. Any other failure is wrapped as 4004 with its
		// message, so the API reports a structured error.
		try
		{
			Iterator<String> keys = entities.keys();
			while(keys.hasNext())
			{
				String key = keys.next();
				performEntityMovement(key, entities.get(key), siteID);
			}
		}
		catch(SDPAPIException e)
		{
			logger.severe("Exception in performEntityMovement: " + e.getMessage()); // NO I18N
			throw e;
		}
		catch(Exception e)
		{
			throw new SDPAPIException(4004, "Failed to perform entity Movement. Exception:" + e.getMessage()); // NO I18N
		}
	}
	
	private void removeEntityFromSiteAssociation(Long siteID) throws Exception
	{
		// Removes SiteAssociation rows for the site in the current context. preprocessSiteDelete
		// calls it only for an MDH SDAdmin after the moves commit.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SiteAssociation", "ASSOCIATED_SITEID"), siteID,QueryConstants.EQUAL));
	}
	
	private void performEntityMovement(String entityMovementKey, Object entityMovementValue, Long fromSiteID) throws Exception
	{
		logger.info("performEntityMovement started");
		// Portal user criteria is not an entity move; preprocessSiteDelete applies it after
		// commit.
		if(entityMovementKey.equals("update_portal_user_criteria"))
		{
			return;
		}
		// optLong returns 0 when "id" is absent, and the site is then looked up by name; an
		// unknown name throws. An id of -1 becomes null, meaning the entities move to no site.
		Long toSiteID = ((JSONObject)entityMovementValue).optLong("id");
		String siteName = ((JSONObject)entityMovementValue).optString("name");
		if(toSiteID == 0L) //implies, site.id is not mentioned
		{
			if(siteName != null)
			{
				toSiteID = ServiceDeskUtil.getInstance().getSiteId(siteName);
				if(toSiteID == null)
				{
					throw new Exception("Given Site is not Present in the Application"); // NO I18N
				}
			}
		}
		else if(toSiteID == -1L) //implies, site.id is -1
		{
			toSiteID = null;
		}
		// Asset and user moves are handled here. Every other key goes to the bridge's
		// moveEntityToAnotherSite, and asset builds reject such keys.
		if(entityMovementKey.equals("move_asset_to"))
		{
			updateAssetSite(new String[]{fromSiteID.toString()}, toSiteID);
		}
		else if(entityMovementKey.equals("move_user_to"))
		{
			updateUserSite(fromSiteID, toSiteID);
		}
		else
		{
			if(ServiceDeskUtil.getInstance().isAssetBuild())
			{
				logger.severe("Exception in performEntityMovement");
				throw new Exception("Wrong Input, Mentioned Entity movement is not possible ");
			}
			AeSdpBridgeInterface aeSdpBridgeInterface = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); // NO OUTPUTENCODING
			logger.info("moveEntityToAnotherSite started");
			aeSdpBridgeInterface.moveEntityToAnotherSite(entityMovementKey, fromSiteID, toSiteID);
			logger.info("moveEntityToAnotherSite completed");
		}
		logger.info("performEntityMovement completed");
	}
	
	private void updatePortalUserCriteria(Object entityMovementValue) throws Exception 
	{
		logger.severe("updatePortalUserCriteria started.");
		if(!ServiceDeskUtil.getInstance().isAssetBuild())
		{
			AeSdpBridgeInterface aeSdpBridgeInterface = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); // NO OUTPUTENCODING
			aeSdpBridgeInterface.updatePortalUserCriteria((JSONObject) entityMovementValue);
			logger.info("updatePortalUserCriteria completed.");
		}
		else
		{
			logger.severe("Exception in updatePortalUserCriteria");
			throw new Exception("Wrong Input, Mentioned Entity movement is not possible ");
		}
	}
	
	public void handleSiteDelete(APIRequest apiRequest, EntityMessages messages) throws Exception
	{
		// Outside MDH the site is deleted directly. Under MDH, handlePendingAssociation first
		// decides whether the hard delete may go ahead.
		Boolean isESMSetUp = MDHSettings.getInstance().isMDHSetup();
		Long siteID = apiRequest.inputData.getCurrentEntityID();
		Boolean canProceedForDeletion = true;
		if(isESMSetUp)
		{
			canProceedForDeletion = handlePendingAssociation(apiRequest, siteID, messages);
		}
		if(canProceedForDeletion)
		{
			try 
			{
				apiRequest.beginTxn(); // NO I18N
				// Hard delete inside its own transaction.
				deleteSite(siteID);
				apiRequest.commitTxn(); // NO I18N
			} 
			catch (DataAccessException daex) 
			{
				apiRequest.endTxn(); // NO I18N
				// site still referenced elsewhere: mark it as deleted instead
				if (!(MDHUsers.getInstance().isUserContainsRole("SDAdmin") && MDHSettings.getInstance().isMDHSetup()) && 
                        (daex.getErrorCode() == 1016 || daex.getMessage().toLowerCase().contains("foreign"))) { //No I18N
					// When the database refuses the delete, detected by error code 1016 or
					// "foreign" in the message, the site is only marked deleted and an INFO 4005
					// message with the site name is added. An MDH SDAdmin gets the exception
					// instead.
					markSiteAsDeleted(siteID);
					JSONObject returnJSON = new JSONObject();
					returnJSON.put("message", SDResourceBundle.getI18nMsg("sdp.admin.site.deletesite.failure.referenced"));
					returnJSON.put("name",ServiceDeskUtil.getInstance().getSiteName(siteID));
					messages.addMessageObject(MessageType.INFO, 4005, returnJSON);
				}
				else
				{
					throw daex;
				}
			}
			finally
			{
				// endTxn also runs here after the catch block called it, so the transaction is
				// closed whichever path was taken.
				apiRequest.endTxn(); // NO I18N
			}
		}
		else if(isESMSetUp && MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin"))
		{
			// make site as inactive in current portal
			markSiteAsDeleted(siteID);
		}
	}
	
	private Boolean handlePendingAssociation(APIRequest apiRequest, Long siteID, EntityMessages messages) throws Exception {
		// An MDH SDAdmin may hard delete only when no portal has a SiteAssociation row for the
		// site. Other non-org-admin MDH users get 4002; org admins get the full per-portal scan.
		if(MDHUsers.getInstance().isUserContainsRole("SDAdmin") && MDHSettings.getInstance().isMDHSetup()) {
			Boolean siteAssociationPresent = doesSiteAssociationPresentInOtherPortals(siteID);
			return !siteAssociationPresent; // if true should return false 
		} else if(!MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()) { // not support in under portal
			throw new SDPAPIException(4002);
		}
		return checkSiteAssociationInAllPortals(apiRequest,siteID, messages);
	}
	
	private Boolean doesSiteAssociationPresentInOtherPortals(Long siteID) throws Exception
	{
		// Reads SiteAssociation across all helpdesks, and returns true if any row names the site.
		DataObject dob = MDHSettings.getInstance().getAllHelpdeskData("SiteAssociation",new Criteria(Column.getColumn("SiteAssociation", "ASSOCIATED_SITEID"), siteID, QueryConstants.EQUAL));
		if(dob.containsTable("SiteAssociation"))
		{
			return true;
		}
		return false;
	}
	
	private Boolean checkSiteAssociationInAllPortals(APIRequest apiRequest, Long siteID, EntityMessages messages) throws Exception
	{
		AeSdpBridgeInterface aeSdpBridgeInterface = null;
	    if(!ServiceDeskUtil.getInstance().isAssetBuild()){
	        aeSdpBridgeInterface = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();  // NO OUTPUTENCODING
	    }
		JSONObject siteAssociationHashMap = new JSONObject();
	    Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		try
		{
			DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
			MDHThreadLocal.setUserSkipValidation(true);
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				Long helpDeskID = (Long)row.get("ID");
				// The helpdesk is switched for each portal so the association checks read that
				// portal's data. The finally block reloads the original helpdesk and clears
				// skip-validation.
				MDHThreadLocal.setHelpdeskId(helpDeskID);
				JSONArray associatedEntity = getInstance().getSiteAssociatedEntities(siteID, aeSdpBridgeInterface);
			    JSONObject referringConfigs = getInstance().getSiteReferringEntities(siteID, aeSdpBridgeInterface);
			    Boolean UsedInPortalUserCriteria = false;
			    if(aeSdpBridgeInterface != null && MDHSettings.getInstance().isMDHSetup())
			    {
			    	UsedInPortalUserCriteria = aeSdpBridgeInterface.siteUsedInPortalCriteria(siteID);
			    	if(UsedInPortalUserCriteria == Boolean.TRUE)
			    	{
			    		associatedEntity.put("Portal User Criteria");
			    	}
			    }
		        if(referringConfigs != null)
		        {
		        // "name" is removed so only configuration names are added to the list. Example
		        // result: {"2":["asset","holidays"]}.
		        referringConfigs.remove("name");
		        Iterator<String> keys = referringConfigs.keys();
		        while(keys.hasNext())
		        {
		        	associatedEntity.put(keys.next());
		        }
		        }
				if(associatedEntity.length() != 0)
				{
					siteAssociationHashMap.put(helpDeskID.toString(), associatedEntity);
				}
			}
		}
		finally
		{
			MDHThreadLocal.loadHelpdeskDetails(oldHelpDeskID);
			MDHThreadLocal.setUserSkipValidation(false);
		}
		if(siteAssociationHashMap.length() != 0)
		{
			MDHThreadLocal.setAdditionalInfo("PortalSpecificAssociatedInfo", siteAssociationHashMap);
			JSONObject returnJSON = new JSONObject();
			returnJSON.put("message", SDResourceBundle.getI18nMsg("site.esm.delete.site.added.to.nffusage")); //No I18N
			returnJSON.put("name",ServiceDeskUtil.getInstance().getSiteName(siteID));
			messages.addMessageObject(MessageType.INFO, 4005, returnJSON);
			return false;
		}
		return true;
	}
	
	private void deleteSite(Long siteID) throws Exception
	{
		// An MDH SDAdmin deletes with a null user, which deleteSite records as owner 1 with a
		// movement-completed comment. Org admins and non-MDH users are recorded as themselves, and
		// anyone else gets 4002.
		Long userID = MDHThreadLocal.getUserId();
		if(MDHUsers.getInstance().isUserContainsRole("SDAdmin") && MDHSettings.getInstance().isMDHSetup())
		{
			deleteSite(siteID, null);
		}
		else if(MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin") || !MDHSettings.getInstance().isMDHSetup())
		{
			deleteSite(siteID, userID);
		}
		else
		{
			throw new SDPAPIException(4002);
		}
	}
	
	private void markSiteAsDeleted(Long siteID) throws Exception
	{
		logger.info("markSiteAsDeleted started");
		// Uses the current API request's transaction. deactivateSites, the preference cleanup and
		// the audit rows commit together.
		APIRequest apiRequest = APIContext.getAPIRequest();
		try
		{
			apiRequest.beginTxn(); // NO I18N
			deactivateSites(siteID);
			removeUserPreferenceInALLThePortal("support_group_site", siteID);
			// Only org admins get the audit entry. It records the site going from not deleted to
			// deleted, written to every helpdesk.
			if(MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin")) // adding entry in AdminAuditHistory table
			{
				Row historyRow = new Row("AdminAuditHistory");
				historyRow.set("OPERATION", "edit");
				historyRow.set("ENTITY", "site");
				historyRow.set("COMMENT", "REFERENCE_EXISTS");
				historyRow.set("OPERATIONOWNERID", MDHThreadLocal.getUserId());
				historyRow.set("IPADDRESS", APIContext.getClientIP());
				historyRow.set("USERAGENT", APIContext.getUserAgent());
				historyRow.set("ENTITYID", siteID);
				historyRow.set("OPERATIONTIME", System.currentTimeMillis());
				Row historyDiffRow = new Row("AdminAuditHistoryDiff");
				historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
				historyDiffRow.set("COLUMNNAME", "deleted");
				historyDiffRow.set("PREV_VALUE", false);
				historyDiffRow.set("CURRENT_VALUE", true);
				historyDiffRow.set("HELPDESKID", null);
				DataObject dataObject = new WritableDataObject();
				dataObject.addRow(historyRow);
				dataObject.addRow(historyDiffRow);
				MDHSettings.getInstance().addAllHelpdeskData(dataObject);
			}
			apiRequest.commitTxn(); // NO I18N
			// Child entities are removed after commit, so a failure there cannot undo the
			// deactivation. deleteChildEntity swallows its own failures in any case.
			deleteChildEntity(siteID);
		}
		finally
		{
			apiRequest.endTxn(); // NO I18N
		}
		logger.info("markSiteAsDeleted completed");
	}
	
	protected void deactivateSites(Long siteID) throws Exception
	{
		// Flags the site ISDELETED, then removes every UserSiteMapping row for it with the
		// thread-local scope cleared. handleUserSiteMappingForSiteDelete then gives technicians
		// left without any mapping a no-site mapping.
		UpdateQuery updateQuery = new UpdateQueryImpl("SiteDefinition");
		updateQuery.setUpdateColumn("ISDELETED", true);
		updateQuery.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteID, QueryConstants.EQUAL));
		persistenceRemote.update(updateQuery);
		skipQueryInterceptorAndDeleteData(new Criteria(new Column("UserSiteMapping", "SITEID"),siteID,QueryConstants.EQUAL));
		handleUserSiteMappingForSiteDelete();
		removeUserPreferenceInALLThePortal("ADMIN_SITEPREFERENCE", siteID);
		removeUserPreferenceInALLThePortal("ADMIN_USERSITEPREFERENCE", siteID);
		RoleUtils.getInstance().deleteSiteRoles(siteID);
		// Purchase config addresses pointing at the site are cleared last.
		handlePurchaseDefaultSiteForDelete(siteID);
	}

	private void handlePurchaseDefaultSiteForDelete(Long siteID) throws Exception {
		// Reads every PurchaseConfigValue row across helpdesks and clears SHIPADDRESS or
		// BILLADDRESS wherever it equals the site. All rows are written back in one update,
		// including unchanged ones.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseConfigValue")); // NO I18N
		sql.addSelectColumn(Column.getColumn("PurchaseConfigValue", "*")); // NO I18N
		DataObject dob  =  MDHSettings.getInstance().getAllHelpdeskData(sql);
		if(!dob.isEmpty() && dob.containsTable("PurchaseConfigValue")){ // NO I18N
			Iterator itr  = dob.getRows("PurchaseConfigValue"); // NO I18N
			while(itr.hasNext()){
				Row purchaseRow = (Row)itr.next();
				if(purchaseRow != null){
					Long shipAddress = (Long) purchaseRow.get("SHIPADDRESS"); // NO I18N
					Long billAddress = (Long) purchaseRow.get("BILLADDRESS"); // NO I18N
					if(shipAddress != null && shipAddress.equals(siteID)){
						purchaseRow.set("SHIPADDRESS",null); // NO I18N
					}
					if(billAddress != null && billAddress.equals(siteID)){
						purchaseRow.set("BILLADDRESS",null); // NO I18N
					}
					dob.updateRow(purchaseRow);
				}
			}
			DataAccess.update(dob);
		}
	}
	
	protected void deleteChildEntity(Long siteID) throws Exception
	{
		// Each removal is wrapped in its own try with the exception ignored, so a failure in one
		// step does not stop the next.
		try{
			deleteSiteDepartments(siteID);
		}catch(Exception e){
		}
		if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
			// SLAs, support groups and business rules are removed only when no other site refers
			// to this site's configuration. Removing them would otherwise affect the sites that
			// refer to it.
			if(!isConfigurationReferenced(siteID))
			{
				try{
					deleteSLASites(siteID,null);
				}catch(Exception e){
				}
				try{
					deleteGroupSite(siteID,null);
				}catch(Exception e){				
				}
				try{
					deleteBRforTheGivenSite(siteID);
				}catch(Exception e){
				}		
			}
		}
	}
	
	private Boolean isConfigurationReferenced(Long siteID) throws Exception {
		// Reflection loads the bridge on every call. deleteChildEntity calls this only outside
		// asset builds.
		AeSdpBridgeInterface aeSdpBridgeInterface = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();  // NO OUTPUTENCODING
		return aeSdpBridgeInterface.isConfigurationReferenced(siteID);
	}
	
	private void skipQueryInterceptorAndDeleteData(Criteria deleteCriteria) throws Exception
	{
		// Clears the thread-local helpdesk and user so the delete is not limited to the current
		// portal or user. Both are restored in finally, even when the delete throws.
		Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
		Long oldUserID = MDHThreadLocal.getUserId();
		try
		{
			MDHThreadLocal.removeHelpdesk();
			MDHThreadLocal.removeUser();
			persistenceRemote.delete(deleteCriteria);
		}
		finally
		{
			MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
			MDHThreadLocal.setUserId(oldUserID);
		}
	}
	
	private void handleBRDeletion(Long siteId) throws Exception{
		// Deletes business rule groups mapped only to this site, first their rules' actions and
		// then the groups. Groups also mapped to another site, or to no site, are kept. Asset
		// builds skip all of it.
		logger.info("handleBRDeletion started for siteId: "+siteId);
		if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
			try {
				SelectQuery sqi = new SelectQueryImpl(Table.getTable("WFRuleSiteToGroupMapping")); //NO I18N
				sqi.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "SGMAPPINGID")); //NO I18N
				Criteria cri = new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "SITEID"), siteId, QueryConstants.EQUAL);
				//groups that are also mapped to other sites or to no site are left out
				SelectQueryImpl distictGroupIDSQL =  new SelectQueryImpl(Table.getTable("WFRuleSiteToGroupMapping"));
				// The subquery collects groups mapped to any other site or to no site. NOT IN
				// against it keeps only groups whose sole mapping is this site.
				Criteria distictGroupIDCrit = new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "SITEID"), siteId, QueryConstants.NOT_EQUAL)
													  .or(new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "SITEID"), null, QueryConstants.EQUAL));
				distictGroupIDSQL.setCriteria(distictGroupIDCrit);
				distictGroupIDSQL.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "GROUPID").distinct());
				Column distictGroupIDColumn = new DerivedColumn("GROUPID", distictGroupIDSQL);
				cri = cri.and(new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "GROUPID"), distictGroupIDColumn, QueryConstants.NOT_IN));
				sqi.setCriteria(cri);
				Join join = new Join("WFRuleSiteToGroupMapping", "WFGroup", new String[] { "GROUPID" }, new String[] { "ID" }, Join.LEFT_JOIN); //NO I18N
				sqi.addJoin(join);
				sqi.addSelectColumn(Column.getColumn("WFGroup", "ID")); //NO I18N
				DataObject groupObj = MDHSettings.getInstance().getAllHelpdeskData(sqi);
	
				if(!groupObj.isEmpty() && groupObj.containsTable("WFGroup")){ // NO I18N
					Iterator itr = groupObj.getRows("WFGroup"); // NO I18N
					while(itr.hasNext()){
						Row groupRow = (Row)itr.next();
						Long groupId = groupRow.getLong("ID");
						Criteria ruleCrit = new Criteria(Column.getColumn("WFRule", "GROUPID"), groupId, QueryConstants.EQUAL); // NO I18N
						DataObject ruleDO = MDHSettings.getInstance().getAllHelpdeskData("WFRule",ruleCrit); // NO I18N
						if(!ruleDO.isEmpty() && ruleDO.containsTable("WFRule")){
							Iterator ruleItr = ruleDO.getRows("WFRule"); // NO I18N
							while(ruleItr.hasNext()){
								Row ruleRow = (Row)ruleItr.next();
								Long ruleId = ruleRow.getLong("RULEID"); // NO I18N
								SelectQueryImpl ruleActionSQL = new SelectQueryImpl(Table.getTable("WFRule_Action_Map")); // NO I18N
								Criteria ruleActionCrit = new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), ruleId, QueryConstants.EQUAL); // NO I18N
								ruleActionSQL.setCriteria(ruleActionCrit);
								ruleActionSQL.addSelectColumn(Column.getColumn("WFRule_Action_Map", "ACTIONID"));// NO I18N
								Column derivedColumn = new DerivedColumn("ACTIONID", ruleActionSQL); // NO I18N
								Criteria actionCrit = new Criteria(Column.getColumn("WFAction", "ACTIONID"), derivedColumn, QueryConstants.IN); // NO I18N
								// Actions are removed through a subquery over each rule's action
								// map, across helpdesks. Rule failures are not caught here, so any
								// exception aborts the method and is rethrown.
								skipQueryInterceptorAndDeleteData(actionCrit);
							}
						}
					}
					// The groups are deleted in a second pass, after every rule's actions in the
					// first.
					itr = groupObj.getRows("WFGroup"); // NO I18N
					while(itr.hasNext()){
						Row groupRow = (Row)itr.next();
						Long groupId = groupRow.getLong("ID");
						Criteria groupCrit = new Criteria(Column.getColumn("WFGROUP", "ID"), groupId, QueryConstants.EQUAL); // NO I18N
						skipQueryInterceptorAndDeleteData(groupCrit);
					}
				}
			}
			catch (Exception e) {
				logger.severe("Exception in handleBRDeletion: " + e.getMessage()); // NO I18N
				e.printStackTrace();
				throw e;
			}
		}
		logger.info("handleBRDeletion completed");
	}
	
	private void deleteSite(Long siteID,Long userID) throws Exception
	{
		logger.info("Deleting site with ID: " + siteID + " and initiated by userID: " + userID);
		// The site name is read before the organization row is deleted, because the audit diff
		// records it as the previous value.
		String siteName = ServiceDeskUtil.getInstance().getSiteName(siteID);
		deleteSiteDepartments(siteID);
		handleBRDeletion(siteID);
		AdminOperationalUtil.getInstance().deleteEntityContactInfo( "SDOrgContactInfo", "CONTACTINFO_ID", "ORG_ID", "AaaContactInfo", "CONTACTINFO_ID", siteID );
		AdminOperationalUtil.getInstance().deleteEntityContactInfo( "SDOrgPostalAddr", "POSTALADDR_ID", "ORG_ID", "AaaPostalAddress", "POSTALADDR_ID", siteID );
		
		if(ServiceDeskUtil.isMSPLicense())
		{
			DCCommonUtil.getInstance().deleteMappingDetailsToDC(MSPFactory.getAccountUtil().getAccountForSite(siteID), siteID);
        	}
		// Deleting the SDOrganization row with the scope cleared removes the site itself. It runs
		// after departments, business rules, contact info and, under MSP, DC mapping details are
		// removed.
		skipQueryInterceptorAndDeleteData(new Criteria(new Column("SDOrganization", "ORG_ID"),siteID,QueryConstants.EQUAL));
		// Technicians who lost their only site mapping get a no-site mapping in every portal.
		handleUserSiteMappingForSiteDelete();
		removeUserPreferenceInALLThePortal("ADMIN_SITEPREFERENCE", siteID);
		removeUserPreferenceInALLThePortal("ADMIN_USERSITEPREFERENCE", siteID);
		removeUserPreferenceInALLThePortal("support_group_site", siteID);
		Row historyRow = new Row("AdminAuditHistory");
		historyRow.set("OPERATION", "delete");
		historyRow.set("ENTITY", "site");
		historyRow.set("COMMENT", userID == null ? "Associated entity movement completed. Hence deleting the site permanently." : null);
		// With no user, the audit owner is 1. Example: an MDH SDAdmin delete logs owner 1 with the
		// movement-completed comment.
		historyRow.set("OPERATIONOWNERID", (userID == null) ? 1L : userID.longValue());
		historyRow.set("IPADDRESS", APIContext.getClientIP());
		historyRow.set("USERAGENT", APIContext.getUserAgent());
		historyRow.set("ENTITYID", siteID);
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		Row historyDiffRow = new Row("AdminAuditHistoryDiff");
		historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
		historyDiffRow.set("COLUMNNAME", "site");
		historyDiffRow.set("PREV_VALUE", siteName);
		historyDiffRow.set("CURRENT_VALUE", null);
		historyDiffRow.set("HELPDESKID", null);
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(historyRow);
		dataObject.addRow(historyDiffRow);
		MDHSettings.getInstance().addAllHelpdeskData(dataObject);
		logger.info("Deleting site with ID: " + siteID + " and initiated by userID: " + userID + " completed");
	}
	
    protected void handleUserSiteMappingForSiteDelete() throws Exception
    {
        // Runs addRowToUserSiteMapping in every portal with user validation skipped. After each
        // portal, the saved helpdesk and the caller's skip-validation flag are restored.
        logger.info("handleUserSiteMappingForSiteDelete started");
        Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
        final Boolean oldUserSkipValidation = MDHThreadLocal.skipUserValidation();
        DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
        Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
        while(itr.hasNext())
        {
            Row row = (Row)itr.next();
            Long helpDeskID = (Long)row.get("ID");
            try
	            {
                MDHThreadLocal.setHelpdeskId(helpDeskID);
                MDHThreadLocal.setUserSkipValidation(true);
                addRowToUserSiteMapping();
              }
            catch (Exception e){
            	e.printStackTrace();
    			// The first failing portal rethrows and stops the loop, so later portals are not
    			// processed.
    			throw e;
            	}
            finally
            {
               MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
               MDHThreadLocal.setUserSkipValidation(oldUserSkipValidation);
            }
        }
        logger.info("handleUserSiteMappingForSiteDelete completed");
    }
    
    public void addRowToUserSiteMapping() throws Exception {
	// Finds portal technicians with no UserSiteMapping row, using a LEFT JOIN with a null mapping
	// ID. Each gets a mapping with no site, plus the "Resources not in any site" role and, outside
	// asset builds, "ViewRequestsNotInAnySite".
	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
	final Join joinUserSitemapping = new Join("PortalTechnicians", "UserSiteMapping", new String[] { "USERID" }, new String[] { "USERID" }, Join.LEFT_JOIN);
	selectQuery.addJoin(joinUserSitemapping);
	final Join joinAaaLogin = new Join("PortalTechnicians", "AaaLogin", new String[] { "USERID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN);
	selectQuery.addJoin(joinAaaLogin);
	final Join joinAaaAccount = new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.LEFT_JOIN);
	selectQuery.addJoin(joinAaaAccount);
	final Criteria nullCriteria = new Criteria(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"), null, QueryConstants.EQUAL);
	selectQuery.setCriteria(nullCriteria);
	selectQuery.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
	selectQuery.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
	selectQuery.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
	DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
	Iterator iterator = dataObject.getRows("PortalTechnicians");
	DataObject userSiteMappingDO = new WritableDataObject();
	while (iterator.hasNext()) {
	    Row portalTechnicianRow = (Row) iterator.next();
	    Long technicianID = portalTechnicianRow.getLong("USERID");
	    Row userSiteMappingRow = TechSiteMappingUtil.getInstance().setAndReturnUserSitemappingRow(technicianID, null, null);
	    userSiteMappingDO.addRow(userSiteMappingRow);
	}
	iterator = dataObject.getRows("AaaAccount");
	// The role IDs are resolved once before the loop and reused for every account.
	Long resourcesNotInAnySite = UserAdminUtil.getInstance().getRoleId("Resources not in any site");
	Long viewRequestsNotInAnySite = UserAdminUtil.getInstance().getRoleId("ViewRequestsNotInAnySite");
	Row sdAuthorizedRole;
	while (iterator.hasNext()) {
	    Row aaaAccountRow = (Row) iterator.next();
	    Long accountID = aaaAccountRow.getLong("ACCOUNT_ID");
	    // Technicians without a login account get only the site mapping; a null ACCOUNT_ID adds no
	    // role rows.
	    if(accountID != null) {
			sdAuthorizedRole = new Row("SDAuthorizedRole");
			sdAuthorizedRole.set("ACCOUNT_ID", accountID);
			sdAuthorizedRole.set("ROLE_ID", resourcesNotInAnySite);
			userSiteMappingDO.addRow(sdAuthorizedRole);
		if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
			sdAuthorizedRole = new Row("SDAuthorizedRole");
			sdAuthorizedRole.set("ACCOUNT_ID", accountID);
			sdAuthorizedRole.set("ROLE_ID", viewRequestsNotInAnySite);
			userSiteMappingDO.addRow(sdAuthorizedRole);
			}
	   }
	}
	// Nothing is inserted when no technician lacked a mapping. Role rows only come from the same
	// query, so they are never written alone.
	if(userSiteMappingDO.containsTable("UserSiteMapping")){
	    persistenceRemote.add(userSiteMappingDO);
	}
    }
    
    
    private void removeUserPreferenceInALLThePortal(String preferenceName, Long siteID) throws Exception
    {
        // Removes the preference in every portal, then deletes matching UserPersonalize rows
        // across all helpdesks. The helpdesk is restored and skip-validation cleared in finally.
        Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
        try
        {
            DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
            Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
            MDHThreadLocal.setUserSkipValidation(true);
            while(itr.hasNext())
            {
                Row row = (Row)itr.next();
                Long helpDeskID = (Long)row.get("ID");
                MDHThreadLocal.setHelpdeskId(helpDeskID);
                ServiceDeskUtil.getInstance().removeUserPreference(preferenceName, siteID.toString());
            }
            Criteria userPersonalizedCriteria = new Criteria(Column.getColumn("UserPersonalize","PERSONALIZEKEY"), preferenceName, QueryConstants.STARTS_WITH);
            if(preferenceName.startsWith("support_group_site")){
            // For support_group_site, any stored data containing "id":"5" for site 5 matches, so
            // the site can be one entry among several. Other preferences must equal {"id":"5"}
            // exactly.
            userPersonalizedCriteria = userPersonalizedCriteria.and(new Criteria(Column.getColumn("UserPersonalize","PERSONALIZEDDATA"), "\"id\":\"" + siteID + "\"", QueryConstants.CONTAINS_TEXT));
            }else{
                userPersonalizedCriteria = userPersonalizedCriteria.and(new Criteria(Column.getColumn("UserPersonalize","PERSONALIZEDDATA"), "{\"id\":\"" + siteID + "\"}",
		                QueryConstants.EQUAL));
            }
            MDHSettings.getInstance().deleteAllHelpdeskData(userPersonalizedCriteria);
        }
        finally
        {
            MDHThreadLocal.loadHelpdeskDetails(oldHelpDeskID);
            MDHThreadLocal.setUserSkipValidation(false);
        }
    }
    
    public void postprocessSiteDelete(APIRequest apiRequest) throws Exception{
    	// Reads the per-portal association map that checkSiteAssociationInAllPortals stored, then
    	// clears it so it cannot leak into later work on this thread.
    	Long siteID = apiRequest.inputData.getCurrentEntityID();
    	JSONObject siteAssociationHashMap = (JSONObject)MDHThreadLocal.getAdditionalInfo("PortalSpecificAssociatedInfo");
    	MDHThreadLocal.removeAdditionalInfo("PortalSpecificAssociatedInfo");
    	if(siteAssociationHashMap !=null)
    	{
    		notifyPortalAdmins(siteID, siteAssociationHashMap, ServiceDeskUtil.getInstance().getSiteName(siteID)); // NO OUTPUTENCODING
    	}
    	
    }
    
    private void notifyPortalAdmins(Long siteID, JSONObject siteAssociationHashMap, String siteName) throws Exception{
		// For each portal still using the site, it builds a localized message listing the
		// entities, logs a system error and notifies that portal's admins. Each such portal also
		// gets a SiteAssociation row for the site.
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		DataObject siteAssociationDO = DataAccessUtil.getInstance().constructDataObject();
    	HashMap<String, String> i18NEntityNameHashMap = geti18NHashMapOfEntityName();
    	Iterator iterator = siteAssociationHashMap.keySet().iterator();
    	while(iterator.hasNext())
    	{
    		try
    		{
        		Object helpdeskid = iterator.next();
    			// Each portal's keys are helpdesk ID strings and are parsed back to Long to switch
    			// context. The finally block resets skip-validation and the helpdesk after every
    			// portal.
    			MDHThreadLocal.setHelpdeskId(Long.parseLong((String)helpdeskid));
    			MDHThreadLocal.setUserSkipValidation(true);	
	    		StringBuffer message = new StringBuffer();
	    		message.append(SDResourceBundle.getI18nMsg("sdp.site.delete.errorlog.message", new Object[]{siteName,ServiceDeskUtil.getInstance().getUserName()}));
	    		JSONArray siteAssociation = (JSONArray) siteAssociationHashMap.get((String)helpdeskid);
	    		if(siteAssociation.length() != 0)
	    		{
	    			for(int i=0;i<siteAssociation.length();i++)
	    			{
	    				String entityName = siteAssociation.getString(i);
	    				message.append("\n-").append(SDResourceBundle.getI18nMsg((i18NEntityNameHashMap.get(entityName))));
	    			}
	    			// Rows are collected across portals and added once at the end.
	    			// doesSiteAssociationPresentInOtherPortals later finds them and blocks an
	    			// SDAdmin hard delete.
	    			siteAssociationDO.addRow(addSiteToNotForFurtherUsageList(siteID,true,helpdeskid));
	    		}
				Long initiator = ServiceDeskUtil.getInstance().getUserId();
				Long errorLogId = ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", "Site",message.toString(), "Unable to delete "+ siteName + " since its being used inside the portal",2, 3, initiator);
				AdminOperationalUtil.getInstance().sendNotificationToPortalAdmins(errorLogId, "site-association", initiator.intValue());
    		}
    		finally
    		{
    			MDHThreadLocal.setUserSkipValidation(false);
    			MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
    		}
    	}
    	// Writes all SiteAssociation rows only when at least one portal reported entities.
    	if(siteAssociationDO.containsTable("SiteAssociation"))
    	{
    		MDHSettings.getInstance().addAllHelpdeskData(siteAssociationDO);
    	}
    }
    
    private HashMap<String, String> geti18NHashMapOfEntityName() throws Exception
    {
    	// Keys match the entity names that checkSiteAssociationInAllPortals reports, including
    	// "Portal User Criteria", mapped to resource bundle keys for the notification text.
    	HashMap<String, String> i18NEntityNameHashMap = new HashMap<>();
    	i18NEntityNameHashMap.put("asset", "sdp.inventory.wsDetailView.tabHeader.assets");
    	i18NEntityNameHashMap.put("request_template" , "sdp.admin.requesttemplate");
		i18NEntityNameHashMap.put("pm_task","sdp.admin.srequest.title");
		i18NEntityNameHashMap.put("operational_hours","sdp.common.operationalhours");
		i18NEntityNameHashMap.put("holidays","sdp.admin.leftpanel.helpdesk.holidays");
		i18NEntityNameHashMap.put("tech_group_sla","sdp.admin.site.refer.list.label");//Support groups and SLA
		i18NEntityNameHashMap.put("Portal User Criteria","esm.user.importcriteria");
		return i18NEntityNameHashMap;
    }
    
    private Row addSiteToNotForFurtherUsageList(Long siteID, Boolean entityName, Object helpdeskid) throws Exception
    {
    	// Builds, without saving, a SiteAssociation row linking the site to the portal that still
    	// uses it.
    	Row siteAssociation = new Row("SiteAssociation");
    	siteAssociation.set("ASSOCIATED_SITEID", siteID);
    	siteAssociation.set("HELPDESKID",helpdeskid);
    	return siteAssociation;
    }
    public DataObject getBaseSiteDOForDelete(Long[] ids, Criteria criteria) throws Exception
	{
		// Returns candidate destination sites: active, not being deleted, matching criteria,
		// sorted by name, read across helpdesks.
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SDOrganization"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		Join join = new Join("SDOrganization", "SiteDefinition", new String[] {"ORG_ID"}, new String[] {"SITEID"}, Join.INNER_JOIN);
		sqImpl.addJoin(join);
		// Config rows are joined only outside asset builds and not for an MDH org admin.
		// validateReferringInputID depends on them.
		if ( !ServiceDeskUtil.getInstance().isAssetBuild() && !(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) )
		{
			//site config settings join for the group and holiday configurations
			Criteria joinCriteria = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Object[]{Integer.valueOf(4), Integer.valueOf(2)},QueryConstants.IN);
			// Only holiday (2) and group (4) rows that are not in "refer" mode and belong to the
			// current helpdesk are joined.
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), REFER_STRING_CONSTANT, QueryConstants.NOT_EQUAL, false));
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), Column.getColumn("SiteConfigSettings", "SITEID"), QueryConstants.EQUAL));
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
			Join tSiteJoin = new Join("SDOrganization", "SiteConfigSettings", joinCriteria, Join.LEFT_JOIN);
			sqImpl.addJoin(tSiteJoin);
	        sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITECONFIGID"));
	        sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
	        sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings", "CONFIGID"));
		}
		Criteria baseCriteria = getBaseCriteriaForSiteDelete(ids);
		sqImpl.setCriteria(baseCriteria.and(criteria));
		sqImpl.addSortColumn(new SortColumn("SDOrganization", "NAME", true));
		DataObject rowsDO = MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
		return rowsDO;
	}
	
	public JSONArray getValidSiteForAssociatedEntity(DataObject siteDO) throws Exception
	{
		Iterator validSites = siteDO.getRows("SDOrganization");
		JSONArray validSiteJSON = new JSONArray();
		JSONObject siteObject = new JSONObject();
		// Without an MSP license, a {"id":-1} default entry comes first. performEntityMovement
		// reads -1 as moving entities to no site.
		if(!ServiceDeskUtil.getInstance().isMSPLicense())
		{
			siteObject.put("id", -1L);
			siteObject.put("name", SDResourceBundle.getI18nMsg("sdp.common.defaultsetting"));
			validSiteJSON.put(siteObject);
		}
		while( validSites.hasNext() )
		{
			final Row r = (Row)validSites.next();
			siteObject = new JSONObject();
			siteObject.put("id", r.get("ORG_ID"));
			siteObject.put("name", r.get("NAME"));
			validSiteJSON.put(siteObject);
		}
		return validSiteJSON;
	}
	
	public JSONObject getValidSiteForConfigEntity(DataObject siteDO) throws Exception
	{
	    // Returns {} in asset builds; otherwise the bridge builds the list.
	    JSONObject validSiteJSON = new JSONObject();
        if (!ServiceDeskUtil.getInstance().isAssetBuild())
	        {
	            AeSdpBridgeInterface aeSdpBridgeInterface = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); // NO OUTPUTENCODING
	            validSiteJSON = aeSdpBridgeInterface.getValidSiteForConfigEntity(siteDO);
	        }
	    return validSiteJSON;
	}
	
	public int getConfigIdForName(String configName) throws Exception
	{
	    // Inverse of SETTINGSMAP: "sla" 6, "groups" 4, "technicians" 7, "holidays" 2,
	    // "departments" 3. Any other name gives 0.
	    int configId = 0;
	    if(configName.equals("sla"))
	    {
	        configId = 6;
	    }
	    else if (configName.equals("groups"))
	    {
	        configId = 4;
	    }
	    else if (configName.equals("technicians"))
	    {
	        configId = 7;
	    }
	    else if (configName.equals("holidays"))
	    {
	        configId = 2;
	    }
	    else if (configName.equals("departments"))
	    {
	        configId = 3;
	    }
	    return configId;
	}
	
    public Boolean isSupportedForParamForRequestRules(){
	// Returns TRUE only when the current API request's input has a non-empty "for" equal to one of
	// the three request-rule values. Without a request or input it returns FALSE.
	Boolean isSupported = Boolean.FALSE;
	APIRequest apiRequest = APIContext.getAPIRequest();
	if(apiRequest != null){
	    InputData inputData = apiRequest.inputData;
	    if(inputData != null){
		JSONObject inputJson = inputData.getInputJSON();
		if(!JSONObject.NULL.equals(inputJson) && inputJson.has("for")){
		    String forParam = inputJson.optString("for");
		    if(forParam != null && !"".equals(forParam)){
			ArrayList<String> allowedParams = new ArrayList<String>();
			allowedParams.add("incident_request_business_rule");
			allowedParams.add("service_request_business_rule");
			allowedParams.add("request_custom_trigger");
			if(allowedParams.contains(forParam)){
			    isSupported = Boolean.TRUE;
			}
		    }
		}
	    }
	}
	return isSupported;
    }
    
    public JSONObject constructConfigurationModeJSON(String mode, Long referringSite) throws Exception {
    	// Returns null for a null or empty mode. Example: ("refer", 7) gives
    	// {"mode":"refer","site":{"id":"7","name":…}}, with the id as a string. A custom mode gets
    	// no site.
    	JSONObject modeJSON = null;
        if (mode != null && !mode.isEmpty()) {
            modeJSON = new JSONObject();
            modeJSON.put(MODE_KEY, mode);
        }
        if (REFER_STRING_CONSTANT.equals(mode) && referringSite != null) {
            JSONObject siteDetailsJSON = new JSONObject();
            siteDetailsJSON.put("id", referringSite.toString());
            siteDetailsJSON.put("name", ServiceDeskUtil.getInstance().getSiteName(referringSite));
            modeJSON.put("site", siteDetailsJSON);
        }
        return modeJSON;
    }
    public DataObject getSiteRelatedSettingsDOForAddOperation(final JSONObject settingsObj, Object siteID) throws Exception{
    	// Builds SiteConfigSettings rows for a new site. Under MDH with no settings, each mapped
    	// config gets a default row: custom for departments, refer for the rest. Outside MDH each
    	// mapped config is read from settingsObj and must be present.
    	DataObject dataObject = new WritableDataObject();
		Set<Integer> configKeysSet = SETTINGSMAP.keySet();
    	if(settingsObj == null && MDHSettings.getInstance().isMDHSetup()){
			for(Integer key : configKeysSet){
				// Config 3 is custom and points at the site itself through
				// getSiteConfigSettingsRow; the other configs refer with a null reference.
				dataObject.addRow(getSiteConfigSettingsRow(siteID, key, key.equals(Integer.valueOf(3)) ? CUSTOM_STRING_CONSTANT : REFER_STRING_CONSTANT, null));
			}
        }
    	else if(!MDHSettings.getInstance().isMDHSetup()){
    		JSONObject configModeData;
    		String mode;
    		Long refer_site;
    		for(Integer key : configKeysSet){
    			configModeData = settingsObj.getJSONObject(SETTINGSMAP.get(key));
    			mode = configModeData.getString(MODE_KEY);
    			refer_site = getReferenceSiteId(configModeData);
    			dataObject.addRow(getSiteConfigSettingsRow(siteID, key, mode,refer_site ));
    		}
    	}
		// Config 8 is always added. It takes the holidays mode when the settings carry one,
		// otherwise "refer". Under MDH with settings supplied, it is the only row added.
		dataObject.addRow(getSiteConfigSettingsRow(siteID, 8, settingsObj != null && settingsObj.optJSONObject(HOLIDAYS) != null && settingsObj.optJSONObject(HOLIDAYS).optString(MODE_KEY) != null  ? settingsObj.optJSONObject(HOLIDAYS).optString(MODE_KEY) : REFER_STRING_CONSTANT, null));
		return dataObject;
	}

   	public DataObject getSiteRelatedSettingsDOForEditOperation(final JSONObject settingsObj, Object siteID) throws Exception {
		// Loads the site's existing settings rows and updates only the configs present in
		// settingsObj. The rest are left as stored.
		Criteria siteIDCriteria = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteID, QueryConstants.EQUAL);
		DataObject dataObject = DataAccessUtil.getInstance().get("SiteConfigSettings", siteIDCriteria);
		Iterator iterator = SETTINGSMAP.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			int configID = (Integer) entry.getKey();
			String configName = (String) entry.getValue();
			if (settingsObj.has(configName)) {
				JSONObject relatedSettings = settingsObj.getJSONObject(configName);
				String newMode = relatedSettings.getString(MODE_KEY);
				Long refer_site = getReferenceSiteId(relatedSettings);
				if(newMode.equalsIgnoreCase(CUSTOM_STRING_CONSTANT))
				{
					// A custom mode always refers to the site itself, whatever site the input
					// named.
					refer_site=(Long)siteID;
				}
				Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configID, QueryConstants.EQUAL);
				Row relatedSettingRow = dataObject.getRow("SiteConfigSettings",criteria);
				relatedSettingRow.set("REFER_TO_SITE_ID",refer_site);
				relatedSettingRow.set("SETTINGDETAIL",newMode);
				dataObject.updateRow(relatedSettingRow);
			}
	    }
        return dataObject;
    }

	private Row getSiteConfigSettingsRow(Object siteID, Integer configId, String mode,Long referringSite) {
		Row siteConfigSettingsRow = new Row("SiteConfigSettings");
		siteConfigSettingsRow.set("SITEID", siteID);
		siteConfigSettingsRow.set("CONFIGID", configId);
		// Custom mode ignores referringSite and stores the site's own ID, keeping REFER_TO_SITE_ID
		// filled for custom rows.
		if(mode.equalsIgnoreCase(CUSTOM_STRING_CONSTANT))//If mode = custom then refer = siteID
		{
			siteConfigSettingsRow.set("REFER_TO_SITE_ID",siteID); 
		}
		else
		{
			siteConfigSettingsRow.set("REFER_TO_SITE_ID", referringSite);
		}
		siteConfigSettingsRow.set("SETTINGDETAIL", mode);
		return siteConfigSettingsRow;
	}
	
	public Long getReferenceSiteId(JSONObject obj) throws Exception {
		// Returns a site ID only for "refer" mode with a site object; in every other case it
		// returns null. An id of 0, meaning absent, is looked up by name, and an unknown name
		// throws a localized error with the name HTML-encoded.
		String mode = obj.optString("mode", "");
		Long defaultSiteId = null;
		if ("refer".equals(mode)) {
			Object site = obj.opt("site");
			if (site != null && site instanceof JSONObject) {
				Long siteID = ((JSONObject) site).optLong("id");
				String siteName = ((JSONObject) site).optString("name");
				if (siteID.longValue() == 0l && siteName != null) {
					siteID = ServiceDeskUtil.getInstance().getSiteId(siteName);
					if (siteID == null) {
						throw new Exception(SDResourceBundle.getI18nMsg("mdh.data.not.exist",new Object[] { XSSEncoder.getInstance().encodeHTMLAttribute(siteName) })); 
					}
				}
				return siteID;
			}
		}
		return defaultSiteId;
	}

	public void updateDOForContactAndPostalMappingTable(DataObject dataObject, Object siteID) throws Exception {
		// Adds the link rows that tie the first contact info and first postal address in the
		// object to the site. Each is added only when the object has the detail row but no link
		// row yet.
		if (dataObject.containsTable("AaaContactInfo") && !dataObject.containsTable("SDOrgContactInfo")) {
			Row row = new Row("SDOrgContactInfo");
			row.set("ORG_ID", siteID);
			row.set("CONTACTINFO_ID", dataObject.getFirstRow("AaaContactInfo").get("CONTACTINFO_ID"));
			dataObject.addRow(row);
		}
		if (dataObject.containsTable("AaaPostalAddress") && !dataObject.containsTable("SDOrgPostalAddr")) {
			Row row = new Row("SDOrgPostalAddr");
			row.set("ORG_ID", siteID);
			row.set("POSTALADDR_ID", dataObject.getFirstRow("AaaPostalAddress").get("POSTALADDR_ID"));
			dataObject.addRow(row);
		}
	}
	
	private Boolean isSiteIpMapped(Long siteID) throws Exception {
		// Returns true if any IP mapping row has this SITEID. Range(0,1) fetches at most one row.
		Criteria crt = new Criteria(Column.getColumn("SiteIPMapping", "SITEID"), siteID, QueryConstants.EQUAL);
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SiteIPMapping"));
		sqImpl.addSelectColumn(Column.getColumn("SiteIPMapping", "ID"));
		sqImpl.addSelectColumn(Column.getColumn("SiteIPMapping", "SITEID"));
		sqImpl.setCriteria(crt);
		sqImpl.setRange(new Range(0,1));
		DataObject assetDO = DataAccessUtil.getInstance().get(sqImpl);
		if (assetDO.containsTable("SiteIPMapping")) {
			return true;
		}
		return false;
	}

	public DataObject getSiteDOForDeleteForMSP(Long[] ids, Criteria criteria) throws Exception 
	{
		// Returns null here. getInstance may return a subclass from the "Site_Util" lookup.
		return null;
	}

	public boolean checkDeletionForMSP(APIRequest apiRequest,EntityMessages messages) throws Exception
		{
		// Returns true here, allowing deletion.
		return true;
	}

	public Boolean isTechRestrictedWithSite(Long siteId, Integer configId) throws Exception{
		// A null site gives false. Otherwise it returns true only when the site is among those the
		// current user may use for configId.
		if(siteId == null){
			return false;
		}
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Map availableSites = AdminOperationalUtil.getInstance().getSitesForSiteConfig(userId, configId);
		if(!availableSites.containsKey(siteId)){
			return false;
		}
		return true;
	}

	public void deleteCustomSiteSupportGroups(Long siteId) throws Exception{
		// Deletes each active support group of the site through the delete API. A status_code
		// other than 2000 is logged as SEVERE and the loop continues.
		Criteria c1 = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
		c1 = c1.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
		final DataObject dataObject = ResourcesUtil.getInstance().get("QueueDefinition", c1);
		final Iterator it = dataObject.getRows("QueueDefinition");
		while (it.hasNext()) {
			final Row r = (Row) it.next();
			
			APIRequest delRequest = SDPAPIUtil.invokeDeleteAPI("support_group", r.getLong("QUEUEID"), null, MDHThreadLocal.getUserId()
					, false, false, false, null);
				    if(delRequest.result.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status").getLong("status_code") != 2000L)
				{
				logger.log(Level.SEVERE, "Deletion of the Support Groups during site edit failed Group ID {0}", r.getLong("QUEUEID"));
			    }
				}
			}

	public boolean isValidSite(Long siteID) {
		// Starts as true and stays true if the lookup throws, so an error is logged and the site
		// is treated as valid.
		boolean isValidSite = true;
		try {
			isValidSite = ServiceDeskUtil.getInstance().getAllSite().containsKey(siteID);
	    } catch (final Exception ex) {
	    	logger.log(Level.INFO, "Exception occured while checking Given site id is valid or not : {0} ........{1}", new Object[] { siteID, ex });
	    }
		return isValidSite;
	}

	public boolean isActiveSite(Long siteId) {
		// Like isValidSite, it returns true when the lookup throws; otherwise it checks the map
		// from getAllSite(true).
		boolean isActiveSite = true;
		try {
			isActiveSite = ServiceDeskUtil.getInstance().getAllSite(true).containsKey(siteId);
		} catch (final Exception ex) {
			logger.log(Level.INFO, "Exception occured while checking Given site id is Active or inactive site : {0} ........{1}", new Object[] { siteId, ex });
		}
		return isActiveSite;
	}

	/**
	 * Empty here; the MSP technician-account mapping step does nothing in this class.
	 */
	public void handleTechAccMappingOnSiteDeleteForMSP(APIRequest apiRequest) throws Exception {
	}


}
