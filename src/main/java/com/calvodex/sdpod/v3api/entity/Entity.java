/*
 * Wraps one entity's JSON metadata, and most getters fall back to a default when a key is absent.
 * The static lookups search the maps of EntityMetaDataHolder first, then the stored modules.
 * Handler, validator, listener, transformer and bean classes are named in the metadata and built
 * by reflection in newInstance. The handler and the listener list are built once per Entity and
 * cached under its lock; validators, transformers and beans are new on every call.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.operation.Operation;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An /api/v3 entity from the metadata file: its table and key column, its fields, and the handler, validator,
 * listener and bean classes that serve it.
 */
public class Entity
{
	private final String name;
	private final JSONObject meta;
	/**
	 * Keeps the metadata file's field order, which getFields returns.
	 */
	private final Map<String, Field> fields = new LinkedHashMap<>();
	private APIHandler handler;
	private List<EntityListener> listeners;

	protected Entity(String name, JSONObject meta) {
		this.name = name;
		this.meta = meta;
		// Each Field shares the metadata's own JSON object, and the Field constructor writes the
		// field's name into it.
		JSONObject fieldMeta = meta.optJSONObject("fields");
		if (fieldMeta != null) {
			for (String f : fieldMeta.keySet()) {
				fields.put(f, new Field(this, f, fieldMeta.getJSONObject(f)));
			}
		}
	}

	public static boolean isInitialized() {
		// True once the holder has read at least one entity; a missing or unreadable metadata file
		// leaves it false.
		return !EntityMetaDataHolder.get().entityNameMap.isEmpty();
	}

	public static Entity getByName(String name) {
		Entity entity = EntityMetaDataHolder.get().entityNameMap.get(name);
		// A name missing from the file falls through to the stored modules that are served.
		return entity != null ? entity : EntityMetaDataHolder.getStoredEntity(m -> m.getName().equals(name));
	}

	public static Entity getById(Long id) {
		Entity entity = EntityMetaDataHolder.get().entityIdMap.get(id);
		return entity != null ? entity : EntityMetaDataHolder.getStoredEntity(m -> m.getId().equals(id));
	}

	public static List<Entity> getAll() {
		return new ArrayList<>(EntityMetaDataHolder.get().entityNameMap.values());
	}

	public static Entity getByPath(String path) {
		Entity entity = EntityMetaDataHolder.get().entityPathMap.get(path);
		return entity != null ? entity : EntityMetaDataHolder.getStoredEntity(m -> m.getPluralName().equals(path));
	}

	public String getName() {
		return name;
	}

	public Long getId() {
		return meta.has("id") ? meta.getLong("id") : null;
	}

	public String getPluralName() {
		// Example: an entity "request" without plural_name gives "requests", which getPath also
		// returns when path is absent.
		return meta.optString("plural_name", name + "s");
	}

	public String getPath() {
		return meta.optString("path", getPluralName());
	}

	public String getTableName() {
		return meta.optString("table", null);
	}

	public String getHistoryField() {
		return meta.optString("history_field", null);
	}

	public String getHistoryTable() {
		return meta.optString("history_table", null);
	}

	public boolean isHistoryNeeded() {
		return getHistoryTable() != null;
	}

	/** The persistence personality (group of tables read together) of the entity; null when it has none. */
	public String getPersonalityName() {
		return meta.optString("personality", null);
	}

	public String getHistoryDiffTable() {
		// Without history_diff_table, a history table "RequestHistory" gives "RequestHistoryDiff".
		return meta.optString("history_diff_table", getHistoryTable() + "Diff");
	}

	public String getHistoryFKColumn() {
		return meta.optString("history_fkcolumn", "ENTITYID");
	}

	/** The licensed module the entity belongs to; null when it needs none. */
	public String getLicenseModule() {
		return meta.optString("license", null);
	}

	public String getWorkFlowRuleUtilClass() {
		return meta.optString("workflow_rule_util", null);
	}

	public String getBeanName() {
		String bean = meta.optString("bean", EntityBeanObject.class.getName());
		// Returns the simple class name: "a.b.MyBean" gives "MyBean"; with no bean key it is
		// EntityBeanObject.
		return bean.substring(bean.lastIndexOf('.') + 1);
	}

