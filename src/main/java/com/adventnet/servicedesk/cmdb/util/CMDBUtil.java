/*
 * Records and reads change history for users and departments, and offers small lookups on CI rows,
 * sites, assets and business-view counters. insertCIHistoryInfo walks the pending operations on a
 * DataObject, compares each changed column with the rows in the old DataObject, turns IDs and
 * codes into display text, and collects UserDeptHistoryDetails rows under one UserDeptHistory
 * header row. addHistoryDO then saves the header and its detail rows together. Role, site and
 * support-group membership changes are compared as sets by handleHistoryUserScope and saved under
 * a second header. getUserDeptHistory reads headers with their details back and renders them as
 * JSON entries with localized operation names and times. The shared instance comes from
 * getInstance, and getUIFieldName keeps a per-instance cache of column labels.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers obtain instances through getInstance, which prefers an object registered with
 * ServiceDeskUtil under the key CMDB_UTIL, so the object returned may be a subclass.
 */
public class CMDBUtil {

    /**
     * Holds the instance returned by the latest getInstance call; every call overwrites it rather
     * than reusing it.
     */
    private static CMDBUtil util = null;
    /**
     * Static, but assigned only in the constructor, so it stays null until the first instance has
     * been built; handleGroupDeletion logs through it.
     */
    private static Logger logger;
    private final String emptyValue = "(empty)";

    /**
     * Reassigns the shared logger each time an instance is built, then runs init, which has no
     * steps.
     */
    protected CMDBUtil() throws Exception {
        logger = Logger.getLogger(CMDBUtil.class.getName());
        this.init();
    }

    private void init() throws Exception {

    }

    /**
     * Synchronized, so concurrent first calls cannot interleave the lookup and the assignment.
     * ServiceDeskUtil.getInstance() runs before the registry lookup and its result is discarded.
     * When the registry yields null, a new CMDBUtil is built on this call, so per-instance state
     * such as tableHash is not carried over from earlier calls.
     */
    public static synchronized CMDBUtil getInstance() throws Exception {
        ServiceDeskUtil.getInstance();
        util = (CMDBUtil) ServiceDeskUtil.getUtilClassInstance("CMDB_UTIL", null);
        if(util == null) {
            util = new CMDBUtil();
        }
        return util;
    }

    public Long getConfigurationItemID(Long resourceId) throws Exception {
        Long CIID = null;
        return CIID;
    }

