/*
 * Gathers the CMDB helpers used by the v3 API. They convert stored configuration item (CI) values
 * for display, page through list API calls, and build query criteria that hide inactive CIs and
 * apply site restrictions. They also move CIs between CI types, copy CIs, summarise CI
 * relationships and association counts, and keep CI-type layouts and business views in step with
 * field and relationship changes. A single shared instance comes from getInstance, which also sets
 * the static logger that the instance methods write to. Most methods build SelectQuery objects
 * over tables such as CI, InstanceRelationship, ColumnAliases and EntityDefinition, then read them
 * through the data access layer or hand the results back as JSON or APIResult objects. Two derived
 * lookups, the CI-type depth map and the CMDB field map, are kept in CacheUtil under fixed keys
 * together with the table names they are built from.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.Ci;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.CIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.servicedesk.cmdb.util.BusinessViewUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class CMDBApiUtil {

    /**
     * Assigned only inside getInstance, so the logging done by the instance methods depends on
     * getInstance having been called at least once before them.
     */
    private static Logger logger;

    /**
     * Shared instance, null until the first getInstance call; after that every call returns this
     * same object.
     */
    private static CMDBApiUtil util = null;

    /**
     * Lazily creates the shared instance. It first asks ServiceDeskUtil for a class registered
     * under the name "CMDBApiUtil", cast to this type, so a subclass can be supplied there. It
     * falls back to a plain CMDBApiUtil only when that lookup yields null. The logger is set in
     * the same branch.
     */
    public static CMDBApiUtil getInstance() throws Exception {
        if (CMDBApiUtil.util == null) {
            ServiceDeskUtil.getInstance();
            CMDBApiUtil.util = (CMDBApiUtil) ServiceDeskUtil.getUtilClassInstance("CMDBApiUtil", null);
            if (CMDBApiUtil.util == null) {
                CMDBApiUtil.util = new CMDBApiUtil();
            }
            CMDBApiUtil.logger = Logger.getLogger(CMDBApiUtil.class.getName());
        }
        return CMDBApiUtil.util;
    }

    /**
     * Builds a display payload for one relationship instance. For each ColumnAliases row it finds
     * the table that owns the aliased column and takes that table's first primary-key column. It
     * then picks the row in relationshipDO whose key equals instanceRelId and formats the column's
     * value with transformValueForDisplay, using the alias's field type and reference entity. Each
     * attribute is stored as an object with Value, Name and Type under a string key counting up
     * from "1".
     */
    public JSONObject getRelationshipAttributesInfo(final Long modRelId, final Long instanceRelId, final DataObject relationshipDO, final DataObject columnAliasesDO) throws Exception {
        final JSONObject toReturnJSON = new JSONObject();
        int count = 1;
        Row colAliasesRow;
        for (Iterator<Row> columnAliasesDORows = columnAliasesDO.getRows("ColumnAliases"); columnAliasesDORows.hasNext(); ++count) {
            colAliasesRow = columnAliasesDORows.next();
            final String tableName = colAliasesRow.getString("TABLENAME");
            final String colName = colAliasesRow.getString("COLUMNNAME");
            final String aliasName = colAliasesRow.getString("ALIASNAME");
            final String fieldType = colAliasesRow.getString("FIELD_TYPE");
            final Long refEntityId = colAliasesRow.getLong("REFERENCE_ENTITY_ID");
            final TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            // Only the first primary-key column is used, so each alias table is matched through a
            // single-column key equal to instanceRelId.
            final String pkCol = tableDef.getPrimaryKey().getColumnList().get(0);
            final Row instanceRelRow = relationshipDO.getRow(tableName, new Criteria(Column.getColumn(tableName, pkCol), instanceRelId, QueryConstants.EQUAL));
            final Object value = transformValueForDisplay(instanceRelRow.get(colName), fieldType, refEntityId);
            final JSONObject jObj = new JSONObject();
            jObj.put("Value", value);
            jObj.put("Name", aliasName);
            jObj.put("Type", fieldType);
            toReturnJSON.put("" + count, jObj);
        }
        // count starts at 1 and is incremented after every row, so with three alias rows the keys
        // are "1", "2" and "3" and the value stored here is 4. With no alias rows it is 1.
        toReturnJSON.put("count", count);
        toReturnJSON.put("status", "success");
        // Both ids are written as strings, so instanceRelId and modRelId must be non-null or
        // toString throws.
        toReturnJSON.put("cirelationshipid", instanceRelId.toString());
        toReturnJSON.put("relationshipid", modRelId.toString());
        return toReturnJSON;
    }

    /**
     * Turns a raw stored value into the text the UI shows, chosen by the field type string. Dates
     * and date-times are formatted for the logged-in user, pick lists resolve to their label,
     * attachments to their file name, and any other type returns the value unchanged. A null value
     * becomes "-" in every branch. fieldType must not be null, because a switch on a null String
     * throws NullPointerException.
     */
    public Object transformValueForDisplay(final Object value, final String fieldType, final Long referEntityID) throws Exception {
        Object toReturnObj = null;
        switch (fieldType) {
            case "Date": {
                // The value is parsed from its string form, so either a Long or a numeric String
                // works. A non-numeric value throws NumberFormatException.
                toReturnObj = ((value == null) ? "-" : ServiceDeskUtil.getDateAsString(APIContext.getLoggedInUserId(), Long.parseLong(value.toString()), "-", false, true));
                break;
            }
            case "Date/Time": {
                toReturnObj = ((value == null) ? "-" : ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), Long.parseLong(value.toString()), "-"));
                break;
            }
            case "Pick List": {
                if (value == null) {
                    toReturnObj = "-";
                    break;
                }
                // Without a reference entity the value is read as a UDF_PickListValues id and its
                // VALUE column is shown. When that lookup returns no row, the raw id is returned
                // rather than "-".
                if (referEntityID == null) {
                    final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
                    selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID"));
                    selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE"));
                    selectQuery.setCriteria(new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), Long.parseLong(value.toString()), QueryConstants.EQUAL));
                    final DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get((selectQuery));
                    if (dataObject == null || !dataObject.containsTable("UDF_PickListValues")) {
                        toReturnObj = value;
                        break;
                    }
                    final Row row = dataObject.getFirstRow("UDF_PickListValues");
                    toReturnObj = row.get("VALUE");
                    break;
                } else {
                    // With a reference entity the value is the id of one of that entity's records,
                    // and the "name" of its partial data is shown. getString throws if that data
                    // has no name.
                    final Entity refEntity = Entity.getByName(SDModuleUtil.getEntityName(referEntityID));
                    final JSONObject parData = APIFrameworkUtil.getRefEntityPartialData(refEntity, Long.parseLong(value.toString()));
                    toReturnObj = parData.getString("name");
                    break;
                }
            }
            case "Attachment": {
                if (value == null) {
                    toReturnObj = "-";
                    break;
                }
                // The value is an SDeskAttachment id. The attachment's file name is shown, or the
                // raw id when no matching row comes back.
                final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("SDeskAttachment"));
                selectQuery.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
                selectQuery.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), Long.parseLong(value.toString()), QueryConstants.EQUAL));
                final DataObject dataObject2 = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get((selectQuery));
                if (dataObject2 == null || !dataObject2.containsTable("SDeskAttachment")) {
                    toReturnObj = value;
                    break;
                }
                final Row row2 = dataObject2.getFirstRow("SDeskAttachment");
                toReturnObj = row2.get("ATTACHMENTNAME");
                break;
            }
            default: {
                toReturnObj = ((value != null) ? value : "-");
                break;
            }
        }
        return toReturnObj;
    }

    /**
     * Collects every record of an entity by calling the list API repeatedly in pages of 100, run
     * as the current ServiceDeskUtil user. Each page's array, keyed by the entity's plural name,
     * is appended to the first page's result object. That object is returned with the first page's
     * other keys and its original list_info.
     */
    public JSONObject getAllList(final String entityName) throws Exception {
        final Entity entity = Entity.getByName(entityName);
        final String pluralName = entity.getPluralName();
        // Only the first request sorts by id ascending. has_more_rows true and start_index 1 start
        // the loop at the first row.
        JSONObject listInfo = new JSONObject("{\"has_more_rows\": true,\"start_index\":1,\"row_count\": 100,\"sort_field\":\"id\",\"sort_order\":\"asc\"}");
        Boolean hasMoreRow = true;
        JSONObject toReturnJSON = null;
        while (hasMoreRow) {
            final APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(entityName, listInfo, null, ServiceDeskUtil.getInstance().getUserId(), false, false);
            final JSONObject resultJSON = apiRequest.result.er.getResultJSON(EntityOperation.GET);
            if (toReturnJSON == null) {
                toReturnJSON = resultJSON;
            } else {
                final JSONArray jArray = toReturnJSON.getJSONArray(pluralName);
                final JSONArray resultArr = resultJSON.getJSONArray(pluralName);
                for (int index = 0; index < resultArr.length(); ++index) {
                    jArray.put(resultArr.get(index));
                }
                toReturnJSON.put(pluralName, jArray);
            }
            // The loop ends as soon as a page reports has_more_rows false. A response without
            // list_info or that key throws from getJSONObject or getBoolean.
            hasMoreRow = resultJSON.getJSONObject("list_info").getBoolean("has_more_rows");
            if (hasMoreRow) {
                // The next page starts 100 after the start_index the response reported, giving 1,
                // then 101, then 201. This follow-up request carries only start_index and
                // row_count, without the sort settings of the first one.
                listInfo = new JSONObject("{\"has_more_rows\": true,\"start_index\": " + (resultJSON.getJSONObject("list_info").getLong("start_index") + 100L) + ",\"row_count\": 100}");
            }
        }
        return toReturnJSON;
    }

    /**
     * Reshapes a list of CI types, in place, into the node format used by the jsTree widget. Each
     * node gets a text from display_name, a plain icon URL string and a parent. The parent is "#"
     * for children of the type named "cmdb", otherwise the parent's id. The entry without a
     * parent, taken as the root, is removed from the returned array.
     */
    public JSONArray getJSTreeFormat(final JSONObject jsTreeJSON, final String entityName) throws Exception {
        final Entity entity = Entity.getByName(entityName);
        final String pluralName = entity.getPluralName();
        final JSONArray jArray = jsTreeJSON.getJSONArray(pluralName);
        int cmdbIndex = 0;
        for (int index = 0; index < jArray.length(); ++index) {
            final JSONObject jObj = jArray.getJSONObject(index);
            jObj.put("text", jObj.getString("display_name"));
            // A node without an icon gets a fixed default image path. Otherwise the icon object is
            // replaced by its content-url string.
            if (!jObj.isNull("icon")) {
                jObj.put("icon", (Object) jObj.getJSONObject("icon").getString("content-url"));
            } else {
                jObj.put("icon", (Object) "/api/v3/ci_types/71/images/301");
            }
            if (!jObj.isNull("parent")) {
                // jsTree marks top-level nodes with parent "#", so the direct children of the
                // "cmdb" type become the tree's roots.
                if ("cmdb".equals(jObj.getJSONObject("parent").getString("name"))) {
                    jObj.put("parent", (Object) "#");
                } else {
                    jObj.put("parent", (Object) jObj.getJSONObject("parent").getString("id"));
                }
            } else {
                // Records the index of the entry without a parent. If several have no parent, the
                // last one is removed. If none does, cmdbIndex stays 0 and the first entry is
                // removed.
                cmdbIndex = index;
            }
            jArray.put(index, (Object) jObj);
        }
        jArray.remove(cmdbIndex);
        return jArray;
    }

    /**
     * Restricts a query over EntityDefinition to CI types. It left-joins EntityCategories on
     * CATEGORY_ID only when that table is not already in the query, so the join is never added
     * twice. It then ANDs a condition that the category name is "cmdb" onto any existing criteria.
     * apiRequest is not read.
     */
    public void applyScopeRuleForCIType(final SelectQuery query, final APIRequest apiRequest) throws Exception {
        final List<Table> tables = query.getTableList();
        if (!tables.contains(Table.getTable("EntityCategories"))) {
            query.addJoin(new Join("EntityDefinition", "EntityCategories", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, Join.LEFT_JOIN));
        }
        final Criteria cri = new Criteria(Column.getColumn("EntityCategories", "NAME"), "cmdb", QueryConstants.EQUAL);
        Criteria qrCri = query.getCriteria();
        if (qrCri != null) {
            qrCri = qrCri.and(cri);
        } else {
            qrCri = cri;
        }
        query.setCriteria(qrCri);
    }

    /**
     * Maps each CI type id to its depth below a type with no parent, as counted by getCITypeLevel.
     * The map is built once and kept in the cache under "PARENT_COUNT_MAP", stored with
     * EntityDefinition as its table. Later calls return the cached map as it stands.
     */
    public HashMap<Long, Long> getChildLevelForCITypes() throws Exception {
        HashMap<Long, Long> parentCountMap = (HashMap<Long, Long>) CacheUtil.getFromCache("PARENT_COUNT_MAP");
        if (parentCountMap != null) {
            return parentCountMap;
        }
        // CI types are the modules whose category name is exactly "cmdb".
        final Predicate<SDModule> predicate = m -> "cmdb".equals(m.getCategoryName());

        final List<SDModule> ciTypes = SDModuleUtil.getAllModuleListByPredicate(predicate);
        parentCountMap = new HashMap<Long, Long>();
        for (final SDModule ciType : ciTypes) {
            parentCountMap.put(ciType.getId(), this.getCITypeLevel(ciType, 0L));
        }
        CacheUtil.addToCache("PARENT_COUNT_MAP", parentCountMap, Arrays.asList("EntityDefinition"));
        return parentCountMap;
    }

    /**
     * Walks up the parent chain recursively, adding one per step until it reaches a module with no
     * parent. A parentless type gets 0, its child 1 and a grandchild 2. Every parent is cast to
     * SDModule, so each module in the chain must be one.
     */
    private Long getCITypeLevel(final SDModule moduleDetail, final Long count) throws Exception {
        if (moduleDetail.getParentEntity() == null) {
            return count;
        }
        final SDModule parent = (SDModule) moduleDetail.getParentEntity();
        return this.getCITypeLevel(parent, count + 1L);
    }

    /**
     * ANDs the list criteria from getCriteriaForList onto the query's existing criteria, or sets
     * it alone when the query had none. The entity argument is not read.
     */
    public void applyScopingRulesForSelectQuery(final SelectQuery sql, final Entity entity, final APIRequest apiRequest) throws Exception {
        final Criteria criteria = sql.getCriteria();
        Criteria crt = this.getCriteriaForList(apiRequest);
        if (criteria != null) {
            crt = criteria.and(crt);
        }
        sql.setCriteria(crt);
    }

    /**
     * Base criteria for CI lists. Inactive CIs are hidden unless the request's filter_by has the
     * name "inactive". The technician-site restriction on CI.SITEID for the current thread's user
     * is then merged in.
     */
    public Criteria getCriteriaForList(final APIRequest apiRequest) throws Exception {
        final ListInfo listInfo = apiRequest.inputData.getListInfo();
        Criteria criteria = new Criteria(Column.getColumn("CI", "INACTIVE"), true, QueryConstants.NOT_EQUAL);
        if (listInfo != null && listInfo.getFilterBy() != null) {
            // filter_by is parsed as a JSON object string, so a value that is not a JSON object
            // makes the constructor throw.
            final JSONObject filterBy = new JSONObject(listInfo.getFilterBy());
            if (filterBy.has("name") && "inactive".equals(filterBy.getString("name"))) {
                // Setting criteria to null drops the INACTIVE != true condition entirely. With
                // this filter, both active and inactive CIs pass the criteria built here.
                criteria = null;
            }
        }
        final Criteria siteScriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(MDHThreadLocal.getUserId(), "CI", "SITEID");
        criteria = SDPAPIUtil.mergeCriteria(criteria, siteScriteria);
        return criteria;
    }

    /**
     * Returns the given criteria ANDed with the same CI list criteria that getCriteriaForList
     * builds, or that list criteria alone when criteria is null. Of the other arguments only
     * apiRequest is read; the referring entity, field, ids, data and joins are not used.
     */
    public Criteria getBaseCriteriaForAllowedValues(Criteria criteria, final Entity referringEntity, final Field referringField, final Long referringEntityId, final Object thisEntityData, final Object currentValueInDB, final ArrayList<Join> joins, final APIRequest apiRequest) throws Exception {
        Criteria crt = this.getCriteriaForList(apiRequest);
        if (criteria != null) {
            crt = criteria.and(crt);
        }
        criteria = crt;
        return criteria;
    }

    /**
     * Reads the CI row for ciID and returns its SITEID, or null when no CI row comes back.
     */
    public Long getSiteIDForCI(final Long ciID) throws Exception {
        final Criteria criteria = new Criteria(Column.getColumn("CI", "CIID"), ciID, QueryConstants.EQUAL);
        final DataObject ciDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("CI", criteria);
        if (ciDO != null && ciDO.containsTable("CI")) {
            return (Long) ciDO.getFirstValue("CI", "SITEID");
        }
        return null;
    }

    /**
     * Without restricted access every user is allowed. Under restricted access, a CI whose site
     * lookup gives null is visible only to holders of the "Resources not in any site" role. Any
     * other CI's site must be among the sites associated with or referenced by the current
     * thread's user. The userId parameter is not read.
     */
    public boolean isUserAllowedForCI(final Long userId, final Long ciId) throws Exception {
        Boolean isUserAllowed = true;
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            final Long siteID = this.getSiteIDForCI(ciId);
            if (siteID == null) {
                isUserAllowed = ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site");
            } else {
                isUserAllowed = TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(MDHThreadLocal.getUserId()).contains(siteID);
            }
        }
        return isUserAllowed;
    }

    /**
     * Returns the API names of the UDF fields mapped to the CI type or any of its ancestors, read
     * from ColumnAliases through getEntityFieldDO. modifyCIType computes this list for the
     * destination type, and updateCITypeFieldDateToNull uses it to decide which field values
     * survive a type change.
     */
    public ArrayList<String> getFieldListForEntity(final Long entityID) throws Exception {
        final ArrayList<String> toReturnList = new ArrayList<String>();
        final ArrayList<Long> parentEntities = SDModuleUtil.getParentModules(entityID);
        // The type itself is appended so its own fields are included with the inherited ones.
        parentEntities.add(entityID);
        final DataObject dObj = this.getEntityFieldDO(parentEntities);
        if (dObj != null && dObj.containsTable("ColumnAliases")) {
            final Iterator itr = dObj.getRows("ColumnAliases");
            while (itr.hasNext()) {
                final Row row = (Row) itr.next();
                toReturnList.add(row.getString("API_NAME"));
            }
        }
        return toReturnList;
    }

    /**
     * Returns the CI type id (CI.ENTITY_ID) for a CI, or null when no CI row matches.
     */
    public Long getEntityIDForCIID(final Long ciid) throws Exception {
        final SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("CI"));
        sql.addSelectColumn(Column.getColumn("CI", "CIID"));
        sql.addSelectColumn(Column.getColumn("CI", "ENTITY_ID"));
        sql.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), ciid, QueryConstants.EQUAL));
        final DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        if (dObj != null && !dObj.isEmpty()) {
            final Row row = dObj.getFirstRow("CI");
            return row.getLong("ENTITY_ID");
        }
        return null;
    }

    /**
     * A category counts as a CI category only when its name is exactly "cmdb"; a null name gives
     * false.
     */
    public Boolean isCIType(final Long categoryID) throws Exception {
        return "cmdb".equals(CustomModuleUtil.getCategoryName(categoryID));
    }

    /**
     * Builds a list that starts with one type from entityID's ancestry and continues with all of
     * that type's child modules. It takes the ancestors plus the type itself, removes the root
     * module's id, and uses the first remaining id as the head. remove is given a Long, so it
     * removes that value rather than an index. If entityID is the root itself, the list is empty
     * after the removal and get(0) throws.
     */
    private ArrayList<Long> getEntityHierarchyIDs(final Long entityID) throws Exception {
        final ArrayList<Long> parentList = SDModuleUtil.getParentModules(entityID);
        parentList.add(entityID);
        final SDModule rootModule = SDModuleUtil.getRootModuleDetails(entityID);
        parentList.remove(rootModule.getId());
        final ArrayList<Long> childList = SDModuleUtil.getChildModules(parentList.get(0));
        childList.add(0, parentList.get(0));
        return childList;
    }

    /**
     * Lists every CI type except the one named "cmdb" through the ci_type list API, 100 per page
     * sorted by display_name. Only the fields needed to draw a hierarchy are requested, and all
     * pages are combined in a single ListResponse. The entityID argument is not read. A failed
     * page aborts the whole call with SDPAPIException 4004.
     */
    private APIResult getEntityHierarchyJSON(final Long entityID) throws Exception {
        final JSONArray citypesArr = new JSONArray();
        boolean hasMoreRows = true;
        int startIndex = 1;
        APIResult apiResult = null;
        while (hasMoreRows) {
            final JSONArray fieldArray = new JSONArray();
            fieldArray.put("api_plural_name");
            fieldArray.put("name");
            fieldArray.put("display_name");
            fieldArray.put("category");
            fieldArray.put("parent");
            final JSONObject listInfo = new JSONObject();
            listInfo.put("row_count", 100);
            listInfo.put("start_index", startIndex);
            final JSONObject searchJSON = new JSONObject();
            searchJSON.put("field", "name");
            searchJSON.put("condition", "is not");
            searchJSON.put("value", "cmdb");
            listInfo.put("search_criteria", searchJSON);
            listInfo.put("fields_required", fieldArray);
            listInfo.put("sort_field", "display_name");
            listInfo.put("sort_order", "asc");
            final APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("ci_type", listInfo, null, null, false, false);
            if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                throw new SDPAPIException(4004, "modify_ci_type");
            }
            apiResult = apiRequest.result;
            final JSONObject responseObj = apiResult.er.getResultJSON(EntityOperation.GET);
            final JSONArray ciTypes = responseObj.getJSONArray("ci_types");
            final JSONObject listInfoObj = responseObj.getJSONObject("list_info");
            hasMoreRows = listInfoObj.getBoolean("has_more_rows");
            // start_index advances by 100 per page: 1, then 101, then 201.
            if (hasMoreRows) {
                startIndex += 100;
            }
            citypesArr.putAll(ciTypes);
        }
        // list_info and the first message are taken from the last page fetched. hasMoreRows is
        // false by the time it is passed on.
        final ListInfo listInfo2 = new ListInfo(apiResult.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info"));
        final EntityMessages entityMessages = apiResult.er.getMessages().get(0);
        final ListResponse tempER = new ListResponse("ci_types", citypesArr, listInfo2, entityMessages, citypesArr.length(), hasMoreRows);
        return new APIResult(tempER);
    }

    /**
     * Queries EntityFieldMapping left-joined to ColumnAliases (FIELD_ID = COLUMNALIASESID) for the
     * given entity ids, keeping rows whose alias is a UDF. The result carries each alias's column
     * name and API name.
     */
    private DataObject getEntityFieldDO(final ArrayList<Long> entityIDs) throws Exception {
        final SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
        sql.addJoin(new Join("EntityFieldMapping", "ColumnAliases", new String[] { "FIELD_ID" }, new String[] { "COLUMNALIASESID" }, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityIDs.toArray(), QueryConstants.IN);
        criteria = SDPAPIUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL));
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));
        sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
        return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Runs before a CI changes type. Every dynamic UDF value of the current type whose name is not
     * in commonApiKeyList (the destination type's field names) is set to JSON null, grouped under
     * its UDF holder field. All of them are saved with one update API call that skips layout
     * validation. Fields present in both types keep their values, and no call is made when nothing
     * needs clearing.
     */
    private void updateCITypeFieldDateToNull(final Long entityID, final Long ciid, final ArrayList<String> commonApiKeyList) throws Exception {
        final Entity entity = Entity.getByName(SDModuleUtil.getEntityName(entityID));
        final JSONObject inputData = new JSONObject();
        for (final Field field : EntityFields.getFields(entity)) {
            final JSONObject fieldJSON = new JSONObject();
            if (field.isUDFFieldHolder()) {
                final Map<String, Field> udfFieldsMap = UDFValueHandler.getDynamicFields(field);
                for (final Field udfField : udfFieldsMap.values()) {
                    if (!commonApiKeyList.contains(udfField.getName())) {
                        // JSONObject.NULL, not a Java null, is stored, because org.json drops keys
                        // put with null. The update must see an explicit null to clear the value.
                        fieldJSON.put(udfField.getName(), JSONObject.NULL);
                    }
                }
            }
            if (!fieldJSON.isEmpty()) {
                inputData.put(field.getName(), (Object) fieldJSON);
            }
        }
        if (!inputData.isEmpty()) {
            final EntityBeanObject beanObject = EntityBeanObject.getNewBeanObject(entity, inputData);
            final HashMap transientMap = new HashMap();
            transientMap.put("skip_layout_validation", true);
            // The update runs as the current ServiceDeskUtil user. A failure throws
            // SDPAPIException 4004, which modifyCIType records as that CI's failure.
            final APIRequest updateReq = SDPAPIUtil.invokeUpdateAPI(entity.getName(), ciid, null, beanObject, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, transientMap, false, false);
            if (!SDPAPIUtil.isAPICallSuccessfull(updateReq)) {
                throw new SDPAPIException(4004, "modify_ci_type");
            }
        }
    }

    /**
     * Handles the CI-type change operation. For UPDATE it moves each requested CI to the type
     * given as ci_type.id, and rejects the "cmdb" root type or a missing id with 4001. For any
     * other operation it checks that the request's entity is a CI type (else 4007) and returns the
     * list of CI types from getEntityHierarchyJSON.
     */
    public APIResult modifyCIType(final APIRequest apiRequest) throws Exception {
        final JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        if (EntityOperation.UPDATE == apiRequest.operation) {
            if (inputJSON.has("ci_type") && !inputJSON.getJSONObject("ci_type").isNull("id")) {
                final Long desID = inputJSON.getJSONObject("ci_type").getLong("id");
                // A bulk request supplies an id array; otherwise the single entity id is wrapped
                // in a one-element array.
                final Long[] ciids = (apiRequest.inputData.getEntityIDs() != null) ? apiRequest.inputData.getEntityIDs() : new Long[] { apiRequest.inputData.getEntityId() };
                EntityMessages messages = null;
                if (desID.equals(SDModuleUtil.getEntityID("cmdb"))) {
                    throw new SDPAPIException(4001, "modify_ci_type");
                }
                // The destination type's field names are computed once and reused for every CI.
                final ArrayList<String> apiKeyList = this.getFieldListForEntity(desID);
                // each CI is moved in its own transaction; failures are collected as messages
                for (final Long ciid : ciids) {
                    try {
                        apiRequest.beginTxn();
                        messages = new EntityMessages(ciid);
                        // getEntityIDForCIID returns null for an unknown CI, and calling equals on
                        // it then throws. The catch below records that as this CI's failure.
                        final Long currentEntityID = this.getEntityIDForCIID(ciid);
                        // A CI that already has the destination type is skipped. The continue
                        // still runs the finally block, so an empty message is recorded; nothing
                        // was written, so its transaction ends without a commit.
                        if (currentEntityID.equals(desID)) {
                            continue;
                        }
                        // Values the destination type lacks are cleared first, while the CI still
                        // has its old type, so the update API resolves those fields against the
                        // type they belong to.
                        this.updateCITypeFieldDateToNull(currentEntityID, ciid, apiKeyList);
                        final SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("CI"));
                        sql.addSelectColumn(Column.getColumn("CI", "CIID"));
                        sql.addSelectColumn(Column.getColumn("CI", "ENTITY_ID"));
                        sql.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), ciid, QueryConstants.EQUAL));
                        // The CI row is reread and only its ENTITY_ID is changed before it is
                        // written back.
                        final DataObject dObj = ResourcesUtil.getInstance().get(sql);
                        if (dObj != null && dObj.containsTable("CI")) {
                            final Row ciRow = dObj.getFirstRow("CI");
                            ciRow.set("ENTITY_ID", desID);
                            dObj.updateRow(ciRow);
                            ResourcesUtil.getInstance().update(dObj);
                        }
                        // After the switch, related records are brought in line: the ZRUDFHandler
                        // record, the entity instance association, the history entry, the CI's
                        // relationships and the integration links. All of these steps lie between
                        // beginTxn and commitTxn, so commitTxn is reached only when each of them
                        // returns normally.
                        ZRUDFHandler.getInstance().addDeleteRecord(null, ciid, SDModuleUtil.getEntityName(currentEntityID));
                        DataSyncUtil.getInstance().updateEntityInstanceAssociation(ciid, currentEntityID, desID);
                        this.handleHistoryForModifiedCIType(ciid, currentEntityID, desID, apiRequest);
                        this.updateRelationshipID(ciid);
                        IntegrationDataSyncUtil.getInstance().updateLink(ciid, currentEntityID, desID);
                        apiRequest.commitTxn();
                    } catch (final Exception exception) {
                        // The failure is logged at INFO and added to this CI's messages. commitTxn
                        // was not reached, and the loop moves on to the next CI.
                        CMDBApiUtil.logger.log(Level.INFO, "Exception while doing modify citype : " + exception.getMessage());
                        messages.addFailure(exception);
                    } finally {
                        apiRequest.er.addMessages(messages);
                        apiRequest.endTxn();
                    }
                }
            } else {
                throw new SDPAPIException(4001, "modify_ci_type");
            }
        } else {
            final String entityName = apiRequest.entity.getName();
            final SDModule module = SDModuleUtil.getModuleDetails(entityName);
            final Long entityID = module.getId();
            if (!this.isCIType(module.getCategoryId())) {
                throw new SDPAPIException(4007, "modify_ci_type");
            }
            return this.getEntityHierarchyJSON(entityID);
        }
        // For UPDATE the result is built from the per-CI messages collected in apiRequest.er. A
        // failure on one CI does not make this method throw.
        return new APIResult(apiRequest.er);
    }

    /**
     * Returns the id, translated display name and internal name of three fixed filters for the
     * request, change, release or problem module. Any other module name yields an empty array.
     * Errors are logged and swallowed, so a failure part-way returns the entries built so far.
     * userId is not read.
     */
    public JSONArray getCustomFilterList(final String module, final Long userId) {
        final JSONArray jsonAry = new JSONArray();
        try {
            final ArrayList<String> allowedFilterIds = new ArrayList<String>();
            switch (module) {
                case "request": {
                    allowedFilterIds.add("All_Requests");
                    allowedFilterIds.add("All_Completed");
                    allowedFilterIds.add("All_Pending");
                    break;
                }
                case "change": {
                    allowedFilterIds.add("all_changes");
                    allowedFilterIds.add("open_changes");
                    allowedFilterIds.add("closed_changes");
                    break;
                }
                case "release": {
                    allowedFilterIds.add("all_releases");
                    allowedFilterIds.add("open_releases");
                    allowedFilterIds.add("closed_releases");
                    break;
                }
                case "problem": {
                    allowedFilterIds.add("all_problems");
                    allowedFilterIds.add("open_problems");
                    allowedFilterIds.add("closed_problems");
                    break;
                }
            }
            allowedFilterIds.forEach(key -> {
                // The filter name is resolved to an id string that must parse as a Long.
                final Long filterID = Long.parseLong(CustomFilterUtil.getInstance().getFilterIDFromName(module, key));
                final JSONObject filterInfo = CustomFilterUtil.getInstance().getFilterInfo(module, filterID);
                final JSONObject json = new JSONObject();
                json.put("id", (Object) filterID);
                json.put("name", (Object) SDPAPIUtil.getI18NString(filterInfo.getString("display_name")));
                json.put("internal_name", (Object) filterInfo.getString("name"));
                jsonAry.put((Object) json);
            });
        } catch (Exception e) {
            CMDBApiUtil.logger.log(Level.SEVERE, "Error Occurred While getting the custom filter list");
        }
        return jsonAry;
    }

    /**
     * Builds a map from module name to filter list for release, change, request and problem. A
     * module is included only when the requesting user may view its filters. An empty
     * EntityMessages is attached to the response.
     */
    public APIResult getCIInvokedEntitiesFilter(final APIRequest apiRequest) throws Exception {
        final EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
        final EntityMessages em = new EntityMessages();
        final String[] modules = { "release", "change", "request", "problem" };
        final JSONObject toReturn = new JSONObject();
        for (final String module : modules) {
            if (CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, module, null)) {
                final JSONArray filters = getInstance().getCustomFilterList(module, apiRequest.userId);
                final JSONArray moduleFileter = new JSONArray();
                for (int i = 0; i < filters.length(); ++i) {
                    final JSONObject temp = filters.getJSONObject(i);
                    moduleFileter.put((Object) temp);
                }
                toReturn.put(module, (Object) moduleFileter);
            }
        }
        tempER.setData(toReturn);
        tempER.addMessages(em);
        return new APIResult(tempER);
    }

    /**
     * Prepares a template for CI copies. It clones the bean and removes the created/updated by and
     * time fields, attachments, and the linked entity and instance pair. It then drops every
     * dynamic UDF marked unique, so the copies do not repeat a value that must stay unique.
     */
    private Ci getClonedBeanWithRequiredFields(final EntityBeanObject currentEntityBean) throws CloneNotSupportedException, Exception {
        final Ci clonedBean = (Ci) currentEntityBean.clone();
        clonedBean.remove(Ci.CiField.CREATED_BY.getName());
        clonedBean.remove(Ci.CiField.CREATED_TIME.getName());
        clonedBean.remove(Ci.CiField.LAST_UPDATED_BY.getName());
        clonedBean.remove(Ci.CiField.LAST_UPDATED_TIME.getName());
        if (clonedBean.has(Ci.CiField.ATTACHMENTS.getName())) {
            clonedBean.remove(Ci.CiField.ATTACHMENTS.getName());
        }
        // The link fields are removed only when both are present; a bean carrying just one of them
        // keeps it.
        if (clonedBean.has(Ci.CiField.LINKED_ENTITY) && clonedBean.has(Ci.CiField.LINKED_INSTANCE)) {
            clonedBean.remove(Ci.CiField.LINKED_ENTITY.getName());
            clonedBean.remove(Ci.CiField.LINKED_INSTANCE.getName());
        }
        // If reading the UDF definitions fails, the error is logged and the clone is returned with
        // its unique fields still present.
        try {
            final Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(EntityFields.getFieldByName(Entity.getByName(currentEntityBean.getEntityOrRelationName()), Ci.CiField.UDF_FIELDS.getName()));
            for (final Field field : udfFields.values()) {
                final DynamicField dField = (DynamicField) field;
                if (dField.isUnique()) {
                    clonedBean.remove(dField);
                }
            }
        } catch (Exception e) {
            CMDBApiUtil.logger.log(Level.INFO, "exception during copy " + e.getMessage(), e);
        }
        return clonedBean;
    }

    /**
     * A name longer than 225 characters is cut to its first 222 characters and " ..." is appended,
     * so a 300-character name becomes 226 characters. Names of 225 characters or fewer are
     * unchanged.
     */
    private String modifyCIName(String name) {
        if (name.length() > 225) {
            name = name.substring(0, 222) + " ...";
        }
        return name;
    }

    /**
     * Produces numberOfCopies clones named "Copy of <name>-<n>", where n starts at count and rises
     * by one per copy. For example, name "Web01", 3 copies and count 57 give "Copy of Web01-57",
     * "Copy of Web01-58" and "Copy of Web01-59". The same bean is renamed before each clone, so it
     * ends up holding the last name.
     */
    private JSONArray getClonedBeanArrayForCopy(final Ci clonedBean, final int numberOfCopies, Long count) throws CloneNotSupportedException {
        final JSONArray beanArr = new JSONArray();
        // The original name is read once, so every copy derives from it rather than from the
        // previous copy's name.
        final String originalInstanceName = clonedBean.getName();
        int i = 1;
        while (i <= numberOfCopies) {
            final String name = "Copy of " + this.modifyCIName(originalInstanceName) + "-" + count;
            clonedBean.setName(name);
            beanArr.put(clonedBean.clone());
            ++i;
            ++count;
        }
        return beanArr;
    }

    /**
     * Counts every row of the CI table with no type or site filter. copyInstance uses the result
     * as the first suffix number for copy names.
     */
    private Long getTotalInstanceOfCurrentEntity() throws Exception {
        final SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("CI"));
        final Column col = Column.getColumn("CI", "CIID").count();
        col.setColumnAlias("count");
        col.setTableAlias("CI");
        col.setColumnName("CIID");
        sql.addSelectColumn(col);
        return DBUtilitiesOP.getInstance().executeAndGetCountFromDB(sql, 1);
    }

    /**
     * Creates 1 to 10 copies of a CI through a single ADD API request that skips layout
     * validation, and returns that request's result directly. copy.number_of_copies is read with
     * optInt, so a missing or non-numeric value reads as 0. Values outside 1 to 10 are reported as
     * failures in the returned response rather than thrown.
     */
    public APIResult copyInstance(final APIRequest apiRequest, final EntityBeanObject currentBeanObj, final Entity entity) throws Exception {
        final EntityMessages em = new EntityMessages();
        final EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("copy");
        try {
            final JSONObject inputJSON = apiRequest.inputData.getInputJSON();
            // optJSONObject returns null when "copy" is absent, so such input throws
            // NullPointerException here, which the catch turns into a failure message.
            final int numberOfCopies = inputJSON.optJSONObject("copy").optInt("number_of_copies");
            if (numberOfCopies <= 0) {
                throw new SDPAPIException("sdp.inventory.copyWSAction.countMsg", 4001);
            }
            if (numberOfCopies > 10) {
                throw new SDPAPIException("Copy count cannot exceed", 4001);
            }
            final Ci clonedBean = this.getClonedBeanWithRequiredFields(currentBeanObj);
            final JSONArray beanArr = this.getClonedBeanArrayForCopy(clonedBean, numberOfCopies, this.getTotalInstanceOfCurrentEntity());
            final InputData input = new InputData(beanArr, entity, null);
            final APIRequest newAPIRequest = APIRequest.getInstance(input, null, false, EntityOperation.ADD);
            newAPIRequest.setTransientValue("skip_layout_validation", true);
            // On success this request's own result is returned, and the messages built in this
            // method are not part of it.
            return SDPAPIUtil.getAPIResultForAPIRequest(entity, newAPIRequest);
        } catch (Exception ex) {
            em.addFailure(ex);
            CMDBApiUtil.logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            response.addMessages(em);
        }
        return new APIResult(response);
    }

    /**
     * Summarises every relationship the CI takes part in, grouped first by a relationship key and
     * then by the other CI's type id. Each key group holds the relationship name and a count. Each
     * type group holds the type's names, a count and a list of related CIs with view and delete
     * flags. Rows where this CI is the destination are read from the other side through
     * getCurrentRelationshipDetails.
     */
    public APIResult getAllCIRelationship(final APIRequest apiRequest) throws Exception {
        String instanceRelationshipId = null;
        String ciid = null;
        Long destEntId = null;
        String relationshipName = null;
        String destEntAPIName = null;
        String destEntDisplayName = null;
        String destEntAPIPluralName = null;
        String associationAPIName = null;
        String ciName = null;
        String key = null;
        final Long parentEntityId = apiRequest.entityId;
        final JSONObject data = new JSONObject();
        final DataObject dataObject = this.getAllRelationshipsDO(parentEntityId);
        final Iterator instanceRelashipIter = dataObject.getRows("InstanceRelationship");
        while (instanceRelashipIter.hasNext()) {
            final Row currCIRelRow = (Row) instanceRelashipIter.next();
            Boolean isInverse = false;
            // apiRequest.entityId is the CI id. When it sits in DESTINATION_INSTANCE_ID, the row
            // is read inverted, so the source CI becomes the related one.
            if (parentEntityId.equals(currCIRelRow.getLong("DESTINATION_INSTANCE_ID"))) {
                isInverse = true;
            }
            final HashMap<String, String> currRelationshipDetails = this.getCurrentRelationshipDetails(dataObject, currCIRelRow, isInverse);
            instanceRelationshipId = currRelationshipDetails.get("instanceRelationshipId");
            ciid = currRelationshipDetails.get("ciid");
            destEntId = Long.valueOf(currRelationshipDetails.get("destEntId"));
            relationshipName = currRelationshipDetails.get("relationshipName");
            destEntAPIName = currRelationshipDetails.get("destEntAPIName");
            destEntDisplayName = currRelationshipDetails.get("destEntDisplayName");
            destEntAPIPluralName = currRelationshipDetails.get("destEntAPIPluralName");
            associationAPIName = currRelationshipDetails.get("associationAPIName");
            ciName = currRelationshipDetails.get("ciName");
            key = currRelationshipDetails.get("key");
            // Groups are created with count 0 on first sight and incremented per row. For example,
            // two related CIs of type 7 and one of type 9 under key "12" give data["12"].count 3,
            // data["12"]["7"].count 2 and data["12"]["9"].count 1.
            if (!data.has(key)) {
                data.put(key, (Object) new JSONObject().put("name", (Object) relationshipName).put("count", 0L));
            }
            if (!data.getJSONObject(key).has(destEntId.toString())) {
                data.getJSONObject(key).put(destEntId.toString(), (Object) new JSONObject().put("name", (Object) destEntAPIName).put("display_name", (Object) destEntDisplayName).put("api_plural_name", (Object) destEntAPIPluralName).put("count", 0L).put("ci_name", (Object) new JSONArray()));
            }
            // can_view uses the site check in isUserAllowedForCI for the related CI. can_delete
            // depends only on the ModifyCI role.
            data.getJSONObject(key).getJSONObject(destEntId.toString()).getJSONArray("ci_name").put((Object) new JSONObject().put("name", (Object) ciName).put("id", (Object) ciid.toString()).put("instance_relationship_id", (Object) instanceRelationshipId).put("association", (Object) associationAPIName).put("can_view", (Object) getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(ciid))).put("can_delete", (Object) ServiceDeskUtil.getInstance().isUserContainsRole("ModifyCI")));
            data.getJSONObject(key).put("count", data.getJSONObject(key).getLong("count") + 1L);
            data.getJSONObject(key).getJSONObject(destEntId.toString()).put("count", data.getJSONObject(key).getJSONObject(destEntId.toString()).getLong("count") + 1L);
        }
        final EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
        tempER.setData(data);
        return new APIResult(tempER);
    }

    /**
     * Lists the module ids a user may link to a CI, by role. Users who have the Assets module and
     * the ViewInventoryWS role get the asset types. SDAdmin or SDSiteAdmin get user and
     * department, plus support_group in service desk builds. ServiceRequestConfig gets
     * service_category. Data-sync requests by the system user, and requests that skip basic
     * validation, get every group.
     */
    public ArrayList<Long> getAllowedEntityForMarkAsCI(final Long userId, final APIRequest req) throws Exception {
        final ArrayList<Long> allowedModuleList = new ArrayList<Long>();
        final Long systemuserId = ServiceDeskUtil.getInstance().getSystemUser();
        Boolean canShowAllModules = false;
        if (req != null && ((DataSyncUtil.getInstance().isReqFromDataSync(req) && systemuserId.equals(userId)) || req.requestPolicy.skipBasicValidation)) {
            canShowAllModules = true;
        }
        if (canShowAllModules || (ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS", userId))) {
            // For GET only the asset_asset module id is added; other operations get the list from
            // getChildModules for it. req is read here even when canShowAllModules is false, so
            // this branch needs a non-null req.
            if (!EntityOperation.GET.equals(req.operation)) {
                allowedModuleList.addAll(SDModuleUtil.getChildModules(SDModuleUtil.getEntityID("asset_asset")));
            } else {
                allowedModuleList.add(SDModuleUtil.getEntityID("asset_asset"));
            }
            // software_installation and asset_sub_switch_port are added only in the IT helpdesk
            // setup.
            if (MDHSettings.getInstance().isITHelpdesk()) {
                allowedModuleList.add(SDModuleUtil.getEntityID("software_installation"));
                allowedModuleList.add(SDModuleUtil.getEntityID("asset_sub_switch_port"));
            }
        }
        if (canShowAllModules || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin", userId)) {
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                allowedModuleList.add(SDModuleUtil.getEntityID("support_group"));
            }
            allowedModuleList.add(SDModuleUtil.getEntityID("user"));
            allowedModuleList.add(SDModuleUtil.getEntityID("department"));
        }
        if (canShowAllModules || ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig", userId)) {
            allowedModuleList.add(SDModuleUtil.getEntityID("service_category"));
        }
        return allowedModuleList;
    }

    /**
     * Returns a derived column over a subquery that selects ASSOCIATED_INSTANCE_ID from
     * EntityInstanceAssociation where the associated entity is the named entity. The helpdesk
     * criteria are applied to the subquery after the derived column has been created from it.
     */
    public Column getLinkedEntityCriteria(final String entityName) throws Exception {
        final SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("EntityInstanceAssociation"));
        sql.setCriteria(new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"), SDModuleUtil.getEntityID(entityName), QueryConstants.EQUAL));
        sql.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID"));
        final Column reqstrsubQuery = (Column) new DerivedColumn("ASSOCIATED_INSTANCE_ID", sql);
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        return reqstrsubQuery;
    }

    /**
     * Loads the InstanceRelationship rows in which the CI appears, with CI and EntityDefinition
     * each joined twice under the aliases srcCITable/srcEntTable and destCITable/destEntTable. The
     * instance's own AssociationType is joined as well, along with ModuleRelationship and that
     * relationship's AssociationType under the alias modRelType. getCurrentRelationshipDetails
     * picks rows out of the result by these aliases, so the names must match between the two
     * methods.
     */
    private DataObject getAllRelationshipsDO(final Long ciid) throws Exception {
        final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("InstanceRelationship"));
        final Join srcCIJoin = new Join("InstanceRelationship", "CI", new String[] { "SOURCE_INSTANCE_ID" }, new String[] { "CIID" }, "InstanceRelationship", "srcCITable", Join.LEFT_JOIN);
        final Join destCIJoin = new Join("InstanceRelationship", "CI", new String[] { "DESTINATION_INSTANCE_ID" }, new String[] { "CIID" }, "InstanceRelationship", "destCITable", Join.LEFT_JOIN);
        final Join srcEntityDefJoinSrc = new Join("CI", "EntityDefinition", new String[] { "ENTITY_ID" }, new String[] { "ENTITY_ID" }, "srcCITable", "srcEntTable", Join.LEFT_JOIN);
        final Join destEntityDefJoin = new Join("CI", "EntityDefinition", new String[] { "ENTITY_ID" }, new String[] { "ENTITY_ID" }, "destCITable", "destEntTable", Join.LEFT_JOIN);
        final Join relationshipJoin = new Join("InstanceRelationship", "AssociationType", new String[] { "ASSOCIATION_TYPEID" }, new String[] { "ASSOCIATION_TYPEID" }, Join.LEFT_JOIN);
        // ModuleRelationship is matched on its ENTITY_ID, so MODULE_RELATIONSHIPID holds the
        // entity id of the relationship module.
        final Join modRelJoin = new Join("InstanceRelationship", "ModuleRelationship", new String[] { "MODULE_RELATIONSHIPID" }, new String[] { "ENTITY_ID" }, Join.LEFT_JOIN);
        final Join modRelTypejoin = new Join("ModuleRelationship", "AssociationType", new String[] { "ASSOCIATION_TYPEID" }, new String[] { "ASSOCIATION_TYPEID" }, "ModuleRelationship", "modRelType", Join.LEFT_JOIN);
        selectQuery.addJoin(srcCIJoin);
        selectQuery.addJoin(destCIJoin);
        selectQuery.addJoin(destEntityDefJoin);
        selectQuery.addJoin(srcEntityDefJoinSrc);
        selectQuery.addJoin(relationshipJoin);
        selectQuery.addJoin(modRelJoin);
        selectQuery.addJoin(modRelTypejoin);
        Criteria criteria = new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), ciid, QueryConstants.EQUAL);
        criteria = SDPAPIUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), ciid, QueryConstants.EQUAL), false);
        selectQuery.setCriteria(criteria);
        final Column[] instanceRelationCol = { Column.getColumn("InstanceRelationship", "INSTANCE_ID"), Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), Column.getColumn("InstanceRelationship", "ASSOCIATION_TYPEID"), Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), Column.getColumn("InstanceRelationship", "MODULE_RELATIONSHIPID") };
        final Column[] ciCol = { Column.getColumn("srcCITable", "CIID"), Column.getColumn("srcCITable", "ENTITY_ID"), Column.getColumn("srcCITable", "CINAME"), Column.getColumn("destCITable", "CIID"), Column.getColumn("destCITable", "CINAME"), Column.getColumn("destCITable", "ENTITY_ID") };
        final Column[] entityCol = { Column.getColumn("destEntTable", "ENTITY_ID"), Column.getColumn("destEntTable", "DISPLAY_NAME"), Column.getColumn("destEntTable", "API_PLURAL_NAME"), Column.getColumn("destEntTable", "API_NAME"), Column.getColumn("srcEntTable", "ENTITY_ID"), Column.getColumn("srcEntTable", "DISPLAY_NAME"), Column.getColumn("srcEntTable", "API_PLURAL_NAME"), Column.getColumn("srcEntTable", "API_NAME") };
        final Column[] relationCol = { Column.getColumn("AssociationType", "ASSOCIATION_TYPEID"), Column.getColumn("AssociationType", "TYPE_NAME"), Column.getColumn("AssociationType", "INVERSE_TYPE_NAME") };
        final Column[] modRelTypeCol = { Column.getColumn("modRelType", "ASSOCIATION_TYPEID"), Column.getColumn("modRelType", "TYPE_NAME"), Column.getColumn("modRelType", "INVERSE_TYPE_NAME") };
        final Column[] moduleRelColumns = { Column.getColumn("ModuleRelationship", "ENTITY_ID"), Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"), Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"), Column.getColumn("ModuleRelationship", "ASSOCIATION_TYPEID"), Column.getColumn("ModuleRelationship", "SOURCE_API_PLURAL_NAME"), Column.getColumn("ModuleRelationship", "DESTINATION_API_PLURAL_NAME") };
        selectQuery.addSelectColumns((List) Arrays.asList(instanceRelationCol));
        selectQuery.addSelectColumns((List) Arrays.asList(ciCol));
        selectQuery.addSelectColumns((List) Arrays.asList(entityCol));
        selectQuery.addSelectColumns((List) Arrays.asList(entityCol));
        selectQuery.addSelectColumns((List) Arrays.asList(relationCol));
        selectQuery.addSelectColumns((List) Arrays.asList(modRelTypeCol));
        selectQuery.addSelectColumns((List) Arrays.asList(moduleRelColumns));
        return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(selectQuery);
    }

    /**
     * Resolves one relationship row into strings for getAllCIRelationship. These are the other
     * CI's id and name, its type's id, API name, display name and plural name, the association API
     * name, the relationship name and the grouping key. isInverse decides which side is "the other
     * CI" and whether TYPE_NAME or INVERSE_TYPE_NAME labels the relationship.
     */
    private HashMap<String, String> getCurrentRelationshipDetails(final DataObject dataObject, final Row currCIRelRow, final Boolean isInverse) throws Exception {
        final HashMap<String, String> currRelDetails = new HashMap<String, String>();
        final String destCiTableName = isInverse ? "srcCITable" : "destCITable";
        final String destEntityTableName = isInverse ? "srcEntTable" : "destEntTable";
        final String instanceRelColumnName = isInverse ? "SOURCE_INSTANCE_ID" : "DESTINATION_INSTANCE_ID";
        final String associationColumnName = isInverse ? "INVERSE_TYPE_NAME" : "TYPE_NAME";
        final Row currRelRow = dataObject.getRow("AssociationType", new Criteria(Column.getColumn("AssociationType", "ASSOCIATION_TYPEID"), currCIRelRow.getLong("ASSOCIATION_TYPEID"), QueryConstants.EQUAL));
        final Row modRelRow = dataObject.getRow("ModuleRelationship", new Criteria(Column.getColumn("ModuleRelationship", "ENTITY_ID"), currCIRelRow.getLong("MODULE_RELATIONSHIPID"), QueryConstants.EQUAL));
        final Row modRelTypeRow = dataObject.getRow("modRelType", new Criteria(Column.getColumn("modRelType", "ASSOCIATION_TYPEID"), modRelRow.getLong("ASSOCIATION_TYPEID"), QueryConstants.EQUAL));
        final Row currCiRow = dataObject.getRow(destCiTableName, new Criteria(Column.getColumn(destCiTableName, "CIID"), currCIRelRow.getLong(instanceRelColumnName), QueryConstants.EQUAL));
        final Row currEntityRow = dataObject.getRow(destEntityTableName, new Criteria(Column.getColumn(destEntityTableName, "ENTITY_ID"), currCiRow.getLong("ENTITY_ID"), QueryConstants.EQUAL));
        currRelDetails.put("instanceRelationshipId", currCIRelRow.getLong("INSTANCE_ID").toString());
        final Long ciTypeID = currEntityRow.getLong("ENTITY_ID");
        final Long sourceModuleID = modRelRow.getLong("SOURCE_MODULEID");
        final ModuleRelationship moduleRelationship = AssociationUtil.getInstance().getModuleRelationshipBean(modRelRow.getLong("ENTITY_ID"));
        final Boolean isSelfAssociation = AssociationUtil.getInstance().isSelfAssociation(moduleRelationship);
        // For a self association, the other CI's type is compared directly with the source module.
        // A match labels the association with the destination plural name, otherwise with the
        // source plural name.
        if (isSelfAssociation) {
            if (ciTypeID.equals(sourceModuleID)) {
                currRelDetails.put("associationAPIName", modRelRow.getString("DESTINATION_API_PLURAL_NAME"));
            } else {
                currRelDetails.put("associationAPIName", modRelRow.getString("SOURCE_API_PLURAL_NAME"));
            }
        } else {
            // For other associations the other CI's type and all its ancestors are checked, so a
            // subtype of the source module still counts as the source side.
            final List<Long> parentModules = SDModuleUtil.getParentModules(ciTypeID);
            parentModules.add(ciTypeID);
            if (parentModules.contains(sourceModuleID)) {
                currRelDetails.put("associationAPIName", modRelRow.getString("DESTINATION_API_PLURAL_NAME"));
            } else {
                currRelDetails.put("associationAPIName", modRelRow.getString("SOURCE_API_PLURAL_NAME"));
            }
        }
        String relationshipId = null;
        // The instance's own association type is used first. The module relationship's type is the
        // fallback when the instance row has none joined.
        if (currRelRow != null) {
            relationshipId = currRelRow.getLong("ASSOCIATION_TYPEID").toString();
            currRelDetails.put("relationshipName", currRelRow.getString(associationColumnName));
        } else if (modRelTypeRow != null) {
            relationshipId = modRelTypeRow.getLong("ASSOCIATION_TYPEID").toString();
            currRelDetails.put("relationshipName", modRelTypeRow.getString(associationColumnName));
        }
        currRelDetails.put("destEntAPIName", currEntityRow.getString("API_NAME"));
        currRelDetails.put("destEntDisplayName", currEntityRow.getString("DISPLAY_NAME"));
        currRelDetails.put("destEntAPIPluralName", currEntityRow.getString("API_PLURAL_NAME"));
        currRelDetails.put("ciName", currCiRow.getString("CINAME"));
        currRelDetails.put("ciid", currCiRow.getLong("CIID").toString());
        currRelDetails.put("destEntId", currEntityRow.getLong("ENTITY_ID").toString());
        // An inverted row gets the key "<type id>_inv", so type 12 gives "12" in one direction and
        // "12_inv" in the other, and each direction forms its own group. If neither association
        // type row was found, relationshipId is null and toString throws.
        currRelDetails.put("key", (isInverse ? (relationshipId.toString() + "_inv") : relationshipId.toString()));
        return currRelDetails;
    }

    /**
     * From a field metadata map, keeps only Association fields whose module relationship links two
     * CI types (both ends in category "cmdb"), and adds the relationship's cardinality to them.
     * Custom associations get is_custom_association true. That flag is written into the input
     * object, so it also appears on entries that are not returned.
     */
    public JSONObject getMetaInfoFieldsForRelationship(final JSONObject fields) throws Exception {
        final JSONObject relationshipFields = new JSONObject();
        for (final String key : fields.keySet()) {
            if (fields.optJSONObject(key) != null) {
                if ("Association".equals(fields.optJSONObject(key).optString("type"))) {
                    final String refEntName = fields.optJSONObject(key).optString("lookup_entity");
                    final ModuleRelationship bean = AssociationUtil.getInstance().getModuleRelationshipBean(SDModuleUtil.getEntityID(refEntName));
                    if (AssociationUtil.getInstance().isCustomAssociation(bean)) {
                        fields.getJSONObject(key).put("is_custom_association", true);
                    }
                    if ("cmdb".equals(SDModuleUtil.getModuleDetails(bean.getSourceModuleID()).getCategoryName()) && "cmdb".equals(SDModuleUtil.getModuleDetails(bean.getDestinationModuleID()).getCategoryName())) {
                        fields.getJSONObject(key).put("cardinality", bean.getCardinality());
                        relationshipFields.put(key, (Object) fields.getJSONObject(key));
                    }
                }
            }
        }
        return relationshipFields;
    }

    /**
     * Decides whether the current user may see the entity a CI field refers to, by a fixed role
     * per entity name. Dynamic fields, entities not listed here, and calls without referring-field
     * info are allowed. ciBean is not read.
     */
    public Boolean isAuthorizedRefferEntity(final AuthInfo info, final Ci ciBean) throws Exception {
        if (info != null && info.referringField != null) {
            final Entity refEntity = info.referringField.getRefEntity();
            if (info.referringField.isDynamicField()) {
                return true;
            }
            if ("asset_asset".equals(refEntity.getName())) {
                return ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS");
            }
            if ("department".equals(refEntity.getName()) || "support_group".equals(refEntity.getName())) {
                return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin");
            }
            if ("user".equals(refEntity.getName())) {
                return ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequester");
            }
            if ("service_category".equals(refEntity.getName())) {
                return ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig");
            }
            if ("software_installation".equals(refEntity.getName())) {
                return ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS");
            }
            if ("asset_sub_switch_port".equals(refEntity.getName())) {
                return ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS");
            }
        }
        return true;
    }

    /**
     * Left-joins EntityInstanceAssociation to the base table, matching the base column to an
     * instance column and restricting the entity column to the source module or any of its child
     * modules. For a "cmdb" source, the match uses INSTANCE_ID and ENTITY_ID; other sources match
     * ASSOCIATED_INSTANCE_ID and ASSOCIATED_ENTITY_ID. Nothing is joined when
     * MDHThreadLocal.isESMDirectory() is true.
     */
    public void addEntityIntsanceAssociationJoinToBaseQuery(final SelectQuery query, final String sourceEntityName, final String baseTableName, final String baseColName) throws Exception {
        if (!MDHThreadLocal.isESMDirectory()) {
            final SDModule srcModuleDetail = SDModuleUtil.getModuleDetails(sourceEntityName);
            final List<Long> childModules = SDModuleUtil.getChildModules(srcModuleDetail.getId());
            childModules.add(srcModuleDetail.getId());
            String associatedInstanceColumn = "ASSOCIATED_INSTANCE_ID";
            String associatedEntityColumn = "ASSOCIATED_ENTITY_ID";
            String instanceColumn = "INSTANCE_ID";
            String entityColumn = "ENTITY_ID";
            if ("cmdb".equals(srcModuleDetail.getCategoryName())) {
                associatedInstanceColumn = "INSTANCE_ID";
                associatedEntityColumn = "ENTITY_ID";
                instanceColumn = "ASSOCIATED_INSTANCE_ID";
                entityColumn = "ASSOCIATED_ENTITY_ID";
            }
            Criteria criteria = new Criteria(Column.getColumn(baseTableName, baseColName), Column.getColumn("EntityInstanceAssociation", associatedInstanceColumn), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("EntityInstanceAssociation", associatedEntityColumn), childModules.toArray(), QueryConstants.IN));
            final Join join = new Join(baseTableName, "EntityInstanceAssociation", criteria, Join.LEFT_JOIN);
            query.addJoin(join);
        }
    }

    /**
     * Compares the values of the entity's "fields" field in an old and a new DataObject and
     * returns a single FieldDiff. Removed values are reported if there are any, else added values,
     * else null is returned. Reference ids are replaced by the referenced record's name before
     * comparing. When values are both removed and added, only the removed ones are reported.
     */
    public FieldDiff getDissociateAllFieldsDiff(final DataObject olddo, final DataObject newdo, final Entity entity) throws Exception {
        final Field field = EntityFields.getFieldByName(entity, "fields");
        final DefaultEntityHandler apiHandler = (DefaultEntityHandler) entity.getHandlerInstance();
        final String tableName = field.getTableName();
        final String columnName = field.getColumnName();
        final ArrayList<Object> oldList = new ArrayList<Object>();
        final ArrayList<Object> newList = new ArrayList<Object>();
        Object val = null;
        final Iterator<Row> oldIter = olddo.getRows(tableName);
        while (oldIter.hasNext()) {
            final Row row = oldIter.next();
            val = row.get(columnName);
            if (val != null) {
                if (field.getRefEntityName() != null) {
                    // Values are cast to Long for the lookup, so a reference column must hold Long
                    // ids. When no name comes back, the raw id is compared instead.
                    final JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), (Long) val);
                    if (partialData != null && partialData.has("name")) {
                        val = partialData.get("name");
                    }
                }
                oldList.add(val);
            }
        }
        final Iterator<Row> newIter = newdo.getRows(tableName);
        while (newIter.hasNext()) {
            final Row row = newIter.next();
            val = row.get(columnName);
            if (val != null) {
                if (field.getRefEntityName() != null) {
                    final JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), (Long) val);
                    if (partialData != null && partialData.has("name")) {
                        val = partialData.get("name");
                    }
                }
                newList.add(val);
            }
        }
        final String fieldOrColName = "fields";
        final List<Object> deleteList = new ArrayList<Object>();
        final List<Object> addedList = new ArrayList<Object>();
        for (final Object temp : oldList) {
            if (!newList.contains(temp)) {
                deleteList.add(temp);
            }
        }
        for (final Object temp : newList) {
            if (!oldList.contains(temp)) {
                addedList.add(temp);
            }
        }
        if (oldList.size() > 0 && newList.size() == 0 && deleteList.size() == 0) {
            return new FieldDiff(fieldOrColName, null, null, null);
        }
        if (deleteList.size() > 0) {
            return new FieldDiff(fieldOrColName, null, deleteList, null);
        }
        if (addedList.size() > 0) {
            return new FieldDiff(fieldOrColName, null, null, addedList);
        }
        return null;
    }

    /**
     * Parses the argument's string form as a JSON array of strings and joins them with commas and
     * no spaces. For example, ["a","b","c"] gives "a,b,c", and null gives an empty string. An
     * element that is not a string makes getString throw.
     */
    public String convertArrayOfFieldAsCommaseparatedString(final Object fieldArray) throws Exception {
        final StringBuilder str = new StringBuilder();
        if (fieldArray != null) {
            final JSONArray fieldJSONArray = new JSONArray(fieldArray.toString());
            for (int i = 0; i < fieldJSONArray.length(); ++i) {
                str.append(fieldJSONArray.getString(i));
                if (i != fieldJSONArray.length() - 1) {
                    str.append(",");
                }
            }
        }
        return str.toString();
    }

    /**
     * Adds one AdminAuditHistory row for a CI-type relationship edit to the DataObject, plus two
     * diff rows linked by HISTORYID. The first diff shows the field as added or removed in
     * "[name]" form; for events other than ADD or DELETE it gets neither value. The second diff
     * holds the relationship name as its current value. Nothing is saved here.
     */
    private void addHistoryRowsInDO(final DataObject dataObject, final String fieldName, final String relationshipName, final Long moduleId, final EventType event) throws Exception {
        final Row historyRow = new Row("AdminAuditHistory");
        historyRow.set("ENTITY", "ci_type");
        historyRow.set("ENTITYID", moduleId);
        historyRow.set("OPERATION", "ci_type_relationship_edit");
        historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("IPADDRESS", APIContext.getClientIP());
        historyRow.set("USERAGENT", APIContext.getUserAgent());
        final Row diffRow = new Row("AdminAuditHistoryDiff");
        // The diff rows copy whatever HISTORYID the new history row holds at this point, before
        // any row is added to the DataObject.
        diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
        diffRow.set("COLUMNNAME", "fields");
        if (event.equals(EventType.ADD)) {
            diffRow.set("PREV_VALUE", null);
            diffRow.set("CURRENT_VALUE", "[" + fieldName + "]");
        } else if (event.equals(EventType.DELETE)) {
            diffRow.set("PREV_VALUE", "[" + fieldName + "]");
            diffRow.set("CURRENT_VALUE", null);
        }
        final Row diffRow2 = new Row("AdminAuditHistoryDiff");
        diffRow2.set("HISTORYID", historyRow.get("HISTORYID"));
        diffRow2.set("COLUMNNAME", "relationships");
        diffRow2.set("PREV_VALUE", null);
        diffRow2.set("CURRENT_VALUE", relationshipName);
        dataObject.addRow(historyRow);
        dataObject.addRow(diffRow);
        dataObject.addRow(diffRow2);
    }

    /**
     * Produces history diffs for linked_instance between two CI beans. A new link gives a link
     * diff and a removed link gives an unlink diff. A changed id gives an unlink followed by a
     * link. No change, or a null bean, gives an empty list.
     */
    public List<FieldDiff> getLinkedInstanceDiff(final Ci oldBean, final Ci newBean) throws Exception {
        final List<FieldDiff> fieldDiffList = new ArrayList<FieldDiff>();
        if (oldBean == null || newBean == null) {
            return fieldDiffList;
        }
        // linked_instance may be an object with an id or a plain number. optLong on an object
        // without id gives 0, so such an object counts as id 0 rather than null.
        Long oldLinkId = (oldBean.optJSONObject("linked_instance") != null) ? Long.valueOf(oldBean.optJSONObject("linked_instance").optLong("id")) : null;
        // A plain numeric linked_instance is used only when it is non-zero; a missing one reads as
        // 0 and leaves the id null.
        if (oldLinkId == null && oldBean.optLong("linked_instance") != 0L) {
            oldLinkId = oldBean.optLong("linked_instance");
        }
        Long newLinkId = (newBean.optJSONObject("linked_instance") != null) ? Long.valueOf(newBean.optJSONObject("linked_instance").optLong("id")) : null;
        if (newLinkId == null && newBean.optLong("linked_instance") != 0L) {
            newLinkId = newBean.optLong("linked_instance");
        }
        final Long oldLinkEntityId = (oldBean.optJSONObject("linked_entity") != null) ? Long.valueOf(oldBean.optJSONObject("linked_entity").optLong("id")) : null;
        final Long newLinkEntityId = (newBean.optJSONObject("linked_entity") != null) ? Long.valueOf(newBean.optJSONObject("linked_entity").optLong("id")) : null;
        if (oldLinkId == null && newLinkId != null) {
            final String linkedName = this.getLinkedInstanceName(newLinkId, newLinkEntityId);
            final FieldDiff fieldDiff = new FieldDiff("linked_instance", null, linkedName);
            fieldDiffList.add(fieldDiff);
        } else if (oldLinkId != null && newLinkId == null) {
            final String deLinkedName = this.getLinkedInstanceName(oldLinkId, oldLinkEntityId);
            final FieldDiff fieldDiff = new FieldDiff("linked_instance", deLinkedName, null);
            fieldDiffList.add(fieldDiff);
        } else if (oldLinkId != null && newLinkId != null && !oldLinkId.equals(newLinkId)) {
            final String deLinkedName = this.getLinkedInstanceName(oldLinkId, oldLinkEntityId);
            final FieldDiff deLinkfieldDiff = new FieldDiff("linked_instance", deLinkedName, null);
            final String linkedName = this.getLinkedInstanceName(newLinkId, newLinkEntityId);
            final FieldDiff linkfieldDiff = new FieldDiff("linked_instance", null, linkedName);
            fieldDiffList.add(deLinkfieldDiff);
            fieldDiffList.add(linkfieldDiff);
        }
        return fieldDiffList;
    }

    /**
     * Formats a linked record as "<name> (<module display name>)". Switch ports use
     * "Switch_Port_<index>" in place of the name. When either id is null the name stays empty,
     * giving " (<module display name>)".
     */
    public String getLinkedInstanceName(final Long linkedId, final Long linkedEntityId) throws Exception {
        String linkedName = "";
        final SDModule moduleDetail = SDModuleUtil.getModuleDetails(linkedEntityId);
        if (linkedId != null && linkedEntityId != null) {
            final JSONObject linkedData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName(moduleDetail.getName()), linkedId);
            if (linkedData != null && linkedData.has("name")) {
                linkedName = linkedData.getString("name");
            }
            if ("asset_sub_switch_port".equals(moduleDetail.getName()) && linkedData != null && linkedData.has("index")) {
                linkedName = "Switch_Port_" + linkedData.get("index").toString();
            }
        }
        final String sourceModuleName = SDPAPIUtil.getI18NString(moduleDetail.getDisplayValue());
        return linkedName + " (" + sourceModuleName + ")";
    }

    /**
     * Writes a CMDBModuleHistory "edit" entry as the request's user, plus one diff row whose
     * column is "module" and whose previous and current values are the old and new CI type display
     * names. The edit mode is the request's data_from transient value when set, otherwise the
     * import label for imports, otherwise the manual label.
     */
    private void handleHistoryForModifiedCIType(final Long ciid, final Long oldEntityId, final Long newEntityID, final APIRequest apiRequest) throws Exception {
        final Row historyRow = new Row("CMDBModuleHistory");
        historyRow.set("CIID", ciid);
        historyRow.set("OPERATION", "edit");
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("OPERATIONOWNERID", apiRequest.userId);
        if (apiRequest.getTransientValue("data_from") != null) {
            historyRow.set("EDITMODE", apiRequest.getTransientValue("data_from"));
        } else if (apiRequest.requestPolicy.isImport) {
            historyRow.set("EDITMODE", "sdp.common.import");
        } else {
            historyRow.set("EDITMODE", "sdp.history.manual");
        }
        final Row diffRow = new Row("CMDBModuleHistoryDiff");
        diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
        diffRow.set("COLUMNNAME", "module");
        diffRow.set("PREV_VALUE", SDModuleUtil.getModuleDetails(oldEntityId).getDisplayValue());
        diffRow.set("CURRENT_VALUE", SDModuleUtil.getModuleDetails(newEntityID).getDisplayValue());
        final DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(historyRow);
        dataObject.addRow(diffRow);
        ResourcesUtil.getInstance().update(dataObject);
    }

    /**
     * The only top-level CI keys a requester may send: id, name, module and site. A new set is
     * built on each call.
     */
    public HashSet<String> getFieldsForRequester() throws Exception {
        final HashSet<String> keys = new HashSet<String>();
        keys.add("id");
        keys.add("name");
        keys.add("module");
        keys.add("site");
        return keys;
    }

    public void removeRestrictedKeysForRequester(final JSONObject inputData) throws Exception {
        final Set<String> allowedKeys = this.getFieldsForRequester();
        // retainAll works on the JSONObject's key set, which removes every other key from
        // inputData itself.
        inputData.keySet().retainAll(allowedKeys);
    }

    /**
     * Overwrites the four id columns on the first EntityInstanceAssociation row in the DataObject
     * and marks it updated; saving is left to the caller.
     */
    public void updateEntityInstanceAssociationRow(final DataObject dataObject, final Object instanceId, final Object entityId, final Object associatedInstanceId, final Object associatedEntityId) throws Exception {
        final Row row = dataObject.getFirstRow("EntityInstanceAssociation");
        row.set("INSTANCE_ID", instanceId);
        row.set("ENTITY_ID", entityId);
        row.set("ASSOCIATED_INSTANCE_ID", associatedInstanceId);
        row.set("ASSOCIATED_ENTITY_ID", associatedEntityId);
        dataObject.updateRow(row);
    }

    /**
     * Deletes EntityInstanceAssociation rows for the given ids under the entity or any of its
     * child entities. With fromCMDB the ids match the INSTANCE_ID/ENTITY_ID side; otherwise they
     * match the ASSOCIATED_INSTANCE_ID/ASSOCIATED_ENTITY_ID side. This mirrors the column swap in
     * addEntityIntsanceAssociationJoinToBaseQuery. A null fromCMDB throws on unboxing.
     */
    public void deleteEntityInstanceAssociation(final Long[] ids, final Long entityId, final Boolean fromCMDB) throws Exception {
        final List<Long> childModules = SDModuleUtil.getChildModules(entityId);
        childModules.add(entityId);
        Criteria criteria = null;
        if (fromCMDB) {
            criteria = new Criteria(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"), ids, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"), childModules.toArray(), QueryConstants.IN));
        } else {
            criteria = new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID"), ids, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"), childModules.toArray(), QueryConstants.IN));
        }
        ResourcesUtil.getInstance().delete(criteria);
    }

    /**
     * Counts the EntityDefinition rows whose category is "cmdb", as a single count value.
     */
    public Long getNumberOfCITypes() throws Exception {
        final Long cmdbCategoryId = CustomModuleUtil.getCategoryId("cmdb");
        final Criteria criteria = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), cmdbCategoryId, QueryConstants.EQUAL);
        final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("EntityDefinition"));
        selectQuery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID").count());
        selectQuery.setCriteria(criteria);
        return DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
    }

    /**
     * Reads APIMAPPING rows whose ENTITYNAME is among the given entities, together with the joined
     * ColumnAliases API name and field type. Each id is first turned into its entity name, one
     * lookup per id.
     */
    public DataObject getApiMappingDo(final ArrayList<Long> entityIds) throws Exception {
        final SelectQuery sql = (SelectQuery) new SelectQueryImpl(new Table("APIMAPPING"));
        sql.addJoin(new Join("APIMAPPING", "ColumnAliases", new String[] { "COLUMNALIASESID" }, new String[] { "COLUMNALIASESID" }, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("APIMAPPING", "APIMAPPINGID"));
        sql.addSelectColumn(Column.getColumn("APIMAPPING", "ENTITYNAME"));
        sql.addSelectColumn(Column.getColumn("APIMAPPING", "COLUMNALIASESID"));
        sql.addSelectColumn(Column.getColumn("APIMAPPING", "OLDUDFHOLDER"));
        sql.addSelectColumn(Column.getColumn("APIMAPPING", "OLDAPIKEY"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
        final String[] entityName = new String[entityIds.size()];
        for (int entityIdItr = 0; entityIdItr < entityIds.size(); ++entityIdItr) {
            entityName[entityIdItr] = SDModuleUtil.getEntityName(entityIds.get(entityIdItr));
        }
        final Criteria criteria = new Criteria(Column.getColumn("APIMAPPING", "ENTITYNAME"), entityName, QueryConstants.IN);
        sql.setCriteria(criteria);
        final DataObject toReturn = ResourcesUtil.getInstance().get(sql);
        return toReturn;
    }

    /**
     * Keeps a CI type's layout in step with its fields. It acts in two cases: on update, when the
     * diff changed fields but not layouts; and when there is no diff, fields are given and no
     * layouts are sent. Any field not already placed is appended to the layout's last ordinary
     * section, and the layout is put back on the bean as a single layout bean. The "fields" key is
     * removed from the bean in every case.
     */
    public void checkFieldsAndConstructLayout(final Map<String, FieldDiff> diff, final EntityBeanObject newBean) throws Exception {
        final Long moduleId = newBean.getId();
        final JSONArray newFieldsArray = newBean.optJSONArray("fields");
        // The layout is the bean's first layout, else the type's default layout, else a new
        // one-section layout named after the display name. It is fetched even when the condition
        // below turns out false.
        final JSONObject layoutObj = getLayoutObj(newBean.optJSONArray("layouts"), moduleId, newBean.getString("display_name"));
        if ((diff != null && diff.containsKey("fields") && newFieldsArray != null && !newFieldsArray.isEmpty() && !diff.containsKey("layouts")) || (diff == null && newFieldsArray != null && !newFieldsArray.isEmpty() && newBean.optJSONArray("layouts") == null)) {
            final Set<String> fieldsSet = getFieldsAsSet(newFieldsArray);
            final List<String> layoutFields = getFieldsInLayout(layoutObj);
            final Iterator<String> iterator = layoutFields.iterator();
            while (iterator.hasNext()) {
                final String layoutField = iterator.next();
                fieldsSet.remove(layoutField);
            }
            // fields not yet placed in the layout go to its last section
            if (!fieldsSet.isEmpty()) {
                addFieldsToLastSection(layoutObj, fieldsSet);
            }
            final EntityBeanObject layoutBean = EntityBeanObject.getNewBeanObject(Entity.getByName("layout"), layoutObj);
            newBean.put("layouts", (Object) new JSONArray().put((Object) layoutBean));
        }
        newBean.remove("fields");
    }

    /**
     * Collects field names into a set, so duplicates collapse; null or empty input gives an empty
     * set. Each element must be an object with a name.
     */
    private Set<String> getFieldsAsSet(final JSONArray fieldsArray) throws Exception {
        final Set<String> fieldsSet = new HashSet<String>();
        if (fieldsArray != null && !fieldsArray.isEmpty()) {
            for (int i = 0; i < fieldsArray.length(); ++i) {
                fieldsSet.add(fieldsArray.getJSONObject(i).getString("name"));
            }
            return fieldsSet;
        }
        return fieldsSet;
    }

    /**
     * Only the first layout of a non-empty array is used. A default layout is looked up only when
     * the bean has an id.
     */
    private JSONObject getLayoutObj(final JSONArray layoutArray, final Long moduleId, final String entityName) throws Exception {
        JSONObject layoutObj = null;
        if (layoutArray != null && !layoutArray.isEmpty()) {
            return layoutArray.getJSONObject(0);
        }
        if (moduleId != null) {
            layoutObj = SDModuleUtil.getDefaultLayout(Entity.getByName("ci_type"), moduleId);
        }
        if (layoutObj == null) {
            layoutObj = new JSONObject();
            layoutObj.put("name", (Object) entityName);
            layoutObj.put("sections", (Object) getDoubleColumnSection(entityName));
        }
        return layoutObj;
    }

    /**
     * One collapsed section at row 1, column 1 with two columns and no fields. column_count is
     * stored as the string "2", which addFieldsToLastSection reads back with getLong.
     */
    private JSONArray getDoubleColumnSection(final String sectionName) throws Exception {
        final JSONObject sectionObj = new JSONObject();
        sectionObj.put("name", (Object) sectionName);
        sectionObj.put("position", (Object) new JSONObject().put("col", 1).put("row", 1));
        sectionObj.put("collapsed_state", (Object) "collapsed");
        sectionObj.put("column_count", (Object) "2");
        sectionObj.put("fields", (Object) new JSONArray());
        return new JSONArray().put((Object) sectionObj);
    }

    /**
     * Lists the field names of all sections in order. The layout needs a sections array and each
     * section a fields array, since optJSONArray gives null otherwise and length() then throws.
     */
    private List<String> getFieldsInLayout(final JSONObject layoutObj) throws Exception {
        final List<String> layoutFields = new ArrayList<String>();
        final JSONArray sectionsArray = layoutObj.optJSONArray("sections");
        for (int i = 0; i < sectionsArray.length(); ++i) {
            final JSONArray fieldsArray = sectionsArray.getJSONObject(i).optJSONArray("fields");
            for (int j = 0; j < fieldsArray.length(); ++j) {
                layoutFields.add(fieldsArray.getJSONObject(j).getString("name"));
            }
        }
        return layoutFields;
    }

    /**
     * Appends the fields to the last section that is not a subform, placing each in the next grid
     * cell. Columns fill left to right up to the section's column count (capped at 4) and then
     * wrap to a new row. Each field gets col_size 12 divided by that count, so 2 columns give 6, 3
     * give 4 and 4 give 3.
     */
    private void addFieldsToLastSection(final JSONObject layoutObj, final Set<String> fieldsSet) throws Exception {
        final JSONArray sectionsArray = layoutObj.optJSONArray("sections");
        JSONObject lastSection = null;
        // If every section is a subform, a new section is built. lastSectionIndex then stays at
        // the array length, so the put below appends it at the end.
        int lastSectionIndex = sectionsArray.length();
        for (int i = sectionsArray.length() - 1; i >= 0; --i) {
            if (!sectionsArray.getJSONObject(i).optBoolean("is_subform")) {
                lastSection = sectionsArray.getJSONObject(i);
                lastSectionIndex = i;
                break;
            }
        }
        if (lastSection == null) {
            lastSection = new JSONObject();
            lastSection.put("name", (Object) layoutObj.optString("name"));
            lastSection.put("position", (Object) new JSONObject().put("col", 1).put("row", 1));
            lastSection.put("collapsed_state", (Object) "collapsed");
            lastSection.put("column_count", (Object) "2");
            lastSection.put("fields", (Object) new JSONArray());
        }
        // The grid is capped at four columns. A column_count of 0 would make the Long division
        // below throw ArithmeticException.
        final Long maxColumnCount = Math.min(4L, lastSection.getLong("column_count"));
        final Long colSize = 12L / maxColumnCount;
        final int[] position = getLastColRowPositionOfSection(lastSection);
        final JSONArray fieldsArray = lastSection.optJSONArray("fields");
        for (final String fieldName : fieldsSet) {
            // Example with 2 columns and a start of {3, 1}: the first new field goes to row 3 col
            // 2, the next to row 4 col 1, then row 4 col 2. Order follows HashSet iteration, not
            // field name.
            if (position[1] == maxColumnCount) {
                ++position[0];
                position[1] = 1;
            } else {
                ++position[1];
            }
            final JSONObject fieldObj = new JSONObject();
            fieldObj.put("name", (Object) fieldName);
            fieldObj.put("position", (Object) new JSONObject().put("col", position[1]).put("row", position[0]).put("col_size", (Object) colSize).put("row_size", 1));
            fieldObj.put("mandatory", false);
            // New fields are added as optional, with context udf_fields.
            fieldObj.put("context", (Object) "udf_fields");
            fieldsArray.put((Object) fieldObj);
        }
        lastSection.put("fields", (Object) fieldsArray);
        sectionsArray.put(lastSectionIndex, (Object) lastSection);
        layoutObj.put("sections", (Object) sectionsArray);
    }

    /**
     * Returns {highest row, highest column} over the section's fields, each found separately,
     * starting from {1, 0}, so an empty section places its first field at row 1 col 1. Because the
     * two maxima are independent, fields at row 3 col 1 and row 2 col 2 give {3, 2}, and the next
     * field then starts row 4.
     */
    private int[] getLastColRowPositionOfSection(final JSONObject section) throws Exception {
        int row = 1;
        int col = 0;
        final JSONArray fields = section.optJSONArray("fields");
        for (final Object field : fields) {
            final JSONObject fieldObj = (JSONObject) field;
            final JSONObject position = fieldObj.optJSONObject("position");
            if (position != null) {
                if (position.optInt("row") > row) {
                    row = position.optInt("row");
                }
                if (position.optInt("col") > col) {
                    col = position.optInt("col");
                }
            }
        }
        return new int[] { row, col };
    }

    /**
     * Returns one entry per module, in the order request, problem, change, release, with the
     * number of its records linked to the CI, a translated label and the module's names. A module
     * is left out when getCountThroughAPI returns -1 for it, so the array can have anywhere from 0
     * to 4 entries.
     */
    public APIResult getCIAssociationsCount(final APIRequest apiRequest) throws Exception {
        final EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("ci_association_count");
        new EntityMessages();
        final Long ciid = apiRequest.entityId;
        final ArrayList<JSONObject> data = new ArrayList<JSONObject>();
        final Long incidentCount = this.getCountThroughAPI(ciid, "request", "requests");
        if (incidentCount != -1L) {
            final JSONObject obj = new JSONObject().put("display_key", (Object) SDPAPIUtil.getI18NString("sdp.project.associate.request.title"));
            obj.put("count", (Object) incidentCount);
            obj.put("name", (Object) "request");
            obj.put("api_plural_name", (Object) "requests");
            data.add(obj);
        }
        final Long problemCount = this.getCountThroughAPI(ciid, "problem", "problems");
        if (problemCount != -1L) {
            final JSONObject obj = new JSONObject().put("display_key", (Object) SDPAPIUtil.getI18NString("common.associated.problems"));
            obj.put("count", (Object) problemCount);
            obj.put("name", (Object) "problem");
            obj.put("api_plural_name", (Object) "problems");
            data.add(obj);
        }
        final Long changeCount = this.getCountThroughAPI(ciid, "change", "changes");
        if (changeCount != -1L) {
            final JSONObject obj = new JSONObject().put("display_key", (Object) SDPAPIUtil.getI18NString("sdp.project.associate.change.title"));
            obj.put("count", (Object) changeCount);
            obj.put("name", (Object) "change");
            obj.put("api_plural_name", (Object) "changes");
            data.add(obj);
        }
        final Long releaseCount = this.getCountThroughAPI(ciid, "release", "releases");
        if (releaseCount != -1L) {
            final JSONObject obj = new JSONObject().put("display_key", (Object) SDPAPIUtil.getI18NString("sdp.cmdb.associated.releases"));
            obj.put("count", (Object) releaseCount);
            obj.put("name", (Object) "release");
            obj.put("api_plural_name", (Object) "releases");
            data.add(obj);
        }
        final JSONObject[] toReturn = new JSONObject[data.size()];
        for (int i = 0; i < toReturn.length; ++i) {
            toReturn[i] = data.get(i);
        }
        response.setData(toReturn);
        return new APIResult(response);
    }

    // returns -1 when the user lacks the view role or the count call fails
    private Long getCountThroughAPI(final Long ciid, final String entityName, final String entityPluralName) throws Exception {
        // Each module is checked against its own view role before any count is requested.
        final HashMap<String, String> entityVsRole = new HashMap<String, String>();
        entityVsRole.put("release", "ViewReleases");
        entityVsRole.put("change", "ViewChanges");
        entityVsRole.put("problem", "ViewProblems");
        entityVsRole.put("request", "ViewRequests");
        if (!ServiceDeskUtil.getInstance().isUserContainsRole(entityVsRole.get(entityName))) {
            return -1L;
        }
        final JSONObject inputData = new JSONObject();
        // The count comes from the _total_count convenience operation, with a search on
        // configuration_items equal to the CI id, run as the thread's user. The number is read
        // from _total_count under the plural name.
        final JSONObject searchCriteria = new JSONObject().put("field", (Object) "configuration_items").put("condition", (Object) "is").put("value", (Object) ciid);
        inputData.put("list_info", (Object) new JSONObject().put("search_criteria", (Object) searchCriteria));
        final APIRequest countReq = SDPAPIUtil.invokeConvenienceOperation(entityName, null, null, EntityOperation.GET, inputData, MDHThreadLocal.getUserId(), "_total_count", null, false, false, false, false, null, false);
        Long count = 0L;
        if (countReq.er.getFinalStatus().equals(MessageType.SUCCESS)) {
            count = countReq.result.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getLong(entityPluralName);
        } else {
            count = -1L;
        }
        return count;
    }

    /**
     * Returns the request templates that have a CI field. It first checks that the request entity
     * has a get_list operation (else 4007) and that the user is authorised for it as a client call
     * (else 4002). It then pages through the request_template list 100 at a time and keeps
     * templates whose has_ci_field is true. Errors are reported in the response messages rather
     * than thrown.
     */
    public APIResult getRequestTemplatesWithCIField(final APIRequest apiRequest) throws Exception {
        final EntityMessages em = new EntityMessages();
        final EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("template");
        try {
            final Entity reqEntity = Entity.getByName("request");
            final Operation oper = SDPAPIUtil.getEntityOperation(reqEntity, "get_list");
            if (oper == null) {
                throw new SDPAPIException(4007);
            }
            final NavigationInfo navInfo = apiRequest.navigationInfo;
            final AuthInfo info = SDPAPIUtil.getAuthInfoForCustomOperation(reqEntity, EntityOperation.GET, navInfo, apiRequest.convenienceOperationName, true);
            apiRequest.authInfo = info;
            // The auth info and fromClient flag are set on the caller's request before
            // isAuthorized reads that request.
            apiRequest.requestPolicy.fromClient = true;
            if (!((PreDefaultEntityHandler) reqEntity.getHandlerInstance()).isAuthorized(info, null, null, apiRequest)) {
                throw new SDPAPIException(4002);
            }
            final JSONArray templatesArray = new JSONArray();
            final JSONObject list_info = new JSONObject();
            final JSONObject input_json = apiRequest.inputData.getInputJSON();
            if (input_json != null) {
                final JSONArray search_criteria = new JSONArray();
                if (input_json.has("is_service_template")) {
                    search_criteria.put((Object) new JSONObject().putOnce("field", (Object) "is_service_template").putOnce("condition", (Object) "is").putOnce("value", (Object) input_json.optBoolean("is_service_template")).putOnce("logical_operator", (Object) "and"));
                }
                // optString gives "" for a missing key, so this name condition is added whenever
                // input JSON is present, with an empty search value when no name was sent.
                if (input_json.optString("req_temp_search_name") != null) {
                    search_criteria.put((Object) new JSONObject().putOnce("field", (Object) "name").putOnce("condition", (Object) "like").putOnce("values", (Object) new String[] { input_json.optString("req_temp_search_name") }).putOnce("logical_operator", (Object) "and"));
                }
                list_info.putOpt("search_criteria", (Object) search_criteria);
            }
            list_info.put("row_count", 100);
            int start_index = 1;
            boolean hasMoreRows = true;
            while (hasMoreRows) {
                list_info.put("start_index", start_index);
                // Each page is fetched with start_index 1, 101, 201 and so on until has_more_rows
                // is false. A page without a template array makes get throw.
                final APIRequest apiCFGetResponse = SDPAPIUtil.invokeListAPICall("request_template", list_info, "/requests/template", apiRequest.userId, true, true);
                final JSONArray allowedValuesJSONArray = (JSONArray) apiCFGetResponse.result.getResultJSON(EntityOperation.GET).get("template");
                hasMoreRows = apiCFGetResponse.result.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
                if (hasMoreRows) {
                    start_index += 100;
                }
                for (int i = 0; i < allowedValuesJSONArray.length(); ++i) {
                    final JSONObject templateObj = allowedValuesJSONArray.getJSONObject(i);
                    if (templateObj.optBoolean("has_ci_field")) {
                        templatesArray.put((Object) templateObj);
                    }
                }
            }
            final JSONObject[] templatesResponse = new JSONObject[templatesArray.length()];
            for (int j = 0; j < templatesArray.length(); ++j) {
                templatesResponse[j] = templatesArray.getJSONObject(j);
            }
            response.setData(templatesResponse);
        } catch (Exception ex) {
            em.addFailure(ex);
        } finally {
            response.addMessages(em);
        }
        return new APIResult(response);
    }

    /**
     * Follows the same flow as getRequestTemplatesWithCIField but for problem templates. The
     * list_info from the caller's input is used as the base, with row_count and start_index set on
     * it, instead of one built from search keys.
     */
    public APIResult getProblemTemplatesWithCIField(final APIRequest apiRequest) throws Exception {
        final EntityMessages em = new EntityMessages();
        final EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("template");
        try {
            final Entity reqEntity = Entity.getByName("problem");
            final Operation oper = SDPAPIUtil.getEntityOperation(reqEntity, "get_list");
            if (oper == null) {
                throw new SDPAPIException(4007);
            }
            final NavigationInfo navInfo = apiRequest.navigationInfo;
            final AuthInfo info = SDPAPIUtil.getAuthInfoForCustomOperation(reqEntity, EntityOperation.GET, navInfo, apiRequest.convenienceOperationName, true);
            apiRequest.authInfo = info;
            apiRequest.requestPolicy.fromClient = true;
            if (!((PreDefaultEntityHandler) reqEntity.getHandlerInstance()).isAuthorized(info, null, null, apiRequest)) {
                throw new SDPAPIException(4002);
            }
            final JSONArray templatesArray = new JSONArray();
            final JSONObject list_info = (apiRequest.inputData != null) ? apiRequest.inputData.getListInfoJSON() : new JSONObject();
            list_info.put("row_count", 100);
            int start_index = 1;
            boolean hasMoreRows = true;
            while (hasMoreRows) {
                list_info.put("start_index", start_index);
                final APIRequest apiCFGetResponse = SDPAPIUtil.invokeListAPICall("problem_template", list_info, "/problems/template", apiRequest.userId, true, true);
                final JSONArray allowedValuesJSONArray = (JSONArray) apiCFGetResponse.result.getResultJSON(EntityOperation.GET).get("template");
                hasMoreRows = apiCFGetResponse.result.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
                if (hasMoreRows) {
                    start_index += 100;
                }
                for (int i = 0; i < allowedValuesJSONArray.length(); ++i) {
                    final JSONObject templateObj = allowedValuesJSONArray.getJSONObject(i);
                    if (templateObj.optBoolean("has_ci_field")) {
                        templatesArray.put((Object) templateObj);
                    }
                }
            }
            final JSONObject[] templatesResponse = new JSONObject[templatesArray.length()];
            for (int j = 0; j < templatesArray.length(); ++j) {
                templatesResponse[j] = templatesArray.getJSONObject(j);
            }
            response.setData(templatesResponse);
        } catch (Exception ex) {
            em.addFailure(ex);
        } finally {
            response.addMessages(em);
        }
        return new APIResult(response);
    }

    /**
     * Returns true only when the CI is linked to a record whose module is in the "asset" category.
     * The bean is reloaded through the handler when it lacks linked_instance. An unlinked CI, or a
     * link to any other category, gives false.
     */
    public boolean isAuthorizedToViewCI(Ci ciBean, final CIHandler handler) throws Exception {
        if (!ciBean.has("linked_instance")) {
            ciBean = (Ci) handler.get(ciBean.getId());
        }
        if (ciBean.getLinkedInstance() == null || ciBean.getLinkedEntity() == null) {
            return false;
        }
        final Long linkedEntityId = ciBean.getLinkedEntity().getLong("id");
        final SDModule moduleDetail = SDModuleUtil.getModuleDetails(linkedEntityId);
        if (!"asset".equals(moduleDetail.getCategoryName())) {
            return false;
        }
        return true;
    }

    /**
     * Builds a lookup of the CMDB-category ColumnAliases fields, keyed two ways: idMap by id
     * string and nameMap by API name. Each entry holds id, name, field_type and, for reference
     * fields, the referenced entity's API name as refer_field. Both maps share the same entry
     * objects. The result is cached under "CMDB_ADDITIONAL_FIELDS", stored with ColumnAliases as
     * its table.
     */
    public JSONObject getCMDBAdditionalFieldData() throws Exception {
        JSONObject ciTypeField = (JSONObject) CacheUtil.getFromCache("CMDB_ADDITIONAL_FIELDS");
        if (ciTypeField == null) {
            ciTypeField = new JSONObject();
            final JSONObject idMap = new JSONObject();
            final JSONObject nameMap = new JSONObject();
            final Long cmdbCategoryID = CustomModuleUtil.getCategoryId("cmdb");
            final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ColumnAliases"));
            final Join join = new Join("ColumnAliases", "EntityDefinition", new String[] { "REFERENCE_ENTITY_ID" }, new String[] { "ENTITY_ID" }, Join.LEFT_JOIN);
            final Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), cmdbCategoryID, QueryConstants.EQUAL);
            selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
            selectQuery.setCriteria(criteria);
            selectQuery.addJoin(join);
            final DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(selectQuery);
            final Iterator<Row> rowIterator = dataObject.getRows("ColumnAliases");
            while (rowIterator.hasNext()) {
                final Row row = rowIterator.next();
                final Long fieldID = row.getLong("COLUMNALIASESID");
                final String fieldName = row.getString("API_NAME");
                final String fieldType = row.getString("FIELD_TYPE");
                final JSONObject fieldObj = new JSONObject();
                fieldObj.put("id", (Object) fieldID);
                fieldObj.put("name", (Object) fieldName);
                fieldObj.put("field_type", (Object) fieldType);
                final Row entityRow = dataObject.getRow("EntityDefinition", row);
                // A field with no joined EntityDefinition row gets no refer_field.
                if (entityRow != null) {
                    final String entityName = entityRow.getString("API_NAME");
                    fieldObj.put("refer_field", (Object) entityName);
                }
                idMap.put(String.valueOf(fieldID), (Object) fieldObj);
                // When two fields share an API name, nameMap keeps the later row while idMap keeps
                // both.
                nameMap.put(fieldName, (Object) fieldObj);
            }
            ciTypeField.put("idMap", (Object) idMap);
            ciTypeField.put("nameMap", (Object) nameMap);
            CacheUtil.addToCache("CMDB_ADDITIONAL_FIELDS", ciTypeField, (List) Arrays.asList("ColumnAliases"));
        }
        return ciTypeField;
    }

    /**
     * Looks the name up in the cached nameMap and returns its id, or null when the name is
     * unknown.
     */
    public Long getFieldIdByName(final String name) throws Exception {
        final JSONObject ciTypeField = this.getCMDBAdditionalFieldData();
        final JSONObject nameMap = ciTypeField.optJSONObject("nameMap");
        if (nameMap != null) {
            final JSONObject fieldObj = nameMap.optJSONObject(name);
            if (fieldObj != null) {
                return fieldObj.getLong("id");
            }
        }
        return null;
    }

    /**
     * Looks the id up in the cached idMap by its string form and returns the field type, or null
     * when the id is unknown.
     */
    public String getFieldTypeById(final Long fieldId) throws Exception {
        final JSONObject ciTypeField = this.getCMDBAdditionalFieldData();
        final JSONObject idMap = ciTypeField.optJSONObject("idMap");
        if (idMap != null) {
            final JSONObject fieldObj = idMap.optJSONObject(String.valueOf(fieldId));
            if (fieldObj != null) {
                return fieldObj.getString("field_type");
            }
        }
        return null;
    }

    /**
     * Deletes the given CIs' rows from the base CIAdditionalFields and CIMultiSelectTable tables
     * and their _001 to _009 variants, 20 tables in all. Outside the IT helpdesk each table name
     * gets the suffix "_<helpdesk id>"; for example, CIAdditionalFields_003 becomes
     * CIAdditionalFields_003_42 for helpdesk 42.
     */
    public void deleteAllAdditionalFields(final Long[] ids) throws Exception {
        final Long helpdeskId = MDHThreadLocal.getHelpdesk();
        final ArrayList<String> additionalFieldTables = new ArrayList<String>(Arrays.asList("CIAdditionalFields", "CIAdditionalFields_001", "CIAdditionalFields_002", "CIAdditionalFields_003", "CIAdditionalFields_004", "CIAdditionalFields_005", "CIAdditionalFields_006", "CIAdditionalFields_007", "CIAdditionalFields_008", "CIAdditionalFields_009"));
        additionalFieldTables.addAll(Arrays.asList("CIMultiSelectTable", "CIMultiSelectTable_001", "CIMultiSelectTable_002", "CIMultiSelectTable_003", "CIMultiSelectTable_004", "CIMultiSelectTable_005", "CIMultiSelectTable_006", "CIMultiSelectTable_007", "CIMultiSelectTable_008", "CIMultiSelectTable_009"));
        for (String tableName : additionalFieldTables) {
            if (!MDHSettings.getInstance().isITHelpdesk()) {
                tableName = tableName + "_" + helpdeskId;
            }
            final Criteria criteria = new Criteria(Column.getColumn(tableName, "CIID"), ids, QueryConstants.IN);
            ResourcesUtil.getInstance().delete(criteria);
        }
    }

    /**
     * Maximum nesting depth for CI types, read from the CMDB global config and defaulting to 5
     * when unset. A non-numeric value throws NumberFormatException.
     */
    public Long getMaxChildLevelForCIType() throws Exception {
        final String maxChildLevelObj = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_CHILD_LEVEL_OF_CITYPE", "CMDB");
        return (maxChildLevelObj != null) ? Long.valueOf(maxChildLevelObj) : 5L;
    }

    /**
     * An unknown CI counts as inactive; otherwise the result is the INACTIVE flag inverted.
     */
    public Boolean isActiveCI(final Long ciid) throws Exception {
        final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("CI"));
        selectQuery.addSelectColumn(Column.getColumn("CI", "CIID"));
        selectQuery.addSelectColumn(Column.getColumn("CI", "INACTIVE"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), ciid, QueryConstants.EQUAL));
        final DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(selectQuery);
        if (dataObject.isEmpty()) {
            return false;
        }
        final Row row = dataObject.getFirstRow("CI");
        return !row.getBoolean("INACTIVE");
    }

    /**
     * Decides whether the current user may open the record a CI is linked to. Users are checked by
     * site access. Departments need ViewDept, plus department access when sites are enabled with
     * restricted access. Service categories and both group types need SDAdmin. Asset-category
     * records need ViewInventoryWS, plus asset access under restricted access. Any other module
     * gives false.
     */
    public boolean canViewAssociatedInstance(final JSONObject linkedInstanceData, final Long linkedEntityId) throws Exception {
        Long linkedInstanceId = linkedInstanceData.getLong("id");
        final String entityName = SDModuleUtil.getEntityName(linkedEntityId);
        final Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
        switch (entityName) {
            case "user": {
                return UserAPIUtil.getInstance().isUserAllowedForSite(linkedInstanceId);
            }
            case "department": {
                boolean canViewDepartment = true;
                if (ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    canViewDepartment = DepartmentDOUtil.getInstance().isUserAllowedToViewDepartment(MDHThreadLocal.getUserId(), linkedInstanceId);
                }
                return ServiceDeskUtil.getInstance().isUserContainsRole("ViewDept") && canViewDepartment;
            }
            case "service_category": {
                return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
            }
            case "group": {
                return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
            }
            case "support_group": {
                return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
            }
            default: {
                String category = SDModuleUtil.getModuleDetails(linkedEntityId).getCategoryName();
                // a software installation is checked through its workstation
                if ("software_installation".equals(entityName)) {
                    // The workstation's id replaces the installation id. A missing workstation
                    // object makes optJSONObject return null, and the call then throws.
                    linkedInstanceId = linkedInstanceData.optJSONObject("workstation").optLong("id");
                    category = "asset";
                }
                if ("asset".equals(category)) {
                    final Boolean isRestrictedAccess = ServiceDeskUtil.getInstance().isRestrictedAccess();
                    final Boolean isAssetAllowedToView = !isRestrictedAccess || AssetUtil.getInstance().isUserAllowed(loggedInUserId, linkedInstanceId);
                    return ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") && isAssetAllowedToView;
                }
                return false;
            }
        }
    }

    /**
     * Reloads the whole RelationshipViewData table into the cache under "RELATIONSHIPVIEWDATA".
     * When the table is empty, addToCache is not called.
     */
    private void updateViewDataInCache() throws Exception {
        final List tableNames = new ArrayList();
        tableNames.add("RelationshipViewData");
        final SelectQuery sq = (SelectQuery) new SelectQueryImpl(Table.getTable("RelationshipViewData"));
        sq.addSelectColumn(Column.getColumn("RelationshipViewData", "*"));
        final DataObject viewDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
        if (!viewDO.isEmpty()) {
            CacheUtil.addToCache("RELATIONSHIPVIEWDATA", viewDO, tableNames);
        }
    }

    /**
     * After two CIs are related, adds a collapsed child node to business views that already show
     * one of them expanded. It looks at each view holding either CI. When both CIs appear and
     * neither is expanded, the view is skipped. When both appear, the child is CI 1 if its row is
     * collapsed, else CI 2, and the child reuses its stored DATA. When only one appears and it is
     * expanded, the other is added under it. The new rows are saved together, view statistics are
     * refreshed outside asset builds, and the cache is reloaded.
     */
    public void updateBusinessViews(final Long ciId, final Long ciId2, final Long relId) throws Exception {
        // The cache is reloaded first so the rows examined match the table, and again at the end
        // so it includes the rows just added.
        this.updateViewDataInCache();
        final DataObject viewDO = (DataObject) CacheUtil.getFromCache("RELATIONSHIPVIEWDATA");
        // When the cache has no view data, for instance because the table is empty, there is
        // nothing to update and the method returns.
        if (viewDO == null) {
            return;
        }
        final DataObject newRVDataDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
        final Set viewStatsToBeUpdated = new HashSet();
        final Criteria c1 = new Criteria(Column.getColumn("RelationshipViewData", "CIID"), ciId, QueryConstants.EQUAL);
        final Criteria c2 = new Criteria(Column.getColumn("RelationshipViewData", "CIID"), ciId2, QueryConstants.EQUAL);
        final Criteria expandedCriteria = new Criteria(Column.getColumn("RelationshipViewData", "ISEXPANDED"), true, QueryConstants.EQUAL);
        final Iterator viewIt = viewDO.getRows("RelationshipViewData", c1.or(c2));
        final Set updatedViews = new HashSet();
        while (viewIt.hasNext()) {
            final Row vRow = (Row) viewIt.next();
            final Long viewId = (Long) vRow.get("VIEWID");
            JSONObject ciObj = new JSONObject();
            Long parentCiid = null;
            Long childCiid = null;
            // updatedViews lets a view reached through rows of both CIs get at most one new node.
            if (!updatedViews.contains(viewId)) {
                final Criteria c3 = new Criteria(Column.getColumn("RelationshipViewData", "VIEWID"), viewId, QueryConstants.EQUAL);
                Row viewRow = null;
                final Row t1 = viewDO.getRow("RelationshipViewData", c1.and(c3));
                final Row t2 = viewDO.getRow("RelationshipViewData", c2.and(c3));
                if (t1 != null && t2 != null) {
                    if (!(Boolean) t1.get("ISEXPANDED") && !(Boolean) t2.get("ISEXPANDED")) {
                        continue;
                    }
                    if (!(Boolean) t1.get("ISEXPANDED")) {
                        ciObj = new JSONObject((String) t1.get("DATA"));
                        parentCiid = ciId2;
                        childCiid = ciId;
                    } else {
                        ciObj = new JSONObject((String) t2.get("DATA"));
                        parentCiid = ciId;
                        childCiid = ciId2;
                    }
                } else if ((viewRow = viewDO.getRow("RelationshipViewData", c1.and(c3).and(expandedCriteria))) != null) {
                    parentCiid = ciId;
                    childCiid = ciId2;
                } else {
                    if ((viewRow = viewDO.getRow("RelationshipViewData", c2.and(c3).and(expandedCriteria))) == null) {
                        continue;
                    }
                    parentCiid = ciId2;
                    childCiid = ciId;
                }
                // The child's DATA is its stored JSON when both CIs were present, or a new object
                // otherwise, with CIID set to the child in both cases.
                ciObj.put("CIID", (Object) childCiid);
                final Row newRVRow = new Row("RelationshipViewData");
                newRVRow.set("VIEWID", viewId);
                newRVRow.set("CIID", childCiid);
                newRVRow.set("PARENTCIID", parentCiid);
                newRVRow.set("ISEXPANDED", false);
                newRVRow.set("DATA", ciObj.toString());
                newRVRow.set("RELATIONSHIPID", relId);
                newRVDataDO.addRow(newRVRow);
                viewStatsToBeUpdated.add(viewId);
            }
            updatedViews.add(viewId);
        }
        ResourcesUtil.getInstance().add(newRVDataDO);
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            // Only views that actually got a new row are passed on for their statistics to be
            // refreshed.
            final Long[] views = (Long[]) viewStatsToBeUpdated.toArray(new Long[viewStatsToBeUpdated.size()]);
            BusinessViewUtil.getInstance().updateBusinessViewStats(views);
        }
        this.updateViewDataInCache();
    }

    /**
     * Finds every RelationshipView whose base CI is among ids and deletes those views as the
     * thread's user. No delete call is made when none match.
     */
    public void deleteBusinessViewWithBaseCI(final Long[] ids) throws Exception {
        final List<Long> viewIds = new ArrayList<Long>();
        final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("RelationshipView"));
        selectQuery.addSelectColumn(Column.getColumn("RelationshipView", "ID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("RelationshipView", "BASECIID"), ids, QueryConstants.IN));
        final DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(selectQuery);
        final Iterator<Row> rowIterator = dataObject.getRows("RelationshipView");
        while (rowIterator.hasNext()) {
            final Row row = rowIterator.next();
            viewIds.add(row.getLong("ID"));
        }
        if (!viewIds.isEmpty()) {
            BusinessViewUtil.getInstance().deleteViews(viewIds.toArray(new Long[0]), MDHThreadLocal.getUserId());
        }
    }

    /**
     * Returns the WORKSTATIONID of a SoftwareInfo row, or null when the id matches no row.
     */
    public Long getWorkstationIdForInstallation(final Long softwareInfoId) throws Exception {
        final DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), softwareInfoId, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            return null;
        }
        final Row row = dataObject.getFirstRow("SoftwareInfo");
        return row.getLong("WORKSTATIONID");
    }

    /**
     * Maps an asset to its linked CI. It looks up the asset's entity id, then the linked instance
     * data for that id pair, and returns its linked_instance value. It returns null when either id
     * is null or no link data exists.
     */
    public Long getCIIDForAssetID(final Long assetId) throws Exception {
        final Long productId = AssetDOUtil.getInstance().getEntityID(assetId);
        if (assetId != null && productId != null) {
            final JSONObject ciData = DataSyncUtil.getInstance().getLinkedInstanceData(assetId, productId);
            if (ciData != null) {
                return ciData.getLong("linked_instance");
            }
        }
        return null;
    }

    /**
     * Reverse of getCIIDForAssetID. It finds the CI's type, then reads the linked asset through
     * the same linked-instance lookup, giving null when either id is missing or there is no link.
     */
    public Long getAssetIDForCIID(final Long ciId) throws Exception {
        final Long ciTypeID = getInstance().getEntityIDForCIID(ciId);
        if (ciId != null && ciTypeID != null) {
            final JSONObject linkedInstanceData = DataSyncUtil.getInstance().getLinkedInstanceData(ciId, ciTypeID);
            if (linkedInstanceData != null) {
                return linkedInstanceData.getLong("linked_instance");
            }
        }
        return null;
    }

    /**
     * Tells whether a list request touches linked_entity or linked_instance, checking the
     * requested fields, sort field, search criteria (including nested children) and group-by
     * fields. Matching is by substring, so a name such as "linked_instance.name" counts. When no
     * required fields are given, the answer is true. A null input gives false.
     */
    public Boolean isLinkedEntityInInput(final ListInfo input) throws Exception {
        Boolean isLinkedEntityInInput = false;
        if (input != null) {
            if (input.getRequiredFields() != null) {
                isLinkedEntityInInput |= input.getRequiredFields().stream().anyMatch(obj -> obj.contains("linked_instance") || obj.contains("linked_entity"));
            } else {
                isLinkedEntityInInput = true;
            }
            if (input.getSortField() != null) {
                isLinkedEntityInInput |= (input.getSortField().contains("linked_entity") || input.getSortField().contains("linked_instance"));
            }
            // Search criteria may be a single object or an array of objects. getSearchRule only
            // gates the check; the criteria are read from the raw list_info JSON.
            if (input.getSearchRule() != null) {
                final JSONObject listInfo = input.getListInfo();
                if (listInfo.has("search_criteria")) {
                    final Object searchCriteria = listInfo.get("search_criteria");
                    if (searchCriteria instanceof JSONObject) {
                        isLinkedEntityInInput |= (this.isFieldInSearchCriteria((JSONObject) searchCriteria, "linked_entity", true) || this.isFieldInSearchCriteria((JSONObject) searchCriteria, "linked_instance", true));
                    } else if (searchCriteria instanceof JSONArray) {
                        for (int i = 0; i < ((JSONArray) searchCriteria).length(); ++i) {
                            if (this.isFieldInSearchCriteria(((JSONArray) searchCriteria).getJSONObject(i), "linked_entity", true) || this.isFieldInSearchCriteria(((JSONArray) searchCriteria).getJSONObject(i), "linked_instance", true)) {
                                isLinkedEntityInInput = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (input.getGroupByFields() != null) {
                isLinkedEntityInInput |= input.getGroupByFields().stream().anyMatch(obj -> obj.contains("linked_entity") || obj.contains("linked_instance"));
            }
        }
        return isLinkedEntityInInput;
    }

    /**
     * Checks one criterion and, when it does not match, its children recursively, stopping at the
     * first match. The contains flag chooses substring matching over exact matching.
     */
    private boolean isFieldInSearchCriteria(final JSONObject searchCriteria, final String field, final Boolean contains) throws Exception {
        final String fieldName = searchCriteria.optString("field");
        Boolean toRet = contains ? fieldName.contains(field) : fieldName.equals(field);
        if (!toRet && searchCriteria.has("children")) {
            final JSONArray children = searchCriteria.getJSONArray("children");
            for (int i = 0; i < children.length(); ++i) {
                if (this.isFieldInSearchCriteria(children.getJSONObject(i), field, contains)) {
                    toRet = true;
                    break;
                }
            }
        }
        return toRet;
    }

    // moves the CI's non-custom relationships to the generic CI relationship and clears fields it does not define
    private void updateRelationshipID(final Long ciid) throws Exception {
        final Long entityID = SDModuleUtil.getEntityID("association_ci_relationship");
        final BidiMap<Long, String> customFieldIdMap = CustomModuleUtil.getFieldIdNameMap(entityID);
        final HashSet<String> customFieldNames = new HashSet<String>(customFieldIdMap.values());
        final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("InstanceRelationship"));
        selectQuery.addSelectColumn(Column.getColumn("InstanceRelationship", "*"));
        Criteria criteria = new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), ciid, QueryConstants.EQUAL);
        criteria = criteria.or(new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), ciid, QueryConstants.EQUAL));
        // Rows already on the association_ci_relationship module are left out, so only other
        // relationship types are moved.
        final Criteria nonCustomAssociationCri = new Criteria(Column.getColumn("InstanceRelationship", "MODULE_RELATIONSHIPID"), entityID, QueryConstants.NOT_EQUAL);
        criteria = criteria.and(nonCustomAssociationCri);
        selectQuery.setCriteria(criteria);
        final DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(selectQuery);
        final Iterator rowIterator = dataObject.getRows("InstanceRelationship");
        while (rowIterator.hasNext()) {
            final Row row = (Row) rowIterator.next();
            final Long moduleRelationId = row.getLong("MODULE_RELATIONSHIPID");
            // Each row is moved to the generic relationship module first. Every field of its old
            // relationship module that the generic module does not define then has its column set
            // to null, so no values are left in columns the new module does not use.
            row.set("MODULE_RELATIONSHIPID", entityID);
            final Entity associationEntity = Entity.getByName(SDModuleUtil.getEntityName(moduleRelationId));
            final BidiMap<Long, String> fieldIdMap = CustomModuleUtil.getFieldIdNameMap(moduleRelationId);
            for (final String fieldName : fieldIdMap.values()) {
                if (!customFieldNames.contains(fieldName)) {
                    final Field fieldObj = EntityFields.getFieldByName(associationEntity, fieldName);
                    final String columnName = fieldObj.getColumnName();
                    row.set(columnName, null);
                }
            }
            dataObject.updateRow(row);
        }
        // All changed rows are saved with a single update call.
        com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dataObject);
    }

    /**
     * Reports, as is_apm_device and is_opm_device, whether integration sync failures exist for a
     * device type of either of two integration services looked up by name. The first check runs
     * only for the "cmdb" entity. The second runs when that service's first configuration syncs to
     * the current entity's side: cmdb for "cmdb", asset for "asset_asset". Errors go into the
     * response messages.
     */
    public APIResult getUnknownDevices(final APIRequest apiRequest) throws Exception {
        final Entity currentEntity = apiRequest.entity;
        final EntityMessages em = new EntityMessages();
        final EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
        try {
            final JSONObject templatesResponse = new JSONObject();
            boolean isAPMDevice = false;
            boolean isOPMDevice = false;
            final Long apmServiceID = IntegrationUtil.getInstance().getServiceID("Applications Manager");
            final Long opmServiceID = IntegrationUtil.getInstance().getServiceID("OpManager");
            final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("IntegrationSyncFailureInfo"));
            selectQuery.addSelectColumn(Column.getColumn("IntegrationSyncFailureInfo", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("IntegrationDeviceType", "TYPE_ID"));
            selectQuery.addJoin(new Join("IntegrationSyncFailureInfo", "IntegrationDeviceType", new String[] { "TYPE_ID" }, new String[] { "TYPE_ID" }, Join.LEFT_JOIN));
            // Only existence matters, so each query fetches at most one row.
            selectQuery.setRange(new Range(0, 1));
            final HashMap<String, Object> apmServiceConf = IntegrationDataSyncUtil.getInstance().getFirstServiceConf(apmServiceID);
            if (apmServiceConf != null && "cmdb".equals(currentEntity.getName())) {
                selectQuery.setCriteria(new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), apmServiceID, QueryConstants.EQUAL));
                final DataObject apmDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(selectQuery);
                if (!apmDO.isEmpty()) {
                    isAPMDevice = true;
                }
            }
            final HashMap<String, Object> opmServiceConf = IntegrationDataSyncUtil.getInstance().getFirstServiceConf(opmServiceID);
            if (opmServiceConf != null) {
                // The same query object is reused, and setting the criteria here replaces the
                // first service's condition for the second check.
                selectQuery.setCriteria(new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), opmServiceID, QueryConstants.EQUAL));
                final String syncTo = (String) opmServiceConf.get("sync_to");
                final boolean isCMDBEntity = "cmdb".equals(syncTo) && "cmdb".equals(currentEntity.getName());
                final boolean isAssetEntity = "asset".equals(syncTo) && "asset_asset".equals(currentEntity.getName());
                if (isCMDBEntity || isAssetEntity) {
                    final DataObject opmDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(selectQuery);
                    if (!opmDO.isEmpty()) {
                        isOPMDevice = true;
                    }
                }
            }
            templatesResponse.put("is_apm_device", isAPMDevice);
            templatesResponse.put("is_opm_device", isOPMDevice);
            response.setData(templatesResponse);
        } catch (Exception ex) {
            em.addFailure(ex);
        } finally {
            response.addMessages(em);
        }
        return new APIResult(response);
    }
}