	/** The entity's transformer (metadata "transformer"), else the one named by v3api.transformer.impl. */
	public EntityTransformer getTransformer() {
		String name = meta.optString("transformer", System.getProperty("v3api.transformer.impl", "com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer"));
		// The transformer class needs a public no-argument constructor and is built anew on each
		// call.
		return (EntityTransformer) newInstance(name, false);
	}

	/** Loads the entity metadata (v3-entities.json on the class path); fails when there is none. */
	public static void initialize(String confDir, boolean reload, boolean validate) throws Exception {
		// Loading happens in EntityMetaDataHolder on first use, and isInitialized triggers it, so
		// this only reports a failed load.
		if (!isInitialized()) {
			throw new IllegalStateException("No entity metadata " + EntityMetaDataHolder.METADATA_FILE + " on the class path");
		}
	}

	public Field getIdentifierField() {
		// The identifier is named by "identifier", default "id"; the result is null when the
		// entity has no field of that name.
		return fields.get(meta.optString("identifier", "id"));
	}

	public Field getFieldByName(String fieldName) {
		return fields.get(fieldName);
	}

	public List<Field> getFields() {
		return new ArrayList<>(fields.values());
	}

	public boolean isDynamicEntity() {
		return meta.optBoolean("dynamic");
	}

	public Entity getParentEntity() {
		return meta.has("parent") ? getByName(meta.getString("parent")) : null;
	}

	public boolean isDescendantOf(Entity other) {
		// Walks up the parent chain by name; an entity is never its own descendant.
		for (Entity p = getParentEntity(); p != null; p = p.getParentEntity()) {
			if (p == other) {
				return true;
			}
		}
		return false;
	}

	public List<Operation> getOperationList() {
		List<Operation> list = new ArrayList<>();
		JSONObject ops = meta.optJSONObject("operations");
		if (ops != null) {
			for (String op : ops.keySet()) {
				// Each operations entry maps a name to an EntityOperation constant. A value that
				// names no constant makes valueOf throw IllegalArgumentException.
				list.add(new Operation(op, EntityOperation.valueOf(ops.getString(op))));
			}
		}
		return list;
	}

	public JSONArray getRoles(EntityOperation operation) {
		JSONObject roles = meta.optJSONObject("roles");
		// Role lists are keyed by the lower-case operation name; the result is null when either
		// level is absent.
		return roles == null ? null : roles.optJSONArray(operation.name().toLowerCase());
	}

	public synchronized APIHandler getHandlerInstance() {
		if (handler == null) {
			// Handlers receive this Entity in their constructor, and one instance serves every
			// caller of the entity.
			handler = (APIHandler) newInstance(meta.optString("handler", "com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler"), true);
		}
		return handler;
	}

	public DefaultEntityValidator getValidatorInstance() {
		return (DefaultEntityValidator) newInstance(meta.optString("validator", DefaultEntityValidator.class.getName()), true);
	}

	public synchronized List<EntityListener> getListeners() {
		if (listeners == null) {
			List<EntityListener> list = new ArrayList<>();
			JSONArray names = meta.optJSONArray("listeners");
			for (int i = 0; names != null && i < names.length(); i++) {
				// A listener that cannot be built fails the whole call and leaves the list
				// uncached, so the next call tries again.
				list.add((EntityListener) newInstance(names.getString(i), false));
			}
			listeners = list;
		}
		return listeners;
	}

	public EntityBeanObject getNewBeanObject() {
		EntityBeanObject bean = (EntityBeanObject) newInstance(meta.optString("bean", EntityBeanObject.class.getName()), false);
		// The bean class needs a public no-argument constructor, and this entity is set on each
		// new bean.
		bean.setEntity(this);
		return bean;
	}

	private Object newInstance(String className, boolean withEntity) {
		try {
			Class<?> c = Class.forName(className);
			// withEntity selects a constructor taking this Entity instead of a no-argument one.
			// Any reflection failure becomes an IllegalStateException naming the class and the
			// entity.
			return withEntity ? c.getConstructor(Entity.class).newInstance(this) : c.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + className + " for entity " + name, e);
		}
	}

	public String toString() {
		return name;
	}
}
