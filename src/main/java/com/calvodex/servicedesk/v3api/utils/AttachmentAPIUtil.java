/*
 * Takes uploaded files through the v3 API's attachment flow. getUploadedAttachments saves each
 * uploaded file and describes it as a JSON attachment. handleAttachments later marks an upload row
 * as associated and links it to a record. afterDBEventHandling then queues the changed record for
 * search indexing. The other helpers supply a module name, a folder name derived from a module
 * name and the per-user upload limit. The class keeps no state of its own, and one instance is
 * shared through getInstance.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attachments of the v3 API. Uploaded files wait in SDeskAttachment (not yet associated) until a record
 * takes them; a record's attachments are rows of its attachment field's table (record key column and
 * attachment column).
 */
public class AttachmentAPIUtil
{
	private static final Logger logger = Logger.getLogger(AttachmentAPIUtil.class.getName());
	private static final AttachmentAPIUtil INSTANCE = new AttachmentAPIUtil();

	public static AttachmentAPIUtil getInstance()
	{
		return INSTANCE;
	}

	public BufferedInputStream getBufferedInputStreamForResponse(FileResponse fileResponse, File file) throws Exception
	{
		return new BufferedInputStream(new FileInputStream(file));
	}

	/**
	 * Associates an uploaded attachment with the record: the upload is marked associated to the module and a
	 * row joins it to the record in the attachment field's table.
	 */
	public void handleAttachments(Long attachmentId, DataObject existing, Entity entity, Long recordId, Field attachmentField, Long userId, String module) throws Exception
	{
		// Looks the upload up by id; an unknown id fails here, before anything is written.
		DataObject upload = DataAccessUtil.getInstance().get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL));
		if (upload.isEmpty()) {
			throw new IllegalArgumentException("No uploaded attachment " + attachmentId);
		}
		Row row = upload.getFirstRow("SDeskAttachment");
		row.set("IS_ENTITY_ASSOCIATED", Boolean.TRUE);
		row.set("MODULE", module);
		upload.updateRow(row);
		// The link row goes into the same data object as the changed upload row, so the single
		// update below writes the flag and the association together.
		Row link = new Row(attachmentField.getTableName());
		// The record's key goes under the column of the entity's identifier field, and the
		// attachment id goes under the attachment field's column.
		link.set(entity.getIdentifierField().getColumnName(), recordId);
		link.set(attachmentField.getColumnName(), attachmentId);
		upload.addRow(link);
		DataAccessUtil.getInstance().update(upload);
		logger.log(Level.INFO, "Attachment {0} associated to {1} {2} by {3}", new Object[]{attachmentId, entity.getName(), recordId, userId});
	}

	/**
	 * The uploaded files as new attachment rows, with the values given in input_data: each file is kept under its
	 * module's folder. Under a parent's path the upload is the parent's (its module, associated); at the top level it
	 * waits until a record takes it.
	 */
	public JSONArray getUploadedAttachments(List<UploadedFileItem> files, JSONObject input, NavigationInfo navigationInfo, Long userId) throws Exception
	{
		// Values come from input.attachment when that is an object, otherwise from input itself; a
		// null input gives no values.
		JSONObject given = input == null ? new JSONObject() : input.optJSONObject("attachment") != null ? input.getJSONObject("attachment") : input;
		boolean underParent = navigationInfo != null && navigationInfo.getParentId() != null;
		// Under a parent, the module is the parent entity's name and any module in the input is
		// ignored; at the top level it is the input's module, or null.
		String module = underParent ? getModuleName(navigationInfo.getParentEntity(), navigationInfo) : given.optString("module", null);
		// A null module puts the files in the folder for attachment.
		String folder = AttachmentUtil.getInstance().getFolderNameForModule(module != null ? module : "attachment");
		JSONArray attachments = new JSONArray();
		// An empty file list gives an empty array.
		for (UploadedFileItem file : files) {
			String name = file.getUploadedFile().getName();
			// Each file gets its own copy of the given values, made through its JSON text, so keys
			// set below never reach the next file's object; they also override the same keys from
			// the input.
			JSONObject attachment = new JSONObject(given.toString());
			attachment.put("name", name);
			attachment.put("path", AttachmentUtil.getInstance().saveFile(folder, name, file.getUploadedFile()));
			// The size in bytes of the uploaded File.
			attachment.put("attachmentsize", file.getUploadedFile().length());
			attachment.put("attached_by", new JSONObject().put("id", userId));
			// JSONObject.NULL keeps the key present; putting a plain null would drop it.
			attachment.put("module", module == null ? JSONObject.NULL : module);
			// True only under a parent; a top-level upload stays in the not-associated state.
			attachment.put("is_entity_associated", underParent);
			attachments.put(attachment);
		}
		return attachments;
	}

	/** The folder under the attachments directory where the module's files are kept. */
	public String getFolderNameForModule(String module)
	{
		// Trims, lower-cases and turns every run of characters other than a-z and 0-9 into one
		// underscore: " Change Request " gives change_request and CMDB/CI gives cmdb_ci; null
		// stays null.
		return module == null ? null : module.trim().toLowerCase().replaceAll("[^a-z0-9]+", "_");
	}

	/** How many uploads a user may hold not yet associated: attachment setting maxUnassociatedFiles, 10 when unset. */
	public static int getUnassociatedFileTupleLimit()
	{
		String value = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("maxUnassociatedFiles");
		// Only a plain run of digits after trimming counts, so " 20 " gives 20, while -5, 2.5 or
		// an empty value fall back to 10; digits beyond the int range pass the check and make
		// parseInt throw NumberFormatException.
		return value == null || !value.trim().matches("\\d+") ? 10 : Integer.parseInt(value.trim());
	}

	/** The module recorded on uploads for a record of the entity. */
	public static String getModuleName(Entity entity, NavigationInfo navigationInfo)
	{
		// The entity's name alone decides the result; navigationInfo plays no part.
		return entity.getName();
	}

	/** After a record's attachments changed, the record is queued for the search index again. */
	public static void afterDBEventHandling(Entity entity, EntityBeanObject oldBean, EntityBeanObject newBean, EntityOperation operation, DataObject dataObject, JSONObject info) throws Exception
	{
		// Nothing is queued without a new bean and its id.
		if (newBean == null || newBean.getId() == null) {
			return;
		}
		// The record is always queued as an update, whatever the operation; the operation is only
		// logged.
		JSONObject record = new JSONObject().put("module", entity.getName()).put("primary_key_id", newBean.getId()).put("operation", "update");
		LuceneIndexUtil.getInstance().addRecordForIndexing(record);
		logger.log(Level.FINE, "Attachments of {0} {1}: {2}", new Object[]{entity.getName(), newBean.getId(), operation});
	}
}
