/*
 * Serves the API entity for file attachments: it edits and links attachment records to parent
 * entities, controls download access, streams single files or zips every attachment of a parent,
 * and reports upload settings. Edits load all targeted attachment rows once, check each against
 * its parent, and collect new parent links in a request transient list that is written in bulk
 * after the main update. Attachments removed from a parent's reference field are soft-deleted
 * through the ISDELETED flag, and every select query here filters on that flag. History changes
 * are reduced to the association flag and are passed to the parent entity's history rather than
 * recorded on the attachment.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.AttachmentSettingsUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the SDeskAttachment table's IS_ENTITY_ASSOCIATED, ISDELETED, ATTACHEDBY and MODULE
 * columns. An attachment starts unassociated, owned by its uploader, and becomes associated once
 * it is linked to a parent record.
 */
public class AttachmentHandler extends DefaultEntityHandler {
    private static final Logger LOGGER = Logger.getLogger(AttachmentHandler.class.getName());

    public AttachmentHandler(Entity entity) {
        super(entity);
    }

    /**
     * The Resources to ResourceAttachment mapping uses the fixed column RESOURCEID as its parent
     * key. Every other table pair gets the column that the inherited lookup resolves.
     */
    public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
        if ("Resources".equals(parentTable) && "ResourceAttachment".equals(childTable)) {
            return "RESOURCEID";
        }
        return super.getParentColumnName(identifierField, parentTable, childTable);
    }

    /**
     * Edits one or more attachments inside a single transaction. Input bean i is paired with id i,
     * so bulk input must list beans in the same order as the ids. Errors are recorded in the
     * response messages instead of being thrown. The transaction commits only if every id, and
     * every sub-request for that id, succeeds.
     */
    public void edit(APIRequest apiRequest) {
        NavigationInfo originalNavInfo = apiRequest.navigationInfo;
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        EntityBeanObject[] entityJSONArr = null;
        if (apiRequest.isBulkOperation()) {
            entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
        } else {
            entityJSONArr = new EntityBeanObject[]{apiRequest.inputData.getBeanObjectInInput()};
        } 
        EntityMessages messages = new EntityMessages();
        // This map is replaced on each loop pass by one built from that attachment's own
        // navigation info.
        Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
        Long[] ids = getInputIds(apiRequest);
        try {
            DataObject updateDO = DataAccessUtil.getInstance().constructDataObject();
            // All targeted rows are fetched in one query up front, and each pass then slices out
            // its own row. An empty result means none of the ids exist.
            DataObject attachmentDob = AttachmentUtil.getInstance().getSDeskAttachmentAsDO(new ArrayList<>(Arrays.asList(ids)));
            if (attachmentDob.isEmpty()) {
                throw new SDPAPIException(4001, this.entity.getIdentifierField().getName());
            } 
            ArrayList<Long> idsToBeAssociated = new ArrayList<>();
            // updateDOForEdit appends to this list each attachment that gains its first parent
            // link. The list is then flagged as associated in one query after the main update.
            apiRequest.setTransientValue("idsToBeAssociated", idsToBeAssociated);
            apiRequest.beginTxn();
            for (int i = 0; i < ids.length; i++) {
                Long id = null;
                id = ids[i];
                // A bulk array shorter than the id list would fail here with an index error before
                // the null check runs.
                EntityBeanObject entityBeanObj = entityJSONArr[i];
                if (entityBeanObj == null)
                    throw new SDPAPIException(4012, this.entity.getName());
                DataObject newDO = null;
                apiRequest.inputData.setCurrentBeanObject(entityBeanObj);
                Criteria c = new Criteria(new Column("SDeskAttachment", "ATTACHMENTID"), id, QueryConstants.EQUAL);
                // Even when the bulk load found some ids, each id is checked again, so one unknown
                // id fails the whole batch with 4001.
                DataObject oldDO = attachmentDob.getDataObject("SDeskAttachment", c);
                if (oldDO.isEmpty()) {
                    throw new SDPAPIException(4001, this.entity.getIdentifierField().getName());
                } 
                navigationInfo = modifyNavigationInfo(id, originalNavInfo);
                apiRequest.navigationInfo = navigationInfo;
                entityIDMap = APIFrameworkUtil.getEntityIDMap(navigationInfo);
                entityIDMap.put(this.entity.getName(), id);
                // The old row is cloned so that oldDO stays untouched as the source for the old
                // bean, while newDO collects the changes.
                newDO = (DataObject)oldDO.clone();
                EntityBeanObject oldBean = convertToJSON(apiRequest, oldDO);
                // withChanges is the stored state overlaid with the request input, and it is what
                // updateDOForEdit and the response see. oldBean is frozen so the authorization and
                // diff steps cannot change it.
                EntityBeanObject withChanges = (EntityBeanObject)oldBean.clone();
                withChanges.merge(entityBeanObj);
                oldBean.markreadonly(true);
                AuthInfo authInfo = apiRequest.authInfo;
                if (authInfo == null) {
                    authInfo = new AuthInfo(this.entity, EntityOperation.UPDATE, oldBean);
                    authInfo.referringField = (apiRequest.navigationInfo != null) ? apiRequest.navigationInfo.getRefField() : null;
                    apiRequest.authInfo = authInfo;
                } 
                entityBeanObj.setId(id);
                authInfo.oldBean = oldBean;
                authInfo.parentInfo = apiRequest.navigationInfo;
                // Imports skip the permission check, and every other request must pass
                // isAuthorized for this attachment.
                if (!apiRequest.requestPolicy.isImport && !isAuthorized(authInfo, null, entityBeanObj, apiRequest))
                    throw new SDPAPIException(4002); 
                apiRequest.inputData.setCurrentBeanObject(withChanges);
                updateDOForEdit(apiRequest, newDO);
                // The diff is taken after updateDOForEdit, so a first-time association set there
                // shows up as is_entity_associated changing to true.
                List<FieldDiff> diffForHistory = getDiff(oldBean, apiRequest.inputData.getCurrentBeanObject(), "edit", navigationInfo);
                propagateHistoryToParent(id, "edit", null, newDO, navigationInfo, diffForHistory, null, entityIDMap, null);
                // Changes are only merged here. Nothing is written until the single update after
                // the loop, so a failure on a later id leaves the earlier ids unwritten too.
                updateDO.merge(newDO);
                if (!apiRequest.isSubRequest())
                    apiRequest.er.setData(withChanges); 
                if (apiRequest.subRequest != null)
                    for (APIRequest.SubApiRequest re : apiRequest.subRequest) {
                        if (re.parentField != null) {
                            re.navigationInfo = new NavigationInfo(this.entity, id, re.parentField, apiRequest.navigationInfo);
                        } 
                        re.reqPath = APIFrameworkUtil.getPath(re);
                        APIHandler handler = re.entity.getHandlerInstance();
                        handler.handleAPICall(re);
                        if (re.er.getFinalStatus() == MessageType.FAILED) {
                            if (re.parentField != null)
                                throw new SDPAPIException(4001, re.parentField.getName()); 
                            throw new SDPAPIException(4004);
                        } 
                    }  
                // Sub-requests are cleared so that the next id in a bulk edit does not run them
                // again.
                apiRequest.subRequest = null;
            } 
            // The merged rows, including any new mapping rows, go to the database first. Only then
            // are the newly linked attachments flagged as associated.
            DataAccessUtil.getInstance().update(updateDO);
            UpdateQueryForAttachments(idsToBeAssociated);
            apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, null, null, null, messages));
            apiRequest.commitTxn();
        } catch (Exception apiex) {
            messages.addFailure(apiex);
            if (apiex instanceof SDPAPIException) {
                if (((SDPAPIException)apiex).getErrorCode() == 1) {
                    LOGGER.log(Level.FINER, "STOP_AND_CONSUME_EXECUTION thrown for entity: {0}", apiRequest.entity.getName());
                    return;
                } 
                if (((SDPAPIException)apiex).getErrorCode() == 4510) {
                    LOGGER.log(Level.FINER, "ABORT thrown for entity: {0}", apiRequest.entity.getName());
                    return;
                } 
                return;
            } 
            LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
        } finally {
            // Runs on success and on failure alike, so collected messages always reach the
            // response and the transaction is always ended.
            apiRequest.er.addMessages(messages);
            apiRequest.endTxn();
        } 
    }

    /**
     * Sets IS_ENTITY_ASSOCIATED to true for all the given attachment ids in one IN query. An empty
     * list issues no query.
     */
    private void UpdateQueryForAttachments(ArrayList<Long> ids) throws Exception {
        if (ids.isEmpty()) {
            return;
        } 
        UpdateQuery uq = new UpdateQueryImpl("SDeskAttachment");
        uq.setUpdateColumn("IS_ENTITY_ASSOCIATED", Boolean.valueOf(true));
        uq.setCriteria(new Criteria(new Column("SDeskAttachment", "ATTACHMENTID"), ids.toArray(), QueryConstants.IN));
        DataAccessUtil.getInstance().update(uq);
    }

    /**
     * Sub-requests are always allowed, since the parent request was already authorized. Downloads,
     * and GETs marked NonLoginDownload, have their own rules. Any other case goes to the inherited
     * role check.
     */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (apiRequest.isSubRequest())
            return true; 
        if ("download".equals(apiRequest.convenienceOperationName) || (apiRequest.operation == EntityOperation.GET && apiRequest.getTransientValue("NonLoginDownload") != null)) {
            // With no parent in the path, only the uploader may download. The attachment's
            // attached_by id must equal the caller's user id, and a null bean is refused.
            if (apiRequest.navigationInfo.getParentId() == null) {
                if (eob != null && apiRequest.userId.equals(Long.valueOf(eob.getJSONObject("attached_by").getLong("id"))))
                    return true; 
                return false;
            } 
            Map input = apiRequest.inputData.getParams();
            // Query parameters map to string arrays, so only the first value of "key" is used.
            String key = (input != null && input.containsKey("key")) ? ((String[])input.get("key"))[0] : null;
            if (StringUtils.isNotEmpty(key) || apiRequest.getTransientValue("NonLoginDownload") != null) {
                // A non-empty key must be a valid token for this navigation path. Without a key,
                // the NonLoginDownload marker alone lets the request go on to the parent check.
                boolean authorized = StringUtils.isNotEmpty(key) ? InlineImageUtil.getInstance().isValidToken(key, apiRequest.navigationInfo) : true;
                if (authorized) {
                    // The parent check is built from the parent navigation. It uses the auth
                    // info's parentInfo if set, or the request's own navigation when this is not a
                    // child operation.
                    NavigationInfo navigationInfo = (info.parentInfo != null) ? info.parentInfo : (!info.childOperation ? apiRequest.navigationInfo : null);
                    AuthInfo authInfo = new AuthInfo(navigationInfo.getParentEntity(), info.originalEntityOperation, info.isFromLinks());
                    authInfo.childOperation = true;
                    authInfo.parentInfo = navigationInfo.getGrandParentInfo();
                    authInfo.referringField = info.referringField;
                    EntityBeanObject parentBean = EntityBeanUtil.getTempObject(navigationInfo.getParentEntity(), navigationInfo.getParentId());
                    DefaultEntityHandler handler = (DefaultEntityHandler)apiRequest.navigationInfo.getParentEntity().getHandlerInstance();
                    // Access to the file is then decided by the parent entity's handler, acting on
                    // a temporary bean of the parent record.
                    authorized = handler.isAuthorizedForNonLoginAttachment(authInfo, parentBean, apiRequest);
                } 
                return authorized;
            } 
        } 
        // Also reached by download requests that carry neither a key nor the NonLoginDownload
        // marker.
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    /**
     * Checks or creates the link between the attachment being edited and the parent in the request
     * path. It also records first-time associations for the bulk flag update in edit.
     */
    protected void updateDOForEdit(APIRequest apiRequest, DataObject attachDO) throws Exception {
        EntityBeanObject attachmentBean = apiRequest.inputData.getCurrentBeanObject();
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        Field referField = navigationInfo.getRefField();
        boolean isSubRequest = apiRequest.isSubRequest();
        // Already associated attachments may only be edited through the parent they belong to.
        // Unassociated ones are linked to the current parent.
        Boolean isEntityAssociated = attachDO.getFirstRow("SDeskAttachment").getBoolean("IS_ENTITY_ASSOCIATED");
        if (isEntityAssociated.booleanValue()) {
            EntityBeanObject parentBean = null;
            if (isSubRequest) {
                APIRequest parentRequest = ((APIRequest.SubApiRequest)apiRequest).getParentRequest();
                // A sub-request under a parent that is still being added cannot point at an
                // existing associated attachment, because that parent has no stored links yet.
                if (parentRequest.operation == EntityOperation.ADD)
                    throw new SDPAPIException(4001, "id"); 
                parentBean = parentRequest.authInfo.oldBean;
            } else {
                parentBean = (EntityBeanObject)apiRequest.getTransientValue("parentBean");
            } 
            if (!AttachmentUtil.getInstance().isAssociatedToParent(attachmentBean.getId(), parentBean, referField))
                throw new SDPAPIException(4001, "id"); 
        } else {
            // Validates that the attachment may be linked to this parent by the current user, then
            // marks the bean as associated. The database flag itself is written later, by the
            // caller's bulk update.
            AttachmentUtil.getInstance().isValidAssociation(navigationInfo, attachmentBean, apiRequest.userId);
            attachmentBean.put("is_entity_associated", Boolean.TRUE);
            ArrayList<Long> idsToBeAssociated = (ArrayList<Long>)apiRequest.getTransientValue("idsToBeAssociated");
            idsToBeAssociated.add(attachmentBean.getId());
            // The mapping row is only added for a top-level edit or when the parent is being
            // updated. Dynamic reference fields have no mapping table, so they get no row.
            if (!isSubRequest || ((APIRequest.SubApiRequest)apiRequest).getParentRequest().operation == EntityOperation.UPDATE)
                if (!referField.isDynamicField()) {
                    String tableName = referField.getTableName();
                    String columnName = referField.getColumnName();
                    Long parentEntityId = navigationInfo.getParentId();
                    String parentTable = navigationInfo.getParentEntity().getIdentifierField().getTableName();
                    Row attachmentRow = attachDO.getFirstRow("SDeskAttachment");
                    Row associationRow = new Row(tableName);
                    // The new row holds the parent's key columns plus the attachment id. It is
                    // added to attachDO, so edit's single update inserts it with the other
                    // changes.
                    APIFrameworkUtil.setIDValuesInRow(parentTable, tableName, parentEntityId, associationRow, referField);
                    associationRow.set(columnName, attachmentRow.get("ATTACHMENTID"));
                    attachDO.addRow(associationRow);
                }  
        } 
        ServiceDeskUtil.getInstance();
        // In this class allowAttachmentUpdate returns false, so the inherited field update runs
        // only in a subclass that overrides it, and only in MSP or SCP mode.
        if (ServiceDeskUtil.isMSPOrSCP() && allowAttachmentUpdate(apiRequest).booleanValue())
            super.updateDOForEdit(apiRequest, attachDO); 
    }

    /**
     * Handles the "download" and "get_config" custom operations, and passes every other operation
     * to the inherited handler.
     */
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        if ("download".equals(apiRequest.convenienceOperationName)) {
            AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(this.entity, EntityOperation.GET, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
            EntityBeanObject entityBeanObject = null;
            // With an id, the stored attachment is loaded so isAuthorized can check its uploader.
            // Without an id the bean stays null and the request means download all attachments of
            // the parent.
            if (apiRequest.entityId != null)
                entityBeanObject = get(apiRequest.entityId); 
            if (!isAuthorized(authInfo, null, entityBeanObject, apiRequest))
                throw new SDPAPIException(4002); 
            FileResponse fileResponse = new FileResponse(this.entity.getName());
            if (apiRequest.entityId == null && entityBeanObject == null) {
                // Bulk download is limited to the product's own client, and other callers get
                // 4007. The request's skipAuthorization flag is set before the listing below.
                if (!SDPAPIUtil.isRequestFromOurOwnClient(apiRequest))
                    throw new SDPAPIException(4007); 
                apiRequest.requestPolicy.skipAuthorization = true;
                JSONArray existingAttachments = new JSONArray();
                int startIndex = 1;
                boolean hasMoreRows = true;
                ListInfo li = new ListInfo();
                li.setRowCount(100);
                li.setStartIndex(startIndex);
                // Pages through the parent's attachments 100 at a time until list_info reports no
                // more rows. For example, 250 attachments are read at start indexes 1, 101 and
                // 201.
                while (hasMoreRows) {
                    String fieldName = apiRequest.navigationInfo.getRefField().getName();
                    ListResponse attachmentList = getList(li, apiRequest);
                    // The list result is keyed by the parent's reference field name, so that array
                    // holds this page's attachments.
                    JSONArray data = attachmentList.getResultJSON(EntityOperation.GET).getJSONArray(fieldName);
                    for (Object attachmentObj : data)
                        existingAttachments.put(attachmentObj); 
                    startIndex += 100;
                    li.setStartIndex(startIndex);
                    hasMoreRows = attachmentList.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
                } 
                if (existingAttachments.length() > 0) {
                    // The zip is named from the parent entity name, the parent id and the current
                    // time in milliseconds. It is created next to the temp folder rather than
                    // inside it, so it survives the folder's deletion.
                    String zipFileName = apiRequest.navigationInfo.getParentEntity().getName() + "_" + apiRequest.navigationInfo.getParentId() + "_" + System.currentTimeMillis() + ".zip";
                    String tempFolderPath = AttachmentUtil.getInstance().getUniqueAttachmentTempDirectory();
                    File tempFolder = new File(tempFolderPath);
                    File zipFile = new File(tempFolder.getParentFile().getPath() + File.separator + zipFileName);
                    tempFolder.mkdirs();
                    try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
                        List<String> fileNameList = new ArrayList<>();
                        for (int index = 0; index < existingAttachments.length(); index++) {
                            JSONObject attachment = existingAttachments.getJSONObject(index);
                            String absolutePath = AttachmentUtil.getInstance().getAbsolutePath(attachment.getString("path"));
                            String attachmentName = attachment.getString("name");
                            // The stored display name becomes a path inside the temp folder.
                            // resolveInFolder rejects names that would land anywhere else.
                            File file = resolveInFolder(tempFolderPath, attachmentName);
                            Boolean isSecureFile = Boolean.valueOf(false);
                            // Password-protected stored files are unzipped into the temp folder
                            // with the attachment's authentication id. Other files are copied as
                            // they are, replacing any earlier temp file with the same name.
                            if (AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(absolutePath)) {
                                isSecureFile = Boolean.valueOf(AttachmentUtil.getInstance().unzipEncryptedFile(absolutePath, Long.valueOf(attachment.optLong("authentication_id")), tempFolderPath, attachmentName));
                            } else {
                                Files.copy((new File(absolutePath)).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                isSecureFile = Boolean.valueOf(true);
                            } 
                            String fileName = file.getName();
                            // Duplicate names inside the zip get the attachment id appended
                            if (fileNameList.contains(file.getName())) {
                                // Only the first use of a name is recorded in fileNameList. For
                                // example, a second "report.pdf" with id 42 becomes
                                // "report_42.pdf", and a second "README" with id 7 becomes
                                // "README_7".
                                int indexOfDot = fileName.lastIndexOf(".");
                                if (indexOfDot < 0) {
                                    fileName = fileName + "_" + String.valueOf(attachment.get("id"));
                                } else {
                                    String extension = fileName.substring(indexOfDot + 1);
                                    String name = fileName.substring(0, indexOfDot);
                                    fileName = name + "_" + String.valueOf(attachment.get("id")) + "." + extension;
                                }
                            } else {
                                fileNameList.add(fileName);
                            } 
                            // Each file is written into the zip right after it is prepared, so a
                            // later attachment that overwrites the same temp file does not change
                            // entries already written.
                            AttachmentUtil.getInstance().addToZipFile(zipOutputStream, fileName, file, isSecureFile.booleanValue());
                        } 
                    } finally {
                        // The temp folder is removed whether or not zipping succeeded. The zip
                        // itself stays until the response has sent it.
                        AttachmentUtil.getInstance().deleteAttachmentFile(tempFolderPath);
                    } 
                    fileResponse.setFileName(zipFileName);
                    fileResponse.setFilePath(zipFile.getPath());
                    // Marks the zip for deletion once the file response has been handled.
                    fileResponse.setToDelete(true);
                    return new APIResult(fileResponse);
                } 
                // A parent with no attachments gets a success message saying none are available,
                // instead of an empty zip.
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(this.entity.getName());
                EntityMessages entityMessages = new EntityMessages();
                entityMessages.addLocalizedMesasge(MessageType.SUCCESS, ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(APICodes.CodeEnum.NO_ATTACHMENT_AVAILABLE
                            .getCode()));
                er.addMessages(entityMessages);
                return new APIResult(er);
            } 
            // The single-file response carries the stored name, the absolute storage path and the
            // authentication id. The mode=view parameter asks for an inline preview.
            fileResponse.setFileName(entityBeanObject.getString("name"));
            fileResponse.setFilePath(AttachmentUtil.getInstance().getAbsolutePath(entityBeanObject.getString("path")));
            fileResponse.setAuthenticationID(entityBeanObject.optLong("authentication_id"));
            if (apiRequest.inputData.getParams() != null && apiRequest.inputData.getParams().containsKey("mode") && "view".equals(apiRequest.inputData.getParams().get("mode")[0]))
                fileResponse.setPreview(true); 
            return new APIResult(fileResponse);
        } 
        // Returns the upload settings to the product's own client only, and other callers get
        // 4002. Size, filter and tuple limit are filled in only when the session has a logged-in
        // user and the request has a navigation path.
        if ("get_config".equals(apiRequest.convenienceOperationName)) {
            if (!SDPAPIUtil.isRequestFromOurOwnClient(apiRequest))
                throw new SDPAPIException(4002); 
            EntityOrRelationshipResponse er = null;
            JSONObject jObj = new JSONObject();
            if (SecurityUtil.getCurrentRequest().getSession().getAttribute("LoggedUserId") != null && apiRequest.navigationInfo != null) {
                String type = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("BlackList_Or_WhiteList");
                // Maps the stored list mode to a label. A null or empty value gives "All Files",
                // WHITELIST in any case gives "Include", and any other value gives "Exclude".
                type = (type != null && !type.equalsIgnoreCase("")) ? (type.equalsIgnoreCase("WHITELIST") ? "Include" : "Exclude") : "All Files";
                String fileExtensions = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileExtensions");
                jObj.put("attachment_size", GlobalConfigUtil.getInstance().getGlobalConfigValue("AttachmentSize", "FileAttachment"));
                jObj.put("filter_type", type);
                if (fileExtensions != null && !fileExtensions.isEmpty()) {
                    // The comma-separated extension setting is sent as a JSON array, and an empty
                    // array is sent when it is unset.
                    jObj.put("extensions", (Object[])fileExtensions.split(","));
                } else {
                    jObj.put("extensions", (Object[])new String[0]);
                } 
                Field refField = apiRequest.navigationInfo.getRefField();
                List<TupleProperty> tuplePropertiesList = refField.getTuplePropertyList();
                // A single-valued reference field allows one attachment. A collection uses its
                // first tuple property's maximum, or the limit for unassociated files when it has
                // none.
                if (!refField.isCollection()) {
                    jObj.put("tuple_limit", 1);
                } else if (tuplePropertiesList != null && !tuplePropertiesList.isEmpty()) {
                    jObj.put("tuple_limit", tuplePropertiesList.get(0).getMaximumLimit());
                } else {
                    jObj.put("tuple_limit", AttachmentAPIUtil.getUnassociatedFileTupleLimit());
                } 
            } 
            String previewEnabledExtensions = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("previewEnabledExtensions");
            if (previewEnabledExtensions != null && !previewEnabledExtensions.isEmpty()) {
                JSONObject previewMap = AttachmentSettingsUtil.getPreviewSupportedExtensions();
                // The setting is split on commas, trimmed, and stripped of blank entries. For
                // example, "pdf, png,,txt" gives {pdf, png, txt}, and the map of preview-supported
                // extensions is cut down to those keys.
                Set<String> enabledExtensions = Arrays.<String>stream(previewEnabledExtensions.split(",")).<String>map(String::trim)
                    .<String>filter(s -> !s.isEmpty()).collect(Collectors.toSet());
                previewMap.keySet().retainAll(enabledExtensions);
                jObj.put("preview_enabled_extensions", previewMap);
            } else {
                jObj.put("preview_enabled_extensions", new JSONObject());
            } 
            er = new EntityOrRelationshipResponse("attachment_settings");
            er.setData(jObj);
            // The ETag is computed from the built settings object and tied to the attachment and
            // global config tables.
            er.setETag(ETagStore.getETag(jObj, this.entity.getName(), null, apiRequest.convenienceOperationName, Arrays.asList(new String[] { "AttachmentConfig", "GlobalConfig" })));
            return new APIResult(er);
        } 
        return super.handleOperation(apiRequest);
    }

    /**
     * Both paths are made canonical, which resolves "..", links and separators. The target is
     * accepted only if its direct parent is the folder itself, otherwise it fails with 4001. For
     * example, "a.txt" is accepted, while "../a.txt" or "sub/a.txt" is rejected.
     */
    private static File resolveInFolder(String folderPath, String name) throws Exception {
        File folder = new File(folderPath).getCanonicalFile();
        File target = new File(folder, name).getCanonicalFile();
        if (!folder.equals(target.getParentFile())) {
            throw new SDPAPIException(4001, "name");
        }
        return target;
    }

    /**
     * The only change tracked is the is_entity_associated flag. It is read from the first row of
     * each data object, and a null on either side yields no diffs.
     */
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> historyDiffValues = new ArrayList<>();
        if (olddo == null || newdo == null) {
            return historyDiffValues;
        } 
        Field field = EntityFields.getFieldByName(this.entity, "is_entity_associated");
        Boolean oldVal = (Boolean)olddo.getFirstValue(field.getTableName(), field.getColumnName());
        Boolean newVal = (Boolean)newdo.getFirstValue(field.getTableName(), field.getColumnName());
        if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field))
            historyDiffValues.add(new FieldDiff(field.getName(), oldVal, newVal)); 
        return historyDiffValues;
    }

    /**
     * Used by edit for history. It returns a diff only for non-delete operations when this entity
     * or the parent in the path keeps history, and only if both beans exist and the association
     * flag changed.
     */
    private List<FieldDiff> getDiff(EntityBeanObject oldbean, EntityBeanObject newbean, String operation, NavigationInfo info) throws Exception {
        List<FieldDiff> historyDiffValues = new ArrayList<>();
        if (!operation.equals("delete") && (
            this.entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded())) && oldbean != null && newbean != null) {
            Field field = EntityFields.getFieldByName(this.entity, "is_entity_associated");
            Boolean oldVal = oldbean.getBoolean(field.getName());
            Boolean newVal = newbean.getBoolean(field.getName());
            if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field))
                historyDiffValues.add(new FieldDiff(field.getName(), oldVal, newVal)); 
        } 
        return historyDiffValues;
    }

    /**
     * Builds the reduced view of an attachment shown in parent history, holding its identifier and
     * name. A field whose table is missing from the data object is left out.
     */
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
        EntityBeanObject partialObject = EntityBeanObject.getNewBeanObject(this.entity);
        List<Field> partialFields = new ArrayList<>();
        partialFields.add(this.entity.getIdentifierField());
        partialFields.add(this.entity.getFieldByName("name"));
        for (Field field : partialFields) {
            if (newdo.containsTable(field.getTableName())) {
                Object val = newdo.getFirstValue(field.getTableName(), field.getColumnName());
                partialObject.put(field, val);
            } 
        } 
        return partialObject;
    }

    /**
     * Routes attachment history to the parent and never records it on the attachment itself.
     * Dynamic reference fields record nothing. Parents with a history field get the change through
     * their own handler's pre-hook.
     */
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        if (info != null) {
            if (info.getRefField() != null && info.getRefField().isDynamicField()) {
                return;
            } 
            Entity parentEntity = info.getParentEntity();
            Field parentHistoryField = EntityFields.getFieldByName(parentEntity, parentEntity.getHistoryField());
            // A partial view of the attachment is built for edits only when there are diffs and
            // none was passed in. Without diffs, partialObj stays null, and the inherited call
            // below is then skipped.
            if (operation.equals("edit") && partialObj == null && historyDiffValues != null && !historyDiffValues.isEmpty()) {
                partialObj = getPartialFieldsForParentHistory(childDO);
            } 
            if (parentHistoryField != null) {
                ((DefaultEntityHandler)parentEntity.getHandlerInstance()).preHookForChildHistory(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
                return;
            } 
        } 
        // Parents without a history field record an edited attachment as an added one, which is
        // how a first-time association appears there.
        if (operation.equals("edit")) {
            operation = "add";
        }
        if (info != null && info.getParentId() != null && partialObj != null) {
            super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
        }
    }

    /**
     * Overrides the inherited delete handling with an empty body.
     */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {}

    /**
     * Every list query for this entity hides soft-deleted attachments by adding ISDELETED = false
     * to the existing criteria.
     */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        Criteria criteria = query.getCriteria();
        criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
        query.setCriteria(criteria);
    }

    /**
     * Single-record fetches apply the same ISDELETED = false filter, so a soft-deleted id is
     * treated like a missing one.
     */
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery query = super.getSelectQueryForEntityGet(id);
        Criteria criteria = query.getCriteria();
        criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
        query.setCriteria(criteria);
        return query;
    }

    /**
     * Returns false here, which keeps the inherited field update in updateDOForEdit switched off.
     * Subclasses can override it to turn that update on.
     */
    protected Boolean allowAttachmentUpdate(APIRequest apiRequest) throws Exception {
        return Boolean.valueOf(false);
    }

    /**
     * Limits the attachments offered for a reference field to those not yet linked to any parent,
     * uploaded by the current user, and in the module of the referring entity. This is then merged
     * into the caller's criteria.
     */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SDeskAttachment", "IS_ENTITY_ASSOCIATED"), Boolean.valueOf(false), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHEDBY"), apiRequest.userId, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("SDeskAttachment", "MODULE"), AttachmentAPIUtil.getModuleName(referringEntity, apiRequest.navigationInfo), QueryConstants.EQUAL));
        return SDPAPIUtil.mergeCriteria(crit, criteria);
    }

    /**
     * Runs when a parent's attachment reference changes. It diffs the old and new attachment ids,
     * soft-deletes the removed ones and flags the added ones as associated. For example, old
     * {1,2,3} and new {2,4} delete {1,3} and associate {4}.
     */
    public void modifyReferEntityData(Field field, Object oldValue, Object newValue, DataObject dataObject) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        Set<Long> oldIds = new HashSet<>();
        Set<Long> newIds = new HashSet<>();
        // Collection values are read as JSON arrays of objects with an "id". Single values can be
        // a JSON object with an "id" or a bare Long. Any other type contributes no ids.
        if (field.isCollection()) {
            if (oldValue instanceof JSONArray) {
                JSONArray oldArray = (JSONArray)oldValue;
                int len = oldArray.length();
                for (int i = 0; i < len; i++) {
                    oldIds.add(Long.valueOf(oldArray.getJSONObject(i).getLong("id")));
                }
            } 
            if (newValue instanceof JSONArray) {
                JSONArray newArray = (JSONArray)newValue;
                int len = newArray.length();
                for (int i = 0; i < len; i++) {
                    newIds.add(Long.valueOf(newArray.getJSONObject(i).getLong("id")));
                }
            } 
        } else {
            if (oldValue instanceof JSONObject) {
                oldIds.add(Long.valueOf(((JSONObject)oldValue).getLong("id")));
            } else if (oldValue instanceof Long) {
                oldIds.add((Long)oldValue);
            } 
            if (newValue instanceof JSONObject) {
                newIds.add(Long.valueOf(((JSONObject)newValue).getLong("id")));
            } else if (newValue instanceof Long) {
                newIds.add((Long)newValue);
            } 
        } 
        // Ids present in both sets are unchanged. Removing them leaves oldIds as the detached
        // attachments and newIds as the newly attached ones.
        ArrayList<Long> existingIds = (ArrayList<Long>)CollectionUtils.retainAll(oldIds, newIds);
        oldIds.removeAll(existingIds);
        newIds.removeAll(existingIds);
        updateAttachments(oldIds, newIds);
        // The follow-up event is DELETE when nothing was added and ADD otherwise, so a change that
        // both adds and removes is reported as ADD.
        AttachmentAPIUtil.afterDBEventHandling(apiRequest.entity, null, apiRequest.inputData.getCurrentBeanObject(), newIds.isEmpty() ? EntityOperation.DELETE : EntityOperation.ADD, dataObject, null);
    }

    /**
     * Replaces the raw attachmentsize byte count in each partial record with a structured "size"
     * object. The raw key is always removed, so a zero or missing size leaves no size field at
     * all.
     */
    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
        JSONArray jsonArray = super.getPartialData(valArr, fieldName);
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject attachmentObj = jsonArray.getJSONObject(i);
            Long size = Long.valueOf(attachmentObj.optLong("attachmentsize"));
            if (size.longValue() != 0L) {
                JSONObject sizeJSON = AttachmentUtil.getInstance().getAttachmentSizeJSON(size);
                attachmentObj.put("size", sizeJSON);
            } 
            attachmentObj.remove("attachmentsize");
        } 
        return jsonArray;
    }

    /**
     * Standalone reference fields, or a null field, use the inherited relationship criteria. Other
     * fields read attachments through a mapping table, which is joined in once if the query lacks
     * it.
     */
    public Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
        if (referringField == null || referringField.isStandaloneCRUD()) {
            return super.getCriteriaForRelationship(sq, referringEntity, referringEntityId, referringField);
        }
        Criteria crit = null;
        try {
            List selTableList = sq.getTableList();
            if (referringField.getTableName() != null & !selTableList.contains(Table.getTable(referringField.getTableName()))) {
                Field identifierField = EntityFields.getIdentifierField(this.entity);
                Join join = new Join(identifierField.getTableName(), referringField.getTableName(), new String[] { identifierField.getColumnName() }, new String[] { referringField.getColumnName() }, Join.INNER_JOIN);
                sq.addJoin(join);
            } 
            // The parent column in the mapping table comes from the parent handler when it is a
            // PreDefaultEntityHandler, and from the metadata lookup otherwise. Without a parent
            // id, the join is still added but null is returned as the criteria.
            if (referringEntityId != null) {
                String referringEntityMainTable = EntityFields.getIdentifierField(referringEntity).getTableName();
                String referringColInMappingTable = null;
                EntityHandler parentHandler = (EntityHandler)referringEntity.getHandlerInstance();
                if (parentHandler instanceof PreDefaultEntityHandler) {
                    PreDefaultEntityHandler handler = (PreDefaultEntityHandler)parentHandler;
                    referringColInMappingTable = handler.getReferringColumnName(referringField);
                } else {
                    referringColInMappingTable = SDPMetaDataUtil.getReferringColumnName(referringEntityMainTable, referringField.getTableName(), referringEntity);
                } 
                Column col = Column.getColumn(referringField.getTableName(), referringColInMappingTable);
                crit = new Criteria(col, referringEntityId, QueryConstants.EQUAL);
            } 
            return crit;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
            throw new SDPAPIException(4004);
        } 
    }

    /**
     * Logs every API error at SEVERE before the inherited error handling runs.
     */
    protected void handleError(APIRequest apiRequest, SDPAPIException exception) {
        LOGGER.log(Level.SEVERE, exception.getMessage(), (Throwable)exception);
        super.handleError(apiRequest, exception);
    }

    /**
     * Flags the newly attached ids as associated, then soft-deletes the detached ids. These are
     * two separate IN updates, and each is skipped when its set is empty.
     */
    private void updateAttachments(Set<Long> idsToBeDeleted, Set<Long> idsToBeAssociated) throws Exception {
        if (!idsToBeAssociated.isEmpty()) {
            UpdateQuery updateQuery1 = new UpdateQueryImpl("SDeskAttachment");
            updateQuery1.setUpdateColumn("IS_ENTITY_ASSOCIATED", Boolean.valueOf(true));
            updateQuery1.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), idsToBeAssociated.toArray(), QueryConstants.IN));
            DataAccessUtil.getInstance().update(updateQuery1);
        } 
        if (!idsToBeDeleted.isEmpty()) {
            UpdateQuery updateQuery2 = new UpdateQueryImpl("SDeskAttachment");
            updateQuery2.setUpdateColumn("ISDELETED", Boolean.valueOf(true));
            updateQuery2.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), idsToBeDeleted.toArray(), QueryConstants.IN));
            DataAccessUtil.getInstance().update(updateQuery2);
        } 
    }
}
