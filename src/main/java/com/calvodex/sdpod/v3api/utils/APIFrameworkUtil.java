/*
 * Static helpers of the v3 API layer that work on the navigation of nested paths, on referred
 * records, on criteria and on the HTTP response. Navigation is a chain of NavigationInfo from the
 * innermost level outward through getGrandParentInfo. getNavigationInfo builds that chain from a
 * URL, validateURL checks it, and getPath and getEntityIDMap read it back. Record lookups go
 * through SDPAPIUtil GET and list calls, and getRefEntityPartialData is the existence check the
 * other methods reuse.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers on /api/v3 requests: navigation paths, referred records, criteria and responses.
 */
public class APIFrameworkUtil {
	private static final Logger LOGGER = Logger.getLogger(APIFrameworkUtil.class.getName());

	/**
	 * Entity name to record id for the request's record and every record above it in the
	 * navigation (requests/5/notes/7 gives request 5 and note 7).
	 */
	public static Map<String, Long> getEntityIDMap(APIRequest apiRequest) {
		Map<String, Long> entityIDMap = getEntityIDMap(apiRequest.navigationInfo);
		if (apiRequest.entity != null && apiRequest.entityId != null) {
			// The request's own record goes in last, after every parent, and overwrites a parent
			// of the same entity name.
			entityIDMap.put(apiRequest.entity.getName(), apiRequest.entityId);
		}
		return entityIDMap;
	}

	public static Map<String, Long> getEntityIDMap(NavigationInfo navigationInfo) {
		Map<String, Long> entityIDMap = new LinkedHashMap<String, Long>();
		// The walk starts at the innermost level, so the innermost parent comes first. Levels
		// without a parent id are skipped, and when an entity appears twice the outer id
		// overwrites the inner one while keeping its first position.
		for (NavigationInfo nav = navigationInfo; nav != null; nav = nav.getGrandParentInfo()) {
			if (nav.getParentEntity() != null && nav.getParentId() != null) {
				entityIDMap.put(nav.getParentEntity().getName(), nav.getParentId());
			}
		}
		return entityIDMap;
	}

	/**
	 * The request's path, such as "requests/5/notes/7".
	 */
	public static String getPath(APIRequest apiRequest) {
		// Without navigation, the entity must be set, because its plural name starts the path.
		String path = apiRequest.navigationInfo == null ? apiRequest.entity.getPluralName() : getPath(apiRequest.navigationInfo);
		return apiRequest.entityId == null ? path : path + "/" + apiRequest.entityId;
	}

	private static String getPath(NavigationInfo nav) {
		// Recurses to the outermost level first so that the path reads from outer to inner. A
		// level with parent request 5 and field notes gives "requests/5/notes", using the field
		// name and not a plural name.
		String parentPath = nav.getGrandParentInfo() == null ? nav.getParentEntity().getPluralName() : getPath(nav.getGrandParentInfo());
		return parentPath + "/" + nav.getParentId() + "/" + nav.getRefField().getName();
	}

	/**
	 * Navigation of a path such as "/api/v3/requests/5/notes" (the last reference field may come
	 * without ids); null when the path navigates nowhere.
	 */
	public static NavigationInfo getNavigationInfo(String url) throws Exception {
		// Strips an optional leading slash and "api/v3/" prefix, so "/api/v3/requests/5/notes"
		// gives the tokens requests, 5, notes.
		String[] tokens = url.replaceFirst("^/?(api/v3/)?", "").split("/");
		// The token is tried as a path name first, then as an entity name.
		Entity entity = Entity.getByPath(tokens[0]);
		if (entity == null) {
			entity = Entity.getByName(tokens[0]);
		}
		if (entity == null) {
			throw new SDPAPIException(4007);
		}
		NavigationInfo nav = null;
		Long id = null;
		for (int i = 1; i < tokens.length; i++) {
			// Only the first number after an entity is taken as its id. A second number in a row
			// is looked up as a field, finds none, and ends the walk.
			if (tokens[i].matches("\\d+") && id == null) {
				id = Long.valueOf(tokens[i]);
				continue;
			}
			Field field = entity.getFieldByName(tokens[i]);
			if (field == null || field.getRefEntity() == null) {
				// The walk stops at the first token that is not a reference field, so trailing
				// text is ignored rather than rejected.
				break;
			}
			// For requests/5/notes/7, this creates the level (request, 5, notes) and moves on to
			// the note entity. The trailing 7 is read into id but is not kept in the result, and
			// requests/5 alone returns null.
			nav = new NavigationInfo(entity, id, field, nav);
			entity = field.getRefEntity();
			id = null;
		}
		return nav;
	}