    /**
     * Selects CIID and ENTITY_ID from the CI table for the given CIID and returns ENTITY_ID of the
     * first row, or null when no CI row matches.
     */
    public Long getCITypeId(Long ciID) throws Exception {
        Long cITypeId = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CI"));
        sql.addSelectColumn(Column.getColumn("CI", "CIID"));
        sql.addSelectColumn(Column.getColumn("CI", "ENTITY_ID"));
        sql.setCriteria(new Criteria(Column.getColumn("CI","CIID"), ciID, QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj != null && dObj.containsTable("CI")){
            Row row=dObj.getFirstRow("CI");
            cITypeId=row.getLong("ENTITY_ID");
        }
        return cITypeId;
    }

    public String getCIType(Long ciTypeID) throws Exception {
        String typeName = null;
        return typeName;
    }

    /**
     * Builds history detail rows for one save. dObj carries the pending operations and oldDO the
     * stored rows from before the save; oldDO is extended in place with rows fetched for updated
     * tables. The form supplies detail rows already gathered and the source flags. When
     * isUserOrDept is true, rows go under a new UserDeptHistory header. New rows are added to
     * addDO, saved through addHistoryDO, and addDO is stored back on the form.
     */
    public void insertCIHistoryInfo(DataObject dObj, AddCIForm form, DataObject oldDO, Boolean isUserOrDept) throws Exception {
        // dObj and oldDO are used without null checks below whenever this block runs. isUserOrDept
        // is unboxed here, so it must be non-null.
        if((dObj != null && dObj.containsTable("CI")) || isUserOrDept)
        {
            Long cIId = null;
            Long ciTypeId = null;
            List operationList = new ArrayList();
            List<String> columnList =  new ArrayList<>();
            String columnValue = "";
            String tableName = "";
            int operation = 0;
            // Each entry is an ActionInfo whose operation value and row decide which branch of the
            // loop below handles it, in the order the operations were recorded.
            operationList = dObj.getOperations();
            // Starts from detail rows already attached to the form, so rows gathered earlier are
            // kept and the new rows are appended.
            DataObject addDO = form.getCiHisDetailsDO();
            DataObject ciHistoryDO = null;
            DataObject userDeptDO = null;
            Object ciHistoryId = form.getCiHistoryId();
            Object auditId = null;
            Object userDeptHistoryID = null;
            // isDataFromApi is unboxed in the first test below, so the form must always return a
            // non-null value.
            Boolean isDataFromApi = form.getIsDataFromApi();
            Boolean isDataFromCsvFile = form.isDataFromCSVFile();
            // One timestamp is taken for the whole call, so the header, the secondary e-mail row
            // and the user-scope header all carry the same operation time.
            Long operationTime = new Long(System.currentTimeMillis());
            String editMode = "";
            // The first matching source wins: API, then AD, Azure AD and LDAP import, then CSV,
            // else manual. The chosen resource-bundle key is stored as EDITMODE on the header and
            // resolved to text when history is read back.
            if(isDataFromApi) {
                editMode = "sdp.admin.api.key.head";
            } else if(form.isDataFromADImport()) {
                editMode = "sdp.history.AD.import";
            } else if(form.isDataFromAzureADImport()) {
                editMode = "sdp.history.azure.import";
            } else if(form.isDataFromLDAPImport()) {
                editMode = "sdp.history.LDAP.import";
            } else if(isDataFromCsvFile) {
                editMode = "sdp.history.csv.import";
            } else {
                editMode = "sdp.history.manual";
            }
            String editModeStr = "";
            if("sdp.history.manual".equals(editMode)) {
                editModeStr = "Manual";
            } else if("sdp.history.csv.import".equals(editMode)) {
                editModeStr = "CSV Import";
            }  else if("sdp.admin.api.key.head".equals(editMode)) {
                editModeStr = "API";
            } else {
                editModeStr = editMode;
            }
            
            // Creates the one header for this call. The user ID comes from the AaaUser row when
            // present; otherwise DEPTID of the first DepartmentDefinition row is used, so dObj
            // must hold one of these two tables on this path.
            if(isUserOrDept && userDeptHistoryID == null) {
                if(addDO == null) {
                    addDO = ResourcesUtil.getInstance().constructDataObject();
                }
                Long userID = null;
                Long deptID = null;
                if(dObj.containsTable("AaaUser")) {
                    userID = (Long)dObj.getFirstRow("AaaUser").get("USER_ID");
                } else {
                    deptID = (Long)dObj.getFirstRow("DepartmentDefinition").get("DEPTID");
                }
                userDeptDO = constructDOForUserDeptHistory(userID,deptID,editMode,operationTime);
                // HISTORYID is read from the header row before it is saved and copied onto every
                // detail row; addHistoryDO adds the header and the details in one DataObject so
                // they stay linked.
                userDeptHistoryID = getUserDeptHistoryId(userDeptDO);
                // The secondary e-mail comparison is added before any column rows, so it appears
                // first among this header's details.
                Row secRow = handleHistoryForSecondaryEmailIds(dObj, oldDO, userDeptHistoryID, userID, operationTime);
                if(secRow != null) {
                    addDO.addRow(secRow);
                }
            }
            
            Long primaryKeyId=null;
            String newValue = null;
            String oldValue = null;
            // Both skip lists are built once per call; the update list also depends on the MDH
            // setup and on whether the current user holds SDOrgAdmin.
            ArrayList addOPSkipTables = getAddOperationSkipTables();
            ArrayList updateSkipTables = getUpdateOperationSkipTables();
            String conversionType = "-";
            String hyphen = "-";
            int count = 0;
            // Operations with value 1 are logged column by column as additions, those with value 2
            // are compared column by column against oldDO, and those with value 3 are logged only
            // for six link tables.
            for(Object obj : operationList) {
                ActionInfo actInfo = (ActionInfo) obj;
                operation = actInfo.getOperation();
                Row actRow = actInfo.getValue();
                columnList = actRow.getColumns();
                tableName = actRow.getTableName();
                // The first primary-key column of the table is never logged, and for updates its
                // value is used to fetch the stored row.
                String primaryKeyName = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().get(0);

                // For an update on a table that oldDO lacks, the stored row is fetched by primary
                // key and merged into oldDO, so the update branch below finds an old row to
                // compare with.
                if(!oldDO.containsTable(tableName) && operation == 2)
                {
                    // primaryKeyId keeps this value across later iterations and is handed to
                    // getUIFieldName in the update branch.
                    primaryKeyId = actRow.getLong(primaryKeyName);
                    DataObject getDO = getDataObjectForCIHistory(tableName,primaryKeyName,primaryKeyId);
                    if(getDO != null && !getDO.isEmpty()) {
                        oldDO.merge(getDO);
                    }
                }
                if(operation == 1 && !addOPSkipTables.contains(tableName))
                {
                    for(String columnName : columnList) {
                        Object secPkValue="";
                        // HELPDESKID is never logged for added rows.
                        if("HELPDESKID".equals(columnName)) {
                            continue;
                        }
                        newValue = hyphen;
                        oldValue = hyphen;
                        conversionType = hyphen;
                        // Reset per column because the table-specific branches switch the
                        // operation to 2 and may rename the column and table.
                        operation = 1;
                        // columnValue is the text of the column value, or an empty string when the
                        // value is null or the literal text "null".
                        if((actRow.get(columnName) != null) && !"null".equals(actRow.get(columnName))) {
                            columnValue = actRow.get(columnName).toString();
                        } else {
                            columnValue = "";
                        }
                        // Department additions are reported as a Department change from the hyphen
                        // placeholder to the department site name. tableName is rewritten to
                        // Department, so every later column of this row enters this branch again.
                        if("UserDepartment".equals(tableName) || "Department".equals(tableName)) {
                            if("USERID".equals(columnName)) {
                                continue;
                            }
                            columnName = "Department";
                            tableName = "Department";
                            operation = 2;
                            oldValue = hyphen;
                            newValue = DepartmentApiUtil.getInstance().getDepartmentSiteName(actRow.getLong("DEPTID"));
                        } else if("SDUserProjectRoles".equals(tableName)) {
                            if(!"PROJECTROLEID".equals(columnName)) {
                                continue;
                            }
                            columnName = "Project Role";
                            operation = 2;
                            oldValue = hyphen;
                            newValue = getProjectRoleName(Long.valueOf(actRow.get("PROJECTROLEID").toString()));
                        } else if("AaaLogin".equals(tableName)) {
                            if(!"NAME".equals(columnName)) {
                                continue;
                            }
                            columnName = "Login Name";
                            operation = 2;
                            oldValue = hyphen;
                            newValue = actRow.get("NAME").toString();
                        } else if("SRApproverDetails".equals(tableName)) {
                            if(!"APPROVER".equals(columnName)) {
                                continue;
                            }
                            columnName = "Service Request Approver";
                            operation = 2;
                            oldValue = "false";
                            newValue = "true";
                        } else if("AaaAuthorizedRole".equals(tableName)) {
                            if(!(actRow.get("ROLE_ID").equals(UserAPIUtil.getInstance().getRoleId("SDOrgAdmin"))) || !"ROLE_ID".equals(columnName) ||  (ServiceDeskUtil.getInstance().isAssetBuild())) {
                                continue;
                            }
                            columnName = "Enable Organization Administrator Privileges";
                            operation = 2;
                            oldValue = "false";
                            newValue = "true";
                        } else if("UserManager".equals(tableName)) {
                            if(!"MANAGERROLE".equals(columnName)) {
                                continue;
                            }
                            columnName = "Requester Allowed to view";
                            operation = 2;
                            oldValue = getUserManagerRole(0);
                            newValue = getUserManagerRole(Integer.parseInt(actRow.get("MANAGERROLE").toString()));
                        } else if("POApproverDetails".equals(tableName)) {
                            if("APPROVER".equals(columnName) && "true".equals(actRow.get("APPROVERSTATUS").toString())) {
                                columnName = "Purchase Approver";
                                oldValue = "false";
                                newValue = "true"; 
                            } else if("CEILINGLIMIT".equals(columnName) && "true".equals(actRow.get("APPROVERSTATUS").toString())) {
                                columnName = "Purchase Approver cost limit";
                                oldValue = hyphen;
                                newValue = "-1.0".equals(actRow.get("CEILINGLIMIT").toString()) ? "Unlimited" : actRow.get("CEILINGLIMIT").toString(); 
                            } else {
                                continue;
                            }
                            operation = 2;
                        } else if("SRApproverDetails".equals(tableName)) {
                             columnName = hyphen;
                             columnValue = "Is vm host changed from false to true and added allowed vms is " + (actRow.get("ALLOWEDVMS") != null ? actRow.get("ALLOWEDVMS").toString() : "-");
                        } else if("UserAdditionalFields".equals(tableName)
                                        && actRow.get(columnName) != null) {
                                        newValue = actRow.get(columnName).toString();
                                        if (oldValue == null) {
                                                oldValue = hyphen;
                                        }
                                        if (columnValue == null) {
                                                columnValue = hyphen;
                                        }
                                        operation = 2;
                                        String lableName = this.getAdminLabel(columnName, tableName);
                                        if (lableName.contains("Date/Time")
                                                        || ("UserAdditionalFields".equals(tableName) && columnName
                                                                        .contains("UDF_DATE"))) {
                                                conversionType = "Date";
                                        }
                                        
                          }
                        // A column is logged when it is not the primary key and either columnValue
                        // is neither empty nor a hyphen, or, for UserAdditionalFields, columnValue
                        // is a hyphen while newValue is non-empty or oldValue differs from the
                        // hyphen.
                        if(!(columnName.equals(primaryKeyName)) && (!"".equals(columnValue) && !("-".equals(columnValue)) || ("UserAdditionalFields".equals(tableName) && (!"".equals(newValue) || !("-".equals(oldValue))) && "-".equals(columnValue)) && !columnName.equals(primaryKeyName)))
                        {
                            String attr = null;
                            // The display label comes from the static map or the UDF alias; when
                            // neither has one, the raw column name is used.
                            attr = getUIFieldName(tableName,columnName,null,ciTypeId);
                            String historyTableName = null;
                            Object historyID = null;
                            // Only on the user or department path are detail rows written to
                            // UserDeptHistoryDetails under the header created above.
                            if(isUserOrDept) {
                                historyTableName = "UserDeptHistoryDetails";
                                historyID = userDeptHistoryID;
                            }
                            Row row = constructRowForCIHistory(historyID, tableName, attr != null ? attr : columnName, conversionType, newValue, oldValue, "-", operation, columnValue, historyTableName);
                            addDO.addRow(row);

                        }
                        // For RequesterEMailIDs the loop stops after the first column, because
                        // secondary addresses are summed up in one row by
                        // handleHistoryForSecondaryEmailIds.
                        if("RequesterEMailIDs".equals(tableName)) {
                            break;
                        }
                    }

                } else if(operation == 2 && !updateSkipTables.contains(tableName)) {
                    // oldDO must hold a row for this table here; the fetch above only fills tables
                    // that were missing from oldDO.
                    Row oldRow = oldDO.getFirstRow(tableName);
                    String refTableName = "";
                    for(String columnName : columnList) {
                        // HELPDESKID, IS_IN_AD and the AaaLogin DOMAINNAME column are never logged
                        // as updates.
                        if("HELPDESKID".equals(columnName) || "IS_IN_AD".equals(columnName) || ("AaaLogin".equals(tableName) && "DOMAINNAME".equals(columnName))) {
                            continue;
                        }
                        conversionType = hyphen;
                        // Both sides present gives trimmed strings, only the new side gives an old
                        // hyphen, only a non-empty old side gives a new hyphen, and any other case
                        // leaves both null so the column is skipped by the test below.
                        if(actRow.get(columnName) != null && oldRow.get(columnName) != null) {
                            newValue = actRow.get(columnName).toString().trim();
                            oldValue = oldRow.get(columnName).toString().trim();
                        } else if(actRow.get(columnName) != null && oldRow.get(columnName) == null)
                        {
                            newValue = actRow.get(columnName).toString().trim();
                            oldValue = hyphen;
                        }
                        else if(actRow.get(columnName) == null && oldRow.get(columnName) != null && !"".equals(oldRow.get(columnName)))
                        {
                            newValue = hyphen;
                            oldValue = oldRow.get(columnName).toString().trim();
                        }
                        else {
                            newValue = null;
                            oldValue = null;
                        }
                        // When approval is turned on, an unlimited limit on both sides shows as
                        // "Unlimited" from a hyphen and a finite new limit shows an old hyphen;
                        // when approval is turned off, the ceiling column is not logged at all.
                        if("POApproverDetails".equals(tableName) && "CEILINGLIMIT".equals(columnName)) {
                            String newAppValue = actRow.get("APPROVERSTATUS").toString();
                            String oldAppValue = oldRow.get("APPROVERSTATUS").toString();
                            if("true".equals(newAppValue) && "false".equals(oldAppValue)) {
                                if("-1.0".equals(newValue) && "-1.0".equals(oldValue)) {
                                    newValue = "Unlimited";
                                    oldValue = hyphen;
                                } else if(!"-1.0".equals(newValue) && "-1.0".equals(oldValue)) {
                                    oldValue = hyphen;
                                }
                            } else if("false".equals(newAppValue) && "true".equals(oldAppValue)) {
                               continue; 
                            }
                        }
                        // Logged only when both sides exist and differ, leaving out the pair of a
                        // new hyphen with an empty old value.
                        if(newValue != null && oldValue != null && !newValue.equals(oldValue) && (!("-".equals(newValue)) || !"".equals(oldValue)))
                        {
                            // For UDF columns, Date conversion is chosen when the admin label
                            // contains Date/Time, or for UserAdditionalFields when the column name
                            // contains UDF_DATE.
                            if(columnName.contains("UDF_")) {
                                String lableName = this.getAdminLabel(columnName, tableName);
                                if (lableName.contains("Date/Time")) {
                                        conversionType = "Date";
                                } else if("UserAdditionalFields".equals(tableName) && columnName
                                        .contains("UDF_DATE")) {
                                conversionType = "Date";
                                 }
                            }
                            // The default currency text is appended to both sides, so a cost of
                            // "25" is shown as "25" followed by the currency.
                            if("SDUser".equals(tableName) && "COSTPERHOUR".equals(columnName))
                            {
                                String currency = ServiceDeskUtil.getInstance().getDefaultCurrency();
                                newValue = newValue+currency;
                                oldValue = oldValue+currency;
                            }
                            else if ("SDUser".equals(tableName) && "DOMAIN_ID".equals(columnName)) {
                                newValue = newValue != "-" ? ServiceDeskUtil.getInstance().getDomainName(Long.valueOf(newValue)) : newValue;
                                oldValue = oldValue != "-" ? ServiceDeskUtil.getInstance().getDomainName(Long.valueOf(oldValue)) : "-";
                            }
                            else if("UserManager".equals(tableName))
                            {
                                newValue = getUserManagerRole(Integer.parseInt(newValue));
                                oldValue = getUserManagerRole(Integer.parseInt(oldValue));
                            }
                            else if("DEPTHEADID".equals(columnName))
                            {
                                newValue = newValue != "-" ? ServiceDeskUtil.getInstance().getUserName(Long.valueOf(newValue)) : "-";
                                oldValue = oldValue != "-" ? ServiceDeskUtil.getInstance().getUserName(Long.valueOf(oldValue)) : "-";
                            } else if("SDUserProjectRoles".equals(tableName) && "PROJECTROLEID".equals(columnName))
                            {
                                newValue = newValue != "-" ? getProjectRoleName(Long.valueOf(newValue)) : newValue;
                                oldValue = oldValue != "-" ? getProjectRoleName(Long.valueOf(oldValue)) : oldValue;
                            } else if("POApproverDetails".equals(tableName) && "CEILINGLIMIT".equals(columnName)) {
                                if("-1.00".equals(newValue) && "-1.0".equals(oldValue)) {
                                    continue;
                                }
                                if("-1.0".equals(oldValue)) {
                                    oldValue = "Unlimited";
                                }
                                if("-1.0".equals(newValue)) {
                                    newValue = "Unlimited";
                                }
                            } else if("SDUser".equals(tableName) && "REPORTINGTO".equals(columnName)) {
                                newValue = newValue != "-" ? ServiceDeskUtil.getInstance().getUserName(Long.valueOf(newValue)) : newValue;
                                oldValue = oldValue != "-" ? ServiceDeskUtil.getInstance().getUserName(Long.valueOf(oldValue)) : oldValue;
                            } else if("UserDepartment".equals(tableName)) {
                                newValue = newValue != "-" ? DepartmentApiUtil.getInstance().getDepartmentSiteName(Long.valueOf(newValue)) : "-";
                                oldValue = oldValue != "-" ? DepartmentApiUtil.getInstance().getDepartmentSiteName(Long.valueOf(oldValue)) : "-";
                            }
                            // Final gate: the primary key is left out, and so are pairs where both
                            // sides are empty or the new side is empty while the old side is a
                            // hyphen. Any blank side left is stored as a hyphen.
                            if(!(primaryKeyName.equals(columnName)) && newValue != null && oldValue != null && (!"".equals(newValue) || !"".equals(oldValue)) && (!"".equals(newValue) || !("-".equals(oldValue))))
                            {
                                if(newValue.trim().equals("")) {
                                    newValue=hyphen;
                                }
                                if(oldValue.trim().equals("")) {
                                    oldValue=hyphen;
                                }

                                // Falls back to the raw column name when no display label exists.
                                String getReturn = getUIFieldName(tableName,columnName,primaryKeyId,ciTypeId);
                                getReturn = getReturn == null ? columnName : getReturn;
                                String historyTableName = null;
                                Object historyID = null;
                                if(isUserOrDept) {
                                    historyTableName = "UserDeptHistoryDetails";
                                    historyID = userDeptHistoryID;
                                }
                                // Update rows always carry operation 2 and a hyphen in
                                // ADDITIONALINFO, since the change is held in NEWVALUE and
                                // OLDVALUE.
                                Row ciHistory = constructRowForCIHistory(historyID, tableName, getReturn, conversionType, newValue, oldValue, "-", 2, "-", historyTableName);
                                addDO.addRow(ciHistory);
                            }
                        }
                    }
                } else if(operation == 3 && ("UserDepartment".equals(tableName) || "AaaLogin".equals(tableName) || "AaaAuthorizedRole".equals(tableName) || "UserManager".equals(tableName) || "SRApproverDetails".equals(tableName) || "SDUserProjectRoles".equals(tableName))) {
                    int operationVal = 3;
                    String historyTableName = null;
                    Object historyId = ciHistoryId;
                    String attribute = "-";
                    if("UserDepartment".equals(tableName))
                    {
                        tableName = "Department";
                        historyTableName = "UserDeptHistoryDetails";
                        historyId = userDeptHistoryID;
                        operationVal = 2;
                        newValue = hyphen;
                        attribute = "Department";
                        // The old department is read from oldDO, so the stored UserDepartment row
                        // must be present there when a removal is recorded.
                        oldValue = DepartmentApiUtil.getInstance().getDepartmentSiteName(Long.valueOf((oldDO.getFirstValue("UserDepartment", "DEPTID")).toString()));
                    } else if("SDUserProjectRoles".equals(tableName)) {
                        historyTableName = "UserDeptHistoryDetails";
                        historyId = userDeptHistoryID;
                        operationVal = 2;
                        newValue = hyphen;
                        attribute = "Project Role";
                        oldValue = getProjectRoleName(Long.valueOf((oldDO.getFirstValue("SDUserProjectRoles", "PROJECTROLEID")).toString())); 
                    } else if("AaaLogin".equals(tableName)) {
                        historyTableName = "UserDeptHistoryDetails";
                        historyId = userDeptHistoryID;
                        operationVal = 2;
                        newValue = hyphen;
                        attribute = "Login Name";
                        // Removing a login also records a separate password-removal entry for the
                        // user held on this call's header. handleAddDeleteCIhistory builds and
                        // saves its own header at once, so userDeptDO must already exist on this
                        // path.
                        oldValue = oldDO.getFirstValue("AaaLogin", "NAME").toString();
                        ArrayList arrayList=new ArrayList();
                        arrayList.add("Password Removed");
                        arrayList.add("sdp.history.manual");
                        Long userId=(Long)userDeptDO.getFirstValue("UserDeptHistory","USERID");
                        CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, userId, "AaaPassword" ,3, null,arrayList, 0);
                    }
                    else if("SRApproverDetails".equals(tableName) || "AaaAuthorizedRole".equals(tableName))
                    {
                        historyTableName = "UserDeptHistoryDetails";
                        historyId = userDeptHistoryID;
                        attribute = "Service Request Approver";
                        // A removed authorized role is recorded only for the SDOrgAdmin role and
                        // never on an asset build; any other role skips this operation.
                        if("AaaAuthorizedRole".equals(tableName)) {
                            if(!(actRow.get("ROLE_ID").equals(UserAPIUtil.getInstance().getRoleId("SDOrgAdmin"))) ||  (ServiceDeskUtil.getInstance().isAssetBuild())) {
                                continue;
                            }
                            attribute = "Enable Organization Administrator Privileges";
                        }
                        
                        operationVal = 2;
                        oldValue = "true";
                        newValue = "false";
                    }
                    else if("UserManager".equals(tableName))
                    {
                        historyTableName = "UserDeptHistoryDetails";
                        historyId = userDeptHistoryID;
                        attribute = "Requester allowed to view";
                        operationVal = 2;
                        // The old label comes from the MANAGERROLE value still stored for the
                        // user, and the new label is the one for role 0.
                        oldValue = getUserManagerRole(getUserManagerRoleForUser(new Long(actRow.get("USERID").toString())));
                        newValue = getUserManagerRole(0);

                    }
                    // columnValue carries whatever the last add-branch column set, or the initial
                    // empty string when no add branch ran.
                    Row ciHistory = constructRowForCIHistory(historyId, tableName, attribute, "-", newValue, oldValue, "-", operationVal, columnValue, historyTableName);
                    addDO.addRow(ciHistory);
                }
            }
            
            // ciHistoryDO is null here, so only the user or department header and its details are
            // saved, and only when detail rows exist.
            addHistoryDO(ciHistoryDO, userDeptDO, addDO);

            // user scope history
            if (dObj.containsTable("SDAuthorizedRole") || dObj.containsTable("UserSiteMapping") || dObj.containsTable("Queue_Technician")) {
                this.handleHistoryUserScope(dObj, oldDO, editMode, operationTime);
            }

            // The collected detail rows are stored back on the form for the caller.
            form.setCiHisDetailsDO(addDO);
        }
    }

