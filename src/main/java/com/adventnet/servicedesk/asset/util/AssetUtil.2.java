/*
 * Reads and updates asset records through the persistence layer: site-filtered department lists,
 * resource names, workstation deletion, error-log rows, service tag lists and the mismatched
 * component type history. Workstation deletion is the longest path. It parses the IDs, clears
 * recent items tied to the assets' relationship instances and captures display names. It then
 * updates work order tables in service desk builds, removes bookings, installed software, CAL
 * usage and resource rows per asset, and writes a system log entry. The private isUpdateHistory,
 * reached through three public overloads, decides whether a changed scanned value is worth
 * recording; its free-space rule reads the instance field ignorableFreeSpace, so callers set that
 * field before comparing.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods for asset and workstation operations: site and department lookups,
 * workstation deletion, error logging, service tag handling and mismatched product types.
 */
public class AssetUtil {

    /**
     * Used for single-value lookups, where a criteria selects a row and one column's value is
     * returned.
     */
    private DBUtilities dbUtils = DBUtilities.getInstance();
    private static Logger logger = Logger.getLogger(AssetUtil.class.getName());
    /**
     * Tolerance for FREESPACE changes, in the same units as the stored values; at the default 0
     * only an equal old and new value is treated as unchanged.
     */
    public float ignorableFreeSpace = 0f;