	/**
	 * Each level of the navigation must name a reference field of its parent entity and a parent
	 * record that exists; with entity given the navigation must lead to it, and with entityID that
	 * record must exist too. Anything else is error 4007.
	 */
	public static void validateURL(NavigationInfo navigationInfo, Entity entity, Long entityID) throws Exception {
		for (NavigationInfo nav = navigationInfo; nav != null; nav = nav.getGrandParentInfo()) {
			Field refField = nav.getRefField();
			// The reference field must also exist on the parent entity under the same name.
			if (nav.getParentEntity() == null || refField == null || refField.getRefEntity() == null || nav.getParentEntity().getFieldByName(refField.getName()) == null) {
				throw new SDPAPIException(4007);
			}
			// A parent whose GET call fails or returns no data counts as missing.
			if (nav.getParentId() == null || getRefEntityPartialData(nav.getParentEntity(), nav.getParentId()) == null) {
				throw new SDPAPIException(4007);
			}
		}
		// Only the innermost level's referred entity is compared with entity, by name.
		if (entity != null && navigationInfo != null && !entity.getName().equals(navigationInfo.getRefField().getRefEntity().getName())) {
			throw new SDPAPIException(4007);
		}
		if (entity != null && entityID != null && getRefEntityPartialData(entity, entityID) == null) {
			throw new SDPAPIException(4007);
		}
	}

	/**
	 * The field at a dotted path from the entity, such as "requester.site"; null when a step is
	 * missing.
	 */
	public static Field getFieldForXPath(Entity entity, String xPath) {
		Field field = null;
		Entity current = entity;
		// "requester.site" finds requester on the entity, then site on requester's referred
		// entity; a step after a non-reference field gives null.
		for (String name : xPath.split("\\.")) {
			if (current == null) {
				return null;
			}
			field = current.getFieldByName(name);
			if (field == null) {
				return null;
			}
			current = field.getRefEntity();
		}
		return field;
	}

