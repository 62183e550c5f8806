/*
 * Serves the API for the custom_module entity: it scopes queries and history to the current
 * helpdesk, gates access by license and role, and creates the dynamic database tables behind a new
 * module. handleOperation handles two kinds of convenience operation itself: the status changes
 * (publish, draft, suspend, retire) and moving a module to the ESM directory. Every other
 * operation goes to the parent handler. The status path sends an internal update that carries a
 * transient flag, and updateDOForEdit reads that flag. Across sub-requests, isAuthorized shares
 * the module bean through the APIContext thread-local. Add conversion builds table names in
 * convertToDO and then calls addEntityFieldsAndMappings, and the history hooks rewrite operation
 * names and filter or translate diff values.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.CanvasUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomModuleHandler extends ModuleHandler {

    /**
     * Convenience operation name handled by the move-to-ESM branch of handleOperation and checked
     * again in isAuthorized through info.operationName.
     */
    private static final String MOVE_TO_ESM_DIRECTORY = "move_to_esm_directory";
    private static final String GET_MODULES = "get_modules";

    private static final String PUBLISH = "publish";
    private static final String DRAFT = "draft";
    private static final String SUSPEND = "suspend";
    private static final String RETIRE = "retire";

    /**
     * handleOperation tests membership in this list to route a request into the status-change
     * branch, so a name added here also needs a case in that switch or it falls to draft.
     */
    private static final List<String> STATUS_CONVENIENCE_OPERATIONS = Arrays.asList(PUBLISH, DRAFT, SUSPEND, RETIRE);
    /**
     * Transient key that handleOperation sets on the internal status update and updateDOForEdit
     * reads back to recognise that call.
     */
    private static final String IS_STATUS_UPDATE_CALL = "is_status_update";
    /**
     * Maps an operation name stored in history rows to the i18n key of its display name. It is
     * filled once in the constructor and read by transformHistoryJson; names not in the map keep
     * their raw string form.
     */
    private Map<String,String> historyOperationNames = new HashMap<>();

    private static final Logger LOGGER = Logger.getLogger(CustomModuleHandler.class.getName());

    public CustomModuleHandler(Entity entity) {
        super(entity);
        historyOperationNames.put("add","sdp.history.added");
        historyOperationNames.put("edit","sdp.requests.history.updated");
        historyOperationNames.put("delete","sdp.itil.propview.deleted");
        historyOperationNames.put(DRAFT,"request.draft");
        historyOperationNames.put(PUBLISH,"common.published");
        historyOperationNames.put(SUSPEND,"state.suspended");
        historyOperationNames.put(RETIRE,"mdh.status.retired");
        historyOperationNames.put("entity_operation_add","custom.action.added");
        historyOperationNames.put("entity_operation_edit","custom.action.updated");
        historyOperationNames.put("entity_operation_delete","custom.action.deleted");
        historyOperationNames.put("moved_from_it_edit","custom.movedfrom.it");
    }

    @Override
    protected String getCategoryName() {
        return "custom_module";
    }

    /**
     * Outside the ESM directory, ANDs a filter EntityDefinition.HELPDESKID = current helpdesk onto
     * whatever criteria the query already has, so only modules of that helpdesk are returned. In
     * the ESM directory the query is left untouched.
     */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        if (!MDHThreadLocal.isESMDirectory()) {
            Criteria crit = new Criteria(Column.getColumn("EntityDefinition", "HELPDESKID"),
                    MDHThreadLocal.getHelpdesk(),
                    QueryConstants.EQUAL);
            query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), crit));
        }
    }

    /**
     * The ESM directory is always allowed. Otherwise the custom_module license decides. If that is
     * off, GET requests still pass when the global config value CUSTOM_MODULE is exactly "true".
     * An exception from either lookup is logged and yields false, because isEnabled is still false
     * at both points where one can be thrown.
     */
    @Override
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
        if (MDHThreadLocal.isESMDirectory()) {
            return true;
        }
        boolean isEnabled = false;
        try {
            isEnabled = SDPAPIUtil.validateLicenseForEntity("custom_module");
            if (!isEnabled && apiRequest.operation == EntityOperation.GET) {
                String isCustomModuleEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("CUSTOM_MODULE", "CUSTOM_MODULE");
                isEnabled = isCustomModuleEnabled != null && isCustomModuleEnabled.equals("true");
            }
        } catch (Exception e) {
            LOGGER.info("Custom Module license check failed");
        }
        return isEnabled;
    }

    /**
     * For the custom_permission entity the primary value shown in history is the raw allowed_users
     * column, read from the first row of that field's table in the data object and cast to String.
     * Every other entity uses the parent's value.
     */
    @Override
    protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        if (entityObj.getName().equals("custom_permission")) {
            Field field = EntityFields.getFieldByName(entityObj, "allowed_users");
            Row newRow = dataObject.getRow(field.getTableName());
            return (String) newRow.get(field.getColumnName());
        }
        return super.getPrimaryFieldValue(entityObj, dataObject, historyDiffValues);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // Starts from the parent's criteria and narrows them per referring field. The branches are
        // independent, so a field name matches at most one of them.
        Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        // Limits the roles offered for associated_roles to a fixed set of role names, and MSP/SCP
        // setups add SDAccountAdmin to that set.
        if(referringField.getName().equals("associated_roles")){
            String[] nameList;
            if(ServiceDeskUtil.isMSPOrSCP()){
                nameList = new String[] {"SDAdmin", "SDSiteAdmin", "HelpdeskConfig", "SDSpaceAdmin", "SDAccountAdmin", "SDGuest"};
            }
            else {
                nameList = new String[] {"SDAdmin", "SDSiteAdmin", "HelpdeskConfig", "SDSpaceAdmin", "SDGuest"};
            }
            Criteria crit1 = new Criteria(Column.getColumn("AaaRole", "NAME"), nameList, QueryConstants.IN);
            crit = SDPAPIUtil.mergeCriteria(crit, crit1);
        }
        // Restricts the selectable statuses. On add (id is null) only draft is offered. On edit
        // only draft is offered when the module has no default layout, or when a web tab or
        // configuration module has no module permission; otherwise the parent's status list is
        // kept.
        if (referringField.getName().equals("status")) {
            if (id == null) {
                Criteria criteria = new Criteria(Column.getColumn("EntityStatusDefinition", "INTERNAL_NAME"), DRAFT, QueryConstants.EQUAL);
                crit = SDPAPIUtil.mergeCriteria(crit, criteria);
            } else {
                SDModule module = SDModuleUtil.getModuleDetails(id);
                JSONObject layout = SDModuleUtil.getDefaultLayout(entity, module.getId());
                if (layout.isEmpty() ||
                        ((module.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB || module.getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION) &&
                                module.getModulePermission() == null)) {
                    Criteria criteria = new Criteria(Column.getColumn("EntityStatusDefinition", "INTERNAL_NAME"), DRAFT, QueryConstants.EQUAL);
                    crit = SDPAPIUtil.mergeCriteria(crit, criteria);
                }
            }
        }
        if (referringField.getName().equals("fields")) {
            crit = crit.getLeftCriteria(); // Keeps only the left part of the merged criteria.
        }
        return crit;
    }

    /**
     * Routes the status convenience operations and move_to_esm_directory, each only for UPDATE
     * requests that carry an entity id. Anything else, including those names on other operations,
     * goes to the parent handler.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if (STATUS_CONVENIENCE_OPERATIONS.contains(apiRequest.convenienceOperationName) && apiRequest.entityId != null && apiRequest.operation == EntityOperation.UPDATE) {
            String statusName;
            String status = apiRequest.convenienceOperationName;
            // Turns the convenience name into a status name. Anything not matched by a case (in
            // practice draft) maps to "draft".
            switch (apiRequest.convenienceOperationName) {
                case PUBLISH:
                    statusName = "published";
                    break;
                case SUSPEND:
                    statusName = "suspended";
                    break;
                case RETIRE:
                    statusName = "retired";
                    break;
                default:
                    statusName = "draft";
                    break;
            }
            // Builds a temporary entity_status bean that only references the target status id; it
            // is the sole input of the internal update below.
            EntityBeanObject statusBean = EntityBeanUtil.getTempObject(Entity.getByName("entity_status"),
                    CustomModuleUtil.getStatusId(statusName)); //No I18N
            SDModule module = SDModuleUtil.getModuleDetails(apiRequest.entityId);
            Long oldStatusId = module.getStatusId();
            // A retired module can never change status again; this fails with 4001 whatever status
            // is requested.
            if (CustomModuleUtil.getStatusName(oldStatusId).equals("retired")) {
                throw new SDPAPIException("status.retired.denied", 4001); // No I18N
            }
            // Any target other than draft needs a non-empty default layout, and a web tab module
            // also needs a module permission; otherwise the change is refused with 4001.
            if (!status.equals(DRAFT)) {
                JSONObject layout = SDModuleUtil.getDefaultLayout(entity, apiRequest.entityId);
                if (layout.isEmpty()
                        || (module.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB
                        && module.getModulePermission() == null)) {
                    throw new SDPAPIException("status.publish.denied", 4001); // No I18N
                }
            }
            JSONObject inputData = new JSONObject();
            inputData.put("status", statusBean);
            // The flag lets updateDOForEdit recognise this internal update while it builds the
            // data object.
            HashMap transientMap = new HashMap();
            transientMap.put(IS_STATUS_UPDATE_CALL, true);
            APIRequest internalApiRequest = SDPAPIUtil.invokeUpdateAPI("custom_module", apiRequest.entityId,
                    null, inputData, apiRequest.userId, false, false,
                    true, true, transientMap, false, true);
            EntityOrRelationshipResponse er;
            // On success the response is named after the internal request's convenience operation
            // and carries empty messages, and the audit entry is written against the original
            // request. On failure the internal request's own response, with its errors, is passed
            // back.
            if (SDPAPIUtil.isAPICallSuccessfull(internalApiRequest)) {
                er = new EntityOrRelationshipResponse(internalApiRequest.convenienceOperationName);
                er.addMessages(new EntityMessages());
                UserAuditUtil.getInstance().addUserAuditLogEntryForAPIConvenienceOperation(apiRequest);
            } else {
                er = internalApiRequest.er;
            }
            // Prefers a result already produced by the internal update and only wraps the response
            // when there is none.
            return internalApiRequest.result != null ? internalApiRequest.result : new APIResult(er);
        } else if (MOVE_TO_ESM_DIRECTORY.equals(apiRequest.convenienceOperationName) && apiRequest.entityId != null && apiRequest.operation == EntityOperation.UPDATE) {
            // Builds the auth info for this custom operation and sets as oldBean a partial bean
            // carrying only the id. isAuthorized reads oldBean for top-level UPDATE checks, so it
            // must be set before that call.
            AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
            EntityBeanObject entityJSON = EntityBeanObject.getNewBeanObject(entity);
            entityJSON.setId(apiRequest.entityId);
            entityJSON.setPartialObject(Boolean.TRUE);
            entityJSON.setNotFilled(Boolean.TRUE);
            authInfo.oldBean = entityJSON;

            // Denial raises 4002 here instead of returning a failed response.
            if (!isAuthorized(authInfo, null, entityJSON, apiRequest)) {
                throw new SDPAPIException(4002);
            }

            SDModule module = SDModuleUtil.getModuleDetails(apiRequest.entityId);

            // Retired modules cannot be moved, so the move is refused with 4001 before any work
            // starts.
            if ("retired".equals(CustomModuleUtil.getStatusName(module.getStatusId()))) {
                throw new SDPAPIException("custom.moveesm.status", 4001);
            }
            
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(MOVE_TO_ESM_DIRECTORY, false);
            EntityMessages em = new EntityMessages();
            // Failures inside the move are recorded as failure messages and logged rather than
            // thrown. The transaction is ended in finally on both paths, and an APIResult is
            // returned either way.
            try {
                CustomModuleUtil.moveToESM(module, apiRequest);
                DataObject newdo = DataAccessUtil.getInstance().constructDataObject();
                String historyTable = entity.getHistoryTable();
                Row historyRow = new Row(historyTable);
                String operationName = "moved_from_it_edit";
                // Writes a history entry whose operation is moved_from_it_edit, which
                // transformHistoryJson later shows through its mapped display key. fillHistoryRow
                // gets no id here, so ENTITYID is set on the row afterwards.
                fillHistoryRow(historyRow, operationName, APIContext.getLoggedInUserId(), null, newdo, null, null, null);
                historyRow.set("ENTITYID", module.getId());
                newdo.addRow(historyRow);
                DataAccess.update(newdo);
                UserAuditUtil.getInstance().addUserAuditLogEntryForAPIConvenienceOperation(apiRequest);
                // The commit comes before the two reset calls, so module state is only reset by
                // name once the move has been persisted.
                apiRequest.commitTxn();
                SDModuleUtil.resetSDModule(module.getName());
                SDModuleUtil.resetSDModuleToESM(module.getName());
            } catch (Exception ex) {
                em.addFailure(ex);
                LOGGER.log(Level.SEVERE, "Error while moving module to ESM directory", ex);
            } finally {
                er.addMessages(em);
                apiRequest.endTxn();
            }
            return new APIResult(er);
        } else {
            return super.handleOperation(apiRequest);
        }
    }

    /**
     * Applies the role and entity-type rules. They only run when ROLE_CHECK is requested, or when
     * the request skips neither authorization nor basic validation and is not an import; otherwise
     * access is granted. Within those checks only web client calls, convenience operations and
     * internal calls can pass, and every other caller gets false.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
        if (apiRequest.requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK) || (!apiRequest.requestPolicy.skipAuthorization
                && !apiRequest.requestPolicy.skipBasicValidation && !apiRequest.requestPolicy.isImport)) {
            if (SDPAPIUtil.fromWebClient(apiRequest) || apiRequest.convenienceOperationName != null || apiRequest.isInternalCall()) {
                // The parent's verdict is computed first, and the steps below only adjust or
                // override it.
                boolean isAuthorized = super.isAuthorized(info, definedRoles, bean, apiRequest);
                boolean isESM = MDHThreadLocal.isESMDirectory();
                boolean isMoveToESM = MOVE_TO_ESM_DIRECTORY.equals(info.operationName);
                boolean isOrgAdmin = MDHSettings.getInstance().getAllOrganizationAdmins().contains(apiRequest.userId);
                boolean isAdmin = apiRequest.isUserInRole("SDAdmin");
                boolean isOrgAndSDAdmin = isOrgAdmin && isAdmin;
                CustomModuleConstants.CustomEntityType entityType = null;
                // In a sub request, the module bean cached by an earlier check in the same thread
                // replaces the passed bean, so sub-entity checks see the parent module's fields
                // such as entity_type and is_esm.
                if (bean != null && apiRequest.isSubRequest() && APIContext.getThreadLocal().get("custom_module_BEAN") != null) {
                    bean = (EntityBeanObject) APIContext.getThreadLocal().get("custom_module_BEAN");
                }
                // For a top-level update the stored old bean is checked rather than the incoming
                // one, so editing entity_type or is_esm in the request cannot change which rules
                // apply.
                bean = (info.originalEntityOperation == EntityOperation.UPDATE && !apiRequest.isSubRequest()) ? info.oldBean : bean;
                if (bean != null && !bean.isNull("entity_type")) {
                    // The uppercased entity_type must name a CustomEntityType constant, or valueOf
                    // throws IllegalArgumentException.
                    entityType = CustomModuleConstants.CustomEntityType.valueOf(bean.getString("entity_type").toUpperCase());
                    // Hard denials. Outside ESM, a non-org-admin may not touch a module flagged
                    // is_esm. Inside ESM, only configuration modules are reachable and only by org
                    // admins. Moving to ESM requires a user who is both org admin and SDAdmin.
                    if ((!isESM && !isOrgAdmin && bean.optBoolean("is_esm"))
                            || (isESM && entityType != CustomModuleConstants.CustomEntityType.CONFIGURATION)
                            || (isESM && !isOrgAdmin)
                            || (isMoveToESM && !isOrgAndSDAdmin)) {
                        return false;
                    }
                    if (apiRequest.isSubRequest() && APIContext.getThreadLocal().get("custom_module_BEAN") == null && !bean.isNull("is_esm")) { // Keeps the module bean for the checks of later sub requests.
                        APIContext.getThreadLocal().put("custom_module_BEAN", bean);
                    }
                }
                // Admins, requests the parent denied, non-GET operations and bean-less checks take
                // the first branch, where outside ESM anyone who is not SDAdmin is denied. Only a
                // non-admin GET on a known bean with parent approval reaches the module-level
                // check in the else branch.
                if (isAdmin || !isAuthorized || info.originalEntityOperation != EntityOperation.GET || bean == null) {
                    if (!isAdmin && !isESM) {
                        isAuthorized = false;
                    }
                } else {
                    SDModule module = SDModuleUtil.getModuleDetails(bean.getId());
                    // The module must be active and the user must pass the module's custom GET
                    // permission. A draft module is further hidden from requesters.
                    isAuthorized = module.isActive() && CustomPermissionUtil.isUserAllowed(bean.getString("name"), EntityOperation.GET, null, apiRequest.userId);

                    if (module.isDraft() && ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
                        isAuthorized = false;
                    }
                }
                if (entityType != null) {
                    SDModule module = SDModuleUtil.getModuleDetails(bean.getId());
                    // Hidden modules are only reachable through sub requests or internal calls.
                    if (entityType == CustomModuleConstants.CustomEntityType.HIDDEN && !apiRequest.isSubRequest() && !apiRequest.isInternalCall()) {
                        isAuthorized = false;
                    }
                    if ( (entityType == CustomModuleConstants.CustomEntityType.CONFIGURATION && module != null && module.getHelpdeskId() == null &&  //do not allow modifying/deleting a configuration module without helpdesk from within a helpdesk.
                            MDHThreadLocal.getHelpdesk() != null && MDHThreadLocal.getHelpdesk() > 0) ) {
                        // In this case the verdict becomes true exactly for GET and false for
                        // every other operation, whatever was decided before.
                        isAuthorized = (info.originalEntityOperation == EntityOperation.GET);
                    }
                    // These overrides run after the earlier restrictions, so they grant access
                    // even where the role or helpdesk checks above denied it.
                    if ((isESM && isOrgAdmin && entityType == CustomModuleConstants.CustomEntityType.CONFIGURATION) ||
                            (isMoveToESM && isOrgAndSDAdmin)) {
                        isAuthorized = true;
                    }
                    // Move to ESM is only offered for configuration modules that belong to the
                    // default helpdesk, while the current helpdesk is the default one and MDH is
                    // set up. Otherwise the request fails with an exception (4002) instead of a
                    // false result.
                    if (MOVE_TO_ESM_DIRECTORY.equals(info.operationName) && (entityType != CustomModuleConstants.CustomEntityType.CONFIGURATION
                            || !MDHSettings.getInstance().getDefaultHelpdeskId().equals(module.getHelpdeskId())
                            || !MDHSettings.getInstance().getDefaultHelpdeskId().equals(MDHThreadLocal.getHelpdesk())
                            || !MDHSettings.getInstance().isMDHSetup())) {
                        throw new SDPAPIException("custom.operation.notavailable", 4002);
                    }
                } else if ((isESM && isOrgAdmin) || (isMoveToESM && isOrgAndSDAdmin)) {
                    isAuthorized = true;
                }
                return isAuthorized;
            }
            return false;
        }
        return true;
    }

    /**
     * addEntityFieldsAndMappings creates tables while convertToDO runs, which is before the parent
     * persists the module. When the add reports failure, CustomModuleUtil.dropDynamicTables is
     * called.
     */
    @Override
    public void add(APIRequest apiRequest) {
        super.add(apiRequest);
        if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            CustomModuleUtil.dropDynamicTables(); //No I18N
        }
    }

    /**
     * Same failure handling as add: dropDynamicTables is called when the edit is not successful.
     */
    @Override
    public void edit(APIRequest apiRequest) {
        super.edit(apiRequest);
        if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            CustomModuleUtil.dropDynamicTables(); //No I18N
        }
    }
    
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        EntityBeanObject ebo = apiRequest.inputData.getCurrentBeanObject();
        String pkTable = CustomModuleUtil.toCamelCase(ebo.getString("name"));
        String udfMultiSelect = pkTable + "MultiSelect";
        // entity_type is required here and must match a CustomEntityType constant after
        // uppercasing, or valueOf throws.
        CustomModuleConstants.CustomEntityType entityType = CustomModuleConstants.CustomEntityType.valueOf(ebo.getString("entity_type").toUpperCase());
        Long categoryId = CustomModuleUtil.getCategoryId("custom_module");
        Long helpDeskId = MDHThreadLocal.getHelpdesk();

        if (helpDeskId != null && helpDeskId > 0 && !MDHSettings.getInstance().isDefaultHelpdesk(helpDeskId)) {

            pkTable = pkTable + "_" + helpDeskId; //No I18N
            udfMultiSelect = udfMultiSelect + "_" + helpDeskId; //No I18N
        }
        // Tables are only created when the parent produced rows, and the entity id comes from its
        // EntityDefinition row.
        if (!dobj.isEmpty()) {
            Object entityID = dobj.getFirstValue("EntityDefinition", "ENTITY_ID");
            // Sub forms get no multiselect table. The null passed on both skips its creation and
            // is stored as CURRENT_MULTISELECT_TABLE.
            if(entityType.equals(CustomModuleConstants.CustomEntityType.SUB_FORM)){
                udfMultiSelect=null;
            }
            addEntityFieldsAndMappings(dobj, pkTable, entityID, categoryId, entityType,udfMultiSelect);
        }
        return dobj;
    }
    
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        // On the internal status update, any sub requests the parent prepared are replaced by an
        // empty list, so only the status change itself is applied.
        if(CommonUtil.getBooleanValue(apiRequest.getTransientValue(IS_STATUS_UPDATE_CALL))) {
            apiRequest.subRequest = new ArrayList<>(1);
        }
    }
    /**
     * Creates the module's data table keyed by INSTANCE_ID and, except for sub forms, its
     * multiselect child table, then registers the built-in fields in dobj. Some columns are added
     * one at a time and others are batched into an ALTER query applied later. Finally it records
     * the table names in EntityCategoryConfig and, for types other than configuration and sub
     * form, creates history and history-diff tables.
     */
    public void addEntityFieldsAndMappings(DataObject dobj, String pkTable, Object entityID, Long categoryId, CustomModuleConstants.CustomEntityType entityType,String udfMultiSelect)
            throws Exception {
        Long helpDeskId = MDHThreadLocal.getHelpdesk();
        DynamicMetaDataUtil.createDynamicTable(pkTable, null, "INSTANCE_ID", Boolean.FALSE, null); //No I18N
        if(!entityType.equals(CustomModuleConstants.CustomEntityType.SUB_FORM)){
            DynamicMetaDataUtil.createDynamicTable(udfMultiSelect, pkTable, "MULTISELECT_ID", Boolean.TRUE, null);
        }
        AlterTableQuery query = new AlterTableQueryImpl(pkTable);
        // A negative helpdesk id makes HELPDESKID nullable with no default. For example, -1 gives
        // a nullable column with a null default, while 7 gives a non-null column defaulting to 7.
        boolean isNullable = (helpDeskId < 0);
        DynamicMetaDataUtil.addDynamicColumn(pkTable, "HELPDESKID", "BIGINT", 19, helpDeskId < 0 ? null : helpDeskId, isNullable); //No I18N
        DynamicMetaDataUtil.addForeignKey(pkTable, "HelpDeskDetails", "HELPDESKID", "ID", 1);
        if(!entityType.equals(CustomModuleConstants.CustomEntityType.SUB_FORM)){
            DynamicMetaDataUtil.addDynamicColumn(udfMultiSelect, "HELPDESKID", "BIGINT", 19, helpDeskId < 0 ? null : helpDeskId, isNullable); //No I18N
            DynamicMetaDataUtil.addForeignKey(udfMultiSelect, "HelpDeskDetails", "HELPDESKID", "ID", 1);
        }
        DynamicMetaDataUtil.addIndexColumn(pkTable, "INSTANCE_ID"); //No I18N
        // Registers the id field mapped to INSTANCE_ID, which every later field and mapping
        // shares.
        SDModuleUtil.addFieldAndMapping(dobj, pkTable, entityID, categoryId, true, "id", "sdp.common.id", "INSTANCE_ID", "long", null, null, true, false, false, false, true, false, null); //No I18N

        Entity userEnt = Entity.getByName("user");
        String refTable = userEnt.getIdentifierField().getTableName();
        String refColumn = userEnt.getIdentifierField().getColumnName();

        // CREATED_BY is mandatory and UPDATED_BY nullable, and both reference the user entity's
        // identifier table and column read above.
        DynamicMetaDataUtil.addDynamicColumn(pkTable, "CREATED_BY", "BIGINT", 19, null, false); //No I18N
        DynamicMetaDataUtil.addForeignKey(pkTable, refTable, "CREATED_BY", refColumn, 1); //No I18N
        SDModuleUtil.addFieldAndMapping(dobj, pkTable, entityID, categoryId, false, "created_by", "common.createdby", "CREATED_BY", null, "$(created_by)", SDModuleUtil.getEntityID("user"), true, false, false, false, true, true, "Pick List"); //No I18N

        DynamicMetaDataUtil.addDynamicColumn(pkTable, "UPDATED_BY", "BIGINT", 19, null, true); //No I18N
        DynamicMetaDataUtil.addForeignKey(pkTable, refTable, "UPDATED_BY", refColumn, 1); //No I18N
        SDModuleUtil.addFieldAndMapping(dobj, pkTable, entityID, categoryId, false, "updated_by", "common.updatedby", "UPDATED_BY", null, "$(updated_by)", SDModuleUtil.getEntityID("user"), true, false, false, true, true, true, null); //No I18N

        // The time columns go into the batched query rather than being added immediately; they
        // only exist once alterTable runs below.
        DynamicMetaDataUtil.addDynamicColumnToQuery(pkTable, "CREATED_TIME", "BIGINT", 19, null, false, query); //No I18N
        SDModuleUtil.addFieldAndMapping(dobj, pkTable, entityID, categoryId, false, "created_time", "custom.created_time", "CREATED_TIME", "datetime", "$(created_time)", null, true, false, false, false, true, true, null); //No I18N

        DynamicMetaDataUtil.addDynamicColumnToQuery(pkTable, "UPDATED_TIME", "BIGINT", 19, null, true, query); //No I18N
        SDModuleUtil.addFieldAndMapping(dobj, pkTable, entityID, categoryId, false, "updated_time", "custom.updated_time", "UPDATED_TIME", "datetime", "$(updated_time)", null, true, false, false, true, true, true, null); //No I18N

        // Non-configuration modules track DELETED_TIME. Configuration modules instead get an
        // INACTIVE flag defaulting to false.
        if(entityType != CustomModuleConstants.CustomEntityType.CONFIGURATION) {
            DynamicMetaDataUtil.addDynamicColumnToQuery(pkTable, "DELETED_TIME", "BIGINT", 19, null, true, query); //No I18N
            SDModuleUtil.addFieldAndMapping(dobj, pkTable, entityID, categoryId, false, "deleted_time", "common.deleted_time", "DELETED_TIME", "datetime", null, null, false, false, false, true, true, true, null); //No I18N
        } else {
            DynamicMetaDataUtil.addDynamicColumnToQuery(pkTable, "INACTIVE", "BOOLEAN", 19, Boolean.FALSE, true, query); //No I18N
            SDModuleUtil.addFieldAndMapping(dobj, pkTable, entityID, categoryId, false, "inactive", "sdp.admin.listview.notfurtherusage", "INACTIVE", "boolean", "false", null, false, false, false, true, false, true, null); //No I18N
        }

        // Applies every column queued on query to the data table in one alteration.
        DataAccessUtil.getInstance().alterTable(query);

        // Links category and entity to the current data and multiselect tables, starting with 0
        // fields and a cap of 90.
        Row row = new Row("EntityCategoryConfig");
        row.set("CATEGORY_ID", categoryId);
        row.set("ENTITY_ID", entityID);
        row.set("CURRENT_TABLE", pkTable);
        row.set("CURRENT_MULTISELECT_TABLE",udfMultiSelect);
        row.set("TOTAL_FIELDS", 0);
        row.set("MAX_FIELDS", 90);

        dobj.addRow(row);
        // The history table names come from the EntityDefinition row that the parent's conversion
        // put in dobj.
        String historyTable = (String) dobj.getFirstValue("EntityDefinition", "HISTORY_TABLE");
        String historyDiffTable = (String) dobj.getFirstValue("EntityDefinition", "HISTORY_DIFF_TABLE");

        userEnt = Entity.getByName("user");
        refTable = userEnt.getIdentifierField().getTableName();
        refColumn = userEnt.getIdentifierField().getColumnName();

        if (entityType != CustomModuleConstants.CustomEntityType.CONFIGURATION && entityType != CustomModuleConstants.CustomEntityType.SUB_FORM) {
            // The diff table is created as a child of the history table, which is itself a child
            // of the data table, so they have to be created in this order.
            DynamicMetaDataUtil.createDynamicTable(historyTable, pkTable, "HISTORYID", Boolean.TRUE, null); //No I18N
            DynamicMetaDataUtil.createDynamicTable(historyDiffTable, historyTable, "HISTORYDIFFID", Boolean.TRUE, null); //No I18N

            query = new AlterTableQueryImpl(historyTable);
            DynamicMetaDataUtil.addDynamicColumnToQuery(historyTable, "OPERATION", "CHAR", 100, null, false, query); //No I18N
            DynamicMetaDataUtil.addDynamicColumnToQuery(historyTable, "OPERATIONTIME", "BIGINT", 19, null, false, query); //No I18N

            DynamicMetaDataUtil.addDynamicColumn(historyTable, "OPERATIONOWNERID", "BIGINT", 19, null, false);  //No I18N
            DynamicMetaDataUtil.addForeignKey(historyTable, refTable, "OPERATIONOWNERID", refColumn, 0); //No I18N

            Entity integkeyEnt = Entity.getByName("integration_key");
            String integkeyrefTable = integkeyEnt.getIdentifierField().getTableName();
            String integkeyrefColumn = integkeyEnt.getIdentifierField().getColumnName();

            DynamicMetaDataUtil.addDynamicColumn(historyTable, "INTEGRATIONKEYID", "BIGINT", 19, null, true);  //No I18N
            DynamicMetaDataUtil.addForeignKey(historyTable, integkeyrefTable, "INTEGRATIONKEYID", integkeyrefColumn, 0); //No I18N

            DynamicMetaDataUtil.addDynamicColumnToQuery(historyTable, "DESCRIPTION", "CHAR", -1, null, true, query); //No I18N
            // Unlike the data table, HELPDESKID here is always non-nullable and defaults to the
            // current helpdesk id, even when that id is negative.
            DynamicMetaDataUtil.addDynamicColumn(historyTable, "HELPDESKID", "BIGINT", 19, helpDeskId, false); //No I18N
            DynamicMetaDataUtil.addForeignKeyToQuery(historyTable, "HelpDeskDetails", "HELPDESKID", "ID", 1, query);
            DataAccessUtil.getInstance().alterTable(query);

            query = new AlterTableQueryImpl(historyDiffTable);
            DynamicMetaDataUtil.addDynamicColumnToQuery(historyDiffTable, "COLUMNNAME", "CHAR", 100, null, false, query); //No I18N
            DynamicMetaDataUtil.addDynamicColumnToQuery(historyDiffTable, "PREV_VALUE", "CHAR", -1, null, true, query); //No I18N
            DynamicMetaDataUtil.addDynamicColumnToQuery(historyDiffTable, "CURRENT_VALUE", "CHAR", -1, null, true, query); //No I18N
            DynamicMetaDataUtil.addDynamicColumnToQuery(historyDiffTable, "PREV_ENCRYPTED_VALUE", "SCHAR", -1, null, true, query);	//No I18N
            DynamicMetaDataUtil.addDynamicColumnToQuery(historyDiffTable, "CURRENT_ENCRYPTED_VALUE", "SCHAR", -1, null, true, query); //No I18N
            DynamicMetaDataUtil.addDynamicColumn(historyDiffTable, "HELPDESKID", "BIGINT", 19, helpDeskId, false); //No I18N
            DynamicMetaDataUtil.addForeignKeyToQuery(historyDiffTable, "HelpDeskDetails", "HELPDESKID", "ID", 1, query);

            // Applies the queued diff-table columns and its helpdesk foreign key.
            DataAccessUtil.getInstance().alterTable(query);
        }
    }

    @Override
    protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        // For edit operations, the permission flags all/add/edit/view/delete and the
        // style_properties and attributes fields are logged with both values cleared.
        if((operationName.contains("edit") && (fieldOrColumnName.equals("all") || fieldOrColumnName.equals("add") || fieldOrColumnName.equals("edit") || fieldOrColumnName.equals("view") || fieldOrColumnName.equals("delete") || fieldOrColumnName.equals("style_properties") || fieldOrColumnName.equals("attributes")))) {
            previousValue = null;
            currentValue = null;
        } else if ("tuple_properties".equals(fieldOrColumnName)) {
            // Only the limit key of tuple_properties is kept. For example, {"limit":5} is logged
            // as 5, and a missing key gives null.
            previousValue = previousValue != null ? new JSONObject(previousValue.toString()).opt("limit") : null;
            currentValue = currentValue != null ? new JSONObject(currentValue.toString()).opt("limit") : null;
        } else  if ("sections".equals(fieldOrColumnName) || "layout_section_add".equals(operationName) && "name".equals(fieldOrColumnName)) {
            // The section marker -1 is shown as Untitled in both values.
            previousValue = "-1".equals(previousValue) ? "Untitled" : previousValue;
            currentValue = "-1".equals(currentValue) ? "Untitled" : currentValue;
        } else if ("fields".equals(fieldOrColumnName)) {
            previousValue = null;
            currentValue = null;
        } else if ("entity_feature_add".equals(operationName) || "entity_feature_delete".equals(operationName) || "entity_feature_edit".equals(operationName)) {
            if ("entity_feature_edit".equals(operationName) && currentValue.toString().startsWith("{")) {
                return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
            }
            currentValue = "entity_feature_add".equals(operationName) || "entity_feature_edit".equals(operationName) ? SDPAPIUtil.getI18NString(SDFeatureEnum.valueOf(currentValue.toString().toUpperCase()).getDisplayName()) : null;
            previousValue = "entity_feature_add".equals(operationName) || "entity_feature_edit".equals(operationName) ? null : SDPAPIUtil.getI18NString(SDFeatureEnum.valueOf(previousValue.toString().toUpperCase()).getDisplayName());
        } else if("status".equals(fieldOrColumnName)){
            // Status values are stored as i18n keys and translated here, and null is kept as null.
            previousValue = previousValue==null?previousValue: SDPAPIUtil.getI18NString(previousValue.toString());
            currentValue = currentValue==null?currentValue: SDPAPIUtil.getI18NString(currentValue.toString());
        }
        return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
            return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
    }

    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String,Long> entityIDMap) throws Exception {
        if (operation.equals("layout_add") || (operation.equals("entity_operation_add") && (APIContext.getAPIRequest() instanceof APIRequest.SubApiRequest))) {
            return;
        } else if("entity_feature".equals(childEntity.getName())) {
            // The feature id comes from the child's EntityFeatureMapping row and is mapped to its
            // name through the feature name map, which must resolve to an SDFeatureEnum constant.
            Long featureId = childDO.getRow("EntityFeatureMapping").getLong("FEATURE_ID");
            BidiMap<Long, String> featureMap = SDConfigurationUtil.getFeatureNameMap();
            if (SDFeatureEnum.valueOf(featureMap.get(featureId).toUpperCase()).isInternal()) {
                return;
            }
        }
        else if("sub_entity".equals(childEntity.getName()) && "scheduled_timer".equals(childObj.getString("singular_name"))){
            return;
        }
        super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
    }

    @Override
    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String,Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        if (operationName.equals("sub_entity_edit") && !differingValues.isEmpty() && !childEntity.getName().equals("sub_entity_permission")
                && newdo.containsTable(childEntity.getIdentifierField().getTableName())) {
            differingValues.add(new FieldDiff("sub_entities", null, newdo.getFirstValue(childEntity.getIdentifierField().getTableName(), childEntity.getFieldByName("name").getColumnName())));
        }
        if(operationName.equals("entity_operation_edit")){
            differingValues.add(new FieldDiff("name", null, newdo.getFirstValue(childEntity.getIdentifierField().getTableName(), childEntity.getFieldByName("name").getColumnName())));

        }
        super.addHistoryForChildUpdate(parentId, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
    }

    /**
     * Outside the ESM directory only modules whose EntityDefinition.HELPDESKID is not null
     * qualify; in ESM the method returns null.
     */
    protected Criteria getCriteriaForHistoryRecords() {
        if (!MDHThreadLocal.isESMDirectory()) {
            return new Criteria(new Column("EntityDefinition", "HELPDESKID"), null, QueryConstants.NOT_EQUAL);
        }
        return null;
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)
            throws DataAccessException, Exception {
        if (!MDHThreadLocal.isESMDirectory()) {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CustomFunctionDetails"));
            subQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("CustomFunctionDetails", "MODULE_ID"), entityJSON.getId(), QueryConstants.EQUAL));
            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
            DerivedColumn col = new DerivedColumn("FUNCTIONID", subQuery);
            Criteria crit = new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), col, QueryConstants.IN);
            DataAccessUtil.getInstance().delete(crit);
            CanvasUtil.deleteModuleLayouts(entityJSON);
        }
        WorkFlowRuleUtil.deleteSDPActions(apiRequest, apiRequest.entityId);
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }
    
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        JSONObject toRet = super.transformHistoryJson(historyJson, rowData);
        String operation = (toRet.get("operation") instanceof String) ? toRet.getString("operation") : null;
        if(operation != null && historyOperationNames.containsKey(operation)) {
            JSONObject oper =  new JSONObject();
            oper.put("name",operation);
            oper.put("display_name", SDPAPIUtil.getI18NString(historyOperationNames.get(operation)) );
            toRet.put("operation",oper);
        }
        return toRet;
    }
    
    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        if (operation.equals(PUBLISH) || operation.equals(DRAFT) || operation.equals(RETIRE) || operation.equals(SUSPEND))
        {
         return "edit";   
        }
        else {
        return super.getOperationNameForHistory(entityObj,operation, entityIDMap);
        }
    }

    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws Exception
    {
        if(childEntity.getName().equals("entity_operation")){
            List<FieldDiff> historyDiffValues = new ArrayList<>();
            String key = "name";
            Object value = partialObj.get(key);
            Field field = childEntity.getFieldByName(key);
            String fieldOrColName = getColumnNameForHistoryDiff(field);
            if (value != null && JSONObject.NULL != value && field.getRefEntityName() != null) {
                value = getNameForReferEntity(value, field);
            }
            historyDiffValues.add(new FieldDiff(fieldOrColName, null, value));
            return historyDiffValues;
        }
        return super.getHistoryDiffValuesForChildOperation(childEntity,partialObj,childDO);
    }

	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {

		Criteria criteria = super.getHistoryScopeCriteria(navigationInfo);
		if (!MDHThreadLocal.isESMDirectory()) {
			if (criteria != null) {
				criteria = criteria.and(new Criteria(new Column(entity.getHistoryTable(), "HELPDESKID"), null, QueryConstants.NOT_EQUAL)); //No I18N
			} else {
				criteria = new Criteria(new Column(entity.getHistoryTable(), "HELPDESKID"), null, QueryConstants.NOT_EQUAL); //No I18N
			}
		}
		return criteria;
	}

    /**
     * Collects the distinct category ids of sub-entity and sub-form modules that are either in the
     * fixed name list or in the custom_module category. On MSP/SCP without IS_WL_ENABLED_IN_CM,
     * base_worklog is left out of the list. The contains check keeps each id once, in first-seen
     * order.
     */
    protected List<Long> getSubEntitiesCategoryIds(SDModule moduleDetail) {
        List<Long> categoryIds = new ArrayList<Long>();
        List<String> moduleNames = null;
        if(ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_WL_ENABLED_IN_CM) {
            moduleNames  = Arrays.asList("base_task", "comment", "attachment", "cm_reminder", "cm_notification", "checklist"); // No I18n
        } else
        {
            moduleNames  = Arrays.asList("base_task", "comment", "attachment", "cm_reminder", "cm_notification", "base_worklog", "checklist"); // No I18n
        }
        Predicate<SDModule> predicate = m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_ENTITY||
                m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM;
        List<SDModule> allModuleListByPredicate = SDModuleUtil.getAllModuleListByPredicate(predicate);
        for (SDModule sdModuleDetail : allModuleListByPredicate) {
            if (!categoryIds.contains(sdModuleDetail.getCategoryId()) && (moduleNames.contains(sdModuleDetail.getName())
                     || sdModuleDetail.getCategoryName().equals("custom_module")  )) {
                categoryIds.add(sdModuleDetail.getCategoryId());
            }
        }
        return categoryIds;
    }

    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        SelectQuery query = getSelectQueryForEntityGet(id);
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        if (entity.getPersonalityName() == null) {
            fillDOForCollectionFields(dobj, id);
        }
        return dobj;
    }
}