    /**
     * Returns DEPTID, DEPTNAME and SITEID of the departments matched by
     * getSiteCriteriaForDepartment, sorted ascending by name.
     */
    public DataObject getSiteDeptList(final Object[] siteID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition","SITEID"));
        sq.addSortColumn(new SortColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"), true));
        Criteria c = getSiteCriteriaForDepartment(siteID);
        sq.setCriteria(c);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Builds the department filter. Example: {5L} gives SITEID = 5, {5L, 7L} gives SITEID IN (5,
     * 7), and null, an empty array or {0L} gives no site filter; ISDELETED = false is then added
     * in every case. A single element is cast to Long, so another type throws ClassCastException.
     */
    protected Criteria getSiteCriteriaForDepartment(final Object[] siteID) throws Exception {
        Criteria c = null;
        if (siteID != null && (siteID.length == 1)) {
            // A null, zero or negative single ID leaves c null, meaning no site restriction.
            if (siteID[0] != null && (Long) siteID[0] > 0) {
                c = new  Criteria(Column.getColumn("DepartmentDefinition","SITEID"), siteID[0],QueryConstants.EQUAL);

            }
        } else if (siteID != null && siteID.length > 1) {
        	c = new  Criteria(Column.getColumn("DepartmentDefinition","SITEID"), siteID,QueryConstants.IN);
        }
        // Applies only to users without SDAdmin who hold the site restriction role. With the role
        // for resources not in any site, departments with a null SITEID are OR'ed in, e.g. SITEID
        // IN (5, 7) OR SITEID null. When c was still null, the result is narrowed to site-less
        // departments only.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access"))
        {
            if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))
            {
                if(c != null){
                    c = c.or(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null, QueryConstants.EQUAL));
                }else{
                    c = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null, QueryConstants.EQUAL);
                }
            }
        }
        // Deleted departments are excluded on both branches, whether or not a site filter was
        // built.
        if(c==null){
            c = new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),false,QueryConstants.EQUAL);
        }else{
            c = c.and(Column.getColumn("DepartmentDefinition","ISDELETED"),false,QueryConstants.EQUAL);
        }
        return c;
    }

    public Map getAllSites() throws Exception{
        return ServiceDeskUtil.getInstance().getAllActiveSites();
    }

    /**
     * Looks up RESOURCENAME by RESOURCEID in Resources; the result is the value dbUtils returns
     * for that criteria.
     */
    public String getAssetName(Long assetID) throws Exception{
        String name = null;
        name = (String)dbUtils.getResultObject("Resources", new Criteria(Column.getColumn("Resources","RESOURCEID"), assetID, QueryConstants.EQUAL), "RESOURCENAME");
        return name;
    }

    /**
     * Same query as getAssetName; workstations are read from the same Resources table.
     */
    public String getWorkstationName(Long wsID) throws Exception{
        String name = null;
        name = (String)dbUtils.getResultObject("Resources", new Criteria(Column.getColumn("Resources","RESOURCEID"), wsID, QueryConstants.EQUAL), "RESOURCENAME");
        return name;
    }

    /**
     * Delegates to ScanUtil, passing null as the second argument.
     */
    public Long getWorkstationId(String wsName) throws Exception{
        return ScanUtil.getInstance().getWorkstationId(wsName,null);
    }

    /**
     * Calls the full overload with both flags set to FALSE.
     */
    public void deleteWorkstation(String[] ws) throws Exception{
        deleteWorkstation(ws, Boolean.FALSE, Boolean.FALSE);
    }

    public void deleteWorkstation(String[] ws, Boolean isBarcodeDeleted, Boolean isLoansClosed) throws Exception{
        // Null or empty input returns at once, with no deletion and no system log entry.
        if(ws == null || ws.length ==0){
            return;
        }

        Iterator itr;
        ArrayList<Long> loans = new ArrayList<>();

        // Each string is parsed with Long.valueOf; later loops index this vector in the same order
        // as ws.
        Vector resIDs = new Vector();
        for(int i=0;i<ws.length;i++){
            resIDs.add(Long.valueOf(ws[i]));
        }

        // Remove recent items that refer to the assets' relationship instances
        DataObject assetRIDO = DataAccessUtil.getInstance().get("AssetRI", new Criteria(Column.getColumn("AssetRI", "ASSETID"), resIDs.toArray(), QueryConstants.IN));
        // Skipped when no relationship instance refers to the assets, so no RecentItems delete is
        // issued.
        if(!assetRIDO.isEmpty()){
            // The array is sized from the row count, so each fetched ITEMID fills exactly one
            // slot.
            Long[] itemId = new Long[assetRIDO.size("AssetRI")];
            itr = assetRIDO.getRows("AssetRI");
            int i=0;
            while (itr.hasNext()){
                Row assetRIRow = (Row)itr.next();
                itemId[i] = (Long)assetRIRow.get("ITEMID");
                i++;
            }
            DeleteUtil.executeDelete("RecentItems", new Criteria(Column.getColumn("RecentItems", "ITEMID"), itemId, QueryConstants.IN));
        }
        ArrayList<String> wsNameList = new ArrayList(ws.length);
        // Display names are read before deletion, while the items still exist. A non-numeric entry
        // in ws has already thrown NumberFormatException above, before any row was removed.
        for(int i=0;i<ws.length;i++){
        	wsNameList.add(CMDBUtil.getInstance().getCINameToDisplay(new Long(ws[i])));
        }

        // Runs only in service desk builds. The bridge is loaded by class name, so a missing class
        // or failed instantiation throws here, before any resource row is deleted.
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            // invoked for service desk
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            // The bridge takes an ArrayList, so the IDs are copied out of the vector.
            ArrayList assetidList = new ArrayList();
            for(int i=0;i<resIDs.size();i++){
                assetidList.add((Long)resIDs.get(i));
            }
            sdpBridge.updateWOTablesOnAssetDeletion(assetidList);
        }

        // Assets are processed one by one. A failure inside the inner try is counted and printed,
        // and the loop moves on. Example: three IDs with one failing deletes two and then throws
        // "1 machines not deleted". The rethrow skips the system log entry.
        try{
            int wsListSize = resIDs.size();
            int notDeletedSize = 0;
            for(int i=0; i<wsListSize;i++){
                Long resourceId = (Long)resIDs.get(i);
                // Runs outside the inner try, so an exception here stops the loop for this and all
                // remaining assets.
                AssetBookingUtil.getInstance().checkAndUpdateBookings(resourceId,Boolean.TRUE,Boolean.FALSE);
                try{
                	// Installed software and CAL usage rows are removed before the Resources row
                	// they refer to.
                	deleteInstalledSoftwares(resourceId);
                	Criteria c = new Criteria(Column.getColumn("CALUsageInfo", "WORKSTATIONID"),resourceId, QueryConstants.EQUAL);
                	ResourcesUtil.getInstance().delete(c);
                	c = new Criteria(Column.getColumn("Resources","RESOURCEID"), resourceId, QueryConstants.EQUAL);
                	ResourcesUtil.getInstance().delete(c);
                         
                }catch(Exception e){
                	notDeletedSize++;
                	e.printStackTrace();
                }
            }
            if(notDeletedSize > 0){
            	throw new Exception(notDeletedSize+" machines not deleted");
            }
            // Closes each collected loan after every asset was deleted without error.
            if (!loans.isEmpty()) {
                for (int i = 0; i < loans.size(); i++) {
                    Long loanId = loans.get(i);
                    AssetLoanUtil.getInstance().checkAndCloseLoan(loanId);
                }
            }
        }catch(Exception e){
            // Logs without the exception object, then rethrows it unchanged to the caller.
            logger.log(Level.SEVERE, "Exception while deleting workstations");
            throw e;
        }

        Arrays.asList(ws);
		// Populate System Log
		ServiceDeskUtil.getInstance().populateSystemLog("Asset", "Workstation or server", "Deleted the workstations or servers : " +wsNameList, "", 2, 3);
    }
    
    

	/**
	 * Adds the given error row to the database.
	 * @param errorRow
	 */
	public void addErrorLog(final Row errorRow){
		// A null row is ignored. Otherwise the row is wrapped in a new DataObject and passed to
		// the DataObject overload. Exceptions are logged, not thrown.
		if(errorRow!=null){
			try{
				DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
				dObject.addRow(errorRow);
				addErrorLog(dObject);				
			}catch(Exception e){
				logger.log(Level.SEVERE,"Exception while adding error log.", e);
			}
		}		
	}
	
	/**
	 * This method adds the errorlog to the database.
	 * @param errorLog
	 */
	public void addErrorLog(final DataObject errorLog){
		// An empty DataObject writes nothing. A failed add is logged together with the
		// DataObject's string form and is not rethrown, so callers cannot tell that the add
		// failed.
		if(!errorLog.isEmpty()){
			try{
				ResourcesUtil.getInstance().add(errorLog);
			}catch(Exception dpe){				
				final String em = "Exception while adding error log messages into database : "+errorLog;
				logger.log(Level.SEVERE,em,dpe);
			}	
		}		
	}
	/**
	 * Return a scan,asset error row
	 * @param message
	 * @param module
	 * @param probableCause
	 * @return
	 */
	public Row getErrorRow(String message,String module,String probableCause) throws Exception{
		// Delegates to ServiceDeskUtil; the returned row is suited to passing into addErrorLog.
		return ServiceDeskUtil.getInstance().getErrorRow(message, module, probableCause);
	}

	/**
	 * Returns the id of the workstation whose system service tag is same as the passed value
	 * @param serviceTag
	 * @return Long
	 * @throws Exception
	 */
	public Long getWorkstationIdForServiceTag(String serviceTag) throws Exception {
		Long wsId = null;
		// Blank values and "-" return null without a query. The trimmed form is used only for this
		// check, and the untrimmed value is used in the criteria.
		if(serviceTag != null && !"".equals(serviceTag.trim()) && !"-".equals(serviceTag.trim())) {
			wsId = (Long) dbUtils.getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo","SERVICETAG"), serviceTag, QueryConstants.EQUAL,false), "WORKSTATIONID");
		}
		return wsId;
	}

	public boolean isDuplicateServiceTagAvail()throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DuplicateServiceTags"));
		sqImpl.addSelectColumn(Column.getColumn("DuplicateServiceTags", "*"));
		DataObject dObj=DataAccessUtil.getInstance().get(sqImpl);
		// The answer depends only on whether the fetched DataObject contains the table, not on any
		// column values.
		if(dObj.containsTable("DuplicateServiceTags"))
			return true;
		else
			return false;
	}

	/**
	 * Returns true when at least one row is not hidden. Example: 4 rows with 3 hidden gives count
	 * 4 and hide 3, so true; 4 rows all hidden gives false; no table gives false.
	 */
	public boolean isMismatchProductTypeAvail()throws Exception {
		long count = 0;
		long hide = 0;
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("MismatchedComponentTypeHistory"));
		sqImpl.addSelectColumn(Column.getColumn("MismatchedComponentTypeHistory", "*"));
		DataObject dObj=DataAccessUtil.getInstance().get(sqImpl);
		if(dObj.containsTable("MismatchedComponentTypeHistory")) {
			Iterator<Row> itr = dObj.getRows("MismatchedComponentTypeHistory");
			while(itr.hasNext()){
				final Row mismatchRow = itr.next();
				Boolean isHide = (Boolean) mismatchRow.getBoolean("ISHIDDEN");
				if(isHide) {
					hide += 1L;
				}
				count += 1L;
			}
			if(count==hide) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
	public DataObject getMismatchProductTypes() throws Exception{
		// ID NOT NULL matches every row, so the only real filter is ISHIDDEN = false.
		Criteria c=new Criteria(Column.getColumn("MismatchedComponentTypeHistory", "ID"),null, QueryConstants.NOT_EQUAL);
		c=c.and(Column.getColumn("MismatchedComponentTypeHistory","ISHIDDEN"),false,QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get("MismatchedComponentTypeHistory",c);
	}
	
	/**
	 * Marks the selected rows hidden rather than deleting them, which removes them from
	 * getMismatchProductTypes and isMismatchProductTypeAvail. The update is called even when
	 * nothing matched.
	 */
	public void removeMismatchProductTypes(final String[] mismatchPrimIds) throws Exception {
		Criteria c= new Criteria(Column.getColumn("MismatchedComponentTypeHistory", "ID"),mismatchPrimIds,QueryConstants.IN);
		final DataObject mismatchDob = DataAccessUtil.getInstance().get("MismatchedComponentTypeHistory",c);
		if(mismatchDob.containsTable("MismatchedComponentTypeHistory") && !mismatchDob.isEmpty()) {
			Iterator it=mismatchDob.getRows("MismatchedComponentTypeHistory");
			while(it.hasNext()){
				Row row=(Row)it.next();
				row.set("ISHIDDEN",true);
				mismatchDob.updateRow(row);
			}
		}
		ResourcesUtil.getInstance().update(mismatchDob);
	}
	
	/**
	 * The table-level overload leaves column rules unused, so it returns false only for operation
	 * 2 on OsInfo.
	 */
	public boolean isUpdateHistory(String tableName, int operation) throws Exception {
		return isUpdateHistory(tableName, null, null, null, operation);
	}
	/**
	 * Passes operation -1, so the operation-2 rules for OsInfo and FREQUENCY never apply here.
	 */
	public boolean isUpdateHistory(String columnName) throws Exception {
		return isUpdateHistory(null, columnName, null, null, -1);
	}
	
	public boolean isUpdateHistory(String columnName, Object oldValue, Object newValue, int operation) throws Exception {
		return isUpdateHistory(null, columnName, oldValue, newValue, operation);
	}
	
	/**
	 * Starts at true, and each rule can only turn it to false. A value that fails to parse as a
	 * float keeps the change recorded.
	 */
	private boolean isUpdateHistory(String tableName, String columnName, Object oldValue, Object newValue, int operation) throws Exception {
		boolean isUpdate = true;
		// Operation 2 on OsInfo is never recorded, whatever the column.
		if(operation == 2 && tableName !=null && tableName.equals("OsInfo")){
			isUpdate = false;
		}
		if(isUpdate && columnName !=null){
			// Values are divided by 1024³, so byte counts become GiB, and differences up to 0.05
			// GiB are ignored. Example: 8589934592 and 8600000000 differ by 10065408 bytes, about
			// 0.0094 GiB, so they are not recorded. A null old or new value leaves isUpdate true.
			if(columnName.equalsIgnoreCase("TOTALMEMORY") || columnName.equalsIgnoreCase("VIRTUALMEMORY")){
				if(oldValue != null && newValue!=null){
					try{
						float ov = Float.parseFloat(oldValue.toString());
						float nv = Float.parseFloat(newValue.toString());
						
						float nvGB = nv / (1024f * 1024f * 1024f);
						float ovGB = ov / (1024f * 1024f * 1024f);
						
						float diffGB =  Math.abs(nvGB - ovGB);
						
						if(diffGB <= 0.05){
							isUpdate = false;
						}
					}catch(Exception e){
						isUpdate = true;
					}
				}
			}else if(columnName.equalsIgnoreCase("SPEED")){
				// Differences up to 5 are ignored. Example: 2400 to 2404 is not recorded, but 2400
				// to 2406 is.
				if(oldValue != null && newValue!=null){
					try{
						float ov = Float.parseFloat(oldValue.toString());
						float nv = Float.parseFloat(newValue.toString());
						
						float diff =  Math.abs(nv - ov);
						
						if(diff <= 5){
							isUpdate = false;
						}
						
					}catch(Exception e){
						isUpdate = true;
					}
				}
			}else if(columnName.equalsIgnoreCase("FREESPACE") || columnName.equalsIgnoreCase("FREESPACE")){
				// Same comparison as SPEED, but the limit is the instance field
				// ignorableFreeSpace.
				if(oldValue != null && newValue!=null){
					try{
						float ov = Float.parseFloat(oldValue.toString());
						float nv = Float.parseFloat(newValue.toString());
						
						float diff =  Math.abs(nv - ov);
						
						if(diff <= ignorableFreeSpace){
							isUpdate = false;
						}
					}catch(Exception e){
						isUpdate = true;
					}
				}
			}else {
				// These columns are never recorded, whatever their old and new values.
				boolean res = columnName.equalsIgnoreCase("LASTAGENTSCANTIME") || columnName.equalsIgnoreCase("AGENTID") || columnName.equalsIgnoreCase("AGENTPORT") || columnName.equalsIgnoreCase("ISAGENTINSTALLED");
				res = res || columnName.equalsIgnoreCase("ISDEFAULTPRINTER") || columnName.equalsIgnoreCase("SERVERNAME");
				res = res || columnName.equalsIgnoreCase("NICDESCRIPTION") || columnName.equalsIgnoreCase("IPNETMASK") || columnName.equalsIgnoreCase("NICLEASE");
				res = res || columnName.equalsIgnoreCase("CPUMODEL") || columnName.equalsIgnoreCase("CPUVENDORINFO") || columnName.equalsIgnoreCase("CPUSTEPPING") || columnName.equalsIgnoreCase("PROCESSORCOUNT");
				res = res || columnName.equalsIgnoreCase("MANUFACTURER");				                   
		        res = res || columnName.equalsIgnoreCase("NETWORKID");
		        res = res || columnName.equalsIgnoreCase("DOMAINID");
				
				if(res){
					isUpdate = false;
				}				
			}
		}
		// With operation 2, a FREQUENCY moving from null or "0" to a non-zero value is not
		// recorded. Example: "0" to "60" gives false, while "50" to "60" stays true.
		if(isUpdate && operation == 2 && columnName!=null && (columnName.equalsIgnoreCase("FREQUENCY"))){
			if((oldValue == null || "0".equals(oldValue.toString())) && newValue!=null && !("0".equals(newValue.toString()))){
				isUpdate = false;
			}
		}
		return	isUpdate;
	}
	
	/**
	 * The IDs are deduplicated through a HashSet, so the processing order is not the input order.
	 * Null IDs and IDs without a history row are skipped. The history row itself is left
	 * unchanged.
	 */
	public void moveToOldProductType(final String[] mismatchPrimIds) throws Exception {
		final Set<String> mismatchIds = new HashSet(Arrays.asList(mismatchPrimIds));
		final Iterator<String> mismatchIdsIter = mismatchIds.iterator();
		while (mismatchIdsIter.hasNext()) {
			String mismatchPrimId= mismatchIdsIter.next();
			int flag=0;
			if(mismatchPrimId!=null){
				DataObject mismatchDo=DataAccessUtil.getInstance().get("MismatchedComponentTypeHistory", new Criteria(Column.getColumn("MismatchedComponentTypeHistory", "ID"), mismatchPrimId,QueryConstants.EQUAL));
				if(mismatchDo.containsTable("MismatchedComponentTypeHistory")){
					Row mismatchRow=mismatchDo.getFirstRow("MismatchedComponentTypeHistory");
					String assetName = (String)mismatchRow.getString("RESOURCENAME");
					String productName= (String)mismatchRow.getString("COMPONENTNAME");
					String finalComponentType = (String)mismatchRow.getString("SCANNEDCOMPONENTTYPENAME");
					String oldComponentType = (String)mismatchRow.getString("OLDCOMPONENTTYPENAME");
					// The whole EntityDefinition table is fetched once per ID with a null
					// criteria. Both type display names are then resolved to ENTITY_ID in memory.
					final DataObject entDob = DataAccessUtil.getInstance().get("EntityDefinition", (Criteria)null);
					final Long availableResourceId = getInstance().getResourceID(assetName);
					final Long prodId = getInstance().getComponentId(productName);
					final Long finalCompId = (Long)entDob.getValue("EntityDefinition", "ENTITY_ID", new Criteria(Column.getColumn("EntityDefinition", "DISPLAY_NAME"), finalComponentType, QueryConstants.EQUAL));
					final Long oldProductTypeId = (Long)entDob.getValue("EntityDefinition", "ENTITY_ID", new Criteria(Column.getColumn("EntityDefinition", "DISPLAY_NAME"), oldComponentType, QueryConstants.EQUAL));
					final HashMap<String, Boolean> transientMap = new HashMap<>();
					// FROM_SCAN is passed in the transient map so the type change is handled as
					// scan-driven.
					transientMap.put("FROM_SCAN", Boolean.TRUE);
					// The type is reverted only when the resource name resolves to an ID and the
					// old and scanned type IDs differ.
					if (availableResourceId != null && !(oldProductTypeId.equals(finalCompId))) {
						ScanDataAPIUtil.getInstance().invokeModifyType(entDob, prodId, finalCompId, oldProductTypeId, availableResourceId, null, transientMap, null);
						logger.log(Level.INFO, "Moved the old product type as cx chose the respective option under Scan settings -> Mismatch product type list");
					}
				}
			}
		}
	}
	
	/**
	 * Issues one delete per array element, so duplicate tags only repeat the same delete.
	 */
	public void removeDuplicateServiceTag(final String[] serviceTags) throws Exception {
		for (int i=0; i< serviceTags.length; i++) {
			Criteria c= new Criteria(Column.getColumn("DuplicateServiceTags", "SERVICETAG"), serviceTags[i], QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(c);
		}
	}

	/**
	 * Tags are deduplicated. Null tags and tags already in InvalidServiceTagList are skipped. The
	 * remaining tags are inserted in one add, and then one admin audit entry is written per
	 * inserted row.
	 */
	public void addInvalidServiceTag(final String[] serviceTags) throws Exception {
		DataObject servicetagDO = ResourcesUtil.getInstance().constructDataObject();
		Set<String> stags = new HashSet(Arrays.asList(serviceTags));
		Iterator<String> sTagIter = stags.iterator();
		while(sTagIter.hasNext()) {
			String serviceTag= sTagIter.next();
			int flag=0;
			if(serviceTag!=null){
				//check if serviceTag is already existed in InvalidServiceTagList table.
				Criteria c = new Criteria(Column.getColumn("InvalidServiceTagList", "SERVICETAG"), serviceTag, QueryConstants.EQUAL);
				final DataObject invalidServiceTagListDO = DataAccessUtil.getInstance().get("InvalidServiceTagList", c);
				if(invalidServiceTagListDO!=null && invalidServiceTagListDO.containsTable("InvalidServiceTagList")){
					continue;
				}
				Row servicetagRow = new Row("InvalidServiceTagList");
				servicetagRow.set("SERVICETAG",serviceTag);
				servicetagDO.addRow(servicetagRow);
			}			
		}
		// The returned DataObject is used because its rows are read for INVALIDSERVICETAGID in the
		// audit loop below.
		servicetagDO = ResourcesUtil.getInstance().add(servicetagDO);
		Iterator it = servicetagDO.getRows("InvalidServiceTagList");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			HashMap<String, Object> paraMap = new HashMap<>();
			paraMap.put("module", "invalid_service_tag");
			paraMap.put("operation", "invalid_service_tag_add");
			paraMap.put("entityId", row.getLong("INVALIDSERVICETAGID"));
			// Each row gets its own DataObject, so each audit entry covers exactly one tag and its
			// entityId.
			DataObject serviceTagAddSDo = ResourcesUtil.getInstance().constructDataObject();
			serviceTagAddSDo.addRow(row);
	        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(serviceTagAddSDo, null, paraMap);
		}
	}
	
	public DataObject getWorkstationInfo(Long wsId) throws Exception {
		// Fixes which tables are fetched for the workstation; changing this list changes the
		// returned DataObject's contents.
		final String[] tableArray = new String[] {"SystemInfoDomain", "SystemInfoNetwork", "OsInfo", "MemoryInfo", "ProcessorInfo", "KeyboardInfo", "MonitorInfo", "SoundCardInfo", "Resources", "ResourceOwner", "ChassisTypes","Barcodes"};
		return getWorkstationDetails(tableArray,wsId);
	}

}
