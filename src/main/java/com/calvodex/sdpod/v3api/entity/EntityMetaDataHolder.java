/*
 * Builds, once per JVM, the name, path and id maps of every entity in the metadata file, and hands
 * the same holder to every portal. Entity lookups read these public maps. On a miss, they ask
 * SDModuleUtil for a stored module that is served.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/** The entities read from the metadata file v3-entities.json on the class path (one set for every portal), and the custom modules stored in EntityDefinition. */
public class EntityMetaDataHolder
{
	private static final Logger LOGGER = Logger.getLogger(EntityMetaDataHolder.class.getName());
	static final String METADATA_FILE = "v3-entities.json";
	private static EntityMetaDataHolder holder;

	public final Map<String, Entity> entityNameMap = new LinkedHashMap<>();
	public final Map<String, Entity> entityPathMap = new LinkedHashMap<>();
	public final Map<Long, Entity> entityIdMap = new LinkedHashMap<>();

	public static synchronized EntityMetaDataHolder getHolderForPortal(String portal) {
		// When the file is missing or unreadable, an empty holder is returned but not kept, so the
		// next call tries to load again.
		if (holder == null) {
			EntityMetaDataHolder h = new EntityMetaDataHolder();
			try (InputStream in = EntityMetaDataHolder.class.getClassLoader().getResourceAsStream(METADATA_FILE)) {
				if (in == null) {
					LOGGER.log(Level.SEVERE, "Entity metadata {0} not found", METADATA_FILE);
					return h;
				}
				JSONObject entities = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("entities");
				for (String name : entities.keySet()) {
					JSONObject meta = entities.getJSONObject(name);
					if (meta.has("like")) {
						// an entity declared like another takes the other's metadata, with its own keys (name, plural name) over it
						JSONObject like = new JSONObject(entities.getJSONObject(meta.getString("like")).toMap());
						for (String key : meta.keySet()) {
							like.put(key, meta.get(key));
						}
						meta = like;
					}
					Entity e = new Entity(name, meta);
					h.entityNameMap.put(name, e);
					// A later entity with the same path or id replaces the earlier one in that
					// map.
					h.entityPathMap.put(e.getPath(), e);
					if (e.getId() != null) {
						h.entityIdMap.put(e.getId(), e);
					}
				}
				holder = h;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Cannot read entity metadata", e);
				return h;
			}
		}
		return holder;
	}

	/** An entity defined at run time by its EntityDefinition row and served like those of the metadata file (a custom module). */
	static Entity getStoredEntity(Predicate<SDModule> predicate) {
		List<SDModule> found = SDModuleUtil.getAllModuleListByPredicate(predicate.and(SDModule::isServed));
		// When several served modules match, the first one wins.
		return found.isEmpty() ? null : found.get(0);
	}

	static EntityMetaDataHolder get() {
		return getHolderForPortal(null);
	}
}
