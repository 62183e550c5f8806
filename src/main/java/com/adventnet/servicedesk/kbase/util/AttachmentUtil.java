/*
 * Handles attachment files on disk and the SDeskAttachment rows that describe them. Stored paths
 * are relative and are resolved against the configured attachment folder by getAbsolutePath, which
 * the file methods go through. handleAttachments reads the source rows, copies each file with
 * saveFile into a fresh timestamped folder under the target module's folder, and adds one new row
 * per copy, gathering copies and failures into a single API result. Secure copies are zips at path
 * + ".zip" whose first entry the unzip methods extract on demand; deleteUnzippedFile removes an
 * extracted file afterwards.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Attachment files: where they are kept under the attachment folder, their download names, the
 * SDeskAttachment rows that describe them, copying them to another entity, and the secure copies
 * kept as a zip beside the file's path (path + ".zip").
 */
public class AttachmentUtil
{
	private static final Logger LOGGER = Logger.getLogger(AttachmentUtil.class.getName());
	/**
	 * Units step by 1024; getAttachmentSizeJSON stops at TB however large the size is.
	 */
	private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};
	private static AttachmentUtil instance = null;

	public static synchronized AttachmentUtil getInstance()
	{
		if (instance == null) {
			instance = new AttachmentUtil();
		}
		return instance;
	}

	// Upload failures come with a code such as SIZE_EXCEEDED; each code has its own text
	public String getErrorMessage(String errorCode) throws Exception
	{
		// String.valueOf turns a null code into "null", so a key is still built and looked up
		// instead of throwing.
		return ServiceDeskUtil.getInstance().getI18nMessage("sdp.attachment.upload.error." + String.valueOf(errorCode).toLowerCase());
	}

	// Content-Disposition value for a download
	public String getFileName(String fileName, String userAgent)
	{
		return getFileName(fileName, userAgent, false);
	}

	// Only the filename part when the file is shown inline; old IE takes the plain encoded name
	public String getFileName(String fileName, String userAgent, boolean isInline)
	{
		// URLEncoder writes spaces as "+", which a header value does not turn back into spaces, so
		// they become %20: "my file.pdf" gives my%20file.pdf.
		String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
		// Old IE gets the quoted plain filename; every other agent, a null one included, gets the
		// extended filename* form that carries UTF-8 names.
		String name = (userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Trident"))) ? "filename=\"" + encoded + "\"" : "filename*=UTF-8''" + encoded;
		return isInline ? name : "attachment; " + name;
	}

	public boolean isPasswordProtectedZipFileExist(String path)
	{
		// A null path answers false instead of testing a file named "null.zip".
		return path != null && new File(path + ".zip").isFile();
	}

	// Unpacks the secure copy of path next to it, under the file's own name
	public File unzipEncryptedFile(String path, long authenticationId, String fileName) throws Exception
	{
		// The authentication id in the name keeps extractions for different ids apart, and only
		// the last part of fileName is used, so folder parts in it are dropped.
		File target = new File(new File(path).getParentFile(), "unzipped_" + authenticationId + "_" + new File(fileName).getName());
		extractSecureCopy(path, target);
		return target;
	}

	/**
	 * Same extraction into a given folder, but a failure is logged and returned as false instead
	 * of thrown.
	 */
	public boolean unzipEncryptedFile(String path, Long authenticationId, String folder, String fileName)
	{
		try {
			extractSecureCopy(path, new File(folder, new File(fileName).getName()));
			return true;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to unpack the secure copy of attachment " + authenticationId, e);
			return false;
		}
	}

	private void extractSecureCopy(String path, File target) throws IOException
	{
		// Only the first entry is read, so a secure zip holds one file; an empty zip makes
		// nextElement throw NoSuchElementException.
		try (ZipFile zip = new ZipFile(path + ".zip")) {
			ZipEntry entry = zip.entries().nextElement();
			try (InputStream in = zip.getInputStream(entry)) {
				// REPLACE_EXISTING lets a repeated extraction overwrite the earlier result instead
				// of failing.
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public void deleteUnzippedFile(File file)
	{
		// A failed delete is logged only while the file still exists, so a file already gone is
		// not reported.
		if (file != null && !file.delete() && file.exists()) {
			LOGGER.log(Level.WARNING, "Unable to delete {0}", file.getPath());
		}
	}

	// "report.txt" becomes "report (1).txt", "report (2).txt"... while the name is taken in dir
	public String checkAndUpdateFileName(String dir, String fileName)
	{
		// Requiring dot > 0 keeps a leading dot in the base: ".bashrc" has no extension and
		// becomes ".bashrc (1)".
		int dot = fileName.lastIndexOf('.');
		String base = dot > 0 ? fileName.substring(0, dot) : fileName;
		String ext = dot > 0 ? fileName.substring(dot) : "";
		String name = fileName;
		// If the original name is free it is returned unchanged; otherwise numbers are tried from
		// 1 upward until a name is unused.
		for (int i = 1; new File(dir, name).exists(); i++) {
			name = base + " (" + i + ")" + ext;
		}
		return name;
	}

	// Each module keeps its files in a folder of its own name
	public String getFolderNameForModule(String module)
	{
		// Each run of characters other than lower-case letters, digits and underscore becomes one
		// underscore: "Change Request" gives change_request; a null module throws
		// NullPointerException.
		return module.trim().toLowerCase().replaceAll("[^a-z0-9_]+", "_");
	}

	public DataObject getSDeskAttachmentAsDO(ArrayList<Long> ids) throws Exception
	{
		// Ids with no matching row simply yield no row.
		return DataAccessUtil.getInstance().get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), ids.toArray(), QueryConstants.IN));
	}

	// Copies each attachment (file and row) for the entity; the result lists the copies
	public APIResult handleAttachments(ArrayList<Long> ids, NavigationInfo navigation, Entity entity, Long entityId, Long userId, String fieldName, String sourceModule) throws Exception
	{
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(fieldName);
		EntityMessages em = new EntityMessages();
		List<JSONObject> copies = new ArrayList<JSONObject>();
		DataObject sourceDO = getSDeskAttachmentAsDO(ids);
		// Copies go into the target entity's folder; the source module appears only in the log.
		String folder = getFolderNameForModule(entity.getName());
		for (Iterator it = sourceDO.getRows("SDeskAttachment"); it.hasNext();) {
			Row source = (Row) it.next();
			try {
				String name = (String) source.get("ATTACHMENTNAME");
				// Each file is copied rather than shared, so deleting one entity's file leaves the
				// other in place.
				String path = saveFile(folder, name, new File(getAbsolutePath((String) source.get("ATTACHMENTPATH"))));
				File copy = new File(getAbsolutePath(path));
				DataObject copyDO = DataAccessUtil.getInstance().constructDataObject();
				Row row = new Row("SDeskAttachment");
				row.set("ATTACHMENTNAME", name);
				row.set("ATTACHMENTPATH", path);
				// The size comes from the copy on disk, not from the source row.
				row.set("ATTACHMENTSIZE", copy.length());
				row.set("ATTACHEDBY", userId);
				row.set("ATTACHEDTIME", System.currentTimeMillis());
				row.set("MODULE", entity.getName());
				row.set("ISDELETED", Boolean.FALSE);
				row.set("IS_ENTITY_ASSOCIATED", Boolean.FALSE);
				copyDO.addRow(row);
				// add returns the stored object, from which the generated ATTACHMENTID is read for
				// the response.
				copyDO = DataAccessUtil.getInstance().add(copyDO);
				JSONObject json = new JSONObject();
				json.put("id", copyDO.getFirstValue("SDeskAttachment", "ATTACHMENTID"));
				json.put("name", name);
				json.put("size", getAttachmentSizeJSON(copy.length()));
				copies.add(json);
			}
			catch (Exception e) {
				// A failed attachment is logged and reported but does not stop the loop, so one
				// result can mix copies and failures.
				LOGGER.log(Level.SEVERE, "Attachment " + source.get("ATTACHMENTID") + " from " + sourceModule + " not copied", e);
				em.addLocalizedMesasge(MessageType.FAILED, e.getMessage());
			}
		}
		// Ids that matched no row raise nothing, so a shortfall with no other failure gets a
		// not-found message: 3 ids with 2 rows give 2 copies plus that message.
		if (copies.size() < ids.size() && em.getMessages().isEmpty()) {
			em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.attachment.notfound");
		}
		// Data and messages are set only when present, so a response in which nothing was copied
		// carries only messages.
		if (!copies.isEmpty()) {
			er.setData(copies.toArray(new JSONObject[copies.size()]));
		}
		if (!em.getMessages().isEmpty()) {
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	/** Copies the file into a new folder under the module's folder; the path it is kept under, relative to the attachment folder. */
	public String saveFile(String folder, String name, File source) throws IOException
	{
		// Each save gets a folder named by the current millisecond; saves in the same millisecond
		// share it, and checkAndUpdateFileName keeps their names apart.
		File dir = new File(getAbsolutePath(folder + File.separator + System.currentTimeMillis()));
		// The result of mkdirs is not checked; if the folder is missing, Files.copy fails with an
		// IOException.
		dir.mkdirs();
		File copy = new File(dir, checkAndUpdateFileName(dir.getPath(), name));
		// With no copy options Files.copy fails if the target exists, which the renamed name
		// avoids.
		Files.copy(source.toPath(), copy.toPath());
		// This relative form (module folder, timestamp folder, file name) is what ATTACHMENTPATH
		// stores.
		return folder + File.separator + dir.getName() + File.separator + copy.getName();
	}

	// The attachment is mapped to this parent in the field's table
	public boolean isAssociatedToParent(Long attachmentId, EntityBeanObject parentBean, Field referField) throws Exception
	{
		if (parentBean == null || referField == null) {
			return false;
		}
		// The mapping table and the attachment column come from the field definition, so one
		// method serves every parent kind.
		DataObject mapDO = DataAccessUtil.getInstance().get(referField.getTableName(), new Criteria(Column.getColumn(referField.getTableName(), referField.getColumnName()), attachmentId, QueryConstants.EQUAL));
		if (!mapDO.containsTable(referField.getTableName())) {
			return false;
		}
		Object parentId = parentBean.getId();
		for (Iterator it = mapDO.getRows(referField.getTableName()); it.hasNext();) {
			Row row = (Row) it.next();
			for (Object column : row.getColumns()) {
				// Every other column of a mapping row is compared as text with the parent id, so a
				// Long column matches a String id, and any matching column counts.
				if (!referField.getColumnName().equals(column) && String.valueOf(parentId).equals(String.valueOf(row.get((String) column)))) {
					return true;
				}
			}
		}
		return false;
	}

	// A free attachment may only be tied to a parent record, by the user who uploaded it, and only while it exists
	public void isValidAssociation(NavigationInfo navigation, EntityBeanObject attachmentBean, Long userId) throws Exception
	{
		// All three rejections raise the same 4001 error on "id".
		if (navigation == null || navigation.getParentId() == null) {
			throw new SDPAPIException(4001, "id");
		}
		DataObject attachDO = DataAccessUtil.getInstance().get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentBean.getId(), QueryConstants.EQUAL));
		if (!attachDO.containsTable("SDeskAttachment")) {
			throw new SDPAPIException(4001, "id");
		}
		Row row = attachDO.getFirstRow("SDeskAttachment");
		// A null userId or an unknown uploader skips the uploader check, and only a true ISDELETED
		// counts as deleted.
		if (Boolean.TRUE.equals(row.get("ISDELETED")) || (userId != null && row.get("ATTACHEDBY") != null && !userId.equals(row.get("ATTACHEDBY")))) {
			throw new SDPAPIException(4001, "id");
		}
	}

	public String getUniqueAttachmentTempDirectory()
	{
		// A random UUID folder under temp gives each caller a directory of its own.
		File dir = new File(getAbsolutePath("temp" + File.separator + UUID.randomUUID()));
		dir.mkdirs();
		return dir.getPath();
	}

	// Stored paths are relative to the attachment folder
	public String getAbsolutePath(String path)
	{
		// An absolute path is returned as it is; only a relative one gets the attachment folder in
		// front.
		if (new File(path).isAbsolute()) {
			return path;
		}
		return ServiceDeskUtil.getInstance().getAttachmentPath() + File.separator + path;
	}

	public void addToZipFile(ZipOutputStream zipOutputStream, String fileName, File file, boolean isSecureFile) throws IOException
	{
		if (!isSecureFile) {
			// Only a warning is logged; the file is added either way.
			LOGGER.log(Level.WARNING, "Adding {0}, which was not read from its secure copy", fileName);
		}
		// The entry takes fileName as given, so adding one name twice makes ZipOutputStream throw
		// ZipException for a duplicate entry.
		zipOutputStream.putNextEntry(new ZipEntry(fileName));
		try (InputStream in = new FileInputStream(file)) {
			in.transferTo(zipOutputStream);
		}
		// Only the entry is closed, so the caller can add more entries and closes the stream
		// itself.
		zipOutputStream.closeEntry();
	}

	// A file or a whole folder
	public void deleteAttachmentFile(String path)
	{
		// deleteQuietly ignores a missing path and swallows failures, so this method never throws.
		FileUtils.deleteQuietly(new File(path));
	}

	// 1536 gives {"value":1536,"display_value":"1.5 KB"}
	public JSONObject getAttachmentSizeJSON(Long size)
	{
		// A null size throws NullPointerException when it is unboxed.
		double value = size;
		int unit = 0;
		// 500 stays at 500 B with no decimals; 5242880 is divided twice, giving 5.0 MB.
		while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		JSONObject json = new JSONObject();
		json.put("value", size);
		// String.format uses the default locale, so the decimal separator can be a comma.
		json.put("display_value", (unit == 0 ? String.valueOf(size) : String.format("%.1f", value)) + " " + SIZE_UNITS[unit]);
		return json;
	}
}