	/**
	 * The id and identifier value (usually name) of a record, as used for references; null when
	 * the record does not exist.
	 */
	public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
		APIRequest apiRequest = SDPAPIUtil.invokeGetAPI(entity.getName(), id, null, null, true, false, false, null);
		// A failed GET call, or one without data, means the record does not exist.
		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest) || apiRequest.er.getData() == null) {
			return null;
		}
		JSONObject data = (JSONObject) apiRequest.er.getData();
		JSONObject partialData = new JSONObject().put("id", id);
		// Without an identifier field, name is used. When the identifier is not name, name is
		// added as well if the record has it.
		String identifier = entity.getIdentifierField() != null ? entity.getIdentifierField().getName() : "name";
		// Putting a null value leaves the key out, so a record without the identifier gives just
		// its id.
		partialData.put(identifier, data.opt(identifier));
		if (!"name".equals(identifier) && data.has("name")) {
			partialData.put("name", data.opt("name"));
		}
		return partialData;
	}

	/**
	 * Id of the record the value refers to, by its id or else by its identifier value, among the
	 * records of the field's referred entity; null when no such record exists.
	 */
	public static Long checkAllowedValueAndGetId(Entity entity, Field refField, NavigationInfo navigationInfo, EntityBeanObject value, Long userID) throws Exception {
		if (value == null) {
			return null;
		}
		// The field's referred entity wins; the bean's own entity is used only when the field has
		// none.
		Entity refEntity = refField != null && refField.getRefEntity() != null ? refField.getRefEntity() : value.getEntity();
		if (refEntity == null) {
			return null;
		}
		Long id = value.getId();
		if (id != null) {
			// A given id takes precedence over the identifier value and is only checked for
			// existence.
			return getRefEntityPartialData(refEntity, id) != null ? id : null;
		}
		String identifier = refEntity.getIdentifierField() != null ? refEntity.getIdentifierField().getName() : "name";
		if (!value.has(identifier) || value.isNull(identifier)) {
			return null;
		}
		// Otherwise an is search on the identifier value runs through the list API as userID,
		// limited to one row; {"name":"High"} looks for a record named High.
		JSONObject searchCriteria = new JSONObject().put("field", identifier).put("condition", "is").put("value", value.get(identifier));
		JSONObject listInfo = new JSONObject().put("row_count", 1).put("search_criteria", searchCriteria);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(refEntity.getName(), listInfo, null, userID, true, false);
		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			return null;
		}
		JSONArray records = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(refEntity.getPluralName());
		LOGGER.log(Level.FINE, "{0} {1} looked up for {2}", new Object[] { refEntity.getName(), value.get(identifier), entity == null ? null : entity.getName() });
		// With several matches, only the id of the first returned row is used.
		return records == null || records.isEmpty() ? null : records.getJSONObject(0).getLong("id");
	}

	/**
	 * Puts the parent record's id into a mapping row of tableName, under the column of the same
	 * name as the parent table's primary key.
	 */
	public static void setIDValuesInRow(String parentTable, String tableName, Long parentEntityID, Row row, Field referField) throws Exception {
		String pkColumn = null;
		// Reads the primary key metadata for the upper-cased table name and keeps only the first
		// column returned. The connection and result set close at the end of the block.
		try (Connection connection = RelationalAPI.getInstance().getConnection(); ResultSet keys = connection.getMetaData().getPrimaryKeys(null, null, parentTable.toUpperCase())) {
			if (keys.next()) {
				pkColumn = keys.getString("COLUMN_NAME");
			}
		}
		// When no key is found, or the key is the reference field's own column, the call fails
		// with 4004, so the row's reference column is never overwritten with the parent id.
		if (pkColumn == null || pkColumn.equalsIgnoreCase(referField.getColumnName())) {
			throw new SDPAPIException(4004);
		}
		row.set(pkColumn, parentEntityID);
	}

	/**
	 * Old and new differ; null and an empty string count the same, numbers compare by value.
	 */
	public static boolean valueDiffers(Object oldValue, Object newValue, Field field) {
		// An empty string and JSON null both become null, so "" versus null counts as no change.
		Object oldVal = "".equals(oldValue) || oldValue == JSONObject.NULL ? null : oldValue;
		Object newVal = "".equals(newValue) || newValue == JSONObject.NULL ? null : newValue;
		if (oldVal == null || newVal == null) {
			// With one side null, the values differ only when the other side is not null.
			return oldVal != newVal;
		}
		if (oldVal instanceof Number && newVal instanceof Number) {
			// Numbers compare by value through their text, so Integer 5 and Long 5 are equal, and
			// so are 5.0 and 5.
			return new BigDecimal(String.valueOf(oldVal)).compareTo(new BigDecimal(String.valueOf(newVal))) != 0;
		}
		// Other values compare by exact text: case matters, and the number 5 against the string
		// "5" counts as no change.
		return !String.valueOf(oldVal).equals(String.valueOf(newVal));
	}

	public static Criteria mergeCriteria(Criteria criteria, Criteria otherCriteria) {
		// Joins with AND by default.
		return mergeCriteria(criteria, otherCriteria, true);
	}

	/**
	 * Joins the two with AND (isAnd) or OR; a null side gives the other.
	 */
	public static Criteria mergeCriteria(Criteria criteria, Criteria otherCriteria, boolean isAnd) {
		if (criteria == null) {
			return otherCriteria;
		}
		if (otherCriteria == null) {
			return criteria;
		}
		return isAnd ? criteria.and(otherCriteria) : criteria.or(otherCriteria);
	}

	/**
	 * Name of the entity of the outermost API request running on this thread, whose language
	 * settings decide translation; null outside a request.
	 */
	public static String getBaseEntityForTranslation() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Takes whatever request APIContext holds for the current thread; without a request, or
		// without an entity on it, the result is null.
		return apiRequest == null || apiRequest.entity == null ? null : apiRequest.entity.getName();
	}

	/**
	 * The portal (helpdesk) whose entity metadata this thread uses.
	 */
	public static String getCurrentPortal() {
		return APIContext.getCurrentPortal();
	}

	public static void writeResponse(HttpServletResponse response, String body, String contentType, int status) throws IOException {
		// Status, content type and encoding are set before getWriter, because the character
		// encoding takes effect only when set before the writer is obtained.
		response.setStatus(status);
		response.setContentType(contentType);
		response.setCharacterEncoding("UTF-8");
		PrintWriter writer = response.getWriter();
		writer.write(body);
		// Flushing commits the response; the writer is left open.
		writer.flush();
	}
}