    /**
     * Creates a second header with the same edit mode and time; deptID stays null and userID is
     * null when dObj has no AaaUser row. For each of roles, sites and support groups, it writes
     * one row with operation 1 listing names added and one with operation 3 listing names removed.
     * The save runs with the isUserHistoryInfo thread-local flag set, and the flag is cleared in
     * finally even when the save throws.
     */
    private void handleHistoryUserScope(DataObject dObj, DataObject oldDO, String editMode, Long operationTime) throws Exception {
        
        DataObject addDO = DataAccessUtil.getInstance().constructDataObject();
        
        Long userID = null;
        Long deptID = null;
        if(dObj.containsTable("AaaUser")) {
            userID = (Long)dObj.getFirstRow("AaaUser").get("USER_ID");
        }
        
        DataObject userDeptDO = constructDOForUserDeptHistory(userID,deptID,editMode,operationTime);
        Object userDeptHistoryID = getUserDeptHistoryId(userDeptDO);
        
        // These three arrays are read by the same index, giving the table, its key column and its
        // label, so they must stay aligned.
        String[] tableList = {"SDAuthorizedRole", "UserSiteMapping", "Queue_Technician"};
        String[] columnList = {"ROLE_ID", "SITEID", "QUEUEID"};
        String[] fields = {"Roles", "Sites", "Support Groups"};
        String tableName = null;
        String columnName = null;
        String additionalInfo = null;
        String fieldName = null;
        String value = null;
        
        for(int index=0; index<tableList.length; index++) {
            tableName = tableList[index];
            columnName = columnList[index];
            fieldName = fields[index];

            // Swapping dObj and oldDO turns the same comparison around: values only in the new
            // data are added, values only in the old data are removed.
            additionalInfo = this.constructHistoryForUserScope(dObj, oldDO, "added", tableName, columnName, fieldName);
            this.constructHistoryRowForUserScope(additionalInfo, addDO, tableName, userDeptHistoryID, 1);
            
            additionalInfo = this.constructHistoryForUserScope(oldDO, dObj, "removed", tableName, columnName, fieldName);
            this.constructHistoryRowForUserScope(additionalInfo, addDO, tableName, userDeptHistoryID, 3);
        }
        
        // The flag exists only during the save, so no other work on this thread sees it.
        try{
            MDHThreadLocal.setAdditionalInfo("isUserHistoryInfo", "true");
            this.addHistoryDO(null, userDeptDO, addDO);
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        } finally{
            MDHThreadLocal.removeAdditionalInfo("isUserHistoryInfo");
        }
    }
    
    /**
     * Adds nothing when the comparison found no difference and returned null.
     */
    private void constructHistoryRowForUserScope(String additionalInfo, DataObject addDO, String tableName, Object userDeptHistoryID, int operation) throws Exception {

        if(additionalInfo != null) {
            // All value columns hold a hyphen; the comma-joined names travel in ADDITIONALINFO,
            // where getUserScopeHistory reads them.
            Row row = constructRowForCIHistory(userDeptHistoryID, tableName, "-", "-", "-", "-", "-", operation, additionalInfo, "UserDeptHistoryDetails");
            addDO.addRow(row);
        }
    }
    
    /**
     * Lists, as comma-joined display names, the rows of the table in dObj that have no row in
     * oldDO with the same key value. For new roles 10 and 11 against old role 10, only the name of
     * role 11 is returned. Returns null when the table is absent or every row has a match.
     */
    private String constructHistoryForUserScope(DataObject dObj, DataObject oldDO, String operation, String tableName, String columnName, String fieldName) throws Exception {
        
        String additionalInfo = null;
        String value = null;
        
        if(dObj.containsTable(tableName)) {
            Iterator itr = dObj.getRows(tableName);
            while(itr.hasNext()) {
                Row row = (Row) itr.next();
                // The match is on the key column only, so other columns of a membership row do not
                // affect whether it counts as added or removed.
                Row oldRow = oldDO.getRow(tableName, new Criteria(Column.getColumn(tableName, columnName), row.get(columnName), QueryConstants.EQUAL));
                if(oldRow == null) {
                    if("SDAuthorizedRole".equals(tableName)) {
                        value = UserAPIUtil.getInstance().getRoleName(row.getLong("ROLE_ID"));
                    }else if("Queue_Technician".equals(tableName)) {
                        // The bridge class is loaded by reflection for each row; a queue whose
                        // site has a name is listed as the queue name, a comma and the site name.
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)(Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")).newInstance();
                        Long queueID = (Long)row.get("QUEUEID");
                        String siteName = ServiceDeskUtil.getInstance().getSiteName(sdpBridge.getSiteIDForQueueID(queueID));
                        if(siteName != null){
                            value = sdpBridge.getQueueName(queueID) + "," + siteName;
                        } else {
                            value = sdpBridge.getQueueName(queueID);
                        }
                    }else if("UserSiteMapping".equals(tableName)) {
                        // A null site name is listed with the fixed text "Not associated to any
                        // site".
                        value = ServiceDeskUtil.getInstance().getSiteName(row.getLong("SITEID"));
                        if(value == null){
                            value = "Not associated to any site";
                        }
                    }
                    // The first name starts the list and later names are joined with commas.
                    if(additionalInfo == null) {
                        additionalInfo = value;
                    }else{
                        additionalInfo = additionalInfo + "," + value;
                    }
                }
            }
        }
        
        return additionalInfo;
    }

