/*
 * Holds helper methods for asset screens. They run DataAccessUtil queries over workstation
 * hardware, software and domain tables, format byte and kilobyte sizes for display, put result
 * messages on the servlet request, roll back the container transaction and delete assets or
 * software licenses. Most of the work is in deleteAssets. For licenses it refuses when agreements
 * or purchase lots are linked. For other assets it gathers active loans and parent resources,
 * updates bookings, deletes the Resources rows, and then closes loans, deletes workstations and
 * recomputes parent costs, in that order. The only shared state is the static logger.
 */
package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;
import javax.transaction.SystemException;

public class AssetUtil {
    
    /**
     * Shared by rollback and handleException, which log failures here instead of throwing them.
     */
    private static Logger logger = Logger.getLogger(AssetUtil.class.getName());
    
    /**
     * Builds one DataObject for a workstation by calling getHWInfo first for the caller's tables
     * and then for eight fixed batches of two or three tables each. Every batch runs as its own
     * query rooted at SystemInfo, and each result is merged into the first one, so the returned
     * object carries the caller's tables plus all the batched ones.
     */
    private DataObject getWorkstationDetails(String[] tableArray, Long wsId) throws Exception {
        DataObject dObject = getHWInfo(tableArray, wsId);
        
        String[] tableArray_2 = { "PhysicalDriveInfo", "PortInfo" };
        DataObject dObject_2 = getHWInfo(tableArray_2, wsId);
        dObject.merge(dObject_2);
        
        String[] tableArray_3 = { "NetworkInfo", "NetworkDomainInfo"};
        DataObject dObject_3 = getHWInfo(tableArray_3, wsId);
        dObject.merge(dObject_3);
        
        String[] tableArray_4 = { "UsbInfo", "MemoryModuleInfo"};
        DataObject dObject_4 = getHWInfo(tableArray_4, wsId);
        dObject.merge(dObject_4);   
        
        String[] tableArray_5 = {"MouseInfo","MultiMediaInfo"};
        DataObject dObject_5 = getHWInfo(tableArray_5, wsId);
        dObject.merge(dObject_5);
        
        String[] tableArray_6 = {"DriveInfo","HardDiskInfo"};
        DataObject dObject_6 = getHWInfo(tableArray_6, wsId);
        dObject.merge(dObject_6);
        
        String[] tableArray_7 = {"NetworkDnsInfo","PrinterInfo","SystemADOUInfo"};
        DataObject dObject_7 = getHWInfo(tableArray_7, wsId);
        dObject.merge(dObject_7);
        
        String[] tableArray_8 = {"AgentInfo","UsersAccountInfo"};
        DataObject dObject_8 = getHWInfo(tableArray_8, wsId);
        dObject.merge(dObject_8);
        
        return dObject;
    }
    
