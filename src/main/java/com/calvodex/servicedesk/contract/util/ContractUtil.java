/*
 * Reads and writes maintenance contracts and the rows linked to them: categories, statuses, parent
 * and child links in SubContract, renewal links in RenewedContract, covered assets in
 * ContractDetails, escalation users and notification settings. One shared instance comes from
 * getInstance, and category and status tables are read through a cache and then filtered in
 * memory. Form saves and CSV import meet in the same place: addOrUpdateContract turns a CSV row
 * into a ContractDefForm and hands it to addContract or updateContract. Those two validate the
 * form, set the dates to the bounds of their days, work out the status from the current time and
 * write inside one user transaction.
 */
package com.calvodex.servicedesk.contract.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.ContractApiUtil;
import com.calvodex.servicedesk.contract.form.ImportContractForm;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-call state: the instance fields are set once in the constructor and only read
 * afterwards, so the shared instance can serve concurrent requests as long as the helpers it holds
 * can.
 */
public class ContractUtil {

    /**
     * Static but assigned in the constructor, so it stays null until the first instance is built;
     * every method that logs is an instance method, so an instance always exists by then.
     */
    private static Logger logger = null;

    /**
     * Cached singleton set by getInstance; once set it is returned for the life of the class.
     */
    private static ContractUtil util = null;

    private AssetUtil assetUtil = null;

    private ServiceDeskUtil sdUtil = null;

    /**
     * Used to split comma-separated id strings (notify users, assets) into Vectors in addContract
     * and updateContract.
     */
    private static final StringUtil STRUTIL = new StringUtil();

    private DBUtilities dbUtil = null;

    /**
     * Used only to fetch the user list that the form error pages need after a failed add or
     * update.
     */
    private static final SoftwareUtil SUTIL = new SoftwareUtil();

    /**
     * Protected so that the class returned by getUtilClassInstance in getInstance can be a
     * subclass; the logger is assigned before anything else so later steps can log.
     */
    protected ContractUtil() throws Exception {
        logger = Logger.getLogger(ContractUtil.class.getName());
        init();
        sdUtil = ServiceDeskUtil.getInstance();
        assetUtil = AssetUtil.getInstance();
        dbUtil = DBUtilities.getInstance();
    }

    private void init() throws Exception {

    }

    /**
     * Synchronized so concurrent first calls build only one instance. The registry lookup under
     * the key "CONTRACT_UTIL" comes first and may supply a subclass; only when it returns null is
     * a plain ContractUtil constructed.
     */
    public static synchronized ContractUtil getInstance() throws Exception {
        if (util == null) {
            util = (ContractUtil) ServiceDeskUtil.getUtilClassInstance("CONTRACT_UTIL", null);
            if (util == null) {
                util = new ContractUtil();
            }
        }
        return util;
    }