    /**
     * Reads partial data of the project_role entity for the ID and returns its name; getString
     * throws a JSONException when the data has no name key.
     */
    private String getProjectRoleName(Long roleID) throws Exception {
        JSONObject json = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("project_role"), Long.valueOf(roleID.toString()));
        return json.getString("name");
    }

    /**
     * Saves only when the header DataObject holds a UserDeptHistory row and addDO holds
     * UserDeptHistoryDetails rows; header and details go out in one add call. When no detail row
     * was built, the header is dropped and nothing is written. The ciHistoryDO argument is not
     * read.
     */
    private void addHistoryDO(DataObject ciHistoryDO, DataObject userDeptHistoryDO, DataObject addDO) throws Exception {
        DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
        if(userDeptHistoryDO != null && userDeptHistoryDO.containsTable("UserDeptHistory") && addDO.containsTable("UserDeptHistoryDetails")){
            dObj.merge(userDeptHistoryDO);
        }
        if(addDO != null && addDO.containsTable("UserDeptHistoryDetails") && !dObj.isEmpty()){
            dObj.merge(addDO);
            DataAccessUtil.getInstance().add(dObj);
        }
    }

    /**
     * Added rows in these tables are never logged column by column; role, site and support-group
     * membership is recorded by handleHistoryUserScope instead.
     */
    private ArrayList getAddOperationSkipTables() {
        ArrayList tableNames = new ArrayList();
        tableNames.add("Queue_Technician");
        tableNames.add("AaaPassword");
        tableNames.add("AaaAccountStatus");
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaPasswordStatus");
        tableNames.add("AaaAccPassword");
        tableNames.add("AaaAccount");
        tableNames.add("Queue_Email");
        tableNames.add("SystemUserInfo");
        tableNames.add("AaaUserStatus");
        tableNames.add("UserSiteMapping");
        tableNames.add("HelpDeskOwners");
        tableNames.add("SDUserProfile");
        tableNames.add("SDPDCTechnicianSyncBacklog");
        return tableNames;
    }

    /**
     * DepartmentDefinition updates are skipped unless this is an MDH setup and the current user
     * holds SDOrgAdmin; the other tables are always skipped for updates.
     */
    private ArrayList getUpdateOperationSkipTables() throws Exception {
        ArrayList toReturn = new ArrayList();
        if(!(MDHSettings.getInstance().isMDHSetup()) || !(ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))) {
            toReturn.add("DepartmentDefinition");
        }
        toReturn.add("QueueEscalation");
        toReturn.add("ServiceDefinition");
        toReturn.add("QueueDefinition");
        toReturn.add("AaaPassword");
        toReturn.add("UserSiteMapping");
        toReturn.add("HelpDeskOwners");
        toReturn.add("SDUserProfile");
        toReturn.add("SDPDCTechnicianSyncBacklog");
        return toReturn;
    }

    /**
     * Returns the current user's localized text for role 0, 1, 2 or 4 through the listed bundle
     * keys; any other number, for example 3, yields null.
     */
    private String getUserManagerRole(int roleId) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        if (roleId == 0) 
        {
            return bnd.getString("sdp.admin.requesterDef.allowOwnRequests");
        } else if (roleId == 1) 
        {
            return bnd.getString("sdp.admin.requesterDef.allowDeptRequests");
        } else if (roleId == 2) 
        {
            return bnd.getString("sdp.admin.requesterDef.allowSiteRequests");
        }  else if (roleId == 4) 
        {
            return bnd.getString("sdp.admin.requesterDef.allowallRequests");
        } else{
            return null;
        }
    }
    /**
     * Reads MANAGERROLE for the user from UserManager; the result is cast to Integer and unboxed,
     * so the stored value must exist.
     */
    private int getUserManagerRoleForUser(Long userID) throws Exception {
        return ((Integer)(DBUtilities.getInstance().getResultObject("UserManager", new Criteria(Column.getColumn("UserManager", "USERID"), userID, QueryConstants.EQUAL), "MANAGERROLE"))).intValue();
    }

    /**
     * Collects EMAILID values from both DataObjects in row order and compares the lists by order,
     * so the same addresses in a different order count as a change. Returns a history row or null
     * when the lists are equal.
     */
    private Row handleHistoryForSecondaryEmailIds(DataObject newDO, DataObject oldDO, Object historyID, Long userID, Long operationTime) throws Exception {
        ArrayList newEmails = new ArrayList();
        ArrayList oldEmails = new ArrayList();
        if(newDO.containsTable("RequesterEMailIDs")) {
            Iterator itr = newDO.getRows("RequesterEMailIDs");
            while(itr.hasNext()) {
                Row row = (Row) itr.next();
                newEmails.add(row.get("EMAILID"));
            }

        }
        if(oldDO.containsTable("RequesterEMailIDs")) {
            Iterator itr = oldDO.getRows("RequesterEMailIDs");
            while(itr.hasNext()) {
                Row row = (Row) itr.next();
                oldEmails.add(row.get("EMAILID"));
            } 
        }
        if(!newEmails.equals(oldEmails))  {
            return getHistoryRowForSecondaryEmail(newEmails, oldEmails, historyID);
        } else {
            return null;
        }
    }

    /**
     * Runs the join twice: the first pass joins newEmails into newValue, then newEmails is pointed
     * at oldEmails and the second pass fills oldValue. New addresses A and B against old address A
     * give newValue "A,B" and oldValue "A". A row with operation 2 is built only when at least one
     * side is non-empty, with null in ADDITIONALINFO.
     */
    private Row getHistoryRowForSecondaryEmail(ArrayList newEmails, ArrayList oldEmails, Object historyID) throws Exception {
        int count = 0;
        String columnValue = "";
        String newValue = "";
        String oldValue = "";
        Boolean isUpdated = true;
        Row historyRow = null;
        for(int j=0 ; j<2; j++){
            for(int i=0; i<(newEmails.size()); i++){
                if(count == 0){
                    columnValue = (String) newEmails.get(i);
                } else {
                    columnValue = columnValue + "," + (String) newEmails.get(i);
                }
                count ++;
            }
            count = 0;
            newEmails = oldEmails;
            if(isUpdated){
                newValue = columnValue;
                isUpdated = false;
            } else {
                oldValue = columnValue;
            }
            columnValue = "";
        }
        if(!"".equals(newValue) || !"".equals(oldValue)) {
            historyRow = constructRowForCIHistory(historyID,"RequesterEMailIDs", "Secondary E-mail ID(s)", "-", newValue, oldValue, "-", 2, null, "UserDeptHistoryDetails");
        }
        return historyRow;
    }

    /**
     * Fetches all columns of the row whose primary key equals the given ID. For UserManager,
     * getUserId supplies the key when it returns a value; otherwise the given ID is used
     * unchanged.
     */
    private DataObject getDataObjectForCIHistory(String tableName, String primaryKeyName, Long ciId) throws Exception {
        Long resId = ciId;
                if("CIID".equals(primaryKeyName)) {
                    resId = ciId;
                } else if("UserManager".equals(tableName)) {
                    Object userId = this.getUserId(ciId);
                    if(userId != null) {
                        resId = (Long) userId;
                    }
                }
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        Criteria cri = new Criteria(Column.getColumn(tableName, primaryKeyName),resId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        DataObject oldDO = DataAccessUtil.getInstance().get(sql);
        return oldDO;
    }

    /**
     * Builds an unsaved detail row in historyTableName. HISTORYID links it to its header, and
     * OPERATION is read back by getUserDeptHistory as 1 added, 2 updated or 3 deleted. Callers in
     * this class pass a hyphen as the primary key.
     */
    public Row constructRowForCIHistory(Object ciHistoryId, String tableName, String attribute, String convertType, String newValue, String oldValue, String primaryKey, int operation, String columnValue, String historyTableName) throws Exception {
        Row ciHistory = new Row(historyTableName);
        ciHistory.set("HISTORYID", ciHistoryId);
        ciHistory.set("TABLENAME", tableName);
        ciHistory.set("ATTRIBUTE", attribute);
        ciHistory.set("CONVERSIONTYPE", convertType);
        ciHistory.set("NEWVALUE", newValue);
        ciHistory.set("OLDVALUE", oldValue);
        ciHistory.set("PRIMARYKEY", primaryKey);
        ciHistory.set("OPERATION", operation);
        ciHistory.set("ADDITIONALINFO", columnValue);
        return ciHistory;
    }

    /**
     * The first matching source wins: API, AD, Azure AD, LDAP, dynamic user add, mail API, then
     * the fromModule name, then CSV, else manual. A non-null fromModule that matches none of the
     * listed names returns null, since the CSV and manual tests are not reached.
     */
    public String getI18nKeyForEditMode(AddCIForm form) throws Exception {
        String editMode = null;
        if(form.isDataFromAPI()) {
            editMode = "sdp.admin.api.key.head";
        } else if(form.isDataFromADImport()) {
            editMode = "sdp.history.AD.import";
        } else if(form.isDataFromAzureADImport()) {
            editMode = "sdp.history.azure.import";
        } else if(form.isDataFromLDAPImport()) {
            editMode = "sdp.history.LDAP.import";
        } else if(form.isDataFromDynamicUserAdd()) {
            editMode = "sdp.history.Dynamic.user.add";
        } else if(form.isDataFromMailAPI()) {
            editMode = "sdp.history.mail.api";
        } else if(form.getFromModule() != null) {
            if("RoboInstall".equals(form.getFromModule())) {
                editMode = "sdp.history.robo.add";
            } else if("requester_servlet".equals(form.getFromModule())) {
                editMode = "sdp.history.requester.servlet.api";
            } else if("technician_servlet".equals(form.getFromModule())) {
                editMode = "sdp.history.technician.servlet.api";
            } else if("problem".equals(form.getFromModule())) {
                editMode = "sdp.history.problem.user.add";
            } else if("request".equals(form.getFromModule())) {
                editMode = "sdp.history.request.user.add";
            } else if("requestoperationalutil".equals(form.getFromModule())) {
                editMode = "sdp.history.request.operational.util";
            } else if("autoassignowner".equals(form.getFromModule())) {
                editMode = "sdp.inventory.autoassign.title";
            } else if("RemoteServer".equals(form.getFromModule())) {
                editMode = "sdp.api.user.history.remote.server";
            }
        } else if(form.isDataFromCSVFile()) {
            editMode = "sdp.history.csv.import";
        } else {
            editMode = "sdp.history.manual";
        }
        return editMode;
    }

    /**
     * Returns ADMINLABEL from the ColumnAliases row for the table and column in the table's UDF
     * DataObject. It gives an empty string when there is no DataObject or no row, and a hyphen
     * when the label is null, so callers can call contains on the result.
     */
    public String getAdminLabel(String columnName,String tableName) throws Exception {
        String toReturn = "";
        DataObject dObj = ServiceDeskUtil.getInstance().getUDFDO(tableName);
        if(dObj!=null && !dObj.isEmpty()){
            Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"),columnName,QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),tableName,QueryConstants.EQUAL));
            Row row = dObj.getRow("ColumnAliases",cri);
            if(row != null){
                toReturn = row.get("ADMINLABEL") == null ? "-"  : (String)row.get("ADMINLABEL");
            }
        }
        return toReturn;
    }

    /**
     * The array layout depends on tableName: UserDeptHistory and SDUser take new value, old value
     * and edit mode; SDOrganization, UserDepartment and CustomModuleInstanceSpace take new and old
     * IDs; TechnicianKeyDefinition takes edit mode and expiry; AaaPassword takes value and edit
     * mode. woID becomes USERID on the header. Detail rows are built only when a header was
     * constructed, which the UserDeptHistory, SDUser, TechnicianKeyDefinition and AaaPassword
     * branches do. The header and details are saved at once, and the detail rows are returned.
     */
    public DataObject handleAddDeleteCIhistory(Row getObj, Row oldRow, Long woID, String tableName, int operation, Long operationTime, ArrayList array, Object ciHistoryId) throws Exception
    {
        String attribute = "";
        Long [] ids = null;
        operationTime = operationTime == null  ? new Long(System.currentTimeMillis()) : operationTime;
        String newValue = "-";
        String oldValue = "-";
        String secPkValue = "";
        String columnValue = "";
        DataObject ciHistoryDO = null;
        DataObject auditHistoryDO = null;
        Object auditId = null;
        // no is the number of detail rows to write: 0 when array is null or when a site or space
        // is unchanged, otherwise 1.
        int no = 1;
        if(array==null)
        {
            no = 0;
        }
        String additionalInfo = "";
        DataObject addDO = ResourcesUtil.getInstance().constructDataObject();
        if("UserDeptHistory".equals(tableName))
        {
            newValue = (String)array.get(0);
            oldValue = (String)array.get(1);
            if("UserDeptHistory".equals(tableName)) {
                attribute = "User type";
                ciHistoryDO = CMDBUtil.getInstance().constructDOForUserDeptHistory(woID, null, (String)array.get(2), operationTime);
                ciHistoryId = CMDBUtil.getInstance().getUserDeptHistoryId(ciHistoryDO);
            }
        } else if("SDOrganization".equals(tableName))
        {
            newValue = (array.get(0) != null) ? ServiceDeskUtil.getInstance().getSiteName((Long)array.get(0)) : "-";
            oldValue = (array.get(1) != null) ? ServiceDeskUtil.getInstance().getSiteName((Long)array.get(1)) : "-";
            attribute = "Site";
            if(newValue.equals(oldValue)) {
                no = 0;
            }
        } else if("UserDepartment".equals(tableName)) {
            newValue = (array.get(0) != null) ? ServiceDeskUtil.getInstance().getDepartmentName((Long)array.get(0)) : "-";
            oldValue = (array.get(1) != null) ? ServiceDeskUtil.getInstance().getDepartmentName((Long)array.get(1)) : "-";
            oldValue = (oldValue == null) ? "-" : oldValue;
            attribute = "Department name";
        } else if("CustomModuleInstanceSpace".equals(tableName)) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)(Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")).newInstance();
            newValue = (array.get(0) != null) ? sdpBridge.getNameForSpace((Long)array.get(0)) : "-";
            oldValue = (array.get(1) != null) ? sdpBridge.getNameForSpace((Long)array.get(1)) : "-";
            attribute = "Space";
            if(newValue.equals(oldValue)) {
                no = 0;
            }
        } else if("SDUser".equals(tableName)) {
            newValue = (String)array.get(0);
            oldValue = (String)array.get(1);
            attribute = SDPAPIUtil.getI18NString("sdp.api.user.can.generate.api.key");
            ciHistoryDO = CMDBUtil.getInstance().constructDOForUserDeptHistory(woID, null, (String)array.get(2), operationTime);
            ciHistoryId = CMDBUtil.getInstance().getUserDeptHistoryId(ciHistoryDO);
        } else if("TechnicianKeyDefinition".equals(tableName))
        {
            newValue =   "-" ;
            oldValue = "-";
            attribute = "Authtoken generated";
            // An expiry that is null, empty or "-1" is shown as the never-expires text; otherwise
            // the millisecond value is formatted and only the part before the first comma is kept.
            String expiryTime = (String)array.get(1);
            if(expiryTime == null || expiryTime.equals("") || expiryTime.equals("-1") ) {
        	additionalInfo = SDPAPIUtil.getI18NString("sdp.common.register.neverexpires");
            } else
	    {
    		additionalInfo = (ServiceDeskUtil.getInstance().convertLongToDate(Long.parseLong(expiryTime))).split(",")[0];
            }
            ciHistoryDO = CMDBUtil.getInstance().constructDOForUserDeptHistory(woID, null, (String)array.get(0), operationTime);
            ciHistoryId = CMDBUtil.getInstance().getUserDeptHistoryId(ciHistoryDO);
        } else if("AaaPassword".equals(tableName))
        {
            // An update stores the value in NEWVALUE and any other operation stores it in
            // ADDITIONALINFO, which matches where getUserScopeHistory reads password updates and
            // deletions.
            if(operation==2) {
                newValue = (String)array.get(0);
                additionalInfo =   "-" ;
            }
            else {
               newValue =   "-" ;
               additionalInfo = (String)array.get(0);
            }
            oldValue = "-";
            attribute = "-";
            ciHistoryDO = CMDBUtil.getInstance().constructDOForUserDeptHistory(woID, null, (String)array.get(1), operationTime);
            ciHistoryId = CMDBUtil.getInstance().getUserDeptHistoryId(ciHistoryDO);
        }
        for(int i=0; i<no; i++)
        {
            Row historyRow = null;
            if(ciHistoryDO != null && ciHistoryDO.containsTable("UserDeptHistory")) {
                historyRow = constructRowForCIHistory(ciHistoryId, tableName, attribute, "-", newValue, oldValue, "-", operation, additionalInfo, "UserDeptHistoryDetails");
            }
            if(historyRow != null) {
                addDO.addRow(historyRow);
            }
        }
        // Header and details are merged and added together, and only when both are non-empty.
        if(ciHistoryDO != null && !ciHistoryDO.isEmpty() && !addDO.isEmpty()) {
            ciHistoryDO.merge(addDO);
            ResourcesUtil.getInstance().add(ciHistoryDO);
        }
        return addDO;
    }

    /**
     * Runs two queries. The first collects operation times of headers for the user, or the
     * department when isUser is false, that lie strictly before operationTime, newest first; a
     * null id matches all headers. The second loads headers at those times, left-joined to their
     * details and to IntegrationKeyDefinition. Each header becomes one JSON entry holding its
     * ordinary details as a diff array, and getUserScopeHistory then appends one entry per
     * membership, password or token detail.
     */
    public JSONArray getUserDeptHistory(Long operationTime, Long id, Boolean isUser) throws Exception {
        new JSONObject();
        JSONArray jsnArray = new JSONArray();
        ArrayList<Long> operationTimes = new ArrayList<>();
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userID);

        // A null or zero time becomes now, so every earlier entry qualifies.
        if(operationTime == null || operationTime == 0l){
            operationTime = new Long(System.currentTimeMillis());
        }
        SelectQuery subSql = new SelectQueryImpl(Table.getTable("UserDeptHistory"));
        subSql.addSelectColumn(Column.getColumn("UserDeptHistory", "HISTORYID"));
        subSql.addSelectColumn(Column.getColumn("UserDeptHistory", "OPERATIONTIME"));
        Criteria cri = null;
        if(id != null) {
            if(isUser) {
                cri = new Criteria(Column.getColumn("UserDeptHistory","USERID"),id, QueryConstants.EQUAL);
            } else {
                cri = new Criteria(Column.getColumn("UserDeptHistory","DEPTID"),id, QueryConstants.EQUAL);
            }
        }
        if(cri != null) {
            cri = cri.and(new Criteria(Column.getColumn("UserDeptHistory", "OPERATIONTIME"),operationTime, QueryConstants.LESS_THAN));
        } else {
            cri = new Criteria(Column.getColumn("UserDeptHistory", "OPERATIONTIME"),operationTime, QueryConstants.LESS_THAN);
        }
        subSql.setCriteria(cri);
        subSql.addSortColumn(new SortColumn(new Column("UserDeptHistory","OPERATIONTIME"), false));
        DataObject dObject = DataAccessUtil.getInstance().get(subSql);
        if(dObject != null && !dObject.isEmpty() && dObject.containsTable("UserDeptHistory")) {
            Iterator itr = dObject.getRows("UserDeptHistory");
            while(itr.hasNext())
            {
                Row ciRow = (Row) itr.next();
                operationTimes.add((Long)ciRow.get("OPERATIONTIME"));
            }
        }
        SelectQuery mainSql = new SelectQueryImpl(Table.getTable("UserDeptHistory"));
        mainSql.addSelectColumn(Column.getColumn("UserDeptHistory", "*"));
        mainSql.addSelectColumn(Column.getColumn("UserDeptHistoryDetails", "*"));
        mainSql.addSelectColumn(Column.getColumn("IntegrationKeyDefinition", "ID"));
        mainSql.addSelectColumn(Column.getColumn("IntegrationKeyDefinition", "NAME"));
        String[] historyIds = {"HISTORYID"};
        Join ciHisJoin = new Join("UserDeptHistory", "UserDeptHistoryDetails", historyIds, historyIds, Join.LEFT_JOIN);
        mainSql.addJoin(ciHisJoin);
        
        mainSql.addJoin(new Join("UserDeptHistory", "IntegrationKeyDefinition", new String[]{"INTEGRATIONKEYID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        
        // The IN test on the collected times limits the second query to headers found by the
        // first.
        Long [] times = operationTimes.toArray(new Long[operationTimes.size()]);
        Criteria mainCri = new Criteria(Column.getColumn("UserDeptHistory", "OPERATIONTIME"),times, QueryConstants.IN);
        if(id != null) {
            if(isUser) {
                mainCri = mainCri.and(new Criteria(Column.getColumn("UserDeptHistory","USERID"),id, QueryConstants.EQUAL));
            } else {
                mainCri = mainCri.and(new Criteria(Column.getColumn("UserDeptHistory","DEPTID"),id, QueryConstants.EQUAL));
            }
        }
        mainSql.setCriteria(mainCri);
        mainSql.addSortColumn(new SortColumn(new Column("UserDeptHistory","OPERATIONTIME"), false));
        DataObject dObj = DataAccessUtil.getInstance().get(mainSql);
        if(dObj != null && !dObj.isEmpty() && dObj.containsTable("UserDeptHistory")) {
            Iterator itr = dObj.getRows("UserDeptHistory");
            while(itr.hasNext())
            {
                JSONArray jArray = new JSONArray();
                JSONObject jObj = new JSONObject();
                Row ciRow = (Row) itr.next();
                operationTime = (Long) ciRow.get("OPERATIONTIME");
                Criteria cri1 = new Criteria(Column.getColumn("UserDeptHistoryDetails", "HISTORYID"),(Long)ciRow.get("HISTORYID"), QueryConstants.EQUAL);
                // Tables handled by getUserScopeHistory are left out here, so each detail row is
                // shown in exactly one place.
                cri1 = cri1.and(new Criteria(Column.getColumn("UserDeptHistoryDetails","TABLENAME"),new String[]{"SDAuthorizedRole","Queue_Technician","UserSiteMapping","AaaPassword","TechnicianKeyDefinition"}, QueryConstants.NOT_IN));
                Iterator itrtr = dObj.getRows("UserDeptHistoryDetails",cri1);
                // Declared per header but assigned per detail row, so the header entry shows the
                // operation of its last detail row.
                String operationName = null;
                String operationMode = null;
                String className = null;
                while(itrtr.hasNext())
                {
                    JSONObject jData = new JSONObject();
                    Row row = (Row) itrtr.next();
                    String current_value = null;
                    String previous_value = null;
                    String field = null;
                    // Operation 1 shows ADDITIONALINFO as the new value, 2 shows OLDVALUE against
                    // NEWVALUE, and 3 shows ADDITIONALINFO as the removed value.
                    Long operation = (Long) row.get("OPERATION");
                    if(operation.longValue() == 1L) {
                        current_value = (String) row.get("ADDITIONALINFO");
                        operationName = "Added";
                        operationMode = "CREATED";
                        className = "list-sprite icon-sm notes-icon2";
                        previous_value = "-";
                        field = (String) row.get("TABLENAME");
                        if("SDAuthorizedRole".equals(field)){
                            field = "Assigned Roles";
                            operationName = "Role associated";
                            operationMode = "ROLE_ADDED";
                        }else if("UserSiteMapping".equals(field)){
                            field = "Associated Sites";
                            operationName = "Site associated";
                            operationMode = "SITE_ADDED";
                        }else if("Queue_Technician".equals(field)){
                            field = "Associated Groups";
                            operationName = "Support Group associated";
                            operationMode = "SG_ADDED";
                        }
                        
                    } else if(operation.longValue() == 2L){
                        previous_value = row.get("OLDVALUE") == "" ? "-" : (String) row.get("OLDVALUE");
                        current_value = (String) row.get("NEWVALUE");
                        // Values stored as millisecond numbers are turned into date text unless
                        // they hold the hyphen placeholder.
                        if("Date".equals((String)row.get("CONVERSIONTYPE"))) {
                            if(!"-".equals(current_value))
                                current_value = ServiceDeskUtil.getInstance().convertLongToDate(Long.valueOf(current_value));
                            if(!("-".equals(previous_value))) {
                                previous_value = ServiceDeskUtil.getInstance().convertLongToDate(Long.valueOf(previous_value));
                            }
                        }
                        current_value = "".equals(current_value) || current_value == null ? "-" : current_value;
                        previous_value = "".equals(previous_value) ? "-" :  previous_value;
                        field = (String) row.get("ATTRIBUTE");
                        operationName = "Updated";
                        operationMode = "UPDATED";
                        className = "sdp-glyph sdp-glyph-edit2";
                    } else if(operation.longValue() == 3L) {
                        operationName = "Deleted";
                        operationMode = "DELETED";
                        previous_value = (String) row.get("ADDITIONALINFO");
                        field = (String) row.get("TABLENAME");
                        className = "sdp-glyph sdp-glyph-edit2";
                        // A deleted QueueDefinition stores a resource key in ADDITIONALINFO, which
                        // is turned into text through the user's bundle.
                        if("QueueDefinition".equalsIgnoreCase((String)row.get("TABLENAME"))) {
                            String dataKey = (String) row.get("ADDITIONALINFO");
                            previous_value = bnd.getString(dataKey);
                        }
                        if("SDAuthorizedRole".equals(field)){
                            field = "Assigned Roles";
                            operationName = "Role dissociated";
                            operationMode = "ROLE_REMOVED";
                            current_value = previous_value;
                            previous_value = null;
                        }else if("UserSiteMapping".equals(field)){
                            field = "Associated Sites";
                            operationName = "Site dissociated";
                            operationMode = "SITE_REMOVED";
                            current_value = previous_value;
                            previous_value = null;
                        }else if("Queue_Technician".equals(field)){
                            field = "Associated Groups";
                            operationName = "Support Group dissociated";
                            operationMode = "SG_REMOVED";
                            current_value = previous_value;
                            previous_value = null;
                        }
                    } 
                    jData.put("field", field);
                    jData.put("current_value", current_value);
                    jData.put("previous_value", previous_value);
                    jArray.put(jData);
                }
                JSONObject time = new JSONObject();
                ServiceDeskUtil.getInstance();
                // Formats the header's time for the current user, falling back to "N/A".
                time.put("display_value", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long)ciRow.get("OPERATIONTIME"), "N/A"));
                time.put("value", (Long)ciRow.get("OPERATIONTIME"));
                jObj.put("time", time);
                jObj.put("id",(Long)ciRow.get("HISTORYID"));
                // EDITMODE holds the bundle key chosen by the writers and is resolved in the
                // reader's language.
                jObj.put("editMode", bnd.getString((String)ciRow.get("EDITMODE")));
                jObj.put("operation",operationMode);
                jObj.put("operation_name",getI18NOperatioName(operationName,userID));
                jObj.put("className",className);
                jObj.put("client_time",getClientTimeObj(userID, (Long)ciRow.get("OPERATIONTIME")));
                // The diff array is attached unless the entry is a creation with no detail rows.
                if(!"CREATED".equals(operationMode) || (jArray != null && jArray.length() > 0)){
                    jObj.put("diff", jArray);
                }
                JSONObject updatedBy = new JSONObject();
                updatedBy.put("id", (Long)ciRow.get("UPDATEDBY"));
                updatedBy.put("name", ServiceDeskUtil.getInstance().getUserName((Long) ciRow.get("UPDATEDBY")));
                jObj.put("by", updatedBy);
                
                // The key name comes from the joined IntegrationKeyDefinition row with the
                // matching ID, so that row must be in the result.
                Long integrationKeyID = ciRow.getLong("INTEGRATIONKEYID");
                if(integrationKeyID != null && dObj.containsTable("IntegrationKeyDefinition")) {
                    JSONObject integrationKeyObj = new JSONObject();
                    integrationKeyObj.put("id", integrationKeyID);
                    integrationKeyObj.put("name", dObj.getRow("IntegrationKeyDefinition", new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), integrationKeyID, QueryConstants.EQUAL)).getString("NAME"));
                    jObj.put("integration_key", integrationKeyObj);
                }
                
                // A header entry is kept only when it has at least one diff row; membership
                // entries are appended after it either way.
                if(jArray.length() > 0) {
                    jsnArray.put(jObj);
                }
                getUserScopeHistory(dObj, (Long)ciRow.get("HISTORYID"), jsnArray, ciRow, bnd, userID);
            }
        }
        return jsnArray;
    }
    
    /**
     * Appends one JSON entry per membership, password or token detail row of the header, each
     * carrying the header's time, edit mode, author and integration key. operationName and
     * operationMode live outside the loop, so a row that matches no branch keeps the previous
     * row's values.
     */
    private void getUserScopeHistory(DataObject dObj, Long historyID, JSONArray jsnArray, Row ciRow, SDResourceBundle bnd, Long userID) throws Exception {
        
        Criteria cri = new Criteria(Column.getColumn("UserDeptHistoryDetails", "HISTORYID"),historyID, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("UserDeptHistoryDetails","TABLENAME"),new String[]{"SDAuthorizedRole","Queue_Technician","UserSiteMapping","AaaPassword","TechnicianKeyDefinition"}, QueryConstants.IN));
        Iterator itrtr = dObj.getRows("UserDeptHistoryDetails",cri);
        String operationName = null;
        String operationMode = null;
        String className = null;
        while(itrtr.hasNext())
        {
            JSONArray jArray = new JSONArray();
            JSONObject jData = new JSONObject();
            Row row = (Row) itrtr.next();
            String current_value = null;
            String previous_value = null;
            String field = null;
            Long operation = (Long) row.get("OPERATION");
            // Additions list the names that were added; for a generated token the expiry text is
            // prefixed with the localized expires-on label and there is no previous value.
            if(operation.longValue() == 1L) {
                current_value = (String) row.get("ADDITIONALINFO");
                className = "sdp-glyph sdp-glyph-edit2";
                previous_value = "-";
                field = (String) row.get("TABLENAME");
                if("SDAuthorizedRole".equals(field)){
                    operationName = "Role associated";
                    operationMode = "ROLE_ADDED";
                }else if("UserSiteMapping".equals(field)){
                    operationName = "Site associated";
                    operationMode = "SITE_ADDED";
                }else if("Queue_Technician".equals(field)){
                    operationName = "Support Group associated";
                    operationMode = "SG_ADDED";
                }
                else if("TechnicianKeyDefinition".equals(field)) {
                    operationName = "Authtoken generated";
                    operationMode = "Authtoken_Generated";
                    current_value = bnd.getString("sdp.admin.api.authtoken.expireson")+" : "+(row.getString("ADDITIONALINFO"));
                    previous_value = null;
                }

            } else if(operation.longValue() == 2L){
                current_value = (String) row.get("NEWVALUE");
                className = "sdp-glyph sdp-glyph-edit2";
                previous_value = "-";
                field = (String) row.get("TABLENAME");
                if("AaaPassword".equals(field))
                {
                    operationName = "Updated";
                    operationMode = "UPDATED";
                }
            } else if(operation.longValue() == 3L) {
                previous_value = (String) row.get("ADDITIONALINFO");
                field = (String) row.get("TABLENAME");
                className = "sdp-glyph sdp-glyph-edit2";
                if("SDAuthorizedRole".equals(field)){
                    operationName = "Role dissociated";
                    operationMode = "ROLE_REMOVED";
                    current_value = previous_value;
                    previous_value = null;
                }else if("UserSiteMapping".equals(field)){
                    operationName = "Site dissociated";
                    operationMode = "SITE_REMOVED";
                    current_value = previous_value;
                    previous_value = null;
                }else if("Queue_Technician".equals(field)){
                    operationName = "Support Group dissociated";
                    operationMode = "SG_REMOVED";
                    current_value = previous_value;
                    previous_value = null;
                } else if("AaaPassword".equals(field)){
                    operationName = "Deleted";
                    operationMode = "DELETED";
                    current_value = previous_value;
                    previous_value = null;
                }
            } 
            // The field is cleared before output, so these entries always carry a null field.
            field = null;
            jData.put("field", field);
            jData.put("current_value", current_value);
            jData.put("previous_value", previous_value);
            jArray.put(jData);
            JSONObject time = new JSONObject();
            ServiceDeskUtil.getInstance();
            time.put("display_value", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long)ciRow.get("OPERATIONTIME"), "N/A"));
            time.put("value", (Long)ciRow.get("OPERATIONTIME"));
            JSONObject jObj = new JSONObject();
            
            jObj.put("time", time);
            jObj.put("id",(Long)ciRow.get("HISTORYID"));
            jObj.put("editMode", bnd.getString((String)ciRow.get("EDITMODE")));
            jObj.put("operation",operationMode);
            jObj.put("operation_name",getI18NOperatioName(operationName,userID));
            jObj.put("className",className);
            jObj.put("client_time",getClientTimeObj(userID, (Long)ciRow.get("OPERATIONTIME")));

            // jArray always holds one entry here, so the diff is always attached.
            if(!"CREATED".equals(operationMode) || (jArray != null && jArray.length() > 0)){
                jObj.put("diff", jArray);
            }
            JSONObject updatedBy = new JSONObject();
            updatedBy.put("id", (Long)ciRow.get("UPDATEDBY"));
            updatedBy.put("name", ServiceDeskUtil.getInstance().getUserName((Long) ciRow.get("UPDATEDBY")));
            jObj.put("by", updatedBy);
            
            Long integrationKeyID = ciRow.getLong("INTEGRATIONKEYID");
            if(integrationKeyID != null && dObj.containsTable("IntegrationKeyDefinition")) {
                JSONObject integrationKeyObj = new JSONObject();
                integrationKeyObj.put("id", integrationKeyID);
                integrationKeyObj.put("name", dObj.getRow("IntegrationKeyDefinition", new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), integrationKeyID, QueryConstants.EQUAL)).getString("NAME"));
                jObj.put("integration_key", integrationKeyObj);
            }

            jsnArray.put(jObj);
            
        }
    }
    
    /**
     * Copies every entry returned by getUserDeptHistory into a new array in the same order.
     */
    public JSONArray getUDAndCIHistory(Long operationTime, Long id, Boolean isUser) throws Exception {
        JSONArray toReturn = new JSONArray();
        JSONArray udArray = getUserDeptHistory(operationTime, id, isUser);
        int udLen = udArray.length();
        int udIndex = 0;

        for(int i=udIndex; i<udLen; i++){
            toReturn.put(udArray.get(i));
        }
        return toReturn;
    }
    
    /**
     * Maps the internal operation names to bundle keys in the user's language; an unknown name,
     * including a null left by an unmatched row, gives null.
     */
    private String getI18NOperatioName(String operation, Long userID) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(userID);
        String toReturn = null;
        if("Updated".equals(operation)) {
            toReturn = bnd.getString("sdp.requests.history.updated");
        } else if("Added".equals(operation)) {
            toReturn = bnd.getString("sdp.requests.history.created");
        } else if("Deleted".equals(operation)) {
            toReturn = bnd.getString("sdp.itil.propview.deleted");
        } else if("Site associated".equals(operation)) {
            toReturn = bnd.getString("sdp.user.history.site.associated");
        } else if("Site dissociated".equals(operation)) {
            toReturn = bnd.getString("sdp.user.history.site.dissociated");
        } else if("Role associated".equals(operation)) {
            toReturn = bnd.getString("sdp.user.history.role.associated");
        } else if("Role dissociated".equals(operation)) {
            toReturn = bnd.getString("sdp.user.history.role.dissociated");
        } else if("Support Group associated".equals(operation)) {
            toReturn = bnd.getString("sdp.user.history.support.group.associated");
        } else if("Support Group dissociated".equals(operation)) {
            toReturn = bnd.getString("sdp.user.history.support.group.dissociated");
        } else if("Authtoken generated".equals(operation)) {
            toReturn = bnd.getString("sdp.api.user.authtoken.generated");
        }
        return toReturn;
    }
    /**
     * Builds a date in the user's date format and a 24-hour HH:mm time, both in the user's time
     * zone; each is "N/A" when the time is null or not positive.
     */
    private JSONObject getClientTimeObj(Long userID, Long time) throws Exception {
        ServiceDeskUtil.getInstance();
        String dateFormat = ServiceDeskUtil.getDateFormatForUser(userID);
        String date = getClientTime(userID,time,"N/A",dateFormat);
        String timeInHr = getClientTime(userID,time,"N/A","HH:mm");
        JSONObject client_time_Object = new JSONObject();
        client_time_Object.put("date", date);
        client_time_Object.put("time", timeInHr);
        return client_time_Object;
    }
    
    
    
    /**
     * Formats epoch milliseconds in the user's time zone; a blank format falls back to the user's
     * date format. The US locale keeps month and day names in English, and a null, zero or
     * negative time returns defaultValue.
     */
    public static String getClientTime(Long userId, Long time, String defaultValue, String timeFormat) throws Exception {
        if(time != null && time > 0) {
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
            GregorianCalendar gC = new GregorianCalendar(stm); 
            gC.setTime(new Date(time)); 
            if(timeFormat == null || timeFormat.trim().equals("")) {
                timeFormat = ResourcesUtil.getInstance().getUserDateFormat(userId);
            }
            SimpleDateFormat format = new SimpleDateFormat(timeFormat, Locale.US);
            format.setTimeZone(stm);
            return format.format(gC.getTime());
        } else {
          return defaultValue;
        }
    }
    
    /**
     * Maps a table name to a map of column name to label; it is filled on the first getUIFieldName
     * call for this instance and not refilled afterwards.
     */
    Hashtable tableHash = new Hashtable();
    /**
     * Returns the static label for the table and column, or null when none is listed. For columns
     * containing UDF_, the ALIASNAME of the matching ColumnAliases row replaces it, and a null
     * alias gives null.
     */
    public String getUIFieldName(String tableName, String columnName, Long primaryKeyId, Long ciTypeId) throws Exception
    {
        String toReturn = "";
        Hashtable columnHash = new Hashtable();
        
        // Filling happens only while the cache is empty, so the localized label for
        // CAN_GENERATE_AUTHTOKEN is fixed in the language in effect at that first call.
        if(tableHash.size() == 0 ) {
            columnHash.put("DEPTID", "Department");
            tableHash.put("UserDepartment", columnHash);
            
            columnHash = new Hashtable();
            columnHash.put("PROJECTROLEID", "Project Role");
            tableHash.put("SDUserProjectRoles",columnHash);
            
            columnHash = new Hashtable();
            columnHash.put("NAME", "Login Name");
            tableHash.put("AaaLogin",columnHash);
            
            columnHash = new Hashtable();
            columnHash.put("APPROVERSTATUS", "Purchase Approver");
            columnHash.put("CEILINGLIMIT", "Purchase Approver cost limit");
            tableHash.put("POApproverDetails",columnHash);
            
            columnHash = new Hashtable();
            columnHash.put("EMPLOYEEID", "Employee ID");
            columnHash.put("ISVIPUSER", "VIP User");
            columnHash.put("COSTPERHOUR", "Cost");
            columnHash.put("JOBTITLE", "Job title");
            columnHash.put("REPORTINGTO", "Reporting To");
            columnHash.put("DOMAIN_ID", "Domain");
            columnHash.put("SMSMAILID", "SMS Mail ID");
            columnHash.put("LASTNAME", "Last Name");
            columnHash.put("MIDDLENAME", "Middle Name");
            columnHash.put("FIRSTNAME", "First Name");
            columnHash.put("CAN_GENERATE_AUTHTOKEN", SDPAPIUtil.getI18NString("sdp.api.user.can.generate.api.key"));
            tableHash.put("SDUser",columnHash); 
            
            columnHash = new Hashtable();
            columnHash.put("ALLOWEDTOVIEWCOST","Allowed to view Cost per hour");
            tableHash.put("PortalTechnicians",columnHash);
            
            columnHash = new Hashtable();
            columnHash.put("EMAILID","E-mail");
            tableHash.put("RequesterEMailIDs",columnHash);
            
            columnHash = new Hashtable();
            columnHash.put("EMAILID","Primary Email");
            columnHash.put("LANDLINE","Phone");
            columnHash.put("MOBILE","Mobile");
            tableHash.put("AaaContactInfo",columnHash);
            
            columnHash = new Hashtable();
            columnHash.put("DESCRIPTION","Description");
            columnHash.put("FIRST_NAME","Display Name");
            tableHash.put("AaaUser",columnHash);
            
             columnHash.put("COSTPERHOUR","Cost Per Hour");
            tableHash.put("PortalUsers",columnHash);

            columnHash = new Hashtable();
            columnHash.put("MANAGERROLE","Requester allowed to view");
            tableHash.put("UserManager",columnHash);
        }
        
        columnHash = (Hashtable)tableHash.get(tableName);
        toReturn = (columnHash != null) ? (String)columnHash.get(columnName) : null;
        if(columnName.contains("UDF_")) {
            DataObject dObj = ServiceDeskUtil.getInstance().getUDFDO(tableName);
            if(dObj!=null && !dObj.isEmpty()){
                Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),tableName,QueryConstants.EQUAL);
                cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"),columnName,QueryConstants.EQUAL));
                Row colRow = dObj.getRow("ColumnAliases",cri);
                if(colRow != null){
                    toReturn = colRow.get("ALIASNAME") != null ? (String)colRow.get("ALIASNAME") : null;
                }
            }
        }
        return toReturn;
    }

    /**
     * Builds one unsaved UserDeptHistory row; callers set either userID or deptID. A null time
     * becomes now, and UPDATEDBY falls back to 1 when there is no current user ID.
     */
    public DataObject constructDOForUserDeptHistory(Long userID, Long deptID, String editMode, Long operationTime) throws Exception {
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        operationTime = operationTime == null ? new Long(System.currentTimeMillis()) : operationTime;
        Long updatedBy = ServiceDeskUtil.getInstance().getUserId();
        updatedBy = updatedBy == null ? new Long(1) : updatedBy;
        Row hisRow = new Row("UserDeptHistory");
        hisRow.set("USERID",userID);
        hisRow.set("DEPTID",deptID);
        hisRow.set("EDITMODE",editMode);
        hisRow.set("OPERATIONTIME",operationTime);
        hisRow.set("UPDATEDBY",updatedBy);
        dObj.addRow(hisRow);
        return dObj;
    }

    /**
     * Returns HISTORYID of the first header row, or an Integer zero when the DataObject is null or
     * empty.
     */
    public Object getUserDeptHistoryId(DataObject dObj) throws Exception {
        Object toReturn = 0;
        if(dObj!=null && !dObj.isEmpty()){
            Row row = dObj.getFirstRow("UserDeptHistory");
            toReturn = row.get("HISTORYID");
        }
        return toReturn;

    }

    /**
     * Looks up the PortalUsers row for the user in the current helpdesk, left-joined to the
     * EntityInstanceAssociation row whose associated instance is that user and whose associated
     * entity is the user module. Returns INSTANCE_ID, or null when the user or helpdesk ID is null
     * or no association exists.
     */
    public Long getCIIDForUser(Long userId) throws Exception {
        Long ciID = null;
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        if(userId != null && helpdeskId != null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
            sql.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
            sql.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
            sql.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"));
            Criteria joinCriteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID"), QueryConstants.EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"), SDModuleUtil.getEntityID("user"), QueryConstants.EQUAL));
            sql.addJoin(new Join("PortalUsers", "EntityInstanceAssociation", joinCriteria, Join.LEFT_JOIN));
            Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
            sql.setCriteria(cri);
            DataObject dObj = ResourcesUtil.getInstance().get(sql);
            if(dObj.containsTable("EntityInstanceAssociation")){
                Row portRow = dObj.getRow("EntityInstanceAssociation");
                ciID = (Long)portRow.get("INSTANCE_ID");
            }
        }
        return ciID;
    }

    public Object getUserId(Long ciid) throws Exception {
        Object userId = null;
        return userId;
    }

    /**
     * Reads the per-module counts stored for the CI and adds them to every BusinessViewStats row
     * whose VIEWID is in views: Request goes to INCIDENT, Problem to PROBLEM, Change to CHANGE and
     * EmergencyChange to EMERGENCYCHANGE. With Request 3 and Change 1, each listed view gains 3
     * incidents and 1 change. Each call adds again, so calling twice for the same CI doubles the
     * increase.
     */
    public void updateBusinessViewStats(Set views, Long ciId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CIInfo_OtherApps"));
        Criteria c = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), ciId, QueryConstants.EQUAL);
        sql.setCriteria(c);
        sql.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "*"));
        DataObject otherAppDO = DataAccessUtil.getInstance().get(sql);
        Long request = 0l;
        Long problem = 0l;
        Long change = 0l;
        Long eChange = 0l;
        if(!otherAppDO.isEmpty() && otherAppDO.containsTable("CIInfo_OtherApps")) {
            Iterator it = otherAppDO.getRows("CIInfo_OtherApps");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String module = (String) r.get("MODULE");
                // MODULE must be non-null; modules other than the four listed are ignored.
                if (module.equals("Request")) {
                    request = (Long) r.get("COUNT");
                } else if (module.equals("Change")) {
                    change = (Long) r.get("COUNT");
                } else if (module.equals("EmergencyChange")) {
                    eChange = (Long) r.get("COUNT");
                } else if (module.equals("Problem")) {
                    problem = (Long) r.get("COUNT");
                }
            }
        }
        // Nothing is read or written when all four counts are zero.
        if(request != 0l || problem != 0l || change != 0l || eChange != 0l) {
            SelectQuery sql2 = new SelectQueryImpl(Table.getTable("BusinessViewStats"));
            Criteria c2 = new Criteria(Column.getColumn("BusinessViewStats", "VIEWID"), views.toArray(), QueryConstants.IN);
            sql2.setCriteria(c2);
            sql2.addSelectColumn(Column.getColumn("BusinessViewStats", "*"));

            DataObject statDO = DataAccessUtil.getInstance().get(sql2);
            if(!statDO.isEmpty() && statDO.containsTable("BusinessViewStats")) {
                Iterator statIt = statDO.getRows("BusinessViewStats");
                while(statIt.hasNext()) {
                    Row r = (Row) statIt.next();
                    r.set("INCIDENT", (Long) r.get("INCIDENT") + request);
                    r.set("PROBLEM", (Long) r.get("PROBLEM") + problem );
                    r.set("CHANGE", (Long) r.get("CHANGE") + change);
                    r.set("EMERGENCYCHANGE", (Long) r.get("EMERGENCYCHANGE") + eChange);
                    statDO.updateRow(r);
                }
                ResourcesUtil.getInstance().update(statDO);
            }
        }
    }

    /**
     * A CI without a site is allowed when the current session user holds the "Resources not in any
     * site" role, which is checked without using userId. A CI with a site is allowed when userId's
     * associated or referenced sites contain it, or, on MSP or SCP, when the account-manager site
     * check passes. A missing CI gives false.
     */
    public boolean isUserAllowedForCI(Long userId, Long ciId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("CI","CIID"), ciId, QueryConstants.EQUAL);
        DataObject ciDO = DataAccessUtil.getInstance().get("CI",criteria);
        if(ciDO.containsTable("CI")) {
            Long siteId = (Long)ciDO.getFirstValue("CI", "SITEID");
            if(siteId == null) {
                return ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site");
            } else {
                ArrayList allowedSites = TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(userId);
                if(siteId != null && (allowedSites.contains(siteId) || (ServiceDeskUtil.isMSPOrSCP() && MSPFactory.getMSPDeskUtil().checkSiteAccessForAccMgr(siteId)))) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns false when AssetUtil.isRemote is set; otherwise ServiceDeskUtil decides for the
     * request.
     */
    public boolean isCMDBEnabled(HttpServletRequest request) throws Exception {
        if (AssetUtil.isRemote) {
            return false;
        }
        else {
            return ServiceDeskUtil.getInstance().isCMDBEnabled(request);
        }
    }

    public void updateSiteForSoftware(Long site, Long resourcId) throws Exception {}

    /**
     * Returns CINAME of the CI row with the given ID.
     */
    public String getCINameToDisplay(Long ciID) throws Exception {
        String ciName = (String) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), ciID, QueryConstants.EQUAL), "CINAME");
        return ciName;
    }

    /**
     * Checks shape only: three dash-separated parts, a four-character year, a month of at most 12
     * and a day of at most 31. "2024-13-01" and "24-01-01" are rejected, while "2024-02-31" and a
     * month of 00 pass. Non-numeric parts and missing parts raise errors that are caught and
     * treated as invalid. A null date is returned unchanged.
     */
    public String validateDateFormat(String date) throws Exception {
        boolean isInvalidDate = false;

        try{
            if(date != null){
                String[] tmp = date.split("-");

                if(tmp.length != 3)
                {
                    isInvalidDate = true;
                }
                if(tmp[0].length()!=4)
                {
                    isInvalidDate = true;
                }
                else if(new Long(tmp[1]) > 12){
                    isInvalidDate = true;
                }
                else if(new Long(tmp[2]) > 31){
                    isInvalidDate = true;
                }		
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            isInvalidDate = true;
        }

        if(isInvalidDate)
        {
            throw new Exception("Invalid date format provided ("+date+"). (Required format 'yyyy-MM-dd')");
        }
        return date;
    }

    /**
     * A blank or null name gives null. An unknown site is created only when the current user holds
     * SDOrgAdmin; otherwise an exception is thrown.
     */
    public Long getSiteIdForImport(String siteName, HttpServletRequest req) throws Exception {
        Long siteId = null;
        if(siteName != null && !"".equals(siteName.trim())){
            siteId = AssetUtil.getInstance().getSiteId(siteName);
            if(siteId == null) {
                if(ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
                    siteId = CSVUtil.getInstance().addSite(siteName);
                } else {
                    throw new Exception("You didn't have permission to create Site.");
                }
            }
        }
        return siteId;
    }
    
    /**
     * Passes the queue to the bridge loaded by reflection; any failure is logged at INFO level and
     * not rethrown, so callers carry on.
     */
    public void handleGroupDeletion(Long queueId) {
    	try {
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)(Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")).newInstance();
	    	sdpBridge.handleGroupDeletion(queueId);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception occured while resetting admin configuration for the queueid ### {0} ## {1}", new Object[]{queueId, ex});
		}
    }

    /**
     * Returns null for a null name; otherwise the asset lookup is scoped to the current user.
     */
    public Long getCIIDForAsset(String assetCIName) throws Exception {
        if(assetCIName != null) {
            return AssetUtil.getInstance().getCIIDForAsset(ServiceDeskUtil.getInstance().getUserId(), assetCIName);
        }
        return null;
    }

    /**
     * Returns an object holding the ID as a string and the asset name when the CI is among the
     * current user's assets. Site filtering applies unless excludeSiteCriteria is true, and that
     * flag is unboxed, so it must be non-null. A null ID or an asset not found gives null.
     */
    public JSONObject getCIJSONForAsset(Long ciid, Boolean excludeSiteCriteria) throws Exception {
        JSONObject assetCIObj = null;
        if(ciid != null) {
            HashMap assetCIMap = AssetUtil.getInstance().getAllAssetListForUser(ServiceDeskUtil.getInstance().getUserId(), new Long[]{ciid}, !excludeSiteCriteria);
            if(assetCIMap.containsKey(ciid)) {
                assetCIObj = new JSONObject().put("id", ciid.toString()).put("name", assetCIMap.get(ciid));
            }
        }
        return assetCIObj;
    }
}