    /**
     * Builds a query rooted at SystemInfo that selects all SystemInfo columns plus all columns of
     * each named table, chooses a join for each table by its name, and limits the whole query
     * through SystemInfo.WORKSTATIONID and wsId. Elements must be Strings; anything else fails at
     * the cast with ClassCastException.
     */
    public DataObject getHWInfo(final Object[] tableArray, final Long wsId) throws Exception {
        final String baseTableName = "SystemInfo";
        final SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTableName));
        sq.addSelectColumn(Column.getColumn("SystemInfo", "*")); 
        final String[] baseColumn = {"WORKSTATIONID"};
        for (int i =0; i< tableArray.length; i++ ){
            final String table = (String)tableArray[i];
            sq.addSelectColumn(Column.getColumn(table, "*"));
            // Resources, ResourceLease and ResourceOwner are joined from SystemInfo.WORKSTATIONID
            // to their own RESOURCEID, so the workstation id is matched against the resource id.
            if (!table.equals("Resources") && !table.equals("ResourceLease") && !table.equals("ResourceOwner")){
                // Barcodes joins from Resources rather than from SystemInfo, on BARCODEID on both
                // sides.
                if (table.equals("Barcodes")) {
                    final String [] barcodeId = {"BARCODEID"};
                    final Join j = new Join("Resources", table, barcodeId, barcodeId, 1);
                    sq.addJoin(j);
                }else if (table.equalsIgnoreCase("VMInfo")) {
                    final String [] hostid = {"HOSTID"};
                    final Join j = new Join("SystemInfo", table, baseColumn, hostid, 1);
                    sq.addJoin(j);
                }else if (table.equals("ChassisTypes")) {
                    // ChassisTypes also hangs off Resources, matching Resources.CHASSISTYPEID to
                    // ChassisTypes.ID.
                    sq.addJoin(new Join("Resources","ChassisTypes",new String []{"CHASSISTYPEID"},new String []{"ID"},1));
                }
                else if(table.equals("NetworkInfo")){
                    // Same WORKSTATIONID join as the default branch, plus a sort on NETWORKID so
                    // network rows come back ordered by that id.
                    sq.addJoin(new Join("SystemInfo","NetworkInfo",new String[]{"WORKSTATIONID"},new String[]{"WORKSTATIONID"},1));
                    sq.addSortColumn(new SortColumn("NetworkInfo", "NETWORKID", true));
                }
                else{
                    // Every other table joins on WORKSTATIONID on both sides.
                    final Join j = new Join("SystemInfo", table, baseColumn, baseColumn, 1);
                    sq.addJoin(j);
                }
            } else {
                final String [] resourceId = {"RESOURCEID"};
                final Join j = new Join("SystemInfo", table, baseColumn, resourceId, 1);
                sq.addJoin(j);
            }
            
        }
        final Criteria c = new Criteria(Column.getColumn(baseTableName, "WORKSTATIONID"), wsId, 0);
        sq.setCriteria(c);
        final DataObject resultDO = DataAccessUtil.getInstance().get(sq);
        return resultDO;
    }
    
    public DataObject getUserInfoForWS (final Long wsId) throws Exception{
	    	// The lookup key is a SystemInfo row with only WORKSTATIONID set, and it is passed to
	    	// the SystemUserInfo personality fetch.
	    	Row row = new Row("SystemInfo");
	    	row.set("WORKSTATIONID", wsId);
	    	DataObject dObject=DataAccessUtil.getInstance().getForPersonality("SystemUserInfo",row);
			return dObject;
    }
    
    public static void addSuccessMessage(final HttpServletRequest request, final String message) throws Exception {
        // The localized sdp.success text is joined directly to message with no separator, so any
        // spacing must already be in one of the two strings. The bundle lookup is why this method
        // declares Exception.
        request.setAttribute("operation_success", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.success") +message);
    }
    
    public static void addFailureMessage(final HttpServletRequest request, final String message) {
        // Needs no bundle lookup: the fixed prefix "FAILURE : " is stored under operation_failed,
        // so nothing is declared thrown.
        request.setAttribute("operation_failed", "FAILURE : " + message);
    }
    
    public TreeMap getAllDomainForLogin() throws Exception {
        // Same as the one-argument form with onlyPublic set to true.
        return getAllDomainForLogin(true);
    }
    
    
    /**
     * Runs getAllDomainForLoginSQL and returns a TreeMap keyed by DOMAINNAME and ordered by
     * AlphabeticSortImpl, with a new CommonListForm as each value. An empty result gives an empty
     * map, not null. A name the comparator treats as equal to an earlier one replaces that entry.
     */
    public TreeMap getAllDomainForLogin(boolean onlyPublic) throws Exception
    {
        Long id = null;
        final SelectQuery sq = getAllDomainForLoginSQL(onlyPublic);
        final DataObject dObject = DataAccessUtil.getInstance().get(sq);
        final TreeMap tm = new TreeMap<String, CommonListForm>(new AlphabeticSortImpl());
        if(dObject.isEmpty())
        {
            return tm;
        }
        else
        {
            final Iterator domains = dObject.getRows("DomainInfo");
            while(domains.hasNext())
            {
                final Row row = (Row)domains.next();
            	final String domainName = (String)row.get("DOMAINNAME");
                final Long domainId = (Long)row.get("DOMAINID");
                final CommonListForm clf = new CommonListForm();
                tm.put(domainName,clf);
            }
        }
        return tm;
    }
    
    /**
     * Selects DOMAINID and DOMAINNAME from DomainInfo. When onlyPublic is true it adds a criterion
     * on ISPUBLIC with Boolean.TRUE; otherwise no criterion is set. The Boolean is unboxed in the
     * if, so a null argument throws NullPointerException.
     */
    public SelectQuery getAllDomainForLoginSQL(final Boolean onlyPublic) throws Exception {
        final String tableName = "DomainInfo";
        final String tableName1 = "SDActiveDirectoryInfo";
        final SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "DOMAINID"));
        sq.addSelectColumn(Column.getColumn(tableName, "DOMAINNAME"));
    	if(onlyPublic){
    		final Boolean isPublic = Boolean.TRUE;
    		final Criteria c = new Criteria(Column.getColumn("DomainInfo", "ISPUBLIC"), isPublic, 0);
    		sq.setCriteria(c);
    	}
        return sq;
    }
    
    public DataObject getOtherDomains(final Long domainId) throws Exception{
    	// The only filter is one criterion on DomainInfo.DOMAINID built from domainId.
    	final Criteria c = new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, 1);
		final DataObject dObject = DataAccessUtil.getInstance().get("DomainInfo", c);
		return dObject;
    }
    
		/**
		 * Fetches the software of one workstation. SoftwareInfo rows for wsId are joined on
		 * SOFTWAREINFOID to metering, installation key and usage rows. UsersAccountInfo is reached
		 * through SWMeteringData.USERID, not from SoftwareInfo directly.
		 */
		public DataObject getSoftwareForWS(Long wsId) throws Exception
		{
			String tableName1 = "SoftwareInfo";
			String tableName2 = "SWMeteringData";
			String tableName3 = "SWInstallationKeyInfo";
			String tableName4 = "UsersAccountInfo";
			String tableName5 = "SWUsageInfo";
			String baseColumns[] = new String[1];
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName1));
			sq.addSelectColumn(Column.getColumn(tableName1, "*"));
			sq.addSelectColumn(Column.getColumn(tableName2, "*"));
			sq.addSelectColumn(Column.getColumn(tableName3, "*"));
			sq.addSelectColumn(Column.getColumn(tableName4, "*"));
			sq.addSelectColumn(Column.getColumn(tableName5, "*"));
			baseColumns[0] = "SOFTWAREINFOID";
			String referenceColumns[] = new String[1];
			referenceColumns[0] = "SOFTWAREINFOID";
			String swUserColumns[] = new String[1];
			swUserColumns[0] = "USERID";
			String userCols[] = new String[1];
			userCols[0] = "USERID";
			Join j2 = new Join(tableName1, tableName2, baseColumns,
					referenceColumns, 1);
			sq.addJoin(j2);
			Join j1 = new Join(tableName2, tableName4, swUserColumns, userCols,
					1);
			sq.addJoin(j1);
			// A fresh array with the same SOFTWAREINFOID column; j3 and j4 use it on both sides of
			// their joins.
			baseColumns = new String[]{"SOFTWAREINFOID"};
			Join j3 = new Join(tableName1, tableName3, baseColumns,
					baseColumns, 1);
			sq.addJoin(j3);
			Join j4 = new Join(tableName1, tableName5, baseColumns,
					baseColumns, 1);
			sq.addJoin(j4);
			Criteria c = new Criteria(Column.getColumn(tableName1,
					"WORKSTATIONID"), wsId, 0);
			sq.setCriteria(c);
			DataObject returnDO = DataAccessUtil.getInstance().get(sq);
			return returnDO;
		}
      
    /**
     * Picks the unit with strict greater-than tests. Above 2^30 bytes it gives GB cut to two
     * places by ServiceDeskUtil.truncate, above 2^20 it gives rounded MB, above 1024 it gives
     * rounded KB, and otherwise it gives raw bytes. Example: 1536 becomes 1.5, and Math.round
     * makes it "2 KB". Exactly 1024 gives "1024 bytes" because the tests are strict. A null input
     * gives "-".
     */
    public static String convertByteIntoDisplayString(final Long inBytes){
        if (inBytes == null) {
            return "-";
        }
        final long value = inBytes;
        final float f = (float)value;
        float result = 0.0f;
        String resultStr = "";
        if (f > 1073741824.0f) {
             result = f / 1073741824.0f;
             resultStr = ServiceDeskUtil.truncate(""+result, 2) + " GB";
        }else if(f > (1024*1024)) {
            result = f / (1024*1024.0f);
            final int roundInt = Math.round(result);
            resultStr = roundInt + " MB";
        }else if(f > 1024) {
            result = f / (1024.0f);
            final int roundInt = Math.round(result);
            resultStr = roundInt + " KB";
        }else{
            resultStr = value + " bytes";
        }
        return resultStr;
    }
    
    public static void rollback() {
        try {
            // Rolls back only when the user transaction is ACTIVE or MARKED_ROLLBACK. Any other
            // status is just logged at INFO, so the method can be called whether or not a
            // transaction is running.
            if ((ResourcesUtil.getInstance().getUserTransaction().getStatus() == Status.STATUS_ACTIVE) || (ResourcesUtil.getInstance().getUserTransaction().getStatus() == Status.STATUS_MARKED_ROLLBACK)) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
            else {
                logger.log(Level.INFO, "Rollback: No active transaction found");
            }
        }
        catch (final IllegalStateException ise) {
            logger.log(Level.SEVERE, "IllegalStateException while rolling back transaction. Transaction not active or illegal state", ise);
        }
        catch (final SystemException se) {
            logger.log(Level.SEVERE, "SystemException while rolling back transaction.", se);
        }
        catch (final Exception e) {
            logger.log(Level.SEVERE, "Exception while rolling back transaction.", e);
        }
    }
    
    /**
     * Delegates to ServiceDeskUtil.handleException. If that call throws, a fixed severe message is
     * logged and added to the request as a failure message, so the caller still gets an error
     * shown and no exception escapes.
     */
    public static void handleException(final int errorCode, final HttpServletRequest request, final Hashtable ht) {
           try{
                ServiceDeskUtil.getInstance().handleException(errorCode, request, ht);
            }
            catch(final Exception e){
                final String message = "Fatal Error : Atleast one of the low level module is not properly initialized.";
                logger.log(Level.SEVERE, message);
                ServiceDeskUtil.addFailureMessage(request, message, true);
            }
                         
    }
    
        /**
         * Kilobyte version of convertByteIntoDisplayString. Above 1048576 KB it gives GB cut to
         * two places, above 1024 KB it gives rounded MB, and otherwise it gives raw KB. Example:
         * 1536 becomes 1.5 and then "2 MB"; exactly 1024 gives "1024 KB". A null input gives "-".
         */
        public static String convertKilobyteIntoDisplayString(final Long inKBytes) {
        if (inKBytes == null) {
            return "-";
        }
        final long value = inKBytes;
        final float f = (float)value;
        float result = 0.0f;
        String resultStr = "";
        if (f > 1048576.0f) {
            result = f / 1048576.0f;
            resultStr = ServiceDeskUtil.truncate(""+result, 2) + " GB";
        }else if(f > 1024) {
            result = f / 1024.0f;
            final int roundInt = Math.round(result);
            resultStr = roundInt + " MB";
        }else{
            resultStr = value + " KB";
        }
        return resultStr;
    }
    
    public void deleteAssets(final ArrayList idList) throws Exception{
        // Treats the ids as ordinary assets, not software licenses.
        deleteAssets(idList, false);
    }
        
    public void deleteAssets(final ArrayList idList, final boolean isSWLicense) throws Exception {
        // A null or empty list returns at once, so no system log entry is written.
        if(idList == null || idList.size() == 0){
            return;
        }
        Boolean isDeleted = false;
        Criteria c = null;
        final ArrayList<String> resList = new ArrayList<String>(idList.size());
        
        if(isSWLicense){
            // License path, first check: LAAssociation rows whose LICENSEID matches idList, joined
            // to LicenseAgreement to get the agreement numbers.
            SelectQuery sql = new SelectQueryImpl(Table.getTable("LAAssociation"));
            String [] agreementId = {"AGREEMENTID"};
            Join join1 = new Join("LAAssociation","LicenseAgreement",agreementId,agreementId,1);
            sql.addJoin(join1);
            sql.addSelectColumn(Column.getColumn("LAAssociation", "LAASSOCIATIONID"));
            sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID"));
            sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTNUMBER"));
            sql.setCriteria(new Criteria(Column.getColumn("LAAssociation", "LICENSEID"), idList.toArray(), 8));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            // If any association exists, the method throws before anything is deleted. The message
            // is the localized warning followed by an HTML list of the agreement numbers, each
            // HTML-encoded by XSSEncoder.
            if(dObj.containsTable("LAAssociation")){
                	final StringBuffer agreements = new StringBuffer();
                    agreements.append("<br><ul>");
                    Row row = null;
                    final Iterator it = dObj.getRows("LicenseAgreement");
                    while (it.hasNext()) {
                        row = (Row)it.next();
                        agreements.append("<li>"+ XSSEncoder.getInstance().encodeHTML((String)row.get("AGREEMENTNUMBER"))+"</li>");
                    }
                    agreements.append("</ul>");
                throw new Exception(bnd.getString("ae.software.license.delete.associatedto.agreements.warn") + agreements);
            }
            // Second check: reload the Resources rows for the ids. If a row matches the criterion
            // on PURCHASELOTID with null, the method throws the purchase-order warning and deletes
            // nothing.
            sql = new SelectQueryImpl(Table.getTable("Resources"));
           	sql.addSelectColumn(Column.getColumn("Resources", "*"));
           	c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), idList.toArray(), 8);
             sql.setCriteria(c);
             dObj = DataAccessUtil.getInstance().get(sql);
           	if(dObj.containsTable("Resources")){
           	    Row purchasedLicenseRow = dObj.getRow("Resources", new Criteria(Column.getColumn("Resources","PURCHASELOTID"), null, 1));
           	    if(purchasedLicenseRow != null){
           	        throw new Exception(bnd.getString("ae.software.license.delete.associatedto.po.warn"));
           	    }
           	    
           	}
           	
            try{
            // Rows are copied into a list before deleteRow is called, so dObj is not changed while
            // its own row iterator is still in use. The update call then writes the deletions.
            final List<Row> deletingRows = new ArrayList<Row>(dObj.size("Resources"));
    			Row row = null;
    			final Iterator it;
    			for(it = dObj.getRows("Resources"); it.hasNext();){
    				row = (Row)it.next();
    				deletingRows.add(row);
                }            
               for(final Row rowObj : deletingRows )	{
                    dObj.deleteRow(rowObj);
               }
			   	ResourcesUtil.getInstance().update(dObj);
            isDeleted = true;
            }
            catch(final Exception ex){
                ex.printStackTrace();
                throw new Exception(bnd.getString("ae.software.license.delete.associatedto.computers.warn"));
			}
           
        }else{
            
            // Must run before ResourcesUtil.delete, because the query joins Resources to
            // SystemInfo and needs the Resources rows to still exist. resList is filled only on
            // this path; on the license path it stays empty, so the log entry shows an empty list.
            final String[] workstationCIIds = getWorkstationCIIds(idList);
            
            final ArrayList<Long> parentIds = new ArrayList<Long>();
            
            final ArrayList<Long> loans = new ArrayList<Long>();
            
            final ArrayList assetidList = new ArrayList();
            
            if(idList.size() > 0){
                final Iterator itr = idList.iterator();
                while(itr.hasNext()){
                    // Elements must be Longs or the cast throws. A null id skips the loan, parent
                    // and booking steps but is still passed on for a display name.
                    final Long ciId = (Long)itr.next();
                    if (ciId != null) {
                        final Long resId = ciId;
                        if(resId != null) {
                            assetidList.add(resId);
                            // Loan and parent ids are collected without duplicates, so each loan
                            // is closed once and each parent is recalculated once after the
                            // deletion.
                            final Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(resId);
                            if(loanId != null) {
                                if(!loans.contains(loanId)) {
                                    loans.add(loanId);
                                }
                            }
                            final Long parentId = AssetUtil.getInstance().getParentResourceID(resId);
                            if(parentId != null) {
                                if(!parentIds.contains(parentId)) {
                                    parentIds.add(parentId);
                                }
                            }
                            // Booking updates run per asset, before its Resources row is deleted.
                            AssetBookingUtil.getInstance().checkAndUpdateBookings(resId, true, false);
                        }
                    }
                    resList.add(CMDBUtil.getInstance().getCINameToDisplay(ciId));
                }
                if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                    // Only in service desk builds: the bridge class is loaded by name through
                    // reflection and updates work order tables for the collected asset ids before
                    // the rows are deleted.
                    final AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    sdpBridge.updateWOTablesOnAssetDeletion(assetidList);
                }
                // The delete criterion covers all of idList. When workstation ids exist, a second
                // criterion on RESOURCEID with workstationCIIds is joined to it with and. Those
                // workstation ids are passed to deleteWorkstation further down.
                c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), idList.toArray(), 8);
                if(workstationCIIds != null){
                    c = c.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), workstationCIIds, 9));
                }
                ResourcesUtil.getInstance().delete(c);
                isDeleted = true;
            }
            // Runs after the Resources rows are deleted. Each distinct active loan found earlier
            // goes to checkAndCloseLoan.
            if(!loans.isEmpty()) {
                for(int i=0; i<loans.size(); i++) {
                    final Long loanId = loans.get(i);
                    AssetLoanUtil.getInstance().checkAndCloseLoan(loanId);
                }
            }
            if(workstationCIIds != null){
                deleteWorkstation(workstationCIIds);
                isDeleted = true;
            }
            // Parent costs are recomputed last, after children, loans and workstations have all
            // been processed.
            if(!parentIds.isEmpty()) {
                for(int i=0; i<parentIds.size(); i++){
                    final Long parentId = parentIds.get(i);
                    if(parentId != null){
                        AssetCostUtil.getInstance().updateAssetCosts(parentId, true);
                    }
                }
            }
        }
        // One system log entry serves both paths and lists the display names gathered in resList.
        ServiceDeskUtil.getInstance().populateSystemLog("Asset", "Asset", "Deleted the assets :  " + resList, "", 2, 3);
        
    }
    
    /**
     * Returns, as strings, the ids from ciIds whose Resources row joins to SystemInfo through
     * RESOURCEID and WORKSTATIONID. When the result has no Resources table it returns null, not an
     * empty array. The array is sized from dObject.size, so count fills it exactly.
     */
    private String[] getWorkstationCIIds(final ArrayList ciIds) throws Exception{
        String[] workstationCIIds = null;
        final SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
        
        final String[] resourceId = {"RESOURCEID"};
        final String[] workstationId = {"WORKSTATIONID"};
        final Join systemInfo = new Join("Resources", "SystemInfo", resourceId, workstationId, 2);
        query.addJoin(systemInfo);
        query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), ciIds.toArray(), 8));
        final DataObject dObject = DataAccessUtil.getInstance().get(query);
        if(dObject.containsTable("Resources")){
            workstationCIIds = new String[dObject.size("Resources")];
            Long ciId = null;
            int count = 0;
            final Iterator it = dObject.getRows("Resources");
            while (it.hasNext()) {
                final Row row = (Row)it.next();
                ciId = (Long)row.get("RESOURCEID");
                workstationCIIds[count++] = String.valueOf(ciId);
                
            }   
        }
        
        return workstationCIIds;
    }
    
    /**
     * Reads NoOfDevices from the license properties. The value "unlimited", in any letter case,
     * always allows more devices. Otherwise the value is parsed as a long and the method returns
     * false once the workstation count reaches it. Example: with a limit of "50", 49 workstations
     * give true and 50 give false. A missing key gives null and a NullPointerException at
     * equalsIgnoreCase; a non-numeric value throws NumberFormatException.
     */
    public boolean isLicenseCountAvailable() throws Exception {
        final ConcurrentHashMap licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
        final String allowedWS = (String)licenseProps.get("NoOfDevices");
        if (!allowedWS.equalsIgnoreCase("unlimited")) {
            final long allowedWSCount = Long.parseLong(allowedWS);
            final long wsCount = this.getWorkstationCount();
            if (allowedWSCount <= wsCount) {
                return false;
            }
        }
        return true;
    }
    
}