    /**
     * Filters the cached category DataObject in memory instead of querying, keeping only rows
     * whose DELETED flag is false; the LinkedHashMap keeps the row order of the cached DataObject,
     * which the form drop-downs then show.
     */
    public HashMap<Long, String> getAllActiveCategory() throws Exception {
        DataObject categoryDO = getAllCategoryDO();
        HashMap<Long, String> categoryHash = new LinkedHashMap<Long, String>();
        Criteria criteria = new Criteria(Column.getColumn("ContractCategory", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL);
        Iterator it = categoryDO.getRows("ContractCategory", criteria);
        while (it.hasNext()) {
            Row row = (Row)it.next();
            categoryHash.put((Long)row.get("CATEGORYID"), (String)row.get("CATEGORYNAME"));
        }
        return categoryHash;
    }

    /**
     * Same as getAllActiveCategory but without the DELETED filter, so deleted categories are
     * included too.
     */
    public HashMap<Long, String> getAllCategory() throws Exception {
        DataObject categoryDO = getAllCategoryDO();
        HashMap<Long, String> categoryHash = new LinkedHashMap<Long, String>();
        Iterator it = categoryDO.getRows("ContractCategory");
        while (it.hasNext()) {
            Row row = (Row)it.next();
            categoryHash.put((Long)row.get("CATEGORYID"), (String)row.get("CATEGORYNAME"));
        }
        return categoryHash;
    }

    /**
     * On a cache hit the stored DataObject is returned directly. On a miss every ContractCategory
     * row is loaded and stored under "ALLCATEGORIES". The same single-entry table list is passed
     * to both the lookup and the store, so the entry is registered against ContractCategory.
     */
    public DataObject getAllCategoryDO() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("ContractCategory");
        DataObject categoryDO = (DataObject)CacheManager.getCacheRepository().getFromCache("ALLCATEGORIES", tableNames, true);
        if (categoryDO == null) {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("ContractCategory"));
            sq.addSelectColumn(new Column("ContractCategory", "*"));
            categoryDO = DataAccessUtil.getInstance().get(sq);
            CacheManager.getCacheRepository().addToCache("ALLCATEGORIES", categoryDO, tableNames);
        }
        return categoryDO;
    }

    /**
     * Convenience overload with no contract to exclude and no vendor filter, used to fill the
     * parent drop-down on form error pages.
     */
    public HashMap<Long, String> getParentContracts() throws Exception {
        return getParentContracts(null, null);
    }

    /**
     * Returns the contracts that may be chosen as a parent, as id mapped to a label
     * "CUSTOMCONTRACTID: CONTRACTNAME"; for example custom id C-7 named Printers becomes "C-7:
     * Printers". A candidate must not be a child itself, must not be expired, must be a main
     * contract and must not be the old side of a renewal. updateContract and addContract check a
     * submitted parent id against the keys of this map.
     */
    public HashMap<Long, String> getParentContracts(Long contractID, Long vendorID) throws Exception {
        HashMap<Long, String> parentHash = new LinkedHashMap<Long, String>();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
        String[] contractId = {"CONTRACTID"};
        String[] childId = {"CHILDCONTRACTID"};
        String[] renewedId = {"OLDCONTRACTID"};
        Long statusID = getStatusID("Expired");
        Join join_subContract = new Join("MaintenanceContract","SubContract",contractId, childId,Join.LEFT_JOIN);
        sq.addJoin(join_subContract);
        Join join_renewContract = new Join("MaintenanceContract","RenewedContract",contractId, renewedId,Join.LEFT_JOIN);
        sq.addJoin(join_renewContract);
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
        // Comparing the left-joined CHILDCONTRACTID with null keeps only contracts that found no
        // SubContract row as a child, that is contracts with no parent of their own.
        Criteria childCriteria = new Criteria(Column.getColumn("SubContract","CHILDCONTRACTID"),null,QueryConstants.EQUAL);
        Criteria expireCriteria = new Criteria(Column.getColumn("MaintenanceContract","STATUSID"), statusID,QueryConstants.NOT_EQUAL);
        Criteria mainCriteria = new Criteria(Column.getColumn("MaintenanceContract","ISMAINCONTRACT"), true,QueryConstants.EQUAL);
        // RenewedContract is joined on OLDCONTRACTID, so a null RENEWEDDATE means the contract has
        // no renewal row in which it is the old contract.
        Criteria notOldRenewed = new Criteria(Column.getColumn("RenewedContract","RENEWEDDATE"),null,QueryConstants.EQUAL);
        Criteria criteria  = childCriteria.and(expireCriteria);
        criteria = criteria.and(mainCriteria);
        criteria = criteria.and(notOldRenewed);
        if(vendorID != null) {
            Criteria vendorCriteria = new Criteria(Column.getColumn("MaintenanceContract", "MAINTENANCEVENDOR"), vendorID,QueryConstants.EQUAL);
            criteria = criteria.and(vendorCriteria);
        }
        // When a contract is given, both the contract itself and every contract in its renewal
        // chain are excluded, so a contract can never be offered as its own parent or as the
        // parent of a contract it was renewed from or to.
        if(contractID != null) {
            Criteria sameCriteria = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractID,QueryConstants.NOT_EQUAL);
            criteria = criteria.and(sameCriteria);

            // getRenewdDetail runs one query itself and returns a second, unexecuted query;
            // running that second query here yields the chain members whose ids go into the NOT_IN
            // filter.
            DataObject renewcontracts = DataAccessUtil.getInstance().get(getRenewdDetail(contractID));
            if(renewcontracts.containsTable("MaintenanceContract")) {
                Iterator it = renewcontracts.getRows("MaintenanceContract");
                // The array is sized from the row count, so the loop below fills every slot
                // exactly once.
                Long[] renewcontractIds = new Long[renewcontracts.size("MaintenanceContract")];

                int i = 0;
                while(it.hasNext()) {
                    Row row = (Row)it.next();
                    renewcontractIds[i] = row.getLong("CONTRACTID");
                    i++;
                }
                Criteria renewCriteria = new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"),renewcontractIds, QueryConstants.NOT_IN);
                criteria = criteria.and(renewCriteria);
            }
        }
        sq.setCriteria(criteria);
        // Runs only under an MSP license; the method is protected, so an instance returned by
        // getUtilClassInstance can narrow the query there before it runs.
        if(ServiceDeskUtil.isMSPLicense()){
            modifyParentContractSelectQueryForMSP(sq);
        }

        DataObject parentDO = DataAccessUtil.getInstance().get(sq);
        if(parentDO.containsTable("MaintenanceContract")) {
            Iterator it = parentDO.getRows("MaintenanceContract");
            while(it.hasNext()) {
                Row row = (Row)it.next();
                parentHash.put((Long)row.get("CONTRACTID"), (String)row.get("CUSTOMCONTRACTID")+": "+(String)row.get("CONTRACTNAME"));
            }
        }
        return parentHash;
    }
    
    protected void modifyParentContractSelectQueryForMSP(SelectQuery sq) throws Exception {

    }

    /**
     * Works in two steps. It first finds any RenewedContract row where the contract is either the
     * old or the new side and takes NEWCONTRACTID from the first such row. It then returns,
     * unexecuted, a query for the contracts renewed into that new id plus the new contract itself,
     * newest CREATEDDATE first. For example, with contract A renewed to B, calling it with A finds
     * the row (A, B) and the query returns B, then A.
     */
    public SelectQuery getRenewdDetail(Long contractID) throws Exception {
        SelectQuery sqRenewed = new SelectQueryImpl(new Table("RenewedContract"));
        sqRenewed.addSelectColumn(new Column("RenewedContract", "*"));
        Criteria crRenewed = new Criteria(Column.getColumn("RenewedContract", "OLDCONTRACTID"), contractID, QueryConstants.EQUAL);
        crRenewed = crRenewed.or(new Criteria(Column.getColumn("RenewedContract", "NEWCONTRACTID"), contractID, QueryConstants.EQUAL));
        sqRenewed.setCriteria(crRenewed);
        DataObject renewedDO = DataAccessUtil.getInstance().get(sqRenewed);
        Long newContractID = null;
        if (renewedDO.containsTable("RenewedContract")) {
            Row renewedRow = renewedDO.getFirstRow("RenewedContract");
            newContractID = (Long)renewedRow.get("NEWCONTRACTID");
        }
        // With no renewal row found, the second query is built with -1 in place of a contract id
        // instead of a null.
        if (newContractID == null)
            newContractID = -1L;

        SelectQuery sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
        String contractId[] = {"CONTRACTID"};
        String oldID[] = {"OLDCONTRACTID"};
        String renewedBy[] = {"RENEWEDBY"};
        String user_id[] = {"USER_ID"};
        Join renewJoin = new Join("MaintenanceContract", "RenewedContract", contractId, oldID,Join.LEFT_JOIN);
        sq.addJoin(renewJoin);
        // Both joins are left joins, so chain members without a renewal row or without a recorded
        // renewer still appear, just with null RENEWEDDATE and FIRST_NAME.
        Join userJoin = new Join("RenewedContract","AaaUser",renewedBy , user_id, Join.LEFT_JOIN);
        sq.addJoin(userJoin);
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTID"));
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CUSTOMCONTRACTID"));
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "COMMENTS"));
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "FROMDATE"));
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "TODATE"));
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "TOTALPRICE"));
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CREATEDDATE"));
        sq.addSelectColumn(new Column("RenewedContract", "RENEWEDDATE"));
        sq.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
        sq.addSortColumn(new SortColumn(Column.getColumn("MaintenanceContract","CREATEDDATE"),false));

        // The first test picks the contracts renewed into the new id and the second picks the new
        // contract itself; the or joins them into one list.
        Criteria cr = new Criteria(Column.getColumn("RenewedContract", "NEWCONTRACTID"), newContractID, QueryConstants.EQUAL);
        cr = cr.or(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), newContractID, QueryConstants.EQUAL));
        sq.setCriteria(cr);
        return sq;
    }

    /**
     * Builds but does not run a query for the children of a contract, that is rows whose
     * SubContract link names it as parent. Status and category are left-joined only so the list
     * can show their names; a child with no category still appears.
     */
    public SelectQuery getChildDetail(Long contractID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
        String[] contractId = {"CONTRACTID"};
        String[] childId = {"CHILDCONTRACTID"};
        String[] statusId = {"STATUSID"};
        String[] mainStatusId = {"STATUSID"};
        String[] categoryId = {"CATEGORYID"};
        Join join_subContract = new Join("MaintenanceContract","SubContract",contractId, childId,Join.LEFT_JOIN);
        Join statusJoin  = new Join("MaintenanceContract","ContractStatus",mainStatusId, statusId,Join.LEFT_JOIN);
        Join join_category = new Join("MaintenanceContract","ContractCategory",categoryId, categoryId,Join.LEFT_JOIN);
        sq.addJoin(statusJoin);
        sq.addJoin(join_subContract);
        sq.addJoin(join_category);
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CUSTOMCONTRACTID"));
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTNAME"));
        sq.addSelectColumn(Column.getColumn("ContractCategory", "CATEGORYNAME"));
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "COMMENTS"));
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "FROMDATE"));
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "TODATE"));
        sq.addSelectColumn(Column.getColumn("ContractStatus", "STATUSNAME"));
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTID"));
        Criteria criteria = new Criteria(Column.getColumn("SubContract","PARENTCONTRACTID"),contractID,QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        return sq;
    }
    /**
     * Loads one contract with getMCSelectQuery and puts display values into request attributes:
     * COProp (a Hashtable of strings and small maps), vendorContactDetails, UDFViewProp and cID.
     * It returns true on success. When the contract is missing, or when any step throws, it logs,
     * adds a failure message to the request and returns false. addContract and updateContract use
     * that boolean to choose between the view page and the list page.
     */
    public boolean setContractFormValues(Long contractID, HttpServletRequest request, Vector udfVector) throws Exception {
        Hashtable coHash=new Hashtable();
        try {
            Criteria c = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractID, QueryConstants.EQUAL);
            SelectQueryImpl sqi = getMCSelectQuery(c);
            DataObject editContractDO = DataAccessUtil.getInstance().get(sqi);

            if (editContractDO.containsTable("MaintenanceContract")) {
                Row editContractRow = editContractDO.getFirstRow("MaintenanceContract");


                Hashtable notifyUsers = getNotifyUsers((Long) editContractRow.get("ESCALATETOID"));
                String contractName = (String) editContractRow.get("CONTRACTNAME");
                String supportDetails = (String) editContractRow.get("SUPPORT");
                String comments = (String) editContractRow.get("COMMENTS");
                Long status = (Long) editContractRow.get("STATUSID");
                Long escalateBefore = (Long) editContractRow.get("ESCALATEBEFORE");
                Long vendorID = (Long) editContractRow.get("MAINTENANCEVENDOR");
                Long categoryID = (Long) editContractRow.get("CATEGORYID");
                Long creID = (Long) editContractRow.get("CREATEDBY");
                Long createdTime = (Long) editContractRow.get("CREATEDDATE");
                Long fromLong = (Long) editContractRow.get("FROMDATE");
                Long toLong = (Long) editContractRow.get("TODATE");
                Double totalPrice = (Double) editContractRow.get("TOTALPRICE");
                Boolean isRenewed = (Boolean) editContractRow.get("ISRENEWED");
                String custContractID = (String) editContractRow.get("CUSTOMCONTRACTID");

                Hashtable assetList = new Hashtable();
                // ContractDetails rows arrive through the left join in getMCSelectQuery, one per
                // covered asset; each RESOURCEID is turned into a display name through AssetUtil.
                if (editContractDO.containsTable("ContractDetails")) {
                    Iterator it = editContractDO.getRows("ContractDetails");
                    while (it.hasNext()) {
                        Row cdRow = (Row) it.next();
                        Long assetID = (Long) cdRow.get("RESOURCEID");
                        assetList.put(assetID, assetUtil.getAssetName(assetID));
                    }
                }

                coHash.put("ASSETSLIST", assetList);

                Hashtable escHash = getNotifyUsers((Long)editContractRow.get("ESCALATETOID"));

                coHash.put("ESCTO", escHash);
                Hashtable vendorDetails = getVendorContactDetails(vendorID);
                request.setAttribute("vendorContactDetails", vendorDetails);
                // ESCALATEBEFORE is stored in seconds, because addContract and updateContract
                // multiply days by 24*60*60; dividing by 86400 turns it back into days, so 604800
                // becomes 7.
                escalateBefore = (escalateBefore == 0) ? 0 : (escalateBefore / (24 * 60 * 60));
                coHash.put("CONTRACTID",contractID.toString());
                coHash.put("CUSTCONTRACTID",custContractID);
                coHash.put("CONTRACTNAME",contractName);
                coHash.put("SUPPORTDETAILS",(supportDetails!=null) ?supportDetails:"-");
                coHash.put("STATUS",getStatusName(status));
                coHash.put("COMMENTS",(comments!=null)?comments:"-");

                // -- Get the notification settings of the contract --
                SelectQuery sq = new SelectQueryImpl(new Table("ContractNotificationSettings"));
                sq.addSelectColumn(new Column("ContractNotificationSettings", "*"));
                Criteria cr = new Criteria(Column.getColumn("ContractNotificationSettings", "CONTRACTID"), contractID, QueryConstants.EQUAL);
                sq.setCriteria(cr);

                // -- Collect the notify-before days and their sent status
                DataObject notifyDaysDO = DataAccessUtil.getInstance().get(sq);
                // The two arrays run in step: the same index in beforeDays and notified comes from
                // the same settings row.
                if (!notifyDaysDO.isEmpty() && notifyDaysDO.containsTable("ContractNotificationSettings")) {
                    Long beforeDays[] = new Long[notifyDaysDO.size("ContractNotificationSettings")];
                    Boolean notified[] = new Boolean[notifyDaysDO.size("ContractNotificationSettings")];
                    int i = 0;
                    Iterator it = notifyDaysDO.getRows("ContractNotificationSettings");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        beforeDays[i] = (Long) row.get("DAYS");
                        notified[i] = (Boolean) row.get("ISSENT");
                        i++;
                    }
                    coHash.put("BEFOREDAYS", beforeDays);
                    coHash.put("NOTIFIED", notified);
                }

                // The stored mail string is passed on as is, comma-separated with the spaces
                // already removed when it was saved, or empty when no row exists.
                coHash.put("NOTIFYMAILS",getNotificationMailIds(contractID));
                coHash.put("VENDORID",vendorID);
                coHash.put("VENDORNAME",vendorDetails.get("vendorName"));
                coHash.put("CATEGORYNAME",getContractCategoryName(categoryID));
                coHash.put("CREATEDBY",creID.toString());
                coHash.put("TOTALPRICE",ServiceDeskUtil.getDouble2DecStr(totalPrice));
                coHash.put("CREATEDDATE",ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), createdTime, "N/A"));
                coHash.put("FROMDATE",ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), fromLong, "N/A"));
                coHash.put("TODATE",ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), toLong, "N/A"));
                // getParentContractDetails returns null when the contract has no parent, otherwise
                // a map with exactly one entry, so the loop sets PARENTID and PARENTNAME at most
                // once.
                HashMap parentHash = getParentContractDetails(contractID);
                if(parentHash != null) {
                    Set set = parentHash.entrySet();
                    Iterator i = set.iterator();
                    while(i.hasNext()) {
                        Map.Entry me = (Map.Entry)i.next();
                        coHash.put("PARENTID",(Long)me.getKey());
                        coHash.put("PARENTNAME",(String)me.getValue());
                    }
                }
                SDResourceBundle bnd = new SDResourceBundle(request);
                // The stored ISRENEWED flag is shown as the localized yes or no text rather than
                // as a Boolean.
                if(isRenewed) {
                    coHash.put("ISRENEWED",bnd.getString("sdp.admin.settings.yes"));
                }
                else {
                    coHash.put("ISRENEWED",bnd.getString("sdp.admin.settings.no"));
                }
                request.setAttribute("COProp", coHash);

                // Custom field values are looked up only when the contract module defines any;
                // otherwise UDFViewProp is not set.
                if (udfVector.size() > 0) {
                    TreeMap udfTreeMap = new TreeMap(new CompareImpl());
                    udfTreeMap = sdUtil.getUDFColumValues("Contract_Fields", udfVector, contractID);
                    request.setAttribute("UDFViewProp", udfTreeMap);
                }
                request.setAttribute("cID", contractID);
                return true;
            } else {
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.notFindFailure");
                logger.log(Level.SEVERE, msg);
                ServiceDeskUtil.addFailureMessage(request, msg, false);
            }
        } catch (Exception e) {
            // The contract id is appended to the localized failure text, so the log and the page
            // show which contract could not be loaded.
            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.failure23");
            message = message + contractID;
            logger.log(Level.SEVERE, message, e);
            ServiceDeskUtil.addFailureMessage(request, message, true);
        }
        return false;
    }

    /**
     * Inner-joins AaaUser with EscalateToN on USER_ID = USERID and keeps the rows of one
     * escalation group, giving user id mapped to first name. When the group has no members, or the
     * id matches no group, the result is an empty Hashtable.
     */
    public Hashtable getNotifyUsers(Long escalateToID) throws Exception {
        Hashtable hash = new Hashtable();

        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("AaaUser"));
        Criteria criteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, QueryConstants.EQUAL);
        String joinCol1[] = {"USER_ID"};
        String joinCol2[] = {"USERID"};
        Join join = new Join("AaaUser", "EscalateToN", joinCol1, joinCol2, Join.INNER_JOIN);
        sqi.addJoin(join);
        sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqi.setCriteria(criteria);

        DataObject escalateToNDO = DataAccessUtil.getInstance().get(sqi);
        Iterator it = escalateToNDO.getRows("AaaUser");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            hash.put((Long) row.get("USER_ID"), (String) row.get("FIRST_NAME"));
        }

        return hash;
    }


    /**
     * Expects a Vector of user id strings, as built by makeVector, and runs one lookup per entry.
     * The keys keep the original strings, so the map lines up with what the form submitted; it is
     * used to refill the selected-users list on error pages.
     */
    public Hashtable getEditNotifyUsers(Vector userVector) throws Exception {
        Hashtable hash = new Hashtable();
        int size = userVector.size();
        for (int i = 0; i < size; i++) {

            String name = (String) dbUtil.getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long((String) userVector.get(i)), QueryConstants.EQUAL), "FIRST_NAME");
            hash.put(userVector.get(i), name);
        }
        return hash;
    }
    
    /**
     * Each entry is converted through String.valueOf and trim before parsing, so " 8" is accepted.
     * The first failing user aborts the save with a localized message. Outside an MSP license
     * every user must be a portal technician, and under any license every user must have a
     * non-blank email address. A null or empty vector passes.
     */
    private void validateNotifyUsers(Vector userVector, HttpServletRequest request)throws Exception{
    	if(userVector != null && !userVector.isEmpty()){
			for(int i=0;i<userVector.size();i++){
				Long userID = Long.valueOf(String.valueOf(userVector.get(i)).trim());	
				if(!ServiceDeskUtil.isMSPLicense() && !MDHUsers.getInstance().isPortalTechnician(userID)){
					throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.assignreq.title"));
				}
				String emailID = ServiceDeskUtil.getInstance().getUserEMailID(userID);
				if(emailID == null || "".equals(emailID.trim())){
					throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.purchase.request.admin.notification.email.validation"));
				}
			}
		}
    }

    /**
     * Same shape as getEditNotifyUsers but for assets: each id string is resolved to RESOURCENAME,
     * keyed by the original string; it is used to refill the selected-asset list on error pages.
     */
    public Hashtable getAssets(Vector assetVector) throws Exception {
        Hashtable hash = new Hashtable();
        int size = assetVector.size();
        for (int i = 0; i < size; i++) {

            String name = (String) dbUtil.getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), new Long((String) assetVector.get(i)), QueryConstants.EQUAL), "RESOURCENAME");
            hash.put(assetVector.get(i), name);
        }
        return hash;
    }

    /**
     * A LinkedHashSet drops repeats but keeps the first-seen order, so ["5", "7", "5"] becomes
     * ["5", "7"]. Null and vectors of zero or one element come back as the same object, with no
     * copy made.
     */
    private Vector removeDuplicateValues(Vector values) throws Exception {
        if (values != null  && values.size() > 1) {
            Set uniqueValues = new LinkedHashSet(values);
            return new Vector(uniqueValues);
        }
        return values;
    }

    /**
     * Cached under "ALLCONTRACTSTATUS"; on a miss the rows are loaded sorted by STATUSNAME
     * ascending, and the cached DataObject keeps that order.
     */
    public DataObject getContractStatusDO() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("ContractStatus");
        DataObject contractStatusDO = (DataObject)CacheManager.getCacheRepository().getFromCache("ALLCONTRACTSTATUS", tableNames, true);
        if (contractStatusDO == null) {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("ContractStatus"));
            sq.addSelectColumn(new Column("ContractStatus", "*"));
            SortColumn sc = new SortColumn(Column.getColumn("ContractStatus","STATUSNAME"),true);
            sq.addSortColumn(sc);
            contractStatusDO = DataAccessUtil.getInstance().get(sq);
            CacheManager.getCacheRepository().addToCache("ALLCONTRACTSTATUS", contractStatusDO, tableNames);
        }
        return contractStatusDO;
    }

    /**
     * Keys are STATUSIDs and values are stored names; iteration order follows the CompareImpl
     * comparator given to the TreeMap, not the order of the cached rows.
     */
    public TreeMap getAllContractStatus() throws Exception {
        TreeMap<Object, String> hash = new TreeMap<Object, String>(new CompareImpl());
        DataObject ctDO = getContractStatusDO();
        Iterator it = ctDO.getRows("ContractStatus");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            hash.put(row.get("STATUSID"), (String) row.get("STATUSNAME"));
        }

        return hash;
    }

    /**
     * Filters the cached status rows by id. The three stored English names "Active", "Expired" and
     * "Yet to be Active" are replaced with bundle text for Locale.getDefault(), which is the
     * server default rather than the request's locale; any other stored name is returned
     * unchanged.
     */
    public String getStatusName(Long statusID) throws Exception {
        String statusName = null;
        SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
        DataObject ctDO = getContractStatusDO().getDataObject("ContractStatus", new Criteria(Column.getColumn("ContractStatus", "STATUSID"), statusID, QueryConstants.EQUAL));
        statusName = (String) ctDO.getFirstValue("ContractStatus", "STATUSNAME");
        if (statusName.equals("Active")) {
            statusName = bnd.getString("sdp.contract.listViewI.active");
        } else if (statusName.equals("Expired")) {
            statusName = bnd.getString("sdp.contract.listViewI.expired");
        } else if (statusName.equals("Yet to be Active")) {
            statusName = bnd.getString("sdp.contract.listViewI.yet.to.active"); 
        }
        return statusName;
    }

    /**
     * Reverse lookup by the exact stored name on the cached rows; the callers in this class pass
     * only "Expired", "Active" and "Yet to be Active".
     */
    public Long getStatusID(String statusName) throws Exception {
        Long statusID = null;
        DataObject ctDO = getContractStatusDO().getDataObject("ContractStatus", new Criteria(Column.getColumn("ContractStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL));
        statusID = (Long) ctDO.getFirstValue("ContractStatus", "STATUSID");
        return statusID;
    }

    /**
     * Base query shared by the view and update paths. Every join is a left join, so the contract
     * row comes back even without assets, escalation users or a custom-field row. updateContract
     * relies on the EscalateToN rows loaded here so that it can delete them from the DataObject in
     * memory.
     */
    public SelectQueryImpl getMCSelectQuery(Criteria criteria) {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
        String joinCol11[] = {"CONTRACTID"};
        String joinCol12[] = {"CONTRACTID"};
        Join join1 = new Join("MaintenanceContract", "ContractDetails", joinCol11, joinCol12, Join.LEFT_JOIN);
        sqi.addJoin(join1);
        String joinCol21[] = {"ESCALATETOID"};
        String joinCol22[] = {"ESCALATETOID"};
        Join join2 = new Join("MaintenanceContract", "EscalateToMediator", joinCol21, joinCol22, Join.LEFT_JOIN);
        sqi.addJoin(join2);
        String joinCol32[] = {"ESCALATETOID"};
        // joinCol22 is reused as the source column list because the mediator and member tables
        // both link on ESCALATETOID.
        Join join3 = new Join("EscalateToMediator", "EscalateToN", joinCol22, joinCol32, Join.LEFT_JOIN);
        sqi.addJoin(join3);
        String joinCol4[] = {"CONTRACTID"};
        Join join4 = new Join("MaintenanceContract", "Contract_Fields", joinCol11, joinCol4, Join.LEFT_JOIN);
        sqi.addJoin(join4);

        sqi.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
        sqi.addSelectColumn(Column.getColumn("ContractDetails", "*"));
        sqi.addSelectColumn(Column.getColumn("Contract_Fields", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sqi.setCriteria(criteria);

        return sqi;

    }

    /**
     * Returns the MAILID of the first matching row, a single comma-separated string as written by
     * addContract or updateContract. The result is an empty string when no row exists or when the
     * lookup throws; the exception is printed and not passed on.
     */
    public String getNotificationMailIds(Long contractID){
        String mailIds = "";
        try{
            // -- Get the mail ids from different table --
            SelectQuery mailSq = new SelectQueryImpl(new Table("ContractNotificationMailIds"));
            mailSq.addSelectColumn(new Column("ContractNotificationMailIds", "*"));
            Criteria mailCr = new Criteria(Column.getColumn("ContractNotificationMailIds", "CONTRACTID"),contractID, QueryConstants.EQUAL);
            mailSq.setCriteria(mailCr);
            DataObject notifyMailDO = DataAccessUtil.getInstance().get(mailSq);
            if (notifyMailDO.containsTable("ContractNotificationMailIds")) {
                Row NotifyMailRow = notifyMailDO.getFirstRow("ContractNotificationMailIds");
                mailIds = (String) NotifyMailRow.get("MAILID");
            }}
        catch(Exception e){
            e.printStackTrace();
        }
        return mailIds;
    }

    /**
     * Returns MAINTENANCEVENDOR for whatever contract id is given, or null when no such contract
     * exists. Callers use it for a would-be parent in eligibleToBecomeChild and for the old
     * contract during a renewal in addContract.
     */
    public Long getParentVendor(Long parentID) throws Exception {
        Long vendorID = null;
        SelectQuery sq = new SelectQueryImpl(new Table("MaintenanceContract"));
        sq.addSelectColumn(new Column("MaintenanceContract", "MAINTENANCEVENDOR"));
        sq.addSelectColumn(new Column("MaintenanceContract", "CONTRACTID"));
        Criteria cr = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), parentID, QueryConstants.EQUAL);
        sq.setCriteria(cr);
        DataObject parentDO = DataAccessUtil.getInstance().get(sq);
        if(parentDO.containsTable("MaintenanceContract")) {
            Row parentRow = parentDO.getFirstRow("MaintenanceContract");
            vendorID = (Long) parentRow.get("MAINTENANCEVENDOR");
        }
        return vendorID;
    }

    /**
     * True when some RenewedContract row names this contract as OLDCONTRACTID with a numerically
     * larger NEWCONTRACTID. For example, contract 10 renewed to 12 gives 10 < 12, so true. With no
     * renewal row as the old side the result is false at once.
     */
    public Boolean isOldContract(Long contractID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("RenewedContract"));
        sq.addSelectColumn(new Column("RenewedContract", "*"));
        Criteria cr = new Criteria(Column.getColumn("RenewedContract", "OLDCONTRACTID"), contractID, QueryConstants.EQUAL);
        sq.setCriteria(cr);
        DataObject oldDO = DataAccessUtil.getInstance().get(sq);
        Boolean isOld = false;
        if (oldDO.containsTable("RenewedContract")) {
            Iterator renewRows = oldDO.getRows("RenewedContract");
            while (renewRows.hasNext()) {
                Row renewRow = (Row) renewRows.next();
                Long newContractId = (Long)renewRow.get("NEWCONTRACTID");
                if (contractID.compareTo(newContractId) < 0) {
                    isOld = true;
                    break;
                }
            }
        } else
            return false;
        return isOld;
    }

    /**
     * True when at least one SubContract row names the contract as parent.
     */
    public Boolean isParentContract(Long contractID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("SubContract"));
        sq.addSelectColumn(new Column("SubContract", "*"));
        Criteria cr = new Criteria(Column.getColumn("SubContract", "PARENTCONTRACTID"), contractID, QueryConstants.EQUAL);
        sq.setCriteria(cr);
        DataObject parentDO = DataAccessUtil.getInstance().get(sq);
        return parentDO.containsTable("SubContract") ? true : false;
    }

    /**
     * Uses IN over the string ids, so one parent among them makes the result true; updateContract
     * passes only its own id to stop a contract that already has children from getting a parent.
     */
    public Boolean isAlreadyParent(String[] childIDs) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("SubContract"));
        sq.addSelectColumn(new Column("SubContract", "*"));
        Criteria cr = new Criteria(Column.getColumn("SubContract", "PARENTCONTRACTID"), childIDs, QueryConstants.IN);
        sq.setCriteria(cr);
        DataObject parentDO = DataAccessUtil.getInstance().get(sq);
        return parentDO.containsTable("SubContract") ? true : false;
    }

    /**
     * Returns null, not an empty array, when the contract has no children, so every caller checks
     * for null before using the result.
     */
    public Long[] getChildContractIDs(Long parentID) throws Exception {
        Long[] childIDs = null;
        SelectQuery sq = new SelectQueryImpl(new Table("SubContract"));
        sq.addSelectColumn(new Column("SubContract", "*"));
        Criteria cr = new Criteria(Column.getColumn("SubContract", "PARENTCONTRACTID"), parentID, QueryConstants.EQUAL);
        sq.setCriteria(cr);
        DataObject parentDO = DataAccessUtil.getInstance().get(sq);
        if (parentDO.containsTable("SubContract")) {
            int i = 0;
            childIDs = new Long[parentDO.size("SubContract")];
            Iterator childRows = parentDO.getRows("SubContract");
            while (childRows.hasNext()) {
                Row childRow = (Row) childRows.next();
                childIDs[i] = (Long)childRow.get("CHILDCONTRACTID");
                i++;
            }
        }
        return childIDs;
    }

    /**
     * One bulk UPDATE over the given ids; callers only call it with a non-null array, so the IN
     * list always has at least one value.
     */
    public void updateChildAsExpired(Long[] childIDs) throws Exception {
        Long statusID = getStatusID("Expired");
        UpdateQuery uq = new UpdateQueryImpl("MaintenanceContract");
        uq.setCriteria(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), childIDs, QueryConstants.IN));
        uq.setUpdateColumn("STATUSID",statusID);
        ResourcesUtil.getInstance().update(uq);
    }

    /**
     * Clears ISMAINCONTRACT on the children in one statement. updateContract calls it when an
     * expired contract has been renewed, so those children stop counting as main contracts, which
     * getParentContracts and eligibleToBecomeChild require.
     */
    public void updateChildAsNonMain(Long[] childIDs) throws Exception {
        UpdateQuery uq = new UpdateQueryImpl("MaintenanceContract");
        uq.setCriteria(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), childIDs, QueryConstants.IN));
        uq.setUpdateColumn("ISMAINCONTRACT",false);
        ResourcesUtil.getInstance().update(uq);
    }

    /**
     * The join links CONTRACTID to PARENTCONTRACTID and the filter is on CHILDCONTRACTID, so the
     * MaintenanceContract row returned is the parent of childID. The result is true only when that
     * parent's status is the Expired id, and false when there is no parent.
     */
    public Boolean isParentContractExpired(Long childID) throws Exception {
        SelectQuery sq =new SelectQueryImpl(new Table("MaintenanceContract"));
        String contractID[] = {"CONTRACTID"};
        String parentContractID[] = {"PARENTCONTRACTID"};
        Join joinChild = new Join("MaintenanceContract", "SubContract", contractID, parentContractID, Join.LEFT_JOIN);
        sq.addJoin(joinChild);
        sq.addSelectColumn(new Column("MaintenanceContract", "*"));
        Criteria cr = new Criteria(Column.getColumn("SubContract", "CHILDCONTRACTID"), childID, QueryConstants.EQUAL);
        sq.setCriteria(cr);
        DataObject childDO = DataAccessUtil.getInstance().get(sq);
        if (childDO.containsTable("MaintenanceContract")) {
            Row childRow = childDO.getFirstRow("MaintenanceContract");
            Long parentStatus = (Long) childRow.get("STATUSID");
            if (parentStatus.equals(getStatusID("Expired")) ? true : false)
                return true;
            else
                return false;
        } else
            return false;
    }

    /**
     * Finds the parent through getParentContractDetails and answers with isOldContract on it; with
     * no parent the result is false.
     */
    public Boolean isParentContractRenewed(Long childID) throws Exception {
        HashMap parentHash = getParentContractDetails(childID);
        Long parentID = null;
        if(parentHash != null) {
            Set set = parentHash.entrySet();
            Iterator i = set.iterator();
            while(i.hasNext()) {
                Map.Entry me = (Map.Entry)i.next();
                parentID = (Long)me.getKey();
            }
        }
        if(parentID != null) {
            return isOldContract(parentID) ? true:false ;
        }else {
            return false;
        }
    }

    /**
     * Uses the same parent join as isParentContractExpired. It returns null when the contract has
     * no parent, otherwise a single-entry map of parent id to "CUSTOMCONTRACTID: CONTRACTNAME",
     * which callers read by iterating its entry set.
     */
    public HashMap getParentContractDetails(Long childID) throws Exception {
        HashMap parentHash = new LinkedHashMap();
        SelectQuery sq =new SelectQueryImpl(new Table("MaintenanceContract"));
        String contractID[] = {"CONTRACTID"};
        String parentContractID[] = {"PARENTCONTRACTID"};
        Join joinChild = new Join("MaintenanceContract", "SubContract", contractID, parentContractID, Join.LEFT_JOIN);
        sq.addJoin(joinChild);
        sq.addSelectColumn(new Column("MaintenanceContract", "*"));
        Criteria cr = new Criteria(Column.getColumn("SubContract", "CHILDCONTRACTID"), childID, QueryConstants.EQUAL);
        sq.setCriteria(cr);
        DataObject parentDO = DataAccessUtil.getInstance().get(sq);
        if (parentDO.containsTable("MaintenanceContract")) {
            Row parentRow = parentDO.getFirstRow("MaintenanceContract");
            parentHash.put((Long) parentRow.get("CONTRACTID"),(String)parentRow.get("CUSTOMCONTRACTID")+": "+(String)parentRow.get("CONTRACTNAME"));
            return parentHash;
        } else {
            return null;
        }
    }

    /**
     * Resolves the name through the cached categories via getcontractTypeDetails; the result is
     * null when the returned DataObject holds no ContractCategory row.
     */
    public String getContractCategoryName(Long categoryId) throws Exception {
        String categoryName = null;
        DataObject categoryDO = getcontractTypeDetails(categoryId);
        if (categoryDO.containsTable("ContractCategory")) {
            Row categoryRow = categoryDO.getFirstRow("ContractCategory");
            categoryName = (String) categoryRow.get("CATEGORYNAME");
        }
        return categoryName;
    }

    /**
     * True when the contract appears as CHILDCONTRACTID in any SubContract row, meaning it has a
     * parent.
     */
    public Boolean isChildContract(Long contractID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("SubContract"));
        sq.addSelectColumn(new Column("SubContract", "*"));
        Criteria cr = new Criteria(Column.getColumn("SubContract", "CHILDCONTRACTID"), contractID, QueryConstants.EQUAL);
        sq.setCriteria(cr);
        DataObject parentDO = DataAccessUtil.getInstance().get(sq);
        return parentDO.containsTable("SubContract") ? true : false;
    }

    /**
     * Returns the stored ISMAINCONTRACT value, or false when no contract has that id.
     * updateContract refuses to edit a contract for which this is false.
     */
    public Boolean isMainContract(Long contractID) throws Exception {
        Boolean mainContract = false;
        SelectQuery sq = new SelectQueryImpl(new Table("MaintenanceContract"));
        sq.addSelectColumn(new Column("MaintenanceContract", "CONTRACTID"));
        sq.addSelectColumn(new Column("MaintenanceContract", "ISMAINCONTRACT"));
        Criteria cr = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractID, QueryConstants.EQUAL);
        sq.setCriteria(cr);
        DataObject contractDO = DataAccessUtil.getInstance().get(sq);
        if (contractDO.containsTable("MaintenanceContract")) {
            Row contractRow = contractDO.getFirstRow("MaintenanceContract");
            mainContract = (Boolean) contractRow.get("ISMAINCONTRACT");
        }
        return mainContract;
    }

    /**
     * Keeps children on the parent's vendor; updateContract calls it after every save that finds
     * children, whether or not the vendor changed.
     */
    public void updateChildVendor(Long[] childIDs,Long vendorID) throws Exception {
        UpdateQuery uq = new UpdateQueryImpl("MaintenanceContract");
        uq.setCriteria(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), childIDs, QueryConstants.IN));
        uq.setUpdateColumn("MAINTENANCEVENDOR",vendorID);
        ResourcesUtil.getInstance().update(uq);
    }

    /**
     * Reads renewal rows in which the contract is either side and is true when any row has
     * OLDCONTRACTID less than or equal to the contract id. For contract 12 renewed from 10, the
     * row (10, 12) gives 12 >= 10, so true; compareTo returning 0 also counts, so the old contract
     * 10 with the same row is true as well. With no rows the result is false.
     */
    public Boolean hasOldContract(Long contractID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("RenewedContract"));
        sq.addSelectColumn(new Column("RenewedContract", "*"));
        Criteria cr = new Criteria(Column.getColumn("RenewedContract", "OLDCONTRACTID"), contractID, QueryConstants.EQUAL);
        cr = cr.or(new Criteria(Column.getColumn("RenewedContract", "NEWCONTRACTID"), contractID, QueryConstants.EQUAL));
        sq.setCriteria(cr);
        DataObject renewDO = DataAccessUtil.getInstance().get(sq);
        Boolean oldAvailable = false;
        if (renewDO.containsTable("RenewedContract")) {
            Iterator renewRows = renewDO.getRows("RenewedContract");
            while (renewRows.hasNext()) {
                Row renewRow = (Row) renewRows.next();
                Long oldID = (Long)renewRow.get("OLDCONTRACTID");
                if (contractID.compareTo(oldID) >= 0) {
                    oldAvailable = true;
                    break;
                }
            }
        } else
            return false;
        return oldAvailable;
    }

    /**
     * Overload with no restriction to a given set of candidate ids.
     */
    public DataObject eligibleToBecomeChild(Long contractID) throws Exception {
        return eligibleToBecomeChild(contractID,null);
    }

    /**
     * Returns, unprocessed, the contracts that may become children of contractID: not the contract
     * itself, main contracts, on the same vendor as contractID, not already somebody's child, not
     * tied to it through renewal and not expired. When childIDs is given, the result is further
     * limited to those ids, so a caller can check a submitted list by comparing counts or ids.
     */
    public DataObject eligibleToBecomeChild(Long contractID,String[] childIDs) throws Exception {
        SelectQuery sq =new SelectQueryImpl(Table.getTable("MaintenanceContract"));
        String[] contractId = {"CONTRACTID"};
        String[] childId    = {"CHILDCONTRACTID"};
        String[] renewedId = {"OLDCONTRACTID"};
        Long vendorID  = getParentVendor(contractID);
        Join join_subContract = new Join("MaintenanceContract","SubContract",contractId, childId,Join.LEFT_JOIN);
        sq.addJoin(join_subContract);
        Join join_renewContract = new Join("MaintenanceContract","RenewedContract",contractId, renewedId,Join.LEFT_JOIN);
        sq.addJoin(join_renewContract);
        sq.addSelectColumn(new Column("MaintenanceContract", "*"));
        sq.addSelectColumn(new Column("SubContract", "*"));
        sq.addSelectColumn(new Column("RenewedContract", "*"));
        Criteria cr = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"),contractID,QueryConstants.NOT_EQUAL);
        cr = cr.and(new Criteria(Column.getColumn("MaintenanceContract", "ISMAINCONTRACT"), true, QueryConstants.EQUAL));
        cr = cr.and(new Criteria(Column.getColumn("MaintenanceContract", "MAINTENANCEVENDOR"), vendorID, QueryConstants.EQUAL));
        // SubContract is joined on CHILDCONTRACTID, so a null PARENTCONTRACTID means the candidate
        // has no parent yet.
        cr = cr.and(new Criteria(Column.getColumn("SubContract","PARENTCONTRACTID"),null,QueryConstants.EQUAL));
        
		// Candidates whose renewal row points to this last renewed id as the new side are dropped,
		// as are candidates renewed from contractID itself.
		Long lastRenewedContract = ContractApiUtil.getInstance().getLastRenewedContractId(contractID);
		
		Criteria newCriteria = new Criteria(Column.getColumn("RenewedContract", "NEWCONTRACTID"), null, QueryConstants.EQUAL);
		newCriteria = newCriteria.or(new Criteria(Column.getColumn("RenewedContract", "NEWCONTRACTID"), lastRenewedContract, QueryConstants.NOT_EQUAL));
		
		Criteria oldCriteria = new Criteria(Column.getColumn("RenewedContract","OLDCONTRACTID"),null,QueryConstants.EQUAL);
		oldCriteria = oldCriteria.or(new Criteria(Column.getColumn("RenewedContract","OLDCONTRACTID"), contractID,QueryConstants.NOT_EQUAL));
		// A candidate with no renewal row as the old side has every RenewedContract column null
		// after the left join and passes all three renewal tests.
		Criteria notOldRenewed = new Criteria(Column.getColumn("RenewedContract","RENEWEDDATE"),null,QueryConstants.EQUAL);
        Criteria renewCriteria = newCriteria.and(oldCriteria).and(notOldRenewed);
        
        cr = cr.and(renewCriteria);

        if(childIDs != null)
            cr = cr.and(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), childIDs, QueryConstants.IN));

        cr = cr.and(new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), getStatusID("Expired"), QueryConstants.NOT_EQUAL));
        sq.setCriteria(cr);
        DataObject availChildDO = DataAccessUtil.getInstance().get(sq);
        return availChildDO;
    }

    public void validateAssetAssociation(Long assetId) throws Exception {

    }


    /**
     * Parses every child id with Long.valueOf while building rows, so a non-numeric id throws
     * before anything is written; all links are then inserted in one add call.
     */
    public void addAsSubContract(Long parentID,String[] childIDs) throws Exception {
        DataObject subContractDO = DataAccessUtil.getInstance().constructDataObject();
        for(int i = 0; i < childIDs.length ; i++) {
            Row subContractRow = new Row("SubContract");
            subContractRow.set("PARENTCONTRACTID",parentID);
            subContractRow.set("CHILDCONTRACTID",Long.valueOf(childIDs[i]));
            subContractDO.addRow(subContractRow);
        }
        ResourcesUtil.getInstance().add(subContractDO);
    }

    /**
     * Builds, without running, the asset-picker query. Results are sorted by name and limited with
     * Range(0, 25). The IsInContract column comes from the derived table CD_SUB, which holds the
     * smallest contract id per resource. It is null for an asset in no contract; an asset in
     * contracts 3 and 9 shows 3.
     */
    public SelectQuery getContractAssets(Long productType, Long product, String searchString, Long contractID, Long[] selectedAssets) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));

        SelectQuery contractSubQuery = new SelectQueryImpl(Table.getTable("ContractDetails"));

        Column cdResourceId = Column.getColumn("ContractDetails", "RESOURCEID");
        // minimum() with the GROUP BY on RESOURCEID collapses many contract links of one asset
        // into one row, so the left join cannot repeat assets in the list.
        Column cdContractId = Column.getColumn("ContractDetails", "CONTRACTID").minimum();
        cdContractId.setColumnAlias("contractId");
        contractSubQuery.addSelectColumn(cdResourceId);
        contractSubQuery.addSelectColumn(cdContractId);

        List groupByColumns = new ArrayList();
        groupByColumns.add(cdResourceId);

        contractSubQuery.setGroupByClause(new GroupByClause(groupByColumns));

        DerivedTable contractDerived = new DerivedTable("CD_SUB", contractSubQuery);

        Join join_details = new Join(Table.getTable("Resources"), contractDerived, new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
        sq.addJoin(join_details);

        String[] componentID = {"COMPONENTID"};
        Join joinCoponentDef = new Join("Resources", "ComponentDefinition", componentID, componentID, Join.LEFT_JOIN);
        sq.addJoin(joinCoponentDef);

        String[] componentTypeID = {"COMPONENTTYPEID"};
        Join joinComponent = new Join("ComponentDefinition", "ComponentType", componentTypeID, componentTypeID, Join.LEFT_JOIN);
        sq.addJoin(joinComponent);

        String[] purchaseLotID = {"PURCHASELOTID"};
        Join joinPurchaseLot = new Join("Resources", "PurchaseLot", purchaseLotID, purchaseLotID, Join.LEFT_JOIN);
        sq.addJoin(joinPurchaseLot);

        String[] purchaseItemID = {"PURCHASEORDERITEMID"};
        Join joinPurchaseExt = new Join("PurchaseLot","PurchaseOrderItem", purchaseItemID, purchaseItemID,Join.LEFT_JOIN );
        sq.addJoin(joinPurchaseExt);

        String[] purchaseID = {"PURCHASEORDERID"};
        Join joinPurchase = new Join("PurchaseOrderItem","PurchaseOrder",purchaseID,purchaseID, Join.LEFT_JOIN);
        sq.addJoin(joinPurchase);

        String[] barcodeId = {"BARCODEID"};
        Join barcode_Join = new Join("Resources","Barcodes",barcodeId, barcodeId,Join.LEFT_JOIN);
        sq.addJoin(barcode_Join);
        
        Column resourceId = Column.getColumn("Resources", "RESOURCEID");
        Column resourceName = Column.getColumn("Resources", "RESOURCENAME", "RESOURCENAME");
        Column isInContract = Column.getColumn("CD_SUB", "contractId", "IsInContract");
        Column poCustomID = Column.getColumn("PurchaseOrder", "POCUSTOMID", "PO");
        Column barcode = Column.getColumn("Barcodes", "BARCODE","Barcode");

        sq.addSelectColumn(resourceId);
        sq.addSelectColumn(resourceName);
        sq.addSelectColumn(isInContract);
        sq.addSelectColumn(poCustomID);
        sq.addSelectColumn(barcode);
        sq.addSortColumn(new SortColumn(resourceName, true));

        Criteria criteria = null;
        if(productType != null) {
            criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"),productType,QueryConstants.EQUAL,false);
        }
        if(product != null) {
            Criteria criteriaProduct = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"),product,QueryConstants.EQUAL,false);
            if(criteria != null) {
                criteria = criteria.and(criteriaProduct);
            } else {
                criteria = criteriaProduct;
            }
        }
        // The literal text "null" counts as no search. The search criteria are assigned rather
        // than and-ed, so when a search string is present the product type and product filters
        // built above are not part of the final criteria.
        if((searchString != null) && (!searchString.equals("null")) && (!searchString.equals(""))) {
            Criteria criteriaSearch = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTNAME"),"*"+searchString+"*",QueryConstants.LIKE,false);
            criteriaSearch = criteriaSearch.or(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),"*"+searchString+"*",QueryConstants.LIKE,false));
            criteriaSearch = criteriaSearch.or(new Criteria(Column.getColumn("Resources","RESOURCENAME"),"*"+searchString+"*",QueryConstants.LIKE,false));
            criteriaSearch = criteriaSearch.or(new Criteria(Column.getColumn("Resources","SERIALNO"),"*"+searchString+"*",QueryConstants.LIKE,false));
            criteria = criteriaSearch;
        }
        // Assets already linked to the contract are excluded. If the contract has none,
        // getContractedAssets returns null and the assets already picked on the form,
        // selectedAssets, are excluded instead.
        if(contractID != null && getContractedAssets(contractID) != null) {
            Criteria contractCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), getContractedAssets(contractID), QueryConstants.NOT_IN);
            if(criteria != null) {
                criteria = criteria.and(contractCriteria);
            } else {
                criteria = contractCriteria;
            }
        }
        else if(selectedAssets != null) {
            Criteria contractCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), selectedAssets, QueryConstants.NOT_IN);
            if(criteria != null) {
                criteria = criteria.and(contractCriteria);
            } else {
                criteria = contractCriteria;
            }
        }
        if(criteria != null) {
            sq.setCriteria(criteria);
        }
        sq.setRange(new Range(0, 25));

        return sq;



    }

    /**
     * Returns null, not an empty array, when the contract covers no assets; getContractAssets
     * depends on that null to fall back to selectedAssets.
     */
    public Long[] getContractedAssets(Long contractID) throws Exception {
        Long[] assetIDs = null;
        SelectQuery sq = new SelectQueryImpl(new Table("ContractDetails"));
        sq.addSelectColumn(new Column("ContractDetails", "*"));
        Criteria cr = new Criteria(Column.getColumn("ContractDetails", "CONTRACTID"), contractID, QueryConstants.EQUAL);
        sq.setCriteria(cr);
        DataObject assetDO = DataAccessUtil.getInstance().get(sq);
        if (assetDO.containsTable("ContractDetails")) {
            int i = 0;
            assetIDs = new Long[assetDO.size("ContractDetails")];
            Iterator assetRows = assetDO.getRows("ContractDetails");
            while (assetRows.hasNext()) {
                Row assetRow = (Row) assetRows.next();
                assetIDs[i] = (Long)assetRow.get("RESOURCEID");
                i++;
            }
        }
        return assetIDs;
    }

    /**
     * Issues one delete per asset for the exact contract and resource pair, so links of the same
     * asset to other contracts stay. A non-numeric id throws part way through, after earlier ids
     * have already been removed.
     */
    public void removeSelectedAssets(Long contractID, String[] assetIDs) throws Exception {
        for(int i = 0; i < assetIDs.length; i++) {
            Long assetId = new Long(assetIDs[i]);
            validateAssetAssociation(assetId);
            Criteria criteria = new Criteria(Column.getColumn("ContractDetails", "RESOURCEID"), assetId ,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ContractDetails", "CONTRACTID"), contractID ,QueryConstants.EQUAL));
            ResourcesUtil.getInstance().delete(criteria);
        }
    }

    /**
     * Inserts one ContractCategory row and returns its generated CATEGORYID as a string. The
     * result starts with "Error : " when the add throws or when no row comes back, and callers
     * must check for that. addOrUpdateContract feeds the result to Long.valueOf, so an error
     * string surfaces there as a number-format failure.
     */
    public String addContractType(Long createdBy, String contractType,String contractTypeDesc) throws Exception {
        try {
            DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
            StringBuffer typeBuf = new StringBuffer();

            Row contractTypeRow = new Row("ContractCategory");
            contractTypeRow.set("CREATEDBY",createdBy);
            contractTypeRow.set("CATEGORYNAME",contractType);
            contractTypeRow.set("DESCRIPTION",contractTypeDesc);
            dObj.addRow(contractTypeRow);

            typeBuf.append("Contract Type: \""+contractType+"\", ");
            typeBuf.append("Type Description: \""+contractTypeDesc+"\"");

            // The DataObject returned by add carries the generated CATEGORYID, which is why the
            // row is read back from it and not from contractTypeRow.
            dObj = ResourcesUtil.getInstance().add(dObj);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Contract Type", typeBuf.toString(), "", 2, 1);

            if (dObj.containsTable("ContractCategory")) {
                 java.util.Iterator userRows = dObj.getRows("ContractCategory");
                 if(userRows.hasNext()) {
                     contractTypeRow = (Row)userRows.next();
                     return contractTypeRow.get("CATEGORYID").toString();
                 }
            }
        } catch(Exception e) {
            e.printStackTrace();
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Contract Type", "Error while adding Contract Type.", e.toString(), 1, 1);
            return "Error : "+e.getMessage();
        }
        return "Error : Unable to Add Contract Type "+contractType;
    }

    /**
     * Refuses to delete while any MaintenanceContract row still uses the category. The result is
     * "success", a "FAILURE :" text when in use, or the exception message when the delete throws.
     */
    public String deleteContractType(Long contractTypeId) throws Exception {
        String message="success";
        if(!isTypeInUse(contractTypeId)) {
            try {
                Criteria cr = new Criteria(Column.getColumn("ContractCategory", "CATEGORYID"), contractTypeId, QueryConstants.EQUAL);
                ResourcesUtil.getInstance().delete(cr);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Contract Type", "Id: \"" + contractTypeId + "\" deleted.", "", 2, 3);
                return message;
            } catch(Exception e) {
                e.printStackTrace();
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Contract Type", "Error while deleting Contract Type.", e.toString(), 1, 3);
                return e.getMessage();
            }
        } else {
            return "FAILURE :Contract Type is being used by a module. Hence cannot delete it.";
        }

    }

    /**
     * Returns "success" even when no category has that id, in which case nothing is written and
     * nothing is logged; only a thrown exception yields an "Error : " result.
     */
    public String updateContractType(Long contractTypeId,String contractType,String contractTypeDesc) throws Exception {
        try {
            Criteria c = new Criteria(Column.getColumn("ContractCategory", "CATEGORYID"), contractTypeId, QueryConstants.EQUAL);
            StringBuffer typeBuf = new StringBuffer();

            DataObject dObj = DataAccessUtil.getInstance().get("ContractCategory", c);
            if (dObj.containsTable("ContractCategory")) {
                Row contractTypeRow = dObj.getRow("ContractCategory");
                contractTypeRow.set("CATEGORYNAME",contractType);
                contractTypeRow.set("DESCRIPTION",contractTypeDesc);
                dObj.updateRow(contractTypeRow);
                ResourcesUtil.getInstance().update(dObj);

                typeBuf.append("Contract Type: \""+contractType+"\", ");
                typeBuf.append("Contract Type Description: \""+contractTypeDesc+"\"");
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Contract Type", typeBuf.toString(), "", 2, 2);
            }
            return "success";
        } catch(Exception e) {
            e.printStackTrace();
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Contract Type", "Error while updating Contract Type.", e.toString(), 1, 2);
            return "Error : "+ e.getMessage();
        }
    }
    /**
     * Iterates the cached rows directly, deleted categories included.
     */
    public Iterator getAllContractTypeDetails() throws Exception {
        DataObject typeDO = getAllCategoryDO();
        return typeDO.getRows("ContractCategory");
    }

    /**
     * Copies the one matching cached row into a new DataObject so callers get a standalone result
     * rather than the shared cached object.
     */
    public DataObject getcontractTypeDetails(Long contractTypeId) throws Exception {
        DataObject typeDO = getAllCategoryDO();
        Criteria criteria = new Criteria(Column.getColumn("ContractCategory", "CATEGORYID"), contractTypeId,QueryConstants.EQUAL);
        Row typeRow = typeDO.getRow("ContractCategory", criteria);

        DataObject contractTypeDO = DataAccessUtil.getInstance().constructDataObject();
        contractTypeDO.addRow(typeRow);
        if(contractTypeDO.containsTable("ContractCategory")) {
            return contractTypeDO;
        } else {
            return null;
        }
    }

    /**
     * Returns NEWCONTRACTID from the first renewal row in which the given contract is the old
     * side, or null when it was never renewed. addContract uses it to move a renewed contract
     * under the parent's newest version.
     */
    public Long getRenewedParent(Long parentID) throws Exception {
        Long renewedParentID = null;
        SelectQuery sq = new SelectQueryImpl(new Table("RenewedContract"));
        sq.addSelectColumn(new Column("RenewedContract", "*"));
        Criteria cr = new Criteria(Column.getColumn("RenewedContract", "OLDCONTRACTID"), parentID, QueryConstants.EQUAL);
        sq.setCriteria(cr);
        DataObject oldDO = DataAccessUtil.getInstance().get(sq);
        if(oldDO.containsTable("RenewedContract")) {
            Row oldRow = oldDO.getFirstRow("RenewedContract");
            renewedParentID = (Long)oldRow.get("NEWCONTRACTID");
        }
        return renewedParentID;
    }

    /**
     * True when at least one contract uses the category; deleteContractType uses it as its guard.
     */
    public Boolean isTypeInUse(Long contractTypeID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("MaintenanceContract"));
        sq.addSelectColumn(new Column("MaintenanceContract", "*"));
        Criteria cr = new Criteria(Column.getColumn("MaintenanceContract", "CATEGORYID"), contractTypeID, QueryConstants.EQUAL);
        sq.setCriteria(cr);
        DataObject typeDO = DataAccessUtil.getInstance().get(sq);
        return typeDO.containsTable("MaintenanceContract") ? true : false;
    }

    /**
     * csvData maps CSV header names to cell strings, and each request parameter names the header
     * chosen for a field, so csvData.get(request.getParameter("contractName")) reads the mapped
     * cell. Custom id, name, type, vendor, from date and to date are required. Type, vendor and
     * assets are resolved or created, optional fields fall back to the existing contract row and
     * custom fields are set by reflection. The finished form then goes to updateContract when a
     * contract with the same name, custom id and expiry exists, otherwise to addContract.
     */
    public void addOrUpdateContract(HashMap csvData, ArrayList csvColumns, HttpServletRequest request, ImportContractForm f) throws Exception {
    		ContractDefForm contForm = new ContractDefForm();
 	        // Dates in the CSV are expected as "dd MMM yyyy" with an optional ", HH:mm:ss" part;
 	        // the regex checks below append ", 00:00:00" to a bare day so that this single pattern
 	        // parses both.
 	        final String dateformat = "dd MMM yyyy, HH:mm:ss";
 	        Row contractRow = null;
 	        String custContractID = null;
 	        String contractName = null;
 	        String fromDate = null;
 	        String toDate = null;
 	        String comments = null;
 	        String supportDetails = null;
 	        String totalPrice = null;
 	        String contractType = null;
 	        String assetNames = null;
 	        String serviceTags = null;
 	        String ipAddresss = null;
 	        String vendorName = null;
 	        Long vendorID = null;
 	        Long fromDateLong = null;
 	        String selectedAssets = null;
 	        Long toDateLong = null;
 	        SDResourceBundle bnd = new SDResourceBundle(request);
 	        
 	        custContractID = (String)csvData.get(request.getParameter("custContractID"));
 	        if (custContractID == null || custContractID.trim().equals("") || custContractID == "-1") {
 	            throw new Exception(bnd.getString("sdp.contract.import.idEmpty"));
 	        }
 	        
 	        contractName = (String)csvData.get(request.getParameter("contractName"));
 	        if (contractName == null || contractName.trim().equals("") || contractName == "-1")  {
 	            throw new Exception(bnd.getString("sdp.contract.import.nameEmpty"));
 	        }
 	        
 	        contractType = (String)csvData.get(request.getParameter("categoryID"));
 	        if (contractType == null || contractType.trim().equals("") || contractType == "-1")  {
 	            throw new Exception(bnd.getString("sdp.contract.import.typeEmpty"));
 	        }
 	        
 	        vendorName = (String)csvData.get(request.getParameter("vendorID"));
 	        if (vendorName == null || vendorName.trim().equals("") || vendorName == "-1")  {
 	            throw new Exception(bnd.getString("sdp.contract.import.vendorEmpty"));
 	        }
 	        
 	        fromDate = (String)csvData.get(request.getParameter("fromDate"));
 	        if (fromDate == null || fromDate.trim().equals("") || fromDate == "-1") {
 	            throw new Exception(bnd.getString("sdp.contract.import.fromEmpty"));
 	        }
 	        toDate = (String)csvData.get(request.getParameter("toDate"));
 	        if (toDate == null || toDate.trim().equals("") || toDate == "-1") {
 	            throw new Exception(bnd.getString("sdp.contract.import.toEmpty"));
 	        }
 	   		contForm.setCustContractID(custContractID);
        	contForm.setContractName(contractName);
 	        
 	        // The to-date is pushed to 23:59:59 of its day before conversion, which matches the
 	        // end-of-day value that addContract and updateContract store, so the exact TODATE
 	        // comparison in getContractID can find a contract saved earlier for the same day.
 	        if (toDate != null && !toDate.trim().equals("") && dateformat != null && toDate != "-1")  {
 	        	if(toDate.trim().matches("^[0-9]{2}\\s[a-zA-Z]{3}\\s[0-9]{4}$")) {
			    	toDate = toDate + ", 00:00:00";
			    }
 	            try {
 	                GregorianCalendar cal = new GregorianCalendar(Locale.US);
 	                SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
 	                cal.setTime(sdf.parse(toDate));
 	                // Move the expiry to the end of that day
 	                cal.set(Calendar.HOUR_OF_DAY, 23);
 	                cal.set(Calendar.MINUTE, 59);
 	                cal.set(Calendar.SECOND, 59);
 	               	SimpleDateFormat sim = new SimpleDateFormat(dateformat);
					toDate = sim.format(cal.getTime());
 	                toDateLong = new Long(DateTime.dateInLong(toDate, dateformat));
 	                contForm.setToDate(String.valueOf(toDateLong));
 	            }
 	            catch (Exception e) {
 	                e.printStackTrace();
 	                throw new Exception("Date parsing error : " + e.getMessage());
 	            }
 	        }
 	        // -- Check for existing contract > Update/Add --
 	        Long contractID = getContractID(custContractID,contractName,toDateLong);
 	        if (contractID != null) {
 	            contractRow = getContractDetails(contractID);
 	        }
 	        
 	        //GET CONTRACT TYPE ID FROM DB
 	       	Long categoryID = null;
 	       // The category is matched by name. When it is missing, only a user with the SDAdmin
 	       // role may create it on the fly. Any failure, including a permission refusal, is
 	       // rethrown as a plain Exception that keeps only the message.
 	       try{
	 	        if (contractType != null && !contractType.trim().equals("") && contractType != "-1") {
	 	        	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ContractCategory"));
	 	        	sqImpl.addSelectColumn(Column.getColumn("ContractCategory", "*"));
	 	        	Criteria cri = new Criteria(Column.getColumn("ContractCategory", "CATEGORYNAME"), contractType,QueryConstants.EQUAL,false);
	 	        	sqImpl.setCriteria(cri);
	 	        	DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
	 	        	if(dObj.containsTable("ContractCategory")){
	 	        		categoryID = (Long)dObj.getFirstRow("ContractCategory").get("CATEGORYID");
	 	        	}
	 	        	if(categoryID == null){
	 	        		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
	 	        			Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
	 	        			categoryID = Long.valueOf(addContractType(userID, contractType, "-"));
	 	        		}else{
	 	        			throw new Exception(bnd.getString("sdp.contract.import.addType.permission"));
	 	        		}
	 	        	}
	 	        	contForm.setCategoryID(categoryID.toString());
	 	        }
	 	        
 	        }catch (Exception e) {
 	        	 	throw new Exception(e.getMessage());
 	        }

 	        //GET RESOURCEID FROM DB
 	      if (csvColumns.contains("assetName") && csvData.get(request.getParameter("assetName")) != null && csvData.get(request.getParameter("assetName")) != "")  {
  	      	assetNames = (String)csvData.get(request.getParameter("assetName"));
  	        if (assetNames != null && !assetNames.trim().equals("") && assetNames != "-1")  {
  	        StringTokenizer assetName = new StringTokenizer(assetNames, ",");
  	        int i = 0;
  	        while (assetName.hasMoreTokens()) {
  	        	String name = assetName.nextToken();name = name.trim();
  	        	Long assetID = AssetUtil.getInstance().getResourceID(name);
  	        	if(assetID==null){
  	        		assetID = getResourceIDBySimpleName(name+".*");
  	        	}
  	        	if(assetID != null){
  	        		if(i == 0){
  	        			selectedAssets = assetID.toString() + ",";
  	        			  i++;
  	        		}else{
  	        			selectedAssets = selectedAssets + assetID.toString() + ",";
  	        			  i++;
  	        		}
  	        	}
  	        }
  	        }
  	      }
  	        // Service tags add workstation ids to the same comma list; unmatched tags are skipped,
  	        // and an asset named and also tagged appears twice until removeDuplicateValues runs in
  	        // addContract or updateContract.
  	        if(csvColumns.contains("serviceTag") && csvData.get(request.getParameter("serviceTag")) != null)  {
  	        	serviceTags = (String)csvData.get(request.getParameter("serviceTag"));
  	        if (serviceTags != null && !serviceTags.trim().equals("") && serviceTags != "-1")  {
  	        StringTokenizer serviceTag = new StringTokenizer(serviceTags, ",");
  	        while (serviceTag.hasMoreTokens()) {
  	        Long assetID = AssetUtil.getInstance().getWorkStationIdWithServiceTag(serviceTag.nextToken().trim());
  	        if(assetID != null){
        			if(selectedAssets == null){
        				selectedAssets = assetID.toString() + ",";
        			}else{
        				selectedAssets = selectedAssets + assetID.toString() + ",";
        			}
        		}
  	        }
  	        }
  	      }
  	        if(selectedAssets != null){
  	        	contForm.setSelectedAsset(selectedAssets);
  	        }else{
  	        	contForm.setSelectedAsset(null);
  	        }
 	        
 	        // GET VENDORID FROM DB
 	        try{
	 	       // The vendor is matched by name within the contract module. A missing vendor may be
	 	       // created only by a user with the AddingNewVendor role; otherwise the row fails
	 	       // with the localized permission text.
	 	       if (vendorName != null && !vendorName.trim().equals("") && vendorName != "-1")  {
	 	    	   vendorID = VendorUtil.getInstance().getVendorId("contract",vendorName);
	 	    	   if(vendorID == null){
	 	    		   if(ServiceDeskUtil.getInstance().isUserContainsRole("AddingNewVendor")){
	 	    			   vendorID = VendorUtil.getInstance().addVendorFromModuleImport(vendorName);
	 	    		   }else{
	 	    			   throw new Exception(bnd.getString("sdp.contract.import.addVendor.permission"));
	 	    		   }
	 	    	   }
	 		      contForm.setVendorID(vendorID.toString());
	 		    }
	 	      }catch (Exception e) {
	 	        	throw new Exception(e.getMessage());
	 	        }
 	       // Runs even for a vendor just resolved or created, so a row naming a deleted vendor is
 	       // rejected.
 	       if (VendorUtil.getInstance().isDeletedVendor(vendorID)) {
				throw new Exception(bnd.getString("ae.admin.vendor.inactive"));
		   }
 	        
 	        //GET FROM DATE AS LONG
 	       if (fromDate != null && !fromDate.trim().equals("") && dateformat != null && fromDate != "-1")  {
  	        	if(fromDate.trim().matches("^[0-9]{2}\\s[a-zA-Z]{3}\\s[0-9]{4}$")) {
  			    	fromDate = fromDate + ", 00:00:00";
  			    }
  	            try {
  	                SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
  	                fromDateLong = new Long(sdf.parse(fromDate).getTime());
  	              contForm.setFromDate(String.valueOf(fromDateLong));
  	            }
  	            catch (Exception e) {
  	                e.printStackTrace();
  	                throw new Exception("Date parsing error : " + e.getMessage());
  	            }
  	        }
        
 	        // Compares the raw from instant with the end-of-day to instant, so a contract starting
 	        // and ending on the same day passes.
 	        if (fromDateLong != null && toDateLong != null) {
	 	    	if (fromDateLong > toDateLong) {
					throw new Exception(bnd.getString("sdp.contract.import.fromDate.toDate.error"));
				}	    
	    	}
 	        if (csvColumns.contains("comments") && csvData.get(request.getParameter("comments")) != null)  {
 	       		comments = (String)csvData.get(request.getParameter("comments"));
 	       	}
 	       	// Each optional text field takes the CSV value first, then the value already stored on
 	       	// the existing contract, then an empty string, so an import never blanks a field the
 	       	// CSV leaves empty.
 	       	if (comments != null && !comments.trim().equals("") && comments != "-1")  {
 	       		contForm.setComments(comments);
 	       	}else if (contractRow != null && contractRow.get("COMMENTS") != null) {
 	       		contForm.setComments((String)contractRow.get("COMMENTS"));
 	       	}else{
 	       		contForm.setComments("");
 	       	}
 	        
 	       if (csvColumns.contains("supportDetails") && csvData.get(request.getParameter("supportDetails")) != null)  {
 	       		supportDetails = (String)csvData.get(request.getParameter("supportDetails"));
 	       }
 	       if (supportDetails != null && !supportDetails.trim().equals("") && supportDetails != "-1") {
 	       		 contForm.setSupportDetails(supportDetails);
 	       	}else if (contractRow != null && contractRow.get("SUPPORT") != null) {
 	       		contForm.setSupportDetails((String) contractRow.get("SUPPORT"));
 	       	}else{
 	       		contForm.setSupportDetails("");
 	       	}
 	       if (csvColumns.contains("totalPrice") && csvData.get(request.getParameter("totalPrice")) != null)  {
 	       		totalPrice = (String)csvData.get(request.getParameter("totalPrice"));
 	       }
 	       // The price is parsed only to reject non-numeric text; the form gets the original
 	       // string, and "00" is the default when neither the CSV nor the existing row has a
 	       // value.
 	       if (totalPrice != null && !totalPrice.trim().equals("") && totalPrice != "-1")  {
 	    	   Double price = null;
	    		  try{
	    			   price = Double.valueOf(totalPrice);
	    		  }catch (NumberFormatException e) {
		    		   throw new Exception("Cost can't be a String!!! "+e.getMessage());
		    	   }
	    		   contForm.setTotalPrice(totalPrice);
	    		  
	    	  }else if (contractRow != null && contractRow.get("TOTALPRICE") != null) {
	        		contForm.setTotalPrice(contractRow.get("TOTALPRICE").toString());
	        	}else{
	        		contForm.setTotalPrice("00");
	        	}
 	       // Keeps the existing escalation users on update: the keySet text, for example "[3, 8]",
 	       // loses its brackets and becomes "3, 8", the comma list that updateContract splits
 	       // again.
 	       if (contractRow != null && contractRow.get("ESCALATEBEFORE") != null && contractRow.get("ESCALATETOID") != null){
	    		Long escalateToId = (Long)contractRow.get("ESCALATETOID");
	    		Hashtable notifyUsers = getNotifyUsers(escalateToId);
	    		StringBuilder selected = new StringBuilder(notifyUsers.keySet().toString());
	    		selected.deleteCharAt(0);
	    		selected.deleteCharAt(selected.length() - 1);
	    		contForm.setSelected(selected.toString());
	    		contForm.setCheckboxNotify("checkbox");
    	   }

 	      // GET TABLE COLUMNALIASES 
 	      SelectQueryImpl columnAliases = new SelectQueryImpl(Table.getTable("ColumnAliases"));
 	      Criteria cri1 = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Contract_Fields", QueryConstants.EQUAL);
 	      columnAliases.setCriteria(cri1);
 	      columnAliases.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
 	      columnAliases.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
 	      columnAliases.addSelectColumn(Column.getColumn("ColumnAliases", "DEFAULT_VALUE"));
 	      columnAliases.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
 	      DataObject dObj = DataAccessUtil.getInstance().get(columnAliases);
 	      HashMap defaultValuesCols = new HashMap();
 	      ArrayList pickListfields = new ArrayList();
 	     
 	     if(!dObj.isEmpty()) {
 	         if (dObj.containsTable("ColumnAliases")) {
 	             Iterator itr = dObj.getRows("ColumnAliases");
 	             while (itr.hasNext()) {
 	            	Row r=((Row)itr.next());
 	            	if(r.get("DEFAULT_VALUE")!=null){
 	            		defaultValuesCols.put(r.get("COLUMNNAME"),r.get("DEFAULT_VALUE"));
 	            	}//Column to Default map
 	            	if(r.get("FIELD_TYPE").equals("Pick List")){
 	            		pickListfields.add(r.get("COLUMNNAME"));
 	            	}
 	             }
 	          }
 	        }
 	     //SET ADDITIONAL FIELD VALUES
 	    Class c = f.getClass().getSuperclass();
 	    Class[] param_types = new Class[1];
        param_types[0] = Class.forName ("java.lang.String");  
        Object[] param_values = new Object[1];
        String udfChar = "UDF_CHAR";
        String udfLong = "UDF_LONG";
        String udfDate = "UDF_DATE";
        String udfCost = "UDF_COST";
 	     
 	    
 	    // Only fields mapped in the request are touched. Pick-list values are checked through
 	    // validateAdditionalPickListValue, a non-empty cell is set, and the stored default is used
 	    // only when the row creates a new contract (contractRow is null) and the cell is empty.
 	    for (int i = 1; i <= 12; i++){
 	       if (request.getParameter(udfChar + i) != null){
 	            param_values[0] = csvData.get(request.getParameter(udfChar + i));
 		        if(pickListfields.contains((udfChar+i)) && param_values[0]!=null && !param_values[0].toString().trim().equals("")){
 		        	param_values[0]=ServiceDeskUtil.getInstance().validateAdditionalPickListValue("Contract_Fields",udfChar+i,param_values[0].toString(),udfChar+i);
 		        }
 		     if (param_values[0] != null && !param_values[0].toString().trim().equals("")){
 		            c.getDeclaredMethod("set" + udfChar + i, param_types).invoke(contForm, param_values);
 		        } 
 		     else if(contractRow==null && defaultValuesCols.containsKey((udfChar+i))){
 		            param_values[0] =defaultValuesCols.get(udfChar+i).toString();         
 		            c.getDeclaredMethod("set" + udfChar + i, param_types).invoke(contForm, param_values);
 		        }
 	        	}
 	        }
 	        // A non-numeric or missing cell ends in the catch, so the field is logged at INFO and
 	        // left unset instead of failing the row.
 	        for (int i = 1; i <= 4; i++){
 	            if (request.getParameter(udfLong + i) != null)
 	            {
 	                param_values[0] = null;
 	                try {
 	                    Long tmpLong = new Long(csvData.get(request.getParameter(udfLong + i)).toString().trim());
 	                    param_values[0] = tmpLong.toString();
 	                }
 	                catch(Exception e) {
 	                    logger.log(Level.INFO,  " Number parsing error : ", e);
 	                }
 	                if (param_values[0] != null) {
 	                    c.getDeclaredMethod("set" + udfLong + i, param_types).invoke(contForm, param_values);
 	                }
 	            }
 	        }
 	        //GET DATE
 	        Long dateValue = null;
 	        Object tmpDateString = null;
 	        // Date cells always get ", 00:00:00" appended, so they must be a bare "dd MMM yyyy"
 	        // day. A parse failure aborts the whole row, while a result at or before the epoch is
 	        // dropped without error.
 	        for (int i = 1; i <= 4; i++){
 	            if (request.getParameter(udfDate + i) != null) {
 	                param_values[0] = null;
 	                tmpDateString = csvData.get(request.getParameter(udfDate + i));
 	                if (tmpDateString != null && !tmpDateString.toString().trim().equals("") && dateformat != null && !tmpDateString.toString().trim().equals("-1")) {
 	                    try {
 	                    	tmpDateString = tmpDateString + ", 00:00:00";
 	                        SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
 	                        dateValue = new Long(sdf.parse(tmpDateString.toString()).getTime());
 	                        if (dateValue > 0) {
 	                            param_values[0] = dateValue.toString();
 	                        }
 	                        else {
 	                            param_values[0] = null;
 	                        }
 	                    }
 	                    catch (Exception e) {
 	                        e.printStackTrace();
 	                        throw new Exception("Date parsing error : " + e.getMessage());
 	                    }
 	                }
 	                if (param_values[0] != null) {
 	                    c.getDeclaredMethod("set" + udfDate + i, param_types).invoke(contForm, param_values);
 	                }
 	            }
 	        }
 	        
 	       // Update and create need different permissions, ModifyContract and CreateContract; both
 	       // paths pass "Import" so the target methods skip form-only steps such as parent links
 	       // and the ISRENEWED checkbox.
 	       if(contractID != null){
 	    	  if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyContract")){
 	    		 contForm.setContractID(contractID.toString());
 	    		 updateContract(contForm, request, "Import");
 	    	  }else{
 	    		 throw new Exception(bnd.getString("sdp.contract.import.updateContract.permission"));
 	    	  }
 	       }else{
 	    	   if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateContract")){
 	    		   addContract(contForm, request, "Import");
 	    	  }else{
 	    		 throw new Exception(bnd.getString("sdp.contract.import.addContract.permission"));
 	    	  }
 	       }
    }

    /**
     * The name and custom id are compared with the case-sensitivity flag false, but TODATE must be
     * equal to the millisecond; the first match wins and null means no such contract.
     */
    public Long getContractID(String custContractID,String contractName,Long expiryDate) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTNAME"), contractName,QueryConstants.EQUAL,false);
        cri =  cri.and(new Criteria(Column.getColumn("MaintenanceContract", "CUSTOMCONTRACTID"), custContractID,QueryConstants.EQUAL,false));
        cri =  cri.and(new Criteria(Column.getColumn("MaintenanceContract", "TODATE"), expiryDate,QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get("MaintenanceContract", cri);
        if(dObj.containsTable("MaintenanceContract")){
        	Row row = dObj.getFirstRow("MaintenanceContract");
        	return (Long)row.get("CONTRACTID");
        }
        return null;
    }
    
    /**
     * Validates the form and writes the changes to one existing main contract inside a user
     * transaction, returning a view name. updateFrom "Form" or "Import" changes several steps:
     * where notify days come from, whether the parent link and ISRENEWED are touched, how asset
     * links are replaced and how custom fields are written. Form failures fill the request for
     * redisplay, while other callers get "viewContract" on database errors and the rethrown
     * exception otherwise.
     */
    public String updateContract(ContractDefForm f, HttpServletRequest request, String updateFrom) throws Exception {
        logger.log(Level.INFO, " Update Contract ");
        ResourcesUtil rUtil = ResourcesUtil.getInstance();
        String contractName=f.getContractName();
        if(contractName == null || "".equals(contractName.trim()))
            throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.import.nameEmpty"));
        if(f.getCategoryID() == null || "".equals(f.getCategoryID()))
            throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.import.typeEmpty"));
		Long contractID = new Long(f.getContractID());
        if(f.getVendorID() == null || "".equals(f.getVendorID()))
		    throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.vendor.empty.validation"));
		Long vendorID = new Long(f.getVendorID());
		// Both the vendor currently stored and the submitted vendor must be active, so a contract
		// cannot be moved off or onto a deleted vendor.
		Row beforeUpdateRow = getContractDetails(contractID);
		if(VendorUtil.getInstance().isDeletedVendor(beforeUpdateRow.getLong("MAINTENANCEVENDOR")) || VendorUtil.getInstance().isDeletedVendor(vendorID)){
			throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.vendor.inactive"));
		}
		String custContractID = f.getCustContractID();
        if(custContractID == null || "".equals(custContractID.trim()))
            throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.import.idEmpty"));
        String fromDate = f.getFromDate();
        if(fromDate == null || "".equals(fromDate.trim()))
            throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.import.fromEmpty"));
        String toDate = f.getToDate();
        if(toDate == null || "".equals(toDate.trim()))
            throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.import.toEmpty"));
        // new Double throws for a null or non-numeric price before any write, and negative prices
        // are refused with a localized message.
        Double totalPrice = new Double(f.getTotalPrice());
        if (totalPrice < 0) {
            throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.cost.validation"));
        }
        String comments = f.getComments();
        String supportDetails = f.getSupportDetails();
        String selected = f.getSelected();
        if (selected == null)
            selected = "";
        Vector userVector = STRUTIL.makeVector(selected, ",");
        validateNotifyUsers(userVector, request);
        
        // Import forms carry epoch-millisecond strings; turning them into yyyy-MM-dd first lets
        // both callers share the day-bound parsing below.
        if (updateFrom.equals("Import")){
        	toDate = DateTime.longdateToString(Long.valueOf(toDate),"yyyy-MM-dd");
        	fromDate = DateTime.longdateToString(Long.valueOf(fromDate),"yyyy-MM-dd");
        }
        // To-date runs to the end of its day, from-date starts at the beginning of its day
        GregorianCalendar cal = new GregorianCalendar(Locale.US);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        cal.setTime(format.parse(toDate));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        
        GregorianCalendar calFrom = new GregorianCalendar(Locale.US);
        calFrom.setTime(format.parse(fromDate));
        calFrom.set(Calendar.HOUR_OF_DAY, 0);
        calFrom.set(Calendar.MINUTE, 0);
        calFrom.set(Calendar.SECOND, 1);
        
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        toDate = format.format(cal.getTime());
        fromDate = format.format(calFrom.getTime());
        
        Long fromLong = new Long(DateTime.dateInLong(fromDate,"yyyy-MM-dd HH:mm:ss"));
        Long toLong = new Long(DateTime.dateInLong(toDate,"yyyy-MM-dd HH:mm:ss"));
        if(fromLong > toLong)
        	throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.import.fromDate.toDate.error"));
        String selectedAsset = f.getSelectedAsset();
        if (selectedAsset == null)
            selectedAsset = "";
        
        Vector assetVector = STRUTIL.makeVector(selectedAsset, ",");
        assetVector = removeDuplicateValues(assetVector);
        Vector udfVector = null;
        // With a cID request parameter the field list comes with current values; otherwise only
        // the definitions are loaded. The same vector later decides whether Form saves write
        // custom fields.
        if(request.getParameter("cID") != null && !request.getParameter("cID").equals("")) {
            udfVector = ServiceDeskUtil.getInstance().getUDFWithValues("Contract_Fields", request.getParameter("cID"));
        } else {
            udfVector = sdUtil.getUserDefinedFields("Contract_Fields");
        }
        Long userID = sdUtil.getLoggedInUserID(request);
        // Status is chosen with String.compareTo against the yyyy-MM-dd HH:mm:ss strings, so this
        // value must use the same zero-padded layout for the comparison to follow time order.
        String curTimeStr = DateTime.dateString();
        String[] days = null;
        Long escalateBefore = null;
        ArrayList notifyDays = new ArrayList();
        String beforeDays = request.getParameter("beforeDays");
        // Import keeps the existing settings: when ESCALATEBEFORE is set, the stored DAYS values
        // are read back. The list text, for example "[30, 7]", loses its brackets and is split on
        // commas, and since only its length is used later, the spaces left in the parts do not
        // matter. ESCALATEBEFORE itself keeps the stored value.
        if(updateFrom.equals("Import")){
        	Row contractDetails = getContractDetails(contractID);
    		escalateBefore = (Long)contractDetails.get("ESCALATEBEFORE");
        	if(escalateBefore != null ){
        		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ContractNotificationSettings"));
        		sql.setCriteria(new Criteria(Column.getColumn("ContractNotificationSettings", "CONTRACTID"), contractID, QueryConstants.EQUAL));
        		sql.addSelectColumn(Column.getColumn("ContractNotificationSettings", "*"));
        		
		        DataObject dObj = DataAccessUtil.getInstance().get(sql);
		        Iterator itr = dObj.getRows("ContractNotificationSettings", new Criteria(Column.getColumn("ContractNotificationSettings", "CONTRACTID"), contractID, QueryConstants.EQUAL));

		        while (itr.hasNext()) {
		            Row row = (Row) itr.next();
		            notifyDays.add((Long) row.get("DAYS"));
		        }
		        StringBuilder notifyBeforeDays = new StringBuilder(notifyDays.toString());
		        notifyBeforeDays.deleteCharAt(0);
		        notifyBeforeDays.deleteCharAt(notifyBeforeDays.length() - 1);
		        days = notifyDays.isEmpty() ? new String[0] : notifyBeforeDays.toString().split(",");
        	}
        }else{
        // Form input is a comma list of days: at most 30 entries, no repeats, and the largest
        // becomes ESCALATEBEFORE in seconds. For example "7,30,15" gives 30, and 30 * 86400 =
        // 2592000. add(k, ...) always appends because k equals the list size at each step.
        if (beforeDays != null && !beforeDays.equals("")) {
        	days = beforeDays.split(",");
	    	Long day =Long.valueOf(days[0]);	
	    	if(days.length > 30){
        		throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.contract.notifyDays.maximum.limit.error"));
        	}
	    	for(int k=0;k<days.length;k++){
	    		if(notifyDays.contains(Long.parseLong(days[k]))){
	    			throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.contract.notifyBefore.duplicateErr"));
	    		}else{
	    			notifyDays.add(k,Long.valueOf(days[k]));
	    			if(Long.valueOf(days[k])>day){
	    				day = Long.valueOf(days[k]);
	    			}
	    		}
	    	}
	    	
	    	escalateBefore = new Long(day * 24 * 60 * 60);
        }
        }
        // Parent links are only read from the form; import never changes them.
        String parentIDStr = null;
        if(!updateFrom.equals("Import")){
        	 parentIDStr = f.getParentID();
        }
        Long parentID = null;
        // A contract that already has children cannot get a parent, and the chosen parent must be
        // in getParentContracts for this contract and vendor: same vendor, main, not expired, not
        // itself a child and outside this contract's renewal chain.
        if(parentIDStr != null && !parentIDStr.equals("")) {
            if(isAlreadyParent(new String[] {contractID.toString()})) { 
            	throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.contract.parenteligibility.failed"));
            }           
            if(!getParentContracts(contractID,vendorID).containsKey(Long.valueOf(parentIDStr))) {
                throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.contract.parenteligibility.failed"));
            }
            parentID = Long.valueOf(parentIDStr);
        }
        if(f.getCategoryID() == null || "".equals(f.getCategoryID()))
            throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.import.typeEmpty"));
        Long categoryID = new Long(f.getCategoryID());
        if(custContractID == null || "".equals(custContractID)) {
            throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.import.idEmpty"));
        }

        try {
            Criteria criteria = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractID, QueryConstants.EQUAL);
            SelectQueryImpl sqi = getMCSelectQuery(criteria);
            DataObject contractDO = DataAccessUtil.getInstance().get(sqi);
            if (contractDO.containsTable("MaintenanceContract")) {
                // The transaction starts only after the contract is found; every exception path
                // below calls ServiceDeskUtil.rollback.
                rUtil.getUserTransaction().begin();
                // construct datastructure to update the current stuff
                Row contractRow = contractDO.getFirstRow("MaintenanceContract");
                // Only main contracts can be edited; contracts made non-main through expiry and
                // renewal are refused here, inside the transaction, so the catch rolls it back.
                if(!isMainContract(contractID)) {
                    throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.contract.update.check.expiredandrenewed"));
                }
                Object escalateToID = null;
                // Escalation data is rewritten only when users and days are both present. A
                // contract without a group gets a new EscalateToMediator row, whose ESCALATETOID
                // links the member rows and the contract. An existing group keeps its id, and its
                // old EscalateToN rows, loaded by getMCSelectQuery, are removed from the
                // DataObject so the update deletes them.
                if (!userVector.isEmpty() && days != null) {
                    if (contractRow.get("ESCALATETOID") == null) {
                        Row escMediatorRow = new Row("EscalateToMediator");
                        contractDO.addRow(escMediatorRow);
                        escalateToID = escMediatorRow.get("ESCALATETOID");
                    } else {
                        escalateToID = contractRow.get("ESCALATETOID");
                        contractDO.deleteRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, QueryConstants.EQUAL));
                    }
                    for (int i = 0; i < userVector.size(); i++) {
                        Row escalateToNRow = new Row("EscalateToN");
                        escalateToNRow.set("ESCALATETOID", escalateToID);
                        escalateToNRow.set("USERID", new Long((String) userVector.get(i)));
                        contractDO.addRow(escalateToNRow);
                    }
                    String notifyMails = f.getNotifyMailIds();
                    Criteria mailCr = new Criteria(Column.getColumn("ContractNotificationMailIds", "CONTRACTID"), contractID, QueryConstants.EQUAL);
                    // The mail-id row is deleted directly, inside the transaction begun above.
                    // The new row is only added through contractDO.
                    rUtil.delete(mailCr);
                    // Every comma-separated part is trimmed and checked before the row is built,
                    // and the value is stored with all spaces removed, so one bad address rejects
                    // the whole save.
                    if (notifyMails != null && !"".equals(notifyMails)) {
                        String[] notifyEmailIds =notifyMails.split(",");
                        for(int i = 0; notifyEmailIds.length > i; i++){
                       	 if(!ServiceDeskUtil.getInstance().validateEmailID(notifyEmailIds[i].trim())){
                       		 throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.fieldFormRules.invalidEmail"));
                       	 }
                       }
                        Row notifyMailRow1 = new Row("ContractNotificationMailIds");
                        notifyMailRow1.set("CONTRACTID", contractID);
                        notifyMailRow1.set("MAILID", notifyMails.replaceAll(" ", ""));
                        contractDO.addRow(notifyMailRow1);
                    }
                    // Sorting then reversing gives descending days, so [7, 30, 15] is stored as
                    // 30, 15, 7. Only unsent settings are deleted first; rows already marked
                    // ISSENT stay alongside the new ones. days and notifyDays always have the same
                    // length, so each index has a value.
                    Collections.sort(notifyDays);
                 	Collections.reverse(notifyDays);
                 	Criteria cr1 = new Criteria(Column.getColumn("ContractNotificationSettings", "CONTRACTID"), contractID, QueryConstants.EQUAL);
                 	Criteria cri = cr1.and(new Criteria(Column.getColumn("ContractNotificationSettings", "ISSENT"),false, QueryConstants.EQUAL));
                 	rUtil.delete(cri);
                 	for(int i=0;i<days.length;i++){
                 		Row notifyDaysRow = new Row("ContractNotificationSettings");
                         notifyDaysRow.set("CONTRACTID",contractID);
                         notifyDaysRow.set("DAYS",notifyDays.get(i));
                         notifyDaysRow.set("ISSENT",false);
                         contractDO.addRow(notifyDaysRow);
                 	}
                     logger.log(Level.INFO, " Going to reset ISESCALATED ");
                     // Cleared whenever escalation users and days are rewritten, so the contract
                     // is treated as not yet escalated under the new settings.
                     contractRow.set("ISESCALATED", Boolean.FALSE);
                }
                // Form saves delete the contract's parent link and add it back only when a parent
                // was chosen, so leaving the parent empty detaches the contract.
                if(!updateFrom.equals("Import")){
                	Criteria subCriteria = new Criteria(Column.getColumn("SubContract", "CHILDCONTRACTID"), contractID , QueryConstants.EQUAL);
                	rUtil.delete(subCriteria);
                }
                if(parentID != null) {
                    if(parentID.equals(contractID)) {
                        throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.contract.parenteligibility.failed"));
                    }
                    Row subContractRow = new Row("SubContract");
                    subContractRow.set("PARENTCONTRACTID",parentID);
                    subContractRow.set("CHILDCONTRACTID", contractID);
                    contractDO.addRow(subContractRow);
                }
                contractRow.set("CONTRACTNAME", contractName);
                contractRow.set("CUSTOMCONTRACTID", custContractID);
                contractRow.set("COMMENTS", comments);
                contractRow.set("SUPPORT", supportDetails);
                contractRow.set("MAINTENANCEVENDOR", vendorID);
                contractRow.set("CATEGORYID", categoryID);
                // escalateToID stays null unless the escalation block ran, so saving without
                // notify users or days clears ESCALATETOID, and ESCALATEBEFORE falls back to 0.
                if(escalateBefore == null){
                	escalateBefore = 0L;
                }
                contractRow.set("ESCALATEBEFORE", escalateBefore);
                contractRow.set("ESCALATETOID", escalateToID);
                contractRow.set("FROMDATE", fromLong);
                contractRow.set("TODATE", toLong);
                contractRow.set("TOTALPRICE", ServiceDeskUtil.getDouble2Dec(totalPrice));
                // ISRENEWED follows the checkbox only for Form saves of contracts with no renewal
                // history as hasOldContract sees it; otherwise the stored flag is left alone.
                if(!hasOldContract(contractID) && !updateFrom.equals("Import")) {
                    if(f.getRenewCheckbox() != null) {
                        contractRow.set("ISRENEWED", Boolean.valueOf(true));
                    } else {
                        contractRow.set("ISRENEWED", Boolean.valueOf(false));
                    }
                }
                //Update contract status
                Long status = null;
                // The current time later than the end of the to-day gives Expired, earlier than
                // the from-day start gives Yet to be Active, and anything else gives Active. An
                // expired contract that was renewed also stops being main, and so do its children.
                Long[] childIDs = getChildContractIDs(contractID);
                if (curTimeStr.compareTo(toDate) > 0) {
                    status = getStatusID("Expired");
                    if(isOldContract(contractID)) {
                        contractRow.set("ISMAINCONTRACT",false);
                        if(childIDs != null) {
                            updateChildAsNonMain(childIDs);
                        }
                    }
                } 
                else if (curTimeStr.compareTo(fromDate) < 0) {
                	status = getStatusID("Yet to be Active");
                 }
                else {
                    status = getStatusID("Active");
                }
                contractRow.set("STATUSID", status);
                contractDO.updateRow(contractRow);
                // Form saves replace the whole asset set. Import deletes each listed pair before
                // adding it back, so listed assets are not linked twice and unlisted existing
                // links stay.
                if("Form".equals(updateFrom)){
	                //Contract Assets
	                rUtil.delete(new Criteria(Column.getColumn("ContractDetails", "CONTRACTID"), contractID, QueryConstants.EQUAL));
                }
                logger.log(Level.INFO, " assetVector {0}",assetVector);
                if (assetVector != null) {
                    for (int j = 0; j < assetVector.size(); j++) {
                        Long assetId = new Long((String) assetVector.get(j));
                        validateAssetAssociation(assetId);
                        if("Import".equals(updateFrom)){
                        	Criteria cri = new Criteria(Column.getColumn("ContractDetails", "CONTRACTID"), contractID, QueryConstants.EQUAL);
                        	cri = cri.and(Column.getColumn("ContractDetails", "RESOURCEID"), assetId, QueryConstants.EQUAL);
                        	rUtil.delete(cri);
                        }
                        Row contractDetailsRow = new Row("ContractDetails");
                        contractDetailsRow.set("CONTRACTID", contractID);
                        contractDetailsRow.set("RESOURCEID", assetId);
                        contractDO.addRow(contractDetailsRow);
                    }
                }
                // UDF
                if (udfVector.size() > 0 && updateFrom.equals("Form")) {
                    contractDO = sdUtil.insertUDFProps(f, contractDO, contractRow.get("CONTRACTID"), udfVector, "Contract_Fields",false);
                } else if (updateFrom.equals("Import")) {
                	CommonAssetUtil.getInstance().addAdditionalFields("Contract_Fields","CONTRACTID",f,contractRow.get("CONTRACTID"),contractDO,false, f.getClass().getSuperclass());
                }
                // The transaction covers the contract DataObject plus the child vendor and child
                // expiry updates. The deletes issued earlier in this method run inside it as well.
                rUtil.update(contractDO);
                // Children get the contract's vendor again and, when the contract is now expired,
                // are marked expired too; both updates run before the commit, so they succeed or
                // fail with the rest.
                if(childIDs != null) {
                    updateChildVendor(childIDs,vendorID);
                }
                if(status.equals(getStatusID("Expired"))) {
                    if(childIDs != null) {
                        updateChildAsExpired(childIDs);
                    }
                }
                rUtil.getUserTransaction().commit();
                String Smsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.success");
                ServiceDeskUtil.addSuccessMessage(request, Smsg);
                // setContractFormValues fills the view attributes for the page that follows; if it
                // fails, the caller is sent to the list view instead.
                if (setContractFormValues(contractID,request,udfVector)) return "viewContract";
                return "contractListView";
            } else {
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.failure");
                logger.log(Level.SEVERE, msg);
                ServiceDeskUtil.addFailureMessage(request, msg, false);
                return "viewContract";
            }
        }
        catch (DataAccessException dae) {
        	// Form saves refill every list the edit page needs and map database error codes to
        	// localized text. The method then returns "success" rather than a view name, while
        	// other callers just get "viewContract".
        	ServiceDeskUtil.rollback("Exception while rolling back transaction, update contract.");
        	logger.log(Level.SEVERE, " Excpetion while trying to update contract.", dae);
            if ("Form".equals(updateFrom)) {
				DataObject users = SUTIL.getUsersList();
				if (users.containsTable("AaaUser")) {
					request.setAttribute("columnNames1", users.getRows("AaaUser"));
				}
				Hashtable dummyHash = getEditNotifyUsers(userVector);
				ServiceDeskUtil.getAsArrayList(dummyHash, request, "columnNames2");
				HashMap allVendor = VendorUtil.getInstance().getActiveVendors(null);
	        	ServiceDeskUtil.getAsArrayList(allVendor, request, "vendorList");
				ServiceDeskUtil.getAsArrayList(getParentContracts(), request, "parentList");
				HashMap allCategory = getAllActiveCategory();
	        	ServiceDeskUtil.getAsArrayList(allCategory, request, "categoryList");
	        	TreeMap allStatus = getAllContractStatus();
	        	ServiceDeskUtil.getAsArrayListTM(allStatus, request, "statusArrayList");
	        	Hashtable assetList = getAssets(assetVector);
				ServiceDeskUtil.getAsArrayList(assetList, request, "selAssetArrayList");
				request.setAttribute("cID", contractID);
				Hashtable ht=new Hashtable();
				SDResourceBundle bnd=new SDResourceBundle(request);
				ht.put("ER_DUP_ENTRY",bnd.getString("sdp.contracts.duplicatecont.message"));
				ht.put("ER_NO_REFERENCED_ROW",bnd.getString("sdp.contracts.dependvalue.message"));
				ht.put("ER_BAD_NULL_ERROR", bnd.getString("sdp.contracts.nullvalue.message"));
				ht.put("Default_Message",bnd.getString("sdp.contracts.databaseexception"));
				sdUtil.handleException(dae.getErrorCode(), request,ht);
				return "success";
            } else
            	return "viewContract";
        }
        catch (Exception e) {
            // Form saves add a failure message, refill the edit page and return "viewContract";
            // any other caller gets the exception rethrown after the rollback.
            ServiceDeskUtil.rollback("Exception while rolling back transaction, update contract.");
            if ("Form".equals(updateFrom)){
				String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.failure1");
				logger.log(Level.SEVERE, message, e);
				ServiceDeskUtil.addFailureMessage(request, message, true);
				DataObject users = SUTIL.getUsersList();
				if (users.containsTable("AaaUser")) {
					request.setAttribute("columnNames1", users.getRows("AaaUser"));
				}
				Hashtable dummyHash = getEditNotifyUsers(userVector);
				ServiceDeskUtil.getAsArrayList(dummyHash, request, "columnNames2");
				HashMap allVendor = VendorUtil.getInstance().getActiveVendors(null);
				ServiceDeskUtil.getAsArrayList(allVendor, request, "vendorList");
				ServiceDeskUtil.getAsArrayList(getParentContracts(), request, "parentList");
				HashMap allCategory = getAllActiveCategory();
				ServiceDeskUtil.getAsArrayList(allCategory, request, "categoryList");
				TreeMap allStatus = getAllContractStatus();
				ServiceDeskUtil.getAsArrayListTM(allStatus, request, "statusArrayList");
				Hashtable assetList = getAssets(assetVector);
				ServiceDeskUtil.getAsArrayList(assetList, request, "selAssetArrayList");
				request.setAttribute("cID", contractID);
				return "viewContract";
			}
			// For callers other than the form, the exception is printed and passed on to the
			// caller.
			e.printStackTrace();
			throw e;
            
        }
    }

    /**
     * Creates one contract, either plain or, when the form's contract mode is "renewedCO", as the
     * renewal of the contract in the oldContractID parameter. The rows are built in memory first,
     * then the transaction covers the old contract update, the add and the attachment copy, while
     * the renewal record and recent-items entry are written after the commit. addFrom "Form" or
     * "Import" decides how failures are reported.
     */
    public String addContract(ContractDefForm f, HttpServletRequest request, String addFrom) throws Exception {
        logger.log(Level.INFO, " Add Contract ");
        String contractName=f.getContractName();
        String cMode = f.getContractMode();
        if(contractName == null || "".equals(contractName.trim()))
              throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.import.nameEmpty"));
        if(f.getCategoryID() == null || "".equals(f.getCategoryID()))
              throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.import.typeEmpty"));
        Long categoryID = new Long(f.getCategoryID());
        if(f.getVendorID() == null || "".equals(f.getVendorID()))
			throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.vendor.empty.validation"));
        Long vendorID = new Long(f.getVendorID());
        Long oldContractVendorID = null;
        // For a renewal, the old contract's vendor must be active as well as the new one.
        if(cMode != null && cMode.equals("renewedCO")) {
			oldContractVendorID = getParentVendor(new Long(request.getParameter("oldContractID")));
		}        
    	if(( (oldContractVendorID != null) && VendorUtil.getInstance().isDeletedVendor(oldContractVendorID) ) || VendorUtil.getInstance().isDeletedVendor(vendorID)){
        	throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.vendor.inactive"));
        }
        String custContractID = f.getCustContractID();
        if(custContractID == null || "".equals(custContractID.trim()))
           throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.import.idEmpty"));
        String fromDate = f.getFromDate();
        if(fromDate == null || "".equals(fromDate.trim()))
            throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.import.fromEmpty"));
        String toDate = f.getToDate();
        if(toDate == null || "".equals(toDate.trim()))
            throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.import.toEmpty"));
        Double totalPrice = new Double(f.getTotalPrice());
        if (totalPrice < 0) {
            throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.cost.validation"));
        }
        String comments = f.getComments();
        String supportDetails = f.getSupportDetails();
        String selected = f.getSelected();
        if (selected == null)
            selected = "";
        Vector userVector = STRUTIL.makeVector(selected, ",");
        validateNotifyUsers(userVector, request);
        if (addFrom.equals("Import")){
		       toDate = DateTime.longdateToString(Long.valueOf(toDate),"yyyy-MM-dd");
		       fromDate = DateTime.longdateToString(Long.valueOf(fromDate),"yyyy-MM-dd");
        }
        // To-date runs to the end of its day, from-date starts at the beginning of its day
        GregorianCalendar cal = new GregorianCalendar(Locale.US);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        cal.setTime(format.parse(toDate));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        
        GregorianCalendar calFrom = new GregorianCalendar(Locale.US);
        calFrom.setTime(format.parse(fromDate));
        calFrom.set(Calendar.HOUR_OF_DAY, 0);
        calFrom.set(Calendar.MINUTE, 0);
        calFrom.set(Calendar.SECOND, 1);
        
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        toDate = format.format(cal.getTime());
        fromDate = format.format(calFrom.getTime());
        
        Long fromLong = new Long(DateTime.dateInLong(fromDate,"yyyy-MM-dd HH:mm:ss"));
        Long toLong = new Long(DateTime.dateInLong(toDate,"yyyy-MM-dd HH:mm:ss"));
        if(fromLong > toLong)
            throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.import.fromDate.toDate.error"));
        String selectedAsset = f.getSelectedAsset();
        if (selectedAsset == null)
            selectedAsset = "";
        Vector assetVector = STRUTIL.makeVector(selectedAsset, ",");
        assetVector = removeDuplicateValues(assetVector);
        String[] days = null;
        Long escalateBefore = null;
        ArrayList notifyDays = new ArrayList();
        String beforeDays = request.getParameter("beforeDays");
        // Same notify-day rules as in updateContract: at most 30 entries, no repeats, and the
        // largest day times 86400 as ESCALATEBEFORE.
        if (beforeDays != null && !beforeDays.equals("")) {
		    	days = beforeDays.split(",");
		    	Long day =Long.valueOf(days[0]);	
		    	if(days.length > 30){
	    	   		throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.contract.notifyDays.maximum.limit.error"));
	    	   	}
		    	for(int k=0;k<days.length;k++){
	    		 	if(notifyDays.contains(Long.valueOf(days[k]))){
		    			throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.contract.notifyBefore.duplicateErr"));
		    		}else{
		    			notifyDays.add(k,Long.valueOf(days[k]));
		    			if(Long.valueOf(days[k])>day){
		    				day = Long.valueOf(days[k]);
		    			}
		    		}
		    	}
		    	escalateBefore = new Long(day * 24 * 60 * 60);
        }
        Vector udfVector = null;
        if(request.getParameter("cID") != null && !request.getParameter("cID").equals("")) {
            udfVector = ServiceDeskUtil.getInstance().getUDFWithValues("Contract_Fields", request.getParameter("cID"));
        } else {
            udfVector = sdUtil.getUserDefinedFields("Contract_Fields");
        }
        Long userID = sdUtil.getLoggedInUserID(request);
        String curTimeStr = DateTime.dateString();
        try {
            // Every new contract gets an EscalateToMediator row, even with no notify users, and
            // its ESCALATETOID links the contract and any EscalateToN rows added later.
            DataObject contractDO = ResourcesUtil.getInstance().constructDataObject();
            //Construct EscalateToMediator
            Row escMediatorRow = new Row("EscalateToMediator");
            contractDO.addRow(escMediatorRow);
            Long createdTime = new Long(System.currentTimeMillis());
            Row contractRow = new Row("MaintenanceContract");
            contractRow.set("CONTRACTNAME", contractName);
            contractRow.set("CUSTOMCONTRACTID", custContractID);
            contractRow.set("COMMENTS", comments);
            contractRow.set("SUPPORT", supportDetails);
            contractRow.set("MAINTENANCEVENDOR", vendorID);
            contractRow.set("CATEGORYID", categoryID);
            if(escalateBefore == null){
            	escalateBefore = 0L;
            }
            contractRow.set("ESCALATEBEFORE", escalateBefore);
            contractRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
            contractRow.set("CREATEDBY", userID);
            contractRow.set("CREATEDDATE", createdTime);
            contractRow.set("FROMDATE", fromLong);
            contractRow.set("TODATE", toLong);
            contractRow.set("TOTALPRICE", ServiceDeskUtil.getDouble2Dec(totalPrice));
            //Update contract status
            Long status = null;
            // Same status rule as updateContract: the day-bound strings are compared with the
            // current time string.
            if (curTimeStr.compareTo(toDate) > 0) {
                status = getStatusID("Expired");
            } 
            else if (curTimeStr.compareTo(fromDate) < 0) {
                status = getStatusID("Yet to be Active");
            } 
            else {
                status = getStatusID("Active");
            }
            String parentIDStr = f.getParentID();
            Long parentID = null;
            // A renewal must keep the old contract's parent: the submitted parent id must equal
            // the old parent's id, for example "40" when the old contract is a child of 40, or the
            // empty string when the old contract had no parent.
            if(cMode != null && cMode.equals("renewedCO")) {
                String parentIdCheck = "";
            	HashMap parentHash = getParentContractDetails(new Long(request.getParameter("oldContractID")));
        		if(parentHash != null) {
        	        Set set = parentHash.entrySet();
        	        Iterator i = set.iterator();
        	        while(i.hasNext()) {
        	            Map.Entry me = (Map.Entry)i.next();
        	            parentIdCheck = me.getKey().toString();
        	        }
        		}
        		if(!parentIDStr.equals(parentIdCheck)) { 
                    throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.contract.parenteligibility.failed"));
                }
            }            
            if(parentIDStr != null && !"".equals(parentIDStr)) {
                parentID = Long.valueOf(parentIDStr);
            }
            // When the chosen parent has itself been renewed, the new contract is attached to the
            // parent's renewal instead. Either way the target must be in getParentContracts for
            // the submitted vendor.
            if(parentID != null) {
                Row subContractRow = new Row("SubContract");
                Long renewedParentID = null;
                if(cMode != null && cMode.equals("renewedCO")) {
                    renewedParentID = getRenewedParent(parentID);
                }
                if(renewedParentID != null) {
                    if(!getParentContracts(null,vendorID).containsKey(renewedParentID)) {
                        throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.contract.parenteligibility.failed"));
                    } else {
                        subContractRow.set("PARENTCONTRACTID",renewedParentID);
                    }
                }else {                    
                    if(!getParentContracts(null,vendorID).containsKey(parentID)) {
                        throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.contract.parenteligibility.failed"));
                    } else {
                        subContractRow.set("PARENTCONTRACTID",parentID);
                    }
                }
                // The CONTRACTID read from the unsaved contract row is what ties the SubContract,
                // mail and settings rows to the new contract when the DataObject is added.
                subContractRow.set("CHILDCONTRACTID", contractRow.get("CONTRACTID"));
                contractDO.addRow(subContractRow);
            }
            String notifyMails = f.getNotifyMailIds();
            if (notifyMails != null && !"".equals(notifyMails)) {
                String[] notifyEmailIds =notifyMails.split(",");
                for(int i = 0; notifyEmailIds.length > i; i++){
               	 if(!ServiceDeskUtil.getInstance().validateEmailID(notifyEmailIds[i].trim())){
               		 throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.fieldFormRules.invalidEmail"));
               	 }
               }
                Row notifyMailRow = new Row("ContractNotificationMailIds");
                notifyMailRow.set("CONTRACTID", contractRow.get("CONTRACTID"));
                notifyMailRow.set("MAILID", notifyMails.replaceAll(" ", ""));
                contractDO.addRow(notifyMailRow);
            }
            if(days != null){
	            Collections.sort(notifyDays);
	        	Collections.reverse(notifyDays);
	        	for(int i=0;i<days.length;i++){
	        		 Row notifyDaysRow = new Row("ContractNotificationSettings");
	                 notifyDaysRow.set("CONTRACTID", contractRow.get("CONTRACTID"));
	                 notifyDaysRow.set("DAYS",notifyDays.get(i));
	                 notifyDaysRow.set("ISSENT",false);
	                 contractDO.addRow(notifyDaysRow);
	        	}
            }
            contractRow.set("STATUSID", status);
            if (f.getRenewCheckbox() != null) {
                contractRow.set("ISRENEWED", Boolean.valueOf(true));
            }
            contractDO.addRow(contractRow);

            // The transaction begins only here; validation failures above throw before it starts,
            // though the catch blocks call rollback in every case.
            ResourcesUtil.getInstance().getUserTransaction().begin();
            //When renewing, clear the contract mode on the form and update the old contract
            if(cMode != null && cMode.equals("renewedCO")) {
                // The mode is cleared on the form, but the local cMode keeps "renewedCO" for the
                // steps that follow.
                f.setContractMode(null);
                
                //Updating previous old contract details
                Long oldContID = null;
                // The old contract id comes from the form's contract id when set, otherwise from
                // the oldContractID parameter; the same rule is repeated twice below.
                if(f.getContractID() != null) {
                    oldContID = new Long(f.getContractID());
                } else if (request.getParameter("oldContractID") != null){
                    oldContID = new Long(request.getParameter("oldContractID"));
                }
                Criteria c = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), oldContID, QueryConstants.EQUAL);
                SelectQueryImpl sqi = getMCSelectQuery(c);
                DataObject oldContractDO = DataAccessUtil.getInstance().get(sqi);
                Row oldContractRow = oldContractDO.getFirstRow("MaintenanceContract");
                //Reject if the old contract has already been renewed
                if(oldContID != null){
                	// If the old contract's last renewal is some other contract, it has already
                	// been renewed and the second renewal is refused.
                	Long lastrenewid    = ContractApiUtil.getInstance().getLastRenewedContractId(oldContID);
                	if(lastrenewid!=null && ! lastrenewid.equals(oldContID)){
                		throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.contract.alreadyrenewed"));
                	}
                }
           
                Long oldStatusID = (Long) oldContractRow.get("STATUSID");
                Long expireID = getStatusID("Expired");
                // An already expired old contract stops being a main contract once renewed.
                if(oldStatusID.equals(expireID)) {
                    oldContractRow.set("ISMAINCONTRACT",false );
                }
                // The old contract's escalation is switched off (ISESCALATED true, ESCALATEBEFORE
                // 0). It is written here, inside the transaction begun above.
                oldContractRow.set("ISESCALATED",new Boolean(true));
                oldContractRow.set("ESCALATEBEFORE",Long.valueOf(0L));
                oldContractDO.updateRow(oldContractRow);
                ResourcesUtil.getInstance().update(oldContractDO);
            }

            for (int i = 0; i < userVector.size(); i++) {
                Row escalateToNRow = new Row("EscalateToN");
                escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                escalateToNRow.set("USERID", new Long((String) userVector.get(i)));
                contractDO.addRow(escalateToNRow);
            }
            // removeDuplicateValues ran earlier, so each asset is linked once.
            for (int j = 0; j < assetVector.size(); j++) {
                Long assetId = new Long((String) assetVector.get(j));
                validateAssetAssociation(assetId);
                Row contractDetailsRow = new Row("ContractDetails");
                contractDetailsRow.set("CONTRACTID", contractRow.get("CONTRACTID"));
                contractDetailsRow.set("RESOURCEID", assetId);
                contractDO.addRow(contractDetailsRow);
            }
            if (udfVector.size() > 0 && addFrom.equals("Form")) {
                contractDO = sdUtil.insertUDFProps(f, contractDO, contractRow.get("CONTRACTID"), udfVector, "Contract_Fields",true);
            } else if (addFrom.equals("Import")) {
            	CommonAssetUtil.getInstance().addAdditionalFields("Contract_Fields","CONTRACTID",f,contractRow.get("CONTRACTID"),contractDO,true, f.getClass().getSuperclass());
            }
            // The old contract update, the add and the attachment copy sit inside this transaction.
            DataObject addedContractDO = ResourcesUtil.getInstance().add(contractDO);
            
            // Copy the attachments of the old contract to the renewed contract
            if(cMode != null && cMode.equals("renewedCO")) {
                //Resolve the old contract id
                Long oldContID = null;
                if(f.getContractID() != null) {
                    oldContID = new Long(f.getContractID());
                } else if (request.getParameter("oldContractID") != null){
                    oldContID = new Long(request.getParameter("oldContractID"));
                }
                // Lists the old contract's attachments through the list API with row_count set to
                // 50 in list_info, then hands each returned id to handleAttachments with the new
                // contract id so it is attached there too.
                String reqPath = "/contracts/"+oldContID+"/attachments";
        		JSONObject list_info=new JSONObject();
				list_info.put("row_count", 50);
        		JSONObject requestData = SDPAPIUtil.invokeListAPICall("attachment", list_info, reqPath, MDHThreadLocal.getUserId(), true, false).er.getResultJSON(EntityOperation.GET);
        		JSONArray attachmentList = requestData.getJSONArray("attachments");
        		
        		if(attachmentList.length() > 0) {
        			Entity entity = Entity.getByName("contract");
        			Field attachmentField = EntityFields.getFieldByName(entity, "attachments");
        			
        			for(int i = 0 ; i < attachmentList.length() ; i++){
	        			Long attachmentID  = attachmentList.optJSONObject(i).optLong("id");
	        			AttachmentAPIUtil.getInstance().handleAttachments(attachmentID, null, entity, (Long) contractRow.get("CONTRACTID") , attachmentField, (Long)request.getSession().getAttribute("userID"), "contract");                	
                	}
                }                
            }
            
            // The recent-items update runs after the commit and only logs its failure, so it never
            // undoes the saved contract.
            ResourcesUtil.getInstance().getUserTransaction().commit();
            
            //Addition to recent items list
            try{
            		Row conDetRow = addedContractDO.getRow("MaintenanceContract");
                    sdUtil.updateRecentItemsList(conDetRow.get("CONTRACTID"), "Contract", ServiceDeskUtil.getInstance().getLoggedInUserID(request));
            }catch(Exception scrilExp){
            	logger.log(Level.SEVERE, "Exception while updated recent item list for contract ", scrilExp);
            }
            
            
            // The renewal record linking old and new ids is written after the commit through
            // ContractApiUtil, outside the transaction.
            if(cMode != null && cMode.equals("renewedCO")) {
                if(addedContractDO.containsTable("MaintenanceContract")) {
                    //Resolve the old contract id
                    Long oldContID = null;
                    if(f.getContractID() != null) {
                        oldContID = new Long(f.getContractID());
                    } else if (request.getParameter("oldContractID") != null){
                        oldContID = new Long(request.getParameter("oldContractID"));
                    }
                    Row contRow = addedContractDO.getFirstRow("MaintenanceContract");
                    Long newContID = (Long) contRow.get("CONTRACTID");
                   ContractApiUtil.getInstance().addContractRenewal(newContID, oldContID, ServiceDeskUtil.getInstance().getLoggedInUserID(request));
                }
                String renSuc = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.renSuccess");
                ServiceDeskUtil.addSuccessMessage(request, renSuc);

            } else {
                String addSuc = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.addSuccess");
                ServiceDeskUtil.addSuccessMessage(request, addSuc);
            }
            Long contractID = (Long) contractRow.get("CONTRACTID");
            // Non-form callers always get "viewContract"; form callers fall back to the list view
            // when the view attributes could not be filled.
            if (setContractFormValues(contractID, request, udfVector) || (!addFrom.equals("Form")))
                return "viewContract";
            return "contractListView";
        }
        catch (DataAccessException dae) {
        	// Form saves refill the add page and return "success"; other callers get the
        	// DataAccessException rethrown after the rollback.
        	ServiceDeskUtil.rollback("Exception while rolling back transaction, add contract.");
			if (addFrom.equals("Form")) {
				DataObject users = SUTIL.getUsersList();
				if (users.containsTable("AaaUser")) {
					request.setAttribute("columnNames1", users.getRows("AaaUser"));
				}
				Hashtable dummyHash = getEditNotifyUsers(userVector);
				ServiceDeskUtil.getAsArrayList(dummyHash, request, "columnNames2");
				HashMap allVendor = VendorUtil.getInstance().getActiveVendors(null);
				ServiceDeskUtil.getAsArrayList(allVendor, request, "vendorList");
				ServiceDeskUtil.getAsArrayList(getParentContracts(), request, "parentList");
				HashMap allCategory = getAllActiveCategory();
				ServiceDeskUtil.getAsArrayList(allCategory, request, "categoryList");
				TreeMap allStatus = getAllContractStatus();
				ServiceDeskUtil.getAsArrayListTM(allStatus, request, "statusArrayList");
				Hashtable assetList = getAssets(assetVector);
				ServiceDeskUtil.getAsArrayList(assetList, request, "selAssetArrayList");
				Hashtable ht=new Hashtable();
				SDResourceBundle bnd=new SDResourceBundle(request);
				ht.put("ER_DUP_ENTRY",bnd.getString("sdp.contracts.duplicatecont.message"));
				ht.put("ER_NO_REFERENCED_ROW",bnd.getString("sdp.contracts.dependvalue.message"));
				ht.put("ER_BAD_NULL_ERROR", bnd.getString("sdp.contracts.nullvalue.message"));
				ht.put("Default_Message",bnd.getString("sdp.contracts.databaseexception"));
				sdUtil.handleException(dae.getErrorCode(), request,ht);
				return "success";
			} else
            	throw dae;
        }
        catch (Exception e) {
        	ServiceDeskUtil.rollback("Exception while rolling back transaction, add contract.");
            if (addFrom.equals("Form")) { 
	            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.addFailure");
	            logger.log(Level.SEVERE, message, e);
	            ServiceDeskUtil.addFailureMessage(request, message, true);
	            DataObject users = SUTIL.getUsersList();
	            if (users.containsTable("AaaUser")) {
	                request.setAttribute("columnNames1", users.getRows("AaaUser"));
	            }
	            Hashtable dummyHash = getEditNotifyUsers(userVector);
	            ServiceDeskUtil.getAsArrayList(dummyHash, request, "columnNames2");
	            HashMap allVendor = VendorUtil.getInstance().getActiveVendors(null);
	            ServiceDeskUtil.getAsArrayList(allVendor, request, "vendorList");
	            ServiceDeskUtil.getAsArrayList(getParentContracts(), request, "parentList");
	        	HashMap allCategory = getAllActiveCategory();
	        	ServiceDeskUtil.getAsArrayList(allCategory, request, "categoryList");
	        	TreeMap allStatus = getAllContractStatus();
	        	ServiceDeskUtil.getAsArrayListTM(allStatus, request, "statusArrayList");
	            Hashtable assetList = getAssets(assetVector);
	            ServiceDeskUtil.getAsArrayList(assetList, request, "selAssetArrayList");
	            return "viewContract";
	        }
			// For non-form callers the exception is printed and passed on to the caller.
			e.printStackTrace();
			throw e;
            
        } 
    }
    

    /**
     * Uses LIKE, so the '*' wildcards inside simpleName apply; when several resources match, the
     * first row returned wins.
     */
    public Long getResourceIDBySimpleName(String simpleName) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), simpleName,QueryConstants.LIKE);
        DataObject dObj = DataAccessUtil.getInstance().get("Resources", cri);
        if(dObj.containsTable("Resources")){
        	Row row = dObj.getFirstRow("Resources");
        	return (Long)row.get("RESOURCEID");
        }
        return null;
    }
    


	/**
	 * Returns the stored row, or null when no contract has that id; several callers read columns
	 * from it without a null check, so they must pass an id that exists.
	 */
	public Row getContractDetails(Long contractID) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractID,QueryConstants.EQUAL);
		DataObject dObj = DataAccessUtil.getInstance().get("MaintenanceContract", cri);
		if (dObj.containsTable("MaintenanceContract")) {
			return dObj.getFirstRow("MaintenanceContract");
		}
		return null;
	}

    /**
     * The "vendor" object is read from VendorUtil's details JSON. org.json's NULL equals null, so
     * explicit JSON nulls keep the "-" placeholders, while a key missing from the JSON makes get
     * throw.
     */
    public Hashtable getVendorContactDetails(Long vendorID) throws Exception {
        Hashtable contactHash = new Hashtable();
        String mailID="-";
	    String phone="-";
	    String contactPerson="-";
	    JSONObject vendorJson = VendorUtil.getInstance().getVendorDetails(vendorID, null).getJSONObject("vendor");
	    contactHash.put("vendorName",vendorJson.getString("name"));
    	if( !(vendorJson.get("contact_person")).equals(null)){
    		contactPerson=vendorJson.getString("contact_person");
    	}
    	if( !(vendorJson.get("email_id")).equals(null)){
    		mailID=vendorJson.getString("email_id");
    	}
    	if( !(vendorJson.get("phone")).equals(null)){
    		phone=vendorJson.getString("phone");
    	}
	    contactHash.put("contactPerson",contactPerson);
	    contactHash.put("phone",phone);
        contactHash.put("mailID",mailID);
        return contactHash;
    }
    
    /**
     * Exact-name lookup on the cached categories; the Long is unboxed to the long return type.
     */
    public long getContractTypeId(String categoryName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(
				"ContractCategory", "CATEGORYNAME"), categoryName,
				QueryConstants.EQUAL);
		Row typeRow = getAllCategoryDO().getRow("ContractCategory", criteria);
		return (Long) typeRow.get("CATEGORYID");
	}
	
	/**
	 * Builds a query for parent contracts whose child contracts are on a different vendor.
	 * MAINTENANCECONTRACT1 is the child contract and VENDORDEFINITION1 the child's vendor, so the
	 * criteria compare two columns: the child vendor id and the parent vendor id.
	 */
	public SelectQuery getContractParentVendorMismatchQueryDetails() throws Exception {
		logger.log(Level.INFO," getContractParentVendorMismatchQueryDetails method starts ");
		SelectQuery sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
		String[] contractId = { "CONTRACTID" };
		String[] vendorId = { "MAINTENANCEVENDOR" };
		String[] childId = { "CHILDCONTRACTID" };
		String[] parentId = { "PARENTCONTRACTID" };
		
		Join joinSubContractParent = new Join("MaintenanceContract","SubContract", contractId, parentId, Join.LEFT_JOIN);
		Join joinVendor = new Join("MaintenanceContract", "VendorDefinition", vendorId, new String[] { "VENDORID" },Join.LEFT_JOIN);
		Join joinSubContractChild = new Join("SubContract","MaintenanceContract", childId, contractId, "SubContract","MAINTENANCECONTRACT1", Join.LEFT_JOIN);
		
		Join joinSubContractVendor = new Join("MaintenanceContract", "VendorDefinition", new String[]{"MAINTENANCEVENDOR"},new String[]{"VENDORID"}, "MAINTENANCECONTRACT1","VENDORDEFINITION1", Join.LEFT_JOIN);
		
		sq.addJoin(joinVendor);
		sq.addJoin(joinSubContractParent);
		sq.addJoin(joinSubContractChild);
		sq.addJoin(joinSubContractVendor);
		
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
		sq.addSelectColumn(Column.getColumn("VendorDefinition", "VENDORID"));
		sq.addSelectColumn(Column.getColumn("VendorDefinition", "NAME"));
		sq.addSelectColumn(Column.getColumn("SubContract","*"));
		sq.addSelectColumn(Column.getColumn("MAINTENANCECONTRACT1", "CUSTOMCONTRACTID"));
		sq.addSelectColumn(Column.getColumn("MAINTENANCECONTRACT1","CONTRACTNAME"));
		sq.addSelectColumn(Column.getColumn("MAINTENANCECONTRACT1","CONTRACTID"));
		sq.addSelectColumn(Column.getColumn("MAINTENANCECONTRACT1","MAINTENANCEVENDOR")); 
		sq.addSelectColumn(Column.getColumn("VENDORDEFINITION1", "VENDORID"));
		sq.addSelectColumn(Column.getColumn("VENDORDEFINITION1", "NAME"));
		Criteria criteria = new Criteria(Column.getColumn("VENDORDEFINITION1", "VENDORID"),Column.getColumn("VendorDefinition", "VENDORID"),QueryConstants.NOT_EQUAL);
		sq.setCriteria(criteria);
		return sq;
	}
	
	/**
	 * Builds one JSON object per parent row with labels like "# C-7 - Printers". The parent vendor
	 * name comes from VendorDefinition, and the children come from MAINTENANCECONTRACT1 filtered
	 * by SubContract parent id, each with its own vendor name from VENDORDEFINITION1. Exceptions
	 * are printed and rethrown.
	 */
	public JSONArray getContractParentVendorMismatchDetails() throws Exception {
		JSONArray contractConfigureVendor = new JSONArray();
		try {
			SelectQuery sq = getContractParentVendorMismatchQueryDetails();
			DataObject ContractDO = DataAccessUtil.getInstance().get(sq);
			Iterator it = ContractDO.getRows("MaintenanceContract");
			while(it.hasNext()){
				JSONObject parentContract = new JSONObject();
				Row row = (Row) it.next();
				parentContract.put("parent_contract", "# "+ String.valueOf(row.get("CUSTOMCONTRACTID"))+ " - "+String.valueOf(row.get("CONTRACTNAME")));
				parentContract.put("parent_ID",row.get("CONTRACTID") );
				parentContract.put("vendor",ContractDO.getValue("VendorDefinition","NAME",new Criteria(Column.getColumn("VendorDefinition", "VENDORID"),(Long)row.get("MAINTENANCEVENDOR"), QueryConstants.EQUAL)));
				parentContract.put("vendor_Id",row.get("MAINTENANCEVENDOR"));
				Iterator itr = ContractDO.getRows("MAINTENANCECONTRACT1",new Criteria(Column.getColumn("SubContract", "PARENTCONTRACTID"), row.get("CONTRACTID"), QueryConstants.EQUAL));
				JSONArray childContracts = new JSONArray();
				while(itr.hasNext()){
					Row row1 = (Row) itr.next();
					JSONObject childArray = new JSONObject();
					childArray.put("child_name" ,"# "+ String.valueOf(row1.get("CUSTOMCONTRACTID"))+ " - "+String.valueOf(row1.get("CONTRACTNAME")));
					childArray.put("child_id",row1.get("CONTRACTID"));
					childArray.put("vendor",ContractDO.getValue("VENDORDEFINITION1","NAME",new Criteria(Column.getColumn("VENDORDEFINITION1", "VENDORID"),(Long)row1.get("MAINTENANCEVENDOR"), QueryConstants.EQUAL)));
					childContracts.put(childArray);
				}
				parentContract.put("child_contracts", childContracts);
				contractConfigureVendor.put(parentContract);
			}
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		return contractConfigureVendor;
	}
	
	/**
	 * Each entry holds a "child" array, a "parent" id and a "vendor" id, and the parent plus all
	 * children are set to that vendor in one update. A vendor value equal to the Integer -1 skips
	 * the entry. A failing entry is printed and the loop moves on to the next.
	 */
	public void updateChildContractVendor(JSONArray configureData){
		UpdateQuery uq = new UpdateQueryImpl("MaintenanceContract");
		for(int i=0;configureData.length()>i;i++){	
			JSONObject configure = configureData.getJSONObject(i);
			try{
			   	JSONArray childList = new JSONArray();
				childList = (JSONArray)configure.get("child");
				List<String>ContractId = new ArrayList<String>();
				for(int j=0; childList.length()>j; j++){
					   ContractId.add(String.valueOf(childList.opt(j)));
				}
				ContractId.add(String.valueOf(configure.get("parent")));
				Object[] ContractIds = ContractId.toArray();
				Criteria cri = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"),ContractIds,QueryConstants.IN);
				uq.setCriteria(cri);
				if(!(configure.get("vendor").equals(-1))){
					uq.setUpdateColumn("MAINTENANCEVENDOR",configure.get("vendor"));
					DataAccessUtil.getInstance().update(uq);
				}  
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Applies the same not-a-child, not-expired and main-contract tests as getParentContracts to
	 * one id, without the vendor and renewal filters, and is true when the contract passes them
	 * all.
	 */
	public boolean isEligibletoParent(Long parentID) throws Exception{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
        String contractId[] = {"CONTRACTID"};
        String childId[] = {"CHILDCONTRACTID"};
        Long statusID = getStatusID("Expired");
        Join join_subContract = new Join("MaintenanceContract", "SubContract", contractId, childId, Join.LEFT_JOIN);
        sq.addJoin(join_subContract);
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));

        Criteria childCriteria = new Criteria(Column.getColumn("SubContract","CHILDCONTRACTID"),null,QueryConstants.EQUAL);
        Criteria expireCriteria = new Criteria(Column.getColumn("MaintenanceContract","STATUSID"), statusID,QueryConstants.NOT_EQUAL);
        Criteria mainCriteria = new Criteria(Column.getColumn("MaintenanceContract","ISMAINCONTRACT"), true,QueryConstants.EQUAL);
        Criteria sameCriteria = new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"), parentID ,QueryConstants.EQUAL);
        Criteria criteria  = childCriteria.and(expireCriteria);
        criteria = criteria.and(mainCriteria);
        criteria = criteria.and(sameCriteria);
        sq.setCriteria(criteria);

        DataObject parentDO = DataAccessUtil.getInstance().get(sq);
        return parentDO.containsTable("MaintenanceContract");
	}
	
	/**
	 * Returns false only when the parent has been renewed and its renewal, found through
	 * getRenewedParent, still passes isEligibletoParent. A renewed parent whose renewal fails that
	 * test gives true, and so does a contract whose parent was never renewed or which has no
	 * parent.
	 */
	public boolean isRenewedParentContractExpired(Long childID) throws Exception {
			if (isParentContractRenewed(childID)) {
				HashMap parentHash = getParentContractDetails(childID);
				Long parentID = null;
				if (parentHash != null) {
					Set set = parentHash.entrySet();
					Iterator i = set.iterator();
					while (i.hasNext()) {
						Map.Entry me = (Map.Entry) i.next();
						parentID = (Long) me.getKey();
					}
				}
				Long renewedParentId = getRenewedParent(parentID);
				if (isEligibletoParent(renewedParentId))
					return false;
				else
					return true;
			} else
				return true;
	}
}
